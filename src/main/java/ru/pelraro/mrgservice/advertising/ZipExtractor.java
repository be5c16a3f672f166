/*
 * Extracts each entry of a zip file into a target folder, creating directories as needed. It
 * returns true once every entry has been read, or logs the IOException and returns false. Entries
 * whose canonical path leaves the folder are skipped.
 */
package ru.pelraro.mrgservice.advertising;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

class ZipExtractor {

    static boolean unpackZip(String targetFolder, File file) {
        InputStream is;
        ZipInputStream zis = null;
        try {
            String filename;
            is = new FileInputStream(file);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            // The trailing separator makes the prefix check exact. For a target of /data/ads, the
            // entry ../ads2/x resolves to /data/ads2/x, which does not start with /data/ads/ and
            // is skipped.
            String targetPath = new File(targetFolder).getCanonicalPath() + File.separator;

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();
                // skip entries that would land outside the target folder
                if (!new File(targetFolder, filename).getCanonicalPath().startsWith(targetPath)) {
                    continue;
                }
                if (ze.isDirectory()) {
                    File directory = new File(targetFolder, filename);
                    directory.mkdirs();
                    continue;
                }
                // Parent folders are created even when the archive has no directory entries, or
                // lists them after their files.
                new File(targetFolder, filename).getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(new File(targetFolder, filename));
                // The output file is closed even if copying fails, and the exception still reaches
                // the outer catch.
                try {
                    MRGSStreamUtils.copy(zis, fout);
                } finally {
                    fout.close();
                }
                zis.closeEntry();
            }
            zis.close();
            return true;
        } catch (IOException e) {
            MRGSLog.error("ZipExtractor " +
                    "can not extract zipfile: " + file.getAbsolutePath(), e);
        } finally {
            try {
                if (zis != null) {
                    zis.close();
                }
            } catch (IOException ignored) {
            }
        }
        // Reached only after an IOException has been logged; files already written are left in
        // place.
        return false;
    }

}
