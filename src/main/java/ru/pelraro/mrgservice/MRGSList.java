package ru.pelraro.mrgservice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class MRGSList extends ArrayList<Object> {

    public MRGSList() {
        super();
    }

    public MRGSList(int capacity) {
        super(capacity);
    }

    /** Reads a list saved by {@link #save(String)}; null when the file is missing or unreadable. */
    public static MRGSList open(String path) {
        byte[] data = MRGSFileManager.readFile(new File(path));
        if (data == null) {
            return null;
        }
        return MRGSJson.listWithString(new String(data, StandardCharsets.UTF_8));
    }

    public boolean save(String path) {
        return MRGSFileManager.writeFile(MRGSJson.stringWithList(this).getBytes(StandardCharsets.UTF_8), new File(path));
    }
}
