/*
 * The redirect that ends the OAuth dialog (response_type=token), parsed: a Token from
 * access_token, expires_in and granted_scopes, or an error when the dialog reports one, the state
 * differs from the one sent, or no token came back. It travels through a ResultReceiver as its URL,
 * source and state and is parsed again on arrival.
 */
package ru.pelraro.mrgservice.facebook.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Parses the redirect once, in the constructor, into either a Token or an MRGSError, never both,
 * because parse returns at the first problem. The checks run in order: an error parameter, then a
 * matching state, then a non-empty access token. Only url, source and state go into a Parcel, so
 * the receiving side runs parse again and computes the expiry from the time it unparcels.
 */
public class LoginResponse implements Parcelable {
    private final String url;
    private final String source;
    private final String state;
    private Token token;
    private MRGSError error;

    public LoginResponse(String url, String source, String state) {
        this.url = url;
        this.source = source;
        this.state = state;
        parse();
    }

    /**
     * Reads the three strings in the order writeToParcel writes them: url, source, state.
     */
    protected LoginResponse(Parcel in) {
        this(in.readString(), in.readString(), in.readString());
    }

    public static final Creator<LoginResponse> CREATOR = new Creator<LoginResponse>() {
        @Override
        public LoginResponse createFromParcel(Parcel in) {
            return new LoginResponse(in);
        }

        @Override
        public LoginResponse[] newArray(int size) {
            return new LoginResponse[size];
        }
    };

    private void parse() {
        final Bundle values = Utility.parseResponseUri(url);
        final String errorName = values.getString("error");
        if (!MRGSStringUtils.isEmpty(errorName)) {
            // The dialog's Cancel button answers error_reason=user_denied.
            final int code = "user_denied".equals(values.getString("error_reason")) ? MRGSAuthenticationModule.ERROR_USER_CANCELED : MRGSAuthenticationModule.ERROR_AUTH;
            // The description is preferred over the bare error name. It is decoded because
            // parseResponseUri leaves values encoded.
            error = new MRGSError(code, Utility.decodeUrl(values.getString("error_description", errorName)));
            return;
        }
        // A null state on this side fails even when the redirect carries none, so a response built
        // without a state always ends in an error.
        if (state == null || !state.equals(values.getString("state"))) {
            error = new MRGSError(MRGSAuthenticationModule.ERROR_AUTH, "State does not match the request");
            return;
        }
        final String accessToken = values.getString("access_token");
        if (MRGSStringUtils.isEmpty(accessToken)) {
            error = new MRGSError(MRGSAuthenticationModule.ERROR_AUTH, "Can not find access token in response");
            return;
        }
        // A missing or unparseable expires_in becomes 0. The token then expires at once: with
        // timeUnix 1000 the expiry is 1000, and Token.isValid needs an expiry later than now.
        long expiresIn;
        try {
            expiresIn = Long.parseLong(values.getString("expires_in", "0"));
        } catch (NumberFormatException e) {
            expiresIn = 0;
        }
        // granted_scopes arrives encoded, e.g. "email%2Cpublic_profile" decodes to
        // "email,public_profile" and splits into two scopes. An absent value gives an empty list
        // rather than the single empty string split would return.
        final String scopes = Utility.decodeUrl(values.getString("granted_scopes", ""));
        final List<String> grantedScopes = scopes.isEmpty()
                ? Collections.<String>emptyList() : Arrays.asList(scopes.split(","));
        // The token string is decoded here too, and the expiry becomes absolute Unix seconds.
        token = new Token(Utility.decodeUrl(accessToken), MRGS.timeUnix() + expiresIn, grantedScopes);
    }

    public boolean isError() {
        return error != null;
    }

    public Optional<MRGSError> getError() {
        return Optional.ofNullable(error);
    }

    /**
     * Null whenever isError is true.
     */
    public Token getToken() {
        return token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(source);
        dest.writeString(state);
    }
}
