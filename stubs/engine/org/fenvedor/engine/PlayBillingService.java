// Stand-in for Google Play's billing service (IInAppBillingService, API 3), which the engine
// stand-in binds for BillingProcessor. It answers unpaid: it knows no products and no purchases,
// and refuses every buy request. Only a test's own call gives it products or owned purchases.
package org.fenvedor.engine;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0, BILLING_UNAVAILABLE = 3, DEVELOPER_ERROR = 5, ITEM_NOT_OWNED = 8;

    private final Map<String, String> productsById = new HashMap<>();
    private final Map<String, Map<String, String[]>> owned = new HashMap<>();

    /** A product as Play describes it: productId, type ("inapp" or "subs"), price, title... */
    public synchronized void addProduct(String json) throws JSONException {
        productsById.put(new JSONObject(json).getString("productId"), json);
    }

    /** An owned purchase of the type, with its purchase data and signature. */
    public synchronized void addPurchase(String type, String json, String signature) throws JSONException {
        JSONObject purchase = new JSONObject(json);
        owned.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(purchase.getString("purchaseToken"),
                new String[]{purchase.getString("productId"), json, signature});
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Reports OK for any API version and type, without the support checks Play makes.
        return OK;
    }

    /** Play answers at most 20 ids a request. */
    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        List<String> ids = skus.getStringArrayList("ITEM_ID_LIST");
        if (ids.size() > 20)
            return response(DEVELOPER_ERROR);
        ArrayList<String> details = new ArrayList<>();
        for (String id : ids) {
            String json = productsById.get(id);
            if (json != null && json.contains("\"type\":\"" + type + "\""))
                details.add(json);
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Refuses every buy with code 3, where Play returns a bundle holding a BUY_INTENT pending
        // intent.
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        // Ignores the continuation token and never sets INAPP_CONTINUATION_TOKEN, unlike Play,
        // which pages long purchase lists.
        for (String[] purchase : owned.getOrDefault(type, new HashMap<>()).values()) {
            items.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.getOrDefault("inapp", new HashMap<>()).remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return BILLING_UNAVAILABLE;
    }
}
