/*
 * Keeps the GDPR agreement version and agreement time that the server reports. As a
 * transfer-manager delegate, it reads them from each finished upload response and stores them in
 * the "mrgsgdpr" SharedPreferences. It also keeps lazily loaded in-memory copies that the getters
 * fill on first use. On the first start it also records the server's version as the agreed
 * version.
 */
package ru.pelraro.mrgservice.gdpr;

import android.content.Context;
import android.content.SharedPreferences;

import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class VersionHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {

    public static final int CURRENT_AGREEMENT_TIME = 0;
    /**
     * Version returned while nothing has been saved under the version key.
     */
    public static final int CURRENT_AGREEMENT_DEFAULT_VERSION = 1591736400;

    private final static String PREFS_NAME    = "mrgsgdpr";
    private final static String TIME_KEY      = "ServerTime";
    private final static String VERSION_KEY   = "ServerVersion";

    /**
     * Empty until the first get or save, so the preferences are read at most once for each value.
     */
    private Optional<Integer> optionalAgreementVersion = Optional.empty();
    private Optional<Integer> optionalAgreementTime    = Optional.empty();

    private final Context context;

    public VersionHandler (Context context) {
        this.context = context;
    }

    // ------------------------------------------------------------------------------------------
    // MRGSTransferManagerDelegate implementation
    // ------------------------------------------------------------------------------------------

    @Override
    public void uploadFinished(String response, MRGSMap params) {
        // Responses that are not parseable JSON, or that have no "action" key, are ignored
        // entirely.
        MRGSMap object = MRGSJson.mapWithString(response);
        if (object == null) {
            return;
        }
        Object action = object.valueForKey("action");
        if (action == null) {
            return;
        }

        // gdprDate may arrive as a numeric String or an Integer. Any other type saves 0, and a
        // non-numeric string makes parseInt throw out of this callback.
        if (object.containsKey("gdprDate")) {
            Object gdprTime = object.get("gdprDate");
            MRGSLog.vp("GDPRVersionHandler got gdprTime: " + gdprTime);
            int gdprTimeInt = 0;
            if (gdprTime instanceof String) {
                gdprTimeInt = Integer.parseInt((String) gdprTime);
            } else if (gdprTime instanceof Integer){
                gdprTimeInt = (int) gdprTime;
            }
            saveGDPRTime(gdprTimeInt);
        }

        if (object.containsKey("gdprVersion")) {
            Object gdprVersion = object.get("gdprVersion");
            MRGSLog.vp("GDPRVersionHandler got gdprVersion: " + gdprVersion);
            // The value starts from the current version, so a gdprVersion of an unsupported type
            // leaves the version unchanged instead of writing 0.
            int gdprVersionInt = getAgreementVersion();
            if (gdprVersion instanceof String) {
                gdprVersionInt = Integer.parseInt((String) gdprVersion);
            } else if (gdprVersion instanceof Integer) {
                gdprVersionInt = (int) gdprVersion;
            }
            // The version is written only when it differs, which avoids a preferences write on
            // every response.
            if (gdprVersionInt != getAgreementVersion()) {
                saveNewAgreementVersion(gdprVersionInt);
            }

            MRGSGDPR gdpr = MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR();
            // The cast assumes the factory returns an MRGSGDPRImpl. On the first start the server
            // version is saved as agreed and the flag is cleared, so this happens only once.
            MRGSGDPRImpl gdprImpl = (MRGSGDPRImpl) gdpr;
            if (gdprImpl.isFirstStart()) {
                MRGSLog.vp("GDPRVersionHandler first run, auto accept new version: " + gdprVersionInt);
                gdprImpl.saveAgreedVersion(context, gdprVersionInt);
                gdprImpl.setFirstStart(false);
            }
        }
    }

    /**
     * Failed uploads are ignored, and the stored values stay as they were.
     */
    @Override
    public void uploadFailed(MRGSMap error, String action, MRGSMap request) {

    }

    // ------------------------------------------------------------------------------------------
    // Own methods
    // ------------------------------------------------------------------------------------------

    private int loadAgreementTime() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int value = settings.getInt(TIME_KEY, CURRENT_AGREEMENT_TIME);
        MRGSLog.vp("GDPRVersionHandler loadAgreementTime: " + value);
        return value;
    }

    private int loadAgreementVersion() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int value = settings.getInt(VERSION_KEY, CURRENT_AGREEMENT_DEFAULT_VERSION);
        MRGSLog.vp("GDPRVersionHandler loadAgreementVersion: " + value);
        return value;
    }

    /**
     * The first call reads from preferences, and later calls return the cached value until
     * saveNewAgreementVersion replaces it.
     */
    int getAgreementVersion() {
        if (!optionalAgreementVersion.isPresent()) {
            optionalAgreementVersion = Optional.of(loadAgreementVersion());
        }
        return optionalAgreementVersion.get();
    }

    int getGDPRTime() {
        if (!optionalAgreementTime.isPresent()) {
            optionalAgreementTime = Optional.of(loadAgreementTime());
        }
        return optionalAgreementTime.get();
    }

    void saveGDPRTime(int value) {
        MRGSLog.vp("GDPRVersionHandler newAgreementTime: " + value);
        // The cache is updated only if it was already loaded. Otherwise the next getGDPRTime reads
        // the preferences, and apply() has already updated them in memory.
        if (optionalAgreementTime.isPresent()) {
            optionalAgreementTime = Optional.of(value);
        }
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(TIME_KEY, value);
        // apply() writes to disk asynchronously, but later reads through SharedPreferences in this
        // process see the new value at once.
        editor.apply();
    }

    void saveNewAgreementVersion(int value) {
        MRGSLog.vp("GDPRVersionHandler newAgreementVersion: " + value);
        // Unlike the time, the version cache is always replaced, so getAgreementVersion never
        // returns a stale value after a save.
        optionalAgreementVersion = Optional.of(value);
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(VERSION_KEY, value);
        editor.apply();
    }
}
