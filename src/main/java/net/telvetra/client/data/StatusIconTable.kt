/*
 * Maps integer status indices to an icon file name, a display title and optional description
 * lines, and turns a remaining time in milliseconds into readable text. All rows sit in one
 * read-only map, built when the object is first accessed, and the lookup functions only read it,
 * so they can be called in any order. Indices missing from the map are an expected case. get and
 * fileName then return null, title makes a generated label, and descript returns an empty list, so
 * callers need no separate existence check. formatRemain does not use the table and depends only
 * on its argument.
 */
package net.telvetra.client.data

/** 스테이터스 번호 -> 단추 아이콘 / 제목 매핑. */
object StatusIconTable {

    /**
     * One table row. fileName and title are required, while descript defaults to an empty list, so
     * most rows pass only two arguments and only indices 12 and 295 carry description lines. As a
     * data class it has value equality, so two rows holding the same three values compare equal
     * even when stored under different indices.
     */
    data class Entry(
        val fileName: String,
        val title: String,
        val descript: List<String> = emptyList(),
    )

    /**
     * Keys are sparse rather than contiguous: runs such as 0–39 and 50–62 are followed by gaps,
     * and key 124 is listed out of numeric order, which has no effect because lookup is by key.
     * Many keys share a fileName (69 through 84 all use one file, and 37–39 share another), so a
     * file name alone cannot identify an index. Titles are mostly distinct, but 200 and 201 repeat
     * the same title.
     */
    private val byIndex: Map<Int, Entry> = mapOf(
        0 to Entry("\uD504\uB85C\uBCF4\uD06C.tga", "Provoke"),
        1 to Entry("\uC778\uB4C0\uC5B4.tga", "Endure"),
        2 to Entry("\uD22C\uD578\uB4DC\uD034\uD070.tga", "Two Hand Quicken"),
        3 to Entry("\uC9D1\uC911\uB825\uD5A5\uC0C1.tga", "Attention Concentration"),
        4 to Entry("\uD558\uC774\uB529.tga", "Hiding"),
        5 to Entry("\uD074\uB85C\uD0B9.tga", "Cloaking"),
        6 to Entry("\uC778\uCC2C\uD2B8\uD3EC\uC774\uC98C.tga", "Enchant Poison"),
        7 to Entry("\uD3EC\uC774\uC98C\uB9AC\uC561\uD2B8.tga", "Poison React"),
        8 to Entry("\uCF70\uADF8\uB9C8\uC774\uC5B4.tga", "Quagmire"),
        9 to Entry("\uC548\uC824\uB8E8\uC2A4.tga", "Angelus"),
        10 to Entry("\uBE14\uB808\uC2F1.tga", "Blessing"),
        11 to Entry("\uC2DC\uADF8\uB118\uD06C\uB8E8\uC2DC\uC2A4.tga", "Signum Crucis"),
        12 to Entry("\uBBFC\uCCA9\uC131\uC99D\uAC00.tga", "Increase Agility", listOf("Increases Movement Speed", "Increases AGI")),
        13 to Entry("\uBBFC\uCCA9\uC131\uAC10\uC18C.tga", "Decrease Agility"),
        14 to Entry("\uC2AC\uB85C\uC6B0\uD3EC\uC774\uC98C.tga", "Slow Poison"),
        15 to Entry("\uC784\uD3EC\uC2DC\uD2F0\uC624\uB9C8\uB204\uC2A4.tga", "Impositio Manus"),
        16 to Entry("\uC218\uC90D\uC740\uD558\uB8E8\uC758\uC6B0\uC6B8.tga", "Suffragium"),
        17 to Entry("\uC544\uC2A4\uD398\uB974\uC2DC\uC624.tga", "Aspersio"),
        18 to Entry("\uC131\uCCB4\uAC15\uBCF5.tga", "Benedictio"),
        19 to Entry("\uAE30\uB9AC\uC5D0\uC5D8\uB808\uC774\uC190.tga", "Kyrie Eleison"),
        20 to Entry("\uB9C8\uB2C8\uD53C\uCE87.tga", "Magnificat"),
        21 to Entry("\uAE00\uB85C\uB9AC\uC544.tga", "Gloria"),
        22 to Entry("\uB809\uC2A4\uC5D0\uD14C\uB974\uB098.tga", "Lex Aeterna"),
        23 to Entry("\uC544\uB4DC\uB808\uB0A0\uB9B0\uB7EC\uC26C.tga", "Adrenaline Rush"),
        24 to Entry("\uC6E8\uD3F0\uD37C\uD399\uC158.tga", "Weapon Perfection"),
        25 to Entry("\uC624\uBC84\uD2B8\uB7EC\uC2A4\uD2B8.tga", "Over Thrust"),
        26 to Entry("\uB9E5\uC2DC\uB9C8\uC774\uC988\uD30C\uC6CC.tga", "Maximize Power"),
        27 to Entry("\uB77C\uC774\uB529.tga", "Riding Vehicle"),
        28 to Entry("\uD314\uCF58.tga", "Falconry Mastery"),
        29 to Entry("\uC8FD\uC740\uCC99\uD558\uAE30.tga", "Trick Dead (Play Dead)"),
        30 to Entry("\uACE0\uC131\uC9C0\uB974\uAE30.tga", "Loud Exclamation (Crazy Uproar)"),
        31 to Entry("\uC5D0\uB108\uC9C0\uCF54\uD2B8.tga", "Energy Coat"),
        32 to Entry("\uAC11\uC637\uD30C\uAD34.tga", "Armor is damaged"),
        33 to Entry("\uBB34\uAE30\uD30C\uAD34.tga", "Weapon is damaged."),
        34 to Entry("\uD658\uAC01.tga", "Illusion"),
        35 to Entry("\uBB34\uAC8C50\uC774\uC0C1.tga", "Overweight 50%"),
        36 to Entry("\uBB34\uAC8C90\uC774\uC0C1.tga", "Overweight 90%"),
        37 to Entry("\uACF5\uC18D\uBB3C\uC57D.tga", "Concentration Potion"),
        38 to Entry("\uACF5\uC18D\uBB3C\uC57D.tga", "Awakening Potion"),
        39 to Entry("\uACF5\uC18D\uBB3C\uC57D.tga", "Berserk Potion"),
        50 to Entry("\uC2A4\uD2B8\uB9BD\uC6E8\uD3F0.tga", "Weapon Off Status"),
        51 to Entry("\uC2A4\uD2B8\uB9BD\uC274\uB4DC.tga", "Shield Off Status"),
        52 to Entry("\uC2A4\uD2B8\uB9BD\uC544\uBA38.tga", "Armor Off Status"),
        53 to Entry("\uC2A4\uD2B8\uB9BD\uD5EC\uB984.tga", "Headgear Off Status"),
        54 to Entry("\uCF00\uBBF8\uCEEC\uD504\uB85C\uD14D\uC158[\uC6E8\uD3F0].tga", "Chemical Protection (Weapon)"),
        55 to Entry("\uCF00\uBBF8\uCEEC\uD504\uB85C\uD14D\uC158[\uC274\uB4DC].tga", "Chemical Protection (Shield)"),
        56 to Entry("\uCF00\uBBF8\uCEEC\uD504\uB85C\uD14D\uC158[\uC544\uBA38].tga", "Chemical Protection (Armor)"),
        57 to Entry("\uCF00\uBBF8\uCEEC\uD504\uB85C\uD14D\uC158[\uD5EC\uB984].tga", "Chemical Protection Helm (Biochemical Helm)"),
        58 to Entry("\uC624\uD1A0\uAC00\uB4DC.tga", "Auto Guard"),
        59 to Entry("\uB9AC\uD50C\uB809\uD2B8\uC274\uB4DC.tga", "Reflect Shield"),
        60 to Entry("\uD5CC\uC2E0.tga", "Devotion"),
        61 to Entry("\uC2E0\uC758\uB73B.tga", "Providence"),
        62 to Entry("\uB514\uD39C\uB354.tga", "Defender (Defending Aura)"),
        65 to Entry("\uC624\uD1A0\uC2A4\uD3A0.tga", "Auto Spell"),
        68 to Entry("\uC2A4\uD53C\uC5B4\uD034\uD070.tga", "Spear Quicken"),
        69 to Entry("\uBC14\uB4DC\uB178\uB798.tga", "Bdplaying"),
        70 to Entry("\uBC14\uB4DC\uB178\uB798.tga", "Whistle"),
        71 to Entry("\uBC14\uB4DC\uB178\uB798.tga", "Assassin Cross"),
        72 to Entry("\uBC14\uB4DC\uB178\uB798.tga", "Poem of Bragi"),
        73 to Entry("\uBC14\uB4DC\uB178\uB798.tga", "Apple of Idun"),
        74 to Entry("\uBC14\uB4DC\uB178\uB798.tga", "Humming"),
        75 to Entry("\uBC14\uB4DC\uB178\uB798.tga", "Don't Forget Me"),
        76 to Entry("\uBC14\uB4DC\uB178\uB798.tga", "Fortune's Kiss"),
        77 to Entry("\uBC14\uB4DC\uB178\uB798.tga", "Service for You"),
        78 to Entry("\uBC14\uB4DC\uB178\uB798.tga", "Mr. Kim A Rich Man"),
        79 to Entry("\uBC14\uB4DC\uB178\uB798.tga", "Eternal Chaos"),
        80 to Entry("\uBC14\uB4DC\uB178\uB798.tga", "Drum on the Battlefield"),
        81 to Entry("\uBC14\uB4DC\uB178\uB798.tga", "Ring of Nibelungen"),
        82 to Entry("\uBC14\uB4DC\uB178\uB798.tga", "Loki's Veil"),
        83 to Entry("\uBC14\uB4DC\uB178\uB798.tga", "Into the Abyss"),
        84 to Entry("\uBC14\uB4DC\uB178\uB798.tga", "Invulnerable Siegfried"),
        86 to Entry("\uD3ED\uAE30.tga", "Explosion Spirits"),
        87 to Entry("steelbody.tga", "Steel Body"),
        88 to Entry("extremityfist.tga", "Asura Strike"),
        90 to Entry("\uD504\uB808\uC784\uB7F0\uCCD0.tga", "Flame Launcher"),
        91 to Entry("\uD504\uB85C\uC2A4\uD2B8\uC6E8\uD3F0.tga", "Frost Weapon (Endow Tsunami)"),
        92 to Entry("\uB77C\uC774\uD2B8\uB2DD\uB85C\uB354.tga", "Lightning Loader"),
        93 to Entry("\uC0AC\uC774\uC988\uBBF9\uC6E8\uD3F0.tga", "Seismic Weapon"),
        112 to Entry("i_\uC7A5\uD310.tga", "Ground Magic"),
        115 to Entry("icon09.tga", "True Sight"),
        116 to Entry("icon06.tga", "Wind Walk"),
        120 to Entry("icon04.tga", "Sword Reject"),
        121 to Entry("icon01.tga", "Marionette Control (caster)"),
        122 to Entry("icon01.tga", "Marionette Control (target)"),
        132 to Entry("\uAE08\uAC15\uBD88\uAD34.tga", "Auto Berserk"),
        133 to Entry("i_run.tga", "Run"),
        135 to Entry("i_stomkick.tga", "Whirlwind Kick (Tornado Kick)"),
        137 to Entry("i_downkick.tga", "Prepare Down Kick"),
        139 to Entry("i_turnkick.tga", "Ready Turn Kick"),
        141 to Entry("i_counter.tga", "Prepare Counter Kick"),
        143 to Entry("i_dodge.tga", "Dodge"),
        147 to Entry("\uC544\uB4DC\uB808\uB0A0\uB9B0\uB7EC\uC26C.tga", "Full Adrenaline Rush"),
        148 to Entry("i_p_tele.tga", "Propertytelekinesis"),
        156 to Entry("i_kaizel.tga", "Kaizel"),
        157 to Entry("i_kaahi.tga", "Kaahi"),
        158 to Entry("i_kaupe.tga", "Kaupe"),
        161 to Entry("i_onehand.tga", "One-hand Quicken"),
        169 to Entry("i_suncomfort.tga", "Comfort of the Sun"),
        170 to Entry("i_mooncomfort.tga", "Comfort of the Moon"),
        171 to Entry("i_starcomfort.tga", "Comfort of the Stars"),
        188 to Entry("i_\uC624\uBC84\uB9E5\uC2A4.tga", "Maximum Over Thrust"),
        189 to Entry("\uBC14\uB4DC\uB178\uB798.tga", "Longing for Freedom"),
        190 to Entry("\uBC14\uB4DC\uB178\uB798.tga", "Wand of Hermode"),
        191 to Entry("i_\uD0C0\uB85C\uCE74\uB4DC.tga", "Tarot Card of Fate"),
        197 to Entry("i_shrink.tga", "Shrink"),
        124 to Entry("\uCD9C\uD608\uC0C1\uD0DC.tga", "Bleeding"),
        198 to Entry("i_sightblaster.tga", "Sight Blaster"),
        199 to Entry("\uBC14\uB4DC\uB178\uB798.tga", "Wink of Charm"),
        200 to Entry("i_closeconfine.tga", "Close Confine"),
        201 to Entry("i_closeconfine.tga", "Close Confine"),
        203 to Entry("i_madness.tga", "Madness Canceller (Last Stand)"),
        204 to Entry("i_fever.tga", "Gatling Fever"),
        207 to Entry("i_bunsin.tga", "Illusionary Shadow"),
        208 to Entry("i_nen.tga", "Soul"),
        209 to Entry("i_adjustment.tga", "Adjustment"),
        210 to Entry("i_accuracy.tga", "Increasing Accuracy (Increase Accuracy)"),
        241 to Entry("str_gogi.tga", "Food Str"),
        242 to Entry("agi_gogi.tga", "Food Agi"),
        243 to Entry("vit_gogi.tga", "Food Vit"),
        244 to Entry("dex_gogi.tga", "Food Dex"),
        245 to Entry("int_gogi.tga", "Food Int"),
        246 to Entry("luk_gogi.tga", "Food Luk"),
        272 to Entry("agi_gogi.tga", "Food Agi Cash"),
        273 to Entry("vit_gogi.tga", "Food Vit Cash"),
        274 to Entry("dex_gogi.tga", "Food Dex Cash"),
        275 to Entry("int_gogi.tga", "Food Int Cash"),
        276 to Entry("luk_gogi.tga", "Food Luk Cash"),
        286 to Entry("criticalwound.tga", "Critical Wounds"),
        291 to Entry("\uB9C8\uBC95\uBC29\uC5B4\uD3EC\uC158.tga", "Magic Armor Potions"),
        295 to Entry("\uC5F0\uB9C8\uC81C.tga", "Abrasive", listOf("Increases Critical rate")),
        302 to Entry("\uCE90\uC2DC\uAC11\uC637\uC18D\uC131\uBD80\uC5EC.tga", "Armor Property"),
        351 to Entry("frostmisty.tga", "Freezing Status"),
        583 to Entry("all_odins_power.tga", "Odin's Power"),
        622 to Entry("\uC549\uAE30.tga", "Sit"),
        659 to Entry("gensou.tga", "Oboro Gensou"),
        660 to Entry("akaitsuki.tga", "Ominous Crimson Moonlight"),
        675 to Entry("flower_leaf.tga", "Flower Leaf"),
        676 to Entry("all_ray_of_protection.tga", "Ray Of Protection"),
        677 to Entry("glastheim_atk.tga", "Glastheim Atk"),
        678 to Entry("glastheim_def.tga", "Glastheim Def"),
        679 to Entry("glastheim_heal.tga", "Glastheim Heal"),
        695 to Entry("ArrowN.tga", "Client Only Equip Arrow"),
        715 to Entry("frigg_song.tga", "Frigg Song"),
        720 to Entry("full_throttle.tga", "Full Throttle"),
        730 to Entry("darkcrow.tga", "Darkcrow"),
    )

    /**
     * Returns the whole row, or null when the index has no entry; for example get(40) is null
     * because the table jumps from 39 to 50.
     */
    fun get(index: Int): Entry? = byIndex[index]
    /**
     * Null means no icon file is known for that index, and the caller must handle that case
     * because no placeholder name is substituted here.
     */
    fun fileName(index: Int): String? = byIndex[index]?.fileName
    /**
     * Never returns null. A missing index yields a generated label, so title(40) gives "Status
     * 40", while title(0) returns the stored "Provoke".
     */
    fun title(index: Int): String = byIndex[index]?.title ?: "Status $index"
    /**
     * Returns the row's own list, which is empty for rows built without descriptions, or a fresh
     * empty list for unknown indices, so callers can iterate without a null check. descript(12)
     * has two lines, while descript(0) and descript(40) are both empty.
     */
    fun descript(index: Int): List<String> = byIndex[index]?.descript ?: emptyList()

    /**
     * 남은 시간 표기: 0 이하면 ``0 second``.
     * 그 외 ``[h hour][m minute][s second]`` 조립 후 trim.
     */
    fun formatRemain(remainMs: Long): String {
        // Zero and negative durations return early, so a deadline that has already passed prints
        // "0 second" rather than negative numbers.
        if (remainMs <= 0L) return "0 second"
        // Integer division truncates toward zero and drops partial seconds. 1999 ms becomes 1
        // second, and 999 ms becomes 0, which then prints "0 second" through the normal path
        // below, not through the early return.
        val s = (remainMs / 1000L).toInt().coerceAtLeast(0)
        // Splits total seconds into whole hours, the minutes left within the hour, and the
        // leftover seconds. For 3725000 ms, s is 3725, h is 1, m is 2 and sec is 5.
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        val sb = StringBuilder()
        // Hours appear only when nonzero, and unit words never change to plural, so 2 hours print
        // as "2 hour".
        if (h > 0) sb.append(h).append(" hour ")
        // Minutes are printed whenever hours are present, even when zero, so 3600000 ms gives "1
        // hour 0 minute 0 second". With no hours and no minutes both are skipped, so 5000 ms gives
        // just "5 second".
        if (h > 0 || m > 0) sb.append(m).append(" minute ")
        // Seconds are always appended last, so every result ends with the seconds figure. The
        // 3725000 ms example yields "1 hour 2 minute 5 second", and 65000 ms yields "1 minute 5
        // second".
        sb.append(sec).append(" second")
        return sb.toString().trim()
    }
}
