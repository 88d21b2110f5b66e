package app.billing;

/**
 * Supported Google Play billing product types.
 */
public enum BillingType {
    /**
     * These return strings are the exact type names Play Billing expects and must not change.
     */
    PRODUCT {
        @Override
        public String getSkuType() {
            return "inapp";
        }
    },
    SUBSCRIPTION {
        @Override
        public String getSkuType() {
            return "subs";
        }
    };

    /**
     * Returns the Google Play SKU type.
     *
     * @return "inapp" for a one-time product, or "subs" for a subscription.
     */
    public abstract String getSkuType();
}
