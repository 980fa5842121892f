// Stand-in for the Open Measurement SDK build the ad SDK ships (com.iab.omid.library.jungroup, not
// served from Maven Central), written from the ad SDK's calls under the obfuscated names it uses.
package com.iab.omid.library.jungroup.adsession;

import android.view.View;
import com.iab.omid.library.jungroup.b.a;
import com.iab.omid.library.jungroup.e;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/** The session the factory makes. */
public final class l extends b_2 {
    /** A registered friendly obstruction. */
    public static final class Obstruction {
        public final View view;
        public final g_2 purpose;
        public final String reason;

        Obstruction(View view, g_2 purpose, String reason) {
            this.view = view;
            this.purpose = purpose;
            this.reason = reason;
        }
    }

    public final c configuration;
    public final List<Obstruction> c = new ArrayList<>();
    public e d = com.iab.omid.library.jungroup.e.a(null);
    public com.iab.omid.library.jungroup.publisher.StatePublisher e;
    public boolean f;
    public boolean g;

    l(c configuration, d_2 context) {
        this.configuration = configuration;
        this.e = new com.iab.omid.library.jungroup.publisher.StatePublisher(context.webView);
        a.c.a.add(this);
    }

    @Override
    public void a() {
        if (f || g) return;
        f = true;
        boolean wasActive = a.c.b();
        a.c.b.add(this);
        if (!wasActive) com.iab.omid.library.jungroup.walking.b_2.start();
        JSONObject data = new JSONObject();
        try {
            data.put("impressionType", configuration.impressionType.name());
            data.put("creativeType", configuration.creativeType.name());
        } catch (JSONException ignored) {
        }
        com.iab.omid.library.jungroup.b.f_2.a.a(e.c(), "startSession", data);
    }

    @Override
    public void a(View view, g_2 purpose, String reason) {
        if (g) return;
        com.iab.omid.library.jungroup.d.c.a(view, "FriendlyObstruction is null");
        if (a(view) == null) c.add(new Obstruction(view, purpose, reason));
    }

    /** The registered obstruction for [view], if any. */
    public Obstruction a(View view) {
        for (Obstruction o : c) {
            if (o.view == view) return o;
        }
        return null;
    }

    /** The ad view. */
    public View b() {
        return d.get();
    }
}
