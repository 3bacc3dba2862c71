package com.mitanor.sdk.api.internal

/**
 * Fornece o token enviado como User-Agent.
 */
interface UserAgentTokenProvider {
    val userAgentToken: String
}
