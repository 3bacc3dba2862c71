/*
 * Fetches a media code's config over HTTP on the IO dispatcher, sends the token as User-Agent, and
 * turns the JSON reply into a MediaConfig.
 */
package com.mitanor.sdk.api

import com.mitanor.sdk.api.internal.UserAgentTokenProvider
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Client of the Mitanor config server at [baseUrl]: turns a media code into what to play. */
class MitanorConfigClient(
  private val baseUrl: String,
  override val userAgentToken: String,
) : UserAgentTokenProvider {

  /**
   * An empty sources list means there is nothing to play. Each of the three strings is null when
   * its key is missing or empty in the JSON.
   */
  class MediaConfig(
    val sources: List<String>, val live: Boolean, val poster: String?, val message: String?, val clearKeyLicenseUrl: String?,
  )

  /** GET <baseUrl>/media/<mediaCode>; throws with a readable message on any failure. */
  suspend fun fetchConfig(mediaCode: String): MediaConfig = withContext(Dispatchers.IO) {
    val connection = URL("${baseUrl.trimEnd('/')}/media/$mediaCode").openConnection() as HttpURLConnection
    connection.setRequestProperty("User-Agent", userAgentToken)
    /**
     * Any status outside 2xx, such as a 404 for an unknown code, becomes an IllegalStateException
     * that names the code and the status.
     */
    if (connection.responseCode !in 200..299) error("Config of $mediaCode not available (HTTP ${connection.responseCode})")
    val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    val sources = json.optJSONArray("sources")
    /**
     * optString returns an empty string for a missing key, so an absent value and an empty one
     * both become null.
     */
    fun text(name: String) = json.optString(name).ifEmpty { null }
    /**
     * A missing sources array gives an empty list, and the !! only runs when the array exists.
     */
    val urls = List(sources?.length() ?: 0) { sources!!.getString(it) }
    MediaConfig(urls, json.optBoolean("live"), text("poster"), text("message"), text("clearKeyLicenseUrl"))
  }
}
