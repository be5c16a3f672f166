package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;

import java.io.File;

import ru.pelraro.mrgservice.utils.MRGSParcelableUtil;

/**
 * The settings the host started the SDK with. The start saves them to a file so that a part started
 * in a fresh process (a receiver, a service) reads the same settings back.
 */
public class MRGSSettings {
    private static final String SETTINGS_FILE_NAME = "settings.dat";

    private Bundle settings = new Bundle();

    static void saveSettingFile(Context context, Bundle settings) {
        MRGSFileManager.writeFile(MRGSParcelableUtil.marshall(settings), getSettingFile(context));
    }

    public boolean readSettingFile(Context context) {
        byte[] data = MRGSFileManager.readFile(getSettingFile(context));
        if (data == null) {
            return false;
        }
        try {
            settings = MRGSParcelableUtil.unmarshall(data, Bundle.CREATOR);
            settings.setClassLoader(MRGSSettings.class.getClassLoader());
            return true;
        } catch (Exception e) {
            MRGSLog.error("MRGSSettings can not read settings", e);
            return false;
        }
    }

    public Bundle getSettings() {
        return settings;
    }

    public Bundle getOptions() {
        Bundle options = settings.getBundle("options");
        return options != null ? options : new Bundle();
    }

    private static File getSettingFile(Context context) {
        return new File(MRGSFileManager.getWritableAppPath(context) + SETTINGS_FILE_NAME);
    }
}
