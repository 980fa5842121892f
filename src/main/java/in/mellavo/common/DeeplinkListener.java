/*
 * Answers Adjust's deeplink callback with false for every deeplink, so the SDK does not open
 * deeplinks itself.
 */
package in.mellavo.common;

import android.net.Uri;

import com.adjust.sdk.OnDeeplinkResponseListener;

class DeeplinkListener implements OnDeeplinkResponseListener {

    DeeplinkListener(GameApplication gameApplication) {
    }

    @Override
    public boolean launchReceivedDeeplink(Uri deeplink) {
        return false;
    }
}
