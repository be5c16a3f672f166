/*
 * Fetches the MyGames profile for an access token from the MRGS auth endpoint and delivers it as
 * an MRGSUser through a UserCallback. The URL is built once in the constructor. executeRequest
 * checks reachability, sends a POST, and maps failures and error bodies to MRGSError. getUser
 * parses the "user" object on a background thread and turns it into an MRGSUser for the MyGames
 * network.
 */
package ru.pelraro.mrgservice.mygames.request;

import java.net.HttpURLConnection;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.mygames.MyGamesUser;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class UserRequest  {
    /**
     * Slots, in order: host, MRGS id, access token. The values are not URL-encoded.
     */
    private static final String BASE_PATH = "%spub/mygamesauth.php?mrgs_id=%s&access_token=%s";
    private static final String USER_KEY = "user";

    private final String path;

    public UserRequest(String mrgsId, String accessToken) {
        path = String.format(BASE_PATH, MRGService.getMRGSHost().getMRGSHost(), mrgsId, accessToken);
    }

    private MRGSRestClient createRequest() {
        MRGSRestClient request = new MRGSRestClient(path);
        // Connect and read timeouts are both 30 seconds.
        request.setConnectionTimeout(30_000);
        request.setSocketTimeout(30_000);
        return request;
    }

    private MRGSPair<String, MRGSError> executeRequest()  {
        int reachability = MRGSDevice.instance().getReachability();
        // No request is sent when the device reports no connectivity.
        if (reachability <= MRGSDevice.NOT_REACHABLE) {
            return new MRGSPair<>(null, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CONNECTION, "No connection"));
        }

        try {
            MRGSRestClient request = createRequest();
            request.Execute(MRGSRestClient.RequestMethod.POST);
            if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String data = request.getResponse();
                if (!MRGSStringUtils.isEmpty(data)) {
                    // An HTTP 200 whose JSON holds an "error" key is still a failure and is
                    // reported as ERROR_API.
                    Optional<MRGSError> error = tryParseAsError(data);
                    return error.isPresent() ? new MRGSPair<>(null, error.get()) : new MRGSPair<>(data, null);
                } else {
                    return new MRGSPair<>(null, new MRGSError(-1, "Data is empty"));
                }
            } else if (request.isTimeout()) {
                return new MRGSPair<>(null, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CONNECTION, "No connection"));
            } else {
                return new MRGSPair<>(null, new MRGSError(request.getResponseCode(), "HTTP Response error"));
            }
        } catch (Throwable e) {
            return new MRGSPair<>(null, new MRGSError(-1, e.getMessage()));
        }
    }

    /**
     * An empty result means the body is not a JSON map or has no "error" key, so the caller treats
     * it as data.
     */
    private Optional<MRGSError> tryParseAsError(String data) {
        MRGSMap dataMap = MRGSJson.mapWithString(data);
        if (dataMap != null && dataMap.containsKey("error")) {
            return Optional.of(new MRGSError(MRGSAuthenticationModule.ERROR_API, (String) dataMap.get("error")));
        }
        return Optional.empty();
    }

    public void getUser(final MRGSAuthentication.UserCallback callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override public void run() {
                MRGSPair<String, MRGSError> response = executeRequest();
                if (!MRGSStringUtils.isEmpty(response.first)) {
                    MRGSMap rawData = MRGSJson.mapWithString(response.first);
                    // A null parse result and a missing "user" key both fall back to empty maps. A
                    // malformed body therefore ends in the ERROR_API branch below instead of
                    // raising an exception.
                    MyGamesUser mgUser = MyGamesUser.from((MRGSMap) (rawData == null ? new MRGSMap() : rawData).get(USER_KEY, new MRGSMap()));
                    if (MRGSStringUtils.isNotEmpty(mgUser.getId())) {
                        MRGSUser mrgsUser = new MRGSUser(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames);
                        mrgsUser.setId(mgUser.getId());
                        mrgsUser.setName(mgUser.getNickname(), mgUser.getFullName(), mgUser.getFirstName(), mgUser.getLastName(), "");
                        mrgsUser.setBirthDate(mgUser.getBirthday());
                        mrgsUser.setGender(mgUser.getGender());
                        callback.onSuccess(mrgsUser);
                    } else {
                        callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, "can not get user info from request"));
                    }
                } else if (response.second != null) {
                    callback.onError(response.second);
                }
            }
        });
    }
}
