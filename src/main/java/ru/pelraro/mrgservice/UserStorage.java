/*
 * Saves one MRGSUser to a file under the auth path by marshalling it to parcel bytes and encoding
 * them with the key's bytes, and loads it by the reverse steps. Loading gives an empty Optional
 * when the file can't be read, decoding returns null or unmarshalling throws.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

import java.io.File;

import ru.pelraro.mrgservice.utils.MRGSParcelableUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * This class allows to save {@link MRGSUser}
 */
public class UserStorage {
    /**
     * Every storage made by createMyGamesStorage uses this same file, so storages with different
     * keys overwrite each other's data.
     */
    private static final String MYGAMES = "mygames.user.dat";

    /**
     * Create storage by encryption key
     * @param key encryption key
     * @return {@link UserStorage}
     */
    public static UserStorage createMyGamesStorage(@NonNull String key) {
        return new UserStorage(key, MYGAMES);
    }

    private final String encryptString;
    private final String fileName;

    private UserStorage(@NonNull String encryptString, @NonNull String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    @NonNull
    private File getUserFile() {
        File parentFile = new File(MRGSFileManager.getAuthPath());
        return new File(parentFile, fileName);
    }

    public void clear() {
        File file = getUserFile();
        file.delete();
    }

    /**
     * Failures are logged and turned into an empty result instead of being thrown.
     */
    @NonNull
    public Optional<MRGSUser> load() {
        byte[] data = MRGSFileManager.readFile(getUserFile());

        if (data == null) {
            return Optional.empty();
        }

        data = MRGS.decode(data, encryptString.getBytes(), false);

        if (data != null) {
            try {
                return Optional.ofNullable(MRGSParcelableUtil.unmarshall(data, MRGSUser.CREATOR));
            } catch (Exception e) {
                MRGSLog.error(e);
            }
        } else {
            MRGSLog.error("UserStorage can not decode user");
        }

        return Optional.empty();
    }

    /**
     * The key string must match the one later used to load, since both sides use its getBytes() as
     * the codec key.
     */
    public void save(@NonNull MRGSUser user) {
        byte[] data = MRGSParcelableUtil.marshall(user);
        data = MRGS.encode(data, encryptString.getBytes());
        MRGSFileManager.writeFile(data, getUserFile());
    }
}
