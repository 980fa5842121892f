/*
 * Declares the device and app facts a client reports, with every getter nullable so that an unset
 * fact reads as null. Instances come from the builder that builder() returns, whose setters match
 * these getters one for one.
 */
package app.clientinfo;

import androidx.annotation.Nullable;

/**
 * Facts about the device and the app that a client reports. Made through {@link #builder()}.
 */
public abstract class ClientInfo {

    /**
     * Each call makes a new AndroidClientInfo.Builder, typed as the abstract ClientInfoBuilder.
     */
    public static ClientInfoBuilder builder() {
        return new AndroidClientInfo.Builder();
    }

    @Nullable
    public abstract Integer getSdkVersion();

    @Nullable
    public abstract String getModel();

    @Nullable
    public abstract String getHardware();

    @Nullable
    public abstract String getDevice();

    @Nullable
    public abstract String getProduct();

    @Nullable
    public abstract String getOsBuild();

    @Nullable
    public abstract String getManufacturer();

    @Nullable
    public abstract String getFingerprint();

    @Nullable
    public abstract String getLocale();

    @Nullable
    public abstract String getCountry();

    @Nullable
    public abstract String getMccMnc();

    @Nullable
    public abstract String getApplicationBuild();
}
