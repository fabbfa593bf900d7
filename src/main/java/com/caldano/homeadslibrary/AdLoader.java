package com.caldano.homeadslibrary;

import android.content.Context;
import android.content.pm.PackageManager;

import com.caldano.homeadslibrary.ads.AdData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Loads a cross-promotion ad from Remote Config's app_1_, app_2_, ... keys and hands it to the
 * listener once the fetch has completed.
 */
public class AdLoader {

    public interface AdListener {
        void onAdLoaded(AdData adData);
    }

    private final Context context;
    private final AdListener listener;

    public AdLoader(Context context, AdListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void load() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    remoteConfig.activateFetched();
                }
                listener.onAdLoaded(nextAd(remoteConfig));
            }
        });
    }

    /**
     * The first ad whose app is not installed here; when every configured ad's app is, the first
     * unconfigured slot (empty title), which the banner does not show.
     */
    private AdData nextAd(FirebaseRemoteConfig remoteConfig) {
        for (int index = 1; ; index++) {
            AdData ad = new AdData(remoteConfig, index);
            if (ad.getTitle().isEmpty() || !isInstalled(ad.getPkg())) {
                return ad;
            }
        }
    }

    private boolean isInstalled(String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
