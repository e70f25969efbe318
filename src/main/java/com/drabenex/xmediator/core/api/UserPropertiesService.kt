/*
 * Sends user-property edits to a repository without blocking the caller. Every mutating method
 * takes the same path: it writes a log line, launches a coroutine on Dispatchers.IO, lets the
 * repository apply the change and return the resulting properties, then reports that result to
 * HealthCheck tagged as the simplified interface. The mutators return at once without waiting, so
 * callers get no result or error back from them. Reading is the only synchronous path and takes
 * the repository's current properties directly.
 */
package com.drabenex.xmediator.core.api

import com.drabenex.xmediator.core.api.entities.InAppPurchaseSummary
import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.healthcheck.domain.collector.HealthCheck
import com.weldedor.android.xmediator.core.debuggingsuite.healthcheck.domain.event.SdkInterface
import com.weldedor.android.xmediator.core.internal.UserPropertiesRepository
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Log category used for every call made through this public API.
private val Category.Companion.XMediatorAdsInit: Category
    get() = Category("XMediatorAdsInit")

/**
 * The class keeps no state of its own, and every read and write goes to this repository.
 */
public class UserPropertiesService internal constructor(private val delegate: UserPropertiesRepository) {

    // A null id is passed to the repository as is and shows up as null in the log text.
    public fun setUserId(id: String?) {
        XMediatorLogger.info(Category.XMediatorAdsInit) { setUserIdLog(id) }
        // Each call builds a new scope on the multi-threaded IO pool, so two quick calls may run
        // their repository updates concurrently and nothing here orders them. The HealthCheck
        // report always follows its own update because both run in the same coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            val properties = delegate.setUserId(id)
            // HealthCheck receives the properties the repository returned for this update, not a
            // separate later read.
            HealthCheck.userPropertiesChanged(SdkInterface.Simplified, properties)
        }
    }

    // A null date is handed to the repository unchanged.
    public fun setInstallDate(date: Date?) {
        XMediatorLogger.info(Category.XMediatorAdsInit) { setInstallDateLog(date) }
        CoroutineScope(Dispatchers.IO).launch {
            val properties = delegate.setInstallDate(date)
            HealthCheck.userPropertiesChanged(SdkInterface.Simplified, properties)
        }
    }

    // Kotlin picks among these overloads by the argument's static type: setCustomProperty("level",
    // 3) lands here, while 3L goes to the Long version and 3.0 to the Double one.
    public fun setCustomProperty(key: String, value: Int) {
        XMediatorLogger.info(Category.XMediatorAdsInit) { setIntCustomPropertyLog(key, value) }
        CoroutineScope(Dispatchers.IO).launch {
            val properties = delegate.setCustomProperty(key, value)
            HealthCheck.userPropertiesChanged(SdkInterface.Simplified, properties)
        }
    }

    public fun setCustomProperty(key: String, value: Long) {
        XMediatorLogger.info(Category.XMediatorAdsInit) { setLongCustomPropertyLog(key, value) }
        CoroutineScope(Dispatchers.IO).launch {
            val properties = delegate.setCustomProperty(key, value)
            HealthCheck.userPropertiesChanged(SdkInterface.Simplified, properties)
        }
    }

    public fun setCustomProperty(key: String, value: Double) {
        XMediatorLogger.info(Category.XMediatorAdsInit) { setDoubleCustomPropertyLog(key, value) }
        CoroutineScope(Dispatchers.IO).launch {
            val properties = delegate.setCustomProperty(key, value)
            HealthCheck.userPropertiesChanged(SdkInterface.Simplified, properties)
        }
    }

    public fun setCustomProperty(key: String, value: String) {
        XMediatorLogger.info(Category.XMediatorAdsInit) { setStringCustomPropertyLog(key, value) }
        CoroutineScope(Dispatchers.IO).launch {
            val properties = delegate.setCustomProperty(key, value)
            HealthCheck.userPropertiesChanged(SdkInterface.Simplified, properties)
        }
    }

    // The log line prints the set with its standard toString, for example [a, b].
    public fun setCustomProperty(key: String, value: Set<String>) {
        XMediatorLogger.info(Category.XMediatorAdsInit) { setSetCustomPropertyLog(key, value) }
        CoroutineScope(Dispatchers.IO).launch {
            val properties = delegate.setCustomProperty(key, value)
            HealthCheck.userPropertiesChanged(SdkInterface.Simplified, properties)
        }
    }

    public fun setCustomProperty(key: String, value: Boolean) {
        XMediatorLogger.info(Category.XMediatorAdsInit) { setBooleanCustomPropertyLog(key, value) }
        CoroutineScope(Dispatchers.IO).launch {
            val properties = delegate.setCustomProperty(key, value)
            HealthCheck.userPropertiesChanged(SdkInterface.Simplified, properties)
        }
    }

    // Only the named custom key is targeted, and the call returns before the removal runs.
    public fun removeCustomProperty(key: String) {
        XMediatorLogger.info(Category.XMediatorAdsInit) { removeCustomPropertyLog(key) }
        CoroutineScope(Dispatchers.IO).launch {
            val properties = delegate.removeCustomProperty(key)
            HealthCheck.userPropertiesChanged(SdkInterface.Simplified, properties)
        }
    }

    // Passing null hands null to the repository, and the log line then ends in null.
    public fun setPurchaseSummary(value: InAppPurchaseSummary?) {
        XMediatorLogger.info(Category.XMediatorAdsInit) { setPurchaseSummaryLog(value) }
        CoroutineScope(Dispatchers.IO).launch {
            val properties = delegate.setPurchaseSummary(value)
            HealthCheck.userPropertiesChanged(SdkInterface.Simplified, properties)
        }
    }

    // Unlike clearCustomProperties below, this calls the repository's full clear rather than its
    // custom-property-only clear.
    public fun clear() {
        XMediatorLogger.info(Category.XMediatorAdsInit) { clearLog() }
        CoroutineScope(Dispatchers.IO).launch {
            val properties = delegate.clear()
            HealthCheck.userPropertiesChanged(SdkInterface.Simplified, properties)
        }
    }

    public fun clearCustomProperties() {
        XMediatorLogger.info(Category.XMediatorAdsInit) { clearCustomPropertiesLog() }
        CoroutineScope(Dispatchers.IO).launch {
            val properties = delegate.clearCustomProperties()
            HealthCheck.userPropertiesChanged(SdkInterface.Simplified, properties)
        }
    }

    // Runs on the caller's thread and returns at once, so a value set just before may not be
    // visible yet if its IO coroutine has not finished.
    public fun get(): UserProperties {
        XMediatorLogger.info(Category.XMediatorAdsInit) { getLog() }
        return delegate.properties.get()
    }

    // Builds the text for each log line from its arguments with string templates; for example
    // setIntCustomPropertyLog("level", 3) yields Called #UserProperties.setCustomProperty(Int)
    // level=3.
    internal companion object {
        fun setUserIdLog(id: String?) = "Called #UserProperties.setUserId $id"
        fun setInstallDateLog(date: Date?) = "Called #UserProperties.setInstallDate $date"
        fun setPurchaseSummaryLog(value: InAppPurchaseSummary?) = "Called #UserProperties.setPurchaseSummary $value"
        fun setIntCustomPropertyLog(key: String, value: Int) = "Called #UserProperties.setCustomProperty(Int) $key=$value"
        fun setLongCustomPropertyLog(key: String, value: Long) = "Called #UserProperties.setCustomProperty(Long) $key=$value"
        fun setDoubleCustomPropertyLog(key: String, value: Double) = "Called #UserProperties.setCustomProperty(Double) $key=$value"
        fun setStringCustomPropertyLog(key: String, value: String) = "Called #UserProperties.setCustomProperty(String) $key=$value"
        fun setSetCustomPropertyLog(key: String, value: Set<String>) = "Called #UserProperties.setCustomProperty(Set<String>) $key=$value"
        fun setBooleanCustomPropertyLog(key: String, value: Boolean) = "Called #UserProperties.setCustomProperty(Boolean) $key=$value"
        fun removeCustomPropertyLog(key: String) = "Called #UserProperties.removeCustomProperty $key"
        fun clearLog() = "Called #UserProperties.clear"
        fun clearCustomPropertiesLog() = "Called #UserProperties.clearCustomProperties"
        fun getLog() = "Called #UserProperties.get"
    }
}
