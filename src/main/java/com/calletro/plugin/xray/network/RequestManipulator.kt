/*
 * OkHttp interceptor that rewrites request URLs using redirect rules stored as a debug string
 * value. Each line that is not blank and does not start with # holds a regex and a replacement,
 * separated by one whitespace character. Rules are compiled into a shared companion list on first
 * use. They are rebuilt when storage events report the redirect key changed or removed, or when
 * reloadRules is called. intercept sends the request to the address built by the first rule whose
 * regex matches the whole URL, otherwise unchanged. validateRuleList lets callers check rule text
 * line by line before saving it.
 */
package com.calletro.plugin.xray.network

import com.calletro.debugging.DebugFeatures
import com.calletro.eventbus.EventBus
import com.calletro.eventbus.Subscribe
import com.calletro.storage.api.Storages
import com.calletro.storage.api.events.KeyChanged
import com.calletro.storage.api.events.KeyRemoved
import com.calletro.util.APLogger
import eventbus.subscribeObject
import okhttp3.Interceptor
import okhttp3.Response
import java.util.regex.Matcher
import java.util.regex.Pattern

class RequestManipulator : Interceptor {
    private data class RewriteRule(val matcher : String, var rewrite: String)

    /**
     * The regex is compiled when the rule is built. An invalid pattern throws inside loadRules,
     * whose catch then discards every rule, not just the bad one.
     */
    private class CompiledRule(rule : RewriteRule) {
        val pattern = Pattern.compile(rule.matcher)
        val rewrite = rule.rewrite
    }

    companion object {
        const val RedirectRulesKey = "redirect"

        /**
         * Subscribes the companion to local storage events so that onKeyChanged and onKeyRemoved
         * receive key updates.
         */
        init {
            EventBus.objectRegistry().subscribeObject(
                this,
                "StorageEvents/${Storages.StorageType.local.id}"
            )
        }

        /**
         * Lazy, so the first findMatch or refreshRules call performs the initial load.
         */
        private val matchers : MutableList<CompiledRule> by lazy {
            loadRules()
        }

        @JvmStatic
        fun reloadRules() {
            refreshRules()
        }

        // Returns true if the rule could be parsed. onError is a callback with the parameters:
        // - The line number in which the error occurred
        // - The input string that was used to construct the rule
        // - The error message describing what exactly happened.
        private fun validateRule(rule : String, onError: (Int, String, String) -> Unit, i : Int) : Boolean {
            // Blank lines and lines starting with # count as valid.
            if (rule.isBlank() || rule.startsWith("#")) return true
            val parts = whitespace.split(rule, 0)
            if (parts.size != 2) {
                onError(i, rule, "Rule must have exactly two parts separated by space")
                return false
            }
            try {
                // Only the regex half is compiled here. The replacement text is not checked.
                Pattern.compile(parts[0])
            } catch (e: Exception) {
                onError(i, rule, "Failed to parse regex '${parts[0]}': ${e.message}")
                return false
            }
            return true
        }

        /**
         * Every line is checked, so onError fires once for each bad line, with its zero-based
         * index. Returns true only when no line failed. Blank text counts as valid.
         */
        fun validateRuleList(rules: String, onError: (Int, String, String) -> Unit) : Boolean {
            if (rules.isBlank()) {
                return true
            }
            try {
                val badLines = ArrayList<String>()
                rules
                    .lines()
                    .forEachIndexed { i, rule ->
                        if (!validateRule(rule, onError, i)) {
                            badLines.add(rule)
                        }
                }
                return badLines.isEmpty()
            } catch (e: Exception) {
                APLogger.getLogger().error(
                    "RequestManipulator",
                    "Failed to parse redirect rules",
                    e,
                    mapOf("rules" to rules)
                )
                return false
            }
        }

        private val whitespace = "\\s".toRegex()

        /**
         * Returns an empty list when the value is missing or blank, or when any exception occurs.
         * Lines with the wrong number of parts are logged and dropped one by one.
         */
        private fun loadRules() : MutableList<CompiledRule> {
            val rules = DebugFeatures.getStringValue(RedirectRulesKey)
            if (rules.isNullOrBlank()) {
                return ArrayList()
            }

            try {
                val parsedRules = rules
                    .lines()
                    .filterNot { it.isBlank() || it.startsWith("#") }
                    .map { line -> whitespace.split(line, 0) }
                    .map { parts ->
                        if (parts.size == 2) {
                            CompiledRule(RewriteRule(parts[0], parts[1]))
                        } else {
                            APLogger.error("RequestManipulator", "Invalid rule '$parts'")
                            null
                        }
                    }
                    .filterNotNull()

                APLogger.getLogger().info(
                    "RequestManipulator",
                    "New rules applied",
                    mapOf("rules" to rules)
                )

                return parsedRules.toMutableList()
            } catch (e: Exception) {
                APLogger.getLogger().error(
                    "RequestManipulator",
                    "Failed to parse redirect rules",
                    e,
                    mapOf("rules" to rules)
                )
                return ArrayList()
            }
        }

        @Subscribe
        fun onKeyChanged(key: KeyChanged) {
            // Only the redirect key in the DebugTools namespace triggers a reload. All other keys
            // are ignored.
            if (key.namespace == DebugFeatures.DebugToolsNamespace && key.key == RedirectRulesKey) {
                refreshRules()
            }
        }

        @Subscribe
        fun onKeyRemoved(key: KeyRemoved) {
            if (key.namespace == DebugFeatures.DebugToolsNamespace && key.key == RedirectRulesKey) {
                refreshRules()
            }
        }

        /**
         * Parsing runs outside the lock, so interceptors are not blocked while it works. The clear
         * and refill happen in one synchronized block, so findMatch never sees a half-filled list.
         */
        private fun refreshRules() {
            val loadedRules = loadRules()
            synchronized(matchers) {
                matchers.clear()
                if (loadedRules.isNotEmpty()) {
                    matchers.addAll(loadedRules)
                } else {
                    APLogger.info(
                        "RequestManipulator",
                        "No rules found"
                    )
                }
            }
        }

        private fun findMatch(url: String): Pair<CompiledRule, Matcher>? {
            synchronized(matchers) {
                for (rule in matchers) {
                    val matcher = rule.pattern.matcher(url)
                    if (matcher.matches()) {
                        return Pair(rule, matcher)
                    }
                }
            }

            return null
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url().toString()
        val match = findMatch(url) ?: return chain.proceed(request)
        val (rule, matcher) = match
        val newUrl = matcher.replaceAll(rule.rewrite)

        APLogger.getLogger().debug("RequestManipulator",
            "Rewrite rule ${rule.pattern.pattern()} triggered",
            mapOf(
                "url" to url,
                "rewritten" to newUrl
            )
        )

        return chain.proceed(
            request
                .newBuilder()
                .url(newUrl)
                .build()
        )
    }
}
