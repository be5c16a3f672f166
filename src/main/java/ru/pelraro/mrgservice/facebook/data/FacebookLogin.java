/*
 * Result of a Facebook sign-in or token refresh: a Token on success, an MRGSError otherwise.
 */
package ru.pelraro.mrgservice.facebook.data;

import ru.pelraro.mrgservice.MRGSError;

public interface FacebookLogin {
    void onSuccess(Token token);

    void onError(MRGSError error);
}
