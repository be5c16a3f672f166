/*
 * Reads which permissions the current user has granted, with a GET on the permissions path. The
 * "data" array is reduced to the names of entries whose status is exactly "granted". The callback
 * runs on the background thread, not the UI thread.
 */
package ru.pelraro.mrgservice.facebook.request;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.facebook.data.Token;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class UpdatePermissions extends GraphRequest {

    public UpdatePermissions(final Token token) {
        super(token, "me/permissions");
    }

    /**
     * Example: data
     * [{permission:"email",status:"granted"},{permission:"user_friends",status:"declined"}] yields
     * ["email"]. A missing "data" key gives an empty mutable list.
     */
    private List<String> extractPermissionsFromResponse(final MRGSMap response) {
        final List<String> permissions = new ArrayList<>();

        final MRGSList permissionsMap = (MRGSList)response.get("data");
        if (permissionsMap != null) {
            for (final MRGSMap map : (Iterable<MRGSMap>) (Iterable) permissionsMap) {
                final String permission = (String)map.get("permission");
                final String status = (String)map.get("status");
                // The isEmpty check comes before equals, so a null status is skipped rather than
                // dereferenced; entries with an empty permission are dropped too.
                if (!MRGSStringUtils.isEmpty(status) && status.equals("granted") && !MRGSStringUtils.isEmpty(permission)) {
                    permissions.add(permission);
                }
            }
        }

        return permissions;
    }

    public void execute(final PermissionsCallback callback) {
        this.execute(new RequestMapCallback() {
            @Override
            public void onError(final MRGSError error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(final MRGSMap response) {
                callback.onSuccess(extractPermissionsFromResponse(response));
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    public interface PermissionsCallback {
        void onSuccess(final List<String> permissions);
        void onError(final MRGSError error);
    }
}
