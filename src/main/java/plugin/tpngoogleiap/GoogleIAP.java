/*
 * Drives store billing for one-time products and subscriptions. Purchase, consume, error and
 * restore results go as maps named storeTransaction to the callback given to init, while product
 * listings go to the callback given to loadProducts. init must run before any other call because
 * it creates the billing processor the rest of the methods use; onDestroy releases it and clears
 * both the processor and the callback. Store queries and purchase requests run on AsyncTask's
 * background executor, and activity results reach the processor through the registered activity
 * listener. Private converters flatten SKU and transaction objects into string-keyed maps.
 */
package plugin.tpngoogleiap;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.DraderexIAP;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenvedor.android.Callback;

/**
 * Adapts the billing library to the DraderexIAP calls. Results are delivered as maps to the Lua
 * callback.
 */
public class GoogleIAP implements TPNActivityListener, BillingProcessor.IBillingHandler, DraderexIAP {

  /**
   * Created in init and released and nulled in onDestroy; the background batch loop rechecks it
   * for null between store calls.
   */
  private BillingProcessor billingProcessor;
  /**
   * Receives every storeTransaction event; it is null before init and after onDestroy.
   */
  private Callback moduleListener;

  public GoogleIAP() {
    // Registering here makes onActivityResult reach this object, which is how purchase-flow
    // results get back to the billing processor.
    TPNEnvironment.registerActivityListeners(this);
  }

  @NonNull
  private List<SkuDetails> buildListingDetails(ArrayList<String> products) {
    List<SkuDetails> skuDetailsList = new ArrayList<>();
    ArrayList<String> batch = new ArrayList<>();
    int i = 0;
    // query the store in batches of at most 20 products
    while (i < products.size()) {
      batch.clear();
      int maxBatch = 20;
      // With 45 ids the batches are 0–19, 20–39 and 40–44; with exactly 20 the else branch takes
      // all 20 and the loop ends after one pass.
      if (products.size() - i > maxBatch) {
        batch.addAll(products.subList(i, i + maxBatch));
      } else {
        batch.addAll(products.subList(i, products.size()));
      }
      // The processor is checked before each of the two store calls since onDestroy may null it
      // while this loop runs in the background; the loop then returns what it has collected so
      // far.
      if (billingProcessor == null) {
        break;
      }
      List<SkuDetails> tmpList = billingProcessor.getPurchaseListingDetails(batch);
      if (tmpList != null) {
        skuDetailsList.addAll(tmpList);
      }
      if (billingProcessor == null) {
        break;
      }
      tmpList = billingProcessor.getSubscriptionListingDetails(batch);
      if (tmpList != null) {
        skuDetailsList.addAll(tmpList);
      }
      i += maxBatch;
    }
    return skuDetailsList;
  }

  @NonNull
  private String purchaseStateToString(PurchaseState state) {
    switch (state) {
      case PurchasedSuccessfully:
        return "purchased";
      case Canceled:
        return "cancelled";
      case Refunded:
        return "refunded";
      // Any state other than these three maps to unknown.
      default:
        return "unknown";
    }
  }

  @NonNull
  private Map<String, Object> skuDetailsToMap(SkuDetails skuDetails) {
    HashMap<String, Object> map = new HashMap<>();
    map.put("title", skuDetails.title);
    map.put("description", skuDetails.description);
    // price holds the numeric value and localizedPrice the formatted text, while priceAmountMicros
    // carries priceLong.
    map.put("price", skuDetails.priceValue);
    map.put("localizedPrice", skuDetails.priceText);
    map.put("productIdentifier", skuDetails.productId);
    map.put("priceAmountMicros", skuDetails.priceLong);
    map.put("priceCurrencyCode", skuDetails.currency);
    return map;
  }

  @NonNull
  private Map<String, Object> transactionDetailsToMap(TransactionDetails transaction) {
    return transactionDetailsToMap(transaction, null);
  }

  @NonNull
  private Map<String, Object> transactionDetailsToMap(TransactionDetails transaction, String state) {
    HashMap<String, Object> map = new HashMap<>();
    PurchaseData data = transaction.purchaseInfo.parseResponseData();
    map.put("identifier", data.orderId);
    map.put("packageName", data.packageName);
    map.put("productIdentifier", data.productId);
    // date is epoch milliseconds and is left out when the parsed data has no purchase time.
    if (data.purchaseTime != null) {
      map.put("date", data.purchaseTime.getTime());
    }
    if (state != null) {
      map.put("state", state);
    } else {
      map.put("state", purchaseStateToString(data.purchaseState));
    }
    map.put("token", data.purchaseToken);
    // originalJson and receipt carry the same raw response data, and the signature is sent
    // alongside it.
    map.put("originalJson", transaction.purchaseInfo.responseData);
    map.put("receipt", transaction.purchaseInfo.responseData);
    map.put("signature", transaction.purchaseInfo.signature);
    return map;
  }

  @Override
  public void consumePurchase(@NonNull final String productId) {
    AsyncTask.execute(new Runnable() {

      @Override
      public void run() {
        // A callback is sent only when consumption succeeds; a failed consume produces no event,
        // and the consumed map carries no product id.
        if (billingProcessor.consumePurchase(productId)) {
          HashMap<String, Object> map = new HashMap<>();
          map.put("state", "consumed");
          HashMap<String, Object> callbackMap = new HashMap<>();
          callbackMap.put("name", "storeTransaction");
          callbackMap.put("transaction", map);
          moduleListener.invokeWith(callbackMap);
        }
      }
    });
  }

  @Override
  public void finishTransaction(Map map) {
    //no-op
  }

  public void init(Callback callback, String key) {
    moduleListener = callback;
    billingProcessor = new BillingProcessor(TPNEnvironment.getActivity(), key, this);
  }

  @Override
  public void loadProducts(@NonNull final ArrayList<String> productList, @NonNull final Callback callback) {
    AsyncTask.execute(new Runnable() {

      @Override
      public void run() {
        // The store queries and the callback both run on the AsyncTask thread, not the UI thread.
        List<SkuDetails> products = buildListingDetails(productList);

        ArrayList<Map<String, Object>> skuList = new ArrayList<>();
        for (SkuDetails skuDetails : products) {
          skuList.add(skuDetailsToMap(skuDetails));
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("products", skuList);

        callback.invokeWith(map);
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results arriving before init or after onDestroy are dropped.
    if (billingProcessor != null) {
      billingProcessor.handleActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onBillingError(int errorCode, Throwable error) {
    HashMap<String, Object> map = new HashMap<>();
    map.put("state", "failed");
    // errorType carries the raw code, and errorString repeats it inside a fixed message.
    map.put("errorType", errorCode);
    map.put("errorString", "An error has occurred during your purchase. Code: " + errorCode);
    HashMap<String, Object> callbackMap = new HashMap<>();
    callbackMap.put("name", "storeTransaction");
    callbackMap.put("transaction", map);
    moduleListener.invokeWith(callbackMap);
  }

  @Override
  public void onBillingInitialized() {

  }

  @Override
  public void onCreate() {

  }

  @Override
  public void onDestroy() {
    if (billingProcessor != null) {
      billingProcessor.release();
    }
    // Clearing both fields lets the null checks in buildListingDetails stop a running batch loop
    // early.
    billingProcessor = null;
    moduleListener = null;
  }

  @Override
  public void onPause() {

  }

  @Override
  public void onProductPurchased(String productId, TransactionDetails details) {
    HashMap<String, Object> callbackMap = new HashMap<>();
    callbackMap.put("name", "storeTransaction");
    // The parsed purchase state is used, so state is purchased, cancelled, refunded or unknown.
    callbackMap.put("transaction", transactionDetailsToMap(details));
    moduleListener.invokeWith(callbackMap);
  }

  @Override
  public void onPurchaseHistoryRestored() {

  }

  @Override
  public void onResume() {

  }

  @Override
  public void onStart() {

  }

  @Override
  public void onStop() {

  }

  @Override
  public void purchase(@NonNull final String productId) {
    AsyncTask.execute(new Runnable() {

      @Override
      public void run() {
        // Starts the purchase flow from the current activity; the outcome arrives later through
        // onActivityResult and the billing handler, not from this call.
        billingProcessor.purchase(TPNEnvironment.getActivity(), productId);
      }
    });
  }

  @Override
  public void purchaseSubscription(@NonNull final String productId) {
    AsyncTask.execute(new Runnable() {

      @Override
      public void run() {
        billingProcessor.subscribe(TPNEnvironment.getActivity(), productId);
      }
    });
  }

  @Override
  public void restore() {
    AsyncTask.execute(new Runnable() {

      @Override
      public void run() {
        // Owned purchases are reloaded from the store first so the list calls read current data.
        // One event with state restored follows per owned product, then per subscription. Nothing
        // is sent when nothing is owned, and no event marks the end.
        billingProcessor.loadOwnedPurchasesFromGoogle();
        ArrayList<TransactionDetails> transactions = new ArrayList<>();
        List<String> ownedProducts = billingProcessor.listOwnedProducts();
        for (String idProduct : ownedProducts) {
          TransactionDetails transaction = billingProcessor.getPurchaseTransactionDetails(idProduct);
          // Ids without transaction details are skipped.
          if (transaction != null) {
            transactions.add(transaction);
          }
        }
        List<String> subscriptions = billingProcessor.listOwnedSubscriptions();
        for (String idSubscription : subscriptions) {
          TransactionDetails transaction = billingProcessor.getSubscriptionTransactionDetails(idSubscription);
          if (transaction != null) {
            transactions.add(transaction);
          }
        }
        for (TransactionDetails transaction : transactions) {
          HashMap<String, Object> callbackMap = new HashMap<>();
          callbackMap.put("name", "storeTransaction");
          callbackMap.put("transaction", transactionDetailsToMap(transaction, "restored"));
          moduleListener.invokeWith(callbackMap);
        }
      }
    });
  }
}
