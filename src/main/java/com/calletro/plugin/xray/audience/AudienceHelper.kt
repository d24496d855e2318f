/*
 * Collects startup milestone events from the event bus, enriches each one with per-event, device
 * and build metadata, and queues them for a batched JSON post. The init block registers a bus
 * callback that passes only the five listed milestone names to trackEvent. trackEvent builds the
 * enriched map and hands it to queueEvent. Events queued before initialize stay pending because
 * baseUrl is null; after initialize, each queued event triggers a flush of the whole queue.
 * pendingEvents is the shared state, guarded by its own monitor, and it is cleared only after a
 * post returns without throwing.
 */
package com.calletro.plugin.xray.audience

import androidx.annotation.Keep
import com.calletro.di.component.ComponentProvider
import com.calletro.eventbus.CallbackRegistry
import com.calletro.eventbus.Event
import com.calletro.eventbus.EventBus
import com.calletro.identityservice.UUIDUtil
import com.calletro.session.SessionStorage
import com.calletro.util.APConnectivity
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.calletro.util.AppData
import com.calletro.util.BackgroundExecutor
import com.calletro.util.OSUtil
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import startup.StartupTracker
import java.util.UUID

object AudienceHelper {

    /**
     * Gson serializes this wrapper as one JSON object whose "events" array holds the queued maps.
     */
    @Keep
    class Events(
        @SerializedName("events")
        val events : List<Map<String, String>>
    )

    private var baseUrl: String? = null
    /**
     * serializeNulls makes Gson write any null map value as JSON null instead of dropping the key.
     */
    val gson: Gson = GsonBuilder().serializeNulls().create()
    val jsonHeaders = mapOf("Content-Type" to "application/json")
    private val trackedEvents = setOf(
        "app_launched",
        "app_presented",
        "hook_started",
        "hook_ended",
        "app_home_loaded"
    )

    /**
     * Computed once, when the first event is built, and reused for every later event, so these
     * values reflect the state at that first call.
     */
    val buildTimeValues by lazy {
        mapOf(
            "account_id" to AppData.getCrossDomainAccountId(),
            "version_id" to AppData.getProperty("zappVersionId"),
            "app_family" to AppData.getProperty("appFamilyId"),

            "app_name" to OSUtil.getApplicationName(),
            "app_version" to OSUtil.getAppVersion(AppContext.get()),
            "app_sdk_version" to AppData.getProperty("ZappSdkVersion"),
            "app_qb_version" to AppData.getProperty("quick_brick_version"),
            "zapp_platform" to SessionStorage.get("platform"),

            "device_model" to OSUtil.getDeviceModel(),

            "os" to "android",
            "os_version" to OSUtil.getAPIVersion().toString()
        )
    }

    val httpClient by lazy { ComponentProvider.getInstance().network().getCalletro2Client() }

    /**
     * Every read and write happens inside synchronized(pendingEvents), in queueEvent and
     * flushEvents.
     */
    private val pendingEvents = mutableListOf<Map<String, String>>()

    init {
        // Forward the tracked startup milestones to the audience endpoint
        EventBus.callbackRegistry().register(
            Event.topicFor(StartupTracker.Milestone::class.java),
            CallbackRegistry.ICallbackReceiver {
                // The nullable cast means an event without a payload is skipped rather than
                // throwing.
                val payload = it.payload as StartupTracker.Milestone?
                if (payload != null && trackedEvents.contains(payload.name)) {
                    trackEvent(payload)
                }
            },
            StartupTracker.Milestone::class.java,
            "StartupTracker",
            "default",
            BackgroundExecutor.getInstance()
        )
    }

    /**
     * A null or empty argument falls back to the built-in default endpoint. Setting baseUrl is
     * what lets queueEvent flush, and the flush here sends anything queued earlier.
     */
    fun initialize(baseUrl: String? = null) {
        AudienceHelper.baseUrl =
            baseUrl?.takeIf { it.isNotEmpty() } ?: "https://track.example/events/v1/"
        APLogger.debug(
            "AudienceHelper",
            "Initializing Audience with ${AudienceHelper.baseUrl}"
        )

        BackgroundExecutor.getInstance().execute { flushEvents() }
    }

    /**
     * buildTimeValues is merged last, so its keys overwrite any per-event key with the same name.
     */
    fun buildEventBase(): MutableMap<String, String> {
        return mutableMapOf<String, String>(
            "event_uuid" to UUID.randomUUID().toString(),
            "event_time" to System.currentTimeMillis().toString(),

            "device_installation_uuid" to UUIDUtil.getUUID(),
            "session_id" to SessionStorage.get("session_id"),

            "network_type" to if (APConnectivity.isConnectedToWifi()) "wifi" else "mobile"
        ).also {
            it.putAll(buildTimeValues)
        }
    }

    /**
     * The lock is held for the whole network post, so threads calling queueEvent block until it
     * finishes. On an exception the queue is kept and only a warning is logged, so the same events
     * are resent on the next flush.
     */
    fun flushEvents() {
        try {
            synchronized(pendingEvents) {
                if (pendingEvents.isEmpty()) return

                val response = httpClient.doPost(
                    baseUrl,
                    gson.toJson(Events(pendingEvents)),
                    jsonHeaders
                )
                APLogger.getLogger().debug(
                    "AudienceHelper",
                    "Reported events",
                    mapOf(
                        "events" to ArrayList(pendingEvents),
                        "response" to response
                    ),
                )
                pendingEvents.clear()
            }
        } catch (e: Exception) {
            APLogger.getLogger().warn(
                "AudienceHelper",
                "Could Not Report milestone: ${e.message}"
            )
        }
    }

    fun queueEvent(e: Map<String, String>, ) {
        synchronized(pendingEvents) {
            pendingEvents.add(e)
            APLogger.getLogger().debug(
                "AudienceHelper",
                "Event posted",
                e
            )
        }
        // Flushing happens outside the lock, and only once initialize has set baseUrl.
        baseUrl?.apply {
            flushEvents()
        }
    }

    /**
     * The milestone timestamp replaces the base event_time. Params are applied last, so they can
     * override event_name and event_time. toMap queues a separate copy of the built map.
     */
    fun trackEvent(event : StartupTracker.Milestone) {
        buildEventBase().apply {
            put("event_name", event.name)
            put("event_time", event.timestamp.toString())
            event.params?.let { putAll(it) }
            queueEvent(toMap())
        }
    }
}
