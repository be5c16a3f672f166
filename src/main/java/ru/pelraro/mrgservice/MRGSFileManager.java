/*
 * Works with files under the app's private files directory: two folder lookups that create their
 * folders on demand, and whole-file byte reads and writes. These report failure by null or false
 * instead of throwing.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ByteArrayOutputStream;

import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

public final class MRGSFileManager {
    private MRGSFileManager() {}

    /** The folder that keeps the sign-in files; it exists once this returns. */
    public static String getAuthPath() {
        File dir = new File(MRGService.getAppContext().getFilesDir(), "mrgs/auth");
        // The result of mkdirs is not checked; a folder that already exists is left as it is.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** The SDK's writable folder, ending with a separator. */
    public static String getWritableAppPath(Context context) {
        File dir = new File(context.getFilesDir(), "mrgs");
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /** The file's bytes, or null when it is missing or unreadable. */
    public static byte[] readFile(File file) {
        // A directory or a missing path gives null, the same as a read error.
        if (file == null || !file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MRGSStreamUtils.copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            MRGSLog.error(e);
            return null;
        }
    }

    public static boolean writeFile(byte[] data, File file) {
        if (data == null || file == null) {
            return false;
        }
        // The file is truncated and overwritten; a missing parent folder makes opening fail with
        // an IOException, which returns false.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            MRGSLog.error(e);
            return false;
        }
    }
}
