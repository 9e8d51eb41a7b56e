/*
 * Turns a numeric job id into a display name from a fixed table, trying the exact id first, then
 * the id modulo 1000, then a generic label.
 */
package net.telvetra.client.sprite

/**
 * `job_id` -> classic class name. Unknown ids fall back to the name of `jobId % 1000`,
 * then to a generic label.
 */
object JobNames {

    /**
     * Advanced ids are not base id plus 4000 (Knight is 7, Lord Knight is 4008), so each one needs
     * its own entry.
     */
    private val NAMES = mapOf(
        0 to "Novice", 1 to "Swordsman", 2 to "Mage", 3 to "Archer", 4 to "Acolyte",
        5 to "Merchant", 6 to "Thief", 7 to "Knight", 8 to "Priest", 9 to "Wizard",
        10 to "Blacksmith", 11 to "Hunter", 12 to "Assassin", 14 to "Crusader",
        15 to "Monk", 16 to "Sage", 17 to "Rogue", 18 to "Alchemist", 19 to "Bard",
        20 to "Dancer", 23 to "Super Novice", 24 to "Gunslinger", 25 to "Ninja",
        // Advanced.
        4001 to "Novice High", 4002 to "Swordsman High",
        4008 to "Lord Knight", 4009 to "High Priest", 4010 to "High Wizard",
        4011 to "Whitesmith", 4012 to "Sniper", 4013 to "Assassin Cross",
        4015 to "Paladin", 4016 to "Champion", 4017 to "Professor", 4018 to "Stalker",
        4019 to "Creator", 4020 to "Clown", 4021 to "Gypsy",
    )

    /**
     * For example, 4003 misses, then 4003 % 1000 = 3 gives "Archer". Negative ids stay negative
     * under Kotlin's %, so -1 falls through to "Job -1".
     */
    fun display(jobId: Int): String =
        NAMES[jobId] ?: NAMES[jobId % 1000] ?: "Job $jobId"
}
