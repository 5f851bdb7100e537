/*
 * Holds one reported crash: the throwable plus the device's fingerprint, model, manufacturer and
 * product, and the app's version code and name. Callers start a CrashReportBuilder with the cause,
 * chain its setters, then call build, which copies every builder field into the private
 * constructor. The report has no setters, so changing the builder after build does not touch a
 * report that already exists.
 */
package app.crash.wear;

public class CrashReport {
    private Throwable cause;
    private String fingerprint;
    private String model;
    private String manufacturer;
    private String product;

    /**
     * versionCode and versionName have no getters; within this class, versionCode is read only by
     * toString, and versionName is never read.
     */
    private final int versionCode;
    private final String versionName;

    public static class CrashReportBuilder {

        private Throwable cause;
        private String fingerprint;
        private String model;
        private String manufacturer;
        private String product;
        private String versionName;
        /**
         * If setVersionCode is never called, versionCode stays 0; any string that is never set
         * stays null.
         */
        private int versionCode;

        public CrashReportBuilder(Throwable cause) {
            this.cause = cause;
        }

        public CrashReportBuilder setVersionCode(int versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public CrashReportBuilder setFingerprint(String fingerprint) {
            this.fingerprint = fingerprint;
            return this;
        }

        /**
         * build can be called more than once, and each call returns a new report holding the
         * builder's current values.
         */
        public CrashReport build() {
            return new CrashReport(this);
        }

        public CrashReportBuilder setModel(String model) {
            this.model = model;
            return this;
        }

        public CrashReportBuilder setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
            return this;
        }

        public CrashReportBuilder setProduct(String product) {
            this.product = product;
            return this;
        }

        public CrashReportBuilder setVersionName(String versionName) {
            this.versionName = versionName;
            return this;
        }
    }

    private CrashReport(CrashReportBuilder builder) {
        this.cause = builder.cause;
        this.fingerprint = builder.fingerprint;
        this.model = builder.model;
        this.manufacturer = builder.manufacturer;
        this.product = builder.product;
        this.versionCode = builder.versionCode;
        this.versionName = builder.versionName;
    }

    public Throwable getCause() {
        return cause;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getModel() {
        return model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getProduct() {
        return product;
    }

    @Override
    public String toString() {
        // Null fields print as "null"; for example, manufacturer null, model "X" and version code
        // 3 give "null - X(3)".
        return manufacturer + " - " + model + "(" + versionCode + ")";
    }
}
