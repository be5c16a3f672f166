/*
 * Base for Facebook Graph API calls. It builds a URL from the settings' Graph address (URL by
 * default), the API version, the encoded path components and a query string, runs it on a
 * background thread, and decodes the body as a JSON map or list for a callback. Subclasses add
 * path components and parameters in their constructors, then call an execute overload with an
 * HTTP method. executeRequest maps every failure, including a JSON body with an "error" key, to an
 * MRGSError, so each execute calls its callback exactly once.
 */
package ru.pelraro.mrgservice.facebook.request;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.facebook.data.Token;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Базовый класс для запросов к Facebook Graph API
 */
public class GraphRequest {

    public static final String URL = "https://graph.facebook.com";
    public static final String GRAPH_API_VERSION = "v6.0";

    public static final int ERROR_API = 4;

    /**
     * Joined with "/" in insertion order, so the constructor's path always precedes components a
     * subclass adds later.
     */
    private final LinkedList<String> pathComponents;
    /**
     * Kept in insertion order and already URL-encoded; duplicate keys are allowed and all of them
     * appear in the query.
     */
    private final LinkedList<MRGSPair<String, String>> params;

    protected final Token token;

    public GraphRequest(final Token token, final String path) {
        pathComponents = new LinkedList<>();
        params = new LinkedList<>();

        this.token = token;
        // Added before anything else, so access_token is always the first query parameter; token
        // must be non-null here.
        this.addParam("access_token", token.getAccessToken());

        this.addPath(path);
    }

    private String createGraphPath() {
        // Example for TokenRequest:
        // host/version/oauth/access_token?access_token=T&grant_type=fb_extend_sso_token&client_id=A,
        // with T and A the encoded token and app id.
        final List<String> components = new ArrayList<>(pathComponents.size() + 1);
        components.add(MRGSFacebook.getInstance().getAppSettings().getGraphUrl());
        components.add(GRAPH_API_VERSION);
        components.addAll(pathComponents);

        return MRGSStringUtils.join(components, "/") + joinParams();
    }

    private MRGSRestClient createRequest() {
        final MRGSRestClient client = new MRGSRestClient(this.createGraphPath());
        client.setConnectionTimeout(5000);
        client.setSocketTimeout(5000);
        return client;
    }

    private MRGSPair<String, MRGSError> executeRequest(final MRGSRestClient.RequestMethod method) {
        // With no reachability the request is never sent and the error is code 57.
        if (MRGSDevice.instance().getReachability() > MRGSDevice.NOT_REACHABLE) {
            try {
                final MRGSRestClient client = createRequest();
                client.Execute(method);

                // Only status 200 succeeds. Even then, an empty body gives -1 and a JSON object
                // with an "error" key gives 55; otherwise the raw body string is returned for the
                // caller to parse.
                if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String response = client.getResponse();
                    if (!MRGSStringUtils.isEmpty(response)) {
                        Optional<MRGSError> errorOptional = tryParseAsError(response);
                        if (errorOptional.isPresent()) {
                            return new MRGSPair<>(null, errorOptional.get());
                        } else {
                            return new MRGSPair<>(response, null);
                        }
                    } else {
                        return new MRGSPair<>(null, new MRGSError(-1, "Data is empty"));
                    }
                } else {
                    // A non-200 result flagged as a timeout reuses code 57, the same as no
                    // reachability; other failures carry the HTTP status code.
                    if (client.isTimeout()) {
                        return new MRGSPair<>(null, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CONNECTION, "No connection"));
                    } else {
                        return new MRGSPair<>(null, new MRGSError(client.getResponseCode(), "HTTP Response error"));
                    }
                }
            } catch (Throwable e) {
                // Catches everything so nothing escapes the background runnable; getMessage may be
                // null here.
                return new MRGSPair<>(null, new MRGSError(-1, e.getMessage()));
            }
        } else {
            return new MRGSPair<>(null, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CONNECTION, "No connection"));
        }
    }

    /**
     * Returns "" with no params, otherwise "?k1=v1&k2=v2" with "&" only between pairs. After
     * construction params are never empty, because the token is always added.
     */
    private String joinParams() {
        if (params.isEmpty()) {
            return "";
        }

        final StringBuilder builder = new StringBuilder("?");

        final Iterator<MRGSPair<String, String>> iterator = params.iterator();
        while (iterator.hasNext()) {
            final MRGSPair<String, String> pair = iterator.next();
            // Locale.US keeps formatting independent of the device locale. Keys and values were
            // already encoded in addParam, so nothing is encoded here.
            builder.append(String.format(Locale.US, "%s=%s", pair.first, pair.second));

            if (iterator.hasNext()) {
                builder.append("&");
            }
        }

        return builder.toString();
    }

    private Optional<MRGSList> parseListResponse(final String response) {
        return Optional.ofNullable(MRGSJson.listWithString(response));
    }

    private Optional<MRGSMap> parseObjectResponse(final String response) {
        return Optional.ofNullable(MRGSJson.mapWithString(response));
    }

    /**
     * The body is parsed a first time only to look for "error", whose value is read as a String.
     * Non-JSON bodies, or objects without the key, give empty, so the body passes through.
     */
    private Optional<MRGSError> tryParseAsError(String response) {
        MRGSMap object = MRGSJson.mapWithString(response);
        if (object != null && object.containsKey("error")) {
            return Optional.of(new MRGSError(MRGSAuthenticationModule.ERROR_API, (String) object.get("error")));
        } else {
            return Optional.empty();
        }
    }

    protected void addParam(final String key, final String value) {
        try {
            // Key and value are both form-encoded as UTF-8, so a space becomes "+". UTF-8 is
            // always available, so the catch only logs.
            params.add(new MRGSPair<>(URLEncoder.encode(key, "UTF-8"), URLEncoder.encode(value, "UTF-8")));
        } catch (final UnsupportedEncodingException e) {
            //never throw
            MRGSLog.error(e);
        }
    }

    protected void addPath(final String path) {
        try {
            // The whole argument is encoded as one component with the same UTF-8 form encoding as
            // addParam.
            pathComponents.add(URLEncoder.encode(path, "UTF-8"));
        } catch (final UnsupportedEncodingException e) {
            //never throw
            MRGSLog.error(e);
        }
    }

    /**
     * The callback runs on the background thread. A body that does not parse as a JSON array gives
     * -1, "Can not decode response".
     */
    public void execute(final RequestListCallback callback, final MRGSRestClient.RequestMethod method) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                final MRGSPair<String, MRGSError> pair = executeRequest(method);
                if (pair.second != null) {
                    callback.onError(pair.second);
                } else {
                    final Optional<MRGSList> response = parseListResponse(pair.first);
                    if (response.isPresent()) {
                        callback.onSuccess(response.get());
                    } else {
                        callback.onError(new MRGSError(-1, "Can not decode response"));
                    }
                }
            }
        });
    }

    /**
     * Same flow as the list overload, but the body must parse as a JSON object; every subclass
     * here uses this overload.
     */
    public void execute(final RequestMapCallback callback, final MRGSRestClient.RequestMethod method) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                final MRGSPair<String, MRGSError> pair = executeRequest(method);
                if (pair.second != null) {
                    callback.onError(pair.second);
                } else {
                    final Optional<MRGSMap> response = parseObjectResponse(pair.first);
                    if (response.isPresent()) {
                        callback.onSuccess(response.get());
                    } else {
                        callback.onError(new MRGSError(-1, "Can not decode response"));
                    }
                }
            }
        });
    }

    public interface RequestListCallback {
        void onSuccess(final MRGSList response);
        void onError(final MRGSError error);
    }

    public interface RequestMapCallback {
        void onSuccess(final MRGSMap response);
        void onError(final MRGSError error);
    }
}
