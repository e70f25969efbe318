/*
 * Turns the raw, string-keyed network parameters into a typed configuration for loading LevelPlay
 * ads. The companion factory fails only when the ad unit id is missing. Every other field falls
 * back to null, false or an empty map, so a malformed value never makes parsing fail.
 */
package com.drabenex.xmediator.mediation.levelplay

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.ironsource.Consent

data class LevelPlayLoadParams(
    val adUnitId: String,
    private val consent: Consent,
    val adSpace: String?,
    val priceFloor: Double?,
    val apsSlotId: String?,
    val enableAutorefresh: Boolean,
    val userCustomProperties: Map<String, Any?>
) {
    companion object {
        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, LevelPlayLoadParams> {
            // Only a missing or null adunit_id returns InvalidConfiguration. Any non-null value is
            // accepted through toString, so an Int 123 becomes "123".
            val adUnitId =
                params["adunit_id"]?.toString() ?: return error(AdapterLoadError.InvalidConfiguration)
            // A price floor whose text is not a number becomes null. Autorefresh is true when
            // either key's text equals "true" ignoring case, because elvis binds tighter than ||,
            // giving (a ?: false) || (b ?: false).
            return success(
                LevelPlayLoadParams(
                    adUnitId = adUnitId,
                    consent = Consent.createFrom(params),
                    adSpace = params["adapter_ad_space"]?.toString(),
                    priceFloor = params["_pf"]?.toString()?.toDoubleOrNull(),
                    apsSlotId = params["aps_slot_id"]?.toString(),
                    enableAutorefresh = params["enable_autorefresh"]?.toString()?.toBoolean() ?: false ||
                            params["adapter_levelplay_enable_autorefresh"]?.toString()?.toBoolean() ?: false,
                    userCustomProperties = getUserCustomProperties(params)
                )
            )
        }

        /**
         * The custom properties are used only when the enabling flag reads "true". Because of
         * erasure, the cast checks only that the value is a Map, not its key or value types. A
         * value that is not a map gives an empty map rather than an error.
         */
        @Suppress("UNCHECKED_CAST")
        private fun getUserCustomProperties(params: Map<String, Any?>): Map<String, Any?> =
            if (params["adapter_levelplay_user_custom_properties_enabled"]?.toString()?.toBoolean() == true) {
                params["adapter_user_custom_properties"] as? Map<String, Any?> ?: emptyMap()
            } else {
                emptyMap()
            }
    }
}
