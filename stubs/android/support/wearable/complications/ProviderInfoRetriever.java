/*
 * Stand-in for the Wear support library's ProviderInfoRetriever (not served). The stand-in host has
 * no provider apps to look up, so each asked id is answered on the main looper with no provider
 * info (null), as the real retriever answers for a slot without a provider; release() drops what is
 * still to be answered.
 */
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class ProviderInfoRetriever {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ProviderInfoRetriever(Context context, Executor executor) {
    }

    public void init() {
    }

    public void retrieveProviderInfo(OnProviderInfoReceivedCallback callback, ComponentName watchFaceComponent,
                                     int... watchFaceComplicationIds) {
        for (int id : watchFaceComplicationIds) {
            handler.post(() -> callback.onProviderInfoReceived(id, null));
        }
    }

    /** Ends the lookups: answers not yet given are dropped. */
    public void release() {
        handler.removeCallbacksAndMessages(null);
    }

    public abstract static class OnProviderInfoReceivedCallback {
        public abstract void onProviderInfoReceived(int watchFaceComplicationId, ComplicationProviderInfo info);
    }
}
