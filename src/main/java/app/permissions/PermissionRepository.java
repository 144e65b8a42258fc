package app.permissions;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;

import com.lorleza.android.timeboss.billing.BillingDataSource;

/**
 * Single shared access to the subscription state. It wraps BillingDataSource, which is set up
 * once for the subscription SKU "gold_yearly2". Without a store the state never becomes
 * purchased, so observers see nothing that unlocks anything.
 */
public class PermissionRepository {
    private static final String[] SUBSCRIPTION_SKUS = new String[] {"gold_yearly2"};

    private static volatile PermissionRepository instance;

    private final BillingDataSource billingDataSource;

    private PermissionRepository(Application application) {
        billingDataSource = BillingDataSource.getInstance(application, null, SUBSCRIPTION_SKUS, SUBSCRIPTION_SKUS);
    }

    public static PermissionRepository getInstance(Application application) {
        if (instance == null) {
            synchronized (PermissionRepository.class) {
                if (instance == null) {
                    instance = new PermissionRepository(application);
                }
            }
        }
        return instance;
    }

    /**
     * True only once the subscription is purchased and acknowledged.
     */
    public LiveData<Boolean> observeStatus(String sku) {
        return billingDataSource.getSkuState(sku);
    }

    /**
     * The billing source itself observes the host's lifecycle (it refreshes on resume).
     */
    public LifecycleObserver getAppState() {
        return billingDataSource;
    }

    /**
     * Starts the purchase flow for the SKU; false when it could not be started.
     */
    public boolean checkAccess(Activity activity, String sku) {
        return billingDataSource.launchBillingFlow(activity, sku);
    }
}
