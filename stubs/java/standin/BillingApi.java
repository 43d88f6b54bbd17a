/*
 * STAND-IN for the network's billing API (SOAP web service), part of StandInServer: the pass catalog and
 * payment methods (/productCatalog), the logged-in user's unused passes and using one up
 * (/myProductManagement), and buying a pass, the status of a purchase and the billed purchases
 * (/myPurchases). A purchase is paid only on the payment page (Gateway), which answers unpaid unless a test
 * says otherwise, or, bought with Google Play, by the receipt check of Google Play purchases. Sessions come
 * from the stand-in user API; the app's billing-API address is the bare host.
 */
package standin;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

final class BillingApi {

    /** A pass on sale: name, description, ISO-8601 duration, net price, tax. */
    static final String[][] PRODUCTS = {
            {"Hour-Pass", "1 hour of access", "PT1H", "1.65", "0.34"},
            {"Day-Pass", "1 day of access", "P1D", "4.13", "0.86"},
            {"Week-Pass", "7 days of access", "P7D", "12.40", "2.60"}};
    static final String[] PAYMENT_METHODS = {"Paypal", "RBS"};

    private static final String NS = "http://service.ws.eambilling.torsarix.com/schema/definitions";
    private static final String COM = "http://service.ws.eambilling.torsarix.com/schema/commonTypes";

    private BillingApi() {
    }

    static void register(StandInServer server) {
        Accounts accounts = server.accounts;
        String payPage = server.url().replaceFirst("^\\w+://", "") + Gateway.PATH;
        Soap.on(server, "/productCatalog", request -> catalog());
        Soap.on(server, "/myProductManagement", request -> passes(accounts, request));
        Soap.on(server, "/myPurchases", request -> purchases(accounts, request, payPage));
    }

    static String[] product(String name) {
        for (String[] product : PRODUCTS) {
            if (product[0].equals(name)) {
                return product;
            }
        }
        return null;
    }

    private static String catalog() {
        StringBuilder out = new StringBuilder(open("def:GetProductsAndPaymentsResponse", "ProductCatalog"))
                .append("<def:priceList>");
        for (String[] p : PRODUCTS) {
            out.append("<com:priceListItem><com:productDetail>").append(Soap.el("com:productName", p[0]))
                    .append(Soap.el("com:productDescription", p[1])).append(category(p))
                    .append("</com:productDetail><com:productPrice>")
                    .append(Soap.el("com:beforeDiscountNetAmount", p[3]))
                    .append(Soap.el("com:beforeDiscountTaxAmount", p[4])).append(Soap.el("com:priceCurrency", "EUR"))
                    .append(Soap.el("com:taxName", "VAT")).append(Soap.el("com:taxPercentage", 21))
                    .append("</com:productPrice></com:priceListItem>");
        }
        out.append("</def:priceList><def:paymentMethods>");
        for (String method : PAYMENT_METHODS) {
            out.append(Soap.el("com:paymentMethodName", method));
        }
        return out.append("</def:paymentMethods></def:GetProductsAndPaymentsResponse>").toString();
    }

    private static String passes(Accounts accounts, String request) throws Soap.Fault {
        Accounts.Account account = account(accounts, request);
        String operation = Soap.operation(request);
        synchronized (account) {
            if (operation.equals("BurnMyPassRequest")) {
                burn(account, Soap.text(request, "passId"));
                return open("ns:BurnMyPassResponse", "MyProductManagement") + "</ns:BurnMyPassResponse>";
            }
            StringBuilder out = new StringBuilder(open("ns:GetMyAvailableConnectionProductsResponse",
                    "MyProductManagement")).append("<com:passProducts>");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // A pass listed here is not used yet, so its whole period remains.
            for (Accounts.Pass pass : account.passes) {
                String[] p = product(pass.purchase.product);
                out.append("<com:passInfo><com:passDetails>").append(Soap.el("com:passId", pass.id))
                        .append(Soap.el("com:productName", p[0])).append(Soap.el("com:productDescription", p[1]))
                        .append(category(p)).append("</com:passDetails><com:assignmentInfo>")
                        .append(Soap.el("com:assignDate", format.format(new Date(pass.assigned))))
                        .append(Soap.el("com:beingBurnt", false)).append(Soap.el("com:numUnitsLimit", 1))
                        .append(Soap.el("com:numUnitsRemaining", p[2])).append(Soap.el("com:sourceEventId", pass.purchase.id))
                        .append("</com:assignmentInfo></com:passInfo>");
            }
            return out.append("</com:passProducts></ns:GetMyAvailableConnectionProductsResponse>").toString();
        }
    }

    /** Uses up one of the user's passes: it gives access for its duration, after any access left. */
    static void burn(Accounts.Account account, String passId) throws Soap.Fault {
        for (Iterator<Accounts.Pass> i = account.passes.iterator(); i.hasNext(); ) {
            Accounts.Pass pass = i.next();
            if (pass.id.equals(passId)) {
                i.remove();
                long now = System.currentTimeMillis();
                account.creditUntil = Math.max(now, account.creditUntil)
                        + Duration.parse(product(pass.purchase.product)[2]).toMillis();
                return;
            }
        }
        throw new Soap.Fault("ns1:Client.INVALID_INPUT.PASS_NOT_FOUND", "no unused pass " + passId);
    }

    private static String purchases(Accounts accounts, String request, String payPage) throws Soap.Fault {
        Accounts.Account account = account(accounts, request);
        String operation = Soap.operation(request);
        String response = operation.replace("Request", "Response");
        StringBuilder out = new StringBuilder(open("ns:" + response, "MyPurchases"));
        if (operation.equals("ProcessMyPurchaseRequest")) {
            String product = Soap.text(request, "productName");
            String method = Soap.text(request, "paymentMethod");
            if (product(product) == null) {
                throw new Soap.Fault("ns1:Client.INVALID_INPUT.PRODUCT_NOT_FOUND", "no product " + product);
            }
            if (!Arrays.asList(PAYMENT_METHODS).contains(method) && !method.equals("GooglePlay")) {
                throw new Soap.Fault("ns1:Client.INVALID_INPUT.PAYMENT_METHOD", "no payment method " + method);
            }
            Accounts.Purchase purchase = accounts.addPurchase(account, product, method, Soap.text(request, "successURL"),
                    Soap.text(request, "errorURL"), "true".equals(Soap.text(request, "burnPasses")));
            out.append("<com:orderInfo>").append(Soap.el("com:purchaseId", purchase.id))
                    .append("</com:orderInfo><com:paymentInfo>").append(Soap.el("com:schema", "HTTP"))
                    .append(Soap.el("com:url", payPage)).append("<com:urlParameters><com:urlParameter>")
                    .append(Soap.el("com:key", "purchaseId")).append(Soap.el("com:value", purchase.id))
                    .append("</com:urlParameter></com:urlParameters></com:paymentInfo>");
        } else if (operation.equals("GetMyPurchaseStatusRequest")) {
            Accounts.Purchase purchase = accounts.purchases.get(String.valueOf(Soap.text(request, "purchaseId")));
            if (purchase == null || purchase.account != account) {
                throw new Soap.Fault("ns1:Client.INVALID_INPUT.PURCHASE_NOT_FOUND", "no purchase of this user");
            }
            out.append(Soap.el("com:purchaseStatus", purchase.status));
        } else if (operation.equals("SearchMyBilledPurchasesRequest")) {
            List<Accounts.Purchase> billed = new ArrayList<>();
            synchronized (accounts) {
                for (Accounts.Purchase purchase : accounts.purchases.values()) {
                    if (purchase.account == account && purchase.status.equals("BILLED")) {
                        billed.add(0, purchase);
                    }
                }
            }
            int offset = Math.min(Integer.parseInt(Soap.text(request, "offset")), billed.size());
            int limit = Integer.parseInt(Soap.text(request, "limit"));
            billed = billed.subList(offset, limit <= 0 ? billed.size() : Math.min(billed.size(), offset + limit));
            out.append("<com:purchaseOrders>");
            for (Accounts.Purchase purchase : billed) {
                String[] p = product(purchase.product);
                out.append("<com:purchaseOrder><com:orderInfo>").append(Soap.el("com:orderId", purchase.id))
                        .append(Soap.el("com:orderTimestamp", purchase.time))
                        .append("</com:orderInfo><com:orderDetails><com:orderItems><com:orderItem>")
                        .append(Soap.el("com:productName", p[0])).append(Soap.el("com:productDescription", p[1]))
                        .append(category(p)).append("</com:orderItem></com:orderItems></com:orderDetails></com:purchaseOrder>");
            }
            out.append("</com:purchaseOrders>");
        } else {
            throw new Soap.Fault("ns1:Client.INVALID_INPUT.UNKNOWN_OPERATION", operation);
        }
        return out.append("</ns:").append(response).append('>').toString();
    }

    private static Accounts.Account account(Accounts accounts, String request) throws Soap.Fault {
        Accounts.Account account = accounts.session(Soap.text(request, "sessionId"));
        if (account == null) {
            throw new Soap.Fault("ns1:Client.INVALID_INPUT.INVALID_SESSION", "not logged in");
        }
        return account;
    }

    private static String open(String element, String definitions) {
        String prefix = element.substring(0, element.indexOf(':'));
        return "<" + element + " xmlns:" + prefix + "=\"" + NS + definitions + "\" xmlns:com=\"" + COM + "\">";
    }

    private static String category(String[] product) {
        return "<com:productCategory>" + Soap.el("com:type", "TIME") + Soap.el("com:unit", product[2])
                + "</com:productCategory>";
    }
}
