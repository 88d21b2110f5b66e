/*
 * Base activity that ties one optional ad view to the activity lifecycle. Subclasses call
 * initAdView once their content view is set, so the lookup can find the view, and it loads an ad
 * at once. Pause, resume and destroy are then forwarded to that view, and each step is skipped
 * when no view was found.
 */
package app.ads;

import androidx.appcompat.app.AppCompatActivity;

import app.resources.ViewIds;

import com.norrifen.ads.add.CustomAdView;

public abstract class AdActivity extends AppCompatActivity {
    private CustomAdView adView;

    protected final void initAdView() {
        adView = findViewById(ViewIds.adView);
        if (adView != null) {
            adView.loadAd();
        }
    }

    protected void pauseAds() {
        CustomAdView view = adView;
        if (view != null) {
            view.onPause();
        }
    }

    protected void resumeAds() {
        CustomAdView view = adView;
        if (view != null) {
            view.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        CustomAdView view = adView;
        if (view != null) {
            view.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeAds();
    }
}
