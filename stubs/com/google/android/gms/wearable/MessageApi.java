/* Part of the stand-in for play-services-wearable (not served). */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;

public interface MessageApi {
    interface SendMessageResult extends Result {
    }
}
