package net.telvetra.client.world

import java.io.File

/**
 * The .rsw (Resource / world) file. Parsed for the referenced .gnd terrain and
 * .gat gameplay file names, the water block, the lighting parameters and the
 * placed models and sound emitters. Other fields are skipped.
 */
class RswFile(
    val gndFile: String,
    /** .gat collision filename recorded by the RSW, or "" when absent. */
    val gatFile: String,
    val water: Water,
    /** Directional (ground) light colour from the RSW lighting parameters. */
    val diffuse: FloatArray,
    /** Ambient light colour from the RSW lighting parameters. */
    val ambient: FloatArray,
    val light: MapLight,
    val models: List<ModelPlacement>,
    /** Ambient sound emitters (campfires, waterfalls, …) placed on the map. */
    val sounds: List<SoundPlacement> = emptyList(),
) {
    /** Waterplane y (world-up). */
    val waterLevel: Float get() = water.level

    /**
     * The .rsw WATER block. Only [level] is required (pin the surface); the
     * rest drive the animated ocean. Default type gives a translucent surface.
     */
    data class Water(
        val level: Float,
        val type: Int = 0,          // water kind
        val waveHeight: Float = 1.0f,
        val waveSpeed: Float = 2.0f,
        val wavePitch: Float = 50.0f,
        val animSpeed: Int = 3,
    ) {
        /** Opacity: fully opaque for types 4 and 6, translucent otherwise. */
        val opacity: Float get() = if (type == 4 || type == 6) 1.0f else 0.6f
    }

    /** One 3D model instanced on the map. */
    class ModelPlacement(
        val modelName: String,             // model path, '/'-separated
        val pos: FloatArray,               // position (x, y, z)
        val rot: FloatArray,               // rotation (x, y, z)
        val scale: FloatArray,             // per-object scale (x, y, z)
    )

    /**
     * A map-placed ambient sound (type 3).
     */
    class SoundPlacement(
        val name: String,
        val file: String,
        val pos: FloatArray,        // position (x, y, z)
        val volume: Float,
        val width: Int,
        val height: Int,
        val range: Float,
        val cycleSec: Float,        // repeat cycle in seconds (> 0, default 4)
    )

    companion object {
        fun load(file: File): RswFile = load(file.readBytes())

        fun load(bytes: ByteArray): RswFile {
            val r = RoReader(bytes)
            require(r.magic(4) == "GRSW") { "not an RSW file" }
            val major = r.u8()
            val minor = r.u8()
            // Packs the two version bytes into one number, so 2.1 becomes 21. This assumes minor
            // stays below 10.
            val ver = major * 10 + minor

            // Files from version 24 on carry an extra int and byte before the ini name. Both must
            // be consumed first, or every later field is read from the wrong offset.
            if (ver >= 24) r.i32()                  // skipped
            if (ver >= 24) r.u8()                   // skipped
            r.str(40)                               // ini filename (skipped)

            val gndFile = r.str(40)
            val gatFile = r.str(40)
            r.str(40)                               // unknown
            val waterLevel = r.f32()
            val waterType = r.i32()
            val waveHeight = r.f32()
            val waveSpeed = r.f32()
            val wavePitch = r.f32()
            // A stored animSpeed of 0 or less is read as 1.
            val animSpeed = r.i32().coerceAtLeast(1)
            val water = Water(waterLevel, waterType, waveHeight, waveSpeed, wavePitch, animSpeed)
            val lightLongitude = r.i32()
            val lightLatitude = r.i32()
            val diffuse   = r.vec3()
            val ambient   = r.vec3()
            // Versions before 17 have no intensity field, so 1 is used and no bytes are consumed.
            val intensity = if (ver >= 17) r.f32() else 1f
            val light = MapLight.fromRsw(
                lightLongitude, lightLatitude, diffuse, ambient, intensity,
            )
            // These four ints must still be read so that the object count lands on the right
            // offset.
            r.i32(); r.i32(); r.i32(); r.i32()      // skipped

            val objectCount = r.i32()
            val models = ArrayList<ModelPlacement>()
            // Sound emitters surface as SoundPlacement (type 3).
            // Effect emitters (type 2) and type 4 objects are skipped.
            val sounds = ArrayList<SoundPlacement>()
            // Each record type has a fixed size, and skipped types must consume exactly that many
            // bytes to keep the next record aligned. An unknown type has no known size, so parsing
            // stops. A count of 0 or less yields no objects.
            for (i in 0 until objectCount) {
                when (val ot = r.i32()) {
                    1 -> {                                    // model instance
                        r.str(40)                            // instance name (skipped)
                        r.i32()                              // anim type
                        r.f32()                              // animation speed
                        r.i32()                              // block type
                        // Paths are stored with backslashes and are normalised to '/'.
                        val modelName = r.str(80).replace('\\', '/')
                        r.str(80)                            // node name (skipped)
                        val pos = r.vec3()
                        val rot = r.vec3()
                        val scale = r.vec3()
                        models += ModelPlacement(modelName, pos, rot, scale)
                    }
                    2 -> r.skip(108)                         // effect emitter (skipped)
                    3 -> {                                    // sound emitter (map ambience)
                        val name = r.str(80)
                        val file = r.str(80).replace('\\', '/')
                        val pos = r.vec3()
                        val vol = r.f32()
                        val w = r.i32()
                        val h = r.i32()
                        val range = r.f32()
                        // Versions before 20 have no cycle field and fall back to 4 seconds.
                        val cycle = if (ver >= 20) r.f32() else 4.0f
                        // Emitters with an empty file name are dropped, but their bytes have
                        // already been read, so alignment holds.
                        if (file.isNotEmpty()) {
                            // A stored cycle of 0 or less is also replaced by 4 seconds.
                            sounds += SoundPlacement(name, file, pos, vol, w, h, range, if (cycle > 0f) cycle else 4.0f)
                        }
                    }
                    4 -> r.skip(116)                         // skipped
                    else -> error("unknown RSW object type $ot at #$i off ${r.position}")
                }
            }
            return RswFile(gndFile, gatFile, water, diffuse, ambient, light, models, sounds)
        }
    }
}
