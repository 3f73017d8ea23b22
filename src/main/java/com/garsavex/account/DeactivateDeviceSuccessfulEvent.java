package com.garsavex.account;

/**
 * This indicates that deactivating a device has succeeded.
 */
public final class DeactivateDeviceSuccessfulEvent {
}
