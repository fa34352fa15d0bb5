/* Part of the stand-in for play-services-wearable (not served): gives an asset's bytes back. */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DataClient {
    public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
        // Completes at once with the asset's own bytes; the library's task fetches them from the
        // data layer.
        return Tasks.forResult(new GetFdForAssetResponse(asset.getData()));
    }

    public static class GetFdForAssetResponse {
        private final byte[] data;

        GetFdForAssetResponse(byte[] data) {
            this.data = data;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }
    }
}
