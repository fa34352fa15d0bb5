/*
 * Stand-in for the Wear support library's ComplicationHelperActivity (not served): the intent that
 * asks the host for the complication permission. The host's permission screen is not rebuilt.
 */
package android.support.wearable.complications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ComplicationHelperActivity extends Activity {
    public static final String ACTION_REQUEST_PERMISSION =
            "android.support.wearable.complications.ACTION_REQUEST_PERMISSION";

    public static Intent createPermissionRequestHelperIntent(Context context, ComponentName watchFace) {
        return new Intent(context, ComplicationHelperActivity.class)
                .setAction(ACTION_REQUEST_PERMISSION)
                .putExtra(Intent.EXTRA_COMPONENT_NAME, watchFace);
    }
}
