/*
 * Contract through which WebViewFragment delegates URL, back-press and redirect handling.
 */
package ru.pelraro.mrgservice.facebook.ui;

import android.os.Bundle;

public interface WebViewController {
    void dismiss();
    String getUrl();
    void saveStateToBundle(Bundle outState);
    boolean shouldOverrideUrlLoading(String url);
}
