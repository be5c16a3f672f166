/*
 * Acts as an invisible relay: a caller hands it a destination Intent and a ResultReceiver, it
 * launches the destination for a result, and it forwards whatever Intent comes back to the
 * receiver before finishing itself. startIntentForResult packs both objects into extras, onCreate
 * unpacks them and starts the destination, and onActivityResult closes the relay.
 */
package ru.pelraro.mrgservice.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.Nullable;

public class ResultReceiverActivity extends Activity {
    public static final int RESULT_OK = -1;
    public static final int RESULT_ERROR = 0;
    public static final String RESULT = "ACTIVITY_RESULT";
    private static final String SRC_RESULT = "SRC_RESULT";
    private static final String DST_INTENT = "DST_INTENT";
    /**
     * Request code for the single forwarded launch; results that arrive under any other code are
     * ignored and leave this activity open.
     */
    private static final int REQUEST_CODE = 9001;
    private ResultReceiver resultReceiver;

    private void close(Intent data) {

        final Bundle resultData = new Bundle();
        // The destination's own result code is not forwarded: the receiver always gets RESULT_OK,
        // with the returned Intent, which may be null, under the RESULT key.
        resultData.putParcelable(RESULT, data);

        resultReceiver.send(RESULT_OK, resultData);
        this.finish();

    }

    private void closeWithError(String errorMessage) {

        resultReceiver.send(RESULT_ERROR, new Bundle());
        this.finish();

    }

    public static void startIntentForResult(Activity activity, Intent intent, ResultReceiver resultReceiver) {

        Intent relay = new Intent(activity, ResultReceiverActivity.class);
        relay.putExtra(DST_INTENT, intent);
        relay.putExtra(SRC_RESULT, resultReceiver);

        // This uses startActivity rather than startActivityForResult, so the caller gets the
        // result only through the ResultReceiver.
        activity.startActivity(relay);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE) {
            close(data);
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resultReceiver = getIntent().getParcelableExtra(SRC_RESULT);

        if (resultReceiver == null) {
            closeWithError("receiver no set!!!");
            return;
        }

        Intent intent = getIntent().getParcelableExtra(DST_INTENT);

        // A missing destination Intent sends RESULT_ERROR with an empty bundle and finishes
        // without launching anything.
        if (intent == null) {
            closeWithError("destination intent no set!!!");
            return;
        }

        // Only a first creation starts the destination: a relay recreated while the destination is
        // open waits for its result.
        if (savedInstanceState == null) {
            startActivityForResult(intent, REQUEST_CODE);
        }

    }


}
