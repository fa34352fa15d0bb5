/*
 * Part of the stand-in for play-services-wearable (not served), under the name the app calls: the
 * call that sends a message to a node. PairedNodes keeps it for a connected node; any other id
 * fails.
 */
package com.google.android.gms.wearable.internal;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.PairedNodes;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public class zzfg extends BaseImplementation.ApiMethodImpl<MessageApi.SendMessageResult, Api.AnyClient> {
    private final String nodeId;
    private final byte[] data;

    public zzfg(GoogleApiClient client, String nodeId, byte[] data) {
        super(Wearable.API, client);
        this.nodeId = nodeId;
        this.data = data;
    }

    @Override
    protected void doExecute(Api.AnyClient client) {
        boolean sent = PairedNodes.send(nodeId, data);
        setResult(new LocalResult(sent ? Status.RESULT_SUCCESS
                : new Status(CommonStatusCodes.ERROR, "Node not connected: " + nodeId), List.of()));
    }

    @Override
    protected MessageApi.SendMessageResult createFailedResult(Status status) {
        return new LocalResult(status, List.of());
    }
}
