/*
 * Decides whether an available network matches a configured entry by running two separate rule
 * lists, association rules for membership and authentication rules for security. Each check
 * requires every rule in its list to match. Both lists come in through setters and must be set
 * before the matching check runs, because the loops iterate them directly.
 */
package com.torsarix.cm.lib.core.beans;

import com.torsarix.cm.lib.core.managers.AvailableNetwork;
import com.torsarix.cm.lib.core.managers.ManagedNetworkRule;

import java.util.List;

public class ManagedNetwork {

    private String mType;

    private List<ManagedNetworkRule> mAssociationRules;

    private List<ManagedNetworkRule> mAuthenticationRules;

    public void setAssociationRules(List<ManagedNetworkRule> associationRules) {
        mAssociationRules = associationRules;
    }

    public void setAuthenticationRules(List<ManagedNetworkRule> authenticationRules) {
        mAuthenticationRules = authenticationRules;
    }

    /**
     * Stops at the first rule that does not match and returns false; an empty list skips the loop
     * and returns true.
     */
    public boolean isManagedNetwork(AvailableNetwork availableNetwork) {
        boolean isManaged = true;
        for(ManagedNetworkRule rule : mAssociationRules) {
            isManaged = rule.isMatch(availableNetwork);
            if (!isManaged) {
                break;
            }
        }

        return isManaged;
    }

    /**
     * Same all-must-match logic over the authentication rules, again true for an empty list.
     */
    public boolean isNetworkSecure(AvailableNetwork availableNetwork) {
        boolean isSecure = true;
        for(ManagedNetworkRule rule : mAuthenticationRules) {
            isSecure = rule.isMatch(availableNetwork);
            if (!isSecure) {
                break;
            }
        }
        return isSecure;
    }

    public List<ManagedNetworkRule> getAssociationRules() {
        return mAssociationRules;
    }

    public List<ManagedNetworkRule> getAuthenticationRules() {
        return mAuthenticationRules;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }
}
