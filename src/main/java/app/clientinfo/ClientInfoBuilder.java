/*
 * Declares a chainable builder for ClientInfo. Each setter takes a nullable value for one field
 * and returns a ClientInfoBuilder, so calls can be strung together, and build() ends the chain.
 * Passing null is allowed for every field and matches the nullable getters on ClientInfo.
 */
package app.clientinfo;

import androidx.annotation.Nullable;

/**
 * Sets the fields of a {@link ClientInfo} one by one, then builds it.
 */
public abstract class ClientInfoBuilder {

    public abstract ClientInfo build();

    public abstract ClientInfoBuilder setSdkVersion(@Nullable Integer sdkVersion);

    public abstract ClientInfoBuilder setModel(@Nullable String model);

    public abstract ClientInfoBuilder setHardware(@Nullable String hardware);

    public abstract ClientInfoBuilder setDevice(@Nullable String device);

    public abstract ClientInfoBuilder setProduct(@Nullable String product);

    public abstract ClientInfoBuilder setOsBuild(@Nullable String osBuild);

    public abstract ClientInfoBuilder setManufacturer(@Nullable String manufacturer);

    public abstract ClientInfoBuilder setFingerprint(@Nullable String fingerprint);

    public abstract ClientInfoBuilder setLocale(@Nullable String locale);

    public abstract ClientInfoBuilder setCountry(@Nullable String country);

    public abstract ClientInfoBuilder setMccMnc(@Nullable String mccMnc);

    public abstract ClientInfoBuilder setApplicationBuild(@Nullable String applicationBuild);
}
