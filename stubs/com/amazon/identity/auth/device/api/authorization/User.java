/* Stand-in for Login with Amazon's User (the library is on no registry): the profile of the authorized account. */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public class User {

    private final String userId;
    private final String userName;
    private final String userEmail;
    private final String userPostalCode;

    User(String userId, String userName, String userEmail, String userPostalCode) {
        this.userId = userId;
        this.userName = userName;
        this.userEmail = userEmail;
        this.userPostalCode = userPostalCode;
    }

    public static void fetch(Context context, Listener<User, AuthError> listener) {
        User user = AmazonAccountStandIn.authorizedUser();
        if (user != null) {
            listener.onSuccess(user);
        } else {
            listener.onError(new AuthError("No authorized Amazon account", AuthError.ERROR_TYPE.ERROR_INVALID_TOKEN));
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserPostalCode() {
        return userPostalCode;
    }
}
