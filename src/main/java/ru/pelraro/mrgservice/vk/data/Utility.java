/*
 * Converts one VK user JSON object into an MRGSUser tagged with the VKontakte network; every field
 * is read with a default, so a missing key gives an empty string or, for the id, "0" instead of
 * throwing.
 */
package ru.pelraro.mrgservice.vk.data;

import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;

public class Utility {

    public static MRGSUser vkJsonUserToMRGSUser(JSONObject user) {
        MRGSUser mrgsUser = new MRGSUser(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte);
        mrgsUser.setId(String.valueOf(user.optInt("id", 0)));
        String firstName = user.optString("first_name", "");
        String lastName = user.optString("last_name", "");
        mrgsUser.setName(user.optString("screen_name", ""), firstName + " " + lastName, firstName, lastName, "");
        int sex = user.optInt("sex", 0);
        // A sex of 0 gives an empty gender, 1 gives female, and any other value, such as 2, gives
        // male.
        mrgsUser.setGender(sex == 0 ? "" : sex == 1 ? "female" : "male");
        mrgsUser.setBirthDate(user.optString("bdate", ""));
        mrgsUser.setAvatar(user.optString("photo_400", ""));
        return mrgsUser;
    }
}
