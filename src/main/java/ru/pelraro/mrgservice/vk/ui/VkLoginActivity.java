/*
 * Runs a VK SDK login inside its own Activity and relays the outcome to a caller's
 * MRGSLoginCallback. launchActivityWithScopeForResult puts the scope names and a ResultReceiver
 * into the intent. onCreate reads them back and starts VK.login. onActivityResult hands VK's
 * result to a VKAuthCallbackProxy, which sends auth info or an MRGSError through the receiver. The
 * receiver then calls the callback on the main thread, and the activity finishes after any result.
 */
package ru.pelraro.mrgservice.vk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.Nullable;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.vk.MRGSVK;

public class VkLoginActivity extends Activity {
    private static final String RECEIVER_KEY = "RECEIVER_KEY";
    private static final String RECEIVER_RESULT_KEY = "RECEIVER_RESULT_KEY";
    private static final String SCOPES_KEY = "SCOPES_KEY";
    private ResultReceiver resultReceiver;

    /**
     * Adapts VK's callbacks to receiver sends. The token is saved before it is converted and sent,
     * so it is already stored when the caller's onSuccess runs.
     */
    private static class VKAuthCallbackProxy implements VKAuthCallback {
        private final ResultReceiver resultReceiver;

        VKAuthCallbackProxy(ResultReceiver resultReceiver) {
            this.resultReceiver = resultReceiver;
        }

        @Override
        public void onLogin(@NotNull VKAccessToken vkAccessToken) {
            MRGSVK.saveAccessToken(vkAccessToken);
            MRGSAuthInfo authInfo = MRGSVK.authInfoFromVkToken(vkAccessToken);
            Bundle bundle = new Bundle();
            bundle.putParcelable(RECEIVER_RESULT_KEY, authInfo);
            resultReceiver.send(RESULT_OK, bundle);
        }

        @Override
        public void onLoginFailed(int errorCode) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(RECEIVER_RESULT_KEY, new MRGSError(errorCode, "Vk login failed"));
            resultReceiver.send(RESULT_CANCELED, bundle);
        }
    }

    /**
     * Being a Parcelable, it can travel in the intent extras. Its main-looper Handler makes
     * onSuccess and onError run on the main thread. Result codes other than OK and CANCELED are
     * ignored, and a null callback drops the result silently.
     */
    private static class LoginResultReceiver extends ResultReceiver {
        private final MRGSLoginCallback callback;

        public LoginResultReceiver(final MRGSLoginCallback callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            if (resultCode == RESULT_OK) {
                MRGSAuthInfo authInfo = data.getParcelable(RECEIVER_RESULT_KEY);
                if (callback != null) {
                    final MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte);
                    credentials.setAuthInfo(authInfo);
                    callback.onSuccess(credentials);
                }
            } else if (resultCode == RESULT_CANCELED) {
                final MRGSError mrgsError = data.getParcelable(RECEIVER_RESULT_KEY);
                if (callback != null) {
                    callback.onError(mrgsError);
                }
            }
        }
    }

    public static void launchActivityWithScopeForResult(Activity activity, List<String> vkScopes, MRGSLoginCallback callback) {
        // A null vkScopes throws here. The copy is an ArrayList so it can go into the intent and
        // be read back with getStringArrayListExtra.
        ArrayList<String> scopes = new ArrayList<>(vkScopes);
        Intent intent = new Intent(activity, VkLoginActivity.class);
        intent.putExtra(SCOPES_KEY, scopes);
        intent.putExtra(RECEIVER_KEY, new LoginResultReceiver(callback));
        // Uses startActivity, not startActivityForResult, so the caller hears back only through
        // the receiver.
        activity.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VK returns false for results that are not its own login, and those fall through to the
        // default handling.
        if (!VK.onActivityResult(requestCode,
                resultCode,
                data,
                new VKAuthCallbackProxy(resultReceiver))) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Runs for every result, so an unrelated activity result also closes this screen without
        // calling the callback.
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before login starts, because onActivityResult passes this field to the
        // proxy.
        resultReceiver = getIntent().getParcelableExtra(RECEIVER_KEY);
        // On recreation VK's auth screen is already open over this one, so login starts only once.
        if (savedInstanceState == null) {
            VK.login(this, MRGSVK.getScopesByNames(getIntent().getStringArrayListExtra(SCOPES_KEY)));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
