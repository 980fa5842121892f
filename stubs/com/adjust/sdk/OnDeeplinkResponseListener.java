// Stand-in for the attribution service's SDK (com.adjust.sdk): told of a deferred deeplink; true lets the SDK open it.
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
