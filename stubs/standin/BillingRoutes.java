package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;

/**
 * The SDK server's billing answers (stand-in). "BankCheckReceipt" checks a purchase's receipt as the store
 * stand-ins sign it: Google's {"signature", "data"}, where the signature is the Base64 SHA-256 of the data and the
 * data names the product and the order; Samsung's purchase id, the Base64 SHA-256 of "paymentId:productId".
 * "BankPayLog" takes the log of a failed purchase.
 */
public final class BillingRoutes {
    private BillingRoutes() {}

    static void register(ServerStandIn server) {
        server.action("BankCheckReceipt", call -> ServerStandIn.Answer.json(check(call.query.get("sq"), call.json())));
        server.action("BankPayLog", call -> {
            Object log = call.json().get("log");
            return ServerStandIn.Answer.json(new MRGSMap("action", "BankPayLog").addObject("status", "OK")
                    .addObject("lines", log instanceof MRGSList ? ((MRGSList) log).size() : 0));
        });
    }

    private static MRGSMap check(String sku, MRGSMap post) {
        String problem = problem(sku, post);
        MRGSMap answer = new MRGSMap("action", "BankCheckReceipt").addObject("productId", sku);
        if (problem == null) {
            return answer.addObject("status", "OK").addObject("transactionId", post.get("transactionId"));
        }
        return answer.addObject("status", "error").addObject("text", "receipt rejected: " + problem);
    }

    private static String problem(String sku, MRGSMap post) {
        Object receipt = post.get("transactionReceipt");
        Object transactionId = post.get("transactionId");
        if (sku == null || !sku.equals(post.getFromPath("product", "productIdentifier"))) {
            return "it is not for product " + sku;
        }
        if (!(receipt instanceof String) || !(transactionId instanceof String)) {
            return "no receipt or transaction";
        }
        if ("google".equals(post.get("billing"))) {
            MRGSMap signed = MRGSJson.mapWithString((String) receipt);
            String data = signed == null ? null : (String) signed.get("data");
            MRGSMap purchase = MRGSJson.mapWithString(data);
            if (purchase == null || !digest(data).equals(signed.get("signature"))) {
                return "the signature does not match the data";
            }
            if (!sku.equals(purchase.get("productId")) || !transactionId.equals(purchase.get("orderId"))) {
                return "the data is for another product or order";
            }
            return null;
        }
        if ("samsung".equals(post.get("billing"))) {
            return receipt.equals(digest(transactionId + ":" + sku)) ? null : "the purchase id does not match the payment";
        }
        return "unknown billing " + post.get("billing");
    }

    private static String digest(String text) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
