package com.mitanor.sdk.player

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.cache.SimpleCache

/**
 * Interface usada pelo SDK para obter o cache (Media3 SimpleCache)
 * dos vídeos disponíveis offline.
 */
@OptIn(UnstableApi::class)
interface MitanorOfflineCache {
    /**
     * Fornece a instância do Media3 Cache.
     */
    fun provideCache(): SimpleCache
}
