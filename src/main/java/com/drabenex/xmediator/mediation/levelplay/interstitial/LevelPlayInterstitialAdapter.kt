/*
 * Adapts a LevelPlay interstitial ad to the mediation InterstitialAdapter contract, in a mode
 * fixed at construction by a toggle. In direct mode, init builds the adapter's own ad and
 * AdQuality monitor. On load, the inner Listener is wrapped by that monitor and set on the ad, and
 * onDestroy undoes those registrations. In reuse mode, onLoad acquires an ad from LevelPlayAdPool
 * and serves it at once if it is already ready with cached info; callbacks then arrive through the
 * LevelPlayAdOwner overrides, and onDestroy releases the ad back to the pool. Both paths feed the
 * same handle* methods, which turn LevelPlay info into load, show and expiration listener calls.
 */
package com.drabenex.xmediator.mediation.levelplay.interstitial

import android.app.Activity

import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdBlockedInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitor
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitorListener
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityMediation
import com.drabenex.xmediator.core.domain.adquality.infrastructure.service.AdQualityServiceProvider
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterProperty
import com.drabenex.xmediator.core.domain.mediation.adapters.AdapterLoadInfoProvider
import com.drabenex.xmediator.core.domain.mediation.adapters.Expirable
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.LevelPlayToggles
import com.drabenex.xmediator.mediation.levelplay.aps.LevelPlayMediationAPS
import com.drabenex.xmediator.mediation.levelplay.pool.LevelPlayAdKey
import com.drabenex.xmediator.mediation.levelplay.pool.LevelPlayAdOwner
import com.drabenex.xmediator.mediation.levelplay.pool.LevelPlayAdPool
import com.drabenex.xmediator.mediation.levelplay.pool.PooledInterstitialAd
import com.drabenex.xmediator.mediation.levelplay.utils.ReplayOnceExpirationListener
import com.drabenex.xmediator.mediation.levelplay.debugCategory
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.isInvalid
import com.drabenex.xmediator.mediation.levelplay.getEcpm
import com.drabenex.xmediator.mediation.levelplay.toExtrasMap
import com.drabenex.xmediator.mediation.levelplay.toAdapterImpressionInfo
import com.drabenex.xmediator.mediation.levelplay.toAdapterExpirationInfo
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener

/**
 * LevelPlay interstitial adapter.
 *
 * Works in one of two modes based on [LevelPlayToggles.adReuseEnabled]:
 * - disabled → one LevelPlayInterstitialAd created with the adapter
 * - enabled  → acquire from [LevelPlayAdPool], hand back on destroy
 */
internal class LevelPlayInterstitialAdapter(private val loadParams: LevelPlayLoadParams) : InterstitialAdapter(),
    ShowableFromAdSpace,
    AdapterLoadInfoProvider,
    Expirable,
    LevelPlayAdOwner {

    /**
     * Global impression callbacks do not identify the ad, so they are matched
     * against this ad's [auctionId].
     */
    private var auctionId: String? = null
    /**
     * Set only when the per-format impression callback is registered; onDestroy checks it to
     * decide which impression registration to undo.
     */
    private var impressionDataListener: LevelPlayImpressionDataListener? = null
    /**
     * Set only in reuse mode after a successful acquire, and cleared on destroy; while it is null,
     * isReady returns false and a show fails with ad_not_available.
     */
    private var pooledAd: PooledInterstitialAd? = null
    /**
     * The listener returned by monitor.start and set on the direct ad; it is dropped on destroy.
     */
    private var wrappedListener: LevelPlayInterstitialAdListener? = null
    /**
     * Read once, so every branch in init and in later calls sees the same mode even if the toggle
     * changes afterwards.
     */
    private val isReuseEnabled: Boolean = LevelPlayToggles.adReuseEnabled
    /**
     * Pooled ads are looked up by ad unit id together with price floor; the same key is used for
     * both acquire and release.
     */
    private val poolKey = LevelPlayAdKey(loadParams.adUnitId, loadParams.priceFloor)
    /**
     * The externally set expiration listener is stored inside this wrapper, and AdQuality blocks
     * are reported through it.
     */
    private val replayOnceExpirationListener = ReplayOnceExpirationListener()
    private val listener: Listener = Listener()
    /**
     * Holds an info update from onAdInfoChanged until getUpdatedLoadInfo reads it.
     */
    private var updatedLoadInfo: MediationAdapterProperty = MediationAdapterProperty.Unchanged
    /**
     * Both vals are non-null only in direct mode; init assigns each of them in both branches.
     */
    private val directInterstitial: LevelPlayInterstitialAd?
    private val directMonitor: AdQualityAdMonitor?

    init {
        // In reuse mode no ad is created here; one is borrowed from the pool in loadWithReuse.
        if (isReuseEnabled) {
            directInterstitial = null
            directMonitor = null
        } else {
            // APS network data is set before the ad is constructed; the reuse path makes the same
            // call at load time, before acquire.
            LevelPlayMediationAPS.setLevelPlayAPSNetworkDataFor(loadParams.apsSlotId)
            val ad = LevelPlayInterstitialAd(loadParams.adUnitId, buildConfig())
            directInterstitial = ad
            // The monitor is built from the same ad instance that will be loaded and shown.
            directMonitor = AdQualityServiceProvider.service.monitor(toAdQualityAdInfo(ad))
        }
    }

    /**
     * Reads and writes go straight through to the replay wrapper's delegate, so the wrapper always
     * forwards to the current listener.
     */
    override var expirationListener: AdapterExpirationListener?
        get() = replayOnceExpirationListener.delegate
        set(listener) {
            replayOnceExpirationListener.delegate = listener
        }

    override fun isReady(): Boolean {
        if (isReuseEnabled) {
            // Readiness follows the pooled ad, so it is false before a successful acquire or after
            // destroy.
            return pooledAd?.interstitial?.isAdReady() ?: false
        }
        return directInterstitial?.isAdReady() ?: false
    }

    override fun onLoad() {
        XMediatorLogger.info(debugCategory) { "~Interstitial ${hashCode()} called onLoad with params: $loadParams (reuse=$isReuseEnabled)" }
        if (isReuseEnabled) {
            loadWithReuse()
            return
        }
        loadDirect()
    }

    // ---- Direct path: the adapter's own LevelPlayInterstitialAd ----

    private fun loadDirect() {
        // Both values are null only in reuse mode, which never calls this, so these returns do not
        // fire in direct mode.
        val ad = directInterstitial ?: return
        val monitor = directMonitor ?: return
        // The inner Listener is passed as both the ad listener and the monitor listener; the
        // result is cast so it can be set on the ad, and the cast throws if the monitor returns
        // another type.
        val adListener = monitor.start(listener, listener) as LevelPlayInterstitialAdListener
        wrappedListener = adListener
        ad.setListener(adListener)
        // The impression listener is registered before loadAd, so impressions for this load have
        // somewhere to go.
        setImpressionDataListener(ad)
        ad.loadAd()
    }

    // ---- Reuse path: borrow one LevelPlayInterstitialAd from LevelPlayAdPool per adapter ----

    private fun loadWithReuse() {
        LevelPlayMediationAPS.setLevelPlayAPSNetworkDataFor(loadParams.apsSlotId)
        // Passing this as owner lets the pool route the ad's callbacks into the LevelPlayAdOwner
        // overrides below.
        val result = LevelPlayAdPool.acquireInterstitial(poolKey, this)
        // On failure, the pool's error goes to loadListener and pooledAd stays null.
        if (result is Either.Error) {
            XMediatorLogger.warning(Category.levelPlay) { "~Interstitial acquire failed: ${result.error}" }
            loadListener?.onFailedToLoad(result.error)
            return
        }
        val pooled = (result as Either.Success).value
        pooledAd = pooled
        // A pooled ad that is ready and has lastAdInfo is reported as loaded without a new
        // request. If it is ready but lastAdInfo is null, loadAd is still called.
        val serveFromCache = pooled.interstitial.isAdReady()
        val cachedInfo = pooled.lastAdInfo
        if (serveFromCache && cachedInfo != null) {
            XMediatorLogger.info(Category.levelPlay) { "~Interstitial served from warm pool: $cachedInfo" }
            handleLoaded(cachedInfo)
            return
        }
        // The result of this load arrives later through onAdLoaded or onAdLoadFailed.
        pooled.interstitial.loadAd()
    }

    override fun onShowed(activity: Activity) {
        internalShow(activity)
    }

    override fun onShowed(activity: Activity, adSpace: String) {
        internalShow(activity, adSpace)
    }

    private fun buildConfig(): LevelPlayInterstitialAd.Config {
        val builder = LevelPlayInterstitialAd.Config.Builder()
        // The bid floor is set only when priceFloor is non-null; otherwise the builder keeps its
        // default.
        loadParams.priceFloor?.let { builder.setBidFloor(it) }
        return builder.build()
    }

    private fun setImpressionDataListener(ad: LevelPlayInterstitialAd) {
        // Either this ad gets a dedicated impression listener, or the global one is used, whose
        // callbacks Listener filters by format and auctionId.
        if (LevelPlayToggles.useAdFormatImpressionCallback) {
            impressionDataListener = ImpressionDataListener()
            ad.setImpressionDataListener(impressionDataListener)
        } else {
            LevelPlay.addImpressionDataListener(listener)
        }
    }

    private fun internalShow(activity: Activity, adSpace: String? = null) {
        // Picks the monitor and ad for the active mode; in reuse mode both come from the pooled
        // ad.
        val monitor = if (isReuseEnabled) pooledAd?.monitor else directMonitor
        val interstitial = if (isReuseEnabled) pooledAd?.interstitial else directInterstitial
        if (monitor == null || interstitial == null) {
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(message = "ad_not_available"))
            return
        }
        // When AdQuality refuses the show, a Blocked error is reported and showAd is never called.
        if (!monitor.canShow()) {
            showListener?.onFailedToShow(AdapterShowError.Blocked("Blocked by AdQuality"))
            return
        }

        // placementName is null when the overload without an ad space is used.
        interstitial.showAd(activity = activity, placementName = adSpace)
    }

    override fun onDestroy() {
        // In reuse mode the ad goes back to the pool instead of having its listeners cleared here.
        if (isReuseEnabled) {
            LevelPlayAdPool.releaseInterstitial(poolKey, this)
            pooledAd = null
            return
        }
        val ad = directInterstitial
        // This mirrors the branch taken in setImpressionDataListener, which alone sets
        // impressionDataListener, so the registration that was actually made is the one undone.
        if (impressionDataListener != null) {
            impressionDataListener = null
            ad?.setImpressionDataListener(null)
        } else {
            LevelPlay.removeImpressionDataListener(listener)
        }
        // Removing the ad listener stops further ad callbacks from reaching this adapter after
        // destroy.
        ad?.setListener(null)
        wrappedListener = null
    }

    /**
     * Read-and-reset: an update is returned once, and the next call gets Unchanged until
     * onAdInfoChanged fires again.
     */
    override fun getUpdatedLoadInfo(): MediationAdapterProperty = updatedLoadInfo.also {
        updatedLoadInfo = MediationAdapterProperty.Unchanged
    }

    // ---- Shared internals ----

    private fun handleLoaded(adInfo: LevelPlayAdInfo) {
        // An invalid ad is reported as a failed load, and auctionId is left unchanged.
        if (adInfo.isInvalid()) {
            XMediatorLogger.error(Category.levelPlay) { "~Interstitial onAdLoaded but ad is invalid. LoadInfo $loadParams - AdInfo $adInfo" }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(100301, "invalid_ad"))
            return
        }
        // The auction id is recorded here so the global impression callback can match this ad
        // later.
        auctionId = adInfo.auctionId
        XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdLoaded: $adInfo" }
        loadListener?.onLoaded(
            AdapterLoadInfo(
                networkName = adInfo.adNetwork,
                ecpmInfo = adInfo.getEcpm().toExtrasMap()
            )
        )
    }

    private fun handleLoadFailed(error: LevelPlayAdError) {
        XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdLoadFailed: $error" }
        // The LevelPlay error code and message are passed through unchanged.
        val exception = AdapterLoadError.RequestFailed(error.errorCode, error.errorMessage)
        loadListener?.onFailedToLoad(exception)
    }

    private fun handleDisplayed(adInfo: LevelPlayAdInfo) {
        XMediatorLogger.debug(Category.levelPlay) { "~Interstitial onAdDisplayed: $adInfo" }
        // Display, click and close each map one-to-one onto a showListener call.
        showListener?.onShowed()
    }

    private fun handleClicked(adInfo: LevelPlayAdInfo) {
        XMediatorLogger.debug(Category.levelPlay) { "~Interstitial onAdClicked: $adInfo" }
        showListener?.onClicked()
    }

    private fun handleClosed(adInfo: LevelPlayAdInfo) {
        XMediatorLogger.debug(Category.levelPlay) { "~Interstitial onAdClosed: $adInfo" }
        showListener?.onDismissed()
    }

    private fun handleDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
        XMediatorLogger.warning(Category.levelPlay) { "~Interstitial onAdDisplayFailed: $error - $adInfo" }
        // A display failure keeps LevelPlay's error code and message in the show error.
        showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.errorCode, error.errorMessage))
    }

    private fun handleInfoChanged(adInfo: LevelPlayAdInfo) {
        // A new auction replaces the stored id, so later global impressions are matched against
        // the current auction.
        auctionId = adInfo.auctionId
        XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdInfoChanged: $adInfo" }
        // The new info is not pushed to any listener; it waits for the next getUpdatedLoadInfo
        // call.
        updatedLoadInfo = MediationAdapterProperty.Updated(
            AdapterLoadInfo(
                networkName = adInfo.adNetwork,
                ecpmInfo = adInfo.getEcpm().toExtrasMap()
            )
        )
    }

    private fun handleImpressionSuccess(impressionData: LevelPlayImpressionData) {
        XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdImpression: $impressionData" }
        showListener?.onNetworkImpression(impressionData.toAdapterImpressionInfo())
    }

    private fun handleAdBlocked(ad: AdQualityAdInfo, blockedInfo: AdQualityAdBlockedInfo) {
        XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdBlocked for adUnitId: ${ad.adUnitId}. Info: $blockedInfo" }
        // An AdQuality block is reported as an expiration, not as a show failure.
        replayOnceExpirationListener.onExpired(blockedInfo.toAdapterExpirationInfo())
    }

    // ---- LevelPlayAdOwner: callbacks fanned in by the pool in reuse mode ----

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) { handleLoaded(adInfo) }

    /**
     * These owner callbacks reach the same handlers the direct-mode Listener uses, so both modes
     * report identically.
     */
    override fun onAdLoadFailed(error: LevelPlayAdError) { handleLoadFailed(error) }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) { handleDisplayed(adInfo) }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) { handleClicked(adInfo) }

    override fun onAdClosed(adInfo: LevelPlayAdInfo) { handleClosed(adInfo) }

    override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
        handleDisplayFailed(error, adInfo)
    }

    override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) { handleInfoChanged(adInfo) }

    override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
        handleImpressionSuccess(impressionData)
    }

    override fun onAdBlocked(ad: AdQualityAdInfo, blockedInfo: AdQualityAdBlockedInfo) {
        handleAdBlocked(ad, blockedInfo)
    }

    /**
     * Describes this ad to AdQuality as a LevelPlay interstitial for the configured ad unit.
     */
    private fun toAdQualityAdInfo(ad: LevelPlayInterstitialAd) =
        AdQualityAdInfo(ad, loadParams.adUnitId, AdType.INTERSTITIAL, AdQualityMediation.LEVELPLAY)

    /**
     * Bound to one ad's impression callback, so it forwards each impression without filtering.
     */
    private inner class ImpressionDataListener : LevelPlayImpressionDataListener {
        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            handleImpressionSuccess(impressionData)
        }
    }

    /**
     * In direct mode, this single object serves as the ad listener, the global impression listener
     * and the AdQuality monitor listener.
     */
    private inner class Listener : LevelPlayInterstitialAdListener,
        LevelPlayImpressionDataListener,
        AdQualityAdMonitorListener {

        override fun onAdLoaded(adInfo: LevelPlayAdInfo) { handleLoaded(adInfo) }

        override fun onAdLoadFailed(error: LevelPlayAdError) { handleLoadFailed(error) }

        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) { handleDisplayed(adInfo) }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) { handleClicked(adInfo) }

        override fun onAdClosed(adInfo: LevelPlayAdInfo) { handleClosed(adInfo) }

        override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
            handleDisplayFailed(error, adInfo)
        }

        override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) { handleInfoChanged(adInfo) }

        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            // The global callback fires for every LevelPlay ad, so only interstitial impressions
            // from this ad's auction pass. For example, an impression from a rewarded ad, or from
            // another interstitial's auction, is dropped.
            if (impressionData.adFormat == "interstitial" && impressionData.auctionId == auctionId) {
                handleImpressionSuccess(impressionData)
            }
        }

        /**
         * A block seen by the direct-mode monitor takes the same expiration path as a block in
         * reuse mode.
         */
        override fun onAdBlocked(ad: AdQualityAdInfo, blockedInfo: AdQualityAdBlockedInfo) =
            handleAdBlocked(ad, blockedInfo)
    }
}
