/*
 * Delivers each LevelPlay impression to the banner adapter registered for its auction id. Adapters
 * are held weakly, so one that has been collected is skipped.
 */
package com.drabenex.xmediator.mediation.levelplay.banner

import com.unity3d.mediation.impression.LevelPlayImpressionData
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

internal object LevelPlayBannerHandler {
    private var listeners = ConcurrentHashMap<String, WeakReference<LevelPlayBannerAdapter>>()

    fun registerForImpression(auctionId: String, adapter: LevelPlayBannerAdapter) {
        listeners[auctionId] = WeakReference(adapter)
    }

    fun unregister(adapter: LevelPlayBannerAdapter) {
        listeners.forEach {
            if (it.value.get() == adapter) {
                // Removing entries during forEach is allowed on a ConcurrentHashMap, and every
                // entry that points to this adapter is dropped.
                listeners.remove(it.key)
            }
        }
    }

    fun onAdImpression(impressionData: LevelPlayImpressionData) {
        // Removing the entry first means each registration receives at most one impression.
        listeners
            .remove(impressionData.auctionId)
            ?.get()
            ?.onAdImpression(impressionData)
    }
}
