/*
 * Turns a partner bid request into server-side bidding parameters in two steps.
 * prepareServerBidder looks the adapter up by name and attaches it with the application and a weak
 * reference to the current activity. It times that attach and keeps a BidParamsTask only when the
 * adapter's network is a ServerBidderNetwork. resolveServerParams then asks paramsSource for the
 * matching adapter, times getServerParams, and wraps the outcome in a BidParamsResult keyed by pid
 * and partner name. toServerParamsResult maps the adapter's error type to InstanceError and logs
 * each outcome, while the private helpers only build log text prefixed with logTag and pid.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Application
import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.toInstanceError
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidderAdapterResponse
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.domain.context.ActivityProvider
import java.lang.ref.WeakReference
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class BidParamsFetcher(
    private val adapterRepository: AdapterRepository,
    private val clock: MonotonicClock,
    private val application: Application,
    private val logTag: String,
    private val paramsSource: ServerBidParamsSource,
    private val activityProvider: ActivityProvider,
) {
    /**
     * Returns null both when the repository lookup fails and when the adapter's network cannot bid
     * server-side, so a caller cannot tell these two cases apart from the result.
     */
    suspend fun prepareServerBidder(request: PartnerBidRequest): BidParamsTask? {
        val result = adapterRepository[request.adapterName]
        when (result) {
            is Either.Success -> {
                // Brackets only the attach call, and the elapsed milliseconds are passed into the
                // task as its third constructor argument.
                val timestamp = clock.now()
                val rawAdapter = result.value
                val adapterResponse = rawAdapter.attach(
                    description = AdapterLoadContext(request.adapterName, request.partnerName, request.extras),
                    application = application,
                    activity = WeakReference(activityProvider.provide())
                )
                // The clock difference is read as milliseconds, so both this timing and the later
                // fetch timing assume MonotonicClock.now counts in milliseconds.
                val timeTaken = (clock.now() - timestamp).toDuration(DurationUnit.MILLISECONDS)
                val network = rawAdapter.network
                return if (network is ServerBidderNetwork) {
                    BidParamsTask(
                        request,
                        network,
                        timeTaken.inWholeMilliseconds,
                    )
                } else {
                    null
                }
            }

            is Either.Error -> return null
        }
    }

    /**
     * When paramsSource has no adapter for the network, no fetch is attempted, and the result
     * carries an InvalidConfiguration error with task.timeout left unchanged.
     */
    suspend fun resolveServerParams(task: BidParamsTask): BidParamsResult {
        val request = task.request
        return when (val result = paramsSource.getAdapter(task.network)) {
            is Either.Error -> {
                return BidParamsResult(
                    BidParamsKey(request.pid, request.partnerName),
                    AdapterLoadError.InvalidConfiguration.toInstanceError().error(),
                    task.timeout.toDuration(DurationUnit.MILLISECONDS)
                )
            }

            is Either.Success -> {
                XMediatorLogger.info(Category.prebid) { startRetrievingMessage(request) }
                XMediatorLogger.debug(Category.prebid) { describeRequest(request) }
                val timestamp = clock.now()
                val serverParamsResult = result.value.getServerParams()
                // Measures getServerParams alone, and this one value feeds both the timing log and
                // the extended timeout below.
                val time = (clock.now() - timestamp).toDuration(DurationUnit.MILLISECONDS)
                XMediatorLogger.info(Category.prebid) { resolveTimeMessage(request, time) }
                val finalParams = toServerParamsResult(request, serverParamsResult)
                // The key is built the same way on both branches, so callers can match each result
                // back to its request by pid and partner name.
                return BidParamsResult(
                    key = BidParamsKey(request.pid, request.partnerName),
                    params = when (finalParams) {
                        is Either.Error -> {
                            XMediatorLogger.warning(Category.prebid) {
                                failedParamsMessage(
                                    task,
                                    finalParams.error
                                )
                            }
                            Either.Error(finalParams.error)
                        }

                        is Either.Success -> finalParams.value.success()
                    },
                    timeout = (time.inWholeMilliseconds + task.timeout).toDuration(DurationUnit.MILLISECONDS)
                )
            }
        }
    }

    /**
     * Logs at info on both outcomes and, on success, also at debug with the full server params
     * before wrapping them in ServerBidParams.
     */
    fun toServerParamsResult(
        request: PartnerBidRequest,
        result: Either<AdapterLoadError, ServerBidderAdapterResponse>,
    ): Either<InstanceError, ServerBidParams> =
        when (result) {
            is Either.Success -> {
                XMediatorLogger.info(Category.prebid) { successMessage(request) }
                XMediatorLogger.debug(Category.prebid) { successWithParamsMessage(request, result) }
                ServerBidParams(result.value.serverParams).success()
            }

            is Either.Error -> {
                // The AdapterLoadError is converted once here, so the logged error and the
                // returned error are the same value.
                val error = result.error.toInstanceError()
                XMediatorLogger.info(Category.prebid) { failureMessage(request, error) }
                error.error()
            }
        }

    private fun startRetrievingMessage(request: PartnerBidRequest): String =
        "(${logTag}) (pid:${request.pid}) Starting retrieving server bidding params with partner ${request.partnerName}"

    private fun describeRequest(request: PartnerBidRequest): String =
        "(${logTag}) (pid:${request.pid}) $request"

    private fun resolveTimeMessage(request: PartnerBidRequest, time: Duration): String =
        "(${logTag}) (pid:${request.pid}) took $time ms to resolve params"

    private fun failedParamsMessage(task: BidParamsTask, error: InstanceError): String =
        "(${logTag}) (pid:${task.request.pid}) Failed to get server bid params. Error: ${error.message}"

    private fun successMessage(request: PartnerBidRequest): String =
        "(${logTag}) (pid:${request.pid}) ${request.partnerName}: Success getting bid params"

    /**
     * Only the success branch of toServerParamsResult calls this, which is why the cast to
     * Either.Success holds.
     */
    private fun successWithParamsMessage(
        request: PartnerBidRequest,
        result: Either<AdapterLoadError, ServerBidderAdapterResponse>,
    ): String =
        "(${logTag}) (pid:${request.pid}) ${request.partnerName}: Success with params: ${(result as Either.Success).value.serverParams}"

    private fun failureMessage(request: PartnerBidRequest, error: InstanceError): String =
        "(${logTag}) (pid:${request.pid}) ${request.partnerName}: Failure with error $error"
}
