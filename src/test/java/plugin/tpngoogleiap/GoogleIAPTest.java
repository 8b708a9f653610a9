/*
 * Drives GoogleIAP against the engine's billing service, which is bound for Play's billing intent.
 * That service knows no products or purchases until a test adds them, and it refuses every buy.
 * Each test starts the engine and calls init with the record callback, which keeps every event
 * map. transactions() then waits for those events and turns each one into its transaction map's
 * text, checked with contains, or its products list.
 */
package plugin.tpngoogleiap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.fenvedor.android.Callback;
import org.fenvedor.engine.Engine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPTest {
    /**
     * Synchronized because events may be added on a thread other than the one polling its size in
     * transactions().
     */
    private final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final Callback record = new Callback() {
        @Override
        public void invokeWith(Object... args) {
            invokeWithArray(args);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void invokeWithArray(Object[] args) {
            // Only the first argument is kept, taken as the event map; any others are dropped.
            events.add((Map<String, Object>) args[0]);
        }
    };
    private GoogleIAP iap;

    @Before
    public void setUp() {
        Engine.start();
        iap = new GoogleIAP();
    }

    private void init() {
        iap.init(record, "the game's licence key");
        // Idles the main looper for 300 ms so work init queued there has run before the test
        // continues.
        Engine.loopUntil(() -> false, 300);
    }

    /** Waits for the background work and gives the transaction of each event. */
    @SuppressWarnings("unchecked")
    private List<Object> transactions(int count) {
        // Waits up to 5 s for count events. With count 0 this returns at once, and the 300 ms of
        // idling after it lets stray events arrive, so an empty result is a real check.
        Engine.loopUntil(() -> events.size() >= count, 5000);
        Engine.loopUntil(() -> false, 300);
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> event : events)
            result.add(event.containsKey("transaction") ? ((Map<String, Object>) event.get("transaction")).toString() : event.get("products"));
        // Cleared so the next call counts only new events.
        events.clear();
        return result;
    }

    private static String purchase(String id, String token) {
        // Only productId and purchaseToken vary. The billing service stores owned purchases keyed
        // by token, so distinct tokens keep both purchases.
        return "{\"orderId\":\"GPA.1\",\"packageName\":\"game\",\"productId\":\"" + id + "\",\"purchaseTime\":1700000000000,"
                + "\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
    }

    @Test
    public void productsAreLoadedInBatchesOfTwenty() throws Exception {
        ArrayList<String> ids = new ArrayList<>();
        // The service refuses any request with more than 20 ids, so 45 ids pass only if they are
        // split, for example 20, 20 and 5. getSkuDetails also filters by type, so p44, the only
        // subs product, appears only if a subscription query is made too.
        for (int i = 0; i < 45; i++) {
            ids.add("p" + i);
            Engine.billing.addProduct("{\"productId\":\"p" + i + "\",\"type\":\"" + (i == 44 ? "subs" : "inapp")
                    + "\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"Coins " + i + "\"}");
        }
        init();
        iap.loadProducts(ids, record);
        List<?> products = (List<?>) transactions(1).get(0);
        assertEquals(45, products.size());
        Map<?, ?> last = (Map<?, ?>) products.get(44);
        // Joins the last product's fields, where "Coins 44" is the title and 990000 is
        // price_amount_micros.
        assertEquals("Coins 44 $0.99 990000 p44", last.get("title") + " " + last.get("localizedPrice") + " " + last.get("priceAmountMicros") + " " + last.get("productIdentifier"));
    }

    @Test
    public void purchasesOnTheUnpaidStoreFail() {
        init();
        iap.purchase("coins");
        iap.purchaseSubscription("vip");
        // The service answers both buy requests with code 3. Each must still end as one failed
        // transaction with errorType=101.
        List<Object> failed = transactions(2);
        assertEquals(2, failed.size());
        for (Object transaction : failed)
            assertEquals(true, transaction.toString().contains("state=failed") && transaction.toString().contains("errorType=101"));
    }

    @Test
    public void ownedPurchasesAreRestoredAndConsumed() throws Exception {
        init();
        iap.restore();
        iap.consumePurchase("coins");
        // With nothing owned, neither restore nor consuming "coins" may produce an event.
        assertEquals("[]", transactions(0).toString());
        Engine.billing.addPurchase("inapp", purchase("coins", "t1"), "sig1");
        Engine.billing.addPurchase("subs", purchase("vip", "t2"), "sig2");
        iap.restore();
        // Restore reports the inapp purchase first, then the subs one. The receipt is the raw
        // purchase JSON and the signature is passed through unchanged.
        List<Object> restored = transactions(2);
        assertEquals(2, restored.size());
        assertEquals(true, restored.get(0).toString().contains("state=restored"));
        assertEquals(true, restored.get(0).toString().contains("receipt=" + purchase("coins", "t1")));
        assertEquals(true, restored.get(1).toString().contains("signature=sig2"));
        iap.consumePurchase("coins");
        // Consumption is asked for by product id, while the service removes the owned purchase by
        // its token t1.
        assertEquals("[{state=consumed}]", transactions(1).toString());
    }

    @Test
    public void activityResultsReachTheProcessorUntilDestroyed() {
        init();
        // A successful-looking purchase result carrying a signature of "forged". It must still end
        // as a failed transaction.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase("coins", "t3")).putExtra("INAPP_DATA_SIGNATURE", "forged");
        TPNEnvironment.onActivityResult(32459, Activity.RESULT_OK, result);
        assertEquals(true, transactions(1).get(0).toString().contains("state=failed"));
        // The same result is sent again after destroy and must produce no event.
        Engine.activity.pause().stop().destroy();
        TPNEnvironment.onActivityResult(32459, Activity.RESULT_OK, result);
        assertEquals("[]", transactions(0).toString());
    }
}
