/*
 * Matches an available network when its whole login URL matches the regex given at construction; a
 * null network or URL never matches.
 */
package com.torsarix.cm.lib.core.managers;

public class ValidDomainManagedNetworkRule extends ManagedNetworkRule {

	public ValidDomainManagedNetworkRule (String mobileValidDomain) {
		this.mValue = mobileValidDomain;
	}

	@Override
	public boolean isMatch(AvailableNetwork availableNetwork) {
		
		if(null != availableNetwork && null!= availableNetwork.getLoginURL()) {
			return availableNetwork.getLoginURL().matches(mValue);
		}
		
		return false;
	}
}
