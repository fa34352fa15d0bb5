/*
 * Part of the stand-in for play-services-wearable (not served): the nodes that advertise a
 * capability, from PairedNodes. Every paired node is reachable, so the filter changes nothing.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class CapabilityClient {
    public static final int FILTER_ALL = 0;

    public Task<CapabilityInfo> getCapability(String name, int nodeFilter) {
        return Tasks.forResult(new CapabilityInfo(PairedNodes.withCapability(name)));
    }
}
