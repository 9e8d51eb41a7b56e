/*
 * Looks up a named ground key in a preset table and turns it into a per-unit record at spawn, then
 * builds two draw lists from collections of those records: flat colored tiles and bobbing textured
 * sprites. The hover texture is fixed once per unit in spawn, taken from the preset path, a random
 * gem pick or the next entry of a shared note cycle. flatTiles and hoverDraws read only their
 * arguments and the clock. The note cursor is object-wide state, so the order in which note units
 * spawn decides which note each one gets.
 */
package net.telvetra.client.render

import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

object SongGroundFx {

    // 호버 흔들림 위상 = nowMs / BOB_PERIOD.
    private const val BOB_PERIOD = 1696.4601f

    /**
     * Multiplies the bob offset in hoverDraws. Bob stays within 0.2 to 0.6, so a sprite sits 1 to
     * 3 world units above its unit.
     */
    const val WORLD_SCALE = 5f

    data class Rgba(val r: Float, val g: Float, val b: Float, val a: Float)

    data class Hover(
        val texture: String?,
        val size: Float = 0.5f,
        val alpha: Float = 0.7f,
        val tintR: Float = 1f,
        val tintG: Float = 1f,
        val tintB: Float = 1f,
    )

    /**
     * A null flat gives the unit no tile. bragiNote and abyssGem replace the hover texture at
     * spawn, and bragiNote is checked first.
     */
    data class Preset(val flat: Rgba?, val hover: Hover?, val abyssGem: Boolean = false, val bragiNote: Boolean = false)

    // 바닥 타일 반폭.
    const val TILE_HALF = 2.5f

    // 아비스 젬 텍스처 후보 (스폰마다 하나를 랜덤 선택).
    private val ABYSS_GEMS = listOf(
        "texture/effect/레드젬스톤.bmp",
        "texture/effect/옐로우젬스톤.bmp",
        "texture/effect/블루젬스톤.bmp",
    )

    // 브라기 288: 8음 중 랜덤으로 미리 뽑아 둔 24개 음표를 순서대로 순환.
    private val BRAGI_NOTES = IntArray(24) { Random.nextInt(1, 9) }
    /**
     * Wraps at 24 and is shared by every spawn. BRAGI_NOTES is filled once when the object
     * initializes, with values 1 to 8 because the upper bound is exclusive, so the note sequence
     * repeats every 24 note spawns.
     */
    private var bragiCursor = 0

    private fun nextBragiTexture(): String {
        val n = BRAGI_NOTES[bragiCursor]
        bragiCursor = (bragiCursor + 1) % BRAGI_NOTES.size
        // For example, n = 3 yields spell_03.bmp. n is always one digit, so the 0 keeps the number
        // two digits wide.
        return "texture/effect/spell_0$n.bmp"
    }

    private fun hoverPath(file: String) = "texture/effect/$file"

    /**
     * Every entry goes through preset(), so hover is never null here. A null bmp still yields a
     * Hover with a null texture, so 394 and 517 draw only tiles, while 288 has no tile and only a
     * note sprite.
     */
    val PRESETS: Map<String, Preset> = mapOf(
        "277_ground" to preset(Rgba(1f, 1f, 1f, 0.05f), "lens_w.bmp"),
        "278_ground" to preset(Rgba(0.9294117647f, 0.6196078431f, 1f, 0.05f), "zz.bmp"),
        "279_ground" to preset(Rgba(0.9882352941f, 0.7803921569f, 0.7803921569f, 0.05f), "pocket.bmp"),
        "280_ground" to preset(Rgba(0.5019607843f, 1f, 0.7607843137f, 0.05f), "lens_g.bmp"),
        "281_ground" to preset(Rgba(0.9294117647f, 0.3960784314f, 0.9882352941f, 0.05f), "melody_b.bmp"),
        "282_ground" to preset(Rgba(0.1098039216f, 0.9254901961f, 1f, 0.05f), "twirl.bmp"),
        "283_ground" to preset(Rgba(0.8627450980f, 0.3960784314f, 0.9882352941f, 0.05f), "safeline.bmp"),
        "284_ground" to preset(Rgba(1f, 1f, 1f, 0.05f), null, alpha = 1f, abyssGem = true),
        "285_ground" to preset(Rgba(0.2823529412f, 0.2313725490f, 1f, 0.05f), "lens_b.bmp"),
        "286_ground" to preset(Rgba(1f, 0.7529411765f, 0.7960784314f, 0.05f), "melody_b.bmp"),
        "287_ground" to preset(Rgba(1f, 0.8f, 0.85f, 0.4f), "lens_r.bmp"),
        "288_ground" to preset(
            flat = null, bmp = null, bragiNote = true, alpha = 0.61f,
            tintR = 0.61f, tintG = 0.61f, tintB = 1f,
        ),
        "289_ground" to preset(Rgba(1f, 1f, 0f, 0.05f), "idun_apple.bmp", size = 1f),
        "290_ground" to preset(Rgba(1f, 1f, 1f, 0.05f), "lens_w.bmp"),
        "291_ground" to preset(Rgba(0.9019607843f, 0.8196078431f, 0.8196078431f, 0.05f), "melody_a.bmp"),
        "292_ground" to preset(Rgba(0.1098039216f, 1f, 0.4509803922f, 0.05f), "lens_g.bmp"),
        "293_ground" to preset(Rgba(0.9882352941f, 0.4352941176f, 0.3960784314f, 0.05f), "heart_2.bmp"),
        "294_ground" to preset(Rgba(1f, 0.5019607843f, 0.7176470588f, 0.05f), "safeline.bmp"),
        "394_ground" to preset(Rgba(1f, 0.5411764706f, 0.7333333333f, 0.6f), null),
        "517_ground" to preset(Rgba(0.6666666667f, 0.6666666667f, 0.6666666667f, 0.15f), null),
    )

    /**
     * hoverPath is applied only when bmp is non-null, so a null bmp stays a null texture.
     */
    private fun preset(
        flat: Rgba?,
        bmp: String?,
        size: Float = 0.5f,
        alpha: Float = 0.7f,
        tintR: Float = 1f,
        tintG: Float = 1f,
        tintB: Float = 1f,
        abyssGem: Boolean = false,
        bragiNote: Boolean = false,
    ) = Preset(
        flat,
        Hover(bmp?.let { hoverPath(it) }, size, alpha, tintR, tintG, tintB),
        abyssGem = abyssGem,
        bragiNote = bragiNote,
    )

    fun isSongGround(named: String?): Boolean = named != null && named in PRESETS

    data class Unit(
        val unitId: Long,
        val x: Float,
        val y: Float,
        val z: Float,
        val flat: Rgba?,
        val hoverTexture: String?,
        val hoverSize: Float,
        val hoverAlpha: Float,
        val hoverTintR: Float,
        val hoverTintG: Float,
        val hoverTintB: Float,
        val hoverIndex: Int,
    )

    /**
     * Unknown names return null. The hover fallbacks below match the Hover defaults and apply only
     * when hover is null, which no PRESETS entry produces. hoverIndex keeps only the low 32 bits
     * of unitId, which is enough because later code reads only its parity.
     */
    fun spawn(unitId: Long, x: Float, y: Float, z: Float, named: String): Unit? {
        val p = PRESETS[named] ?: return null
        val hover = p.hover
        val texture = when {
            p.bragiNote -> nextBragiTexture()
            p.abyssGem -> ABYSS_GEMS.random()
            hover != null -> hover.texture
            else -> null
        }
        return Unit(
            unitId = unitId,
            x = x, y = y, z = z,
            flat = p.flat,
            hoverTexture = texture,
            hoverSize = hover?.size ?: 0.5f,
            hoverAlpha = hover?.alpha ?: 0.7f,
            hoverTintR = hover?.tintR ?: 1f,
            hoverTintG = hover?.tintG ?: 1f,
            hoverTintB = hover?.tintB ?: 1f,
            hoverIndex = unitId.toInt(),
        )
    }

    data class FlatTile(
        val x: Float,
        val y: Float,
        val z: Float,
        val half: Float,
        val r: Float,
        val g: Float,
        val b: Float,
        val a: Float,
    )

    /**
     * Units with a null flat produce no tile. Every tile has half-width TILE_HALF, so it spans 5
     * units.
     */
    fun flatTiles(units: Collection<Unit>): List<FlatTile> {
        if (units.isEmpty()) return emptyList()
        return units.mapNotNull { u ->
            val f = u.flat ?: return@mapNotNull null
            FlatTile(
                x = u.x,
                y = u.y,
                z = u.z,
                half = TILE_HALF,
                r = f.r,
                g = f.g,
                b = f.b,
                a = f.a,
            )
        }
    }

    data class HoverDraw(
        val id: Long,
        val x: Float,
        val y: Float,
        val z: Float,
        val texture: String,
        val scale: Float,
        val alpha: Float,
        val tintR: Float,
        val tintG: Float,
        val tintB: Float,
    )

    fun hoverDraws(units: Collection<Unit>, nowMs: Long): List<HoverDraw> {
        if (units.isEmpty()) return emptyList()
        return units.mapNotNull { u ->
            val texture = u.hoverTexture ?: return@mapNotNull null
            // An even hoverIndex adds π, so units with alternating ids bob in opposite phase.
            val phase = nowMs / BOB_PERIOD + if (u.hoverIndex and 1 == 0) PI.toFloat() else 0f
            // Example: at nowMs = 0 with an even index, sin(π) ≈ 0, so bob = 0.4 and y rises by
            // 2.0.
            val bob = 0.4f - sin(phase) * 0.2f
            HoverDraw(
                id = -800_000L - u.unitId,
                x = u.x, y = u.y + bob * WORLD_SCALE, z = u.z,
                texture = texture,
                scale = u.hoverSize * 1.4f,
                alpha = u.hoverAlpha,
                tintR = u.hoverTintR,
                tintG = u.hoverTintG,
                tintB = u.hoverTintB,
            )
        }
    }
}
