package com.torsarix.cm.lib.core.managers;

/**
 * One rule of the managed-network configuration: a value, set by each subclass, that a network
 * either matches or not.
 */
public abstract class ManagedNetworkRule {

    protected String mValue;

    public abstract boolean isMatch(AvailableNetwork availableNetwork);
}
