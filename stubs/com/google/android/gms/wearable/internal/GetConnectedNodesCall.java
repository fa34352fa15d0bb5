/*
 * Part of the stand-in for play-services-wearable (not served): the call behind
 * Wearable.NodeApi.getConnectedNodes, answered from PairedNodes.
 */
package com.google.android.gms.wearable.internal;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PairedNodes;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public class GetConnectedNodesCall extends BaseImplementation.ApiMethodImpl<NodeApi.GetConnectedNodesResult, Api.AnyClient> {
    public GetConnectedNodesCall(GoogleApiClient client) {
        super(Wearable.API, client);
    }

    @Override
    protected void doExecute(Api.AnyClient client) {
        // Ignores the client and answers at once from PairedNodes; the library's call asks Google
        // Play services.
        setResult(new LocalResult(Status.RESULT_SUCCESS, PairedNodes.connected()));
    }

    @Override
    protected NodeApi.GetConnectedNodesResult createFailedResult(Status status) {
        return new LocalResult(status, List.of());
    }
}
