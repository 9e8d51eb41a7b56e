package net.telvetra.client.sprite

/**
 * Picks the body attack-animation variant (0, 1 or 2) for a weapon view and the wielder's job,
 * and the `.act` action row that goes with it.
 *
 * The job is first reduced to its weapon base job ([weaponBaseJob]); that job's table gives the
 * variant per weapon view type.
 */
object WeaponAction {

  /** Attack variant 0..2 for the weapon view type of [weaponViewId]; 0 if the job has no table.
   *  [sex] is 0 for male, anything else selects the second row of a per-sex table; a flat table
   *  ignores it. */
  fun attackIndex(weaponViewId: Int, jobId: Int, sex: Int): Int {
    val vt = WeaponView.viewType(weaponViewId)
    // Base jobs with no entry in TABLES, such as 13 or 21, always get variant 0.
    val table = TABLES[weaponBaseJob(jobId)] ?: return 0
    val raw = when {
      // A view type outside 0..30 has no cell and gives 0.
      table is IntArray -> table.getOrElse(vt) { 0 }
      // This cast assumes every Array value in TABLES holds only IntArray rows, as row() builds.
      table is Array<*> -> {
        @Suppress("UNCHECKED_CAST") val g = table as Array<IntArray>
        // If a per-sex table has only one row, it is used for both sexes.
        val row = g.getOrElse(if (sex == 0) 0 else 1) { g[0] }
        row.getOrElse(vt) { 0 }
      }
      else -> 0
    }
    // The clamp keeps the result 0..2 even if a table cell holds another value.
    return raw.coerceIn(0, 2)
  }

  /** The attack action row matching [attackIndex]: 1 → 10, 2 → 11, else 5. */
  fun attackAct(weaponViewId: Int, jobId: Int, sex: Int): Int = when (attackIndex(weaponViewId, jobId, sex)) {
    // For example, job 4002 maps to base job 1. With view type 4, that gives variant 2 and row 11.
    1 -> 10; 2 -> 11; else -> 5
  }

  /** A row indexed by weapon view type (0..30): each `viewType to variant` pair sets one cell,
   *  the rest stay 0. Out-of-range view types are ignored. */
  private fun row(vararg pairs: Pair<Int, Int>): IntArray = IntArray(31).also { cell ->
    for ((vt, v) in pairs) if (vt >= 0 && vt < 31) cell[vt] = v
  }

  /** Weapon base job → attack variant per view type: a single `IntArray`, or an
   *  `Array<IntArray>` of two rows (male `[0]`, female `[1]`). */
  private val TABLES: Map<Int, Any> = mapOf(
      0 to arrayOf(
          row(10 to 1, 23 to 1, 2 to 1, 3 to 1, 6 to 1, 7 to 1, 8 to 1, 9 to 1, 1 to 2),
          row(1 to 1, 10 to 2, 23 to 2, 2 to 2, 3 to 2, 6 to 2, 7 to 2, 8 to 2, 9 to 2),
      ),
      1 to row(1 to 1, 2 to 1, 3 to 1, 6 to 1, 7 to 1, 8 to 1, 9 to 1, 4 to 2, 5 to 2),
      2 to row(10 to 1, 23 to 1, 1 to 2),
      3 to row(11 to 1, 1 to 2),
      4 to row(10 to 1, 23 to 1, 8 to 1, 9 to 1),
      5 to row(8 to 1, 9 to 1, 6 to 1, 7 to 1, 2 to 1, 3 to 1, 1 to 2),
      6 to row(2 to 1, 3 to 1, 1 to 1, 11 to 2),
      7 to row(1 to 1, 2 to 1, 3 to 1, 6 to 1, 7 to 1, 8 to 1, 9 to 1, 4 to 2, 5 to 2),
      8 to row(10 to 1, 23 to 1, 8 to 1, 9 to 1, 15 to 2),
      9 to row(10 to 1, 23 to 1, 1 to 2),
      10 to row(6 to 1, 7 to 1, 8 to 1, 9 to 1, 1 to 2),
      11 to row(1 to 1, 11 to 2),
      12 to row(6 to 1, 2 to 1, 1 to 1, 25 to 2, 26 to 2, 27 to 2, 28 to 2, 29 to 2, 30 to 2, 16 to 2),
      14 to row(1 to 1, 2 to 1, 3 to 1, 4 to 2, 5 to 2),
      15 to row(1 to 1, 12 to 1),
      16 to row(10 to 1, 23 to 1, 15 to 2),
      17 to row(1 to 1, 2 to 1, 11 to 2),
      18 to row(6 to 1, 7 to 1, 8 to 1, 1 to 2),
      19 to row(13 to 1, 11 to 2, 1 to 1),
      20 to row(14 to 1, 11 to 2, 1 to 1),
      23 to row(1 to 1, 10 to 2, 2 to 2, 6 to 2, 8 to 2),
  )

  /** Reduces a job id to the job whose weapon table applies ([TABLES] keys); ids without a
   *  mapping are returned unchanged. */
  fun weaponBaseJob(jobId: Int): Int = when (jobId) {
    // Job 23 and ids 4190 and 4191 all share table 23.
    23, 4190, 4191 -> 23
    // 4001–4022 and 4023–4044 → base jobs 0–21.
    4001, 4023 -> 0; 4002, 4024 -> 1; 4003, 4025 -> 2; 4004, 4026 -> 3; 4005, 4027 -> 4
    4006, 4028 -> 5; 4007, 4029 -> 6; 4008, 4030 -> 7; 4009, 4031 -> 8; 4010, 4032 -> 9
    4011, 4033 -> 10; 4012, 4034 -> 11; 4013, 4035 -> 12; 4014, 4036 -> 13; 4015, 4037 -> 14
    4016, 4038 -> 15; 4017, 4039 -> 16; 4018, 4040 -> 17; 4019, 4041 -> 18; 4020, 4042 -> 19
    4021, 4043 -> 20; 4022, 4044 -> 21
    // 4045 has no paired id and uses table 23 as well.
    4045 -> 23
    // 4054–4079 → their base job.
    4054, 4060 -> 7; 4055, 4061 -> 9; 4056, 4062 -> 11; 4057, 4063 -> 8
    4058, 4064 -> 10; 4059, 4065 -> 12
    4066, 4073 -> 14
    4067, 4074 -> 16; 4068, 4075 -> 19; 4069, 4076 -> 20; 4070, 4077 -> 15; 4071, 4078 -> 18
    4072, 4079 -> 17
    // 4080–4087 → their base job.
    4080, 4081 -> 7; 4082, 4083 -> 14; 4084, 4085 -> 11; 4086, 4087 -> 10
    else -> jobId
  }
}
