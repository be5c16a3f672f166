/*
 * Holds the profile of a user signed in through an authentication network as string fields that
 * start out empty, and can pass it between processes as a Parcelable, copy part of it into a
 * Bundle, or render it as a readable name. Identity rests only on the user id: equals needs a
 * non-empty id on the other object, and hashCode hashes the id. The parcel constructor must read
 * fields in exactly the order writeToParcel writes them, with the network stored as an int between
 * the gender and the avatar URL.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;

public class MRGSUser implements Parcelable {
    /**
     * Android rebuilds users from parcels through this creator, and UserStorage.load passes it to
     * MRGSParcelableUtil.unmarshall to restore a saved user.
     */
    public static final Creator<MRGSUser> CREATOR = new Creator<MRGSUser>() {
        @Override
        public MRGSUser createFromParcel(Parcel in) {
            return new MRGSUser(in);
        }

        @Override
        public MRGSUser[] newArray(int size) {
            return new MRGSUser[size];
        }
    };

    private MRGSAuthenticationNetwork socialId;
    private String mUserId = "";
    private String mNick = "";
    private String mFullName = "";
    private String mFirstName = "";
    private String mLastName = "";
    private String mMiddleName = "";
    private String mBirthDate = "";
    private String mLocation = "";
    private String mGender = "";
    private String mAvatarUrl = "";

    /**
     * Only the network is set here; every string field starts as "", so displayName returns "No
     * Name" until a setter fills a name.
     */
    public MRGSUser(MRGSAuthenticationNetwork aSocialId) {
        socialId = aSocialId;
        mGender = "";
        mLocation = "";
        mMiddleName = "";
        mLastName = "";
        mFirstName = "";
        mFullName = "";
        mNick = "";
        mUserId = "";
    }

    /**
     * Reads follow writeToParcel field for field; moving one read or write without the other
     * shifts every later value into the wrong field.
     */
    protected MRGSUser(Parcel in) {
        this.mUserId = in.readString();
        this.mNick = in.readString();
        this.mFullName = in.readString();
        this.mFirstName = in.readString();
        this.mLastName = in.readString();
        this.mMiddleName = in.readString();
        this.mBirthDate = in.readString();
        this.mLocation = in.readString();
        this.mGender = in.readString();
        // A null network was written as 0, so this gets whatever fromInt maps 0 to.
        this.socialId = MRGSAuthenticationNetwork.fromInt(in.readInt());
        this.mAvatarUrl = in.readString();
    }

    @Override
    public String toString() {
        return "MRGSUser{" +
                "socialId=" + socialId +
                ", mUserId='" + mUserId + '\'' +
                ", mNick='" + mNick + '\'' +
                ", mFullName='" + mFullName + '\'' +
                ", mFirstName='" + mFirstName + '\'' +
                ", mLastName='" + mLastName + '\'' +
                ", mMiddleName='" + mMiddleName + '\'' +
                ", mBirthDate='" + mBirthDate + '\'' +
                ", mLocation='" + mLocation + '\'' +
                ", mGender='" + mGender + '\'' +
                '}';
    }

    public MRGSAuthenticationNetwork socialId() {
        return socialId;
    }

    public String userId() {
        return mUserId;
    }

    public void setId(String aUserId) {
        mUserId = aUserId;
    }

    public String nick() {
        return mNick;
    }

    public String fullName() {
        return mFullName;
    }

    public String firstName() {
        return mFirstName;
    }

    public String lastName() {
        return mLastName;
    }

    public String middleName() {
        return mMiddleName;
    }

    /**
     * Each null argument is stored as "", so the five name getters never return null after this
     * call, while setBirthDate, setLocation, setGender and setAvatar store their argument as
     * given.
     */
    public void setName(String aNick, String aFullName, String aFirstName, String aLastName, String aMiddleName) {
        mNick = aNick == null
                ? ""
                : aNick;
        mFullName = aFullName == null
                ? ""
                : aFullName;
        mFirstName = aFirstName == null
                ? ""
                : aFirstName;
        mLastName = aLastName == null
                ? ""
                : aLastName;
        mMiddleName = aMiddleName == null
                ? ""
                : aMiddleName;
    }

    public String birthDate() {
        return mBirthDate;
    }

    public void setBirthDate(String aBirthDate) {
        mBirthDate = aBirthDate;
    }

    public String location() {
        return mLocation;
    }

    public void setLocation(String aLocation) {
        mLocation = aLocation;
    }

    public String gender() {
        return mGender;
    }

    public void setGender(String aGender) {
        mGender = aGender;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatar(String aAvatarUrl) {
        mAvatarUrl = aAvatarUrl;
    }

    /**
     * Picks the first usable name in order: full name, then first name plus last name if present,
     * then nick. For example, full "" with first "Ann" and last "Lee" gives "Ann Lee", and full ""
     * with first "" and nick "ann1" gives "ann1".
     */
    public String displayName() {
        if (mFullName != null && mFullName.length() > 0) {
            return mFullName;
        } else if (mFirstName != null && mFirstName.length() > 0) {
            String lsResult = mFirstName;
            if (mLastName != null && mLastName.length() > 0) {
                lsResult = lsResult + " " + mLastName;
            }
            return lsResult;
        } else if (mNick != null && mNick.length() > 0) {
            return mNick;
        }
        return "No Name";
    }

    /**
     * Two distinct users with empty ids are never equal, and when this id is null any other id
     * fails the final equals check.
     */
    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof MRGSUser) &&
                (((MRGSUser) o).userId() != null && ((MRGSUser) o).userId().length() != 0) &&
                (((MRGSUser) o).userId().equals(userId()));
    }

    /**
     * With a null id this falls back to the identity hash, so such a user matches only itself in
     * hash-based collections.
     */
    @Override
    public int hashCode() {
        return userId() == null
                ? super.hashCode()
                : userId().hashCode();
    }

    /**
     * The social value comes from the caller rather than the stored network. The "name" key holds
     * the full name, and first, last and middle names and location are left out.
     */
    public Bundle toBundle(String social) {
        Bundle retval = new Bundle();
        retval.putString("social", social);
        retval.putString("userId", this.userId());
        retval.putString("name", this.fullName());
        retval.putString("nick", this.nick());
        retval.putString("birthDate", this.birthDate());
        retval.putString("gender", this.gender());
        retval.putString("avatarUrl", this.getAvatarUrl());

        return retval;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mUserId);
        dest.writeString(this.mNick);
        dest.writeString(this.mFullName);
        dest.writeString(this.mFirstName);
        dest.writeString(this.mLastName);
        dest.writeString(this.mMiddleName);
        dest.writeString(this.mBirthDate);
        dest.writeString(this.mLocation);
        dest.writeString(this.mGender);
        // Writing 0 for a null network keeps the int slot in place, so the avatar URL read after
        // it stays aligned.
        dest.writeInt(this.socialId != null ? this.socialId.getValue() : 0);
        dest.writeString(this.mAvatarUrl);
    }
}
