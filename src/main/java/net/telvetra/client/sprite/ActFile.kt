/*
 * Parses a little-endian binary animation container into actions made of frames, where each frame
 * holds drawable clips, attach points and an event id, and then answers lookups by action and
 * direction. load reads a header (two magic letters, a two-byte version combined as low + high ×
 * 10, and an action count). It then reads nested action, frame and clip records whose layout grows
 * with the version, followed by an optional trailing sound table and per-action intervals.
 * clipIndex turns (action, direction) into a list index, and frameCount, frame and delayMs all use
 * it, so they share the same fallback rules.
 */
package net.telvetra.client.sprite

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Parsed .act animation container: per-action frames with their clip
 * placements, attach points and event ids, plus the sound name table and
 * per-action delays when the file version carries them.
 */
class ActFile(
    val actions: List<Action>,
    /** Per-action frame interval in ms (file stores interval units → ×25). */
    val delaysMs: FloatArray,
    val sounds: List<String> = emptyList(),
) {
    data class Action(val frames: List<Frame>)
    data class Frame(
        val clips: List<Clip>,
        val attachPoints: List<AttachPoint>,
        /** ACT event index, -1 if none. */
        val eventId: Int = -1,
    )
    data class AttachPoint(val x: Int, val y: Int)
    data class Clip(
        val x: Int,
        val y: Int,
        val sprNo: Int,
        val mirror: Boolean,
        val colorArgb: Int,
        val scaleX: Float,
        val scaleY: Float,
        val rotation: Float,
        val sprType: Int,
    )

    /** Clip indices: 8-direction block or the actions.size<8 fallback. */
    fun clipIndex(action: Int, direction: Int): Int {
        if (actions.isEmpty()) return 0
        /**
         * With at least 8 actions, each logical action owns 8 consecutive entries, one per
         * direction. With fewer, direction is ignored.
         */
        val stride = if (actions.size >= 8) 8 else 1
        /**
         * The double modulo keeps negative directions in range: -1 gives ((-1 % 8) + 8) % 8 = 7.
         */
        val dir = if (stride == 8) ((direction % 8) + 8) % 8 else 0
        val idx = action * stride + dir
        /**
         * An out-of-range action falls back to the same direction in block 0. For example, with 16
         * actions, action 3 direction 2 gives idx 26 ≥ 16, so it returns 2. With stride 1 the
         * fallback is index 0.
         */
        return if (idx < actions.size) idx else if (stride == 8) dir else 0
    }

    fun frameCount(action: Int, direction: Int): Int =
        actions.getOrNull(clipIndex(action, direction))?.frames?.size ?: 0

    fun frame(action: Int, direction: Int, frame: Int): Frame? {
        val f = actions.getOrNull(clipIndex(action, direction))?.frames ?: return null
        if (f.isEmpty()) return null
        // The frame index wraps both ways so an ever-growing counter loops: with 5 frames, frame 7
        // gives 2 and frame -1 gives 4.
        val i = ((frame % f.size) + f.size) % f.size
        return f[i]
    }

    fun delayMs(action: Int, direction: Int): Float {
        val di = clipIndex(action, direction)
        // Intervals of 1 ms or less (including 0 and negative values) count as unset and yield the
        // 100 ms default.
        return delaysMs.getOrNull(di)?.takeIf { it > 1f } ?: DEFAULT_DELAY_MS
    }

    /** Convenience: the first frame of action 0 (south standing frame). */
    fun standingSouth(): Frame? = actions.getOrNull(0)?.frames?.getOrNull(0)

    companion object {
        // Body/head/headgear action indices (direction × 8 block = base + dir).
        const val IDLE = 0
        const val WALK = 1
        const val SIT = 2
        const val PICKUP = 3
        const val ATTACK1 = 5
        const val HURT = 6
        const val FREEZE = 7
        const val DIE = 8
        const val FREEZE2 = 9
        const val ATTACK2 = 10
        const val ATTACK3 = 11
        const val CAST = 12

        // Mob action indices.
        const val MOB_ATTACK = 2
        const val MOB_HURT = 3
        const val MOB_DIE = 4
        const val STANDBY = 4

        private const val DEFAULT_DELAY_MS = 100f

        fun load(file: File): ActFile = load(file.readBytes())

        fun load(bytes: ByteArray): ActFile {
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // The two magic letters occupy bytes 0 and 1. Any other pair throws
            // IllegalArgumentException.
            require(buf.get().toInt().toChar() == 'A' && buf.get().toInt().toChar() == 'C') { "not an ACT file" }
            val low = buf.get().toInt() and 0xFF
            val high = buf.get().toInt() and 0xFF
            // For example, version bytes 4 and 2 give 4 + 2 × 10 = 24, which enables the separate
            // scaleY below.
            val version = low + high * 10

            // Read as unsigned 16-bit, so the count is 0..65535.
            val actionCount = buf.short.toInt() and 0xFFFF
            buf.position(buf.position() + 10) // FutureUse

            val actions = ArrayList<Action>(actionCount)
            for (a in 0 until actionCount) {
                val frameCount = buf.int
                val frames = ArrayList<Frame>(frameCount)
                for (i in 0 until frameCount) {
                    buf.position(buf.position() + 32) // FutureUse
                    val clipCount = buf.int
                    val clips = ArrayList<Clip>(clipCount)
                    for (c in 0 until clipCount) {
                        val x = buf.int
                        val y = buf.int
                        val sprNo = buf.int
                        val flags = buf.int
                        val r = buf.get().toInt() and 0xFF
                        val gch = buf.get().toInt() and 0xFF
                        val b = buf.get().toInt() and 0xFF
                        val alpha = buf.get().toInt() and 0xFF
                        val scaleX = buf.float
                        // Before version 24, one stored scale is used for both axes.
                        val scaleY = if (version >= 24) buf.float else scaleX
                        val rotation = buf.int.toFloat()
                        val sprType = buf.int
                        if (version >= 25) {
                            buf.int; buf.int // skipped
                        }
                        // Only bit 0 of flags sets mirror. The color bytes are stored R, G, B, A
                        // but packed as ARGB: r=255, g=0, b=0, alpha=128 gives 0x80FF0000.
                        clips.add(
                            Clip(
                                x, y, sprNo,
                                (flags and 1) != 0,
                                (alpha shl 24) or (r shl 16) or (gch shl 8) or b,
                                scaleX, scaleY, rotation, sprType,
                            )
                        )
                    }
                    // eventId — i32 from version 20 on, otherwise -1 (none).
                    val eventId = if (version >= 20) buf.int else -1
                    val points = ArrayList<AttachPoint>()
                    if (version >= 23) {
                        // Each attach point record takes four ints, and only the second and third
                        // are kept as x and y.
                        val pc = buf.int
                        repeat(pc) {
                            buf.int // unused
                            val px = buf.int; val py = buf.int
                            buf.int
                            points.add(AttachPoint(px, py))
                        }
                    }
                    frames.add(Frame(clips, points, eventId))
                }
                actions.add(Action(frames))
            }

            // Pre-filled so that actions with no stored interval, or files without the delay
            // section, keep the default.
            val delays = FloatArray(actionCount) { DEFAULT_DELAY_MS }
            val sounds = ArrayList<String>()

            // The trailing sections are optional. A file that ends here yields empty sounds and
            // default delays rather than an error.
            if (version >= 21 && buf.remaining() >= 4) {
                val soundCount = buf.int
                // A count outside 0..4096 skips the name table entirely.
                if (soundCount in 0..4096) {
                    repeat(soundCount) {
                        // Each name is a fixed 40-byte slot. A slot cut short by the end of the
                        // buffer is skipped instead of causing an underflow.
                        if (buf.remaining() >= SOUND_NAME_BYTES) {
                            sounds.add(readFixedCString(buf, SOUND_NAME_BYTES))
                        }
                    }
                }
                if (version >= 22) {
                    for (i in 0 until actionCount) {
                        if (buf.remaining() < 4) break
                        // Stored intervals are multiplied by 25: 4.0 becomes 100 ms. The loop
                        // stops when the buffer runs out, leaving later actions at the default.
                        delays[i] = buf.float * INTERVAL_TO_MS
                    }
                }
            }

            return ActFile(actions, delays, sounds)
        }

        private const val INTERVAL_TO_MS = 25f
        private const val SOUND_NAME_BYTES = 40

        private fun readFixedCString(buf: ByteBuffer, len: Int): String {
            val arr = ByteArray(len)
            buf.get(arr)
            // Text ends at the first NUL byte, or uses all len bytes if there is none. ISO-8859-1
            // maps each byte to one char, so any byte sequence decodes.
            val end = arr.indexOf(0).let { if (it >= 0) it else len }
            return String(arr, 0, end, Charsets.ISO_8859_1).trim()
        }
    }
}
