/*
 * Holds a fixed table that links each emotion type to an action index in emotion.act and to its
 * chat commands, and derives lookups by type, by action index and by lowercased command.
 * actionIndex feeds EmotionSpriteCache.getBitmap, commandId turns typed text into a type, entry
 * and pickerList wrap rows that have commands into Entry values, and iconMotion picks the strip
 * frame used as an icon. The maps are built when the object initializes; pickerList is built on
 * first access.
 */
package net.telvetra.client.sprite

/**
 * 감정 type ↔ emotion.act 액션 인덱스 ↔ 채팅 커맨드 테이블.
 *
 * - [actionIndex] 는 emotion.act 의 액션 인덱스. `1000` 은 표시 없음.
 */
object Emotions {

    /**
     * Entries are only built from rows with at least one command, so command is always commands'
     * first item.
     */
    data class Entry(
        val type: Int,
        val actionIndex: Int,
        /** 대표 커맨드(commands 의 첫 항목). */
        val command: String,
        /** 별칭 포함 전체 커맨드 목록(소문자). */
        val commands: List<String>,
    )

    /** 선택기에 표시할 emotion.act 액션 인덱스(순서대로). */
    private val INTERFACE_FRAMES =
        intArrayOf(
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
            15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
            33, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46,
            51, 52, 53, 54, 55, 56, 64, 67, 68, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79,
        )

    /**
     * A row with no commands can still be shown by type but has no Entry, no picker slot and no
     * command.
     */
    data class Raw(
        val type: Int,
        val actionIndex: Int,
        val commands: List<String> = emptyList(),
    )

    /**
     * Type and action index differ in places, e.g. type 4 maps to action 5 and type 14 to action
     * 4; type 34 uses 1000, which actionIndex turns into null.
     */
    private val RAW: List<Raw> =
        listOf(
            Raw(0, 0, listOf("!")),
            Raw(1, 1, listOf("?")),
            Raw(2, 2, listOf("ho", "delight")),
            Raw(3, 3, listOf("lv", "heart")),
            Raw(4, 5, listOf("swt", "sweat")),
            Raw(5, 6, listOf("ic", "aha")),
            Raw(6, 7, listOf("an", "fret")),
            Raw(7, 8, listOf("ag", "anger")),
            Raw(8, 9, listOf("$", "money")),
            Raw(9, 10, listOf("...")),
            Raw(10, 12, listOf("scissors", "gawi")),
            Raw(11, 11, listOf("rock", "bawi")),
            Raw(12, 13, listOf("paper", "bo")),
            Raw(13, 14),
            Raw(14, 4, listOf("lv2")),
            Raw(15, 15, listOf("thx")),
            Raw(16, 16, listOf("wah")),
            Raw(17, 17, listOf("sry", "sorry")),
            Raw(18, 18, listOf("heh", "smile")),
            Raw(19, 19, listOf("swt2")),
            Raw(20, 20, listOf("hmm")),
            Raw(21, 21, listOf("no1")),
            Raw(22, 22, listOf("??")),
            Raw(23, 23, listOf("omg")),
            Raw(24, 24, listOf("oh", "o")),
            Raw(25, 25, listOf("x")),
            Raw(26, 26, listOf("hlp", "help")),
            Raw(27, 27, listOf("go")),
            Raw(28, 28, listOf("sob")),
            Raw(29, 29, listOf("gg")),
            Raw(30, 30, listOf("kis")),
            Raw(31, 31, listOf("kis2")),
            Raw(32, 32, listOf("pif")),
            Raw(33, 33, listOf("ok")),
            Raw(34, 1000),
            Raw(35, 34),
            Raw(36, 35, listOf("bzz", "stare", "e1")),
            Raw(37, 36, listOf("rice", "e2")),
            Raw(38, 37, listOf("awsm", "cool", "e3")),
            Raw(39, 38, listOf("meh", "e4")),
            Raw(40, 39, listOf("shy", "e5")),
            Raw(41, 40, listOf("pat", "goodboy", "e6")),
            Raw(42, 41, listOf("mp", "sptime", "e7")),
            Raw(43, 42, listOf("slur", "e8")),
            Raw(44, 43, listOf("com", "comeon", "e9")),
            Raw(45, 44, listOf("yawn", "sleepy", "e10")),
            Raw(46, 45, listOf("grat", "congrats", "e11")),
            Raw(47, 46, listOf("hp", "hptime", "e12")),
            Raw(48, 47),
            Raw(49, 48),
            Raw(50, 49),
            Raw(51, 50),
            Raw(52, 51, listOf("fsh", "e13")),
            Raw(53, 52, listOf("spin", "e14")),
            Raw(54, 53, listOf("sigh", "e15")),
            Raw(55, 54, listOf("dum", "e16")),
            Raw(56, 55, listOf("crwd", "e17")),
            Raw(57, 56, listOf("desp", "otl", "e18")),
            Raw(58, 57, listOf("dice", "e19")),
            Raw(59, 58),
            Raw(60, 59),
            Raw(61, 60),
            Raw(62, 61),
            Raw(63, 62),
            Raw(64, 63),
            Raw(65, 64, listOf("love", "e20")),
            Raw(66, 65),
            Raw(67, 66),
            Raw(68, 67, listOf("mobile", "e21")),
            Raw(69, 68, listOf("mail", "e22")),
            Raw(70, 69, listOf("antenna0", "e23")),
            Raw(71, 70, listOf("antenna1", "e24")),
            Raw(72, 71, listOf("antenna2", "e25")),
            Raw(73, 72, listOf("antenna3", "e26")),
            Raw(74, 73, listOf("hum", "e27")),
            Raw(75, 74, listOf("abs", "e28")),
            Raw(76, 75, listOf("oops", "e29")),
            Raw(77, 76, listOf("spit", "e30")),
            Raw(78, 77, listOf("ene", "e31")),
            Raw(79, 78, listOf("panic", "e32")),
            Raw(80, 79, listOf("whisp", "e33")),
            Raw(81, 80),
            Raw(82, 81),
            Raw(83, 82),
            Raw(84, 83),
            Raw(85, 84),
            Raw(86, 85),
            Raw(87, 86),
        )

    private val byType: Map<Int, Raw> = RAW.associateBy { it.type }
    /**
     * Every action index in RAW is distinct, so associateBy drops no row here and pickerList can
     * look rows up by index.
     */
    private val byFrame: Map<Int, Raw> = RAW.associateBy { it.actionIndex }
    /**
     * Commands are stored lowercased; if two rows shared a command, the later row would win
     * because put overwrites.
     */
    private val commands: Map<String, Int> = buildMap {
        for (raw in RAW) {
            for (command in raw.commands) {
                put(command.lowercase(), raw.type)
            }
        }
    }

    /** 감정 type → emotion.act 액션 인덱스. 없거나 표시 없음이면 null. */
    fun actionIndex(type: Int): Int? = byType[type]?.actionIndex?.takeIf { it >= 0 && it < 1000 }

    /** `"help"` 같은 커맨드(앞뒤 공백·대소문자 무시)를 감정 type 으로. 없으면 null. */
    fun commandId(command: String): Int? =
        command.trim().lowercase().takeIf { it.isNotEmpty() }?.let { commands[it] }

    /**
     * Example: entry(13) is null because that row has no commands, even though actionIndex(13)
     * returns 14.
     */
    fun entry(type: Int): Entry? =
        byType[type]?.takeIf { it.commands.isNotEmpty() }?.let {
            Entry(it.type, it.actionIndex, it.commands.first(), it.commands)
        }

    /**
     * Example: 12 frames gives 12 / 5 = 2; 3 frames gives 0; zero or negative counts give 0, which
     * the caller then treats as an absent frame.
     */
    fun iconMotion(frameCount: Int): Int =
        if (frameCount <= 0) 0 else (frameCount / 5).coerceIn(0, frameCount - 1)

    val pickerList: List<Entry> by lazy {
        // Follows INTERFACE_FRAMES order, not type order, so type 14 (action 4) appears between
        // types 3 and 4.
        INTERFACE_FRAMES.asList().mapNotNull { index ->
            val raw = byFrame[index] ?: return@mapNotNull null
            // Indices whose row has no commands are dropped, as are indices with no row.
            if (raw.commands.isEmpty()) {
                null
            } else {
                Entry(raw.type, raw.actionIndex, raw.commands.first(), raw.commands)
            }
        }
    }
}
