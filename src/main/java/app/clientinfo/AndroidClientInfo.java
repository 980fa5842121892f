/*
 * Holds a fixed snapshot of Android device and app details as twelve values, any of which may be
 * null. Callers fill a Builder through chained setters and call build(), which copies the
 * builder's current values into the private constructor. Later setter calls on the same builder do
 * not change instances already built. Getters return the stored values as they are, and equals,
 * hashCode and toString each walk all twelve fields in one fixed order: sdkVersion, model,
 * hardware, device, product, osBuild, manufacturer, fingerprint, locale, country, mccMnc,
 * applicationBuild.
 */
package app.clientinfo;

import androidx.annotation.Nullable;

final class AndroidClientInfo extends ClientInfo {
    /**
     * Mutable collector for the twelve values. Every field starts null, so a setter that is never
     * called leaves a null in the built object. Each setter returns this so calls can be chained,
     * and the same builder can produce several instances.
     */
    static final class Builder extends ClientInfoBuilder {

        private Integer sdkVersion;
        private String model;
        private String hardware;
        private String device;
        private String product;
        private String osBuild;
        private String manufacturer;
        private String fingerprint;
        private String locale;
        private String country;
        private String mccMnc;
        private String applicationBuild;

        /**
         * Passes the fields in the exact order the constructor declares them. Most parameters are
         * Strings, so swapping two here would still compile and would silently mix up the values.
         */
        @Override
        public ClientInfo build() {
            return new AndroidClientInfo(
                                        sdkVersion,
                                        model,
                                        hardware,
                                        device,
                                        product,
                                        osBuild,
                                        manufacturer,
                                        fingerprint,
                                        locale,
                                        country,
                                        mccMnc,
                                        applicationBuild);
        }

        /**
         * Stores the value and overwrites any earlier one, so passing null clears it. Every other
         * setter below follows this same pattern and returns this for chaining.
         */
        @Override
       public ClientInfoBuilder setApplicationBuild(@Nullable String applicationBuild) {
            this.applicationBuild = applicationBuild;
            return this;
        }

        @Override
        public ClientInfoBuilder setCountry(@Nullable String country) {
            this.country = country;
            return this;
        }

        @Override
        public ClientInfoBuilder setDevice(@Nullable String device) {
            this.device = device;
            return this;
        }

        @Override
        public ClientInfoBuilder setFingerprint(@Nullable String fingerprint) {
            this.fingerprint = fingerprint;
            return this;
        }

        @Override
        public ClientInfoBuilder setHardware(@Nullable String hardware) {
            this.hardware = hardware;
            return this;
        }

        @Override
        public ClientInfoBuilder setLocale(@Nullable String locale) {
            this.locale = locale;
            return this;
        }

        @Override
        public ClientInfoBuilder setManufacturer(@Nullable String manufacturer) {
            this.manufacturer = manufacturer;
            return this;
        }

        @Override
       public ClientInfoBuilder setMccMnc(@Nullable String mccMnc) {
            this.mccMnc = mccMnc;
            return this;
        }

        @Override
        public ClientInfoBuilder setModel(@Nullable String model) {
            this.model = model;
            return this;
        }

        @Override
       public ClientInfoBuilder setOsBuild(@Nullable String osBuild) {
            this.osBuild = osBuild;
            return this;
        }

        @Override
       public ClientInfoBuilder setProduct(@Nullable String product) {
            this.product = product;
            return this;
        }

        /**
         * The only value that is not a String. It is kept as an Integer so that a missing version
         * stays null rather than becoming 0.
         */
        @Override
       public ClientInfoBuilder setSdkVersion(@Nullable Integer sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }
    }

    /**
     * Final and assigned once in the constructor, so an instance never changes after build(); any
     * of these fields may be null.
     */
    private final Integer sdkVersion;
    private final String model;
    private final String hardware;
    private final String device;
    private final String product;
    private final String osBuild;
    private final String manufacturer;
    private final String fingerprint;
    private final String locale;
    private final String country;
    private final String mccMnc;
    private final String applicationBuild;

    /**
     * Private, so instances come only from Builder.build(). It stores each argument as given and
     * checks none of them.
     */
    private AndroidClientInfo(@Nullable Integer sdkVersion,
                              @Nullable String model,
                              @Nullable String hardware,
                              @Nullable String device,
                              @Nullable String product,
                              @Nullable String osBuild,
                              @Nullable String manufacturer,
                              @Nullable String fingerprint,
                              @Nullable String locale,
                              @Nullable String country,
                              @Nullable String mccMnc,
                              @Nullable String applicationBuild) {

        this.sdkVersion = sdkVersion;
        this.model = model;
        this.hardware = hardware;
        this.device = device;
        this.product = product;
        this.osBuild = osBuild;
        this.manufacturer = manufacturer;
        this.fingerprint = fingerprint;
        this.locale = locale;
        this.country = country;
        this.mccMnc = mccMnc;
        this.applicationBuild = applicationBuild;
    }

    /**
     * Returns the stored value unchanged, possibly null; each getter below does the same for its
     * own field.
     */
    @Override
    @Nullable
    public String getApplicationBuild() {
        return applicationBuild;
    }

    @Override
    @Nullable
    public String getCountry() {
        return country;
    }

    @Override
    @Nullable
    public String getDevice() {
        return device;
    }

    @Override
    @Nullable
    public String getFingerprint() {
        return fingerprint;
    }

    /**
     * Accepts any ClientInfo, not only this class, and reads the other side through its getters,
     * so a different ClientInfo implementation holding the same twelve values counts as equal. A
     * field matches when both sides are null or when equals holds, and the && chain stops at the
     * first mismatch. The same object gives true at once; a null or non-ClientInfo argument falls
     * through to false.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ClientInfo) {
            ClientInfo that = (ClientInfo) o;
            return (this.sdkVersion == null ? that.getSdkVersion() == null : this.sdkVersion.equals(that.getSdkVersion()))
                    && (this.model == null ? that.getModel() == null : this.model.equals(that.getModel()))
                    && (this.hardware == null ? that.getHardware() == null : this.hardware.equals(that.getHardware()))
                    && (this.device == null ? that.getDevice() == null : this.device.equals(that.getDevice()))
                    && (this.product == null ? that.getProduct() == null : this.product.equals(that.getProduct()))
                    && (this.osBuild == null ? that.getOsBuild() == null : this.osBuild.equals(that.getOsBuild()))
                    && (this.manufacturer == null ? that.getManufacturer() == null : this.manufacturer.equals(that.getManufacturer()))
                    && (this.fingerprint == null ? that.getFingerprint() == null : this.fingerprint.equals(that.getFingerprint()))
                    && (this.locale == null ? that.getLocale() == null : this.locale.equals(that.getLocale()))
                    && (this.country == null ? that.getCountry() == null : this.country.equals(that.getCountry()))
                    && (this.mccMnc == null ? that.getMccMnc() == null : this.mccMnc.equals(that.getMccMnc()))
                    && (this.applicationBuild == null ? that.getApplicationBuild() == null : this.applicationBuild.equals(that.getApplicationBuild()));
        }

        return false;
    }

    @Override
    @Nullable
    public String getHardware() {
        return hardware;
    }

    @Override
    @Nullable
    public String getLocale() {
        return locale;
    }

    @Override
    @Nullable
    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * Mixes the fields in the same order as equals. Before each field the running value is
     * multiplied by 1000003, wrapping on int overflow, and then XORed with that field's hash, or
     * with 0 when the field is null. For example, starting from 1 with sdkVersion 22, the first
     * step gives 1000003, and XOR with Integer 22's hash of 22 gives 1000021. Because the order
     * matters, swapping the values of two fields generally changes the result.
     */
    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= (sdkVersion == null) ? 0 : sdkVersion.hashCode();
        h *= 1000003;
        h ^= (model == null) ? 0 : model.hashCode();
        h *= 1000003;
        h ^= (hardware == null) ? 0 : hardware.hashCode();
        h *= 1000003;
        h ^= (device == null) ? 0 : device.hashCode();
        h *= 1000003;
        h ^= (product == null) ? 0 : product.hashCode();
        h *= 1000003;
        h ^= (osBuild == null) ? 0 : osBuild.hashCode();
        h *= 1000003;
        h ^= (manufacturer == null) ? 0 : manufacturer.hashCode();
        h *= 1000003;
        h ^= (fingerprint == null) ? 0 : fingerprint.hashCode();
        h *= 1000003;
        h ^= (locale == null) ? 0 : locale.hashCode();
        h *= 1000003;
        h ^= (country == null) ? 0 : country.hashCode();
        h *= 1000003;
        h ^= (mccMnc == null) ? 0 : mccMnc.hashCode();
        h *= 1000003;
        h ^= (applicationBuild == null) ? 0 : applicationBuild.hashCode();
        return h;
    }

    @Override
    @Nullable
    public String getMccMnc() {
        return mccMnc;
    }

    @Override
    @Nullable
    public String getModel() {
        return model;
    }

    @Override
    @Nullable
    public String getOsBuild() {
        return osBuild;
    }

    @Override
    @Nullable
    public String getProduct() {
        return product;
    }

    @Override
    @Nullable
    public Integer getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Names all twelve fields in declaration order; string concatenation prints a null value as
     * the text null.
     */
    @Override
    public String toString() {
        return "AndroidClientInfo{"
                + "sdkVersion=" + sdkVersion + ", "
                + "model=" + model + ", "
                + "hardware=" + hardware + ", "
                + "device=" + device + ", "
                + "product=" + product + ", "
                + "osBuild=" + osBuild + ", "
                + "manufacturer=" + manufacturer + ", "
                + "fingerprint=" + fingerprint + ", "
                + "locale=" + locale + ", "
                + "country=" + country + ", "
                + "mccMnc=" + mccMnc + ", "
                + "applicationBuild=" + applicationBuild
                + "}";
    }
}
