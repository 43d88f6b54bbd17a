/*
 * STAND-IN for the network's Google Play receipt check, part of StandInServer: GET
 * /googleplay/receipt?purchaseId=Android<id>&purchaseData=<json>&inAppSignature=<base64> answers
 * {"result":"OK"} only when the signature verifies the purchase data (SHA1withRSA) with the app's Google
 * Play public key; then the purchase, if it is still open, is billed and its buyer gets the pass (used at once when the app asked so). No such
 * key is known here, so every receipt is refused, unless a test sets playPublicKey.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

public final class GooglePlayReceipts {

    static final String PATH = "/googleplay/receipt";

    /** The key Google Play signs the app's purchases with; none here. */
    public static volatile PublicKey playPublicKey;

    private GooglePlayReceipts() {
    }

    static void register(StandInServer server) {
        Accounts accounts = server.accounts;
        server.on(PATH, exchange -> {
            Map<String, String> params = StandInServer.params(exchange.getRequestURI().getRawQuery());
            boolean legit = verify(params.get("purchaseData"), params.get("inAppSignature"));
            if (legit) {
                bill(accounts, String.valueOf(params.get("purchaseId")).replaceFirst("^Android", ""));
            }
            StandInServer.send(exchange, 200, "application/json", "{\"result\":\"" + (legit ? "OK" : "INVALID") + "\"}");
        });
    }

    private static boolean verify(String data, String signature) {
        PublicKey key = playPublicKey;
        if (key == null || data == null || signature == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getMimeDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private static void bill(Accounts accounts, String purchaseId) throws Soap.Fault {
        Accounts.Purchase purchase = accounts.purchases.get(purchaseId);
        if (purchase != null) {
            synchronized (purchase.account) {
                if (purchase.status.equals("PAYMENT_NOT_COMPLETED")) {
                    purchase.bill();
                }
            }
        }
    }
}
