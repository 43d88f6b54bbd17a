/*
 * STAND-IN for the network's purchases SOAP service that the app's PaymentsServicesManager calls, part of
 * StandInServer (POST /purchasesapi/PurchasesService/PurchasesService): the passes on sale and the payment
 * methods, buying a pass (paid on the stand-in payment page, Gateway, which answers unpaid unless a test
 * says otherwise), the status of a purchase, the user's passes and using one. It works on the stand-in
 * billing API's catalog and the server's Accounts; sessions come from the stand-in user services.
 */
package standin;

import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

/**
 * answer finds the account from sessionToken and throws a SOAP fault when none matches. It turns
 * the XRequest operation name into the XResponse element and builds that reply while holding the
 * account's lock, so calls for one account run one at a time. Products, prices, durations and
 * payment methods come from BillingApi's rows. Each pass in account.passes is listed as available
 * with one left. The account's BILLED purchases that back no pass are listed as used. An unknown
 * operation is also a fault.
 */
final class PurchasesService {

    static final String PATH = "/purchasesapi/PurchasesService/PurchasesService";

    private static final String NS = "http://service.ws.purchases.api.torsarix.com/";

    private PurchasesService() {
    }

    static void register(StandInServer server) {
        Accounts accounts = server.accounts;
        String payPage = server.url() + Gateway.PATH;
        Soap.on(server, PATH, request -> answer(accounts, request, payPage));
    }

    private static String answer(Accounts accounts, String request, String payPage) throws Soap.Fault {
        Accounts.Account account = accounts.session(Soap.text(request, "sessionToken"));
        if (account == null) {
            throw new Soap.Fault("ns1:Client.INVALID_INPUT.INVALID_SESSION", "not logged in");
        }
        String operation = Soap.operation(request);
        String response = operation.replace("Request", "Response");
        StringBuilder out = new StringBuilder("<ns2:" + response + " xmlns:ns2=\"" + NS + "\">");
        synchronized (account) {
            if (operation.equals("GetProductsAndPaymentsRequest")) {
                out.append(code("SUCCESS")).append("<ns2:products>");
                for (String[] p : BillingApi.PRODUCTS) {
                    out.append("<ns2:product>").append(el("name", p[0])).append(el("duration", duration(p[2])))
                            .append("<ns2:price>").append(el("currency", "EUR")).append(el("amountBeforeTaxes", p[3]))
                            .append(el("amountAfterTaxes", String.format(Locale.US, "%.2f", Double.parseDouble(p[3]) + Double.parseDouble(p[4]))))
                            .append(el("taxes", p[4])).append(el("tax", "VAT")).append("</ns2:price></ns2:product>");
                }
                out.append("</ns2:products><ns2:payment>");
                for (String method : BillingApi.PAYMENT_METHODS) {
                    out.append("<ns2:paymentMethod>").append(el("name", method)).append("</ns2:paymentMethod>");
                }
                out.append("</ns2:payment>");
            } else if (operation.equals("ProcessPurchaseRequest")) {
                String product = Soap.text(request, "name");
                String method = Soap.text(request, "paymentMethod");
                if (BillingApi.product(product) == null || !Arrays.asList(BillingApi.PAYMENT_METHODS).contains(method)) {
                    out.append(code("INVALID_INPUT"));
                } else {
                    Accounts.Purchase purchase = accounts.addPurchase(account, product, method, Soap.text(request, "successURL"),
                            Soap.text(request, "errorURL"), "true".equals(Soap.text(request, "useBundle")));
                    out.append(code("SUCCESS")).append(el("purchaseId", purchase.id)).append(el("uri", payPage))
                            .append("<ns2:parameter>").append(el("key", "purchaseId")).append(el("value", purchase.id))
                            .append("</ns2:parameter>");
                }
            } else if (operation.equals("GetPurchaseStatusRequest")) {
                Accounts.Purchase purchase = accounts.purchases.get(String.valueOf(Soap.text(request, "purchaseId")));
                out.append(purchase == null || purchase.account != account ? code("PURCHASE_NOT_FOUND")
                        : code("SUCCESS") + el("status", purchase.status));
            } else if (operation.equals("GetUserProductsAvailableAndUsedRequest")) {
                out.append(code("SUCCESS")).append("<ns2:availableProducts>");
                for (Accounts.Pass pass : account.passes) {
                    out.append(bundle(pass.purchase.product, 0, 1));
                }
                out.append("</ns2:availableProducts><ns2:usedProducts>");
                synchronized (accounts) {
                    for (Accounts.Purchase purchase : accounts.purchases.values()) {
                        if (purchase.account == account && purchase.status.equals("BILLED") && !owned(account, purchase)) {
                            out.append(bundle(purchase.product, 1, 0));
                        }
                    }
                }
                out.append("</ns2:usedProducts>");
            } else if (operation.equals("UseSpecificBundleRequest")) {
                String name = Soap.text(request, "bundleName");
                Accounts.Pass found = null;
                for (Iterator<Accounts.Pass> i = account.passes.iterator(); found == null && i.hasNext(); ) {
                    Accounts.Pass pass = i.next();
                    found = pass.purchase.product.equals(name) ? pass : null;
                }
                if (found != null) {
                    BillingApi.burn(account, found.id);
                }
                out.append(code(found != null ? "SUCCESS" : "BUNDLE_NOT_FOUND"));
            } else {
                throw new Soap.Fault("ns1:Client.INVALID_INPUT.UNKNOWN_OPERATION", operation);
            }
        }
        return out.append("</ns2:").append(response).append('>').toString();
    }

    private static boolean owned(Accounts.Account account, Accounts.Purchase purchase) {
        for (Accounts.Pass pass : account.passes) {
            if (pass.purchase == purchase) {
                return true;
            }
        }
        return false;
    }

    /** A pass as the app reads it, by position: name, description, duration, consumed, left, last use. */
    private static String bundle(String product, int consumed, int left) {
        String[] p = BillingApi.product(product);
        return "<bundles>" + Soap.el("name", p[0]) + Soap.el("description", p[1]) + Soap.el("duration", duration(p[2]))
                + Soap.el("amountConsumed", consumed) + Soap.el("amountLeft", left) + Soap.el("lastUsage", "") + "</bundles>";
    }

    /** @return the duration as the app shows it: hours ("1h") or days ("7d"). */
    private static String duration(String iso) {
        long hours = Duration.parse(iso).toHours();
        return hours % 24 == 0 ? hours / 24 + "d" : hours + "h";
    }

    private static String code(String code) {
        return el("code", code);
    }

    private static String el(String name, String text) {
        return Soap.el("ns2:" + name, text);
    }
}
