package com.mitanor.sdk.player

/**
 * Tipo de View usada como superfície de vídeo.
 */
enum class MitanorSurfaceType {
    /** Usa uma SurfaceView. */
    SURFACE_VIEW,
    /** Usa uma TextureView. */
    TEXTURE_VIEW
}
