/*
 * Declares the store operations the plug-ins call. Only loadProducts reports back, through the
 * given Callback; the other methods return nothing.
 */
package br.com.draderex.tpnlibrary;

import android.support.annotation.NonNull;

import org.fenvedor.android.Callback;

import java.util.ArrayList;
import java.util.Map;

/**
 * A store's in-app purchases, as the plug-ins call them.
 */
public interface DraderexIAP {
    void loadProducts(@NonNull ArrayList<String> productList, @NonNull Callback callback);

    void purchase(@NonNull String productId);

    void purchaseSubscription(@NonNull String productId);

    void consumePurchase(@NonNull String productId);

    void restore();

    void finishTransaction(Map map);
}
