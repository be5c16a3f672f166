package ru.pelraro.mrgservice.vk.data;

/**
 * What the three steps of a wall photo upload hand on to each other: the upload server, the
 * uploaded file, and the saved photo that a wall post attaches.
 */
public class VKUploadInfo {

    public static class VKServerUploadInfo {
        public final String uploadUrl;
        public final int albumId;
        public final int userId;

        public VKServerUploadInfo(String uploadUrl, int albumId, int userId) {
            this.uploadUrl = uploadUrl;
            this.albumId = albumId;
            this.userId = userId;
        }
    }

    public static class VKFileUploadInfo {
        public final String server;
        public final String photo;
        public final String hash;

        public VKFileUploadInfo(String server, String photo, String hash) {
            this.server = server;
            this.photo = photo;
            this.hash = hash;
        }
    }

    public static class VKSaveInfo {
        public final int id;
        public final int albumId;
        public final int ownerId;

        public VKSaveInfo(int id, int albumId, int ownerId) {
            this.id = id;
            this.albumId = albumId;
            this.ownerId = ownerId;
        }

        public String getAttachment() {
            return "photo" + ownerId + "_" + id;
        }
    }
}
