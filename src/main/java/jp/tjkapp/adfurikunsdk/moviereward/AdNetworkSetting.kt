/*
 * Holds the Bundle key names that each ad network's parameters use, and pushes the shared
 * child-directed, families-policy and consent settings from AdfurikunMovieOptions into each
 * network SDK. A null option generally leaves that SDK setting unchanged. In the AdColony, AdMob,
 * AppLovin, IronSource and Vungle setters, a non-null families-policy value also decides
 * child-directed treatment unless isChildDirected is already true. Where a test flag is passed,
 * AdfurikunSdk.isAdNetworkTestMode() forces it on. isCheckParams checks, network by network, that
 * the keys a Bundle must carry hold usable values.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import com.adcolony.sdk.AdColonyAppOptions
import com.amoad.d_2
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.ironsource.mediationsdk.IronSource
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.vungle.warren.Vungle
import jp.maio.sdk.android.MaioAds
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAdNetwork.AdNetwork

/**
 * for child directed
 */
object AdNetworkSetting {

    const val KEY_FROM_ROOT = "from_root"
    const val KEY_API_KEY = "api_key"
    const val KEY_SID = "sid"
    const val KEY_GAME_ID = "game_id"
    const val KEY_PLACEMENT_ID = "placement_id"
    const val KEY_APPLICATION_ID = "application_id"
    const val KEY_APP_ID = "app_id"
    const val KEY_MEDIA_ID = "media_id"
    const val KEY_SPOT_ID = "spot_id"
    const val KEY_PLACEMENT_REFERENCE_ID = "placement_reference_id"
    const val KEY_APP_KEY = "app_key"
    const val KEY_AD_UNIT_ID = "ad_unit_id"
    const val KEY_PACKAGE_NAME = "package_name"
    const val KEY_ZONE_ID = "zone_id"
    const val KEY_SLOT_ID = "slot_id"
    const val KEY_INSTANCE_ID = "instance_id"
    const val KEY_FRAME_ID = "frame_id"
    const val KEY_UNIT_ID = "unit_id"

    const val KEY_APPID = "appid"
    const val KEY_AD_SLOT_ID = "ad_slot_id"
    const val KEY_BANNER_TYPE = "banner_type"
    const val KEY_TAG = "tag"
    const val KEY_AD_SPOT_ID = "adspot_id"

    /**
     * Rejects null, blank text such as "  ", and the literal text "null". Any other non-blank
     * text, such as "abc", passes.
     */
    private fun isValidParam(str: String?): Boolean {
        return str != null && !str.isBlank() && str != "null"
    }

    /**
     * setAdColony
     */
    @JvmStatic
    fun setAdColony(options: AdColonyAppOptions, test: Boolean) {
        // Any Exception is swallowed, which leaves the options only as far as they had been set
        // when it was thrown.
        try {
            AdfurikunMovieOptions.let { value ->
                value.isChildDirected?.let { options.s(AdColonyAppOptions.COPPA, it) }
                // A non-null families value goes to options.n and replaces the COPPA value unless
                // isChildDirected is true. For example, directed=false with policy=true ends with
                // COPPA true.
                value.isGoogleFamiliesPolicy?.let { policy ->
                    options.n(policy)
                    if (value.isChildDirected != true) {
                        options.s(AdColonyAppOptions.COPPA, policy)
                    }
                }
                // A non-null consent passes true and then "1" or "0" for the GDPR key. A null
                // consent touches neither.
                value.hasUserConsent?.let {
                    options.s(AdColonyAppOptions.GDPR, true)
                    options.r(AdColonyAppOptions.GDPR, if (it) "1" else "0")
                }
            }
            // When SDK-wide test mode is on, true is passed whatever test is. The same rule holds
            // in every setter that takes a test flag.
            options.t(if (AdfurikunSdk.isAdNetworkTestMode()) true else test)
        } catch (e: Exception) {
        }
    }

    /**
     * setAdMob
     */
    @JvmStatic
    fun setAdMob() {
        try {
            // Starts from the current global request configuration, so settings not touched here
            // are kept. The result is written back at the end.
            MobileAds.getRequestConfiguration().toBuilder().let { reqCon ->
                AdfurikunMovieOptions.let { value ->
                    value.isChildDirected?.let { is_directed ->
                        reqCon.setTagForChildDirectedTreatment(if (is_directed) {
                            RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                        } else {
                            RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE
                        })
                    } ?: reqCon.setTagForChildDirectedTreatment(
                        RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED
                    )
                    // Traced cases: directed=null with gf=true ends TRUE with rating G;
                    // directed=false with gf=true is overwritten to TRUE; directed=true keeps TRUE
                    // whatever gf is; directed=null with gf=false gives FALSE with rating
                    // UNSPECIFIED.
                    value.isGoogleFamiliesPolicy?.let { is_gf ->
                        if (value.isChildDirected != true) {
                            reqCon.setTagForChildDirectedTreatment(if (is_gf) {
                                RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                            } else {
                                RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE
                            })
                        }
                        (if (is_gf) {
                            RequestConfiguration.MAX_AD_CONTENT_RATING_G
                        } else {
                            RequestConfiguration.MAX_AD_CONTENT_RATING_UNSPECIFIED
                        }).let { rate ->
                            reqCon.setMaxAdContentRating(rate)
                        }
                    } ?: run {
                        // This block runs only when gf is null, because the let above ends in a
                        // builder call and so never yields null. The tag is reset to UNSPECIFIED
                        // only if directed is also null; otherwise the earlier TRUE or FALSE
                        // stays.
                        value.isChildDirected?: run {
                            reqCon.setTagForChildDirectedTreatment(
                                RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
                        }
                        reqCon.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_UNSPECIFIED)
                    }
                }
                // Builder changes take effect only once they are set back on MobileAds here.
                MobileAds.setRequestConfiguration(reqCon.build())
            }
        } catch (e: Exception) {
        }
    }

    /**
     * setAmoAd
     */
    @JvmStatic
    fun setAmoAd(test: Boolean) {
        try {
            // d_2.d().g receives the test flag, forced true in SDK test mode.
            d_2.d().g(if (AdfurikunSdk.isAdNetworkTestMode()) true else test)
        } catch (e: Exception) {
        }
    }

    /**
     * setAppLovin
     */
    @JvmStatic
    fun setAppLovin(context: Context, sdk: AppLovinSdk, test: Boolean) {
        try {
            // Merges the two flags into one age-restricted value. A true directed value wins;
            // otherwise a non-null families value replaces it; if both are null, nothing is set.
            AdfurikunMovieOptions.let { value ->
                var isDirected = value.isChildDirected
                value.isGoogleFamiliesPolicy?.let { isGF ->
                    if (isDirected != true) {
                        isDirected = isGF
                    }
                }
                isDirected?.let { directed ->
                    AppLovinPrivacySettings.setIsAgeRestrictedUser(directed, context)
                }
                value.hasUserConsent?.let {
                    AppLovinPrivacySettings.setHasUserConsent(it, context)
                }
            }
            // The creative debugger and verbose logging both follow the same forced test flag. A
            // null settings object skips both calls.
            sdk.settings?.setCreativeDebuggerEnabled(if (AdfurikunSdk.isAdNetworkTestMode()) true else test)
            sdk.settings?.setVerboseLogging(if (AdfurikunSdk.isAdNetworkTestMode()) true else test)
        } catch (e: Exception) {
        }
    }

    /**
     * setFive
     */
    @JvmStatic
    fun setFive(config: com.five_corp.ad.FiveAdConfig, test: Boolean) {
        try {
            config.isTest = if (AdfurikunSdk.isAdNetworkTestMode()) true else test
        } catch (e: Exception) {
        }
    }

    /**
     * setFyber
     */
    @JvmStatic
    fun setFyber() {
        try {
            // Each flag can only switch a restriction on: a false value calls nothing, so a
            // restriction set by an earlier true value is not undone here.
            AdfurikunMovieOptions.let { value ->
                value.isChildDirected?.let { is_directed ->
                    if (is_directed) {
                        InneractiveAdManager.currentAudienceAppliesToCoppa()
                    }
                }
                value.isGoogleFamiliesPolicy?.let { is_gf ->
                    if (is_gf) {
                        InneractiveAdManager.currentAudienceIsAChild()
                    }
                }
                // Unlike the other two flags, a null consent actively clears any stored GDPR
                // consent data.
                value.hasUserConsent?.let {
                    InneractiveAdManager.setGdprConsent(it)
                } ?: run {
                    InneractiveAdManager.clearGdprConsentData()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * setIronSource
     */
    @JvmStatic
    fun setIronSource() {
        try {
            AdfurikunMovieOptions.let { value ->
                value.isChildDirected?.let {
                    IronSource.setMetaData("is_child_directed", it.toString())
                }
                // A non-null families value sets is_deviceid_optout and also sets
                // is_child_directed unless directed is already true. So directed=false with
                // gf=true ends as "true".
                value.isGoogleFamiliesPolicy?.let { is_gf ->
                    IronSource.setMetaData("is_deviceid_optout", is_gf.toString())
                    if (value.isChildDirected != true) {
                        IronSource.setMetaData("is_child_directed", is_gf.toString())
                    }
                }
                value.hasUserConsent?.let {
                    IronSource.setConsent(it)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * setMaio
     */
    @JvmStatic
    fun setMaio(test: Boolean) {
        try {
            MaioAds.setAdTestMode(if (AdfurikunSdk.isAdNetworkTestMode()) true else test)
        } catch (e: Exception) {
        }
    }

    /**
     * setMintegral
     */
    @JvmStatic
    fun setMintegral(context: Context, sdk: com.mbridge.msdk.MBridgeSDK) {
        try {
            // Only the child-directed and consent values are passed; the families flag is not
            // read. Consent maps true to 1 and false to 0.
            AdfurikunMovieOptions.let { value ->
                value.isChildDirected?.let { is_directed ->
                    sdk.setCoppaStatus(context, is_directed)
                }
                value.hasUserConsent?.let {
                    sdk.setConsentStatus(context, if (it) 1 else 0)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * setPangle
     */
    @JvmStatic
    fun setPangle(config: PAGConfig.Builder, test: Boolean) {
        try {
            // Child-directed and consent are passed as 1 or 0, and a null leaves each unset. The
            // families flag is not read.
            AdfurikunMovieOptions.let { value ->
                value.isChildDirected?.let { is_directed ->
                    config.setChildDirected(if (is_directed) 1 else 0)
                }
                value.hasUserConsent?.let {
                    config.setGDPRConsent(if (it) 1 else 0)
                }
            }
            config.debugLog(if (AdfurikunSdk.isAdNetworkTestMode()) true else test)
        } catch (e: Exception) {
        }
    }

    /**
     * setUnityAds
     */
    @JvmStatic
    fun setUnityAds(context: Context, test: Boolean) {
        try {
            val metaData = MediationMetaData(context)
            // Null flags count as false here, so privacy.mode is always written: "app" when the
            // families flag is true, "none" otherwise.
            AdfurikunMovieOptions.let { value ->
                val is_gf = value.isGoogleFamiliesPolicy ?: false
                if (is_gf) {
                    metaData.set("privacy.mode", "app")
                } else {
                    metaData.set("privacy.mode", "none")
                }
                val is_directed = value.isChildDirected ?: false
                // user.nonbehavioral is true only when directed is true and the families flag is
                // not. For example, directed=true with gf=true writes false.
                if (is_directed && !is_gf) {  // ad_for_child
                    metaData.set("user.nonbehavioral", true)
                } else {
                    metaData.set("user.nonbehavioral", false)
                }
                value.hasUserConsent?.let {
                    metaData.set("gdpr.consent", it)
                }
            }
            // The values set on metaData are stored together by this call.
            metaData.commit()
        } catch (e: NoSuchMethodError) {
        }
        // This call sits outside the try, which catches only NoSuchMethodError, so debug mode is
        // still set after that error. Any other exception from the block above propagates.
        UnityAds.setDebugMode(if (AdfurikunSdk.isAdNetworkTestMode()) true else test)
    }

    /**
     * setVungle
     */
    @JvmStatic
    fun setVungle() {
        try {
            // Uses the same merge as setAppLovin: a true directed value wins, otherwise a non-null
            // families value replaces it, and the result sets the COPPA status.
            AdfurikunMovieOptions.let { value ->
                var isDirected = value.isChildDirected
                value.isGoogleFamiliesPolicy?.let { isGF ->
                    if (isDirected != true) {
                        isDirected = isGF
                    }
                }
                isDirected?.let { directed ->
                    Vungle.updateUserCoppaStatus(directed)
                }
                // True consent maps to OPTED_IN and false to OPTED_OUT, each sent with the fixed
                // string argument shown. A null consent sends nothing.
                value.hasUserConsent?.let {
                    Vungle.updateConsentStatus(if (it) {
                        Vungle.Consent.OPTED_IN
                    } else {
                        Vungle.Consent.OPTED_OUT
                    }, "3.20.0")
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * check whether the specified parameter has no error.
     *
     * @param bundle Parameters needed by AdNetwork
     * @param adNetwork AdNetwork
     * @return true if the parameters are valid, otherwise false.
     */
    fun isCheckParams(bundle: Bundle?, adNetwork: AdNetwork): Boolean {
        // A null bundle skips this block and returns false. An exception while reading also falls
        // through to the final false.
        bundle?. run {
            try {
                // Branches needing one key return its check directly. Branches needing several
                // keys return false as soon as one key is invalid, and otherwise leave the when
                // and reach the true below.
                when (adNetwork) {
                    AdNetwork.ADMOB -> {
                        return isValidParam(getString(KEY_AD_UNIT_ID))
                    }
                    AdNetwork.ADCOLONY -> {
                        // For example, app_id "x" with zone_id "null" fails here, because the
                        // literal "null" is rejected.
                        if (!(isValidParam(getString(KEY_APP_ID))
                                && isValidParam(getString(KEY_ZONE_ID)))
                        ) {
                            return false
                        }
                    }
                    AdNetwork.UNITY_ADS -> {
                        if (!(isValidParam(getString(KEY_GAME_ID))
                                && isValidParam(getString(KEY_PLACEMENT_ID)))
                        ) {
                            return false
                        }
                    }
                    AdNetwork.APPLOVIN -> {
                        return isValidParam(getString(KEY_ZONE_ID))
                    }
                    AdNetwork.FIVE -> {
                        if (!(isValidParam(getString(KEY_APP_ID))
                                && isValidParam(getString(KEY_SLOT_ID)))
                        ) {
                            return false
                        }
                    }
                    AdNetwork.MAIO -> {
                        if (!(isValidParam(getString(KEY_MEDIA_ID))
                                && isValidParam(getString(KEY_SPOT_ID)))
                        ) {
                            return false
                        }
                    }
                    AdNetwork.VUNGLE -> {
                        if (!(isValidParam(getString(KEY_APPLICATION_ID))
                                && isValidParam(getString(KEY_PLACEMENT_REFERENCE_ID)))
                        ) {
                            return false
                        }
                    }
                    AdNetwork.IRONSOURCE -> {
                        if (!(isValidParam(getString(KEY_APP_KEY))
                                && isValidParam(getString(KEY_INSTANCE_ID)))
                        ) {
                            return false
                        }
                    }
                    AdNetwork.PANGLE -> {
                        if (!(isValidParam(getString(KEY_APPID))
                                && isValidParam(getString(KEY_AD_SLOT_ID)))
                        ) {
                            return false
                        }
                    }
                    AdNetwork.FYBER -> {
                        // Fyber needs both app_id and placement_id, so a bundle fit for FAN's
                        // single placement_id is not enough.
                        if (!(isValidParam(getString(KEY_APP_ID))
                            && isValidParam(getString(KEY_PLACEMENT_ID)))
                        ) {
                            return false
                        }
                    }
                    AdNetwork.ZUCKS -> {
                        return isValidParam(getString(KEY_FRAME_ID))
                    }
                    AdNetwork.AMOAD -> {
                        return isValidParam(getString(KEY_SID))
                    }
                    AdNetwork.FAN -> {
                        return isValidParam(getString(KEY_PLACEMENT_ID))
                    }
                    AdNetwork.NEND -> {
                        // NEND needs both a valid api_key and a numeric adspot_id.
                        if (!isValidParam(getString(KEY_API_KEY))) {
                            return false
                        }
                        // adspot_id must parse as an Int. "123" passes, while "12a", a missing key
                        // or the overflowing "99999999999" yields null and returns false.
                        getString(KEY_AD_SPOT_ID)?.let { adSpotId ->
                            adSpotId.toIntOrNull()
                        } ?: run {
                            return false
                        }
                    }
                    AdNetwork.MINTEGRAL -> {
                        // Mintegral needs four keys, the most of any network, and every one must
                        // pass.
                        if (!(isValidParam(getString(KEY_APP_KEY))
                                && isValidParam(getString(KEY_APP_ID))
                                && isValidParam(getString(KEY_PLACEMENT_ID))
                                && isValidParam(getString(KEY_UNIT_ID)))
                        ) {
                            return false
                        }
                    }
                    else -> {
                        // Any network without its own branch is rejected.
                        return false
                    }
                }
                // Reached only by branches needing several keys, once all their keys have passed.
                return true
            } catch (e: Exception) {
            }
        }
        return false
    }
}
