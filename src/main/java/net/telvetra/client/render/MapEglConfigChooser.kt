package net.telvetra.client.render

import android.opengl.GLSurfaceView
import android.util.Log
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay

/**
 * Picks the map view's EGL config: an OpenGL ES 2.0 window surface with 8-bit RGB and a depth
 * buffer. When [samples] is above 0 it asks for that many multisamples first and falls back to a
 * config without multisampling when the device has none.
 */
class MapEglConfigChooser(private val samples: Int) : GLSurfaceView.EGLConfigChooser {

    override fun chooseConfig(egl: EGL10, display: EGLDisplay): EGLConfig {
        if (samples > 0) {
            choose(egl, display, samples)?.let { return it }
            Log.w(TAG, "no EGL config with $samples samples; multisampling off")
        }
        return choose(egl, display, 0)
            ?: throw IllegalArgumentException("no EGL config with RGB888 and a depth buffer")
    }

    private fun choose(egl: EGL10, display: EGLDisplay, samples: Int): EGLConfig? {
        val spec = if (samples > 0) {
            intArrayOf(
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, DEPTH_BITS,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, samples,
                EGL10.EGL_NONE,
            )
        } else {
            intArrayOf(
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, DEPTH_BITS,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE,
            )
        }
        val count = IntArray(1)
        if (!egl.eglChooseConfig(display, spec, null, 0, count) || count[0] <= 0) return null
        val configs = arrayOfNulls<EGLConfig>(count[0])
        if (!egl.eglChooseConfig(display, spec, configs, configs.size, count)) return null
        // eglChooseConfig returns sizes at least as large as asked; the first exact RGB888 match
        // wins, so an RGBA8888 or deeper config is taken only when no exact one exists.
        val value = IntArray(1)
        fun attr(c: EGLConfig, a: Int): Int =
            if (egl.eglGetConfigAttrib(display, c, a, value)) value[0] else 0
        val found = configs.filterNotNull()
        return found.firstOrNull { c ->
            attr(c, EGL10.EGL_RED_SIZE) == 8 && attr(c, EGL10.EGL_GREEN_SIZE) == 8 &&
                attr(c, EGL10.EGL_BLUE_SIZE) == 8 && attr(c, EGL10.EGL_DEPTH_SIZE) >= DEPTH_BITS
        } ?: found.firstOrNull()
    }

    companion object {
        private const val TAG = "MapEglConfigChooser"
        private const val EGL_OPENGL_ES2_BIT = 4
        private const val DEPTH_BITS = 16
    }
}
