// Stand-in for the ad server's core script: the script objects the SDK's Kotlin side calls
// (HYPRPlacementController, HYPRPresentationController, HYPREventController, HYPRBrowserController), written from those calls. Each placement in the server's list says
// how many ads it has ("inventory"); a load takes one ad when there is one.
package adserver

object CoreScript {
    // [init] is the server's answer to initialization: {} gives the placements; {"fail": reason},
    // {"upgrade": {"url", "version"}}, {"rollbackOnce": true} (once per device) and {"throwAfter": true}
    // (an error nothing catches, after answering) take the other paths; "om": {"url", "partner",
    // "version"} also starts open measurement.
    fun source(placements: String, baseUrl: String, init: String = "{}"): String = """
var HYPRCore = { placements: $placements, state: {}, init: $init, consent: 0, token: null };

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

// Browser screens: the page each placement's browser shows; its events go to
// HYPRBrowserEventListener with that page as the browser's id.
var HYPRBrowserController = {
  urls: {},
  open: function(name, url) { this.urls[name] = url; },
  getCurrentUrl: function(name) { return this.urls[name] || null; }
};

// Initialization: answered through HYPRInitializationListener; the session token comes with it.
var HYPRInitializationController = {
  params: null,
  initialize: function(params) {
    this.params = params;
    var init = HYPRCore.init;
    if (init.fail) { HYPRInitializationListener.initializationFailed(init.fail); return; }
    if (init.upgrade) { HYPRInitializationListener.updateToNewCore(init.upgrade.url, init.upgrade.version); return; }
    if (init.rollbackOnce && HYPRLocalStorage.getItem('rolledBack') === null) {
      HYPRLocalStorage.setItem('rolledBack', 'true');
      HYPRInitializationListener.rollbackCore();
      return;
    }
    HYPRCore.token = 'session-' + params.distributor_id + '-' + params.uid;
    if (init.om) HYPRInitializationListener.initOMSDK(init.om.url, init.om.partner, init.om.version);
    HYPRInitializationListener.initializationSuccessWithPlacements(JSON.stringify(HYPRCore.placements));
    if (init.throwAfter) throw new Error('core failure after initialization');
  },
  rollback: function(message) {
    HYPRInitializationListener.initializationSuccessWithPlacements(JSON.stringify(HYPRCore.placements));
  }
};

var HYPRConsentController = {
  setConsentStatus: function(status) { HYPRCore.consent = status; }
};

var HYPRBiddingController = {
  getSessionToken: function() { return HYPRCore.token; },
  loadAdWithBid: function(name, bid) {
    var p = HYPRFindPlacement(name);
    if (p === null || HYPRCore.token === null) return false;
    HYPRCore.state[name] = { loaded: true, bid: bid };
    HYPRPlacementListener.onLoadAdSuccess(name, true);
    return true;
  }
};

var HYPRPresentationController = {
  viewings: {},
  startAdProgressTracking: function(info) { this.viewings[info.viewingID] = { offerType: info.offerType, states: [], closed: null }; },
  updateAdProgressState: function(state, viewingId) { this.viewings[viewingId].states.push(state); },
  updateAdClosedAction: function(action, viewingId) { this.viewings[viewingId].closed = action; },
  viewing: function(viewingId) { return JSON.stringify(this.viewings[viewingId]); },
  // Showing: a loaded placement's "offer" is shown by its type (a VAST offer plays its
  // "video_url"), after its "requiredInfo" screen when it has one; without a loaded ad the
  // no-offers screen is shown. A rewarded placement's reward goes out when the SDK says it is
  // earned. Calls back are logged.
  log: [],
  showing: null,
  showFullscreenAd: function(name) {
    var p = HYPRFindPlacement(name), s = HYPRCore.state[name];
    var ui = JSON.stringify((p && p.uiComponents) || {});
    if (p === null || s === undefined || !s.loaded) { HYPRPresentationListener.showNoAd(ui); return; }
    s.loaded = false;
    this.showing = name;
    if (p.requiredInfo) HYPRPresentationListener.showRequiredInfo(JSON.stringify(p.requiredInfo), ui);
    else this.showOffer(p);
  },
  showOffer: function(p) {
    var ad = JSON.stringify(p.offer), ui = JSON.stringify(p.uiComponents || {});
    if (p.offer.type === 'vast_video') HYPRPresentationListener.showVastOffer(ad, p.name, p.id, '{}', p.offer.video_url);
    else if (p.offer.type === 'web_traffic') HYPRPresentationListener.showWebtrafficOffer(ad, ui, p.name, p.id, '{}');
    else HYPRPresentationListener.showWebOffer(ad, ui, p.name, p.id, '{}');
    HYPRPresentationListener.adStarted(p.name);
  },
  adDismissed: function(complete) {
    this.log.push('adDismissed ' + complete);
    if (this.showing === null) return;
    if (complete) HYPRPresentationListener.adFinished(this.showing); else HYPRPresentationListener.adCanceled(this.showing);
    this.showing = null;
  },
  adRewarded: function() {
    var p = HYPRFindPlacement(this.showing);
    this.log.push('adRewarded');
    if (p === null || p.type !== 'rewarded') return;
    HYPRPresentationListener.adRewarded(p.name, p.reward || 'coins', p.rewardQuantity || 1);
  },
  requiredInfoPresentationCancelled: function() {
    this.log.push('requiredInfoCancelled');
    if (this.showing !== null) { HYPRPresentationListener.adCanceled(this.showing); this.showing = null; }
  },
  requiredInfoPresentationCompletedWithParams: function(params) {
    this.log.push('requiredInfoCompleted ' + JSON.stringify(params));
    this.showOffer(HYPRFindPlacement(this.showing));
  },
  presentationLog: function() { return JSON.stringify(this.log); }
};
"""
}
