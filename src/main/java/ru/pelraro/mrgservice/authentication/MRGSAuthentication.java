/*
 * Declares the sign-in contract for one social network. It covers logging in with or without extra
 * scopes, reading the current user and avatar, and checking and ending the session.
 * Implementations also expose the active network and its MRGSAuthInfo, and report logouts through
 * a registered ExternalLogoutCallback.
 */
package ru.pelraro.mrgservice.authentication;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;

/**
 * Класс для авторизации пользователя
 */
public interface MRGSAuthentication {
    /**
     * Callback для успешной/не успешной авторизации пользователя
     */
    public interface UserCallback {
        /**
         * Вызывается когда пользователь успешно авторизован
         *
         * @param user Объект пользователя
         */
        public void onSuccess(MRGSUser user);

        /**
         * Вызывается при ошибке авторизации
         */
        public void onError(MRGSError error);
    }

    /**
     * Receives the network whose user was logged out; it is registered through
     * setOnExternalLogoutCallback.
     */
    interface ExternalLogoutCallback {
        public void onUserLogout(MRGSAuthenticationNetwork mrgsAuthenticationNetwork);
    }

    MRGSAuthInfo getAuthInfo();

    MRGSAuthenticationNetwork getNetwork();

        /**
         * Авторизация пользователя
         *
         * @param callback Callback для авторизации
         */
    public void login(MRGSLoginCallback callback);


    /**
     * Получить данные текущего залогиненного пользователя
     *
     * @param callback Callback для авторизации
     */
    public void getCurrentUser(MRGSAuthentication.UserCallback callback);

    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback);

    /**
     * Overload that adds the wanted width and height of the avatar.
     */
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height);

    void logout();

    boolean isLoggedIn();

    public void loginWithScopes(List<String> permissions, MRGSLoginCallback callback);

    void setOnExternalLogoutCallback(ExternalLogoutCallback logoutCallback);
}
