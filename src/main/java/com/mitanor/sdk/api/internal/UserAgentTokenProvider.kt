package com.mitanor.sdk.api.internal

/** Token enviado como User-Agent. */
interface UserAgentTokenProvider {
    val userAgentToken: String
}
