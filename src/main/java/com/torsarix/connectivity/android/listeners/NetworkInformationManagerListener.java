/*
 * Callback contract for changes of the active network interface, given either as one typed method
 * or as one method per kind of interface.
 */
package com.torsarix.connectivity.android.listeners;

import com.torsarix.connectivity.android.model.TypeNetworkInterface;

public interface NetworkInformationManagerListener {

    public void changeNetworkInterfaceTo(TypeNetworkInterface type);

    void changeNetworkInterfaceToWifi();

    void changeNetworkInterfaceToMobileData();

    void changeNetworkInterfaceToNone();
}
