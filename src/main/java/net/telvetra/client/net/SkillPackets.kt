/*
 * Collects skill, item and opcode ids and uses them in three ways. Classification helpers decide
 * targeting and animation from a skill id or its type bit mask. Parsers check a minimum size and
 * usually the leading opcode, then read fixed-width fields in order from a PacketBuffer. Builders
 * write outgoing skill requests into fixed-size buffers. A skill failure goes from
 * parseUseSkillFail to useSkillFailMessageId to formatUseSkillFail, which either looks the id up
 * in the message table with a built-in fallback or formats an item-requirement line. Display names
 * try the optional displayNameResolver first and the built-in table second; that resolver is the
 * only mutable state.
 */
package net.telvetra.client.net

import net.telvetra.client.data.MsgStringTable
import net.telvetra.client.world.RoReader

/**
 * Skill ids, skill packet parsers/builders and client-side skill presentation helpers.
 */
object SkillPackets {

    /**
     * Skill ids as they appear in packet fields; they are the keys of the when tables below and
     * are compared directly against parsed skill ids.
     */
    const val NV_BASIC = 1
    const val NV_FIRSTAID = 142
    const val NV_TRICKDEAD = 143

    const val SM_BASH = 5
    const val SM_PROVOKE = 6
    const val SM_MAGNUM = 7
    const val SM_ENDURE = 8

    const val MG_SRECOVERY = 9
    const val MG_SIGHT = 10
    const val MG_NAPALMBEAT = 11
    const val MG_SAFETYWALL = 12
    const val MG_SOULSTRIKE = 13
    const val MG_COLDBOLT = 14
    const val MG_FROSTDIVER = 15
    const val MG_STONECURSE = 16
    const val MG_FIREBALL = 17
    const val MG_FIREWALL = 18
    const val MG_FIREBOLT = 19
    const val MG_LIGHTNINGBOLT = 20
    const val MG_THUNDERSTORM = 21
    const val MG_ENERGYCOAT = 157

    const val AL_RUWACH = 24
    const val AL_PNEUMA = 25
    const val AL_TELEPORT = 26
    const val AL_WARP = 27
    const val AL_HEAL = 28
    const val AL_INCAGI = 29
    const val AL_DECAGI = 30
    const val AL_HOLYWATER = 31
    const val AL_CRUCIS = 32
    const val AL_ANGELUS = 33
    const val AL_BLESSING = 34
    const val AL_CURE = 35
    const val AL_HOLYLIGHT = 156

    const val MC_IDENTIFY = 40
    const val MC_VENDING = 41
    const val MC_MAMMONITE = 42
    const val MC_CARTREVOLUTION = 153
    const val MC_CHANGECART = 154
    const val MC_LOUD = 155

    const val AC_CONCENTRATION = 45
    const val AC_DOUBLE = 46
    const val AC_SHOWER = 47
    const val AC_MAKINGARROW = 147
    const val AC_CHARGEARROW = 148

    const val TF_DOUBLE = 48
    const val TF_MISS = 49
    const val TF_STEAL = 50
    const val TF_HIDING = 51
    const val TF_POISON = 52
    const val TF_DETOXIFY = 53
    const val TF_SPRINKLESAND = 149
    const val TF_BACKSLIDING = 150
    const val TF_PICKSTONE = 151
    const val TF_THROWSTONE = 152

    const val ALL_RESURRECTION = 54

    const val KN_PIERCE = 56
    const val KN_BRANDISHSPEAR = 57
    const val KN_SPEARSTAB = 58
    const val KN_SPEARBOOMERANG = 59
    const val KN_TWOHANDQUICKEN = 60
    const val KN_AUTOCOUNTER = 61
    const val KN_BOWLINGBASH = 62
    const val KN_ONEHAND = 495
    const val KN_CHARGEATK = 1001

    const val PR_IMPOSITIO = 66
    const val PR_SUFFRAGIUM = 67
    const val PR_ASPERSIO = 68
    const val PR_BENEDICTIO = 69
    const val PR_SANCTUARY = 70
    const val PR_SLOWPOISON = 71
    const val PR_STRECOVERY = 72
    const val PR_KYRIE = 73
    const val PR_MAGNIFICAT = 74
    const val PR_GLORIA = 75
    const val PR_LEXDIVINA = 76
    const val PR_TURNUNDEAD = 77
    const val PR_LEXAETERNA = 78
    const val PR_MAGNUS = 79

    const val WZ_FIREPILLAR = 80
    const val WZ_SIGHTRASHER = 81
    const val WZ_METEOR = 83
    const val WZ_JUPITEL = 84
    const val WZ_VERMILION = 85
    const val WZ_WATERBALL = 86
    const val WZ_ICEWALL = 87
    const val WZ_FROSTNOVA = 88
    const val WZ_STORMGUST = 89
    const val WZ_EARTHSPIKE = 90
    const val WZ_HEAVENDRIVE = 91
    const val WZ_QUAGMIRE = 92
    const val WZ_ESTIMATION = 93
    const val WZ_SIGHTBLASTER = 1006

    const val BS_REPAIRWEAPON = 108
    const val BS_HAMMERFALL = 110
    const val BS_ADRENALINE = 111
    const val BS_WEAPONPERFECT = 112
    const val BS_OVERTHRUST = 113
    const val BS_MAXIMIZE = 114
    const val BS_ADRENALINE2 = 459
    const val BS_GREED = 1013

    const val HT_SKIDTRAP = 115
    const val HT_LANDMINE = 116
    const val HT_ANKLESNARE = 117
    const val HT_SHOCKWAVE = 118
    const val HT_SANDMAN = 119
    const val HT_FLASHER = 120
    const val HT_FREEZINGTRAP = 121
    const val HT_BLASTMINE = 122
    const val HT_CLAYMORETRAP = 123
    const val HT_REMOVETRAP = 124
    const val HT_TALKIEBOX = 125
    const val HT_BEASTBANE = 126
    const val HT_FALCON = 127
    const val HT_STEELCROW = 128
    const val HT_BLITZBEAT = 129
    const val HT_DETECTING = 130
    const val HT_SPRINGTRAP = 131
    const val HT_POWER = 499
    const val HT_PHANTASMIC = 1009

    const val AS_CLOAKING = 135
    const val AS_SONICBLOW = 136
    const val AS_GRIMTOOTH = 137
    const val AS_ENCHANTPOISON = 138
    const val AS_POISONREACT = 139
    const val AS_VENOMDUST = 140
    const val AS_SPLASHER = 141
    const val AS_VENOMKNIFE = 1004

    const val RG_SNATCHER = 210
    const val RG_STEALCOIN = 211
    const val RG_BACKSTAP = 212
    const val RG_TUNNELDRIVE = 213
    const val RG_RAID = 214
    const val RG_STRIPWEAPON = 215
    const val RG_STRIPSHIELD = 216
    const val RG_STRIPARMOR = 217
    const val RG_STRIPHELM = 218
    const val RG_INTIMIDATE = 219
    const val RG_GRAFFITI = 220
    const val RG_FLAGGRAFFITI = 221
    const val RG_CLEANER = 222
    const val RG_GANGSTER = 223
    const val RG_COMPULSION = 224
    const val RG_PLAGIARISM = 225
    const val RG_CLOSECONFINE = 1005

    const val AM_AXEMASTERY = 226
    const val AM_LEARNINGPOTION = 227
    const val AM_PHARMACY = 228
    const val AM_DEMONSTRATION = 229
    const val AM_ACIDTERROR = 230
    const val AM_POTIONPITCHER = 231
    const val AM_CANNIBALIZE = 232
    const val AM_SPHEREMINE = 233
    const val AM_CP_WEAPON = 234
    const val AM_CP_SHIELD = 235
    const val AM_CP_ARMOR = 236
    const val AM_CP_HELM = 237
    const val AM_BIOETHICS = 238
    const val AM_CALLHOMUN = 243
    const val AM_REST = 244
    const val AM_RESURRECTHOMUN = 247
    const val AM_BERSERKPITCHER = 446
    const val AM_TWILIGHT1 = 496
    const val AM_TWILIGHT2 = 497
    const val AM_TWILIGHT3 = 498

    const val CR_TRUST = 248
    const val CR_AUTOGUARD = 249
    const val CR_SHIELDCHARGE = 250
    const val CR_SHIELDBOOMERANG = 251
    const val CR_REFLECTSHIELD = 252
    const val CR_HOLYCROSS = 253
    const val CR_GRANDCROSS = 254
    const val CR_DEVOTION = 255
    const val CR_PROVIDENCE = 256
    const val CR_DEFENDER = 257
    const val CR_SPEARQUICKEN = 258
    const val CR_SLIMPITCHER = 478
    const val CR_FULLPROTECTION = 479
    const val CR_ACIDDEMONSTRATION = 490
    const val CR_CULTIVATION = 491
    const val CR_SHRINK = 1002

    const val MO_IRONHAND = 259
    const val MO_SPIRITSRECOVERY = 260
    const val MO_CALLSPIRITS = 261
    const val MO_ABSORBSPIRITS = 262
    const val MO_TRIPLEATTACK = 263
    const val MO_BODYRELOCATION = 264
    const val MO_DODGE = 265
    const val MO_INVESTIGATE = 266
    const val MO_FINGEROFFENSIVE = 267
    const val MO_STEELBODY = 268
    const val MO_BLADESTOP = 269
    const val MO_EXPLOSIONSPIRITS = 270
    const val MO_EXTREMITYFIST = 271
    const val MO_CHAINCOMBO = 272
    const val MO_COMBOFINISH = 273
    const val MO_KITRANSLATION = 1015
    const val MO_BALKYOUNG = 1016

    const val SA_ADVANCEDBOOK = 274
    const val SA_CASTCANCEL = 275
    const val SA_MAGICROD = 276
    const val SA_SPELLBREAKER = 277
    const val SA_FREECAST = 278
    const val SA_AUTOSPELL = 279
    const val SA_FLAMELAUNCHER = 280
    const val SA_FROSTWEAPON = 281
    const val SA_LIGHTNINGLOADER = 282
    const val SA_SEISMICWEAPON = 283
    const val SA_DRAGONOLOGY = 284
    const val SA_VOLCANO = 285
    const val SA_DELUGE = 286
    const val SA_VIOLENTGALE = 287
    const val SA_LANDPROTECTOR = 288
    const val SA_DISPELL = 289
    const val SA_ABRACADABRA = 290
    const val SA_MONOCELL = 291
    const val SA_CLASSCHANGE = 292
    const val SA_SUMMONMONSTER = 293
    const val SA_REVERSEORCISH = 294
    const val SA_DEATH = 295
    const val SA_FORTUNE = 296
    const val SA_TAMINGMONSTER = 297
    const val SA_QUESTION = 298
    const val SA_GRAVITY = 299
    const val SA_LEVELUP = 300
    const val SA_INSTANTDEATH = 301
    const val SA_FULLRECOVERY = 302
    const val SA_COMA = 303
    const val SA_CREATECON = 1007
    const val SA_ELEMENTWATER = 1008
    const val SA_ELEMENTGROUND = 1017
    const val SA_ELEMENTFIRE = 1018
    const val SA_ELEMENTWIND = 1019

    const val BD_ADAPTATION = 304
    const val BD_ENCORE = 305
    const val BD_LULLABY = 306
    const val BD_RICHMANKIM = 307
    const val BD_ETERNALCHAOS = 308
    const val BD_DRUMBATTLEFIELD = 309
    const val BD_RINGNIBELUNGEN = 310
    const val BD_ROKISWEIL = 311
    const val BD_INTOABYSS = 312
    const val BD_SIEGFRIED = 313

    const val BA_MUSICALSTRIKE = 316
    const val BA_DISSONANCE = 317
    const val BA_FROSTJOKE = 318
    const val BA_WHISTLE = 319
    const val BA_ASSASSINCROSS = 320
    const val BA_POEMBRAGI = 321
    const val BA_APPLEIDUN = 322
    const val BA_PANGVOICE = 1010

    const val DC_THROWARROW = 324
    const val DC_UGLYDANCE = 325
    const val DC_SCREAM = 326
    const val DC_HUMMING = 327
    const val DC_DONTFORGETME = 328
    const val DC_FORTUNEKISS = 329
    const val DC_SERVICEFORYOU = 330
    const val DC_WINKCHARM = 1011

    const val SN_FALCONASSAULT = 381
    const val CG_ARROWVULCAN = 394
    const val CG_MOONLIT = 395
    const val CG_MARIONETTE = 396
    const val CG_LONGINGFREEDOM = 487
    const val CG_HERMODE = 488
    const val CG_TAROTCARD = 489
    const val CH_SOULCOLLECT = 401
    const val WS_OVERTHRUSTMAX = 486
    const val NJ_SHADOWJUMP = 529
    const val RL_FALLEN_ANGEL = 2564
    const val SU_LOPE = 5023

    /**
     * These ids reuse the display names of SM_BASH, SM_PROVOKE and SM_MAGNUM in
     * hardcodedSkillDisplayName, and MS_BASH and MS_MAGNUM also get the attack motion.
     */
    const val MS_BASH = 8201
    const val MS_MAGNUM = 8202
    const val MER_PROVOKE = 8232

    /**
     * Bits of a skill's type mask, as read into SkillEntry.type and SkillUpdate2.type. The helpers
     * below test them with bitwise and, so one type can combine several; for example, 3 is attack
     * plus ground.
     */
    const val INF_ATTACK = 1
    const val INF_GROUND = 2
    const val INF_SELF = 4
    const val INF_SUPPORT = 16
    const val INF_TRAP = 32

    /**
     * Item ids consumed by skills, used as costs in requiredItemCost and named in
     * knownItemCostName.
     */
    const val ITEM_RED_POTION = 501
    const val ITEM_ORANGE_POTION = 502
    const val ITEM_YELLOW_POTION = 503
    const val ITEM_WHITE_POTION = 504
    const val ITEM_BLUE_POTION = 505
    const val ITEM_HOLY_WATER = 523
    const val ITEM_BERSERK_POTION = 657
    const val ITEM_EMPTY_BOTTLE = 713
    const val ITEM_RED_GEMSTONE = 716
    const val ITEM_BLUE_GEMSTONE = 717
    const val ITEM_BOOBY_TRAP = 1065
    const val ITEM_MEDICINE_BOWL = 7134
    const val ITEM_FIRE_BOTTLE = 7135
    const val ITEM_ACID_BOTTLE = 7136
    const val ITEM_PLANT_BOTTLE = 7137
    const val ITEM_MARINE_BOTTLE = 7138
    const val ITEM_COATING_BOTTLE = 7139

    /**
     * Packet opcodes. Every parser except parseNotifySkill rejects a packet whose first 16-bit
     * value differs from its ZC_ constant. The builders write a CZ_ value first, except
     * buildUseSkill and buildUseSkillToGround, which take theirs from ProtocolCodec.
     */
    const val CZ_USE_SKILL: Int = 0x083C
    const val CZ_USE_SKILL_TOGROUND: Int = 0x0438
    const val CZ_USE_SKILL_TOGROUND_WITHTALKBOX: Int = 0x0366
    const val CZ_UPGRADE_SKILLLEVEL: Int = 0x0112
    const val ZC_SKILLINFO_UPDATE: Int = 0x010E
    const val ZC_SKILLINFO_LIST: Int = 0x010F
    const val ZC_ACK_TOUSESKILL: Int = 0x0110
    const val ZC_ADD_SKILL: Int = 0x0111
    const val ZC_NOTIFY_GROUNDSKILL: Int = 0x0117
    const val ZC_USE_SKILL_NODAMAGE: Int = 0x011A
    const val ZC_USESKILL_ACK: Int = 0x013E
    const val ZC_AUTORUN_SKILL: Int = 0x0147
    const val ZC_MONSTER_INFO: Int = 0x018C
    const val ZC_SKILLINFO_UPDATE2: Int = 0x07E1
    const val ZC_USESKILL_ACK2: Int = 0x07FB
    const val ZC_USE_SKILL_NODAMAGE2: Int = 0x09CB
    const val ZC_WARPLIST: Int = 0x011C
    const val CZ_SELECT_WARPPOINT: Int = 0x011B

    /** Fixed talkbox text field size, including the terminating NUL. */
    const val TALKBOX_MESSAGE_SIZE = 80

    /** Skill list entry body size, without the 2-byte opcode. */
    private const val ENTRY_SIZE = 37
    /**
     * Width of the fixed name field inside each 37-byte entry: 2 id + 4 type + 2 level + 2 SP + 2
     * range + 24 name + 1 upgradable = 37.
     */
    private const val NAME_LENGTH = 24

    fun isFalconAssaultSkill(skillId: Int): Boolean =
        skillId == SN_FALCONASSAULT || skillId == HT_BLITZBEAT

    fun isHealNodamageSkill(skillId: Int): Boolean = skillId == AL_HEAL

    /**
     * Resurrection is the only id that accepts a dead target; every other id returns false.
     */
    fun allowsDeadTarget(skillId: Int): Boolean = skillId == ALL_RESURRECTION

    fun attackEndsIdle(skillId: Int): Boolean = skillId == MO_EXTREMITYFIST

    /**
     * Talkie Box and Graffiti carry a message, which buildUseSkillToGroundWithTalkbox places in
     * its 80-byte field.
     */
    fun needsTalkboxMessage(skillId: Int): Boolean =
        skillId == HT_TALKIEBOX || skillId == RG_GRAFFITI

    /**
     * A type with no bits set is read as passive, so any nonzero mask, even one with unknown bits,
     * is not passive.
     */
    fun isPassive(type: Int): Boolean = type == 0

    /**
     * True whenever the ground bit is set, whatever else is set; 2 and 3 are both ground types.
     */
    fun isGround(type: Int): Boolean = (type and INF_GROUND) != 0

    /**
     * Needs the attack or trap bit and forbids the self bit. Example: type 1 gives true, while
     * type 5 (attack plus self) gives false.
     */
    fun isEnemyTarget(type: Int): Boolean =
        (type and (INF_ATTACK or INF_TRAP)) != 0 && (type and INF_SELF) == 0

    /**
     * The support bit counts only without the ground bit. Example: type 16 gives true, type 18
     * gives false.
     */
    fun isSupportTarget(type: Int): Boolean =
        (type and INF_SUPPORT) != 0 && !isGround(type)

    /**
     * True when the self bit or the support bit is set. Type 20 (self plus support) qualifies;
     * type 1 does not.
     */
    fun isSelfOrSupport(type: Int): Boolean =
        (type and (INF_SELF or INF_SUPPORT)) != 0 || type == INF_SELF

    /**
     * A trap bit without the ground bit. Example: 32 gives true, 34 gives false.
     */
    fun isTrapTarget(type: Int): Boolean =
        (type and INF_TRAP) != 0 && (type and INF_GROUND) == 0

    /**
     * Decides whether an entity must be picked, using the helpers above. Example: type 1 or 16
     * gives true. Type 33 gives false because it counts as a trap target. Type 3 gives false
     * because it is a ground skill.
     */
    fun needsEntityTarget(type: Int): Boolean =
        !isGround(type) && !isTrapTarget(type) && (isEnemyTarget(type) || isSupportTarget(type))

    /** Skills played with the attack motion. */
    fun usesAttackAction(skillId: Int): Boolean = when (skillId) {
        // MS_BASH and MS_MAGNUM sit beside SM_BASH and SM_MAGNUM, so both id ranges play the same
        // attack motion.
        SM_BASH, SM_MAGNUM,
        AC_DOUBLE, AC_SHOWER, AC_CHARGEARROW,
        TF_POISON, TF_SPRINKLESAND, TF_THROWSTONE,
        KN_PIERCE, KN_BRANDISHSPEAR, KN_SPEARSTAB, KN_BOWLINGBASH,
        AS_SONICBLOW, AS_GRIMTOOTH, AS_VENOMKNIFE,
        RG_BACKSTAP, RG_RAID, RG_INTIMIDATE,
        AM_DEMONSTRATION, AM_ACIDTERROR, AM_POTIONPITCHER, AM_CANNIBALIZE,
        MO_TRIPLEATTACK, MO_INVESTIGATE, MO_FINGEROFFENSIVE, MO_EXTREMITYFIST,
        MO_CHAINCOMBO, MO_COMBOFINISH, MO_BALKYOUNG,
        BA_MUSICALSTRIKE, DC_THROWARROW, CG_ARROWVULCAN,
        HT_PHANTASMIC,
        MS_BASH, MS_MAGNUM,
        -> true
        else -> false
    }

    /** Bard/dancer performances and similar skills played with the perform motion. */
    fun usesPerformAction(skillId: Int): Boolean = when (skillId) {
        // Only ids listed here return true; other performance-range skills, such as BD_ENCORE or
        // DC_SCREAM, fall through to false.
        BD_LULLABY,
        BD_RICHMANKIM,
        BD_ETERNALCHAOS,
        BD_DRUMBATTLEFIELD,
        BD_RINGNIBELUNGEN,
        BD_ROKISWEIL,
        BD_INTOABYSS,
        BD_SIEGFRIED,
        BA_DISSONANCE,
        BA_WHISTLE,
        BA_ASSASSINCROSS,
        BA_POEMBRAGI,
        BA_APPLEIDUN,
        DC_UGLYDANCE,
        DC_HUMMING,
        DC_DONTFORGETME,
        DC_FORTUNEKISS,
        DC_SERVICEFORYOU,
        DC_WINKCHARM,
        CG_MOONLIT,
        CG_MARIONETTE,
        CG_HERMODE,
        -> true
        else -> false
    }

    /** Trap-placement and item-gather skills use the pickup pose. */
    fun usesPickupAction(skillId: Int): Boolean = when (skillId) {
        // HT_DETECTING, HT_SPRINGTRAP and HT_BEASTBANE share the prefix but are not listed, so
        // they return false.
        TF_PICKSTONE,
        BS_GREED,
        HT_SKIDTRAP, HT_LANDMINE, HT_ANKLESNARE, HT_SHOCKWAVE,
        HT_SANDMAN, HT_FLASHER, HT_FREEZINGTRAP, HT_BLASTMINE,
        HT_CLAYMORETRAP, HT_REMOVETRAP, HT_TALKIEBOX,
        -> true
        else -> false
    }

    /** Skills that keep the idle stance instead of a cast motion. */
    fun usesIdleAction(skillId: Int): Boolean = when (skillId) {
        MO_BODYRELOCATION,
        NJ_SHADOWJUMP,
        RL_FALLEN_ANGEL,
        SU_LOPE,
        -> true
        else -> false
    }

    /** Number of attack swings played locally for multi-hit skills. */
    fun rapidAttackSwings(skillId: Int): Int = when (skillId) {
        AS_SONICBLOW -> 8
        CG_ARROWVULCAN -> 9
        else -> 0
    }

    fun usesCastImpactHold(skillId: Int): Boolean = skillId == MO_EXPLOSIONSPIRITS

    /**
     * Only Hiding and Cloaking suppress the skill-name bubble; every other id, including unknown
     * ones, shows it.
     */
    fun shouldBubbleSkillName(skillId: Int): Boolean = when (skillId) {
        TF_HIDING -> false
        AS_CLOAKING -> false
        else -> true
    }

    fun usesRaiseHandAction(skillId: Int): Boolean = skillId == MO_CALLSPIRITS

    /** Item consumed by a skill, or null when the skill needs none. */
    fun requiredItemCost(skillId: Int, skillLevel: Int = 1): ItemCost? = when (skillId) {
        // Each branch pairs the consumed item with a message id in the same space as
        // useSkillFailFallback, so 247 falls back to 'Blue Gemstone required.'. The amount
        // defaults to 1.
        MG_SAFETYWALL, AL_WARP, ALL_RESURRECTION, PR_SANCTUARY, PR_MAGNUS, WZ_FIREPILLAR ->
            ItemCost(ITEM_BLUE_GEMSTONE, failMsgId = 247)
        MG_STONECURSE -> ItemCost(ITEM_RED_GEMSTONE, failMsgId = 246)
        AL_HOLYWATER -> ItemCost(ITEM_EMPTY_BOTTLE, failMsgId = 808)
        PR_ASPERSIO -> ItemCost(ITEM_HOLY_WATER, failMsgId = 1398)
        // Ten trap skills share a one-item Booby Trap cost; HT_REMOVETRAP and HT_SPRINGTRAP are
        // absent and return null.
        HT_SKIDTRAP, HT_LANDMINE, HT_ANKLESNARE, HT_SHOCKWAVE, HT_SANDMAN,
        HT_FLASHER, HT_FREEZINGTRAP, HT_BLASTMINE, HT_CLAYMORETRAP, HT_TALKIEBOX -> ItemCost(
            ITEM_BOOBY_TRAP,
            failMsgId = 808,
        )
        // The only cost here with an amount above 1, so hasRequiredItem needs two Berserk Potions
        // for it.
        AM_BERSERKPITCHER -> ItemCost(ITEM_BERSERK_POTION, amount = 2, failMsgId = 3333)
        CR_FULLPROTECTION, AM_CP_WEAPON, AM_CP_SHIELD, AM_CP_ARMOR, AM_CP_HELM -> ItemCost(
            ITEM_COATING_BOTTLE,
            failMsgId = 3333,
        )
        AM_PHARMACY -> ItemCost(ITEM_MEDICINE_BOWL, failMsgId = 3333)
        AM_DEMONSTRATION -> ItemCost(ITEM_FIRE_BOTTLE, failMsgId = 3333)
        AM_ACIDTERROR -> ItemCost(ITEM_ACID_BOTTLE, failMsgId = 3333)
        AM_POTIONPITCHER -> ItemCost(
            when (skillLevel.coerceIn(1, 5)) {
                1 -> ITEM_RED_POTION
                2 -> ITEM_ORANGE_POTION
                3 -> ITEM_YELLOW_POTION
                4 -> ITEM_WHITE_POTION
                else -> ITEM_BLUE_POTION
            },
            failMsgId = 3333,
        )
        AM_CANNIBALIZE -> ItemCost(ITEM_PLANT_BOTTLE, failMsgId = 3333)
        AM_SPHEREMINE -> ItemCost(ITEM_MARINE_BOTTLE, failMsgId = 3333)
        else -> null
    }

    /**
     * Returns true when the skill has no item cost. Otherwise it compares the caller-supplied
     * amountOf count for the cost's item id with the cost's amount. Example: AM_BERSERKPITCHER
     * with amountOf returning 1 gives 1 >= 2, false.
     */
    fun hasRequiredItem(skillId: Int, amountOf: (Int) -> Int, skillLevel: Int = 1): Boolean {
        val cost = requiredItemCost(skillId, skillLevel) ?: return true
        return amountOf(cost.itemId) >= cost.amount
    }

    /**
     * English names for the cost items. formatNeedItem uses them when no usable name is passed;
     * unlisted ids give null.
     */
    fun knownItemCostName(itemId: Int): String? = when (itemId) {
        ITEM_RED_POTION -> "Red Potion"
        ITEM_ORANGE_POTION -> "Orange Potion"
        ITEM_YELLOW_POTION -> "Yellow Potion"
        ITEM_WHITE_POTION -> "White Potion"
        ITEM_BLUE_POTION -> "Blue Potion"
        ITEM_HOLY_WATER -> "Holy Water"
        ITEM_BERSERK_POTION -> "Berserk Potion"
        ITEM_EMPTY_BOTTLE -> "Empty Bottle"
        ITEM_RED_GEMSTONE -> "Red Gemstone"
        ITEM_BLUE_GEMSTONE -> "Blue Gemstone"
        ITEM_BOOBY_TRAP -> "Booby Trap"
        ITEM_MEDICINE_BOWL -> "Medicine Bowl"
        ITEM_FIRE_BOTTLE -> "Bottle Grenade"
        ITEM_ACID_BOTTLE -> "Acid Bottle"
        ITEM_PLANT_BOTTLE -> "Plant Bottle"
        ITEM_MARINE_BOTTLE -> "Marine Sphere Bottle"
        ITEM_COATING_BOTTLE -> "Glistening Coat"
        else -> null
    }

    /**
     * One item requirement; failMsgId is a message id that useSkillFailFallback can render.
     */
    data class ItemCost(
        val itemId: Int,
        val amount: Int = 1,
        val failMsgId: Int,
    )

    /**
     * Body of ZC_SKILLINFO_UPDATE, which has no type field, unlike SkillUpdate2.
     */
    data class SkillUpdate(
        val skillId: Int,
        val level: Int,
        val spCost: Int,
        val attackRange: Int,
        val upgradable: Boolean,
    )

    /**
     * Body of ZC_SKILLINFO_UPDATE2; type is the INF_ bit mask, read as a 32-bit value.
     */
    data class SkillUpdate2(
        val skillId: Int,
        val type: Int,
        val level: Int,
        val spCost: Int,
        val attackRange: Int,
        val upgradable: Boolean,
    )

    /**
     * hp is a Long because it is read as an unsigned 32-bit value; the nine element fields after
     * property are single unsigned bytes, 0..255.
     */
    data class MonsterInfo(
        val job: Int,
        val level: Int,
        val size: Int,
        val hp: Long,
        val def: Int,
        val raceType: Int,
        val mdefPower: Int,
        val property: Int,
        val water: Int,
        val earth: Int,
        val fire: Int,
        val wind: Int,
        val poison: Int,
        val saint: Int,
        val dark: Int,
        val mental: Int,
        val undead: Int,
    )

    /**
     * Twenty-nine bytes is the full layout: 2 opcode + 2 job + 2 level + 2 size + 4 hp + 2 def + 2
     * race + 2 mdef + 2 property + 9 one-byte element values.
     */
    fun parseMonsterInfo(packet: ByteArray): MonsterInfo? {
        if (packet.size < 29) return null
        val r = PacketBuffer.wrap(packet)
        if (r.readU16() != ZC_MONSTER_INFO) return null
        return MonsterInfo(
            job = r.readI16(),
            level = r.readI16(),
            size = r.readI16(),
            hp = r.readU32(),
            def = r.readI16(),
            raceType = r.readI16(),
            mdefPower = r.readI16(),
            property = r.readI16(),
            water = r.readU8(),
            earth = r.readU8(),
            fire = r.readU8(),
            wind = r.readU8(),
            poison = r.readU8(),
            saint = r.readU8(),
            dark = r.readU8(),
            mental = r.readU8(),
            undead = r.readU8(),
        )
    }

    /**
     * One skill as carried in list, add and autorun packets; type is the INF_ mask tested by the
     * helpers above.
     */
    data class SkillEntry(
        val skillId: Int,
        val type: Int,
        val level: Int,
        val spCost: Int,
        val attackRange: Int,
        val skillName: String,
        val upgradable: Boolean,
    )

    /**
     * Result of parseNotifySkill; after parsing, count is never below 1, and actionType is an
     * unsigned byte.
     */
    data class NotifySkill(
        val skillId: Int,
        val srcId: Long,
        val targetId: Long,
        val startTime: Long,
        val attackMT: Int,
        val attackedMT: Int,
        val damage: Int,
        val level: Int,
        val count: Int,
        val actionType: Int,
    )

    data class UseSkillNodamage(
        val skillId: Int,
        val amount: Int,
        val targetId: Long,
        val srcId: Long,
        val success: Boolean,
    )

    /**
     * x and y are read as signed 16-bit values, and property and delayTime as signed 32-bit
     * values. isDisposable can be true only for ZC_USESKILL_ACK2.
     */
    data class UseSkillAck(
        val srcId: Long,
        val targetId: Long,
        val x: Int,
        val y: Int,
        val skillId: Int,
        val property: Int,
        val delayTime: Int,
        val isDisposable: Boolean,
    )

    /**
     * num doubles as the required amount when formatUseSkillFail builds an item-requirement line;
     * itemId 0 means no item is named.
     */
    data class UseSkillFail(
        val skillId: Int,
        val num: Int,
        val success: Boolean,
        val cause: Int,
        val itemId: Int = 0,
    )

    /**
     * Thirty-one bytes covers the 16-bit damage layout: 2 opcode + 2 skill + 4 src + 4 target + 4
     * start + 4 + 4 motion times + 2 damage + 2 level + 2 count + 1 action. The opcode is read
     * only to choose the damage width; no other opcode check is made here.
     */
    fun parseNotifySkill(packet: ByteArray): NotifySkill? {
        if (packet.size < 31) return null
        val r = PacketBuffer.wrap(packet)
        val id = r.readU16()
        val skillId = r.readU16()
        val srcId = r.readU32()
        val targetId = r.readU32()
        val startTime = r.readU32()
        val attackMT = r.readI32()
        val attackedMT = r.readI32()
        val damage: Int
        // 0x01DE carries a 32-bit damage field; other layouts use 16 bits.
        if (id == 0x01DE) {
            // The 32-bit damage field adds 2 bytes, so this layout needs 33.
            if (packet.size < 33) return null
            damage = r.readI32()
        } else {
            damage = r.readI16()
        }
        val level = r.readI16()
        val count = r.readI16()
        /**
         * A count of 0 or below becomes 1 before the record is built; the action type is read
         * last, after count.
         */
        return NotifySkill(
            skillId, srcId, targetId, startTime, attackMT, attackedMT, damage,
            level, count.coerceAtLeast(1), r.readU8(),
        )
    }

    /**
     * ZC_USE_SKILL_NODAMAGE has a 16-bit amount and needs 15 bytes: 2 + 2 + 2 + 4 + 4 + 1.
     * ZC_USE_SKILL_NODAMAGE2 widens the amount to 32 bits and needs 17. Any other opcode returns
     * null.
     */
    fun parseUseSkillNodamage(packet: ByteArray): UseSkillNodamage? {
        if (packet.size < 15) return null
        val r = PacketBuffer.wrap(packet)
        val id = r.readU16()
        val skillId = r.readU16()
        val amount: Int
        if (id == ZC_USE_SKILL_NODAMAGE) {
            amount = r.readI16()
        } else {
            if (id != ZC_USE_SKILL_NODAMAGE2) return null
            if (packet.size < 17) return null
            amount = r.readI32()
        }
        val targetId = r.readU32()
        val srcId = r.readU32()
        val success = r.readU8() != 0
        return UseSkillNodamage(skillId, amount, targetId, srcId, success)
    }

    fun parseUseSkillAck(packet: ByteArray): UseSkillAck? {
        // Twenty-four bytes: 2 opcode + 4 src + 4 target + 2 x + 2 y + 2 skill + 4 property + 4
        // delay. Both ack opcodes share this prefix.
        if (packet.size < 24) return null
        val r = PacketBuffer.wrap(packet)
        val id = r.readU16()
        if (id != ZC_USESKILL_ACK && id != ZC_USESKILL_ACK2) return null
        val srcId = r.readU32()
        val targetId = r.readU32()
        val x = r.readI16()
        val y = r.readI16()
        val skillId = r.readU16()
        val property = r.readI32()
        val delayTime = r.readI32()
        // The disposable flag is read only for ZC_USESKILL_ACK2 with a 25th byte present. The &&
        // chain stops before readU8 otherwise, so a 24-byte ACK2 gives false without reading
        // further.
        val isDisposable = id == ZC_USESKILL_ACK2 && packet.size >= 25 && r.readU8() != 0
        return UseSkillAck(srcId, targetId, x, y, skillId, property, delayTime, isDisposable)
    }

    fun parseUseSkillFail(packet: ByteArray): UseSkillFail? {
        // Ten bytes: 2 opcode + 2 skill + 2 num + 2 item id + 1 success + 1 cause.
        if (packet.size < 10) return null
        val r = PacketBuffer.wrap(packet)
        if (r.readU16() != ZC_ACK_TOUSESKILL) return null
        val skillId = r.readU16()
        val num = r.readI16()
        val itemId = r.readU16()
        val success = r.readU8() != 0
        val cause = r.readU8()
        return UseSkillFail(skillId, num, success, cause, itemId)
    }

    /** Message table id for a skill failure, or 0 when nothing should be shown. */
    fun useSkillFailMessageId(fail: UseSkillFail): Int {
        // A successful result produces no message.
        if (fail.success) return 0
        // Cause 71 maps straight to 3333, the item-requirement message, and this check runs before
        // the num check below.
        if (fail.cause == 71) return 3333
        // A nonzero num with no item picks a per-skill message before the cause is consulted. For
        // NV_BASIC, any num below 7 maps to num + 159, so num 3 gives 162; num 7 gives 383, and
        // larger values give 0.
        if (fail.num != 0 && fail.itemId == 0) {
            return when (fail.skillId) {
                NV_BASIC -> when {
                    fail.num < 7 -> fail.num + 159
                    fail.num == 7 -> 383
                    else -> 0
                }
                AL_WARP -> 214
                TF_STEAL -> 205
                TF_POISON -> 207
                else -> 204
            }
        }
        // Tarot Card always falls back to the generic 204 here, whatever its cause.
        if (fail.skillId == CG_TAROTCARD) return 204
        // The remaining causes map to fixed ids, and unknown causes give 0, so nothing is shown.
        // Example: cause 1 gives 202, whose fallback is 'Insufficient SP'.
        return when (fail.cause) {
            13, 17 -> 1398
            71 -> 3333
            83 -> 661
            0 -> 204
            1 -> 202
            2 -> 203
            3 -> 808
            4 -> 219
            5 -> 233
            6 -> 239
            7 -> 246
            8 -> 247
            9 -> 580
            10 -> 285
            else -> 0
        }
    }

    /**
     * Built-in English text for the ids above, passed as the fallback for table lookups. 3333
     * keeps %s and %d placeholders, though formatUseSkillFail builds that case with formatNeedItem
     * instead.
     */
    fun useSkillFailFallback(msgId: Int): String = when (msgId) {
        202 -> "Insufficient SP"
        203 -> "Insufficient HP"
        205 -> "Steal has failed."
        207 -> "Envenom skill has failed."
        214 -> "Skill Level is not high enough"
        219 -> "There is a Delay after using a Skill."
        233 -> "Skill has failed because you do not have enough zeny."
        239 -> "This skill cannot be used with this weapon."
        246 -> "Red Gemstone required."
        247 -> "Blue Gemstone required."
        383 -> "You haven't learned enough skills for aligning."
        580 -> "You can't use this Skill because you are over your Weight Limit."
        661 -> "You cannot open a Chat Window."
        808 -> "You do not have enough ingredients."
        1398 -> "[Holy Water] is required."
        3333 -> "[%s] required '%d' amount."
        else -> "Skill has failed."
    }

    fun formatNeedItem(itemId: Int, amount: Int = 1, itemName: String? = null): String {
        // A null or blank itemName falls back to knownItemCostName, then to 'Item'. An amount
        // below 1 is shown as 1. Example: itemId 716, amount 0, no name gives [Red Gemstone]
        // required '1' amount.
        val name = itemName?.takeIf { !it.isBlank() } ?: knownItemCostName(itemId) ?: "Item"
        return "[" + name + "] required '" + amount.coerceAtLeast(1) + "' amount."
    }

    fun formatUseSkillFail(fail: UseSkillFail, msgTable: List<String>, itemName: String? = null): String {
        val msgId = useSkillFailMessageId(fail)
        // An id of 0 means nothing should be shown, so the result is an empty string.
        if (msgId <= 0) return ""
        // Every id except 3333 is looked up in msgTable with the built-in text as fallback. The
        // item case uses fail.num as the amount. Example: cause 71, itemId 657, num 2, no name
        // gives [Berserk Potion] required '2' amount.
        if (fail.cause != 71 && msgId != 3333) {
            return MsgStringTable.get(msgTable, msgId, useSkillFailFallback(msgId))
        }
        return formatNeedItem(fail.itemId, fail.num, itemName)
    }

    /**
     * Position-targeted skill notice; srcId and startTime are unsigned 32-bit values held in Long.
     */
    data class NotifyGroundSkill(
        val skillId: Int,
        val srcId: Long,
        val level: Int,
        val x: Int,
        val y: Int,
        val startTime: Long,
    )

    fun parseNotifyGroundSkill(packet: ByteArray): NotifyGroundSkill? {
        /**
         * Eighteen bytes: 2 opcode + 2 skill + 4 src + 2 level + 2 x + 2 y + 4 start time, read in
         * the same order as the constructor arguments.
         */
        if (packet.size < 18) return null
        val r = PacketBuffer.wrap(packet)
        if (r.readU16() != ZC_NOTIFY_GROUNDSKILL) return null
        return NotifyGroundSkill(
            r.readU16(), r.readU32(), r.readI16(), r.readI16(),
            r.readI16(), r.readU32(),
        )
    }

    fun parseAutoRunSkill(packet: ByteArray): SkillEntry? {
        // The same 37-byte entry body as the skill list, after a 2-byte opcode, so 39 bytes at
        // least.
        if (packet.size < 2 + ENTRY_SIZE) return null
        val r = PacketBuffer.wrap(packet)
        if (r.readU16() != ZC_AUTORUN_SKILL) return null
        return readEntryBody(r)
    }

    /** The warp portal's destinations: the skill and up to four map names (`name.gat`), empty ones left out. */
    data class WarpList(val skillId: Int, val maps: List<String>)

    /** Layout: opcode, skill id, four 16-byte map names, totalling 68 bytes. */
    fun parseWarpList(packet: ByteArray): WarpList? {
        if (packet.size < 68) return null
        val r = PacketBuffer.wrap(packet)
        if (r.readU16() != ZC_WARPLIST) return null
        val skillId = r.readU16()
        /**
         * The four fixed 16-byte fields are always consumed; names that read as empty are dropped,
         * so maps holds zero to four entries in packet order.
         */
        return WarpList(skillId, List(4) { r.readFixedString(16) }.filter { it.isNotEmpty() })
    }

    /** The chosen destination (a map name from [WarpList], or "cancel"): opcode, skill id, 16-byte name; 20 bytes. */
    fun buildSelectWarpPoint(skillId: Int, mapName: String): ByteArray =
        PacketBuffer.allocate(20).writeU16(CZ_SELECT_WARPPOINT).writeU16(skillId).writeFixedString(mapName, 16).array()

    /**
     * Variable length. After the opcode comes a 16-bit total length that must equal packet.size,
     * then 37-byte entries until fewer than 37 bytes remain; any shorter tail is ignored. Example:
     * a 78-byte packet holds 4 header bytes and two entries.
     */
    fun parseSkillInfoList(packet: ByteArray): List<SkillEntry>? {
        if (packet.size < 4) return null
        val r = PacketBuffer.wrap(packet)
        if (r.readU16() != ZC_SKILLINFO_LIST) return null
        if (r.readU16() != packet.size) return null
        val list = ArrayList<SkillEntry>()
        while (r.remaining >= ENTRY_SIZE) {
            val entry = readEntryBody(r) ?: return null
            list.add(entry)
        }
        return list
    }

    /**
     * Opcode plus one 37-byte entry, read by the same readEntryBody as the list.
     */
    fun parseAddSkill(packet: ByteArray): SkillEntry? {
        if (packet.size < 2 + ENTRY_SIZE) return null
        val r = PacketBuffer.wrap(packet)
        if (r.readU16() != ZC_ADD_SKILL) return null
        return readEntryBody(r)
    }

    fun parseSkillInfoUpdate(packet: ByteArray): SkillUpdate? {
        // Eleven bytes: 2 opcode + 2 skill + 2 level + 2 SP + 2 range + 1 upgradable.
        if (packet.size < 11) return null
        val r = PacketBuffer.wrap(packet)
        if (r.readU16() != ZC_SKILLINFO_UPDATE) return null
        return SkillUpdate(
            r.readU16(), r.readI16(), r.readI16(), r.readI16(),
            r.readU8() != 0,
        )
    }

    fun parseSkillInfoUpdate2(packet: ByteArray): SkillUpdate2? {
        // Fifteen bytes: like ZC_SKILLINFO_UPDATE with a 32-bit type inserted after the skill id.
        if (packet.size < 15) return null
        val r = PacketBuffer.wrap(packet)
        if (r.readU16() != ZC_SKILLINFO_UPDATE2) return null
        return SkillUpdate2(
            r.readU16(), r.readI32(), r.readI16(), r.readI16(),
            r.readI16(), r.readU8() != 0,
        )
    }

    /**
     * Reads one entry body from the buffer's current position, so the caller must have consumed
     * the opcode (and the length, for lists) first. Returns null when fewer than 37 bytes remain.
     */
    private fun readEntryBody(buf: PacketBuffer): SkillEntry? {
        if (buf.remaining < ENTRY_SIZE) return null
        val skillId = buf.readU16()
        val type = buf.readI32()
        val level = buf.readI16()
        val spCost = buf.readI16()
        val attackRange = buf.readI16()
        // The 24-byte name sits between the range and the upgradable flag; a different width would
        // shift the flag and every following entry.
        val skillName = buf.readFixedString(NAME_LENGTH)
        val upgradable = buf.readU8() != 0
        return SkillEntry(skillId, type, level, spCost, attackRange, skillName, upgradable)
    }

    /**
     * Ten bytes: opcode, level, skill id, 32-bit target id. The level is written before the skill
     * id, and a level below 1 is sent as 1. The opcode comes from ProtocolCodec.czUseSkillId, not
     * CZ_USE_SKILL.
     */
    fun buildUseSkill(skillId: Int, level: Int, targetId: Long): ByteArray {
        val buffer = PacketBuffer.allocate(10)
        buffer.writeU16(ProtocolCodec.czUseSkillId)
        buffer.writeI16(level.coerceAtLeast(1))
        buffer.writeU16(skillId)
        buffer.writeU32(targetId)
        return buffer.asByteArray()
    }

    /**
     * Same 10-byte size and level handling as buildUseSkill, with two 16-bit coordinates in place
     * of the 32-bit target; the opcode comes from ProtocolCodec.czUseSkillPosId.
     */
    fun buildUseSkillToGround(skillId: Int, level: Int, x: Int, y: Int): ByteArray {
        val buffer = PacketBuffer.allocate(10)
        buffer.writeU16(ProtocolCodec.czUseSkillPosId)
        buffer.writeI16(level.coerceAtLeast(1))
        buffer.writeU16(skillId)
        buffer.writeI16(x)
        buffer.writeI16(y)
        return buffer.asByteArray()
    }

    /**
     * Ninety bytes: the 10-byte ground request with the fixed CZ_USE_SKILL_TOGROUND_WITHTALKBOX
     * opcode, followed by an 80-byte message field.
     */
    fun buildUseSkillToGroundWithTalkbox(skillId: Int, level: Int, x: Int, y: Int, message: String): ByteArray {
        val buffer = PacketBuffer.allocate(10 + TALKBOX_MESSAGE_SIZE)
        buffer.writeU16(CZ_USE_SKILL_TOGROUND_WITHTALKBOX)
        buffer.writeI16(level.coerceAtLeast(1))
        buffer.writeU16(skillId)
        buffer.writeI16(x)
        buffer.writeI16(y)
        // The field starts all zero and at most 79 bytes are copied, so its last byte stays as the
        // terminating NUL.
        val field = ByteArray(TALKBOX_MESSAGE_SIZE)
        val bytes = message.toByteArray(RoReader.CP949)
        // Encoded messages longer than 79 bytes are cut at 79 before the split-character check.
        val limit = minOf(bytes.size, TALKBOX_MESSAGE_SIZE - 1)
        // Count the trailing run of high-bit bytes; an odd run means the last
        // double-byte character would be cut in half, so drop its lead byte.
        var highRun = 0
        for (i in 0 until limit) {
            if ((bytes[i].toInt() and 0x80) != 0) {
                highRun++
            } else {
                highRun = 0
            }
        }
        // Example: 78 ASCII bytes followed by one two-byte character gives limit 79 and a run of
        // 1, so 78 bytes are copied and the half character is dropped. A run of 2 keeps the full
        // pair.
        bytes.copyInto(field, 0, 0, if (highRun % 2 == 1) limit - 1 else limit)
        buffer.writeBytes(field)
        return buffer.asByteArray()
    }

    /**
     * Four bytes: the CZ_UPGRADE_SKILLLEVEL opcode followed by the skill id, with no level field.
     */
    fun buildUpgradeSkill(skillId: Int): ByteArray {
        val buffer = PacketBuffer.allocate(4)
        buffer.writeU16(CZ_UPGRADE_SKILLLEVEL)
        buffer.writeU16(skillId)
        return buffer.asByteArray()
    }

    /** Optional resolver for install-specific skill names; blank results fall back to the built-in table. */
    @Volatile
    var displayNameResolver: ((Int) -> String?)? = null

    fun skillDisplayName(skillId: Int): String? {
        val resolved = displayNameResolver?.invoke(skillId)?.takeIf { it.isNotBlank() }
        return resolved ?: hardcodedSkillDisplayName(skillId)
    }

    /**
     * Built-in English names keyed by id. MS_ and MER_ ids share names with their SM_
     * counterparts, and unlisted ids such as NV_BASIC or MG_SRECOVERY return null.
     */
    private fun hardcodedSkillDisplayName(skillId: Int): String? = when (skillId) {
        SM_BASH, MS_BASH -> "Bash"
        SM_PROVOKE, MER_PROVOKE -> "Provoke"
        SM_MAGNUM, MS_MAGNUM -> "Magnum Break"
        SM_ENDURE -> "Endure"
        MG_SIGHT -> "Sight"
        MG_NAPALMBEAT -> "Napalm Beat"
        MG_SAFETYWALL -> "Safety Wall"
        MG_SOULSTRIKE -> "Soul Strike"
        MG_COLDBOLT -> "Cold Bolt"
        MG_FROSTDIVER -> "Frost Diver"
        MG_STONECURSE -> "Stone Curse"
        MG_FIREBALL -> "Fire Ball"
        MG_FIREWALL -> "Fire Wall"
        MG_FIREBOLT -> "Fire Bolt"
        MG_LIGHTNINGBOLT -> "Lightning Bolt"
        MG_THUNDERSTORM -> "Thunder Storm"
        AL_RUWACH -> "Ruwach"
        AL_PNEUMA -> "Pneuma"
        AL_TELEPORT -> "Teleport"
        AL_WARP -> "Warp Portal"
        AL_HEAL -> "Heal"
        AL_INCAGI -> "Increase Agility"
        AL_DECAGI -> "Decrease Agility"
        AL_HOLYWATER -> "Aqua Benedicta"
        AL_CRUCIS -> "Signum Crucis"
        AL_ANGELUS -> "Angelus"
        AL_BLESSING -> "Blessing"
        AL_CURE -> "Cure"
        MC_IDENTIFY -> "Identify"
        MC_VENDING -> "Vending"
        MC_MAMMONITE -> "Mammonite"
        AC_CONCENTRATION -> "Attention Concentrate"
        AC_DOUBLE -> "Double Strafing"
        AC_SHOWER -> "Arrow Shower"
        TF_STEAL -> "Steal"
        TF_HIDING -> "Hiding"
        TF_POISON -> "Envenom"
        TF_DETOXIFY -> "Detoxify"
        ALL_RESURRECTION -> "Resurrection"
        KN_PIERCE -> "Pierce"
        KN_BRANDISHSPEAR -> "Brandish Spear"
        KN_SPEARSTAB -> "Spear Stab"
        KN_SPEARBOOMERANG -> "Spear Boomerang"
        KN_TWOHANDQUICKEN -> "Twohand Quicken"
        KN_AUTOCOUNTER -> "Auto Counter"
        KN_BOWLINGBASH -> "Bowling Bash"
        PR_IMPOSITIO -> "Impositio Manus"
        PR_SUFFRAGIUM -> "Suffragium"
        PR_ASPERSIO -> "Aspersio"
        PR_BENEDICTIO -> "B.S. Sacramenti"
        PR_SANCTUARY -> "Sanctuary"
        PR_SLOWPOISON -> "Slow Poison"
        PR_STRECOVERY -> "Status Recovery"
        PR_KYRIE -> "Kyrie Eleison"
        PR_MAGNIFICAT -> "Magnificat"
        PR_GLORIA -> "Gloria"
        PR_LEXDIVINA -> "Lex Divina"
        PR_TURNUNDEAD -> "Turn Undead"
        PR_LEXAETERNA -> "Lex Aeterna"
        PR_MAGNUS -> "Magnus Exorcismus"
        WZ_FIREPILLAR -> "Fire Pillar"
        WZ_SIGHTRASHER -> "Sightrasher"
        WZ_METEOR -> "Meteor Storm"
        WZ_JUPITEL -> "Jupitel Thunder"
        WZ_VERMILION -> "Lord of Vermilion"
        WZ_WATERBALL -> "Water Ball"
        WZ_ICEWALL -> "Ice Wall"
        WZ_FROSTNOVA -> "Frost Nova"
        WZ_STORMGUST -> "Storm Gust"
        WZ_EARTHSPIKE -> "Earth Spike"
        WZ_HEAVENDRIVE -> "Heaven's Drive"
        WZ_QUAGMIRE -> "Quagmire"
        WZ_ESTIMATION -> "Sense"
        BS_REPAIRWEAPON -> "Repair Weapon"
        BS_HAMMERFALL -> "Hammer Fall"
        BS_ADRENALINE -> "Adrenaline Rush"
        BS_WEAPONPERFECT -> "Weapon Perfection"
        BS_OVERTHRUST -> "Over Thrust"
        BS_MAXIMIZE -> "Maximize Power"
        HT_SKIDTRAP -> "Skid Trap"
        HT_LANDMINE -> "Land Mine"
        HT_ANKLESNARE -> "Ankle Snare"
        HT_SHOCKWAVE -> "Shockwave Trap"
        HT_SANDMAN -> "Sandman"
        HT_FLASHER -> "Flasher"
        HT_FREEZINGTRAP -> "Freezing Trap"
        HT_BLASTMINE -> "Blast Mine"
        HT_CLAYMORETRAP -> "Claymore Trap"
        HT_REMOVETRAP -> "Remove Trap"
        HT_TALKIEBOX -> "Talkie Box"
        HT_BEASTBANE -> "Beast Bane"
        HT_FALCON -> "Falconry Mastery"
        HT_STEELCROW -> "Steel Crow"
        HT_BLITZBEAT -> "Blitz Beat"
        HT_DETECTING -> "Detecting"
        HT_SPRINGTRAP -> "Spring Trap"
        AS_CLOAKING -> "Cloaking"
        AS_SONICBLOW -> "Sonic Blow"
        AS_GRIMTOOTH -> "Grimtooth"
        AS_ENCHANTPOISON -> "Enchant Poison"
        AS_POISONREACT -> "Poison React"
        AS_VENOMDUST -> "Venom Dust"
        AS_SPLASHER -> "Venom Splasher"
        NV_FIRSTAID -> "First Aid"
        NV_TRICKDEAD -> "Play Dead"
        AC_MAKINGARROW -> "Arrow Making"
        AC_CHARGEARROW -> "Charge Arrow"
        TF_SPRINKLESAND -> "Sprinkle Sand"
        TF_BACKSLIDING -> "Back Sliding"
        TF_PICKSTONE -> "Pick Stone"
        TF_THROWSTONE -> "Throw Stone"
        MC_CARTREVOLUTION -> "Cart Revolution"
        MC_CHANGECART -> "Change Cart"
        MC_LOUD -> "Loud"
        AL_HOLYLIGHT -> "Holy Light"
        MG_ENERGYCOAT -> "Energy Coat"
        RG_SNATCHER -> "Gank"
        RG_STEALCOIN -> "Mug"
        RG_BACKSTAP -> "Back Stab"
        RG_TUNNELDRIVE -> "Stalk"
        RG_RAID -> "Sightless Mind"
        RG_STRIPWEAPON -> "Divest Weapon"
        RG_STRIPSHIELD -> "Divest Shield"
        RG_STRIPARMOR -> "Divest Armor"
        RG_STRIPHELM -> "Divest Helm"
        RG_INTIMIDATE -> "Snatch"
        RG_GRAFFITI -> "Scribble"
        RG_FLAGGRAFFITI -> "Piece"
        RG_CLEANER -> "Remover"
        RG_GANGSTER -> "Slyness"
        RG_COMPULSION -> "Haggle"
        RG_PLAGIARISM -> "Intimidate"
        AM_AXEMASTERY -> "Axe Mastery"
        AM_LEARNINGPOTION -> "Potion Research"
        AM_PHARMACY -> "Prepare Potion"
        AM_DEMONSTRATION -> "Bomb"
        AM_ACIDTERROR -> "Acid Terror"
        AM_POTIONPITCHER -> "Aid Potion"
        AM_CANNIBALIZE -> "Summon Flora"
        AM_SPHEREMINE -> "Summon Marine Sphere"
        AM_CP_WEAPON -> "Chemical Protection (Weapon)"
        AM_CP_SHIELD -> "Chemical Protection (Shield)"
        AM_CP_ARMOR -> "Chemical Protection (Armor)"
        AM_CP_HELM -> "Chemical Protection (Helm)"
        AM_BIOETHICS -> "Bioethics"
        AM_CALLHOMUN -> "Call Homunculus"
        AM_REST -> "Vaporize"
        AM_RESURRECTHOMUN -> "Homunculus Resurrection"
        CR_TRUST -> "Faith"
        CR_AUTOGUARD -> "Guard"
        CR_SHIELDCHARGE -> "Smite"
        CR_SHIELDBOOMERANG -> "Shield Boomerang"
        CR_REFLECTSHIELD -> "Reflect Shield"
        CR_HOLYCROSS -> "Holy Cross"
        CR_GRANDCROSS -> "Grand Cross"
        CR_DEVOTION -> "Devotion"
        CR_PROVIDENCE -> "Providence"
        CR_DEFENDER -> "Defender"
        CR_SPEARQUICKEN -> "Spear Quicken"
        MO_IRONHAND -> "Iron Hand"
        MO_SPIRITSRECOVERY -> "Spiritual Cadence"
        MO_CALLSPIRITS -> "Call Spirits"
        MO_ABSORBSPIRITS -> "Absorb Spirits"
        MO_TRIPLEATTACK -> "Triple Attack"
        MO_BODYRELOCATION -> "Body Relocation"
        MO_DODGE -> "Dodge"
        MO_INVESTIGATE -> "Occult Impaction"
        MO_FINGEROFFENSIVE -> "Finger Offensive"
        MO_STEELBODY -> "Steel Body"
        MO_BLADESTOP -> "Blade Stop"
        MO_EXPLOSIONSPIRITS -> "Explosion Spirits"
        MO_EXTREMITYFIST -> "Asura Strike"
        MO_CHAINCOMBO -> "Chain Combo"
        MO_COMBOFINISH -> "Combo Finish"
        SA_ADVANCEDBOOK -> "Study"
        SA_CASTCANCEL -> "Cast Cancel"
        SA_MAGICROD -> "Magic Rod"
        SA_SPELLBREAKER -> "Spell Breaker"
        SA_FREECAST -> "Free Cast"
        SA_AUTOSPELL -> "Hindsight"
        SA_FLAMELAUNCHER -> "Endow Blaze"
        SA_FROSTWEAPON -> "Endow Tsunami"
        SA_LIGHTNINGLOADER -> "Endow Tornado"
        SA_SEISMICWEAPON -> "Endow Quake"
        SA_DRAGONOLOGY -> "Dragonology"
        SA_VOLCANO -> "Volcano"
        SA_DELUGE -> "Deluge"
        SA_VIOLENTGALE -> "Whirlwind"
        SA_LANDPROTECTOR -> "Magnetic Earth"
        SA_DISPELL -> "Dispell"
        SA_ABRACADABRA -> "Hocus-pocus"
        SA_MONOCELL -> "Monocell"
        SA_CLASSCHANGE -> "Class Change"
        SA_SUMMONMONSTER -> "Monster Chant"
        SA_REVERSEORCISH -> "Grampus Morph"
        SA_DEATH -> "Grim Reaper"
        SA_FORTUNE -> "Gold Digger"
        SA_TAMINGMONSTER -> "Beastly Hypnosis"
        SA_QUESTION -> "Questioning"
        SA_GRAVITY -> "Gravity"
        SA_LEVELUP -> "Leveling"
        SA_INSTANTDEATH -> "Suicide"
        SA_FULLRECOVERY -> "Rejuvenation"
        SA_COMA -> "Coma"
        BD_ADAPTATION -> "Amp"
        BD_ENCORE -> "Encore"
        BD_LULLABY -> "Lullaby"
        BD_RICHMANKIM -> "Mr. Kim A Rich Man"
        BD_ETERNALCHAOS -> "Eternal Chaos"
        BD_DRUMBATTLEFIELD -> "A Drum on the Battlefield"
        BD_RINGNIBELUNGEN -> "The Ring of Nibelungen"
        BD_ROKISWEIL -> "Loki's Veil"
        BD_INTOABYSS -> "Into the Abyss"
        BD_SIEGFRIED -> "Invulnerable Siegfried"
        BA_MUSICALSTRIKE -> "Melody Strike"
        BA_DISSONANCE -> "Unchained Serenade"
        BA_FROSTJOKE -> "Unbarring Octave"
        BA_WHISTLE -> "Perfect Tablature"
        BA_ASSASSINCROSS -> "Impressive Riff"
        BA_POEMBRAGI -> "Magic Strings"
        BA_APPLEIDUN -> "Song of Lutie"
        DC_THROWARROW -> "Slinging Arrow"
        DC_UGLYDANCE -> "Hip Shaker"
        DC_SCREAM -> "Dazzler"
        DC_HUMMING -> "Focus Ballet"
        DC_DONTFORGETME -> "Slow Grace"
        DC_FORTUNEKISS -> "Lady Luck"
        DC_SERVICEFORYOU -> "Gypsy's Kiss"
        SN_FALCONASSAULT -> "Falcon Assault"
        CG_ARROWVULCAN -> "Vulcan Arrow"
        CG_MOONLIT -> "Sheltering Bliss"
        CG_MARIONETTE -> "Marionette Control"
        AM_BERSERKPITCHER -> "Aid Berserk Potion"
        BS_ADRENALINE2 -> "Full Adrenaline Rush"
        CR_SLIMPITCHER -> "Aid Condensed Potion"
        CR_FULLPROTECTION -> "Full Chemical Protection"
        WS_OVERTHRUSTMAX -> "Maximum Power-Thrust"
        CG_LONGINGFREEDOM -> "Longing for Freedom"
        CG_HERMODE -> "Wand of Hermode"
        CG_TAROTCARD -> "Tarot Card of Fate"
        CR_ACIDDEMONSTRATION -> "Acid Demonstration"
        CR_CULTIVATION -> "Plant Cultivation"
        KN_ONEHAND -> "Onehand Quicken"
        AM_TWILIGHT1 -> "Twilight Alchemy 1"
        AM_TWILIGHT2 -> "Twilight Alchemy 2"
        AM_TWILIGHT3 -> "Twilight Alchemy 3"
        HT_POWER -> "Beast Strafing"
        KN_CHARGEATK -> "Charge Attack"
        CR_SHRINK -> "Shrink"
        AS_VENOMKNIFE -> "Throw Venom Knife"
        RG_CLOSECONFINE -> "Close Confine"
        WZ_SIGHTBLASTER -> "Sight Blaster"
        SA_CREATECON -> "Create Elemental Converter"
        SA_ELEMENTWATER -> "Elemental Change Water"
        HT_PHANTASMIC -> "Phantasmic Arrow"
        BA_PANGVOICE -> "Pang Voice"
        DC_WINKCHARM -> "Wink of Charm"
        BS_GREED -> "Greed"
        MO_KITRANSLATION -> "Ki Translation"
        MO_BALKYOUNG -> "Ki Explosion"
        SA_ELEMENTGROUND -> "Elemental Change Earth"
        SA_ELEMENTFIRE -> "Elemental Change Fire"
        SA_ELEMENTWIND -> "Elemental Change Wind"
        else -> null
    }
}
