// Stand-in for the ad server's core script: the script objects the SDK's Kotlin side calls
// (HYPRPlacementController, HYPRPresentationController, HYPREventController), written from those calls. Each placement in the server's list says
// how many ads it has ("inventory"); a load takes one ad when there is one.
package adserver

object CoreScript {
    fun source(placements: String, baseUrl: String): String = """
var HYPRCore = { placements: $placements, state: {} };

// Error captures of severity 3 and up go to the server.
if (typeof HYPRErrorController !== 'undefined') {
  HYPRErrorController.setErrorConfiguration('$baseUrl/client_error_captures', 3);
}

function HYPRFindPlacement(name) {
  for (var i = 0; i < HYPRCore.placements.length; i++) {
    if (HYPRCore.placements[i].name === name) return HYPRCore.placements[i];
  }
  return null;
}

var HYPRPlacementController = {
  placementsJson: function() { return JSON.stringify(HYPRCore.placements); },
  loadAd: function(name, params) {
    var p = HYPRFindPlacement(name);
    if (p === null) { HYPRPlacementListener.onLoadAdFailure(name, 'unknown placement ' + name); return; }
    var available = (p.inventory || 0) > 0;
    if (available) p.inventory--;
    HYPRCore.state[name] = { loaded: available, distributor: params.distributor_id };
    HYPRPlacementListener.onLoadAdSuccess(name, available);
  },
  isAdAvailable: function(name) {
    var s = HYPRCore.state[name];
    return s !== undefined && s.loaded;
  }
};

// Banner views publish their events here; a banner's loadAd is answered through
// HYPRAdEventListener like a placement's.
var HYPREventController = {
  published: {},
  publishEvent: function(name, eventName, params) {
    (this.published[name] = this.published[name] || []).push(eventName + ' ' + JSON.stringify(params));
    if (eventName === 'loadAd') {
      var p = HYPRFindPlacement(name);
      if (p !== null && (p.inventory || 0) > 0) { p.inventory--; HYPRAdEventListener.onLoadAdSuccess(name); }
      else HYPRAdEventListener.onLoadAdFailure(name, 'no fill');
    }
    return true;
  },
  destroy: function(name) { this.publishEvent(name, 'destroyed', null); },
  events: function(name) { return JSON.stringify(this.published[name] || []); }
};

var HYPRPresentationController = {
  viewings: {},
  startAdProgressTracking: function(info) { this.viewings[info.viewingID] = { offerType: info.offerType, states: [], closed: null }; },
  updateAdProgressState: function(state, viewingId) { this.viewings[viewingId].states.push(state); },
  updateAdClosedAction: function(action, viewingId) { this.viewings[viewingId].closed = action; },
  viewing: function(viewingId) { return JSON.stringify(this.viewings[viewingId]); }
};
"""
}
