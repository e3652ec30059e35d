package billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * Receives the answer of BillingHelper.queryProductDetails, on any thread.
 */
public interface BillingListener {
    /**
     * productDetailsList is null when no query was made because the client was not ready.
     */
    void onProductDetailsResult(@NonNull BillingResult billingResult, List<ProductDetails> productDetailsList);
}
