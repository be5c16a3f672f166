/*
 * Receives the outcome of an MRGSAuthInfo request: either the info or an MRGSError.
 */
package ru.pelraro.mrgservice.authentication;

import ru.pelraro.mrgservice.MRGSError;

public interface MRGSAuthInfoCallback {
    public void onSuccess(MRGSAuthInfo authInfo);

    public void onError(MRGSError error);
}
