/* Part of the stand-in for play-services-wearable (not served): the result of a local call. */
package com.google.android.gms.wearable.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;

import java.util.List;

class LocalResult implements NodeApi.GetConnectedNodesResult, MessageApi.SendMessageResult {
    private final Status status;
    private final List<Node> nodes;

    LocalResult(Status status, List<Node> nodes) {
        this.status = status;
        this.nodes = nodes;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public List<Node> getNodes() {
        return nodes;
    }
}
