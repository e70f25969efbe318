/*
 * Keeps at most one APS response per slot id, wrapped in a JSON object keyed by its ad format, and
 * passes it to LevelPlay as network data when that slot is consumed. The three public setters all
 * go through setResponse, and setLevelPlayAPSNetworkDataFor removes the entry, so each stored
 * response is sent at most once.
 */
package com.drabenex.xmediator.mediation.levelplay.aps

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlay.AdFormat
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object LevelPlayMediationAPS {
    /**
     * Keyed by slot id alone, so a later response of any format for the same slot replaces the
     * earlier one.
     */
    private val responses: ConcurrentHashMap<String, JSONObject> = ConcurrentHashMap()

    @JvmStatic
    fun setBannerResponse(slotId: String, response: JSONObject) {
        setResponse(slotId, AdFormat.BANNER to response)
    }

    @JvmStatic
    fun setInterstitialResponse(slotId: String, response: JSONObject) {
        setResponse(slotId, AdFormat.INTERSTITIAL to response)
    }

    @JvmStatic
    fun setRewardedResponse(slotId: String, response: JSONObject) {
        setResponse(slotId, AdFormat.REWARDED to response)
    }

    private fun setResponse(slotId: String, response: Pair<AdFormat, JSONObject>) {
        XMediatorLogger.info(Category.levelPlay) { "APS ${if (responses[slotId] == null) "adding" else "replacing"} response for slotId $slotId" }
        responses[slotId] = JSONObject().put(response.first.toString(), response.second)
    }

    private fun popResponseFor(slotId: String?): JSONObject? {
        slotId ?: return null
        // A null or unknown slot id yields null, and then nothing is sent to LevelPlay.
        return responses.remove(slotId)
    }

    internal fun setLevelPlayAPSNetworkDataFor(slotId: String?) {
        val apsResponse = popResponseFor(slotId) ?: return
        XMediatorLogger.info(Category.levelPlay) { "APS setting params for slotId $slotId" }
        LevelPlay.setNetworkData("APS", apsResponse)
    }
}
