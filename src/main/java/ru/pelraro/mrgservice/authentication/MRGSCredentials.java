/*
 * Bundles what a successful login hands to MRGSLoginCallback: the network used, the user, its id
 * and the MRGSAuthInfo of that session. The network is fixed at construction. The other three
 * fields start null and are filled through their setters.
 */
package ru.pelraro.mrgservice.authentication;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mrgservice.MRGSUser;

/**
 * Объект, содержащий данные пользователя:
 *
 * Сам MRGSUser - {@link ru.pelraro.mrgservice.authentication.MRGSCredentials#user},
 * id пользователя - {@link ru.pelraro.mrgservice.authentication.MRGSCredentials#userId},
 * и информация об авторизации {@link ru.pelraro.mrgservice.authentication.MRGSCredentials#authInfo}
 */
public class MRGSCredentials {
    //Прочая информация из текущей авторизации
    private MRGSAuthInfo authInfo;
    //Id пользователя
    private String userId;
    //Носитель информации для входа в игру
    @NotNull
    private final MRGSAuthenticationNetwork socialId;
    //Сам пользователь
    private MRGSUser user;

    /**
     * @deprecated
     * Необходимо использовать {@link ru.pelraro.mrgservice.authentication.MRGSCredentials#MRGSCredentials(MRGSAuthenticationNetwork)}
     * */
    @Deprecated
    public MRGSCredentials() {
        // The deprecated form records the network as Unknown.
        this(MRGSAuthenticationNetwork.Unknown);
    }

    //Текущие учётные данные
    public MRGSCredentials(@NotNull MRGSAuthenticationNetwork type) {
        // socialId is final and annotated @NotNull, so the network cannot change after
        // construction.
        socialId = type;
    }

    /**
     * Returns null until setAuthInfo has been called.
     */
    public MRGSAuthInfo getAuthInfo() {
        return authInfo;
    }

    @NotNull
    public MRGSAuthenticationNetwork getSocialId() {
        return socialId;
    }

    //Возвращает текущего пользователя
    public MRGSUser getUser() {
        // Null until setUser has been called.
        return user;
    }

    //Возвращает id пользователя
    public String getUserId() {
        return userId;
    }

    public void setAuthInfo(MRGSAuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public void setUser(MRGSUser user) {
        this.user = user;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
