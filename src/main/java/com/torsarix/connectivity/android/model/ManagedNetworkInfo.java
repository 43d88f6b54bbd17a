/*
 * Mutable pair that links a model NetworkInfo with the ManagedNetworkType assigned to it.
 */
package com.torsarix.connectivity.android.model;

public class ManagedNetworkInfo {

    /**
     * With no import, NetworkInfo here resolves to the model class of this package, not to the
     * platform class.
     */
    private NetworkInfo networkInfo;
    private ManagedNetworkType managedNetworkType;

    public NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    public void setNetworkInfo(NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public ManagedNetworkType getManagedNetworkType() {
        return managedNetworkType;
    }

    public void setManagedNetworkType(ManagedNetworkType managedNetworkType) {
        this.managedNetworkType = managedNetworkType;
    }

    /**
     * Neither argument is checked, so either may be null.
     */
    public ManagedNetworkInfo(NetworkInfo networkInfo, ManagedNetworkType managedNetworkType) {
        this.networkInfo = networkInfo;
        this.managedNetworkType = managedNetworkType;
    }
}
