/*
 * Callback receiving a LoadableAd's load success or its AdErrorCode.
 */
package ads.controller;

public interface AdLoadListener {
	public void onFiveAdLoad(LoadableAd ad);
	public void onFiveAdLoadError(LoadableAd ad, AdErrorCode error);
}
