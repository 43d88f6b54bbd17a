/*
 * Builds the user name sent for authentication by wrapping a base name in a configured prefix and
 * suffix, but only for a network that passes every configured ManagedNetworkRule. Prefix, suffix
 * and rule list are set separately and read afresh on each call to authenticationUsername.
 */
package com.torsarix.cm.lib.core.managers;

import java.util.List;

public class AuthenticationUserName {
    
    private String mPrefix;
    private String mSuffix;
    private List<ManagedNetworkRule> mAuthenticationUsernameRules;
    
    public AuthenticationUserName() {
    }
    
    public String authenticationUsername(AvailableNetwork availableNetwork, String username) {
        String prefix = mPrefix;
        if (prefix == null)
            prefix = "";
        String suffix = mSuffix;
        if (suffix == null)
            suffix = "";
        
        // With a null or empty rule list the name comes back bare, so a prefix or suffix on its
        // own never takes effect.
        if (mAuthenticationUsernameRules == null || mAuthenticationUsernameRules.size() == 0)
            return username;
        
        for (ManagedNetworkRule rule : mAuthenticationUsernameRules) {
            if (!rule.isMatch(availableNetwork)) {
                // Must match all rules to construct authentication_username
                return username;
            }
        }
        
        // A null prefix or suffix counts as empty; for example prefix "x-", suffix "@r" and name
        // "u" give "x-u@r".
        return prefix + username + suffix;
    }
    
    public void setPrefix(String prefix) {
        mPrefix = prefix;
    }
    public String getPrefix() {
        return mPrefix;
    }
    
    public void setSuffix(String suffix) {
        mSuffix = suffix;
    }
    public String getSuffix() {
        return mSuffix;
    }
    
    public void setAuthenticationUsernameRules(List<ManagedNetworkRule> rules) {
        mAuthenticationUsernameRules = rules;
    }
    public List<ManagedNetworkRule> getAuthenticationUsernameRules() {
        return mAuthenticationUsernameRules;
    }
    
}
