/*
 * Describes layered, animated cylinder effects and the math that turns one of them into vertices.
 * A Pulse names a Kind and a start time. durationMs, effectiveDurationMs and pulseLifetimeMs set
 * how long it lasts, and layers gives its stack of Layer values. For each layer, sample turns an
 * age into a WarpFx.AnimSample of radii, height and alpha; for repeat-burst layers,
 * overlappingInstanceAges supplies several ages to sample. expandCylinder then scales, rotates and
 * offsets a unit ring mesh into interleaved vertex floats, using the angle from pulseAngleY and
 * the layer's color and lift.
 */
package net.telvetra.client.render

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Data and math for animated cylinder skill effects.
 */
object SkillCylinderFx {

    const val WORLD_SCALE = 5f

    /**
     * durationMs and layers are exhaustive when-expressions with no else branch, so a new constant
     * fails to compile until both cover it; the other per-kind helpers give it their else default.
     */
    enum class Kind {
        BASH,
        MAGNUM,
        BEGIN_SPELL,
        BEGIN_SPELL_WATER,
        BEGIN_SPELL_FIRE,
        BEGIN_SPELL_WIND,
        BEGIN_SPELL_EARTH,
        BEGIN_SPELL_HOLY,
        BEGIN_SPELL_POISON,
        SAFETY_WALL,
        HEAL,
        HEAL_HIT,
        ITEM_HEAL,
        READY_PORTAL,
        PORTAL,
        TELEPORT,
        SANCTUARY,
        MAGNUS,
        GUARD,
        FIRE_PILLAR,
        DEFENDER,
        REFLECT_SHIELD,
        GRANDCROSS,
        GRANDCROSS_ARC,
        PROPERTY_GROUND_RED,
        PROPERTY_GROUND_BLUE,
        PROPERTY_GROUND_YELLOW,
        FURY,
        CHAIN_COMBO_RING,
        ABSORB_RING,
        ASURA_RING,
        COLDBOLT_LAND,
    }

    /** One stacked cylinder layer. */
    data class Layer(
        val bottomSize: Float,
        val topSize: Float,
        val height: Float,
        val red: Float,
        val green: Float,
        val blue: Float,
        val alphaMax: Float,
        /**
         * 0 static, 1 grow height, 2 grow top size, 4 repeat burst, 5 rise and fall,
         * 6 pulsing size; any other value swells and widens over the duration.
         */
        val animation: Int = 0,
        /** Vertical offset subtracted from the base Y. */
        val baseLift: Float = 0f,
        /** Period of one replayed burst (ms). Defaults to full effect duration when 0. */
        val repeatCycleMs: Long = 0L,
        /** Gap between burst start times (ms). */
        val repeatIntervalMs: Long = 0L,
        val useAlpha1Texture: Boolean = false,
    )

    /** Active or recent pulse at one world cell. */
    data class Pulse(
        val id: Long,
        val x: Float,
        val y: Float,
        val z: Float,
        val startMs: Long,
        val kind: Kind,
        /** >0 overrides the kind's default duration. */
        val durationMs: Long = 0L,
        val aid: Long = 0L,
        /** Optional Y rotation in radians; a non-finite value falls back to [baseAngleY]. */
        val angleYRad: Float = Float.NaN,
    )

    /**
     * Both layers flare upward from a narrow base and use animation 0, so the shape stays fixed
     * and only fades in and out over the kind's 1000 ms.
     */
    val BASH_LAYERS = listOf(
        Layer(0.5f, 10f, 11f, 1f, 1f, 1f, 0.55f),
        Layer(2f, 7f, 8f, 0.95f, 0.9f, 0.75f, 0.4f),
    )

    val MAGNUM_LAYERS = listOf(
        Layer(6f, 14f, 7f, 1f, 0.35f, 0.1f, 0.65f),
        Layer(4f, 11f, 5f, 1f, 0.55f, 0.15f, 0.5f),
    )

    /**
     * Animation 2 grows the top radius toward 25 over the first 1000 ms, never below 2.5 (half the
     * bottom).
     */
    val BEGIN_SPELL_LAYERS = listOf(
        Layer(5f, 25f, 20f, 1f, 0.95f, 0.35f, 0.80f, animation = 2),
    )

    /**
     * The elemental kinds share one three-layer shape from elementalLayers; only the color and the
     * three alphas differ.
     */
    val BEGIN_SPELL_WATER_LAYERS = elementalLayers(
        red = 0.5f, green = 0.5f, blue = 1f,
        tallAlpha = 0.2f, shortAlpha = 0.2f, coneAlpha = 0.6f,
    )

    val BEGIN_SPELL_FIRE_LAYERS = elementalLayers(
        red = 1f, green = 0.4f, blue = 0.4f,
        tallAlpha = 0.3f, shortAlpha = 0.3f, coneAlpha = 0.6f,
    )

    val BEGIN_SPELL_WIND_LAYERS = elementalLayers(
        red = 0.6f, green = 1f, blue = 0.6f,
        tallAlpha = 0.3f, shortAlpha = 0.6f, coneAlpha = 0.6f,
    )

    val BEGIN_SPELL_EARTH_LAYERS = elementalLayers(
        red = 1f, green = 1f, blue = 1f,
        tallAlpha = 0.5f, shortAlpha = 1f, coneAlpha = 1f,
    )

    val BEGIN_SPELL_POISON_LAYERS = elementalLayers(
        red = 0.8f, green = 0.8f, blue = 0.8f,
        tallAlpha = 0.3f, shortAlpha = 0.7f, coneAlpha = 0.7f,
    )

    val BEGIN_SPELL_HOLY_LAYERS = listOf(
        Layer(5f, 25f, 20f, 1f, 1f, 1f, 0.80f, animation = 2),
    )

    /** Three stacked cylinders in slightly different colors. */
    val SAFETY_WALL_LAYERS = listOf(
        Layer(3.0f, 3.0f, 52.5f, 0.85f, 0.20f, 0.90f, 0.65f),
        Layer(3.25f, 3.25f, 45.0f, 0.90f, 0.25f, 0.95f, 0.55f),
        Layer(3.5f, 3.5f, 52.5f, 0.80f, 0.15f, 0.85f, 0.60f),
    )

    /**
     * Two coaxial cylinders, radius 4.75 and 5, whose height grows over min(1000, duration), which
     * is the first 1000 ms of the 1500 ms heal.
     */
    val HEAL_LAYERS = listOf(
        Layer(4.75f, 4.75f, 40f, 0.7f, 1f, 0.7f, 0.2f, animation = 1),
        Layer(5f, 5f, 40f, 0.7f, 1f, 0.7f, 0.2f, animation = 1),
    )

    val HEAL_HIT_LAYERS = listOf(
        Layer(4.75f, 4.75f, 50f, 1f, 1f, 1f, 0.2f, animation = 1),
        Layer(5f, 5f, 45f, 1f, 1f, 1f, 0.2f, animation = 1),
    )

    val ITEM_HEAL_LAYERS = listOf(
        Layer(4.75f, 4.75f, 50f, 1f, 1f, 1f, 0.2f, animation = 1),
    )

    /**
     * Flat burst disc: each instance widens over 500 ms and a new one starts every 200 ms, so at
     * most three overlap, e.g. ages 450, 250 and 50 at pulse age 450.
     */
    val READY_PORTAL_LAYERS = listOf(
        Layer(
            12f, 19.5f, 0.5f, 0.6f, 0.6f, 1f, 0.4f,
            animation = 4,
            repeatCycleMs = 500L,
            repeatIntervalMs = 200L,
        ),
    )

    /**
     * Same burst disc as READY_PORTAL, plus two tall static columns and a small disc lifted 10
     * units with useAlpha1Texture set.
     */
    val PORTAL_LAYERS = listOf(
        Layer(
            12f, 19.5f, 0.5f, 0.6f, 0.6f, 1f, 0.4f,
            animation = 4,
            repeatCycleMs = 500L,
            repeatIntervalMs = 200L,
        ),
        Layer(3f, 3f, 75f, 0.6f, 0.6f, 1f, 0.3f),
        Layer(4f, 4f, 65f, 0.6f, 0.6f, 1f, 0.3f),
        Layer(5f, 5f, 5f, 0.6f, 0.6f, 1f, 0.5f, baseLift = 10f, useAlpha1Texture = true),
    )

    /**
     * Rise-and-fall layers whose height peaks at 750 ms, half of the 1500 ms duration, then drops
     * back to the 0.05 floor; the thinnest layer is the tallest.
     */
    val TELEPORT_LAYERS = listOf(
        Layer(1.5f, 1.5f, 175f, 0.6f, 0.6f, 1f, 0.5f, animation = 5),
        Layer(3f, 4f, 125f, 0.6f, 0.6f, 1f, 0.5f, animation = 5),
        Layer(4f, 5f, 65f, 0.6f, 0.6f, 1f, 0.5f, animation = 5),
        Layer(5f, 6.5f, 25f, 0.6f, 0.6f, 1f, 0.5f, animation = 5),
    )

    /**
     * A steady faint layer plus a repeating one. Cycle and interval are both 2000 ms, so
     * overlappingInstanceAges yields one instance that restarts every 2 s.
     */
    val SANCTUARY_LAYERS = listOf(
        Layer(3.5f, 3.5f, 10f, 0.5f, 0.9f, 0.5f, 0.30f),
        Layer(3.5f, 3.5f, 10f, 0.5f, 0.9f, 0.5f, 0.10f,
            animation = 1, repeatCycleMs = 2000L, repeatIntervalMs = 2000L),
    )

    val MAGNUS_LAYERS = listOf(
        Layer(3.5f, 3.5f, 25f, 1f, 0.35f, 0.25f, 0.20f),
        Layer(3.5f, 3.5f, 25f, 1f, 0.35f, 0.25f, 0.10f, animation = 1,
            repeatCycleMs = 2000L, repeatIntervalMs = 2000L),
    )

    /**
     * Each layer spans baseLift to baseLift + height, so they stack end to end: 1.5 to 5.0, 5.0 to
     * 10.7, then 10.7 to 14.2, widening from 5 to 7.5 and narrowing back.
     */
    val GUARD_LAYERS = listOf(
        Layer(7.5f, 5.0f, 3.5f, 0.91f, 1f, 0.9f, 0.6f, baseLift = 10.700001f),
        Layer(7.5f, 7.5f, 5.7f, 0.91f, 1f, 0.9f, 0.6f, baseLift = 5.0f),
        Layer(5.0f, 7.5f, 3.5f, 0.91f, 1f, 0.9f, 0.6f, baseLift = 1.5f),
    )

    /**
     * Each later layer is narrower, taller and fainter than the one before.
     */
    val FIRE_PILLAR_LAYERS = listOf(
        Layer(5f, 10f, 15f, 1f, 1f, 1f, 0.85f),
        Layer(3.5f, 7.5f, 25f, 1f, 1f, 1f, 0.70f),
        Layer(2.5f, 5f, 35f, 1f, 1f, 1f, 0.55f),
    )

    val DEFENDER_LAYERS = listOf(
        Layer(7.5f, 7.5f, 50f, 1f, 1f, 1f, 0.6f, animation = 1),
    )

    /** Same cylinder shape as Defender. */
    val REFLECT_SHIELD_LAYERS = listOf(
        Layer(7.5f, 7.5f, 50f, 1f, 1f, 1f, 0.6f, animation = 1),
    )

    /**
     * With cycle 1000 and interval 500, two instances overlap, e.g. ages 700 and 200 at pulse age
     * 1200.
     */
    val GRANDCROSS_LAYERS = listOf(
        Layer(3.5f, 3.5f, 25f, 1f, 1f, 1f, 0.1f, animation = 1,
            repeatCycleMs = 1000L, repeatIntervalMs = 500L),
    )

    val GRANDCROSS_ARC_LAYERS = listOf(
        Layer(15f, 15f, 25f, 1f, 1f, 1f, 0.1f, animation = 1,
            repeatCycleMs = 1000L, repeatIntervalMs = 500L),
    )

    /**
     * All three property-ground kinds share this list, so their layers are identical. Animation 6
     * pulses both radii between half and full size.
     */
    val PROPERTY_GROUND_LAYERS = listOf(
        Layer(5f, 15f, 10f, 1f, 1f, 1f, 0.7f, animation = 6),
    )

    /**
     * Up to 15 bursts can fall in time, but overlappingInstanceAges stops at 9. At pulse age 1400
     * it keeps ages 1400 down to 600 and drops the six youngest.
     */
    val FURY_LAYERS = listOf(
        Layer(10f, 25f, 10f, 1f, 0.9f, 0.2f, 0.5f, animation = 4,
            repeatCycleMs = 1500L, repeatIntervalMs = 100L),
    )

    val CHAIN_COMBO_RING_LAYERS = listOf(
        Layer(15f, 30f, 10f, 1f, 0.9f, 0.2f, 0.3f, animation = 4,
            repeatCycleMs = 1000L, repeatIntervalMs = 100L),
    )

    val ABSORB_RING_LAYERS = listOf(
        Layer(5.5f, 5.5f, 75f, 0.3f, 0.3f, 1f, 0.3f, animation = 1),
        Layer(5f, 5f, 65f, 0.3f, 0.3f, 1f, 0.3f, animation = 1),
    )

    /**
     * Height is negative, so expandCylinder extends these layers to the opposite vertical side of
     * the base. Animation 2 passes height through without the 0.05 floor.
     */
    val ASURA_RING_LAYERS = listOf(
        Layer(5f, 22.5f, -20f, 1f, 1f, 1f, 0.7f, animation = 2),
        Layer(5f, 12.5f, -20f, 1f, 1f, 1f, 0.7f, animation = 2),
    )

    /**
     * repeatIntervalMs is 0, so overlappingInstanceAges returns only the pulse age and the disc
     * widens once over 1000 ms.
     */
    val COLDBOLT_LAND_LAYERS = listOf(
        Layer(15f, 25f, 0.5f, 1f, 1f, 1f, 0.7f, animation = 4, repeatCycleMs = 1000L),
    )

    /**
     * These equal the burst layers' 500 and 200 in READY_PORTAL and PORTAL, but those layers hold
     * their own literals, so changing these constants does not change the layers.
     */
    const val PORTAL_DISC_DURATION_MS = 500L
    const val PORTAL_DISC_REPEAT_MS = 200L

    const val WAV_PORTAL = "effect/ef_portal.wav"
    const val WAV_READY_PORTAL = "effect/ef_readyportal.wav"

    /** Effectively never expires. */
    private const val PERSISTENT_DURATION_MS = Long.MAX_VALUE / 4

    /** Fade-in time for persistent effects. */
    private const val PERSISTENT_FADE_IN_MS = 400f

    /** Largest start offset between Safety Wall layers. */
    private const val SAFETY_WALL_MAX_DELAY_MS = 100L

    /**
     * The kinds mapped to PERSISTENT_DURATION_MS here must stay the same set as in isPersistent
     * and pulseLifetimeMs(kind).
     */
    fun durationMs(kind: Kind): Long = when (kind) {
        Kind.BASH, Kind.BEGIN_SPELL,
        Kind.BEGIN_SPELL_WATER, Kind.BEGIN_SPELL_FIRE, Kind.BEGIN_SPELL_WIND,
        Kind.BEGIN_SPELL_EARTH, Kind.BEGIN_SPELL_HOLY, Kind.BEGIN_SPELL_POISON,
        Kind.HEAL_HIT -> 1000L
        Kind.MAGNUM -> 800L
        Kind.SAFETY_WALL,
        Kind.READY_PORTAL, Kind.PORTAL, Kind.SANCTUARY, Kind.MAGNUS,
        Kind.FIRE_PILLAR,
        Kind.PROPERTY_GROUND_RED, Kind.PROPERTY_GROUND_BLUE, Kind.PROPERTY_GROUND_YELLOW -> PERSISTENT_DURATION_MS
        Kind.HEAL -> 1500L
        Kind.ITEM_HEAL -> 2000L
        Kind.TELEPORT -> 1500L
        Kind.GUARD -> 600L
        Kind.DEFENDER, Kind.REFLECT_SHIELD -> 3000L
        Kind.GRANDCROSS -> 2000L
        Kind.GRANDCROSS_ARC -> 2000L
        Kind.FURY -> 1500L
        Kind.CHAIN_COMBO_RING -> 1000L
        Kind.ABSORB_RING -> 1500L
        Kind.ASURA_RING -> 800L
        Kind.COLDBOLT_LAND -> 1000L
    }

    /** Duration override on a pulse; 0 = use [kind] default. */
    fun effectiveDurationMs(pulse: Pulse): Long =
        if (pulse.durationMs > 0L) pulse.durationMs else durationMs(pulse.kind)

    /**
     * Returns shared list instances; all three property-ground kinds get the same list.
     */
    fun layers(kind: Kind): List<Layer> = when (kind) {
        Kind.BASH -> BASH_LAYERS
        Kind.MAGNUM -> MAGNUM_LAYERS
        Kind.BEGIN_SPELL -> BEGIN_SPELL_LAYERS
        Kind.BEGIN_SPELL_WATER -> BEGIN_SPELL_WATER_LAYERS
        Kind.BEGIN_SPELL_FIRE -> BEGIN_SPELL_FIRE_LAYERS
        Kind.BEGIN_SPELL_WIND -> BEGIN_SPELL_WIND_LAYERS
        Kind.BEGIN_SPELL_EARTH -> BEGIN_SPELL_EARTH_LAYERS
        Kind.BEGIN_SPELL_HOLY -> BEGIN_SPELL_HOLY_LAYERS
        Kind.BEGIN_SPELL_POISON -> BEGIN_SPELL_POISON_LAYERS
        Kind.SAFETY_WALL -> SAFETY_WALL_LAYERS
        Kind.READY_PORTAL -> READY_PORTAL_LAYERS
        Kind.PORTAL -> PORTAL_LAYERS
        Kind.SANCTUARY -> SANCTUARY_LAYERS
        Kind.MAGNUS -> MAGNUS_LAYERS
        Kind.FIRE_PILLAR -> FIRE_PILLAR_LAYERS
        Kind.PROPERTY_GROUND_RED, Kind.PROPERTY_GROUND_BLUE, Kind.PROPERTY_GROUND_YELLOW -> PROPERTY_GROUND_LAYERS
        Kind.HEAL -> HEAL_LAYERS
        Kind.ITEM_HEAL -> ITEM_HEAL_LAYERS
        Kind.HEAL_HIT -> HEAL_HIT_LAYERS
        Kind.TELEPORT -> TELEPORT_LAYERS
        Kind.GUARD -> GUARD_LAYERS
        Kind.DEFENDER -> DEFENDER_LAYERS
        Kind.REFLECT_SHIELD -> REFLECT_SHIELD_LAYERS
        Kind.GRANDCROSS -> GRANDCROSS_LAYERS
        Kind.GRANDCROSS_ARC -> GRANDCROSS_ARC_LAYERS
        Kind.FURY -> FURY_LAYERS
        Kind.CHAIN_COMBO_RING -> CHAIN_COMBO_RING_LAYERS
        Kind.ABSORB_RING -> ABSORB_RING_LAYERS
        Kind.ASURA_RING -> ASURA_RING_LAYERS
        Kind.COLDBOLT_LAND -> COLDBOLT_LAND_LAYERS
    }

    /** Per-layer start offset; Safety Wall layers are staggered. */
    fun layerDelayMs(kind: Kind, layerIndex: Int): Long = when (kind) {
        // Start offsets are 0, 50 and 100 ms; any index above 1 gets the full 100 ms.
        Kind.SAFETY_WALL -> when (layerIndex) {
            0 -> 0L
            1 -> SAFETY_WALL_MAX_DELAY_MS / 2
            else -> SAFETY_WALL_MAX_DELAY_MS
        }
        else -> 0L
    }

    /**
     * Total time a pulse of [kind] stays in the render list. Persistent kinds effectively never expire;
     * Safety Wall adds its largest layer delay on top.
     */
    fun pulseLifetimeMs(kind: Kind): Long = when (kind) {
        // Adds the 100 ms last-layer offset. Long.MAX_VALUE / 4 + 100 cannot overflow.
        Kind.SAFETY_WALL -> PERSISTENT_DURATION_MS + SAFETY_WALL_MAX_DELAY_MS
        Kind.READY_PORTAL, Kind.PORTAL, Kind.SANCTUARY, Kind.MAGNUS,
        Kind.FIRE_PILLAR,
        Kind.PROPERTY_GROUND_RED, Kind.PROPERTY_GROUND_BLUE, Kind.PROPERTY_GROUND_YELLOW -> PERSISTENT_DURATION_MS
        else -> durationMs(kind)
    }

    /** Like [pulseLifetimeMs] but respects the [Pulse.durationMs] override for non-persistent kinds. */
    fun pulseLifetimeMs(pulse: Pulse): Long =
        if (isPersistent(pulse.kind)) pulseLifetimeMs(pulse.kind)
        else if (pulse.durationMs > 0L) pulse.durationMs
        else pulseLifetimeMs(pulse.kind)

    fun isBeginSpell(kind: Kind): Boolean = when (kind) {
        Kind.BEGIN_SPELL, Kind.BEGIN_SPELL_WATER, Kind.BEGIN_SPELL_FIRE,
        Kind.BEGIN_SPELL_WIND, Kind.BEGIN_SPELL_EARTH, Kind.BEGIN_SPELL_HOLY,
        Kind.BEGIN_SPELL_POISON -> true
        else -> false
    }

    /** Maps an element property to its Begin Spell kind; 0 and unknown properties are neutral. */
    fun beginSpellKind(property: Int): Kind = when (property) {
        // Properties 6 and 8 both map to holy; 0, 7 and anything outside 1..8 fall to the neutral
        // kind.
        1 -> Kind.BEGIN_SPELL_WATER
        2 -> Kind.BEGIN_SPELL_EARTH
        3 -> Kind.BEGIN_SPELL_FIRE
        4 -> Kind.BEGIN_SPELL_WIND
        5 -> Kind.BEGIN_SPELL_POISON
        6, 8 -> Kind.BEGIN_SPELL_HOLY
        else -> Kind.BEGIN_SPELL
    }

    /** Infers the element from the skill id when the property is 0. */
    fun beginSpellKindForSkill(skillId: Int, property: Int): Kind {
        // A nonzero property always wins, even for skill ids listed below.
        if (property != 0) return beginSpellKind(property)
        // Unlisted ids reach beginSpellKind(0), which returns the neutral BEGIN_SPELL.
        return when (skillId) {
            14, 1008, 86, 88, 89, 281, 286 -> Kind.BEGIN_SPELL_WATER
            19, 80, 81, 83, 280, 1018 -> Kind.BEGIN_SPELL_FIRE
            20, 84, 85, 282, 287, 1019 -> Kind.BEGIN_SPELL_WIND
            90, 91, 92, 283, 285, 288, 1017 -> Kind.BEGIN_SPELL_EARTH
            else -> beginSpellKind(property)
        }
    }

    /**
     * Alpha comes from a shared fade envelope and the geometry from the layer's animation code.
     * Persistent layers keep an unclamped age and get only a 400 ms fade-in.
     */
    fun sample(layer: Layer, ageMs: Long, durationMs: Long, persistent: Boolean = false): WarpFx.AnimSample {
        // The 1 ms floor keeps the divisions below finite when a duration of 0 is passed.
        val duration = durationMs.toFloat().coerceAtLeast(1f)
        // For non-persistent layers, a negative age reads as the start and a late frame holds the
        // end state.
        val age = if (persistent) ageMs.toFloat() else ageMs.toFloat().coerceIn(0f, duration)
        // Example: at 200 ms alpha is half of alphaMax; from 400 ms on it stays at alphaMax.
        val alpha = if (persistent) {
            (layer.alphaMax * (age / PERSISTENT_FADE_IN_MS).coerceIn(0f, 1f)).coerceIn(0f, 1f)
        } else {
            val t = age
            val fadeIn = duration * 0.25f
            val fadeOut = duration * 0.75f
            when {
                // Example with duration 1000: ramps over 0–250 and falls over 750–1000; at t = 100
                // and at t = 900 alpha is 0.4 × alphaMax.
                t < fadeIn -> (layer.alphaMax * (t / fadeIn)).coerceIn(0f, 1f)
                t > fadeOut -> (layer.alphaMax * ((duration - t) / fadeIn).coerceIn(0f, 1f)).coerceIn(0f, 1f)
                else -> layer.alphaMax.coerceIn(0f, 1f)
            }
        }
        // Growth in animations 1 and 2 completes within min(1000, duration): 1000 for HEAL's 1500
        // ms, 600 for a 600 ms pulse.
        val rate = min(1000f, duration)
        return when (layer.animation) {
            0 -> {
                WarpFx.AnimSample(layer.bottomSize, layer.topSize, layer.height.coerceAtLeast(0.05f), alpha)
            }
            1 -> {
                // Example: a HEAL layer of height 40 at age 500 with rate 1000 draws height 20.
                val h = if (age <= rate) age / rate * layer.height else layer.height
                WarpFx.AnimSample(layer.bottomSize, layer.topSize, h.coerceAtLeast(0.05f), alpha)
            }
            2 -> {
                // For BEGIN_SPELL (bottom 5, top 25), the top sits at the 2.5 floor until 100 ms
                // and reaches 25 at 1000 ms.
                val top = if (age <= rate) age / rate * layer.topSize else layer.topSize
                WarpFx.AnimSample(
                    layer.bottomSize,
                    top.coerceAtLeast(layer.bottomSize * 0.5f),
                    layer.height,
                    alpha,
                )
            }
            4 -> {
                // Falls back to the raw durationMs when no cycle is set. The raw ageMs is used
                // here, not the clamped age, so each burst can be sampled at its own instance age.
                val cycle = (if (layer.repeatCycleMs > 0L) layer.repeatCycleMs else durationMs)
                    .toFloat().coerceAtLeast(1f)
                val localAge = ageMs.toFloat().coerceIn(0f, cycle)
                val frac = localAge / cycle
                // Example, READY_PORTAL cycle 500: at 250 ms frac is 0.5, giving radii 6 and 9.75
                // at full alpha; at 450 ms frac is 0.9 and the fade is 0.4. From 500 ms on, alpha
                // is 0.
                val fade = if (frac <= 0.75f) 1f else ((1f - frac) / 0.25f).coerceIn(0f, 1f)
                WarpFx.AnimSample(
                    (layer.bottomSize * frac).coerceAtLeast(0.001f),
                    (layer.topSize * frac).coerceAtLeast(0.001f),
                    layer.height.coerceAtLeast(0.05f),
                    (layer.alphaMax * fade).coerceIn(0f, 1f),
                )
            }
            5 -> {
                val half = duration * 0.5f
                // Example, TELEPORT's 1500 ms: height fraction is 0.5 at 375 ms, 1 at 750 ms and
                // 0.5 again at 1125 ms.
                val h = if (age < half) age / half * layer.height else (duration - age) / half * layer.height
                WarpFx.AnimSample(layer.bottomSize, layer.topSize, h.coerceAtLeast(0.05f), alpha)
            }
            6 -> {
                // Phase offset derived from the sizes; for PROPERTY_GROUND, (85 + 195) % 10 gives
                // 0.
                val offset = (layer.bottomSize * 17f + layer.topSize * 13f) % 10f
                var s = sin(age / 1130.9734f + offset)
                // Clamping the sine at 0.5 holds the radii at half size through the low half of
                // each wave.
                if (s < 0.5f) s = 0.5f
                WarpFx.AnimSample(
                    (layer.bottomSize * s).coerceAtLeast(0.05f),
                    (layer.topSize * s).coerceAtLeast(0.05f),
                    layer.height.coerceAtLeast(0.05f),
                    alpha,
                )
            }
            else -> {
                // Example at p = 0.5: bottom moves 17.5% of the way toward topSize, top is 0.775 ×
                // topSize and heightScale peaks at 1.
                val p = age / duration
                val bottom = layer.bottomSize + (layer.topSize - layer.bottomSize) * p * 0.35f
                val top = layer.topSize * (0.55f + 0.45f * p)
                val midSwell = 2f * p
                val heightScale = if (p < 0.5f) midSwell else 2f - midSwell
                // The 0.05 floor applies to heightScale, so at p = 0 or 1 the height is 5% of
                // layer.height.
                WarpFx.AnimSample(bottom, top, layer.height * heightScale.coerceAtLeast(0.05f), alpha)
            }
        }
    }

    /**
     * Age of each overlapping burst instance of a repeat-burst layer at pulse age [pulseAgeMs].
     */
    fun overlappingInstanceAges(layer: Layer, pulseAgeMs: Long, out: MutableList<Long>? = null): List<Long> {
        // Reuses the caller's list when given and clears it first, so its earlier contents are
        // lost.
        val ages = out ?: ArrayList(4)
        ages.clear()
        val cycle = layer.repeatCycleMs
        val interval = layer.repeatIntervalMs
        // Layers without both a cycle and an interval yield a single instance at the pulse age,
        // floored at 0.
        if (cycle <= 0L || interval <= 0L) {
            ages.add(pulseAgeMs.coerceAtLeast(0L))
            return ages
        }
        var start = 0L
        // Example, cycle 500 and interval 200 at pulse age 700: the starts at 0 and 200 are too
        // old (ages 700 and 500), leaving ages 300 and 100, oldest first.
        while (start <= pulseAgeMs) {
            val age = pulseAgeMs - start
            if (age in 0L until cycle) ages.add(age)
            start += interval
            // Breaks once 9 ages are collected; younger instances past that are dropped.
            if (ages.size > 8) break
        }
        // Returns at least one entry; a negative pulse age, for instance, yields [0].
        if (ages.isEmpty()) ages.add(0L)
        return ages
    }

    /**
     * This set must match the persistent branches of durationMs and pulseLifetimeMs(kind).
     */
    fun isPersistent(kind: Kind): Boolean = when (kind) {
        Kind.SAFETY_WALL, Kind.READY_PORTAL, Kind.PORTAL, Kind.SANCTUARY, Kind.MAGNUS,
        Kind.FIRE_PILLAR,
        Kind.PROPERTY_GROUND_RED, Kind.PROPERTY_GROUND_BLUE, Kind.PROPERTY_GROUND_YELLOW -> true
        else -> false
    }

    /** Number of sides of the full cylinder ring. */
    fun totalCircleSides(kind: Kind): Int = when (kind) {
        // These three kinds pair a 4-sided ring with the π/4 angle from baseAngleY.
        Kind.SANCTUARY, Kind.MAGNUS, Kind.GRANDCROSS -> 4
        Kind.GUARD -> 8
        else -> 20
    }

    /** How many of the ring's sides are drawn. */
    fun visibleCircleSides(kind: Kind): Int = when (kind) {
        Kind.SANCTUARY, Kind.MAGNUS, Kind.GRANDCROSS -> 4
        // Guard draws 5 of its 8 sides and Grand Cross Arc 5 of its 20; every other kind draws its
        // full ring.
        Kind.GUARD, Kind.GRANDCROSS_ARC -> 5
        else -> totalCircleSides(kind)
    }

    /** Tiles the texture along the ring (Guard = 5). */
    fun repeatTextureX(kind: Kind): Float = when (kind) {
        Kind.GUARD -> 5f
        else -> 1f
    }

    /** Same as [totalCircleSides]. */
    fun circleSides(kind: Kind): Int = totalCircleSides(kind)

    /** Default Y rotation in radians when [Pulse.angleYRad] is not finite. */
    fun baseAngleY(kind: Kind): Float = when (kind) {
        // π/4 for the 4-sided kinds; Guard starts at 112.5 degrees.
        Kind.SANCTUARY, Kind.MAGNUS, Kind.GRANDCROSS -> (Math.PI / 4).toFloat()
        Kind.GUARD -> (Math.PI * 112.5 / 180.0).toFloat()
        else -> 0f
    }

    /**
     * Both NaN (the default) and infinite angles fall back to the kind's base angle.
     */
    fun pulseAngleY(pulse: Pulse): Float =
        if (pulse.angleYRad.isFinite()) pulse.angleYRad else baseAngleY(pulse.kind)

    /**
     * Bash, Magnum, neutral Begin Spell, Sanctuary, Magnus, Guard, Grand Cross and Grand Cross Arc
     * are the kinds left out here.
     */
    fun rotates(kind: Kind): Boolean = when (kind) {
        Kind.BEGIN_SPELL_WATER, Kind.BEGIN_SPELL_FIRE,
        Kind.BEGIN_SPELL_WIND, Kind.BEGIN_SPELL_EARTH,
        Kind.BEGIN_SPELL_HOLY, Kind.BEGIN_SPELL_POISON,
        Kind.SAFETY_WALL, Kind.READY_PORTAL, Kind.PORTAL, Kind.FIRE_PILLAR,
        Kind.PROPERTY_GROUND_RED, Kind.PROPERTY_GROUND_BLUE, Kind.PROPERTY_GROUND_YELLOW,
        Kind.HEAL, Kind.ITEM_HEAL, Kind.HEAL_HIT, Kind.TELEPORT,
        Kind.DEFENDER, Kind.REFLECT_SHIELD,
        Kind.FURY, Kind.CHAIN_COMBO_RING, Kind.ABSORB_RING, Kind.ASURA_RING,
        Kind.COLDBOLT_LAND,
        -> true
        else -> false
    }

    /** Whether the kind is drawn with additive blending. */
    fun additiveBlend(kind: Kind): Boolean = when (kind) {
        // Only Defender and Reflect Shield return false.
        Kind.DEFENDER, Kind.REFLECT_SHIELD -> false
        else -> true
    }

    /**
     * Fills [out] with ring vertices 8 floats each [x,y,z,u,v,r,g,b] for one cylinder instance.
     * [unit] holds 5 floats per vertex: x, z, height fraction, u, v.
     * @param rotationY radians around Y axis.
     * @return number of vertices written.
     */
    fun expandCylinder(
        unit: FloatArray,
        fx: Float,
        fy: Float,
        fz: Float,
        sample: WarpFx.AnimSample,
        layer: Layer,
        out: FloatArray,
        rotationY: Float = 0f,
    ): Int {
        // unit.size must be a multiple of 5, or the loop reads past the end and throws.
        val vertexCount = unit.size / 5
        // Throws IllegalArgumentException when out has fewer than vertexCount × 8 floats.
        require(out.size >= vertexCount * 8)
        val cosY = cos(rotationY)
        val sinY = sin(rotationY)
        var i = 0
        var o = 0
        while (i < unit.size) {
            val ux = unit[i]
            val uz = unit[i + 1]
            val yNorm = unit[i + 2]
            val u = unit[i + 3]
            val v = unit[i + 4]
            // The unit mesh's yNorm splits the ring: vertices at 0.5 or above take the top radius,
            // the rest the bottom.
            val xzScale = if (yNorm >= 0.5f) sample.topSize else sample.bottomSize
            // Rotation in the XZ plane; with rotationY = π/2, unit point (1, 0) maps to (0, 1).
            val rx = ux * cosY - uz * sinY
            val rz = ux * sinY + uz * cosY
            val wx = fx + rx * xzScale
            // Y is subtracted. Example: Guard's middle layer at fy = 0 puts its bottom ring at
            // −5.0 and its top ring at −10.7.
            val wy = fy - layer.baseLift - yNorm * sample.height
            val wz = fz + rz * xzScale
            out[o++] = wx
            out[o++] = wy
            out[o++] = wz
            out[o++] = u
            out[o++] = v
            out[o++] = layer.red
            out[o++] = layer.green
            out[o++] = layer.blue
            i += 5
        }
        // The return value is the vertex count, not the number of floats written.
        return vertexCount
    }

    /** Guard Y rotation for one of 8 directions: (180 + 45*-dir + 112.5) * PI/180. */
    fun guardAngleYRad(dir: Int): Float {
        // Masking with 7 wraps any int into 0..7. Example: dir 2 gives −90 + 292.5 = 202.5
        // degrees, and dir 8 gives the same as dir 0 (292.5).
        val ragnarokDir = dir and 7
        val basicDir = ragnarokDir * -45.0
        return ((basicDir + 180.0 + 112.5) / 180.0 * PI).toFloat()
    }

    /**
     * Builds three layers: a tall thin column and a short, slightly flared ring that grow in
     * height, plus a cone whose top widens from 5 toward 20.
     */
    private fun elementalLayers(
        red: Float,
        green: Float,
        blue: Float,
        tallAlpha: Float,
        shortAlpha: Float,
        coneAlpha: Float,
    ) = listOf(
        Layer(5f, 5f, 150f, red, green, blue, tallAlpha, animation = 1),
        Layer(5f, 6.5f, 10f, red, green, blue, shortAlpha, animation = 1),
        Layer(5f, 20f, 15f, red, green, blue, coneAlpha, animation = 2),
    )
}
