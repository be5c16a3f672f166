/*
 * Opens a URL, parsed once at construction, in a Custom Tab tied to the given browser package.
 */
package ru.pelraro.mrgservice.facebook.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;

public class CustomTab {

    private Uri uri;

    public CustomTab(@NonNull String url) {
        uri = Uri.parse(url);
    }

    public void openCustomTab(Activity context, @NonNull String chromePackage) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.intent.setPackage(chromePackage);
        // NO_HISTORY keeps the tab's activity off the back stack once the user leaves it, so the
        // tab cannot be reached again by going back.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        customTabsIntent.launchUrl(context, uri);
    }

}
