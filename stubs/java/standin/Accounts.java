/* STAND-IN state: the users of the stand-in server (see StandInServer), shared by its parts. */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Accounts {

    /** One user account of the stand-in. */
    public static class Account {
        public final String name;
        public String password;
        final String uuid = UUID.randomUUID().toString();
        /** Profile values by element name (accountStatus, externalId, profileName, ...). */
        final Map<String, String> profile = new HashMap<>();
        /** Profile lists by item element name (attribute, taxIdentifier, paymentDetail, contactAssignment). */
        final Map<String, List<Map<String, String>>> lists = new HashMap<>();
        /** The passes the user owns and has not used yet. */
        final List<Pass> passes = new ArrayList<>();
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

    /** An unused pass: what a billed purchase gives its buyer. */
    static class Pass {
        final String id;
        final Purchase purchase;
        final long assigned = System.currentTimeMillis();

        Pass(String id, Purchase purchase) {
            this.id = id;
            this.purchase = purchase;
        }
    }

    /** A purchase of one product, from the order to the payment page's answer. */
    static class Purchase {
        final String id;
        final Account account;
        final String product;
        final String method;
        final String successURL;
        final String errorURL;
        final boolean burn;
        final long time = System.currentTimeMillis();
        String status = "PAYMENT_NOT_COMPLETED";

        Purchase(String id, Account account, String product, String method, String successURL, String errorURL,
                 boolean burn) {
            this.id = id;
            this.account = account;
            this.product = product;
            this.method = method;
            this.successURL = successURL;
            this.errorURL = errorURL;
            this.burn = burn;
        }

        /** Marks the purchase paid: the user gets its pass, used at once when the purchase asked so. */
        void bill() throws Soap.Fault {
            status = "BILLED";
            Pass pass = new Pass("PASS-" + id, this);
            account.passes.add(pass);
            if (burn) {
                BillingApi.burn(account, pass.id);
            }
        }
    }

    /**
     * Whether the payment page takes payments. Like any billing stand-in it answers unpaid; only a test
     * sets this.
     */
    public volatile boolean paymentsAccepted;

    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, Account> mSessions = new HashMap<>();
    final Map<String, Purchase> purchases = new LinkedHashMap<>();

    public synchronized Account get(String name) {
        return mAccounts.get(name);
    }

    public synchronized Account add(String name, String password) {
        Account account = new Account(name, password);
        mAccounts.put(name, account);
        return account;
    }

    synchronized String newSession(Account account) {
        String id = UUID.randomUUID().toString();
        mSessions.put(id, account);
        return id;
    }

    /** @return the account logged in with that session id, or null. */
    synchronized Account session(String id) {
        return id == null ? null : mSessions.get(id);
    }

    /** Ends that session. @return whether it was open. */
    synchronized boolean endSession(String id) {
        return id != null && mSessions.remove(id) != null;
    }

    /** Records a new purchase that waits for its payment. */
    synchronized Purchase addPurchase(Account account, String product, String method, String successURL,
                                      String errorURL, boolean burn) {
        Purchase purchase = new Purchase("P-" + (purchases.size() + 1), account, product, method, successURL,
                errorURL, burn);
        purchases.put(purchase.id, purchase);
        return purchase;
    }
}
