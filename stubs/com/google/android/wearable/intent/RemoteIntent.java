/*
 * Stand-in for the Wear support library's RemoteIntent (not served): starts an activity on the
 * paired phone. The intent is kept for the first connected node of PairedNodes and the receiver gets
 * RESULT_OK; with no node it gets RESULT_FAILED.
 */
package com.google.android.wearable.intent;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PairedNodes;

import java.util.List;

public class RemoteIntent {
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;

    public static void startRemoteActivity(Context context, Intent intent, ResultReceiver resultReceiver) {
        List<Node> nodes = PairedNodes.connected();
        if (nodes.isEmpty()) {
            resultReceiver.send(RESULT_FAILED, null);
        } else {
            PairedNodes.keepRemoteIntent(nodes.get(0).getId(), intent);
            resultReceiver.send(RESULT_OK, null);
        }
    }
}
