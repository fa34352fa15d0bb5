/* Part of the stand-in for play-services-wearable (not served): connected nodes from PairedNodes. */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class NodeClient {
    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(PairedNodes.connected());
    }
}
