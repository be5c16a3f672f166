/*
 * Builds a MyGames user from a parsed JSON map, reading user_id and the profile_fields entries
 * into strings that default to empty.
 */
package ru.pelraro.mrgservice.mygames;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MyGamesUser {

    private static final String USER_ID_KEY = "user_id";
    private static final String PROFILE_FIELDS_KEY = "profile_fields";
    private static final String NICKNAME_KEY = "nickname";
    private static final String FIRST_NAME_KEY = "first_name";
    private static final String LAST_NAME_KEY = "last_name";
    private static final String BIRTHDAY_KEY = "birthday";
    private static final String GENDER_KEY = "gender";

    /**
     * Every field starts empty. A null map leaves all of them empty, and a missing or empty
     * profile_fields leaves everything but id empty.
     */
    private String id = "";
    private String nickname = "";
    private String firstName = "";
    private String lastName = "";
    private String fullName = "";
    private String birthday = "";
    private String gender = "";

    private MyGamesUser() {
    }

    public static MyGamesUser from(@Nullable MRGSMap json) {
        MyGamesUser user = new MyGamesUser();

        if (json != null) {
            // String.valueOf turns a numeric id into text; a missing id gives "".
            user.id = String.valueOf(json.get(USER_ID_KEY, ""));

            MRGSMap profileFields = (MRGSMap) json.get(PROFILE_FIELDS_KEY, new MRGSMap());

            // When profile_fields is empty, gender stays "" rather than "unknown".
            if (!profileFields.isEmpty()) {
                user.nickname = (String) profileFields.get(NICKNAME_KEY, "");
                user.firstName = (String) profileFields.get(FIRST_NAME_KEY, "");
                user.lastName = (String) profileFields.get(LAST_NAME_KEY, "");

                // The full name is set only when both parts are present. Example: "Ann" and "Lee"
                // give "Ann Lee"; only "Ann" leaves it "".
                if (MRGSStringUtils.isNotEmpty(user.firstName) && MRGSStringUtils.isNotEmpty(user.lastName)) {
                    user.fullName = user.firstName + " " + user.lastName;
                }

                user.birthday = (String) profileFields.get(BIRTHDAY_KEY, "");

                user.gender = (String) profileFields.get(GENDER_KEY, "");
                // "m" becomes "male" and "f" becomes "female". Any other value, including an empty
                // one, becomes "unknown".
                if (user.gender.equals("m")) {
                    user.gender = "male";
                } else if (user.gender.equals("f")) {
                    user.gender = "female";
                } else {
                    user.gender = "unknown";
                }
            }
        }


        return user;
    }

    @NonNull
    public String getBirthday() {
        return birthday;
    }

    @NonNull
    public String getFirstName() {
        return firstName;
    }

    @NonNull
    public String getFullName() {
        return fullName;
    }

    @NonNull
    public String getGender() {
        return gender;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getLastName() {
        return lastName;
    }

    @NonNull
    public String getNickname() {
        return nickname;
    }

}
