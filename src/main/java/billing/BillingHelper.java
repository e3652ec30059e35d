package billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.activity.BaseConsentActivity;
import common.ProductIds;

/**
 * The Play Billing client of one screen. It connects when created and hands the owned
 * subscriptions to the activity's onPurchasesUpdated, on the UI thread, once connected and again
 * after every purchases update. When billing is unavailable it hands an empty list: unpaid.
 */
public class BillingHelper implements PurchasesUpdatedListener, BillingClientStateListener {
    private final BaseConsentActivity activity;
    private final BillingClient client;
    /** Result of the last connection attempt; null while connecting. */
    private BillingResult setupResult;

    public BillingHelper(BaseConsentActivity activity) {
        this.activity = activity;
        // Completes when onBillingSetupFinished stores the result; until then setupResult stays
        // null.
        client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        client.startConnection(this);
    }

    /**
     * True when the purchases hold a purchased subscription of ProductIds.subscriptionIds.
     */
    public static boolean ownsSubscription(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // Pending and other non-purchased states never count as owning.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            for (String product : purchase.getProducts()) {
                if (ProductIds.subscriptionIds.contains(product)) return true;
            }
        }
        return false;
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        // Kept so queryProductDetails can report why the connection failed.
        setupResult = billingResult;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryPurchases();
        } else {
            // A failed setup still delivers once, as an empty list, so the screen settles on
            // unpaid.
            deliver(new ArrayList<Purchase>());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Nothing here reconnects; later product queries report SERVICE_DISCONNECTED.
        setupResult = null;
    }

    /**
     * The update holds only the purchases just changed, so the full owned list is queried again.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Runs whatever the result, including a cancelled flow, so the screen always gets the
        // current list.
        queryPurchases();
    }

    private void queryPurchases() {
        client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                        boolean ok = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                        // A failed query delivers an empty list, which reads as unpaid even when a
                        // subscription is owned.
                        deliver(ok ? purchases : new ArrayList<Purchase>());
                    }
                });
    }

    private void deliver(final List<Purchase> purchases) {
        // Play refunds a purchase that is not acknowledged within three days.
        for (Purchase purchase : purchases) {
            // The acknowledge result is ignored; a failed one is tried again on the next delivery,
            // since the purchase still reads unacknowledged.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                client.acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                            }
                        });
            }
        }
        // Billing callbacks may arrive off the UI thread, so the activity is called on it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onPurchasesUpdated(purchases);
            }
        });
    }

    /**
     * A feature counts as supported unless the store says it is not. While the client is not
     * connected the store cannot answer, and queryProductDetails then reports why.
     */
    public boolean isFeatureSupported(String featureType) {
        // Every other code, errors included, counts as supported.
        return client.isFeatureSupported(featureType).getResponseCode()
                != BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED;
    }

    /**
     * Queries the subscriptions with these ids. Without a connection the listener gets the failed
     * connection's result, or SERVICE_DISCONNECTED while there is none.
     */
    public void queryProductDetails(List<String> productIds, final BillingListener listener) {
        if (!client.isReady()) {
            BillingResult result = setupResult;
            // An OK result from an earlier connection would hide that the client is not ready now.
            if (result == null || result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                result = BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).build();
            }
            // The listener is called synchronously on the caller's thread with a null list.
            listener.onProductDetailsResult(result, null);
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id).setProductType(BillingClient.ProductType.SUBS).build());
        }
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
                        listener.onProductDetailsResult(billingResult, list);
                    }
                });
    }

    /**
     * offerToken picks the offer within details; the outcome arrives through onPurchasesUpdated.
     */
    public void launchPurchaseFlow(ProductDetails details, String offerToken) {
        BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details).setOfferToken(offerToken).build();
        client.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(params)).build());
    }

    /**
     * After this the client is not reconnected by this class.
     */
    public void endConnection() {
        client.endConnection();
    }
}
