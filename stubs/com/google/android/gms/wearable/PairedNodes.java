/*
 * Part of the stand-in for play-services-wearable (not served): the local registry that the stand-in
 * data layer answers from, in place of the paired devices. Empty by default; the start or a test
 * pairs a node with the capabilities it advertises. Messages and remote intents sent to a node are
 * kept for it.
 */
package com.google.android.gms.wearable;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PairedNodes {
    private static final Map<Node, Set<String>> capabilities = new LinkedHashMap<>();
    private static final Map<String, List<byte[]>> messages = new LinkedHashMap<>();
    private static final Map<String, List<Intent>> remoteIntents = new LinkedHashMap<>();

    private PairedNodes() {
    }

    public static synchronized void pair(Node node, String... advertised) {
        capabilities.put(node, new HashSet<>(List.of(advertised)));
    }

    public static synchronized void clear() {
        capabilities.clear();
        messages.clear();
        remoteIntents.clear();
    }

    public static synchronized List<Node> connected() {
        return new ArrayList<>(capabilities.keySet());
    }

    public static synchronized Set<Node> withCapability(String capability) {
        Set<Node> nodes = new HashSet<>();
        for (Map.Entry<Node, Set<String>> entry : capabilities.entrySet()) {
            if (entry.getValue().contains(capability)) nodes.add(entry.getKey());
        }
        return nodes;
    }

    /** Keeps the message for the node; false when no connected node has that id. */
    public static synchronized boolean send(String nodeId, byte[] data) {
        if (!capabilities.containsKey(new Node(nodeId, nodeId))) return false;
        messages.computeIfAbsent(nodeId, id -> new ArrayList<>()).add(data);
        return true;
    }

    public static synchronized List<byte[]> messages(String nodeId) {
        return new ArrayList<>(messages.getOrDefault(nodeId, List.of()));
    }

    public static synchronized void keepRemoteIntent(String nodeId, Intent intent) {
        remoteIntents.computeIfAbsent(nodeId, id -> new ArrayList<>()).add(intent);
    }

    public static synchronized List<Intent> remoteIntents(String nodeId) {
        return new ArrayList<>(remoteIntents.getOrDefault(nodeId, List.of()));
    }
}
