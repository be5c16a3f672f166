/*
 * Publishes a wall post through the VK API, uploading any attached photos first so the post can
 * reference them. onExecute builds the wall.post call from the MRGSVKPostOnWall fields. When photo
 * URIs are present, it fetches one upload server; for each URI it then posts the file there and
 * saves it with photos.saveWallPhoto, collecting the attachment strings. All calls run one after
 * another on the same manager, and each parser turns a JSON failure into
 * VKApiIllegalResponseException.
 */
package ru.pelraro.mrgservice.vk.requests;

import android.net.Uri;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKHttpPostCall;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.vk.MRGSVK;
import ru.pelraro.mrgservice.vk.data.VKUploadInfo;
import ru.pelraro.mrgservice.vk.data.VKUploadInfo.VKFileUploadInfo;
import ru.pelraro.mrgservice.vk.data.VKUploadInfo.VKSaveInfo;
import ru.pelraro.mrgservice.vk.data.VKUploadInfo.VKServerUploadInfo;

public class RqPostOnWall extends ApiCommand<Integer> {

    /**
     * Applied only to the photo file upload, not to the method calls.
     */
    private static final int RETRY_COUNT = 3;
    private final MRGSVK.MRGSVKPostOnWall post;

    public RqPostOnWall(MRGSVK.MRGSVKPostOnWall post) {
        this.post = post;
    }

    @Override
    protected Integer onExecute(@NotNull VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        // friends_only is always sent, as 1 or 0, while message is added only when it is
        // non-empty.
        VKMethodCall.Builder builder = new VKMethodCall.Builder()
                .method("wall.post")
                .args("friends_only", post.isFriendsOnly() ? 1 : 0)
                .version(manager.getConfig().getVersion());
        if (!MRGSStringUtils.isEmpty(post.getMessage())) {
            builder.args("message", post.getMessage());
        }
        if (!MRGSStringUtils.isEmpty(post.getUserId())) {
            // owner_id is set only when a user id is given; parseInt throws NumberFormatException
            // for non-numeric text, which stops the post before any photo is uploaded.
            builder.args("owner_id", Integer.parseInt(post.getUserId()));
        }
        if (post.getPhotoUris() != null && !post.getPhotoUris().isEmpty()) {
            // One upload server is requested per post and reused for every photo.
            VKServerUploadInfo serverUploadInfo = getServerUploadInfo(manager);
            List<String> photoAttachments = new ArrayList<>(post.getPhotoUris().size());
            // Photos are uploaded one at a time in list order; if any upload throws, onExecute
            // exits, no wall post is made, and the photos before it have already been saved.
            for (String uri : post.getPhotoUris()) {
                photoAttachments.add(uploadPhoto(uri, serverUploadInfo, manager));
            }
            // Attachments are joined with commas in the same order as the URIs.
            builder.args("attachments", MRGSStringUtils.join(photoAttachments, ","));
        }
        return manager.execute(builder.build(), new RqPostOnWall.ResponseApiParser());
    }

    private VKServerUploadInfo getServerUploadInfo(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        return manager.execute(new VKMethodCall.Builder()
                .method("photos.getWallUploadServer")
                .version(manager.getConfig().getVersion())
                .build(), new ServerUploadInfoParser());
    }

    private String uploadPhoto(String uri, VKServerUploadInfo uploadInfo, VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        // The file is sent as the photo field under the name image.jpg, with a five-minute
        // timeout.
        VKFileUploadInfo fileUploadInfo = manager.execute(new VKHttpPostCall.Builder()
                .url(uploadInfo.uploadUrl)
                .args("photo", Uri.parse(uri), "image.jpg")
                .timeout(TimeUnit.MINUTES.toMillis(5))
                .retryCount(RETRY_COUNT)
                .build(), null, new FileUploadInfoParser());
        // The server, photo and hash from the upload reply are passed unchanged to
        // photos.saveWallPhoto to register the uploaded file.
        VKSaveInfo saveInfo = manager.execute(new VKMethodCall.Builder()
                .method("photos.saveWallPhoto")
                .args("server", fileUploadInfo.server)
                .args("photo", fileUploadInfo.photo)
                .args("hash", fileUploadInfo.hash)
                .version(manager.getConfig().getVersion())
                .build(), new SaveInfoParser());
        return saveInfo.getAttachment();
    }

    private static class ResponseApiParser implements VKApiResponseParser<Integer> {
        @Override
        public Integer parse(String string) throws VKApiException {
            try {
                // Returns post_id, or -1 when response exists but has no post_id; a missing
                // response object throws.
                return new JSONObject(string).getJSONObject("response").optInt("post_id", -1);
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    private static class ServerUploadInfoParser implements VKApiResponseParser<VKServerUploadInfo> {
        @Override
        public VKServerUploadInfo parse(String string) throws VKApiException {
            try {
                JSONObject response = new JSONObject(string).getJSONObject("response");
                return new VKServerUploadInfo(
                        response.getString("upload_url"),
                        response.getInt("album_id"),
                        response.getInt("user_id")
                );
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    private static class FileUploadInfoParser implements VKApiResponseParser<VKUploadInfo.VKFileUploadInfo> {
        @Override
        public VKUploadInfo.VKFileUploadInfo parse(String string) throws VKApiException {
            try {
                // The upload server's reply carries server, photo and hash at the top level, not
                // inside a response object as the method calls do.
                JSONObject object = new JSONObject(string);
                return new VKUploadInfo.VKFileUploadInfo(
                        object.getString("server"),
                        object.getString("photo"),
                        object.getString("hash")
                );
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    private static class SaveInfoParser implements VKApiResponseParser<VKUploadInfo.VKSaveInfo> {
        @Override
        public VKUploadInfo.VKSaveInfo parse(String string) throws VKApiException {
            try {
                // Only the first entry of the response array is read, and an empty array throws.
                JSONObject json = new JSONObject(string)
                        .getJSONArray("response")
                        .getJSONObject(0);
                return new VKUploadInfo.VKSaveInfo(
                        json.getInt("id"),
                        json.getInt("album_id"),
                        json.getInt("owner_id")
                );
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }
}
