package net.telvetra.client.sprite

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.world.RoReader

/**
 * Skill names, icons and the skill tree, read once on a background thread from the data's
 * `skillinfoz` Lua tables: `skillid.lub` (SKID names → ids), `skillinfolist.lub` (display names),
 * `jobinheritlist.lub` (JOBID names → ids, parent jobs) and `skilltreeview.lub` (tree slots per job).
 * Icons are `texture/유저인터페이스/item/<skid name>.bmp`.
 */
class SkillInfoRepository(private val dataStore: RemoteDataStore) {

    /** Tabs of the skill window: first-job lists, second and later lists, and the rest. */
    enum class JobTab { FIRST, SECOND, ETC }

    private val skidNames = ConcurrentHashMap<Int, String>()
    private val names = ConcurrentHashMap<Int, String>()
    private val icons = ConcurrentHashMap<Int, Bitmap>()
    private val loadStarted = AtomicBoolean(false)
    private val loaded = AtomicBoolean(false)

    @Volatile
    private var nodes: Map<Int, SkillTreeViewModel.Node> = emptyMap()

    /** True once the tables were read and named at least one skill. */
    val isReady: Boolean
        get() = loaded.get() && skidNames.isNotEmpty()

    /** Starts reading the tables on a background thread, once; later calls return at once. */
    fun ensureLoaded() {
        if (loaded.get() || !loadStarted.compareAndSet(false, true)) return
        val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "skill-info").apply { isDaemon = true } }
        executor.execute {
            runCatching { loadFromDisk() }.onFailure { Log.w(TAG, "skill tables failed: ${it.message}") }
            loaded.set(true)
        }
        executor.shutdown()
    }

    /** Icon of [skillId] (its SKID name's item bitmap, magenta keyed out); null when unknown or missing. */
    fun iconForHotkey(skillId: Int): Bitmap? {
        icons[skillId]?.let { return it }
        val skid = skidNames[skillId] ?: return null
        val file = dataStore.ensureFile("$ICON_DIR/${skid.lowercase()}.bmp") ?: return null
        val bmp = decodeKeyed(file) ?: return null
        icons[skillId] = bmp
        return bmp
    }

    /** Display name of [skillId]: its SkillName, else its SKID name, else `Skill <id>`. */
    fun displayName(skillId: Int): String =
        names[skillId]?.takeIf { it.isNotBlank() } ?: skidNames[skillId] ?: "Skill $skillId"

    /**
     * Target type (INF bits) to use [skillId] with: the server's [type] when it is set; 0 for a passive
     * skill (no type and no [spCost]); self-cast (4) for one that costs SP but came without a type.
     */
    fun resolveInf(skillId: Int, type: Int, spCost: Int): Int = when {
        type != 0 -> type
        spCost > 0 -> INF_SELF
        else -> {
            Log.d(TAG, "skill $skillId has no target type")
            0
        }
    }

    /** Skill ids of [tab] for [jobId] in tree order, from the tree of the job or, failing that, its base job. */
    fun skillsForTab(jobId: Int, tab: JobTab): List<Int> =
        skillsForTabFromLub(jobId, tab) ?: fallbackSkillsForJob(jobId, tab)

    /** [tab]'s skills from the job's own tree, list by list in position order; null when the job has none. */
    private fun skillsForTabFromLub(jobId: Int, tab: JobTab): List<Int>? {
        val tree = nodes
        if (jobId !in tree) return null
        val range = SkillTreeViewModel.listIndicesForTab(tab) ?: return emptyList()
        val view = SkillTreeViewModel.getSkillPosition(jobId, tree)
        val lists = view.mapValues { it.value.size }.entries.sortedWith(ListComparator)
        val out = LinkedHashSet<Int>()
        for ((list, _) in lists) if (list in range) out.addAll(SkillTreeViewModel.skillsOnList(view, list))
        return out.toList()
    }

    /** [tab]'s skills from the base job's tree (`jobId % 1000`, as for sprites), ordered by slot. */
    private fun fallbackSkillsForJob(jobId: Int, tab: JobTab): List<Int> {
        val base = jobId % 1000
        val tree = nodes
        if (base == jobId || base !in tree) return emptyList()
        val range = SkillTreeViewModel.listIndicesForTab(tab) ?: return emptyList()
        val view = SkillTreeViewModel.getSkillPosition(base, tree)
        val slots = LinkedHashMap<Int, Int>()
        for (list in range) view[list]?.forEach { (skill, slot) -> slots.putIfAbsent(skill, list * 1000 + slot) }
        return slots.entries.sortedWith(FallbackSkillsForJobComparator()).map { it.key }
    }

    private fun loadFromDisk() {
        val skid = read("skillid.lub")?.let(::parseAssignments).orEmpty()
        if (skid.isEmpty()) {
            Log.w(TAG, "skillid.lub missing or empty (${dataStore.lastError})")
            return
        }
        skid.forEach { (name, id) -> skidNames.putIfAbsent(id, name) }
        read("skillinfolist.lub")?.let { names.putAll(parseSkillNames(it, skid)) }
        nodes = loadSkillTreeViewAsset(skid)
        Log.i(TAG, "loaded ${skidNames.size} skills, ${names.size} names, ${nodes.size} job trees")
    }

    /** Job trees from `skilltreeview.lub`, with parents and list positions from `jobinheritlist.lub`. */
    private fun loadSkillTreeViewAsset(skid: Map<String, Int>): Map<Int, SkillTreeViewModel.Node> {
        val inherit = read("jobinheritlist.lub") ?: return emptyMap()
        val tree = read("skilltreeview.lub") ?: return emptyMap()
        val jobs = parseAssignments(block(inherit, "JOBID") ?: return emptyMap())
        val parents = HashMap<Int, Int>()
        block(inherit, "JOB_INHERIT_LIST")?.let { body ->
            Regex("""\[\s*JOBID\.(\w+)\s*]\s*=\s*JOBID\.(\w+)""").findAll(body).forEach { m ->
                val child = jobs[m.groupValues[1]] ?: return@forEach
                val parent = jobs[m.groupValues[2]] ?: return@forEach
                if (child != parent) parents[child] = parent
            }
        }
        val body = block(tree, "SKILL_TREEVIEW_FOR_JOB") ?: return emptyMap()
        val out = HashMap<Int, SkillTreeViewModel.Node>()
        val open = Regex("""\[\s*JOBID\.(\w+)\s*]\s*=\s*\{""")
        var from = 0
        while (true) {
            val m = open.find(body, from) ?: break
            val close = matchingBrace(body, m.range.last) ?: break
            from = close + 1
            val job = jobs[m.groupValues[1]] ?: continue
            val slots = HashMap<Int, Int>()
            Regex("""\[\s*(\d+)\s*]\s*=\s*SKID\.(\w+)""").findAll(body.substring(m.range.last, close)).forEach { e ->
                val id = skid[e.groupValues[2]] ?: return@forEach
                slots.putIfAbsent(id, e.groupValues[1].toInt())
            }
            val ordered = LinkedHashMap<Int, Int>()
            slots.entries.sortedWith(SlotOrderComparator).forEach { ordered[it.key] = it.value }
            out[job] = SkillTreeViewModel.Node(listPosition(job, parents), parents[job], ordered)
        }
        return out
    }

    /** Novice and first jobs sit on list 1, each further job step one list higher. */
    private fun listPosition(job: Int, parents: Map<Int, Int>): Int {
        var depth = 0
        var j = job
        while (depth < MAX_DEPTH) j = parents[j]?.also { depth++ } ?: break
        return depth.coerceAtLeast(1)
    }

    private fun read(name: String): String? =
        dataStore.ensureFile("$SKILL_DIR/$name")?.let { String(it.readBytes(), RoReader.CP949) }

    private fun decodeKeyed(file: File): Bitmap? {
        val src = BitmapFactory.decodeFile(file.path) ?: return null
        val bmp = src.copy(Bitmap.Config.ARGB_8888, true) ?: return src
        if (bmp !== src) src.recycle()
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        for (i in px.indices) if (px[i] and 0xFFFFFF == 0xFF00FF) px[i] = 0
        bmp.setPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        return bmp
    }

    companion object {
        private const val TAG = "SkillInfo"
        private const val SKILL_DIR = "luafiles514/lua files/skillinfoz"
        private const val ICON_DIR = "texture/유저인터페이스/item"
        private const val INF_SELF = 4
        private const val MAX_DEPTH = 16

        /** `NAME = number` rows (a Lua table of constants). */
        internal fun parseAssignments(text: String): Map<String, Int> =
            Regex("""\b([A-Za-z_]\w*)\s*=\s*(\d+)""").findAll(text)
                .associate { it.groupValues[1] to it.groupValues[2].toInt() }

        /** `SkillName = "…"` of every `[SKID.NAME] = { … }` row of `skillinfolist.lub`. */
        internal fun parseSkillNames(text: String, skid: Map<String, Int>): Map<Int, String> {
            val out = HashMap<Int, String>()
            val open = Regex("""\[\s*SKID\.(\w+)\s*]\s*=\s*\{""")
            var from = 0
            while (true) {
                val m = open.find(text, from) ?: break
                val close = matchingBrace(text, m.range.last) ?: break
                from = close + 1
                val id = skid[m.groupValues[1]] ?: continue
                val name = Regex("""SkillName\s*=\s*"([^"]*)"""").find(text.substring(m.range.last, close))
                name?.groupValues?.get(1)?.takeIf { it.isNotBlank() }?.let { out[id] = it }
            }
            return out
        }

        /** The body (between the braces) of the top-level table `[name] = { … }`. */
        private fun block(text: String, name: String): String? {
            val open = Regex("""\b$name\s*=\s*\{""").find(text) ?: return null
            val close = matchingBrace(text, open.range.last) ?: return null
            return text.substring(open.range.last + 1, close)
        }

        private fun matchingBrace(text: String, openIdx: Int): Int? {
            var depth = 0
            for (i in openIdx until text.length) {
                when (text[i]) {
                    '{' -> depth++
                    '}' -> { depth--; if (depth == 0) return i }
                }
            }
            return null
        }
    }
}
