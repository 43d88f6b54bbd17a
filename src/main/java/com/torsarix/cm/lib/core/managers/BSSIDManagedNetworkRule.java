/*
 * Matches a network when its BSSID fits the inherited mValue, read as a regular expression.
 */
package com.torsarix.cm.lib.core.managers;

public class BSSIDManagedNetworkRule extends ManagedNetworkRule {
    
    public BSSIDManagedNetworkRule(String value) {
        mValue = value;
    }
    
    @Override
    public boolean isMatch(AvailableNetwork availableNetwork) {
        if (availableNetwork == null)
            return false;
        
        // String.matches needs the whole BSSID to fit; a null network is rejected before this.
        return availableNetwork.getBSSID().matches(mValue);
    }

}
