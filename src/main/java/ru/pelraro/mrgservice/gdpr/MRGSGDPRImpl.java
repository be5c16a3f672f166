/*
 * Keeps the agreement version the user agreed to and whether the SDK has not yet had the server's
 * version (the first start), both in the "mrgsgdpr" preferences so that they outlive a restart.
 * An agreed version is sent to the server with the GDPR request.
 * The start creates it, registers a VersionHandler for VERSION_ACTION and asks the server for the
 * current agreement version and date with that action.
 */
package ru.pelraro.mrgservice.gdpr;

import android.content.Context;
import android.content.SharedPreferences;

import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSTransferManager;

public class MRGSGDPRImpl extends MRGSGDPR implements OpenGDPRRequest.RequestListener {

    /** The transfer-manager action whose answer carries gdprVersion and gdprDate. */
    public static final String VERSION_ACTION = "gdprVersion";

    private final static String PREFS_NAME         = "mrgsgdpr";
    private final static String AGREED_VERSION_KEY = "AgreedVersion";
    private final static String FIRST_START_KEY    = "FirstStart";

    private static volatile MRGSGDPRImpl instance;

    private final Context context;

    private MRGSGDPRImpl(Context context) {
        this.context = context;
    }

    public static MRGSGDPRImpl getInstance() {
        return instance;
    }

    /** Creates the GDPR part and asks the server for the agreement version. */
    public static void init(Context context) {
        instance = new MRGSGDPRImpl(context);
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", VERSION_ACTION)));
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    boolean isFirstStart() {
        return preferences().getBoolean(FIRST_START_KEY, true);
    }

    void setFirstStart(boolean firstStart) {
        preferences().edit().putBoolean(FIRST_START_KEY, firstStart).apply();
    }

    void saveAgreedVersion(Context context, int version) {
        MRGSLog.vp("MRGSGDPR agreed version: " + version);
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(AGREED_VERSION_KEY, version).apply();
        MRGSMap params = new MRGSMap("appId", MRGSApplication.instance().getAppId());
        params.put("version", version);
        new OpenGDPRRequest(this).execute(params);
    }

    /** The server's answer to the agreement sent by {@link #saveAgreedVersion}. */
    @Override
    public void onSuccess(boolean success) {
        MRGSLog.vp("MRGSGDPR agreement sent to the server: " + success);
    }

    @Override
    public int getAgreedVersion() {
        return preferences().getInt(AGREED_VERSION_KEY, 0);
    }
}
