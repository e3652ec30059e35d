/*
 * Shows the subscription purchase screen. Once the layout is built and the current purchases have
 * arrived, it asks the billing helper for subscription product details, turns them into a flat
 * list of typed rows and shows them in a RecyclerView. onCreate and onPurchasesUpdated each set
 * one readiness flag and call refreshIfReady, so loading starts after whichever of the two comes
 * second. queryProducts marks products already owned by matching product IDs against the stored
 * purchases, and it expands each unowned subscription into one row per offer, with price text
 * built from the offer's pricing phases. Tapping a row's button either opens the store's
 * subscription management page or starts the purchase flow for the chosen offer.
 */
package com.dalneren.apps.pointnscan.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activity.AppLogger;
import app.activity.BaseConsentActivity;
import app.activity.DurationFormatter;
import common.ProductIds;
import app.activity.RateAppManager;
import app.activity.UiStrings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.safedk.android.utils.Logger;
import com.dalneren.apps.pointnscan.R;

import billing.BillingListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PurchaseActivity extends BaseConsentActivity {
    private static String TAG = "PurchaseActivity";
    /**
     * Kept so the anonymous runnables and the inner adapter can reach the activity as a Context
     * without qualifying this.
     */
    Context context = this;

    private RecyclerView recyclerView;
    private PurchaseAdapter adapter;
    private TextView errorText;
    private ProgressBar progressBar;

    /**
     * The purchases most recently delivered to onPurchasesUpdated. queryProducts iterates this
     * list, so it must be set before any product query runs, and the purchasesLoaded gate in
     * refreshIfReady ensures that.
     */
    private List purchases;
    private boolean purchasesLoaded = false;
    private boolean viewCreated = false;

    private AppLogger analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        analytics = new AppLogger(TAG, this);

        errorText = findViewById(R.id.tV_purchaseError);
        progressBar = findViewById(R.id.pB_purchaseWait);
        recyclerView = findViewById(R.id.rV_purchaseList);

        getSharedPreferences(getString(R.string.sharedPreferences_backup), Context.MODE_PRIVATE);

        Toolbar toolbar = findViewById(R.id.a_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        adapter = new PurchaseAdapter();

        // Set only after the views and the adapter exist, because refreshIfReady touches
        // recyclerView and the progress bar. If purchases arrived first, this call starts the
        // load.
        viewCreated = true;
        refreshIfReady();
    }

    /**
     * Appends rows to items for every product returned for skuList. Each product is either an
     * owned row or a heading followed by its offer rows. On success it runs callback on the main
     * thread; on failure or an empty result it shows the error for the response code instead.
     */
    private void queryProducts(final List items, @NonNull final List skuList, @NonNull final String itemType, final Runnable callback) {
        billing.queryProductDetails(skuList, new BillingListener(){
            @Override
            public void onProductDetailsResult(@NonNull BillingResult billingResult, List skuDetailsList){
                // Response code 0 is OK in the Billing Library. A null or empty detail list is
                // treated like a failure, so the screen shows an error rather than an empty list.
                if (billingResult.getResponseCode() == 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
                    // The readme row always comes first and the section header second, so every
                    // successful query adds at least two rows. loadSubscriptions relies on this
                    // count.
                    items.add(new PurchaseItem(2));

                    int headerId = "inapp".equals(itemType)?R.string.purchase_header_inapp:R.string.purchase_header_subs;
                    items.add(new PurchaseItem(0, getString(headerId)));

                    for (ProductDetails skuDetails : (List<ProductDetails>) skuDetailsList) {
                        if (skuDetails != null) {
                            boolean isOwned = false;
                            Purchase ap;
                            // Checks every product ID of every purchase, so a purchase that
                            // bundles several products marks each of them as owned.
                            for (Iterator pi = purchases.iterator(); pi.hasNext(); ) {
                                List skus = (ap = (Purchase) pi.next()).getProducts();
                                for (String sku : (List<String>) skus) {
                                    if (sku.equals(skuDetails.getProductId())) isOwned = true;
                                }
                            }

                            // Owned products get a single row carrying their title and
                            // description, with no offers. The owned flag is passed as the row's
                            // isSubscription, which makes its button open subscription management
                            // in onBuy.
                            if (isOwned) {
                                items.add(new PurchaseItem(1, skuDetails.getTitle(), skuDetails.getDescription(), skuDetails, itemType, isOwned));
                            } else {
                                if ("subs".equals(itemType)) {
                                    List offers = skuDetails.getSubscriptionOfferDetails();
                                    if (offers != null && offers.size() > 0) {
                                        List offerItems = new ArrayList();
                                        ProductDetails.SubscriptionOfferDetails offer;

                                        // Each offer becomes one candidate row. The rows are
                                        // gathered in offerItems first so that the product heading
                                        // is added only when at least one offer produced text.
                                        for (Iterator oi = offers.iterator(); oi.hasNext(); ) {
                                            offer = (ProductDetails.SubscriptionOfferDetails) oi.next();
                                            String offerText = null;
                                            String offerId = null;
                                            long priceM = 0;

                                            ProductDetails.PricingPhase phase;

                                            for (Iterator pi = offer.getPricingPhases().getPricingPhaseList().iterator(); pi.hasNext(); ) {
                                                phase = (ProductDetails.PricingPhase) pi.next();

                                                // Phases are joined with line breaks: the first
                                                // phase starts from an empty string and each later
                                                // one starts on a new line.
                                                offerText = (offerText == null) ? "" : offerText + "\n";
                                                offerText += phase.getFormattedPrice();

                                                // The price sums the micros of every phase. For
                                                // example, 990000 for an intro phase plus 4990000
                                                // for the regular phase gives 5980000, which onBuy
                                                // turns into 5.98 for analytics.
                                                priceM += phase.getPriceAmountMicros();

                                                // offerId keeps the first non-empty currency code
                                                // among the phases, and later phases do not
                                                // overwrite it. It is passed on as the row's
                                                // priceCurrency.
                                                if (offerId == null && !phase.getPriceCurrencyCode().equals("")) {
                                                    offerId = phase.getPriceCurrencyCode();
                                                }

                                                // The billing period is an ISO 8601 duration string.
                                                // If formatting it throws, the exception is logged
                                                // and the raw period text is shown so the row still
                                                // renders.
                                                try {
                                                    offerText += " / " + DurationFormatter.describeIsoDuration(phase.getBillingPeriod());
                                                } catch (Exception e) {
                                                    analytics.logException(e);
                                                    offerText += " / " + phase.getBillingPeriod();
                                                }

                                                // A positive cycle count chooses the singular string
                                                // for exactly one cycle and the plural string
                                                // otherwise, with the count passed as the format
                                                // argument. Without a count, recurrence mode 3
                                                // (non-recurring) and mode 1 (infinite recurring)
                                                // each add their own suffix, and any other mode adds
                                                // nothing.
                                                if (phase.getBillingCycleCount() > 0) {
                                                    offerText += " " + getString((phase.getBillingCycleCount() == 1) ? R.string.purchase_offer_for_time : R.string.purchase_offer_for_times, phase.getBillingCycleCount());
                                                } else {
                                                    if (phase.getRecurrenceMode() == 3) {
                                                        offerText += " " + getString(R.string.purchase_offer_only_once);
                                                    } else if (phase.getRecurrenceMode() == 1) {
                                                        offerText += " " + getString(R.string.purchase_offer_autorenew);
                                                    }
                                                }
                                            }

                                            // offerText stays null only when the offer has no
                                            // pricing phases, so such offers produce no row.
                                            if (offerText != null) {
                                                PurchaseItem pi;
                                                // The offer row has no title or description. It
                                                // stores the offer text, the offer token as
                                                // purchaseOfferId, the summed micros, the first
                                                // currency code and the product details.
                                                offerItems.add(pi = new PurchaseItem(4, null, null, offerText, offer.getOfferToken(), priceM, offerId, skuDetails, itemType, isOwned));
                                            }
                                        }

                                        if (offerItems.size() > 0) {
                                            items.add(new PurchaseItem(3, skuDetails.getTitle(), skuDetails.getDescription()));
                                            items.addAll(offerItems);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // UI changes are posted with runOnUiThread so they run on the main thread,
                    // whichever thread delivers the billing result.
                    if (callback != null) runOnUiThread(callback);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError(billingResult.getResponseCode());
                        }
                    });
                }
            }
        });
    }

    /**
     * Switches the screen to its error state and picks a message from the raw Billing Library
     * response code. Codes without their own case, including 0 (OK, reached when the detail list
     * is empty), fall back to the default message.
     */
    private void showError(int billingResponseCode){
        showErrorState();

        switch (billingResponseCode) {
            // -2 is feature not supported, -1 is service disconnected, 2 is service unavailable, 3
            // is billing unavailable, 6 is a general error and 12 is a network error. Both 2 and
            // 12 show the no-internet text.
            case -2:
                errorText.setText(getText(R.string.purchase_listError_noSupport));
                break;
            case -1:
                errorText.setText(getText(R.string.purchase_listError_playDisconnected));
                break;
            case 0:
            default:
                errorText.setText(getText(R.string.purchase_listError_default));
                break;
            case 2:
                errorText.setText(getText(R.string.purchase_listError_noInternet));
                break;
            case 3:
                errorText.setText(getText(R.string.purchase_listError_noBilling));
                break;
            case 6:
                errorText.setText(getText(R.string.purchase_listError_fatal));
                break;
            case 12:
                errorText.setText(getText(R.string.purchase_listError_noInternet));
                break;
        }
    }

    /**
     * Builds a fresh row list on every refresh, so rows from an earlier load are replaced rather
     * than appended to.
     */
    private void loadSubscriptions() {
        final List items = new ArrayList();

        // If either feature check fails, the query is skipped and the not-supported message is
        // shown.
        if (!billing.isFeatureSupported("subscriptions")
                || !billing.isFeatureSupported("fff")) {
            showError(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED);
            return;
        }

        queryProducts(items, ProductIds.subscriptionIds, "subs", new Runnable() {
            @Override
            public void run() {
                // A successful query always adds the readme and header rows, so the list is shown
                // even when no product produced an offer.
                if (items.size() > 1) {
                    // The adapter, spacing decoration and layout manager are attached only on the
                    // first successful load. A later refresh would otherwise stack another
                    // decoration and double the bottom spacing.
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                        recyclerView.addItemDecoration(new SpacingDecoration());
                        recyclerView.setLayoutManager(new LinearLayoutManager(context));
                    }

                    adapter.setItems(items);
                    showList();
                }
            }
        });
    }

    /**
     * Loads only when both readiness flags are set. Called from onCreate and from each purchase
     * update, so a new purchase list rebuilds the rows.
     */
    public void refreshIfReady() {
        if (viewCreated && purchasesLoaded && recyclerView != null) {
            showLoading();
            loadSubscriptions();
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull List purchases) {
        super.onPurchasesUpdated(purchases);

        // Stored before refreshIfReady runs because queryProducts reads this list to mark owned
        // products.
        this.purchases = purchases;
        this.purchasesLoaded = true;

        refreshIfReady();
    }

    /**
     * The three helpers each keep exactly one of the list, the spinner and the error text visible.
     */
    private void showErrorState(){ recyclerView.setVisibility(View.GONE); progressBar.setVisibility(View.GONE); errorText.setVisibility(View.VISIBLE); }
    private void showList(){ recyclerView.setVisibility(View.VISIBLE); progressBar.setVisibility(View.GONE); errorText.setVisibility(View.GONE); }
    private void showLoading(){ recyclerView.setVisibility(View.GONE); progressBar.setVisibility(View.VISIBLE); errorText.setVisibility(View.GONE); }

    /**
     * Logs the call, then starts the activity. It does nothing when the intent is null.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context p0, Intent p1) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (p1 == null) {
            return;
        }
        p0.startActivity(p1);
    }

    /**
     * Holds one row view and forwards clicks on its buy button, if the layout has one, as the
     * row's adapter position.
     */
    public static final class PurchaseViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        OnBuyListener onBuyListener;

        public PurchaseViewHolder(View item, final OnBuyListener onBuyListener) {
            super(item);

            this.onBuyListener = onBuyListener;
            itemView = item;

            AppCompatButton button = itemView.findViewById(R.id.btn_purchaseItemBuy);

            if (button != null) {
                button
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The position is read at click time rather than at binding, so it
                                // stays correct after the rows shift.
                                onBuyListener.onBuy(getBindingAdapterPosition());
                            }
                        });
            }
        }

        public interface OnBuyListener{
            void onBuy(int position);
        }

        public AppCompatButton getBuyButton(){
            return itemView.findViewById(R.id.btn_purchaseItemBuy);
        }
    }

    /**
     * Adapts the row list to three layouts by item type and acts as the click listener for every
     * holder it creates.
     */
    public class PurchaseAdapter extends RecyclerView.Adapter<PurchaseViewHolder> implements PurchaseViewHolder.OnBuyListener {

        private List items;

        @Override
        public PurchaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item;
            // Type 0 uses the header layout and type 2 the readme layout. Types 1, 3 and 4 share
            // the product card layout, which contains the title, description, offer text and buy
            // button.
            if (viewType == 0) {
                item = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_purchase_header, parent, false);
            } else if (viewType == 2) {
                item = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_purchase_readme, parent, false);
            } else {
                item = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_purchase, parent, false);
            }
            return new PurchaseViewHolder(item, this);
        }

        @Override
        public void onBindViewHolder(PurchaseViewHolder purchaseViewHolder, int i) {
            bindItem(purchaseViewHolder, i);
        }

        /**
         * Replaces the whole list and redraws everything, because each load builds a new list from
         * scratch.
         */
        void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        private PurchaseItem getItem(int i) {
            if (items == null) {
                return null;
            }
            return (PurchaseItem) items.get(i);
        }

        @Override
        public int getItemViewType(int position) {
            return items == null ? 0 : ((PurchaseItem) items.get(position)).getType();
        }

        /**
         * Fills the shared card layout from the item. A null title, description or offer hides its
         * text view. Readme rows need no binding and return early.
         */
        public void bindItem(PurchaseViewHolder purchaseViewHolder, int i) {
            final PurchaseItem item = getItem(i);

            if (item == null) {
                return;
            } else if (item.getType() == 2) {
                return;
            }

            TextView textView;

            textView = purchaseViewHolder.itemView.findViewById(R.id.tV_purchaseItemTitle);
            if (textView != null) {
                if (item.title == null) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setText(item.title);
                }
            }

            textView = purchaseViewHolder.itemView.findViewById(R.id.tV_purchaseItemDescription);
            if (textView != null) {
                if (item.description == null) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setText(item.description);
                }
            }

            textView = purchaseViewHolder.itemView.findViewById(R.id.tV_purchaseItemOffer);
            if (textView != null) {
                if (item.offer == null) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setText(item.offer);

                    // Without a visible title or description the offer text moves to the top edge
                    if (purchaseViewHolder.itemView.findViewById(R.id.tV_purchaseItemTitle) == null || item.title == null) {
                        if (purchaseViewHolder.itemView.findViewById(R.id.tV_purchaseItemDescription) == null || item.description == null) {
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();

                            layoutParams.setMargins(layoutParams.leftMargin, 0, layoutParams.rightMargin, layoutParams.bottomMargin);

                            textView.setLayoutParams(layoutParams);
                        }
                    }
                }
            }

            // Product heading rows show only the title and description above their offers, so the
            // buy button is hidden.
            if (item.getType() == 3) {
                purchaseViewHolder.getBuyButton().setVisibility(View.GONE);
            }

            // Owned rows and offer rows with details get an enabled button. The label reads manage
            // or buy depending on the row's isSubscription flag.
            if ((item.getType() == 1 || item.getType() == 4) && item.getDetails() != null) {
                purchaseViewHolder.getBuyButton().setEnabled(true);

                if (item.isSubscription) {
                    purchaseViewHolder.getBuyButton().setText(R.string.btn_purchaseSubsManage);
                } else {
                    purchaseViewHolder.getBuyButton().setText(R.string.btn_purchaseItemBuy);
                }
            }

            // Offer cards get a 1 dp top margin, converted to pixels by display density, so offers
            // sit close under their heading. For example, density 2.75 gives 2.75, which the int
            // cast truncates to 2 px.
            if (item.getType() == 4) {
                CardView card = purchaseViewHolder.itemView.findViewById(R.id.cV_purchaseItemCard);
                if (card != null) {
                    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) card.getLayoutParams();
                    margins.setMargins(margins.leftMargin, margin, margins.rightMargin, margins.bottomMargin);
                    card.setLayoutParams(margins);
                }
            }
        }

        @Override
        public void onBuy(final int position) {
            PurchaseItem item = getItem(position);

            if (item != null && (item.getType() == 1 || item.getType() == 4)) {
                ProductDetails skuDetails = item.getDetails();

                if (skuDetails != null) {
                    if (item.isSubscription) {
                        analytics.logSelectContent(AppLogger.AnalyticsValues.contentType, UiStrings.manageSubscriptionsTitle, UiStrings.manageSubscriptionsButtonId);

                        // The inner catch shows a toast when no activity can open the store link.
                        // The outer catch only logs other failures, such as an error while
                        // building the intent.
                        try {
                            try {
                                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, RateAppManager.buildStoreIntent(context, "https://play.google.com/store/account/subscriptions?sku=" + skuDetails.getProductId() + "&package="));
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(context, R.string.purchase_listManage_notFound, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            analytics.logException(e);
                        }
                    } else {
                        // Rows without an offer token are ignored, so an owned row never starts a
                        // purchase.
                        if (item.purchaseOfferId != null) {
                            // Micros are millionths of the currency unit, for example 4990000 /
                            // 1e6 = 4.99. A zero price stays 0, and a missing currency is sent as
                            // an empty string.
                            Double price = (item.priceMicros == 0) ? 0 : item.priceMicros / 1.0e6d;
                            analytics.logBeginCheckout(skuDetails.getProductType(), skuDetails.getTitle(), skuDetails.getProductId(), price, (item.priceCurrency == null) ? "" : item.priceCurrency);
                            billing.launchPurchaseFlow(skuDetails, item.purchaseOfferId);
                        }
                    }
                }
            }
        }
    }

    // Item types: 0 header, 1 owned product, 2 readme, 3 product heading, 4 subscription offer
    public class PurchaseItem {
        String title = null;
        String description = null;
        String offer = null;
        String purchaseOfferId = null;
        long priceMicros = 0;
        String priceCurrency = null;
        private ProductDetails details = null;
        private int type;
        private String offerToken;
        private boolean isSubscription = false;

        public PurchaseItem(int type) {
            this.type = type;
        }

        public PurchaseItem(int type, String title) {
            this.type = type;
            this.title = title;
        }

        public PurchaseItem(int type, String title, String description) {
            this.type = type;
            this.title = title;
            this.description = description;
        }

        public PurchaseItem(int type, String title, String description, ProductDetails details, String offerToken, boolean isSubscription) {
            this.type = type;
            this.title = title;
            this.description = description;
            this.details = details;
            this.offerToken = offerToken;
            this.isSubscription = isSubscription;
        }

        public PurchaseItem(int type, String title, String description, String offer, String purchaseOfferId, long priceMicros, String priceCurrency, ProductDetails details, String offerToken, boolean isSubscription) {
            this.type = type;
            this.title = title;
            this.description = description;
            this.offer = offer;
            this.purchaseOfferId = purchaseOfferId;
            this.priceMicros = priceMicros;
            this.priceCurrency = priceCurrency;
            this.details = details;
            this.offerToken = offerToken;
            this.isSubscription = isSubscription;
        }

        public ProductDetails getDetails() {
            return details;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Adds the card padding below the last row only, so the final card does not touch the bottom
     * of the list.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            RecyclerView.Adapter adapter = parent.getAdapter();

            // Compared against the adapter's current item count, so the padding moves to whichever
            // row is last after a refresh.
            if (adapter != null && position == (adapter.getItemCount() - 1)) {
                outRect.bottom = (int) getResources().getDimension(R.dimen.card_single_padding);
            }
        }
    }
}
