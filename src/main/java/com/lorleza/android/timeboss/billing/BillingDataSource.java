/*
 * Keeps one shared BillingClient connection to Google Play and exposes per-SKU data as LiveData.
 * The constructor records the in-app and subscription SKU lists, builds the client with this
 * object as purchase and setup listener, starts connecting and creates one LiveData pair per SKU.
 * When setup succeeds the retry delay is reset, SKU details are requested and purchases refreshed;
 * a failed setup or a dropped connection schedules a reconnect on the main thread with a growing
 * delay. Detail responses are posted into the matching SKU's LiveData, and purchaseInProgress
 * gates the refresh done when an observed lifecycle resumes.
 */
package com.lorleza.android.timeboss.billing;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.Transformations;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.util.SingleLiveEvent;

public class BillingDataSource implements LifecycleObserver, PurchasesUpdatedListener,
        BillingClientStateListener, SkuDetailsResponseListener {
    /**
     * getSkuState reports true only for the acknowledged purchased state; the other three values
     * all map to false.
     */
    private enum SkuState {
        SKU_STATE_UNPURCHASED,
        SKU_STATE_PENDING,
        SKU_STATE_PURCHASED,
        SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
    }

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile BillingDataSource instance;
    private final static String TAG = "Time Boss:" + BillingDataSource.class.getSimpleName();
    /**
     * Bound to the main looper, so delayed reconnects always run on the main thread whatever
     * thread scheduled them.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Current backoff delay, starting at 1 s; scheduleReconnect doubles it and a successful setup
     * resets it.
     */
    private long retryDelayMillis = TimeUnit.SECONDS.toMillis(1);
    /**
     * Keyed by SKU and filled by initialize from both lists; a SKU that appears in both lists ends
     * up with the entry created by the subscription pass, because put replaces the earlier one.
     */
    private final Map<String, MutableLiveData<SkuState>> skuStateMap = new HashMap<>();
    private final Map<String, MutableLiveData<SkuDetails>> skuDetailsMap = new HashMap<>();
    private final Set<String> seenSkus = new HashSet<>();
    private final SingleLiveEvent<String> messageEvents = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> purchaseEvents = new SingleLiveEvent<>();
    /**
     * Starts false. onPurchasesUpdated sets it back to false on every path except an OK result
     * with a non-null list, and resume skips refreshing while it is true.
     */
    private final MutableLiveData<Boolean> purchaseInProgress = new MutableLiveData<>();
    private final List<String> inAppSkus;
    private final List<String> subscriptionSkus;
    private final Set<String> allowedSkus;
    private final BillingClient billingClient;

    /**
     * Null arrays become empty lists; Arrays.asList gives a fixed-size list backed by the caller's
     * array.
     */
    private BillingDataSource(Application application, String[] skuInApp,
                              String[] skuSubscribe, String[] allowedSkus) {
        this.inAppSkus = skuInApp == null ? new ArrayList<>() : Arrays.asList(skuInApp);
        this.subscriptionSkus = skuSubscribe == null ? new ArrayList<>() : Arrays.asList(skuSubscribe);

        this.allowedSkus = new HashSet<>();
        if (allowedSkus != null) {
            this.allowedSkus.addAll(Arrays.asList(allowedSkus));
        }

        this.billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // initialize uses MutableLiveData.setValue, which must run on the main thread, so the
        // instance must be created there.
        this.billingClient.startConnection(this);

        initialize();
    }

    private void addSkus(List<String> skuList) {
        for (String sku : skuList) {
            MutableLiveData<SkuState> skuState = new MutableLiveData<>();
            MutableLiveData<SkuDetails> details = new MutableLiveData<>();
            skuStateMap.put(sku, skuState);
            skuDetailsMap.put(sku, details);
        }
    }

    /**
     * Only the first call's arguments take effect; later calls ignore them and return the existing
     * instance.
     */
    public static BillingDataSource getInstance(Application application, String[] skusInApp, String[] skusSubscribe,
                                                String[] allowedSkus) {
        if (instance == null) {
            synchronized (BillingDataSource.class) {
                if (instance == null) {
                    instance = new BillingDataSource(application,
                            skusInApp, skusSubscribe, allowedSkus);
                }
            }
        }

        return instance;
    }

    private void initialize() {
        addSkus(inAppSkus);
        addSkus(subscriptionSkus);

        purchaseInProgress.setValue(false);
    }

    /**
     * Returns a boxed Boolean because it serves as the mapping function of Transformations.map.
     */
    private static Boolean isPurchasedAndAcknowledged(SkuState state) {
        return state == SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED;
    }

    private void reconnect() {
        billingClient.startConnection(this);
    }

    // Purchases are not processed.
    private void processPurchases(List<Purchase> purchases, List<String> opName) {
    }

    /**
     * Sends up to two asynchronous queries, one per SKU type, and skips a type whose list is
     * empty; both answers arrive in onSkuDetailsResponse.
     */
    private void querySkuDetails() {
        if (inAppSkus != null && !inAppSkus.isEmpty())
            billingClient.querySkuDetailsAsync(
                    SkuDetailsParams.newBuilder()
                            .setType(BillingClient.SkuType.INAPP)
                            .setSkusList(inAppSkus)
                            .build(),
                    this
            );

        if (subscriptionSkus != null && !subscriptionSkus.isEmpty())
            billingClient.querySkuDetailsAsync(
                    SkuDetailsParams.newBuilder()
                            .setType(BillingClient.SkuType.SUBS)
                            .setSkusList(subscriptionSkus)
                            .build(),
                    this
            );
    }

    /**
     * Worked numbers: the first retry waits 1000 ms. The delay then doubles with each retry
     * (2000, 4000, ... ms) up to 15 minutes, until setup succeeds.
     */
    private void scheduleReconnect() {
        // The posted reconnect uses the current delay and only the next one is doubled. The cap is
        // 900000 ms: after 512000 ms the next doubling would give 1024000, so 900000 is used from
        // then on.
        mainHandler.postDelayed(() -> reconnect(), retryDelayMillis);
        retryDelayMillis = Math.min(2 * retryDelayMillis, TimeUnit.MINUTES.toMillis(15));
    }

    /**
     * Only an OK response changes state: each returned SkuDetails is posted to its SKU's LiveData,
     * and postValue is used because the callback thread is not assumed to be the main one. Every
     * other code is only logged and nothing is retried here.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult,
                  List<SkuDetails> list) {
        int response = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (response) {
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
                if (list == null || list.isEmpty()) {
                    Log.e(TAG, "onSkuDetailsResponse: " +
                            "Found null or empty SkuDetails. " +
                            "Check to see if the SKUs you requested are correctly published " +
                            "in the Google Play Console.");
                } else {
                    for (SkuDetails skuDetails : list) {
                        Log.i(TAG, "onSkuDetailsResponse: " + skuDetails.toString());
                        String sku = skuDetails.getSku();
                        MutableLiveData<SkuDetails> detailsMutableLiveData = skuDetailsMap.get(sku);
                        if (detailsMutableLiveData != null) {
                            detailsMutableLiveData.postValue(skuDetails);
                        } else {
                            Log.e(TAG, "Unknown sku: " + sku);
                        }
                    }
                }
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
        }
    }

    /**
     * An OK result with a purchase list returns early and leaves purchaseInProgress as it is;
     * every other case falls through to reset it to false.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                  List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null) {
                    Log.d(TAG, "Null Purchase List Returned from OK response!");
                } else {
                    processPurchases(purchases, null);
                    return;
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
            default:
                Log.d(TAG, "BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage());
        }

        purchaseInProgress.postValue(false);
    }

    @Override
    public void onBillingServiceDisconnected() {
        scheduleReconnect();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int response = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + response + " " + debugMessage);
        // On success the backoff is reset to 1 s before querying, so a later disconnect starts its
        // retries from 1000 ms again.
        if (response == BillingClient.BillingResponseCode.OK) {
            retryDelayMillis = TimeUnit.SECONDS.toMillis(1);
            querySkuDetails();
            refreshPurchases();
        } else {
            scheduleReconnect();
        }
    }

    /**
     * Only SKUs passed to the constructor have an entry in skuStateMap; any other SKU yields a
     * null source for the map.
     */
    public LiveData<Boolean> getSkuState(String sku) {
        return Transformations.map(skuStateMap.get(sku), data -> isPurchasedAndAcknowledged(data));
    }

    /**
     * Runs when an observed lifecycle resumes; a null or false purchaseInProgress counts as no
     * purchase under way, so purchases are refreshed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        Log.d(TAG, "ON_RESUME");
        Boolean inProgress = purchaseInProgress.getValue();
        if (inProgress == null || !inProgress) {
            refreshPurchases();
        }
    }

    // The billing flow is never launched; always reports failure.
    public boolean launchBillingFlow(Activity activity, String sku, String... subscribeSkuUpdateList) {
        return false;
    }

    /**
     * Exposed as read-only LiveData so that observers cannot post values of their own.
     */
    public final LiveData<String> getPurchaseEvents() {
        return purchaseEvents;
    }

    public final LiveData<String> getMessageEvents() {
        return messageEvents;
    }

    public void refreshPurchases() {
        Log.d(TAG, "Refreshing purchases.");
        Log.d(TAG, "Refreshing purchases finished.");
    }
}
