/* STAND-IN state: the users of the stand-in server (see StandInServer), shared by its parts. */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

public class Accounts {

    /** One user account of the stand-in. */
    public static class Account {
        public final String name;
        public String password;
        /** Until when a used (burnt) pass gives access, in milliseconds. */
        public long creditUntil;

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }

        /** @return whether a burnt pass still gives this user access to the hotspots. */
        public synchronized boolean hasCredit() {
            return creditUntil > System.currentTimeMillis();
        }
    }

    private final Map<String, Account> mAccounts = new LinkedHashMap<>();

    public synchronized Account get(String name) {
        return mAccounts.get(name);
    }

    public synchronized Account add(String name, String password) {
        Account account = new Account(name, password);
        mAccounts.put(name, account);
        return account;
    }
}
