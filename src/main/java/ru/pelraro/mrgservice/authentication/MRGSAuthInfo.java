/*
 * Holds the result of one social-network sign-in (network, access token, token secret, expiry and
 * granted scopes) and passes it between Android components as a Parcelable or a Bundle. The Parcel
 * constructor and writeToParcel must handle fields in the same order, and the network travels as
 * its integer code through MRGSAuthenticationNetwork.fromInt.
 */
package ru.pelraro.mrgservice.authentication;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MRGSAuthInfo implements Parcelable {
    /**
     * Reads in exactly the order writeToParcel writes: token, secret, expiry, network code,
     * scopes. Reordering either side corrupts every field after the change.
     */
    protected MRGSAuthInfo(Parcel in) {
        mAccessToken = in.readString();
        mTokenSecret = in.readString();
        mExpirationDate = in.readLong();
        mSocialId = MRGSAuthenticationNetwork.fromInt(in.readInt());
        mGrantedScopes = in.createStringArrayList();
    }

    public static final Creator<MRGSAuthInfo> CREATOR = new Creator<MRGSAuthInfo>() {
        @Override
        public MRGSAuthInfo createFromParcel(Parcel in) {
            return new MRGSAuthInfo(in);
        }

        @Override
        public MRGSAuthInfo[] newArray(int size) {
            return new MRGSAuthInfo[size];
        }
    };

    private final MRGSAuthenticationNetwork mSocialId;
    private final String mAccessToken;
    private final String mTokenSecret;
    private final long mExpirationDate;
    private final ArrayList<String> mGrantedScopes;

    public MRGSAuthInfo(MRGSAuthenticationNetwork socialId, String accessToken, String tokenSecret, long expirationDate) {
        mSocialId = socialId;
        mAccessToken = accessToken;
        mTokenSecret = tokenSecret;
        mExpirationDate = expirationDate;
        // Scopes start empty; setGrantedScopes fills them afterwards.
        mGrantedScopes = new ArrayList<>();
    }

    public MRGSAuthenticationNetwork socialId() {
        return mSocialId;
    }

    public String accessToken() {
        return mAccessToken;
    }

    public String tokenSecret() {
        return mTokenSecret;
    }

    public long expirationDate() {
        return mExpirationDate;
    }

    /**
     * Replaces rather than merges: the list is cleared first, so after two calls only the second
     * set remains.
     */
    public void setGrantedScopes(List<String> scopes) {
        mGrantedScopes.clear();
        mGrantedScopes.addAll(scopes);
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it show in this object.
     */
    public List<String> getGrantedScopes() {
        return mGrantedScopes;
    }

    /**
     * Carries only the token, secret and expiry; the network and the scopes are left out.
     */
    public Bundle toBundle() {
        final Bundle b = new Bundle();
        b.putString("accessToken", accessToken());
        b.putString("tokenSecret", tokenSecret());
        b.putLong("expirationDate", expirationDate());
        return b;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAccessToken);
        dest.writeString(mTokenSecret);
        dest.writeLong(mExpirationDate);
        dest.writeInt(mSocialId.getValue());
        dest.writeStringList(mGrantedScopes);
    }
}
