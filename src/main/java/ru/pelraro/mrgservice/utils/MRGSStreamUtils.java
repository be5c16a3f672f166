package ru.pelraro.mrgservice.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MRGSStreamUtils {
    private MRGSStreamUtils() {}

    /** Copies the rest of the input to the output; closes neither. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
