package stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the servers of the X-Ray plug-in, as routes of [StubServer] under /xray/: the
 * provisioning API (`provisioning/bucket_activations`: a known PIN gets the URL and key of its
 * remote log bucket, an unknown one an error), the IP logger and the remote log buckets
 * (`…/postBatchEvents`: keeps every batch) and the audience endpoint (`audience`: keeps every
 * event).
 */
object XRayEndpoints {
    /** PINs the provisioning API knows, with the bucket each activates. */
    private val pins = mapOf("4242" to "qa")

    /** Received event batches: request path to the batch's JSON array. */
    val batches = CopyOnWriteArrayList<Pair<String, String>>()

    /** Received audience events, one JSON object each. */
    val audienceEvents = CopyOnWriteArrayList<JsonObject>()

    fun install() = StubServer.route("/xray/") { exchange ->
        try {
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            when {
                path.endsWith("/bucket_activations") -> activate(exchange, body)
                path.endsWith("/postBatchEvents") -> {
                    batches += path to body
                    answer(exchange, 200, "\"ok\"")
                }
                path.endsWith("/audience") -> {
                    JsonParser.parseString(body).asJsonObject.getAsJsonArray("events").forEach { audienceEvents += it.asJsonObject }
                    answer(exchange, 200, "{}")
                }
                else -> answer(exchange, 404, "{\"error\":\"no such endpoint\"}")
            }
        } finally {
            exchange.close()
        }
    }

    private fun activate(exchange: HttpExchange, body: String) {
        val activation = JsonParser.parseString(body).asJsonObject.getAsJsonObject("bucket_activation")
        val bucket = pins[activation.get("pin_code")?.asString]
            ?: return answer(exchange, 404, "{\"error\":\"unknown pin\"}")
        val app = activation.getAsJsonObject("app_info").get("bundle_identifier").asString
        val host = exchange.requestHeaders.getFirst("Host")
        val response = JsonObject().apply {
            addProperty("remote_log_url", "http://$host/xray/remote/$bucket/")
            addProperty("remote_log_key", UUID.nameUUIDFromBytes("$bucket:$app".toByteArray()).toString())
        }
        answer(exchange, 200, response.toString())
    }

    private fun answer(exchange: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
