package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.gdpr.MRGSGDPRImpl;

/**
 * The SDK's GDPR part: the agreement version that the server reports and the one the user agreed
 * to. The start creates it; {@link MRGSGDPRFactory#getMRGSGDPR()} hands it out.
 */
public abstract class MRGSGDPR {

    /** The agreement version the user agreed to, 0 if none. */
    public abstract int getAgreedVersion();

    public static class MRGSGDPRFactory {
        public static MRGSGDPR getMRGSGDPR() {
            return MRGSGDPRImpl.getInstance();
        }
    }
}
