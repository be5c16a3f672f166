/*
 * Keeps the Facebook token in the encrypted auth-info file (AuthInfoStorage), as an MRGSAuthInfo.
 */
package ru.pelraro.mrgservice.facebook.data;

import ru.pelraro.mrgservice.AuthInfoStorage;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Converts between Token and the MRGSAuthInfo kept by the Facebook auth-info storage built from
 * the encrypt string. load rebuilds a Token from the stored token string, expiry and granted
 * scopes. save writes those three back, with an empty string as the second value, and clear drops
 * the stored entry.
 */
public class TokenStorage {
    private final AuthInfoStorage storage;

    public TokenStorage(String encryptString) {
        storage = AuthInfoStorage.createFacebookStorage(encryptString);
    }

    public Optional<Token> load() {
        final Optional<MRGSAuthInfo> info = storage.load();
        if (!info.isPresent()) {
            return Optional.empty();
        }
        // A stored token that has already expired still loads; only Token.isValid tells it apart.
        return Optional.of(new Token(info.get().accessToken(), info.get().expirationDate(), info.get().getGrantedScopes()));
    }

    public void save(Token token) {
        final MRGSAuthInfo info = new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook,
                token.getAccessToken(), "", token.getExpireDate());
        info.setGrantedScopes(token.getGrantedScope());
        storage.save(info);
    }

    public void clear() {
        storage.clear();
    }
}
