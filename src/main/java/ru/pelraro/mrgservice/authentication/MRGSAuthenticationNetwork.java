/*
 * Lists the supported social networks, each tied to a fixed integer code. fromInt maps a code back
 * to its constant, so the code, not the declaration order, is what must stay stable.
 */
package ru.pelraro.mrgservice.authentication;

/**
 * Социальная сеть, в блоке аутентификации
 */
public enum MRGSAuthenticationNetwork {
    /**
     * No Authentication
     */
    Unknown(0),
    /**
     * facebook
     */
    MRGSAuthenticationNetworkFacebook(1),
    /**
     * vkontakte
     */
    MRGSAuthenticationNetworkVKontakte(5),
    /**
     * google games
     */
    MRGSAuthenticationNetworkGoogleGames(7),
    /**
     * MyGames
     */
    MRGSAuthenticationNetworkMyGames(14),

    /**
     * amazon
     */
    MRGSAuthenticationNetworkAmazon(13);

    /**
     * Codes are not consecutive and Amazon (13) is declared after MyGames (14), so ordinal()
     * differs from this value.
     */
    private final int value;

    MRGSAuthenticationNetwork(int val) {
        value = val;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Any code without a case, including 0 and unused numbers such as 2, falls through to Unknown;
     * fromInt(13) gives Amazon.
     */
    public static MRGSAuthenticationNetwork fromInt(int i) {
        switch (i) {
            case 1:
                return MRGSAuthenticationNetworkFacebook;
            case 5:
                return MRGSAuthenticationNetworkVKontakte;
            case 7:
                return MRGSAuthenticationNetworkGoogleGames;
            case 13:
                return MRGSAuthenticationNetworkAmazon;
            case 14:
                return MRGSAuthenticationNetworkMyGames;
        }
        /**
         * No Authentication
         */
        return Unknown;
    }
}
