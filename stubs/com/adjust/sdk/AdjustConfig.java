// Stand-in for the attribution service's SDK (com.adjust.sdk): the settings the app starts the SDK with.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_PRODUCTION = "production";
    public static final String URL_STRATEGY_INDIA = "url_strategy_india";

    final Context context;
    final String appToken;
    final String environment;
    String urlStrategy;
    boolean hasAppSecret;
    OnDeeplinkResponseListener deeplinkListener;
    OnSessionTrackingSucceededListener sessionSuccessListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setUrlStrategy(String urlStrategy) {
        this.urlStrategy = urlStrategy;
    }

    /**
     * Ignores every argument and only sets a flag, whereas the Adjust SDK keeps the secret to sign
     * its requests.
     */
    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        hasAppSecret = true;
    }

    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) {
        deeplinkListener = listener;
    }

    public void setOnSessionTrackingSucceededListener(OnSessionTrackingSucceededListener listener) {
        sessionSuccessListener = listener;
    }
}
