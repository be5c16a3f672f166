/*
 * Holds the SDK's process-wide state: the application context, the server addresses, the singleton
 * and its modules. service saves the settings and replaces any earlier instance after unhooking
 * that instance's lifecycle callbacks. It then sets the app id and host, clears the transfer
 * delegates, and creates and initializes the optional modules by reflection. Notifications, GDPR
 * and billing follow, and the new lifecycle callbacks are registered last. Those callbacks track
 * the current activity and count started activities, so app start and stop fire on the first start
 * and the last stop. Server time is kept as an offset from the device clock and updated from each
 * answer's Date header.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.ccpa.MRGSCCPA;
import ru.pelraro.mrgservice.gdpr.MRGSGDPRImpl;
import ru.pelraro.mrgservice.gdpr.VersionHandler;

/**
 * The SDK's start. The host calls {@link #service(Context, Bundle)} once with its settings:
 * "appId", "appSecret", "host" (the SDK server's URL with its scheme and a trailing '/'), "geo" and
 * "gdpr" (full URLs, by default under the host), "billing" (the store: "google", "samsung" or "mock"),
 * "options" (a Bundle, see {@link MRGSSettings#getOptions()}), "moduleParams" (a Bundle) and "sdk"
 * (a Bundle holding one Bundle per sign-in network).
 */
public class MRGService {

    /** The SDK server's addresses. */
    public static class MRGSHost {
        private final String mrgsHost;
        private final String geo;
        private final String gdpr;

        MRGSHost(String mrgsHost, String geo, String gdpr) {
            this.mrgsHost = mrgsHost;
            this.geo = geo;
            this.gdpr = gdpr;
        }

        /** The host without its scheme, with a trailing '/'. */
        public String getHost() {
            int scheme = mrgsHost.indexOf("://");
            return scheme >= 0 ? mrgsHost.substring(scheme + 3) : mrgsHost;
        }

        /** The host with its scheme and a trailing '/'. */
        public String getMRGSHost() {
            return mrgsHost;
        }

        public String getGEO() {
            return geo;
        }

        public String getGDPR() {
            return gdpr;
        }
    }

    /** The modules of the SDK, created when their classes are in the build. */
    private static final String[] MODULES = {
            "ru.pelraro.mrgservice.MRGSAdvertisingModule",
            "ru.pelraro.mrgservice.MRGSAuthenticationModule",
    };

    /**
     * volatile makes the double-checked creation in instance() publish a fully built object.
     */
    private static volatile MRGService instance;
    private static Context appContext;
    /**
     * The addresses are empty until service runs, so getMRGSHost never returns null.
     */
    private static MRGSHost host = new MRGSHost("", "", "");

    /**
     * True while at least one activity is started.
     */
    public volatile boolean _isAppActive;
    private final List<MRGSModule> modules = new ArrayList<>();
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * Changed only in the lifecycle callbacks, which Android calls on the main thread.
     */
    private int startedActivities;
    private volatile long serverTimeOffset;
    private volatile boolean serverTimeKnown;
    private Application application;

    /**
     * Before service runs, this builds a bare instance with no modules. It locks the same class
     * monitor as service, which replaces the instance later.
     */
    public static MRGService instance() {
        if (instance == null) {
            synchronized (MRGService.class) {
                if (instance == null) {
                    instance = new MRGService();
                }
            }
        }
        return instance;
    }

    /** Starts the SDK with the host's settings; a second call starts it again with new ones. */
    public static synchronized MRGService service(Context context, Bundle settings) {
        setAppContext(context);
        // The settings are saved first so that a part started in another process can read them
        // back.
        MRGSSettings.saveSettingFile(appContext, settings);

        MRGService old = instance;
        // Unregistering stops the old instance from receiving activity events; its modules get no
        // further calls.
        if (old != null && old.application != null) {
            old.application.unregisterActivityLifecycleCallbacks(old.lifecycleCallbacks);
        }
        MRGService service = new MRGService();
        instance = service;
        if (context instanceof Activity) {
            // An activity passed in becomes the current one at once, before any lifecycle callback
            // arrives.
            service.currentActivity = new WeakReference<>((Activity) context);
        }

        MRGSApplication.instance().setApp(settings.getString("appId"), settings.getString("appSecret"));
        String mrgsHost = settings.getString("host", "");
        host = new MRGSHost(mrgsHost, settings.getString("geo", mrgsHost + "geo"), settings.getString("gdpr", mrgsHost + "gdpr"));
        // Delegates from any earlier start are dropped before the modules and GDPR register
        // theirs.
        MRGSTransferManager.clearDelegates();
        MRGSLog.vp("MRGService start, app " + MRGSApplication.instance().getAppId() + ", server " + mrgsHost);

        Bundle moduleParams = settings.getBundle("moduleParams");
        Bundle sdkBundles = settings.getBundle("sdk");
        if (sdkBundles == null) {
            sdkBundles = new Bundle();
        }
        // Modules are created in the order of MODULES, and a class missing from the build is
        // skipped.
        for (String name : MODULES) {
            MRGSModule module = createModule(name);
            if (module != null) {
                // A module is kept even when init returns false; the result is only logged. A
                // missing "moduleParams" becomes an empty bundle.
                boolean result = module.init(service, moduleParams != null ? moduleParams : new Bundle(), sdkBundles);
                service.modules.add(module);
                MRGSLog.vp("MRGService init " + module.getName() + " " + module.getVersionString() + ": " + result);
            }
        }

        MRGSNotificationCenterImpl.initialize();
        service.registerTransferManagerDelegate(MRGSGDPRImpl.VERSION_ACTION, new VersionHandler(appContext));
        MRGSGDPRImpl.init(appContext);
        MRGSBilling.init(service, appContext, settings);

        // Callbacks are registered only when the stored context is an Application, and only after
        // setup, so no event reaches a half-built service.
        if (appContext instanceof Application) {
            service.application = (Application) appContext;
            service.application.registerActivityLifecycleCallbacks(service.lifecycleCallbacks);
        }
        return service;
    }

    /**
     * A missing class returns null silently; any other failure is logged and also returns null.
     */
    private static MRGSModule createModule(String className) {
        try {
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            // setAccessible lets a non-public no-argument constructor be used.
            constructor.setAccessible(true);
            return (MRGSModule) constructor.newInstance();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (Exception e) {
            MRGSLog.error("MRGService can not create " + className, e);
            return null;
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        if (context != null) {
            // The application context is kept in place of the given one whenever it exists; a null
            // context leaves the stored one unchanged.
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static MRGSHost getMRGSHost() {
        return host;
    }

    public static SharedPreferences getSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        MRGSTransferManager.registerDelegate(action, delegate);
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /** The server's time in seconds, from its last answer; 0 while it is unknown. */
    public int getServerTime() {
        // For example, a server Date 10 000 ms ahead of the device gives an offset of +10 000, so
        // the result is (device ms + 10 000) / 1000.
        return serverTimeKnown ? (int) ((System.currentTimeMillis() + serverTimeOffset) / 1000) : 0;
    }

    void setServerTime(long serverMillis) {
        // Storing an offset rather than the raw time lets getServerTime keep advancing between
        // answers.
        serverTimeOffset = serverMillis - System.currentTimeMillis();
        serverTimeKnown = true;
    }

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            currentActivity = new WeakReference<>(activity);
            // The post-increment compares the old count: only the 0 to 1 step fires billing,
            // onAppStart and the CCPA check.
            if (startedActivities++ == 0) {
                _isAppActive = true;
                MRGSBilling.instance().onResume();
                for (MRGSModule module : modules) {
                    module.onAppStart(activity);
                }
                // CCPA: applies the stored data-sharing preference and checks the country once an activity is there.
                MRGSCCPA.getInstance(activity).fetchCountyIfNeeded();
            }
            // onStart runs for every activity start, after onAppStart when it is the first.
            for (MRGSModule module : modules) {
                module.onStart(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {
            // onStop runs for every stop; onAppStop follows only when the last started activity
            // stops.
            for (MRGSModule module : modules) {
                module.onStop(activity);
            }
            // The > 0 guard keeps the count from going negative when a stop has no matching start,
            // for example for an activity started before the callbacks were registered.
            if (startedActivities > 0 && --startedActivities == 0) {
                _isAppActive = false;
                MRGSBilling.instance().onPause();
                for (MRGSModule module : modules) {
                    module.onAppStop(activity);
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The reference is cleared only when the destroyed activity is the current one.
            if (currentActivity.get() == activity) {
                currentActivity = new WeakReference<>(null);
            }
        }
    };
}
