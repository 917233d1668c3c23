// Stand-in: RootEncoder's SurfaceFilterRender (not served here). Its surface is made, and its ready callback
// fires, once a GlInterface takes it; scale and position are kept in percent of the picture.
package com.pedro.encoder.input.gl.render.filters.`object`

import android.graphics.SurfaceTexture
import android.view.Surface

class SurfaceFilterRender(private val hazir: SurfaceReadyCallback) {
    fun interface SurfaceReadyCallback { fun surfaceReady(surfaceTexture: SurfaceTexture) }

    var surfaceTexture: SurfaceTexture? = null; private set
    var surface: Surface? = null; private set
    var olcek = 0f to 0f; private set
    var konum = 0f to 0f; private set

    /**
     * These only record the values, while RootEncoder's filter also applies them to what it draws.
     */
    fun setScale(genislik: Float, yukseklik: Float) { olcek = genislik to yukseklik }
    fun setPosition(x: Float, y: Float) { konum = x to y }

    internal fun hazirla() {
        val t = SurfaceTexture(0)
        surfaceTexture = t; surface = Surface(t)
        hazir.surfaceReady(t)
    }
}
