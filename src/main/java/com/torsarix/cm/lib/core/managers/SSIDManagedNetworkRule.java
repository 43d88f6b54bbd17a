/*
 * A rule that matches an available network when its entire SSID matches the stored value as a Java
 * regular expression.
 */
package com.torsarix.cm.lib.core.managers;

public class SSIDManagedNetworkRule extends ManagedNetworkRule {

    public SSIDManagedNetworkRule(String ssid) {

        this.mValue = ssid;
    }

    @Override
    public boolean isMatch(AvailableNetwork network) {
        return (network != null && network.getSSID().matches(mValue));
    }
}
