/*
 * Single callback carrying the new NetworkManagerInterface.Status value.
 */
package com.garsavex.network;

/**
 * Told by {@link NetworkManager} whenever its connectivity status changes.
 */
public interface NetworkStatusListener {

    void onStatusChanged(NetworkManagerInterface.Status status);
}
