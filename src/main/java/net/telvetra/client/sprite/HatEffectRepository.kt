package net.telvetra.client.sprite

import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.world.RoReader

/**
 * Lua: `lua files/hateffectinfo/hateffectinfo.lub`
 *
 * Table of **hatEfId -> resource (effect .str name + FX placement params)**.
 *
 * Parsed fields: `resourceFileName`, `hatEffectID`, `hatEffectPos`, `hatEffectPosX`,
 * `isRenderBeforeCharacter` and `isIgnoreRiding`.
 *
 * ## Loading
 * Read raw, CP949-decode, regex-parse. Loading runs on a background thread ([ensureLoaded]);
 * [info] returns null until the table is ready.
 */
class HatEffectRepository(private val dataStore: RemoteDataStore) {

    /**
     * One `hateffectinfo` row. [strKey] is derived from [resourceFileName] (which carries
     * the `.str` suffix). [posY]/[posX] are the two FX placement params as read.
     */
    data class Info(
        val hatEfId: Int,
        val resourceFileName: String? = null,
        /** `hatEffectID`; null when absent or not positive. */
        val hatEffectId: Int? = null,
        val posY: Float = 0f,
        val posX: Float = 0f,
        val renderBefore: Boolean = false,
        val ignoreRiding: Boolean = false,
    ) {
        /** `.str` resource key; blank -> null. */
        fun strKey(): String? = resourceFileName?.takeIf { it.isNotBlank() }
            ?.replace('\\', '/')?.trimStart('/')
            ?.removeSuffix(".str")?.removeSuffix(".STR")
            ?.takeIf { it.isNotEmpty() }
    }

    /** Binding of a hatEfId to a view sprite and look slot. */
    data class LookBinding(
        val hatEfId: Int,
        val viewSprite: Int,
        val slot: LookSlot,
    )

    enum class LookSlot { HEAD_TOP, HEAD_MID, HEAD_BOTTOM, ROBE }

    private val byId = ConcurrentHashMap<Int, Info>()
    private val loadStarted = AtomicBoolean(false)
    private val loaded = AtomicBoolean(false)
    private val revision = AtomicInteger(0)

    /** Idempotent, fire-and-forget preload on a background thread. */
    fun ensureLoaded() {
        // Once a load has finished, this returns before touching loadStarted, so later calls cost
        // one volatile read.
        if (loaded.get()) return
        // Only the first caller wins the CAS and starts the loader. loadStarted is never reset, so
        // a failed or missing file is never retried.
        if (!loadStarted.compareAndSet(false, true)) return
        // A daemon thread does not keep the process alive. Each executor runs a single task and is
        // shut down once the task is queued.
        val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "hat-effect").apply { isDaemon = true } }
        executor.execute {
            runCatching { loadFromDisk() }
                .onFailure { Log.w(TAG, "hateffectinfo load failed: ${it.message}") }
            // Set even when loading failed, so "loaded" means "attempt finished". isReady also
            // checks that rows exist.
            loaded.set(true)
            // Bumped only after rows are in byId, so a caller that sees a new revision can
            // re-query and find them.
            revision.incrementAndGet()
        }
        executor.shutdown()
    }

    fun revision(): Int = revision.get()

    /**
     * False after a failed or missing load, because the map stays empty in those cases.
     */
    fun isReady(): Boolean = loaded.get() && byId.isNotEmpty()

    /** NON-BLOCKING lookup of one row by hatEfId. Null while loading or for unmapped ids. */
    fun info(hatEfId: Int): Info? {
        // Returns before ensureLoaded, so ids that mean "none" never start a load.
        if (hatEfId <= 0) return null   // non-positive ids mean "none".
        ensureLoaded()
        return byId[hatEfId]
    }

    // ----- parsing -----

    private fun loadFromDisk() {
        val file = dataStore.ensureFile("$HATEFFECT/hateffectinfo.lub")
        if (file == null) {
            Log.w(TAG, "hateffectinfo missing (err=${dataStore.lastError})")
            return
        }
        val map = parse(readCp949(file))
        // clear runs before putAll so rows from an earlier load do not survive. Today a load runs
        // at most once per instance.
        byId.clear()
        byId.putAll(map)
        Log.i(TAG, "loaded ${map.size} hat-effect entries from ${file.absolutePath}")
    }

    companion object {
        private const val HATEFFECT = "luafiles514/lua files/hateffectinfo"
        private const val TAG = "HatEffect"

        /** Item id -> hatEfId. */
        private val ITEM_TO_HAT_EF = mapOf(
            32558 to 91,
            32559 to 18,
            32560 to 132,
            32568 to 153,
        )

        /** Look bindings keyed by hatEfId. */
        private val HAT_LOOK: Map<Int, LookBinding> = listOf(
            LookBinding(91, 1799, LookSlot.HEAD_TOP),
            LookBinding(18, 1423, LookSlot.HEAD_MID),
            LookBinding(132, 1996, LookSlot.HEAD_BOTTOM),
            LookBinding(153, 106, LookSlot.ROBE),
        ).associateBy { it.hatEfId }

        private fun readCp949(file: File): String = String(file.readBytes(), RoReader.CP949)

        /** `HatEFID.Name` -> numeric hatEfId map from the `HatEFID = { ... }` block. */
        internal fun parseHatEfIds(text: String): Map<String, Int> {
            val open = Regex("HatEFID\\s*=\\s*\\{").find(text) ?: return emptyMap()
            // open.range.last is the index of the `{`, which findMatchingBrace needs as its start.
            val close = findMatchingBrace(text, open.range.last)
            if (close < 0) return emptyMap()
            val body = text.substring(open.range.last + 1, close)
            val map = HashMap<String, Int>()
            // Only `Name = digits` pairs are kept. If a name repeats, the last value wins.
            for (m in Regex("([A-Za-z_][A-Za-z0-9_]*)\\s*=\\s*(\\d+)").findAll(body)) {
                map[m.groupValues[1]] = m.groupValues[2].toInt()
            }
            return map
        }

        /** Parse the `hatEffectTable = { [HatEFID.X] = { ... } , ... }` body into per-id rows. */
        internal fun parse(text: String): Map<Int, Info> {
            val names = parseHatEfIds(text)
            val tableOpen = Regex("hatEffectTable\\s*=\\s*\\{").find(text) ?: return emptyMap()
            val tableClose = findMatchingBrace(text, tableOpen.range.last)
            if (tableClose < 0) return emptyMap()
            val table = text.substring(tableOpen.range.last + 1, tableClose)

            val out = HashMap<Int, Info>()
            // Row opener `[HatEFID.Name] = {`; the first row for an id wins.
            val rowOpen = Regex("\\[HatEFID\\.(\\w+)\\]\\s*=\\s*\\{")
            for (m in rowOpen.findAll(table)) {
                // A row whose HatEFID name is not in the id block is dropped.
                val id = names[m.groupValues[1]] ?: continue
                // The first row for an id is kept, unlike parseHatEfIds, where the last one wins.
                if (id in out) continue
                val bodyOpen = m.range.last
                val bodyClose = findMatchingBrace(table, bodyOpen)
                if (bodyClose < 0) continue
                val body = table.substring(bodyOpen + 1, bodyClose)
                // For example, `{ resourceFileName = "a\\b.str", hatEffectPos = 12.5 }` gives posY
                // 12.5, posX 0, and strKey "a/b".
                out[id] = Info(
                    hatEfId = id,
                    resourceFileName = stringField(body, "resourceFileName"),
                    hatEffectId = intField(body, "hatEffectID")?.takeIf { it > 0 },
                    posY = floatField(body, "hatEffectPos") ?: 0f,
                    posX = floatField(body, "hatEffectPosX") ?: 0f,
                    renderBefore = boolField(body, "isRenderBeforeCharacter"),
                    ignoreRiding = boolField(body, "isIgnoreRiding"),
                )
            }
            return out
        }

        fun hatEfIdForItem(itemId: Int): Int? = ITEM_TO_HAT_EF[itemId]

        fun lookBinding(hatEfId: Int): LookBinding? = HAT_LOOK[hatEfId]

        /** All hatEfIds with look bindings. */
        fun allHatEfIds(): Collection<Int> = HAT_LOOK.keys

        // Field extractors: `<key>\s*=\s*<value>`; the lookbehind keeps the key from
        // matching as the tail of a longer identifier.

        private fun stringField(body: String, key: String): String? =
            Regex("(?<![A-Za-z_])$key\\s*=\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
                .find(body)?.groupValues?.get(1)
                ?.replace("\\\"", "\"")?.replace("\\\\", "\\")
                ?.takeIf { it.isNotEmpty() }

        /**
         * Digits that overflow Int become null rather than throwing.
         */
        private fun intField(body: String, key: String): Int? =
            Regex("(?<![A-Za-z_])$key\\s*=\\s*(-?\\d+)").find(body)
                ?.groupValues?.get(1)?.toIntOrNull()

        /**
         * Only integer or plain decimal forms match. A value like `.5` gives null, and the caller
         * then uses 0f.
         */
        private fun floatField(body: String, key: String): Float? =
            Regex("(?<![A-Za-z_])$key\\s*=\\s*(-?\\d+(?:\\.\\d+)?)").find(body)
                ?.groupValues?.get(1)?.toFloatOrNull()

        /**
         * A missing key or any value other than literal `true` reads as false.
         */
        private fun boolField(body: String, key: String): Boolean =
            Regex("(?<![A-Za-z_])$key\\s*=\\s*(true|false)").find(body)
                ?.groupValues?.get(1) == "true"

        /** Index of the `}` matching the `{` at [openIdx]; -1 if unbalanced. */
        private fun findMatchingBrace(text: String, openIdx: Int): Int {
            // openIdx must point at a `{`. For example, "{a{b}}" with openIdx 0 returns 5.
            var depth = 0
            var i = openIdx
            while (i < text.length) {
                when (text[i]) {
                    '{' -> depth++
                    '}' -> if (--depth == 0) return i
                }
                i++
            }
            return -1
        }
    }
}
