package com.torsarix.cm.lib.core.managers;

/**
 * Rule type "OSU": matches the HS2.0 online sign-up, for which the user name is built without a
 * network (ConnectionManager passes null there); it never matches a real network.
 */
public class OSUManagedNetworkRule extends ManagedNetworkRule {

    @Override
    public boolean isMatch(AvailableNetwork availableNetwork) {
        return availableNetwork == null;
    }
}
