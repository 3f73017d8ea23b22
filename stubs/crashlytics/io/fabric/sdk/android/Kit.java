// Stand-in for io.fabric.sdk.android.Kit (Fabric): a component that Fabric.with starts.
package io.fabric.sdk.android;

/**
 * Unlike Fabric's generic Kit, which declares abstract methods such as getVersion and
 * getIdentifier, this declares none.
 */
public abstract class Kit {
}
