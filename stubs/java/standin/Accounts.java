/* STAND-IN state: the users of the stand-in server (see StandInServer), shared by its parts. */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

public class Accounts {

    /** One user account of the stand-in. */
    public static class Account {
        public final String name;
        public String password;
        /** Whether the captive portal lets this user go online; none by default. */
        public boolean credit;

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    private final Map<String, Account> mAccounts = new LinkedHashMap<>();

    public synchronized Account get(String name) {
        return mAccounts.get(name);
    }

    public synchronized boolean hasCredit(String name) {
        Account account = mAccounts.get(name);
        return account != null && account.credit;
    }

    public synchronized Account add(String name, String password) {
        Account account = new Account(name, password);
        mAccounts.put(name, account);
        return account;
    }
}
