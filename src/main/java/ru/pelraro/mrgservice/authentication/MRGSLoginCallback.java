package ru.pelraro.mrgservice.authentication;

import ru.pelraro.mrgservice.MRGSError;

/**
 * Callback для события авторизации
 * <p>
 * Используется в:
 * <code>
 * <pre>ru.pelraro.mrgservice.authentication.MRGSAuthentication.login(MRGSLoginCallback)</pre>
 * </code>
 */
public interface MRGSLoginCallback {
    /**
     * Вызывается при удачной авторизации пользователя, здесь же можно получить его данные
     *
     * @param credentials Учётные данные пользователя
     */
    public void onSuccess(MRGSCredentials credentials);

    /**
     * Вызывается при не удачной авторизации
     *
     * @param error Ошибка авторизации
     */
    public void onError(MRGSError error);
}
