/*
 * Keeps one login record per provider in its own file under MRGSFileManager's auth path, with the
 * file name fixed by the factory that built the storage. save marshals the record, encodes it with
 * the key string's bytes and writes it. load reads, decodes and unmarshals in reverse order and
 * returns empty if any step yields nothing. clear deletes the file.
 */
package ru.pelraro.mrgservice;

import java.io.File;

import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.utils.MRGSParcelableUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class AuthInfoStorage {
    private static final String MYGAMES = "mygames.dat";
    private static final String AMAZON = "amzn.dat";
    private static final String FACEBOOK = "fb.dat";
    private final String encryptString;
    private final String fileName;

    public static AuthInfoStorage createAmazonStorage(String encryptString) {
        return new AuthInfoStorage(encryptString, AMAZON);
    }

    public static AuthInfoStorage createMyGamesStorage(String encryptString) {
        return new AuthInfoStorage(encryptString, MYGAMES);
    }

    public static AuthInfoStorage createFacebookStorage(String encryptString) {
        return new AuthInfoStorage(encryptString, FACEBOOK);
    }

    /**
     * Private, so every instance comes from one of the three factories and points at one of the
     * three fixed file names.
     */
    private AuthInfoStorage(String encryptString, String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    /**
     * The path is rebuilt from MRGSFileManager.getAuthPath on each call, so all three operations
     * use the directory that is current at that moment.
     */
    private File getTokenFile() {
        File parentDir = new File(MRGSFileManager.getAuthPath());

        return new File(parentDir, fileName);
    }

    public void clear() {
        File tokenFile = getTokenFile();

        tokenFile.delete();
    }

    public Optional<MRGSAuthInfo> load() {
        byte[] data = MRGSFileManager.readFile(getTokenFile());
        if (data == null) {
            return Optional.empty();
        }

        // getBytes uses the platform default charset, as save does, so load has to use the same
        // key string that save used.
        byte[] dataBytes = MRGS.decode(data, encryptString.getBytes(), false);
        if (dataBytes == null) {
            MRGSLog.error("TokenStorage can not decode token");
            return Optional.empty();
        }

        try {
            // ofNullable turns a null unmarshall result into empty. Any exception while
            // unmarshalling is logged and also ends in empty, so a corrupt file never reaches the
            // caller.
            return Optional.ofNullable(MRGSParcelableUtil.unmarshall(dataBytes, MRGSAuthInfo.CREATOR));
        } catch (Exception e) {
            MRGSLog.error(e);

            return Optional.empty();
        }
    }

    public void save(MRGSAuthInfo authInfo) {
        MRGSFileManager.writeFile(MRGS.encode(MRGSParcelableUtil.marshall(authInfo), encryptString.getBytes()), getTokenFile());
    }
}
