/*
 * Stand-in for the Wear support library's WatchFaceService (not served): the watch-face host is not
 * rebuilt. The engine keeps what the face hands to the host (style, default providers, active
 * complications) and reports the visibility that the host last gave it.
 */
package android.support.wearable.watchface;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.wearable.complications.ComplicationData;
import android.util.SparseIntArray;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

public abstract class WatchFaceService extends Service {
    public static final int TAP_TYPE_TAP = 2;
    public static final int INTERRUPTION_FILTER_NONE = NotificationManager.INTERRUPTION_FILTER_NONE;
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class Engine {
        private boolean visible;
        public WatchFaceStyle watchFaceStyle;
        /** Default system provider per complication id, as the face set them. */
        public final SparseIntArray defaultProviders = new SparseIntArray();
        public int[] activeComplications = new int[0];

        public void onCreate(SurfaceHolder holder) {
        }

        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        public void onApplyWindowInsets(WindowInsets insets) {
        }

        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }

        public void onTapCommand(int tapType, int x, int y) {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onComplicationDataUpdate(int complicationId, ComplicationData data) {
        }

        public void onDestroy() {
        }

        public void setWatchFaceStyle(WatchFaceStyle style) {
            watchFaceStyle = style;
        }

        public void setDefaultSystemComplicationProvider(int complicationId, int systemProvider) {
            defaultProviders.put(complicationId, systemProvider);
        }

        public void setActiveComplications(int... complicationIds) {
            activeComplications = complicationIds.clone();
        }
    }
}
