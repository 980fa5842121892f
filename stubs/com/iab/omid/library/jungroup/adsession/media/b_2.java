// Stand-in for the Open Measurement SDK build the ad SDK ships (com.iab.omid.library.jungroup, not
// served from Maven Central), written from the ad SDK's calls under the obfuscated names it uses.
package com.iab.omid.library.jungroup.adsession.media;

import com.iab.omid.library.jungroup.adsession.l;
import org.json.JSONException;
import org.json.JSONObject;

/** Video events of a session. */
public final class b_2 {
    public final l a;

    public b_2(l session) {
        this.a = session;
    }

    /** The video started, with its duration and the player's volume. */
    public void a(float duration, float volume) {
        if (duration <= 0) throw new IllegalArgumentException("Invalid Media duration");
        if (volume < 0 || volume > 1) throw new IllegalArgumentException("Invalid Media volume");
        com.iab.omid.library.jungroup.d.c.b(a);
        JSONObject data = new JSONObject();
        try {
            data.put("duration", duration);
            data.put("mediaPlayerVolume", volume);
        } catch (JSONException ignored) {
        }
        com.iab.omid.library.jungroup.b.f_2.a.a(a.e.c(), "start", data);
    }

    public void a(a interaction) {
        com.iab.omid.library.jungroup.d.c.a(interaction, "InteractionType is null");
        com.iab.omid.library.jungroup.d.c.b(a);
        JSONObject data = new JSONObject();
        try {
            data.put("interactionType", interaction.name());
        } catch (JSONException ignored) {
        }
        com.iab.omid.library.jungroup.b.f_2.a.a(a.e.c(), "adUserInteraction", data);
    }
}
