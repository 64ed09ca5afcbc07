// Stands in for Fabric's Kit: one library that Fabric starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
