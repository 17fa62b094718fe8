/*
 * Adapts a Google Mobile Ads InterstitialAd to the SDK's full-screen listener. init creates the ad
 * for a non-blank unit id and attaches one lazily built AdListener, load requests an ad,
 * optionally with a non-personalized flag, and play shows it. Loading and ready states come
 * straight from the wrapped ad. Each AdListener callback reads fullScreenListener at call time, so
 * setListener may come before or after init, and events with no listener set are dropped. Before a
 * successful init, and after destroy, load, play and the state queries do nothing or return false.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import text.StringNumberUtil;

/**
 * Wraps AdMob's InterstitialAd and forwards its events to an AdMobLowerFullScreenListener.
 */
public final class AdMobLowerInterstitial
{
    /**
     * Null until init succeeds and again after destroy; every method checks it before use.
     */
    private InterstitialAd interstitialAd;
    /**
     * Built once by getAdListener and reused, so repeated init calls attach the same object.
     */
    private AdListener adListener;
    private AdMobLowerFullScreenListener fullScreenListener;

    public final void destroy()
    {
        // The ad itself is not stopped; its listener stays attached but finds fullScreenListener
        // null, so later events are ignored.
        interstitialAd = null;
        adListener = null;
        fullScreenListener = null;
    }

    public final void init(Activity activity, String adUnitId)
    {
        // A null or blank id or a null activity leaves any earlier ad in place rather than
        // clearing it.
        if (activity != null
                && adUnitId != null
                && !StringNumberUtil.isBlank(adUnitId))
        {
            InterstitialAd interstitialAd = new InterstitialAd(activity);
            this.interstitialAd = interstitialAd;
            interstitialAd.setAdUnitId(adUnitId);
            interstitialAd.setAdListener(getAdListener());
        }
    }

    public final boolean isLoading()
    {
        // Reading the field once means the null check and the call use the same object even if
        // destroy runs in between.
        InterstitialAd interstitialAd = this.interstitialAd;

        return (interstitialAd != null
                && interstitialAd.isLoading());
    }

    public final boolean isPrepared()
    {
        InterstitialAd interstitialAd = this.interstitialAd;

        return (interstitialAd != null
                && interstitialAd.isLoaded());
    }

    @SuppressLint("MissingPermission")
    public final void load(Boolean nonPersonalization)
    {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // null sends no extras, so the request carries no npa setting; true puts npa=1 and false
        // npa=0 in the AdMobAdapter extras bundle.
        if (nonPersonalization != null)
        {
            Bundle extras = new Bundle();
            extras.putString(
                    "npa",
                    (nonPersonalization
                            ? "1"
                            : "0"));
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        InterstitialAd interstitialAd = this.interstitialAd;
        // The request is built even when no ad exists, and is then discarded.
        if (interstitialAd != null)
        {
            interstitialAd.loadAd(adRequestBuilder.build());
        }
    }

    public final void play()
    {
        InterstitialAd interstitialAd = this.interstitialAd;
        if (interstitialAd != null)
        {
            // No readiness check is made here; isPrepared reports whether a loaded ad is available
            // to show.
            interstitialAd.show();
        }
    }

    public final void setListener(AdMobLowerFullScreenListener fullScreenListener)
    {
        this.fullScreenListener = fullScreenListener;
    }

    private AdListener getAdListener()
    {
        if (adListener == null)
        {
            // Maps AdMob events to the listener: loaded to onPrepareSuccess, failed to
            // onPrepareFailure with AdMob's code, opened to onStartPlaying, clicked to
            // onAdClicked, closed to finish then close; impressions are ignored.
            adListener = new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    AdMobLowerFullScreenListener fullScreenListener = AdMobLowerInterstitial.this.fullScreenListener;

                    if (fullScreenListener != null)
                    {
                        fullScreenListener.onPrepareSuccess();
                    }
                }

                public void onAdFailedToLoad(int errorCode)
                {
                    AdMobLowerFullScreenListener fullScreenListener = AdMobLowerInterstitial.this.fullScreenListener;

                    if (fullScreenListener != null)
                    {
                        fullScreenListener.onPrepareFailure(errorCode);
                    }
                }

                @Override
                public void onAdImpression()
                {
                }

                @Override
                public void onAdOpened()
                {
                    AdMobLowerFullScreenListener fullScreenListener = AdMobLowerInterstitial.this.fullScreenListener;

                    if (fullScreenListener != null)
                    {
                        fullScreenListener.onStartPlaying();
                    }
                }

                @Override
                public void onAdClosed()
                {
                    AdMobLowerFullScreenListener fullScreenListener = AdMobLowerInterstitial.this.fullScreenListener;

                    if (fullScreenListener != null)
                    {
                        fullScreenListener.onFinishPlaying();
                    }

                    // Re-read so that if onFinishPlaying cleared the listener, through destroy or
                    // setListener(null), onAdClose is skipped.
                    fullScreenListener = AdMobLowerInterstitial.this.fullScreenListener;

                    if (fullScreenListener != null)
                    {
                        fullScreenListener.onAdClose();
                    }
                }

                @Override
                public void onAdClicked()
                {
                    AdMobLowerFullScreenListener fullScreenListener = AdMobLowerInterstitial.this.fullScreenListener;

                    if (fullScreenListener != null)
                    {
                        fullScreenListener.onAdClicked();
                    }
                }
            };
        }

        return this.adListener;
    }
}
