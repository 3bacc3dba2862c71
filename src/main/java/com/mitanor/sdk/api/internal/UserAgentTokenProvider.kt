/*
 * Exposes the token string that the config client sends as User-Agent.
 */
package com.mitanor.sdk.api.internal

interface UserAgentTokenProvider {
    val userAgentToken: String
}
