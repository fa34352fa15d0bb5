/*
 * Part of the stand-in for play-services-wearable (not served): the entry points, answered from the
 * local registry PairedNodes. API is a local client for the real GoogleApiClient.
 */
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.wearable.internal.GetConnectedNodesCall;
import com.google.android.gms.wearable.internal.LocalWearableClient;

public class Wearable {
    public static final Api<Api.ApiOptions.NoOptions> API =
            new Api<>("Wearable.API", new LocalWearableClient.Builder(), new Api.ClientKey<>());

    public static final NodeApi NodeApi = client -> client.enqueue(new GetConnectedNodesCall(client));

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient();
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient();
    }

    public static DataClient getDataClient(Context context) {
        return new DataClient();
    }
}
