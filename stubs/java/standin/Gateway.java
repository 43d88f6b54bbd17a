/*
 * STAND-IN for the payment gateway's web page, part of StandInServer: the page that the billing API's
 * process-purchase answer points to (GET /pay?purchaseId=P). Its form posts back here: declining marks the
 * purchase PAYMENT_ERROR and redirects to the error URL the app sent. Paying is refused the same way, as
 * with any billing stand-in, unless a test has set Accounts.paymentsAccepted; then the purchase is BILLED,
 * its buyer gets the pass (used at once when the app asked so) and the page redirects to the success URL.
 */
package standin;

import java.util.Map;

final class Gateway {

    static final String PATH = "/pay";

    private Gateway() {
    }

    static void register(StandInServer server) {
        Accounts accounts = server.accounts;
        server.on(PATH, exchange -> {
            boolean post = exchange.getRequestMethod().equals("POST");
            Map<String, String> params = StandInServer.params(post ? StandInServer.body(exchange)
                    : exchange.getRequestURI().getRawQuery());
            Accounts.Purchase purchase = accounts.purchases.get(String.valueOf(params.get("purchaseId")));
            if (purchase == null || !purchase.status.equals("PAYMENT_NOT_COMPLETED")) {
                StandInServer.send(exchange, 404, "text/html", "<html><body><p>No open purchase.</p></body></html>");
                return;
            }
            String[] product = BillingApi.product(purchase.product);
            if (!post) {
                StandInServer.send(exchange, 200, "text/html", "<html><body><h1>Stand-in payment</h1><p>"
                        + Soap.esc(product[0]) + ": " + product[3] + " EUR + " + product[4] + " EUR VAT, by "
                        + Soap.esc(purchase.method) + "</p><form method=\"post\" action=\"" + PATH + "\">"
                        + "<input type=\"hidden\" name=\"purchaseId\" value=\"" + Soap.esc(purchase.id) + "\"/>"
                        + "<button name=\"action\" value=\"pay\">Pay</button>"
                        + "<button name=\"action\" value=\"decline\">Cancel</button></form></body></html>");
                return;
            }
            String next;
            synchronized (purchase.account) {
                if ("pay".equals(params.get("action")) && accounts.paymentsAccepted) {
                    purchase.bill();
                    next = purchase.successURL;
                } else {
                    purchase.status = "PAYMENT_ERROR";
                    next = purchase.errorURL;
                }
            }
            exchange.getResponseHeaders().set("Location", next);
            StandInServer.send(exchange, 302, "text/html", "");
        });
    }
}
