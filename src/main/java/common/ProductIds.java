package common;

import java.util.Arrays;
import java.util.List;

/**
 * Product ids of the store's subscriptions. Owning any of them is premium.
 */
public abstract class ProductIds {
    /**
     * Fixed-size list; ownsSubscription matches purchase product ids against it exactly.
     */
    public static List<String> subscriptionIds = Arrays.asList("premium_monthly", "premium_yearly");
}
