/*
 * Builds MRGSError values tagged with a store domain, either Google, Samsung or the MRGS_DOMAIN
 * taken from MRGSError. The constructor is private, so instances come only from the three static
 * factories, and each factory fixes the domain. The integer constants 0 to 6 name billing error
 * codes.
 */
package ru.pelraro.mrgservice;

final class MRGSBillingError extends MRGSError {
    public static final String GOOGLE_DOMAIN = "com.google";
    public static final String SAMSUNG_DOMAIN = "com.samsung";
    public static final String AMAZON_DOMAIN = "com.amazon";


    public static final int UnknownError = 0;
    public static final int InnerError = 1;
    public static final int PurchasesAreUnavailableForUser = 2;
    public static final int InvalidProductIdentifier = 3;
    public static final int DiscountSignatureRequestFailed = 4;
    public static final int ValidationFailed_PurchaseIsInvalid = 5;
    public static final int ValidationIsPending_ServerUnreachable = 6;

    private MRGSBillingError(String domain, int code, String text) {
        super(domain, code, text);
    }

    public static MRGSError GoogleBillingError(int code, String text) {
        return new MRGSBillingError(GOOGLE_DOMAIN, code, text);
    }

    /**
     * A static method may share its class's name. It is called as
     * MRGSBillingError.MRGSBillingError(code, text).
     */
    public static MRGSError MRGSBillingError(int code, String text) {
        return new MRGSBillingError(MRGS_DOMAIN, code, text);
    }

    public static MRGSError SamsungError(int code, String text) {
        return new MRGSBillingError(SAMSUNG_DOMAIN, code, text);
    }
}
