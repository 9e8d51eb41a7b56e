/*
 * Reads an EZV text effect by walking its trimmed, non-blank lines with a shared index that each
 * nested parser returns when it has finished its block. parse handles the top-level settings and
 * hands each layer block to parseLayer, which hands each key block to parseKey. Each key is
 * captured as an absolute AbsKey, and toStrAnims turns a layer's sorted keys into an absolute key,
 * each followed by a delta toward the next key. load wraps parse and gives null instead of
 * throwing.
 */
package net.telvetra.client.effect

import java.io.File

/**
 * EZV effect loader.
 *
 * Parses the text EZV format into the shared [StrFile] animation model: each
 * layer's key groups (`{ ... }`) become type-0 keys at the key frames plus
 * type-1 per-frame delta keys between consecutive keys. Layers with
 * `display=0`, no textures or no keys are skipped.
 */
object EzvFile {
    /**
     * Used when no fps= line appears; any given value is clamped to at least 1.
     */
    private const val DEFAULT_EFFECT_FPS = 60

    /**
     * Any failure, whether a read error, a malformed number or the no-drawable-layers case, is
     * caught by runCatching and returned as null.
     */
    fun load(file: File, texturePath: String = ""): StrFile? =
        runCatching { parse(file.readText(Charsets.UTF_8), texturePath) }.getOrNull()

    fun parse(text: String, texturePath: String = ""): StrFile {
        val layers = mutableListOf<StrFile.Layer>()
        // Trimming here lets the nested parsers match "{" and "}" as whole lines even when the
        // file indents them.
        val lines = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        var fps = DEFAULT_EFFECT_FPS
        var maxKey = 0

        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            when {
                // Values are parsed as floats and then truncated, so "29.97" gives 29; a
                // non-numeric value throws NumberFormatException, which load turns into null.
                line.startsWith("fps=", true) -> fps = line.substringAfter('=').trim().toFloat().toInt().coerceAtLeast(1)
                line.startsWith("maxkey=", true) -> maxKey = line.substringAfter('=').trim().toFloat().toInt().coerceAtLeast(0)
                // parseLayer returns the index past what it consumed, so the loop resumes there
                // and skips the i++ below; a rejected layer still moves the index forward.
                line.startsWith("layer:", true) -> {
                    val parsed = parseLayer(lines, i + 1, texturePath)
                    i = parsed.second
                    parsed.first?.let { layers.add(it) }
                    continue
                }
            }
            i++
        }

        if (layers.isEmpty()) throw IllegalArgumentException("EZV has no drawable layers")
        // When maxkey is absent or zero it becomes the largest animation frame across layers, at
        // least 1; last keys at frames 10 and 25 give 25.
        if (maxKey <= 0) maxKey = layers.maxOf { it.animations.maxOfOrNull(StrFile.Animation::frame) ?: 0 }.coerceAtLeast(1)
        return StrFile(fps = fps, maxKey = maxKey, layers = layers)
    }

    private fun parseLayer(lines: List<String>, start: Int, texturePath: String): Pair<StrFile.Layer?, Int> {
        // A layer header must be followed directly by "{"; otherwise nothing is consumed and parse
        // resumes at the line after the header.
        if (start >= lines.size || lines[start] != "{") return null to start
        var i = start + 1
        val textures = mutableListOf<String>()
        val keys = mutableListOf<AbsKey>()
        var display = 1
        while (i < lines.size) {
            val line = lines[i]
            when {
                // Consuming the closing brace makes the returned index point past this layer.
                line == "}" -> { i++; break }
                // A nested brace opens a key block; parseKey returns the index past its closing
                // brace, so the i++ below is skipped.
                line == "{" -> {
                    val parsed = parseKey(lines, i + 1)
                    i = parsed.second
                    parsed.first?.let { keys.add(it) }
                    continue
                }
                // Only an exact zero hides the layer; any other value keeps it.
                line.startsWith("display=", true) -> display = line.substringAfter('=').trim().toFloat().toInt()
                line.startsWith("texname=", true) -> {
                    // Backslashes become forward slashes before the name is joined to texturePath;
                    // an empty name adds no texture.
                    val tex = line.substringAfter('=').trim().replace('\\', '/')
                    if (tex.isNotEmpty()) textures.add(StrFile.joinTex(texturePath, tex))
                }
            }
            i++
        }
        // Skipped layers still return the index, so the caller stays in step with the line list.
        if (display == 0 || textures.isEmpty() || keys.isEmpty()) return null to i
        return StrFile.Layer(texNames = textures, animations = toStrAnims(keys)) to i
    }

    private fun parseKey(lines: List<String>, start: Int): Pair<AbsKey?, Int> {
        var i = start
        var frame = 0
        var aniframe = 0f
        var anitype = 0
        var delay = 0f
        // These defaults apply to any field a key block omits; nothing is inherited from the
        // previous key.
        var pos = floatArrayOf(320f, 240f)
        var xy = floatArrayOf(-1f, -1f, 1f, -1f, 1f, 1f, -1f, 1f)
        var u = 0f
        var v = 0f
        var us = 1f
        var vs = 1f
        var angle = 0f
        var color = floatArrayOf(1f, 1f, 1f, 1f)
        var srcalpha = 5
        var destalpha = 6
        var mtpreset = 0

        while (i < lines.size) {
            val line = lines[i]
            if (line == "}") { i++; break }
            val eq = line.indexOf('=')
            // Lines with no '=' or with '=' first are skipped, and unknown keys fall through the
            // when without effect.
            if (eq <= 0) { i++; continue }
            val key = line.substring(0, eq).trim().lowercase()
            val value = line.substring(eq + 1).trim()
            when (key) {
                "frame" -> frame = value.toFloat().toInt()
                "aniframe" -> aniframe = value.toFloat()
                "anitype" -> anitype = value.toFloat().toInt()
                "delay" -> delay = value.toFloat()
                "angle" -> floats(value).firstOrNull()?.let { angle = it }
                "pos" -> floats(value).let { if (it.size >= 2) pos = floatArrayOf(it[0], it[1]) }
                "points" -> floats(value).let { if (it.size >= 8) xy = FloatArray(8) { n -> it[n] } }
                "uvs" -> floats(value).let { if (it.size >= 2) { us = it[0]; vs = it[1] } }
                "uv" -> floats(value).let { if (it.size >= 2) { u = it[0]; v = it[1] } }
                "color" -> floats(value).let {
                    // Channels are scaled from 0–255 to 0–1, so 255,128,0,255 becomes 1, about
                    // 0.502, 0, 1; values five and six, if present, replace the blend defaults.
                    if (it.size >= 4) color = floatArrayOf(it[0] / 255f, it[1] / 255f, it[2] / 255f, it[3] / 255f)
                    if (it.size >= 6) { srcalpha = it[4].toInt(); destalpha = it[5].toInt() }
                }
                "mtpreset" -> mtpreset = value.toFloat().toInt()
            }
            i++
        }

        return AbsKey(
            frame = frame,
            aniframe = aniframe,
            anitype = anitype,
            delay = delay,
            pos = pos,
            uv = quadUv(u, v, us, vs),
            xy = xy,
            angle = angle,
            color = color,
            srcalpha = srcalpha,
            destalpha = destalpha,
            mtpreset = mtpreset,
        ) to i
    }

    /**
     * Builds the four UV corners of the rectangle starting at (x, y) and
     * spanning us × vs, in the order top-left, top-right, bottom-right,
     * bottom-left.
     */
    private fun quadUv(x: Float, y: Float, us: Float, vs: Float): FloatArray {
        // With x=0.5, y=0, us=0.5, vs=0.25 the corners come out as (0.5,0), (1,0), (1,0.25),
        // (0.5,0.25).
        val ux = floatArrayOf(0f, 1f, 1f, 0f)
        val uy = floatArrayOf(0f, 0f, 1f, 1f)
        val out = FloatArray(8)
        for (k in 0..3) { out[k * 2] = x + ux[k] * us; out[k * 2 + 1] = y + uy[k] * vs }
        return out
    }

    private class AbsKey(
        val frame: Int,
        val aniframe: Float,
        val anitype: Int,
        val delay: Float,
        val pos: FloatArray,
        val uv: FloatArray,
        val xy: FloatArray,
        val angle: Float,
        val color: FloatArray,
        val srcalpha: Int,
        val destalpha: Int,
        val mtpreset: Int,
    ) {
        /**
         * Every array is copied, so the emitted animation never shares buffers with the key it
         * came from.
         */
        fun toType0(): StrFile.Animation = StrFile.Animation(
            frame = frame,
            type = 0,
            pos = pos.copyOf(),
            uv = uv.copyOf(),
            xy = xy.copyOf(),
            aniframe = aniframe,
            anitype = anitype,
            delay = delay,
            angle = angle,
            color = color.copyOf(),
            srcalpha = srcalpha,
            destalpha = destalpha,
            mtpreset = mtpreset,
        )
    }

    private fun toStrAnims(keys: List<AbsKey>): List<StrFile.Animation> {
        // sortedBy is stable, so keys with equal frames keep their file order.
        val sorted = keys.sortedBy(AbsKey::frame)
        val out = ArrayList<StrFile.Animation>(sorted.size * 2)
        for ((index, key) in sorted.withIndex()) {
            out.add(key.toType0())
            val next = sorted.getOrNull(index + 1) ?: continue
            // Dividing by span turns each difference into a per-frame step: pos x going from 100
            // at frame 0 to 160 at frame 20 gives 3 per frame. Equal frames clamp span to 1,
            // avoiding division by zero.
            val span = (next.frame - key.frame).toFloat().coerceAtLeast(1f)
            // For anitype 2/3/4 the delay step is the next key's rate (1 / delay)
            // instead of a per-frame tween between the two keys.
            val delayStep = if (next.anitype == 2 || next.anitype == 3 || next.anitype == 4) {
                // A delay of 4 gives a step of 0.25; a zero or negative delay gives 0.
                if (next.delay > 0f) 1f / next.delay else 0f
            } else {
                (next.delay - key.delay) / span
            }
            // The delta shares the frame of the key it starts from; anitype comes from the next
            // key, while srcalpha, destalpha and mtpreset come from the current one.
            out.add(
                StrFile.Animation(
                    frame = key.frame,
                    type = 1,
                    pos = floatArrayOf((next.pos[0] - key.pos[0]) / span, (next.pos[1] - key.pos[1]) / span),
                    uv = FloatArray(8) { i -> (next.uv[i] - key.uv[i]) / span },
                    xy = FloatArray(8) { i -> (next.xy[i] - key.xy[i]) / span },
                    aniframe = (next.aniframe - key.aniframe) / span,
                    anitype = next.anitype,
                    delay = delayStep,
                    angle = (next.angle - key.angle) / span,
                    color = FloatArray(4) { i -> (next.color[i] - key.color[i]) / span },
                    srcalpha = key.srcalpha,
                    destalpha = key.destalpha,
                    mtpreset = key.mtpreset,
                ),
            )
        }
        // The last key has no following key, so it contributes only its absolute entry.
        return out
    }

    /**
     * Splits on runs of commas and whitespace and drops tokens that are not numbers, so "1, x, 2"
     * gives [1, 2].
     */
    private fun floats(raw: String): List<Float> =
        raw.split(Regex("[,\\s]+")).mapNotNull { it.toFloatOrNull() }
}
