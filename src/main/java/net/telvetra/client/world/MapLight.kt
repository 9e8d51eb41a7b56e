package net.telvetra.client.world

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Lighting parameters
 */
class MapLight(
	val ambient: FloatArray = floatArrayOf(1f, 1f, 1f),
	val diffuse: FloatArray = floatArrayOf(0f, 0f, 0f),
	val opacity: Float = 1f,
	/** World-space direction the sun's light travels (normalized). */
	val direction: FloatArray = floatArrayOf(0f, -1f, 0f),
) {
	companion object {
		/** No shading: everything at full brightness. */
		val FULL = MapLight()

		/**
		 * Derives the world-space light direction from RSW longitude/latitude in degrees.
		 * Latitude 0 points straight down (-Y).
		 * The resulting vector is the direction the light travels.
		 */
		fun fromRsw(longitudeDeg: Int, latitudeDeg: Int, diffuse: FloatArray, ambient: FloatArray, opacity: Float): MapLight {
			val lon = Math.toRadians(longitudeDeg.toDouble())
			val lat = Math.toRadians(latitudeDeg.toDouble())

			// Sun direction (from sun toward the world), normalized.
			val dir = floatArrayOf(
				(-cos(lon) * sin(lat)).toFloat(),
				(-cos(lat)).toFloat(),
				(-sin(lon) * sin(lat)).toFloat(),
			)
			val len = sqrt((dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2]).toDouble()).toFloat()
			// The vector is already unit length in exact math, so this only corrects rounding.
			if (len > 1e-5f) {
				dir[0] /= len; dir[1] /= len; dir[2] /= len
			}
			return MapLight(ambient, diffuse, opacity, dir)
		}
	}
}
