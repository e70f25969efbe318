/*
 * Connects LevelPlay to the mediation core. Initialization, the initialization check and user-id
 * updates are passed to LevelPlayInitializer. Each create*Adapter method follows the same order:
 * refresh consent, parse the load params, hand the user custom properties to
 * LevelPlaySegmentSetter, then build the format's adapter from the parsed values. A parsing error
 * comes back unchanged as the Either error and no adapter is built. Adaptive banner heights are
 * read from the LevelPlay SDK.
 */
package com.drabenex.xmediator.mediation.levelplay

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.ConfigurableMediationNetwork
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterBannerSizeResolver
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterConfiguration
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterProperty
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.banner.LevelPlayBannerAdapter
import com.drabenex.xmediator.mediation.levelplay.interstitial.LevelPlayInterstitialAdapter
import com.drabenex.xmediator.mediation.levelplay.nativead.LevelPlayNativeAdapter
import com.drabenex.xmediator.mediation.levelplay.rewarded.LevelPlayRewardedAdapter
import com.drabenex.xmediator.mediation.levelplay.utils.LevelPlayConsentUtils
import com.unity3d.mediation.LevelPlayAdSize
import java.lang.ref.WeakReference

class XMediatorLevelPlayMediation : ConfigurableMediationNetwork, MediationNetwork, MediationAdapterBannerSizeResolver {

    override suspend fun initialize(
        params: Map<String, Any?>?,
        applicationContext: Context,
        activityRef: WeakReference<Activity>?
    ) = LevelPlayInitializer.initialize(params, activityRef, applicationContext)

    /**
     * The init params are validated first. Invalid params come back as the Either error without
     * LevelPlayInitializer being queried.
     */
    override suspend fun isInitialized(
        params: Map<String, Any?>?,
        applicationContext: Context
    ) = when (val either = LevelPlayInitParams.createFrom(params)) {
        is Either.Error -> error(either.error)
        is Either.Success -> LevelPlayInitializer.isInitialized(either.value)
    }

    /**
     * Only a userId marked Updated with a non-empty value is forwarded. Other property states and
     * empty strings lead to no call at all.
     */
    override fun update(configuration: MediationAdapterConfiguration) {
        (configuration.userId as? MediationAdapterProperty.Updated)
            ?.value?.takeIf { it.isNotEmpty() }
            ?.let { LevelPlayInitializer.updateUserId(it) }
    }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>?
    ): Either<AdapterLoadError, LevelPlayBannerAdapter> {
        // Consent is refreshed before the params are parsed, so it runs even when parsing then
        // fails.
        LevelPlayConsentUtils.updateConsentAfterInit()
        return when (val either = LevelPlayLoadParams.createFrom(params)) {
            is Either.Error -> error(either.error)
            is Either.Success -> {
                val loadParams = either.value
                // This runs on every successful creation. When custom properties are disabled or
                // absent, the map passed is empty.
                LevelPlaySegmentSetter.configure(loadParams.userCustomProperties)
                // Banner is the only format that receives the requested size. It and native are
                // the only ones given the Application, and the activity reference goes unused by
                // every format.
                success(LevelPlayBannerAdapter(application, bannerSize, loadParams))
            }
        }
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>?
    ): Either<AdapterLoadError, LevelPlayInterstitialAdapter> {
        LevelPlayConsentUtils.updateConsentAfterInit()
        return when (val either = LevelPlayLoadParams.createFrom(params)) {
            is Either.Error -> error(either.error)
            is Either.Success -> {
                val loadParams = either.value
                LevelPlaySegmentSetter.configure(loadParams.userCustomProperties)
                // Interstitial and rewarded adapters are built from the parsed params alone.
                success(LevelPlayInterstitialAdapter(loadParams))
            }
        }
    }

    override suspend fun createNativeAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>?
    ): Either<AdapterLoadError, LevelPlayNativeAdapter> {
        LevelPlayConsentUtils.updateConsentAfterInit()
        return when (val either = LevelPlayLoadParams.createFrom(params)) {
            is Either.Error -> error(either.error)
            is Either.Success -> {
                val loadParams = either.value
                LevelPlaySegmentSetter.configure(loadParams.userCustomProperties)
                // The native adapter takes the Application in addition to the parsed params.
                success(LevelPlayNativeAdapter(application, loadParams))
            }
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>?
    ): Either<AdapterLoadError, LevelPlayRewardedAdapter> {
        LevelPlayConsentUtils.updateConsentAfterInit()
        return when (val either = LevelPlayLoadParams.createFrom(params)) {
            is Either.Error -> error(either.error)
            is Either.Success -> {
                val loadParams = either.value
                LevelPlaySegmentSetter.configure(loadParams.userCustomProperties)
                success(LevelPlayRewardedAdapter(loadParams))
            }
        }
    }

    /**
     * screenWidthDp is only logged and plays no part in the height.
     */
    override fun calculateAdaptiveHeight(
        context: Context,
        screenWidthDp: Int,
        maxWidthDp: Int?
    ): Int? {
        // With no maxWidthDp, the SDK's default adaptive size for the context is used. Otherwise
        // the width passed is maxWidthDp, for example 320.
        val height = if (maxWidthDp == null) {
            LevelPlayAdSize.createAdaptiveAdSize(context)?.height
        } else {
            // If the SDK returns no size, the height becomes null and the caller gets null.
            LevelPlayAdSize.createAdaptiveAdSize(context, maxWidthDp)?.height
        }

        // Every result is logged, including a null height, so the inputs behind a missing banner
        // height can be traced.
        XMediatorLogger.info(Category.LevelPlay) { "calculateAdaptiveHeight: maxWidthDp=$maxWidthDp, screenWidthDp=$screenWidthDp, height=$height" }
        return height
    }
}
