/*
 * Sets up the process: MultiDex is installed in attachBaseContext, then onCreate initialises
 * Fresco, billing, AppSettings and Crashlytics through Fabric, and ends with a one-off debug
 * report. initBilling connects a billing client whose update callback and restore query both pass
 * each returned item to grantPurchase, which matches the "premium" and "premium_campaign" ids,
 * records them through AppSettings, logs an Answers purchase event and calls notifyListeners. The
 * price query reports to the single listener set by setListener, while grants go to the keyed
 * listeners map. reportDebugInfo runs after Fabric.with because it logs through Answers.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.core.VoidCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.fabric.sdk.android.Fabric;

public class KujiApplication
        extends Application {

    /**
     * Single callback told when a price for either id arrives; each setListener call replaces it.
     */
    private VoidCallback listener;

    /**
     * Keyed callbacks run on every granted purchase; adding under an existing key replaces the old
     * callback, and HashMap iteration gives no particular order.
     */
    private Map<String, VoidCallback> listeners = new HashMap<>();

    public com.android.billingclient.api.b_2 billingClient;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext so the secondary dex files are loaded before onCreate
        // touches classes they hold.
        MultiDex.install(this);
    }

    public void setListener(VoidCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        initBilling();
        AppSettings.init(getApplicationContext());
        AppSettings.countStart();
        AppSettings.recordFirstStart(getApplicationContext());
        Fabric.with(getApplicationContext(), new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());
        setupAnalytics();
        reportDebugInfo();
    }

    private void setupAnalytics() {
    }

    private void initBilling() {
        // Items delivered to this update callback are granted non-silently, so the success toast
        // shows; a non-zero code or null list grants nothing.
        billingClient = com.android.billingclient.api.b_2.a(getApplicationContext())
                .a(new com.android.billingclient.api.i() {
                    @Override
                    public void a(int responseCode, List<com.android.billingclient.api.g> list) {
                        if (responseCode ==  0) {
                            if (list != null) {
                                for (com.android.billingclient.api.g purchase : list) {
                                    grantPurchase(purchase, false);
                                }
                            }
                        }
                    }
                }).a();

        // Only the int overload does work, and only for code 0; every other code leaves prices
        // unset and nothing restored.
        billingClient.a(new com.android.billingclient.api.d() {
            @Override
            public void a() {
            }

            @Override
            public void a(int responseCode) {
                if (responseCode == 0) {
                    // The billing client is ready. You can query purchases here.

                    List<String> skuList = new ArrayList<>();
                    skuList.add("premium");
                    skuList.add("premium_campaign");
                    k.a_2 params = k.c();
                    params.a(skuList).a("inapp");

                    // Restore purchases
                    billingClient.a("inapp", new com.android.billingclient.api.h() {
                        @Override
                        public void a(int responseCode, List<com.android.billingclient.api.g> list) {
                            if (responseCode ==  0) {
                                if (list!= null) {
                                    for (com.android.billingclient.api.g purchase : list) {
                                        grantPurchase(purchase, true);
                                    }
                                }
                            }
                        }
                    });

                    // Check for prices
                    billingClient.a(params.a(), new l() {
                        @Override
                        public void a(int i, List<j> list) {
                            // Each entry's a() value is compared against both ids, so the listener
                            // can fire twice, once per matching entry; entries with other ids are
                            // skipped.
                            if (i == 0) {
                                if (list != null) {
                                    for (j sku : list) {
                                        String skuType = sku.a();
                                        String price = sku.b();
                                        long priceMicros = sku.c();

                                        if ("premium".equals(skuType)) {
                                            // Premium values go to the a overloads and campaign
                                            // values to the b overloads, both the display string
                                            // and the micro amount.
                                            AppSettings.a(price);
                                            AppSettings.a(priceMicros);
                                            if (listener != null) {
                                                listener.onDone();
                                            }
                                        }

                                        if ("premium_campaign".equals(skuType)) {
                                            AppSettings.b(price);
                                            AppSettings.b(priceMicros);
                                            if (listener != null) {
                                                listener.onDone();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The two checks are independent and match on purchase.a(); a null purchase or any other id
     * changes nothing. silent suppresses only the toast, never the AppSettings call, the Answers
     * event or the listener notification.
     */
    private void grantPurchase(com.android.billingclient.api.g purchase, Boolean silent) {
        Context context = getApplicationContext();
        if (purchase != null && "premium".equals(purchase.a())) {
            AppSettings.d(true);
            if (context != null && !silent)
                Toast.makeText(context, R.string.purchase_success, Toast.LENGTH_LONG).show();
            Answers.getInstance().logPurchase(new PurchaseEvent()
                    .putItemName("Express")
                    .putItemType("in-app product")
                    .putItemId("premium")
                    .putSuccess(true));
            notifyListeners();
        }
        if (purchase != null && "premium_campaign".equals(purchase.a())) {
            AppSettings.k(true);
            if (context != null && !silent)
                Toast.makeText(context, R.string.purchase_success, Toast.LENGTH_LONG).show();
            Answers.getInstance().logPurchase(new PurchaseEvent()
                    .putItemName("Campaign")
                    .putItemType("in-app product")
                    .putItemId("premium_campaign")
                    .putSuccess(true));
            notifyListeners();
        }
    }

    public void addListener(String key, VoidCallback listener) {
        listeners.put(key, listener);
    }

    public void removeListener(String key) {
        listeners.remove(key);
    }

    /**
     * Walks the live entry set, so a callback must not add or remove keys while this loop runs.
     */
    public void notifyListeners() {
        for (Map.Entry<String, VoidCallback> entry : listeners.entrySet()) {
            entry.getValue().onDone();
        }
    }

    /**
     * True only when the recorded installer is one of the two listed package names; a null
     * installer, as with a sideloaded install, gives false.
     */
    public static boolean isInstalledFromStore(Context context) {
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer != null && validInstallers.contains(installer);
    }

    private void reportDebugInfo() {
        // Runs only for installs not from the store and only until the sent flag is set after the
        // event is logged, so it normally happens once.
        if (!isInstalledFromStore(getApplicationContext()) && !AppSettings.isDebugInfoSent()) {
            String debugData;
            String appVersion = "";
            String country = "";

            PackageInfo pInfo = null;
            // Any failure here leaves appVersion and country as empty strings, and the event is
            // still sent. From Android N the first locale in the list supplies the country;
            // earlier versions use the single locale field.
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = pInfo.versionName;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    country = getResources().getConfiguration().getLocales().get(0).getCountry();
                } else {
                    country = getResources().getConfiguration().locale.getCountry();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Gathers kernel version with build incremental, API level, device, and model with
            // product into one multi-line string sent as the Device attribute.
            debugData = "Debug-information:\n"
                    + " OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")\n"
                    + " OS API Level: " + Build.VERSION.SDK_INT + "\n"
                    + " Device: " + Build.DEVICE + "\n"
                    + " Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ") \n";

            Answers.getInstance().logCustom(new CustomEvent("Sparrow")
                    .putCustomAttribute("appVersion", appVersion)
                    .putCustomAttribute("Device", debugData)
                    .putCustomAttribute("Country", country)
            );

            Log.d("SentFabricCustomEvent", "True");
            AppSettings.setDebugInfoSent();
        }
    }
}
