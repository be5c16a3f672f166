/*
 * Each public method marks one named integration step. A step is logged only the first time, and
 * the set keeps the order of first calls.
 */
package ru.pelraro.mrgservice;

import java.util.LinkedHashSet;
import java.util.Set;

/** Records which integration steps the game has gone through, for the integration log. */
public class MRGSIntegrationCheck {
    private static final MRGSIntegrationCheck instance = new MRGSIntegrationCheck();

    private final Set<String> steps = new LinkedHashSet<>();

    public static MRGSIntegrationCheck getInstance() {
        return instance;
    }

    public void advertisingEnabled() {
        step("advertisingEnabled");
    }

    public void pushNotificationsInitialized() {
        step("pushNotificationsInitialized");
    }

    public void loadBankProductsCalled() {
        step("loadBankProductsCalled");
    }

    public void bankBuyProductCalled() {
        step("bankBuyProductCalled");
    }

    public void bankRestoreProductsCalled() {
        step("bankRestoreProductsCalled");
    }

    /**
     * Synchronized so calls from different threads do not corrupt the LinkedHashSet; add returns
     * false for a repeated step, which skips the log.
     */
    private synchronized void step(String name) {
        if (steps.add(name)) {
            MRGSLog.v("MRGSIntegrationCheck " + name);
        }
    }
}
