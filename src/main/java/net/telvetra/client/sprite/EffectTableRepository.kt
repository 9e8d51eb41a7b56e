/*
 * Holds two fixed lookup tables inside a singleton object. One is keyed by integer effect id and
 * the other by string hook key, and each maps to an Entry saying what kind of resource to show,
 * which file and sound to use, whether the effect follows an entity, which sounds play later and
 * when the camera shakes. A caller first looks up an Entry with entry() or named(), which returns
 * null for unknown keys. It then passes that Entry to resolveFile() or resolveWav() to turn a
 * possibly templated name into a concrete one. The maps are built once, when the object is first
 * touched, and never change afterwards. The only state that varies between calls is the random
 * number drawn during resolution.
 */
package net.telvetra.client.sprite

/**
 * Maps effect ids and named-hook keys to STR / WAV / sprite / particle
 * resources. Unknown keys return `null`.
 *
 * Filenames with `%d` inside get a random number substituted when resolved.
 */
object EffectTableRepository {

    /**
     * Resource category an Entry describes. WAV entries such as id 1 carry only a sound. In the
     * shown tables SONG appears only under the "<id>_ground" keys of byName, and RSM only on the
     * trap keys, whose file is a folder-style model path. NONE marks entries with no drawable or
     * sound file of their own, though they may still hold a named key, quake timing or delayed
     * sounds. For example, id 537 holds only a quake of 200 ms delay and 650 ms duration, and
     * "maximize_power_sounds" holds only four delayed WAVs.
     */
    enum class Kind { STR, WAV, SPRITE, PARTICLE, CYLINDER, QUADHORN, RSM, SONG, NONE }

    /**
     * Immutable description of one effect. An empty file or wav means "none": resolveFile and
     * resolveWav return null for blank strings. A null fileRand or wavRand means the template is
     * returned as is. attachedEntity defaults to true and is set false on ground and area entries
     * such as id 25 or the trap models. A null quakeDelayMs means no quake, which differs from 0,
     * as the "quake" hook shows. quakeDurationMs is set only on ids 220 and 537, so id 92 has a
     * 600 ms delay but a null duration. Being a data class, equal field values compare equal, so
     * ids 22 and 601 hold equal entries.
     */
    data class Entry(
        val kind: Kind,
        val file: String = "",
        val fileRand: IntRange? = null,
        val wav: String = "",
        val wavRand: IntRange? = null,
        val attachedEntity: Boolean = true,
        /** Named hook key, if any. */
        val named: String? = null,
        /** Delayed WAVs as (delay ms, wav) pairs (e.g. Maximize Power). */
        val delayedWavs: List<Pair<Long, String>> = emptyList(),
        /** Camera quake delay (ms). */
        val quakeDelayMs: Long? = null,
        /** Camera quake duration (ms). */
        val quakeDurationMs: Long? = null,
    )

    // Shorthand constructor with the kind and named key first.
    private fun E(
        kind: Kind, named: String? = null,
        file: String = "", fileRand: IntRange? = null,
        wav: String = "", wavRand: IntRange? = null,
        attachedEntity: Boolean = true,
        delayedWavs: List<Pair<Long, String>> = emptyList(),
        quakeDelayMs: Long? = null,
        quakeDurationMs: Long? = null,
    ) = Entry(
        kind, file, fileRand, wav, wavRand, attachedEntity, named,
        delayedWavs, quakeDelayMs, quakeDurationMs
    )

    // ------------------------------------------------------------------
    // Numeric effect id entries.
    // ------------------------------------------------------------------
    private val byId: Map<Int, Entry> = mapOf(
        1 to E(Kind.WAV, wav = "effect/ef_hit2.wav"),
        10 to E(Kind.STR, file = "maemor", wav = "effect/ef_coin2.wav"),
        12 to E(Kind.CYLINDER, named = "beginspell", wav = "effect/ef_beginspell.wav"),
        13 to E(Kind.STR, file = "safetywall", wav = "effect/ef_glasswall.wav", attachedEntity = false),
        15 to E(Kind.PARTICLE, named = "soulstrike", wav = "effect/ef_soulstrike.wav"),
        16 to E(Kind.CYLINDER, named = "bash", wav = "effect/ef_bash.wav"),
        18 to E(Kind.PARTICLE, named = "steal", wav = "effect/ef_steal.wav", attachedEntity = false),
        20 to E(Kind.PARTICLE, named = "envenom", wav = "effect/ef_detoxication.wav"),
        21 to E(Kind.PARTICLE, named = "detoxify", wav = "effect/ef_detoxication.wav"),
        65 to E(Kind.STR, file = "invenom", wav = "effect/thief_invenom.wav"),
        7 to E(Kind.CYLINDER, named = "item_heal", wav = "_heal_effect.wav"),
        22 to E(Kind.SPRITE, named = "sight", wav = "effect/ef_sight.wav"),
        23 to E(Kind.STR, file = "stonecurse"),
        24 to E(Kind.SPRITE, named = "fireball", wav = "effect/ef_fireball.wav"),
        25 to E(Kind.STR, file = "firewall%d", fileRand = 1..2, wav = "effect/ef_firewall.wav", attachedEntity = false),
        27 to E(Kind.PARTICLE, named = "frostdiver_travel", wav = "effect/ef_frostdiver.wav"),
        28 to E(Kind.STR, file = "freeze", wav = "effect/ef_frostdiver2.wav"),
        29 to E(Kind.STR, file = "lightning"),
        30 to E(Kind.STR, file = "thunderstorm", wav = "effect/magician_thunderstorm.wav", attachedEntity = false),
        32 to E(Kind.WAV, wav = "effect/ef_napalmbeat.wav"),
        33 to E(Kind.SPRITE, named = "ruwach", wav = "effect/ef_ruwach.wav"),
        37 to E(Kind.PARTICLE, named = "incagi", wav = "effect/ef_incagility.wav"),
        38 to E(Kind.PARTICLE, named = "decagi", wav = "effect/ef_decagility.wav"),
        39 to E(Kind.SPRITE, named = "aqua", wav = "effect/ef_aqua.wav"),
        40 to E(Kind.STR, file = "cross", wav = "effect/ef_signum.wav"),
        41 to E(Kind.STR, file = "angelus", wav = "effect/ef_angelus.wav"),
        42 to E(Kind.SPRITE, named = "blessing", wav = "effect/ef_blessing.wav"),
        66 to E(Kind.STR, file = "cure", wav = "effect/acolyte_cure.wav"),
        67 to E(Kind.STR, file = "provoke", wav = "effect/swordman_provoke.wav"),
        75 to E(Kind.STR, file = "gloria", wav = "effect/priest_gloria.wav"),
        76 to E(Kind.STR, file = "magnificat", wav = "effect/priest_magnificat.wav"),
        77 to E(Kind.STR, file = "resurrection", wav = "effect/priest_resurrection.wav"),
        78 to E(Kind.STR, file = "recovery", wav = "effect/priest_recovery.wav"),
        83 to E(Kind.STR, file = "sanctuary", wav = "effect/priest_sanctuary.wav"),
        84 to E(Kind.STR, file = "impositio", wav = "effect/priest_impositio.wav"),
        85 to E(Kind.STR, file = "lexaeterna", wav = "effect/priest_lexaeterna.wav"),
        86 to E(Kind.STR, file = "aspersio", wav = "effect/priest_aspersio.wav"),
        87 to E(Kind.STR, file = "lexdivina", wav = "effect/priest_lexdivina.wav"),
        88 to E(Kind.STR, file = "suffragium", wav = "effect/priest_suffragium.wav"),
        91 to E(Kind.STR, file = "benedictio", wav = "effect/priest_benedictio.wav"),
        62 to E(Kind.PARTICLE, named = "sightrasher"),
        74 to E(Kind.QUADHORN, named = "icewall", wav = "effect/wizard_icewall.wav", attachedEntity = false),
        79 to E(Kind.QUADHORN, named = "earthspike", wav = "effect/wizard_earthspike.wav", attachedEntity = false),
        89 to E(Kind.STR, file = "stormgust", wav = "effect/wizard_stormgust.wav"),
        90 to E(Kind.STR, file = "lord", wav = "effect/wizard_fire_ivy.wav"),
        92 to E(Kind.STR, file = "meteor%d", fileRand = 1..4, named = "meteor", wav = "effect/wizard_meteor.wav", quakeDelayMs = 600),
        93 to E(Kind.PARTICLE, named = "jupitel_ball", wav = "effect/hunter_shockwavetrap.wav", attachedEntity = false),
        94 to E(Kind.PARTICLE, named = "jupitel_hit"),
        95 to E(Kind.STR, file = "quagmire", wav = "effect/wizard_quagmire.wav", attachedEntity = false),
        96 to E(Kind.STR, file = "firepillar", wav = "effect/wizard_fire_pillar_a.wav", attachedEntity = false),
        97 to E(Kind.STR, file = "firepillarbomb", wav = "effect/wizard_fire_pillar_b.wav", attachedEntity = false),
        98 to E(Kind.WAV, wav = "effect/black_adrenalinerush_b.wav"),
        101 to E(
            Kind.STR, file = "repairweapon",
            delayedWavs = listOf(480L to "effect/black_weapon_repair_a.wav", 1320L to "effect/black_weapon_repair_a.wav")
        ),
        102 to E(Kind.STR, file = "crashearth", wav = "effect/black_hammerfall.wav", attachedEntity = false, quakeDelayMs = 350),
        103 to E(Kind.STR, file = "weaponperfection", wav = "effect/black_weapon_perfection.wav"),
        104 to E(Kind.STR, file = "maximizepower"),
        105 to E(Kind.WAV, wav = "effect/hun_anklesnare.wav"),
        106 to E(Kind.STR, file = "blastmine", wav = "effect/hunter_blastmine.wav", attachedEntity = false),
        107 to E(Kind.STR, file = "claymore", wav = "effect/hunter_claymoretrap.wav", attachedEntity = false),
        108 to E(Kind.STR, file = "freezing", wav = "effect/hunter_freezingtrap.wav", attachedEntity = false),
        111 to E(Kind.STR, file = "spring", wav = "effect/hunter_springtrap.wav", attachedEntity = false),
        69 to E(Kind.STR, file = "skidtrap", wav = "effect/hunter_skidtrap.wav", attachedEntity = false),
        99 to E(Kind.WAV, wav = "effect/hunter_flasher.wav", attachedEntity = false),
        100 to E(Kind.WAV, wav = "effect/hunter_removetrap.wav", attachedEntity = false),
        115 to E(Kind.WAV, wav = "effect/hunter_blitzbeat.wav"),
        119 to E(Kind.WAV, wav = "effect/hunter_detecting.wav", attachedEntity = true),
        120 to E(Kind.WAV, wav = "effect/assasin_cloaking.wav"),
        121 to E(Kind.PARTICLE, named = "sonicblow_ring", wav = "effect/ef_stonecurse.wav"),
        122 to E(Kind.NONE, named = "sonicblow_spin"),
        123 to E(Kind.WAV, wav = "effect/ef_frostdiver.wav"),
        124 to E(Kind.STR, file = "venomdust", wav = "effect/assasin_poisonreact.wav", attachedEntity = false),
        126 to E(Kind.STR, file = "poisonreact_1st", wav = "effect/assasin_poisonreact.wav"),
        127 to E(Kind.STR, file = "poisonreact", wav = "effect/assasin_poisonreact.wav"),
        129 to E(Kind.STR, file = "venomsplasher", wav = "effect/assasin_venomsplasher.wav"),
        132 to E(Kind.QUADHORN, named = "grimtooth", attachedEntity = false),
        143 to E(Kind.STR, file = "sonicblow"),
        171 to E(Kind.PARTICLE, named = "venomdust_unit", attachedEntity = false),
        600 to E(Kind.PARTICLE, named = "venomknife"),
        139 to E(Kind.STR, file = "sandman", wav = "effect/hunter_sandman.wav", attachedEntity = false),
        145 to E(Kind.SPRITE, named = "shockwave", wav = "effect/hunter_shockwavetrap.wav"),
        146 to E(Kind.STR, file = "shockwavehit"),
        387 to E(Kind.WAV, named = "quake_falcon", wav = "effect/hunter_blitzbeat.wav", quakeDelayMs = 300),
        128 to E(Kind.WAV, wav = "effect/black_overthrust.wav"),
        116 to E(Kind.PARTICLE, named = "waterball_splash", wav = "effect/wizard_waterball_chulung.wav"),
        117 to E(Kind.PARTICLE, named = "waterball_travel", wav = "effect/wizard_waterball_chulung.wav", attachedEntity = false),
        138 to E(Kind.CYLINDER, named = "firepillar_on", attachedEntity = false),
        142 to E(Kind.QUADHORN, named = "heavendrive", wav = "effect/wizard_earthspike.wav", attachedEntity = false),
        601 to E(Kind.SPRITE, named = "sight", wav = "effect/ef_sight.wav"),
        112 to E(Kind.STR, file = "kyrie", wav = "effect/priest_kyrie_eleison_a.wav"),
        113 to E(Kind.STR, file = "magnus", wav = "effect/priest_magnus.wav", attachedEntity = false),
        136 to E(Kind.STR, file = "slowp", wav = "effect/priest_slowpoison.wav", attachedEntity = false),
        140 to E(Kind.WAV, wav = "effect/priest_resurrection.wav"),
        141 to E(Kind.STR, file = "pneuma%d", fileRand = 1..3, attachedEntity = false),
        152 to E(Kind.STR, file = "holyhit"),
        153 to E(Kind.STR, file = "concentration", wav = "effect/ac_concentration.wav"),
        154 to E(Kind.STR, file = "bs_refinesuccess", wav = "effect/bs_refinesuccess.wav"),
        155 to E(Kind.STR, file = "bs_refinefailed", wav = "effect/bs_refinefailed.wav"),
        49 to E(Kind.STR, file = "firehit%d", fileRand = 1..3, wav = "effect/ef_firehit.wav"),
        51 to E(Kind.WAV, wav = "_hit_fist%d.wav", wavRand = 3..4),
        52 to E(Kind.STR, file = "windhit%d", fileRand = 1..3, wav = "_hit_fist%d.wav", wavRand = 1..3),
        70 to E(Kind.STR, file = "brandish", wav = "effect/knight_brandish_spear.wav", attachedEntity = false),
        80 to E(Kind.WAV, wav = "effect/ef_fireball.wav"),
        130 to E(Kind.STR, file = "twohand", wav = "effect/knight_twohandquicken.wav"),
        131 to E(Kind.STR, file = "autocounter", wav = "effect/knight_autocounter.wav"),
        144 to E(Kind.STR, file = "brandish2", wav = "effect/knight_brandish_spear.wav"),
        147 to E(Kind.STR, file = "earthhit", wav = "_enemy_hit_normal1.wav"),
        148 to E(Kind.STR, file = "pierce"),
        149 to E(Kind.STR, file = "bowling", wav = "_enemy_hit_normal1.wav"),
        203 to E(Kind.PARTICLE, named = "fury_lightning"),
        150 to E(Kind.STR, file = "spearstab", wav = "_enemy_hit_normal1.wav"),
        151 to E(Kind.STR, file = "spearboomerang", wav = "effect/knight_spear_boomerang.wav"),
        169 to E(Kind.STR, file = "energycoat"),
        170 to E(Kind.STR, file = "cartrevolution", wav = "effect/ef_magnumbreak.wav"),
        215 to E(Kind.SPRITE, named = "smoke", file = "smoke"),
        204 to E(Kind.STR, file = "빨간포션", wav = "_heal_effect.wav"),
        205 to E(Kind.STR, file = "주홍포션", wav = "_heal_effect.wav"),
        206 to E(Kind.STR, file = "노란포션", wav = "_heal_effect.wav"),
        207 to E(Kind.STR, file = "하얀포션", wav = "_heal_effect.wav"),
        208 to E(Kind.STR, file = "파란포션", wav = "effect/흡기.wav"),
        209 to E(Kind.STR, file = "초록포션", wav = "_heal_effect.wav"),
        210 to E(Kind.STR, file = "fruit", wav = "_heal_effect.wav"),
        211 to E(Kind.STR, file = "fruit_", wav = "effect/흡기.wav"),
        218 to E(Kind.STR, file = "집중", wav = "effect/ac_concentration.wav"),
        219 to E(Kind.STR, file = "각성", wav = "effect/ac_concentration.wav"),
        304 to E(Kind.CYLINDER, named = "teleport", wav = "effect/ef_teleportation.wav", attachedEntity = false),
        344 to E(Kind.CYLINDER, named = "entry", wav = "effect/ef_portal.wav", attachedEntity = false),
        220 to E(
            Kind.STR, file = "버서크", wav = "effect/ac_concentration.wav",
            quakeDelayMs = 200, quakeDurationMs = 200
        ),
        182 to E(Kind.STR, file = "magical"),
        298 to E(Kind.PARTICLE, named = "acidterror"),
        299 to E(Kind.PARTICLE, named = "potionpitcher"),
        300 to E(Kind.WAV, wav = "apocalips_attack.wav"),
        302 to E(Kind.SPRITE, named = "demonstration", attachedEntity = false),
        305 to E(Kind.STR, file = "p_success", wav = "effect/p_success.wav"),
        306 to E(Kind.STR, file = "p_failed", wav = "effect/p_failed.wav"),
        308 to E(Kind.PARTICLE, named = "throwstone"),
        497 to E(Kind.NONE),
        498 to E(Kind.NONE),
        499 to E(Kind.NONE),
        500 to E(Kind.NONE),
        537 to E(Kind.NONE, quakeDelayMs = 200, quakeDurationMs = 650),
        541 to E(Kind.NONE),
        253 to E(Kind.PARTICLE, named = "absorb_spirits", wav = "effect/흡기.wav"),
        254 to E(Kind.WAV, wav = "effect/mon_금강불괴.wav"),
        261 to E(Kind.CYLINDER, named = "fury", wav = "effect/mon_폭기.wav"),
        262 to E(Kind.PARTICLE, named = "teihit_streak", wav = "effect/mon_폭기.wav"),
        263 to E(Kind.CYLINDER, named = "chain_combo_ring"),
        265 to E(Kind.PARTICLE, named = "finger_projectile", wav = "effect/mon_탄지신통.wav"),
        266 to E(Kind.PARTICLE, named = "asura_hit", wav = "effect/mon_아수라 패황권.wav"),
        267 to E(Kind.WAV, wav = "effect/mon_침투경.wav"),
        273 to E(Kind.STR, file = "연환", wav = "effect/mon_연환.wav"),
        328 to E(Kind.PARTICLE, named = "begin_asura"),
        329 to E(
            Kind.WAV, wav = "effect/ef_hit2.wav",
            delayedWavs = listOf(200L to "effect/ef_hit4.wav", 400L to "effect/ef_hit2.wav")
        ),
        330 to E(Kind.NONE),
        504 to E(Kind.PARTICLE, named = "spirit_sphere"),
        510 to E(Kind.PARTICLE, named = "begin_asura_champ"),
        514 to E(Kind.NONE),
        222 to E(Kind.CYLINDER, named = "defender"),
        226 to E(Kind.CYLINDER, named = "grandcross", wav = "effect/cru_grand cross.wav", attachedEntity = false),
        234 to E(Kind.STR, file = "spell", wav = "effect/sage_spell breake.wav"),
        235 to E(Kind.STR, file = "디스펠"),
        225 to E(Kind.NONE),
        236 to E(Kind.NONE),
        237 to E(Kind.NONE),
        238 to E(Kind.NONE),
        239 to E(Kind.CYLINDER, named = "property_ground_red", attachedEntity = false),
        240 to E(Kind.CYLINDER, named = "property_ground_blue", attachedEntity = false),
        241 to E(Kind.CYLINDER, named = "property_ground_yellow", attachedEntity = false),
        242 to E(Kind.CYLINDER, named = "land_protector", attachedEntity = false),
        244 to E(Kind.STR, file = "매직로드", wav = "effect/sage_magic rod.wav"),
        245 to E(Kind.STR, file = "holy_cross", wav = "effect/cru_holy cross.wav"),
        246 to E(Kind.STR, file = "shield_charge"),
        248 to E(Kind.STR, file = "providence"),
        249 to E(Kind.WAV, wav = "effect/cru_shield boomerang.wav"),
        250 to E(Kind.STR, file = "twohand", wav = "effect/knight_twohandquicken.wav"),
        251 to E(Kind.STR, file = "devotion"),
        252 to E(Kind.CYLINDER, named = "reflectshield"),
        255 to E(Kind.STR, file = "enc_fire", wav = "_enemy_hit_wind1.wav"),
        256 to E(Kind.STR, file = "enc_ice", wav = "_enemy_hit_wind1.wav"),
        257 to E(Kind.STR, file = "enc_wind", wav = "_enemy_hit_wind1.wav"),
        258 to E(Kind.STR, file = "enc_earth", wav = "_enemy_hit_wind1.wav"),
        599 to E(Kind.NONE),
        310 to E(Kind.NONE),
        311 to E(Kind.STR, file = "loud", wav = "effect/고성방가.wav"),
        312 to E(Kind.CYLINDER, named = "heal", wav = "_heal_effect.wav"),
        315 to E(Kind.STR, file = "safetywall", wav = "effect/ef_glasswall.wav", attachedEntity = false),
        316 to E(Kind.CYLINDER, named = "readyportal", wav = "effect/ef_readyportal.wav", attachedEntity = false),
        317 to E(Kind.CYLINDER, named = "portal", wav = "effect/ef_portal.wav", attachedEntity = false),
        318 to E(Kind.CYLINDER, named = "magnus", attachedEntity = false),
        319 to E(Kind.CYLINDER, named = "sanctuary", attachedEntity = false),
        320 to E(Kind.CYLINDER, named = "heal_hit", wav = "_heal_effect.wav"),
        332 to E(Kind.PARTICLE, named = "sptime", wav = "effect/흡기.wav"),
        336 to E(Kind.CYLINDER, named = "guard", wav = "effect/kyrie_guard.wav"),
        // Sound-only skill entries.
        278 to E(Kind.WAV, wav = "effect/자장가.wav"),
        279 to E(Kind.WAV, wav = "effect/김서방돈.wav"),
        280 to E(Kind.WAV, wav = "effect/영원의 혼돈.wav"),
        281 to E(Kind.WAV, wav = "effect/전장의.wav"),
        282 to E(Kind.WAV, wav = "effect/니벨룽겐의 반지.wav"),
        283 to E(Kind.WAV, wav = "effect/로키.wav"),
        284 to E(Kind.WAV, wav = "effect/심연속으로.wav"),
        285 to E(Kind.WAV, wav = "effect/불사신.wav"),
        286 to E(Kind.WAV, wav = "effect/달빛.wav"),
        287 to E(Kind.WAV, wav = "effect/석양의 어쌔신.wav"),
        288 to E(Kind.WAV, wav = "effect/브라기의 시.wav"),
        289 to E(Kind.WAV, wav = "effect/이둔의 사과.wav"),
        291 to E(Kind.WAV, wav = "effect/흥얼거림.wav"),
        292 to E(Kind.WAV, wav = "effect/나를잊지말아요.wav"),
        293 to E(Kind.WAV, wav = "effect/행운의.wav"),
        294 to E(Kind.WAV, wav = "effect/당신을 위한 서비스.wav"),
        295 to E(Kind.NONE, named = "frost_joke"),
        296 to E(Kind.NONE, named = "scream"),
        606 to E(Kind.SPRITE, file = "fvoice", named = "fvoice", wav = "amon_ra_die01.wav"),
        607 to E(Kind.SPRITE, file = "wink", named = "wink"),
        908 to E(Kind.PARTICLE, named = "primecharge2", wav = "effect/lg_inspiration.wav"),
        909 to E(Kind.PARTICLE, named = "primecharge3", wav = "effect/lg_inspiration.wav"),
        910 to E(Kind.PARTICLE, named = "primecharge4", wav = "effect/lg_inspiration.wav"),
        393 to E(Kind.WAV, wav = "effect/애로우 발칸.wav"),
        394 to E(Kind.WAV, wav = "effect/달빛세레나데.wav"),
        395 to E(Kind.NONE),
        396 to E(Kind.NONE),
        517 to E(Kind.NONE),
        523 to E(Kind.PARTICLE, named = "tarot_card", file = "effect/tarot01.tga", wav = "effect/priest_slowpoison.wav"),
        524 to E(Kind.PARTICLE, named = "tarot_card", file = "effect/tarot02.tga", wav = "effect/priest_slowpoison.wav"),
        525 to E(Kind.PARTICLE, named = "tarot_card", file = "effect/tarot03.tga", wav = "effect/priest_slowpoison.wav"),
        526 to E(Kind.PARTICLE, named = "tarot_card", file = "effect/tarot04.tga", wav = "effect/priest_slowpoison.wav"),
        527 to E(Kind.PARTICLE, named = "tarot_card", file = "effect/tarot05.tga", wav = "effect/priest_slowpoison.wav"),
        528 to E(Kind.PARTICLE, named = "tarot_card", file = "effect/tarot06.tga", wav = "effect/priest_slowpoison.wav"),
        529 to E(Kind.PARTICLE, named = "tarot_card", file = "effect/tarot07.tga", wav = "effect/priest_slowpoison.wav"),
        530 to E(Kind.PARTICLE, named = "tarot_card", file = "effect/tarot08.tga", wav = "effect/priest_slowpoison.wav"),
        531 to E(Kind.PARTICLE, named = "tarot_card", file = "effect/tarot09.tga", wav = "effect/priest_slowpoison.wav"),
        532 to E(Kind.PARTICLE, named = "tarot_card", file = "effect/tarot10.tga", wav = "effect/priest_slowpoison.wav"),
        533 to E(Kind.PARTICLE, named = "tarot_card", file = "effect/tarot11.tga", wav = "effect/priest_slowpoison.wav"),
        534 to E(Kind.PARTICLE, named = "tarot_card", file = "effect/tarot12.tga", wav = "effect/priest_slowpoison.wav"),
        535 to E(Kind.PARTICLE, named = "tarot_card", file = "effect/tarot13.tga", wav = "effect/priest_slowpoison.wav"),
        536 to E(Kind.PARTICLE, named = "tarot_card", file = "effect/tarot14.tga", wav = "effect/priest_slowpoison.wav"),
        227 to E(Kind.WAV, wav = "effect/rog_intimidate.wav"),
        268 to E(Kind.STR, file = "steal_coin"),
        269 to E(Kind.STR, file = "strip_weapon", wav = "effect/t_벽튕김.wav"),
        270 to E(Kind.STR, file = "strip_shield", wav = "effect/t_벽튕김.wav"),
        271 to E(Kind.STR, file = "strip_armor", wav = "effect/t_벽튕김.wav"),
        272 to E(Kind.STR, file = "strip_helm", wav = "effect/t_벽튕김.wav"),
        274 to E(Kind.PARTICLE, named = "rg_coin", wav = "effect/rog_steal coin.wav"),
        275 to E(Kind.WAV, wav = "effect/rog_back stap.wav"),
        276 to E(Kind.PARTICLE, named = "raid_lens"),
        602 to E(Kind.NONE),
        604 to E(Kind.SPRITE, named = "cconfine", wav = "effect/ef_hit6.wav"),
    )

    // ------------------------------------------------------------------
    // String-name hook entries.
    // ------------------------------------------------------------------
    private val byName: Map<String, Entry> = mapOf(
        "ef_coldbolt" to E(
            Kind.PARTICLE, named = "coldbolt",
            wav = "effect/ef_icearrow%d.wav", wavRand = 1..3
        ),
        "ef_firebolt" to E(
            Kind.PARTICLE, named = "firebolt",
            wav = "effect/ef_firearrow%d.wav", wavRand = 1..3
        ),
        // Effects without a WAV.
        "quake_magnum" to E(Kind.NONE, named = "quake_magnum"),
        "ef_spear_projectile" to E(Kind.PARTICLE, named = "spear_projectile"),
        "ef_shield_projectile" to E(Kind.PARTICLE, named = "shield_projectile"),
        "enemy_hit_normal1" to E(Kind.WAV, named = "enemy_hit_normal1", wav = "_enemy_hit_normal1.wav"),
        "white_pulse" to E(Kind.NONE, named = "white_pulse"),
        "98_beforecast" to E(Kind.WAV, named = "98_beforecast", wav = "effect/black_adrenalinerush_a.wav"),
        "maximize_power_sounds" to E(
            Kind.NONE, named = "maximize_power_sounds",
            delayedWavs = listOf(
                1L to "effect/black_maximize_power_circle.wav",
                550L to "effect/black_maximize_power_sword.wav",
                700L to "effect/black_maximize_power_sword.wav",
                950L to "effect/black_maximize_power_sword_bic.wav"
            )
        ),
        "ef_greed_sound" to E(Kind.WAV, named = "ef_greed_sound", wav = "effect/ef_entry.wav"),
        "ef_anklesnare" to E(Kind.NONE, named = "ef_anklesnare"),
        "quake" to E(Kind.NONE, named = "quake", quakeDelayMs = 0L),
        "ef_arrow_projectile" to E(Kind.PARTICLE, named = "arrow_projectile"),
        "ef_arrow_shower_projectile" to E(
            Kind.PARTICLE, named = "arrow_shower_projectile",
            wav = "attack_bow.wav", attachedEntity = false
        ),
        // Song ground effects ("<id>_ground").
        "277_ground" to E(Kind.SONG, named = "277_ground", attachedEntity = false),
        "278_ground" to E(Kind.SONG, named = "278_ground", attachedEntity = false),
        "279_ground" to E(Kind.SONG, named = "279_ground", attachedEntity = false),
        "280_ground" to E(Kind.SONG, named = "280_ground", attachedEntity = false),
        "281_ground" to E(Kind.SONG, named = "281_ground", attachedEntity = false),
        "282_ground" to E(Kind.SONG, named = "282_ground", attachedEntity = false),
        "283_ground" to E(Kind.SONG, named = "283_ground", attachedEntity = false),
        "284_ground" to E(Kind.SONG, named = "284_ground", attachedEntity = false),
        "285_ground" to E(Kind.SONG, named = "285_ground", attachedEntity = false),
        "286_ground" to E(Kind.SONG, named = "286_ground", attachedEntity = false),
        "287_ground" to E(Kind.SONG, named = "287_ground", attachedEntity = false),
        "288_ground" to E(Kind.SONG, named = "288_ground", attachedEntity = false),
        "289_ground" to E(Kind.SONG, named = "289_ground", attachedEntity = false),
        "290_ground" to E(Kind.SONG, named = "290_ground", attachedEntity = false),
        "291_ground" to E(Kind.SONG, named = "291_ground", attachedEntity = false),
        "292_ground" to E(Kind.SONG, named = "292_ground", attachedEntity = false),
        "293_ground" to E(Kind.SONG, named = "293_ground", attachedEntity = false),
        "294_ground" to E(Kind.SONG, named = "294_ground", attachedEntity = false),
        "394_ground" to E(Kind.SONG, named = "394_ground", attachedEntity = false),
        "517_ground" to E(Kind.SONG, named = "517_ground", attachedEntity = false),
        "517_music" to E(
            Kind.WAV, named = "517_music",
            wav = "effect/헤르모드의 지팡이.wav", attachedEntity = true
        ),
        // RSM trap models.
        "ef_trap_01" to E(Kind.RSM, named = "ef_trap_01", file = "외부소품/트랩01", attachedEntity = false),
        "ef_trap_02" to E(Kind.RSM, named = "ef_trap_02", file = "외부소품/트랩02", attachedEntity = false),
        "ef_trap_03" to E(Kind.RSM, named = "ef_trap_03", file = "외부소품/트랩03", attachedEntity = false),
        "ef_trap_03_2" to E(Kind.RSM, named = "ef_trap_03_2", file = "외부소품/트랩03_2", attachedEntity = false),
        "ef_trap_03_3" to E(Kind.RSM, named = "ef_trap_03_3", file = "외부소품/트랩03_3", attachedEntity = false),
        "ef_trap_03_4" to E(Kind.RSM, named = "ef_trap_03_4", file = "외부소품/트랩03_4", attachedEntity = false),
        "ef_trap_03_5" to E(Kind.RSM, named = "ef_trap_03_5", file = "외부소품/트랩03_5", attachedEntity = false),
        "ef_trap_03_6" to E(Kind.RSM, named = "ef_trap_03_6", file = "외부소품/트랩03_6", attachedEntity = false),
        "ef_trap_04" to E(Kind.RSM, named = "ef_trap_04", file = "외부소품/트랩04", attachedEntity = false),
        "ef_trap_05" to E(Kind.RSM, named = "ef_trap_05", file = "외부소품/트랩05", attachedEntity = false),
    )

    /**
     * Plain lookup in byId, returning null for any id not listed, including negative ids and gaps
     * such as 2 or 11. Listed ids with Kind.NONE and no other fields, such as 497, still return a
     * non-null Entry whose file and wav are blank, so both resolve methods give null for it. That
     * lets a caller tell a known but empty effect from an unknown one. The numeric and string
     * tables are separate: entry() never consults byName. If a key were written twice in the mapOf
     * call, the later pair would replace the earlier one without any error.
     */
    fun entry(effectId: Int): Entry? = byId[effectId]
    /**
     * Exact, case-sensitive lookup in byName, returning null when no key matches. The map key and
     * the returned Entry's named field can differ: named("ef_coldbolt") returns an Entry whose
     * named is "coldbolt". Song ground keys are strings built from an id plus "_ground" and are
     * unrelated to byId. For example, named("278_ground") gives a SONG entry while entry(278)
     * gives a WAV entry. named("290_ground") exists even though entry(290) returns null, because
     * id 290 is not listed in byId.
     */
    fun named(name: String): Entry? = byName[name]

    /**
     * For entries with a `%d` template (e.g. `meteor%d`, `firewall%d`),
     * substitute a random number from [Entry.fileRand].
     */
    fun resolveFile(entry: Entry): String? {
        // isBlank treats both the default empty string and any whitespace-only string as "no file"
        // and returns null. That covers pure-sound entries such as id 1 and named-hook entries
        // such as id 12, which set a wav and a named key but leave file empty. It also covers
        // every Kind.NONE entry. The check comes before reading fileRand, so a range on an entry
        // without a file is ignored.
        if (entry.file.isBlank()) return null
        // Without a random range the stored name is already final and is returned unchanged. For
        // example, id 10 yields "maemor" and id 523 yields "effect/tarot01.tga", including its
        // path and extension. A "%d" left in a file with no fileRand would stay in the result as
        // literal text, since the substitution below is reached only when a range exists.
        val range = entry.fileRand ?: return entry.file
        // IntRange.random() uses Kotlin's default Random and includes both ends, so 1..4 for id 92
        // picks uniformly among 1, 2, 3 and 4. An empty range, where first is greater than last,
        // makes random() throw NoSuchElementException, so any fileRand added to the tables must be
        // non-empty. Each call draws again, so resolving the same Entry twice can give different
        // names.
        val n = range.random()
        // String.replace swaps every literal "%d" for the same number with no padding and no
        // printf-style formatting, so other characters stay untouched. For example, "meteor%d"
        // with n = 3 gives "meteor3", and "pneuma%d" with 1..3 gives at most "pneuma3", never
        // "pneuma03". A template with a range but no "%d" is returned unchanged.
        return entry.file.replace("%d", n.toString())
    }

    /** Same as [resolveFile], for the WAV template and [Entry.wavRand]. */
    fun resolveWav(entry: Entry): String? {
        // Mirrors the file check. A blank wav returns null, as for id 23, the NONE entries and the
        // RSM trap keys. This method reads only wav and wavRand: the delayedWavs list and the
        // quake fields of the same Entry are never resolved here, so their strings are used
        // exactly as written.
        if (entry.wav.isBlank()) return null
        // Without wavRand the sound path is returned as written. For example, id 1 yields
        // "effect/ef_hit2.wav", and the "517_music" key returns its stored path unchanged.
        val range = entry.wavRand ?: return entry.wav
        // This draw is independent of the one in resolveFile. Id 52 has both fileRand 1..3 and
        // wavRand 1..3, so resolving both can pair "windhit2" with "_hit_fist3.wav". Id 51 uses
        // 3..4, so only 3 or 4 can appear in its sound name, and an empty range here throws just
        // as in resolveFile.
        val n = range.random()
        // Same literal replacement as resolveFile. For example, "effect/ef_icearrow%d.wav" from
        // the "ef_coldbolt" key with n = 2 becomes "effect/ef_icearrow2.wav", and the ".wav"
        // suffix is left intact because only the "%d" marker is replaced.
        return entry.wav.replace("%d", n.toString())
    }
}
