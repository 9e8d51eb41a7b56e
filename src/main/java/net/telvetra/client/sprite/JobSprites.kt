package net.telvetra.client.sprite

import java.io.File

import net.telvetra.client.data.RemoteDataStore

/**
 * 직업 / 머리 / 성별 → sprite·palette 파일 경로 매핑.
 */
object JobSprites {
    /**
     * Both Summoner ids are listed explicitly in STEMS, and both are the only ids isDoram accepts.
     */
    private const val JOB_SUMMONER = 4218
    private const val JOB_BABY_SUMMONER = 4220

    /** 외부에서 클래스넘 해석을 주입. null 이면 [WeaponItemTable.classNum] fallback. */
    @Volatile
    var itemClassNum: ((Int) -> Int)? = null

    /** 외부에서 악세사리 stem repo 주입. null 이면 [AccNameTable.TABLE] fallback. */
    @Volatile
    var accNames: AccNameRepository? = null

    /**
     * When null, folderForView falls back to RobeNameTable.TABLE.
     */
    @Volatile
    var robeNames: RobeNameRepository? = null

    /** 남녀 체형 스프라이트 폴더명 (sprite/인간족|도람족/몸통/<folder>/). */
    private const val MALE = "남"
    private const val FEMALE = "여"

    /** sprite 족 루트. `sprite/인간족/몸통/<gender>/` (+ doram). */
    private const val RACE_HUMAN = "인간족"
    private const val RACE_DORAM = "도람족"

    /** 성별별 머리 스타일 id → 머리통 파일 번호 테이블. */
    private val HAIR_INDEX_F = intArrayOf(2, 2, 4, 7, 1, 5, 3, 6, 12, 10, 9, 11, 8)
    /**
     * Index 0 and index 1 both map to file 2 in each table, so hair 0 and hair 1 draw the same
     * head.
     */
    private val HAIR_INDEX_M = intArrayOf(2, 2, 1, 7, 5, 4, 3, 6, 8, 9, 10, 12, 11)

    /**
     * Only 0 means female; every other value, including negatives, gives the male folder.
     */
    fun genderFolder(sex: Int): String = if (sex == 0) FEMALE else MALE
    /**
     * The suffix string is always the same as the folder name.
     */
    fun genderSuffix(sex: Int): String = genderFolder(sex)

    /**
     * jobId → sprite `몸통/` 스프라이트 파일 stem. 성별 접미는 [bodyBaseName] 에서 붙임.
     * 없는 jobId 는 `jobId % 1000` 으로 한 번 더 찾는다.
     */
    private val STEMS: Map<Int, String> = mapOf(
        // Novice
        0 to "초보자",
        // Summoner
        JOB_SUMMONER to "summoner",
        JOB_BABY_SUMMONER to "summoner",
        1 to "검사",
        2 to "마법사",
        3 to "궁수",
        4 to "성직자",
        5 to "상인",
        6 to "도둑",
        7 to "기사",
        8 to "프리스트",
        9 to "위저드",
        10 to "제철공",
        11 to "헌터",
        12 to "어세신",
        13 to "페코페코_기사",
        14 to "크루세이더",
        15 to "몽크",
        16 to "세이지",
        17 to "로그",
        18 to "연금술사",
        19 to "바드",
        20 to "무희",
        21 to "신페코크루세이더",
        23 to "슈퍼노비스",
        24 to "건너",
        25 to "닌자",
        4046 to "태권소년",
        4047 to "권성",
        4049 to "소울링커",
        4001 to "초보자",
        4002 to "검사",
        4003 to "마법사",
        4004 to "궁수",
        4005 to "성직자",
        4006 to "상인",
        4007 to "도둑",
        4008 to "기사_h",
        4009 to "프리스트_h",
        4010 to "위저드_h",
        4011 to "제철공_h",
        4012 to "헌터_h",
        4013 to "어세신_h",
        4014 to "페코페코_기사_h",
        4015 to "크루세이더_h",
        4016 to "몽크_h",
        4017 to "세이지_h",
        4018 to "로그_h",
        4019 to "연금술사_h",
        4020 to "바드_h",
        4021 to "무희",
        4022 to "신페코크루세이더_h",
        4023 to "초보자",
        4024 to "검사",
        4025 to "마법사",
        4026 to "궁수",
        4027 to "성직자",
        4028 to "상인",
        4029 to "도둑",
        4030 to "기사",
        4031 to "프리스트",
        4032 to "위저드",
        4033 to "제철공",
        4034 to "헌터",
        4035 to "어세신",
        4036 to "페코페코_기사",
        4037 to "크루세이더",
        4038 to "몽크",
        4039 to "세이지",
        4040 to "로그",
        4041 to "연금술사",
        4042 to "바드",
        4043 to "무희",
        4044 to "신페코크루세이더",
        4045 to "슈퍼노비스",
        4054 to "룬나이트",
        4055 to "워록",
        4056 to "레인져",
        4057 to "아크비숍",
        4058 to "미케닉",
        4059 to "길로틴크로스",
        4060 to "룬나이트",
        4061 to "워록",
        4062 to "레인져",
        4063 to "아크비숍",
        4064 to "미케닉",
        4065 to "길로틴크로스",
        4066 to "로얄가드",
        4067 to "소서러",
        4068 to "민스트럴",
        4069 to "원더러",
        4070 to "슈라",
        4071 to "제네릭",
        4072 to "쉐도우체이서",
        4073 to "로얄가드",
        4074 to "소서러",
        4075 to "민스트럴",
        4076 to "원더러",
        4077 to "슈라",
        4078 to "제네릭",
        4079 to "쉐도우체이서",
        4080 to "룬나이트",
        4081 to "룬나이트",
        4082 to "그리폰가드",
        4083 to "그리폰가드",
        4084 to "레인져",
        4085 to "레인져",
        4086 to "미케닉",
        4087 to "미케닉",
        4096 to "rebellion",
        4115 to "페코건너",
        4116 to "페코검사",
        4211 to "kagerou",
        4212 to "oboro",
        4216 to "peco_rebellion",
    )

    /**
     * Lookup order is exact id, then jobId % 1000, then "초보자". For example, 1007 has no entry but
     * 7 does, so it gets "기사". 4190 falls to 190, which has no entry either, so it gets "초보자".
     */
    fun bodyStem(jobId: Int): String = STEMS[jobId]
        ?: STEMS[jobId % 1000]
        ?: "초보자"

    /** Summoner 계열(도람족) 판별. */
    fun isDoram(jobId: Int): Boolean =
        jobId == JOB_SUMMONER || jobId == JOB_BABY_SUMMONER

    /**
     * Only the two Summoner ids use the Doram root; every other job, including unknown ids, uses
     * the human root.
     */
    fun raceFolder(jobId: Int): String =
        if (isDoram(jobId)) RACE_DORAM else RACE_HUMAN

    /** 몸통 스프라이트 base name: `<stem>_<성별>`. */
    fun bodyBaseName(jobId: Int, sex: Int): String =
        "${bodyStem(jobId)}_${genderSuffix(sex)}"

    fun headBaseName(hair: Int, sex: Int): String {
        // The hair number is clamped again here, so 0 or a negative value always yields "1_<성별>".
        val index = hair.coerceAtLeast(1)
        return "${index}_${genderSuffix(sex)}"
    }

    /**
     * 머리 스타일 id → 실제 `sprite/…/머리통/` 파일 번호.
     *
     * 테이블 범위 안이면 성별별 테이블 값을, 밖이면 id 를 그대로(최소 1) 쓴다.
     */
    fun resolveHairSprite(hair: Int, sex: Int): Int {
        val index = hair
        val table = if (sex == 0) HAIR_INDEX_F else HAIR_INDEX_M
        // Ids 0..12 go through the sex table; anything else is used as is, but never below 1. For
        // example, female hair 0 gives 2, male hair 2 gives 1, hair 20 gives 20, and hair -3 gives
        // 1.
        return if (index in table.indices) table[index] else hair.coerceAtLeast(1)
    }

    // ─── 몸통 SPR/ACT path resolver ──────────────────────────────────────────

    fun bodySprPath(jobId: Int, sex: Int): String =
        "sprite/${raceFolder(jobId)}/몸통/${genderFolder(sex)}/${bodyBaseName(jobId, sex)}.spr"

    /**
     * This must stay in step with bodySprPath, since both paths are built from the same pieces.
     */
    fun bodyActPath(jobId: Int, sex: Int): String =
        "sprite/${raceFolder(jobId)}/몸통/${genderFolder(sex)}/${bodyBaseName(jobId, sex)}.act"

    // ─── Hair path resolver ──────────────────────────────────────────────────

    fun headSprPath(hair: Int, sex: Int, jobId: Int = 0): String {
        // Doram ids skip the hair table; the raw hair id is used, clamped to at least 1.
        val hairIndex = if (isDoram(jobId)) hair.coerceAtLeast(1) else resolveHairSprite(hair, sex)
        return "sprite/${raceFolder(jobId)}/머리통/${genderFolder(sex)}/${headBaseName(hairIndex, sex)}.spr"
    }

    fun headActPath(hair: Int, sex: Int, jobId: Int = 0): String {
        val hairIndex = if (isDoram(jobId)) hair.coerceAtLeast(1) else resolveHairSprite(hair, sex)
        return "sprite/${raceFolder(jobId)}/머리통/${genderFolder(sex)}/${headBaseName(hairIndex, sex)}.act"
    }

    // ─── Palette path resolver ───────────────────────────────────────────────

    /** 몸 팔레트 경로: `palette/몸/<몸통 base name>_<color>.pal`. */
    fun bodyPalettePath(jobId: Int, sex: Int, color: Int): String =
        "palette/몸/${bodyBaseName(jobId, sex)}_$color.pal"

    /** 머리 팔레트 경로. 도람족은 `palette/도람족/머리/` 아래를 쓴다. */
    fun hairPalettePath(hair: Int, sex: Int, color: Int, jobId: Int = 0): String {
        // Table values are all at least 1 and out-of-range ids are clamped, so the file number is
        // never below 1.
        val file = if (isDoram(jobId)) hair.coerceAtLeast(1) else resolveHairSprite(hair, sex)
        val suffix = genderSuffix(sex)
        return if (isDoram(jobId)) {
            "palette/도람족/머리/머리${file}_${suffix}_$color.pal"
        } else {
            "palette/머리/머리${file}_${suffix}_$color.pal"
        }
    }

    /** 머리 팔레트 후보 경로 목록. color 가 0 이하면 빈 목록. */
    fun hairPaletteCandidates(hair: Int, sex: Int, color: Int, jobId: Int = 0): List<String> {
        // Color 0 or below yields no candidates, so findHairPaletteFile returns null for it.
        if (color <= 0) return emptyList()
        val suffix = genderSuffix(sex)
        val h = hair.coerceAtLeast(1)
        if (isDoram(jobId)) {
            return listOf("palette/도람족/머리/머리${h}_${suffix}_$color.pal")
        }
        // For non-Doram, the table-resolved file goes first and the raw id second. For example,
        // male hair 2 gives 머리1 then 머리2. Female hair 0 gives 머리2 (resolved) then 머리1 (raw clamped
        // to 1).
        val resolved = resolveHairSprite(hair, sex).coerceAtLeast(1)
        return buildList {
            add("palette/머리/머리${resolved}_${suffix}_$color.pal")
            // 테이블 변환 전 id 도 후보로 둔다.
            if (h != resolved) {
                add("palette/머리/머리${h}_${suffix}_$color.pal")
            }
        }
    }

    /** 후보 중 1024 바이트 이상인 첫 파일. 없으면 null. */
    fun findHairPaletteFile(
        dataRoot: File,
        hair: Int,
        sex: Int,
        color: Int,
        jobId: Int = 0,
    ): File? {
        for (rel in hairPaletteCandidates(hair, sex, color, jobId)) {
            val f = File(dataRoot, rel)
            // Candidates are tried in list order. A file shorter than 1024 bytes is passed over in
            // favour of the next candidate.
            if (f.isFile && f.length() >= 1024L) return f
        }
        return null
    }

    // ─── Accessory / Robe resolver ───────────────────────────────────────────

    /**
     * 장비 view/item ID → 악세사리 spr/act 스템. 못 찾으면 null.
     */
    fun accStem(lookOrItemId: Int): String? {
        if (lookOrItemId <= 0) return null
        // id 자체로 먼저 찾고, 없으면 클래스넘으로 풀어 한 번 더 시도한다 (자기 자신이면 skip).
        stemForView(lookOrItemId)?.let { return it }
        // The injected resolver is consulted only when it is set; its result type is non-null, so
        // WeaponItemTable.classNum runs only when itemClassNum is null.
        val resolved = itemClassNum?.invoke(lookOrItemId)
            ?: WeaponItemTable.classNum(lookOrItemId)
        // A second lookup is made only when the resolved id differs, so the same id is never
        // looked up twice.
        if (resolved != null && resolved != lookOrItemId) {
            stemForView(resolved)?.let { return it }
        }
        return null
    }

    /** 순수 view id 만으로 stem 한 번 시도. 클래스넘 변환 안 함. */
    private fun stemForView(viewId: Int): String? {
        // The injected repository wins; a table entry that is an empty string counts as not found.
        accNames?.stem(viewId)?.let { return it }
        return AccNameTable.TABLE[viewId]?.takeIf { it.isNotEmpty() }
    }

    /** 악세사리 base name: 성별 접두 + stem. */
    fun accBaseName(lookOrItemId: Int, sex: Int): String? =
        accStem(lookOrItemId)?.let { genderSuffix(sex) + it }

    fun existingFile(dataRoot: File, rel: String?): File? {
        if (rel.isNullOrEmpty()) return null
        // Variants are tried in the order caseVariants returns them. A zero-length file is treated
        // as absent. A null or empty rel returns null without touching the disk.
        for (variant in RemoteDataStore.caseVariants(rel)) {
            val file = File(dataRoot, variant)
            if (file.isFile && file.length() > 0) return file
        }
        return null
    }

    /**
     * 악세사리 spr 상대 경로. 파일 존재 검사는 호출자.
     * view id 와 item id 모두 허용한다.
     */
    fun accSprPath(lookOrItemId: Int, sex: Int): String? =
        accBaseName(lookOrItemId, sex)?.let {
            "sprite/악세사리/${genderFolder(sex)}/$it.spr"
        }

    fun accActPath(lookOrItemId: Int, sex: Int): String? =
        accBaseName(lookOrItemId, sex)?.let {
            "sprite/악세사리/${genderFolder(sex)}/$it.act"
        }

    // ─── Robe / 로브 resolver ─────────────────────────────────────────────────

    /** 로브 view/item ID → 폴더명. 못 찾으면 null. */
    fun robeFolder(lookOrItemId: Int): String? {
        if (lookOrItemId <= 0) return null
        // Same two-step order as accStem: the id as given, then its class number if that differs.
        folderForView(lookOrItemId)?.let { return it }
        // accStem 와 동일 — item id 를 view 로 풀어 한 번 더 시도. 자기 자신 같으면 skip.
        val resolved = itemClassNum?.invoke(lookOrItemId)
            ?: WeaponItemTable.classNum(lookOrItemId)
        if (resolved != null && resolved != lookOrItemId) {
            folderForView(resolved)?.let { return it }
        }
        return null
    }

    private fun folderForView(viewId: Int): String? {
        robeNames?.stem(viewId)?.let { return it }
        return RobeNameTable.TABLE[viewId]?.takeIf { it.isNotEmpty() }
    }

    /**
     * 로브 jobId 접두. 몸통 베이스 스템에서 `_h` 를 떼서 사용 (예: 기사_h → "기사").
     * sprite 가 없을 수 있으므로 호출자가 존재 검사.
     */
    fun robeJobStem(jobId: Int): String =
        bodyStem(jobId).removeSuffix("_h")

    /**
     * The `_h` form is stripped, so 4008 ("기사_h") with sex 1 gives "기사_남", the same file name as
     * job 7.
     */
    fun robeBaseName(jobId: Int, sex: Int): String =
        "${robeJobStem(jobId)}_${genderSuffix(sex)}"

    fun robeSprPath(robeId: Int, jobId: Int, sex: Int): String? {
        val folder = robeFolder(robeId) ?: return null
        return "sprite/로브/$folder/${genderFolder(sex)}/${robeBaseName(jobId, sex)}.spr"
    }

    fun robeActPath(robeId: Int, jobId: Int, sex: Int): String? {
        val folder = robeFolder(robeId) ?: return null
        return "sprite/로브/$folder/${genderFolder(sex)}/${robeBaseName(jobId, sex)}.act"
    }

    // ─── Weapon / 무기 resolver ───────────────────────────────────────────────

    /**
     * 무기 스프라이트용 직업 stem: [WeaponAction.weaponBaseJob] 의 몸통 stem 에서 `_h` 를 뗀다.
     */
    fun weaponJobStem(jobId: Int): String =
        bodyStem(WeaponAction.weaponBaseJob(jobId)).removeSuffix("_h")

    /**
     * 무기 spr 상대 경로.
     *   sprite/인간족/<baseJob>/<baseJob>_<g><weaponSuffix>.spr
     */
    fun weaponSprPath(lookOrItemId: Int, jobId: Int, sex: Int): String? {
        val id = WeaponItemTable.resolveView(lookOrItemId)
        // A view id of 0 or below means no weapon sprite, so null is returned.
        if (id <= 0) return null
        val baseJob = weaponJobStem(jobId)
        val suffix = genderSuffix(sex)
        // There is no separator between the gender and the weapon suffix; the suffix from
        // WeaponNameTable is appended directly after "<stem>_<성별>".
        val name = "${baseJob}_${suffix}${WeaponNameTable.suffix(id)}"
        return "sprite/인간족/$baseJob/$name.spr"
    }

    fun weaponActPath(lookOrItemId: Int, jobId: Int, sex: Int): String? {
        val id = WeaponItemTable.resolveView(lookOrItemId)
        if (id <= 0) return null
        val baseJob = weaponJobStem(jobId)
        val suffix = genderSuffix(sex)
        val name = "${baseJob}_${suffix}${WeaponNameTable.suffix(id)}"
        return "sprite/인간족/$baseJob/$name.act"
    }

    /**
     * 무기 검광(trail) spr 상대 경로 — 무기 spr 과 같은 디렉토리, 이름 끝에 `_검광` 토큰.
     */
    fun weaponTrailSprPath(lookOrItemId: Int, jobId: Int, sex: Int): String? =
        weaponSprPath(lookOrItemId, jobId, sex)?.removeSuffix(".spr")?.let { "${it}_검광.spr" }

    /**
     * This is built by swapping the extension on the weapon act path, so it is null exactly when
     * weaponActPath is null.
     */
    fun weaponTrailActPath(lookOrItemId: Int, jobId: Int, sex: Int): String? =
        weaponActPath(lookOrItemId, jobId, sex)?.removeSuffix(".act")?.let { "${it}_검광.act" }

    // ─── Shield / 방패 resolver ───────────────────────────────────────────────

    /**
     * view 501~2099, 2201+ 는 방패 슬롯이라도 무기 스프라이트로 그린다.
     */
    fun isDualWeaponShield(viewId: Int): Boolean =
        viewId > 500 && (viewId < 2100 || viewId > 2200)

    /**
     * 실제 방패 spr 상대 경로 (`sprite/방패/<jobStem>/<jobStem>_<g>_<방패stem>.spr`).
     * [isDualWeaponShield] 대상은 무기 spr 경로([weaponSprPath])로 위임.
     */
    fun shieldSprPath(lookOrItemId: Int, jobId: Int, sex: Int): String? {
        if (lookOrItemId <= 0) return null
        // The dual-weapon test uses the raw lookOrItemId, before resolveView. For example, 501
        // goes to the weapon path, while 500 and 2150 stay on the shield path.
        if (isDualWeaponShield(lookOrItemId)) return weaponSprPath(lookOrItemId, jobId, sex)
        val id = WeaponItemTable.resolveView(lookOrItemId)
        // An id that resolves to 0 or below has no shield sprite, so null is returned.
        if (id <= 0) return null
        val baseJob = weaponJobStem(jobId)
        val suffix = genderSuffix(sex)
        val stem = ShieldNameTable.stem(id)
        return "sprite/방패/$baseJob/${baseJob}_${suffix}_$stem.spr"
    }

    fun shieldActPath(lookOrItemId: Int, jobId: Int, sex: Int): String? {
        if (lookOrItemId <= 0) return null
        if (isDualWeaponShield(lookOrItemId)) return weaponActPath(lookOrItemId, jobId, sex)
        val id = WeaponItemTable.resolveView(lookOrItemId)
        if (id <= 0) return null
        val baseJob = weaponJobStem(jobId)
        val suffix = genderSuffix(sex)
        val stem = ShieldNameTable.stem(id)
        return "sprite/방패/$baseJob/${baseJob}_${suffix}_$stem.act"
    }

    // ─── Falcon ──────────────────────────────────────────────────────────────

    /** 매 스프라이트. jobId 4012·4034 는 `매2`, 나머지는 `매`. */
    fun falconSprPath(jobId: Int): String = when (jobId) {
        // Only these two exact ids get 매2; no % 1000 fallback is applied here.
        4012, 4034 -> "sprite/이펙트/매2.spr"
        else       -> "sprite/이펙트/매.spr"
    }
    fun falconActPath(jobId: Int): String = when (jobId) {
        4012, 4034 -> "sprite/이펙트/매2.act"
        else       -> "sprite/이펙트/매.act"
    }

    // ─── 카트 ─────────────────────────────────────────────────────────────────

    /**
     * 카트 스프라이트 파일명 매핑:
     *   cart 1 (및 10 이상) → `sprite/이펙트/손수레.spr`
     *   cart 2~9 → `손수레{n-1}.spr`, 슈퍼노비스 → `수노손수레.spr`
     */
    fun cartSprPath(cartNum: Int, superNovice: Boolean = false): String? {
        val stem = cartStem(cartNum, superNovice) ?: return null
        return "sprite/이펙트/$stem.spr"
    }
    fun cartActPath(cartNum: Int, superNovice: Boolean = false): String? {
        val stem = cartStem(cartNum, superNovice) ?: return null
        return "sprite/이펙트/$stem.act"
    }
    fun cartStem(cartNum: Int, superNovice: Boolean = false): String? =
        when {
            // A cart number of 0 or below gives no cart even for Super Novice; the Super Novice
            // check comes before any number mapping.
            cartNum <= 0 -> null
            superNovice -> "수노손수레"
            cartNum == 1 -> "손수레"
            // The file number is one less than the cart number. For example, cart 3 gives "손수레2"
            // and cart 9 gives "손수레8".
            cartNum in 2..9 -> "손수레${cartNum - 1}"
            else -> "손수레"
        }

    /** 슈퍼노비스 계열 jobId 판별. */
    fun isSuperNoviceJob(jobId: Int): Boolean =
        jobId == 23 ||
            jobId == 4045 ||
            jobId == 4190 ||
            jobId == 4191
}
