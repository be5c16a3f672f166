package ru.pelraro.mrgservice.ccpa.privacy;

interface PrivacyLibrary {
    /**
     * Called when sharing private info was disabled by user
     */
    void preventShareData();
    /**
     * Called when user enables share his private info
     */
    void allowShareData();
    /**
     * @return true - if library was found in build
     */
    boolean isLibraryExists();
}
