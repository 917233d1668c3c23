// Stand-in: RootEncoder's GL view, a renderer that no registry here serves. It keeps the filters it is given
// and makes each one's surface at once, as the GL thread would; it draws only a dark background.
package com.pedro.library.view

import android.content.Context
import android.view.View
import com.pedro.encoder.input.gl.render.filters.`object`.SurfaceFilterRender

interface GlInterface {
    fun addFilter(filtre: SurfaceFilterRender)
    fun removeFilter(filtre: SurfaceFilterRender)
}

/**
 * This is a plain View, while RootEncoder's OpenGlView is a SurfaceView drawn by a GL thread.
 */
class OpenGlView(ctx: Context) : View(ctx), GlInterface {
    init { setBackgroundColor(0xFF202020.toInt()) }  // yayın görüntüsünün yeri
    val filtreler = ArrayList<SurfaceFilterRender>()
    override fun addFilter(filtre: SurfaceFilterRender) { filtreler.add(filtre); filtre.hazirla() }
    override fun removeFilter(filtre: SurfaceFilterRender) { filtreler.remove(filtre) }
}
