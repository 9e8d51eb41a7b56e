/*
 * Builds an in-memory catalogue of item names, sprite stems, descriptions, slot counts, class
 * variants and card illustration stems, plus card prefix/postfix and forge affix tables, and
 * formats full item names from them. ensureLoaded queues a full rebuild on one daemon thread
 * whenever nothing is loaded yet or the protocol mode (classic TXT tables versus itemInfo.lub) has
 * changed. The rebuild clears every map and runs each table loader on its own, so one failing
 * loader does not stop the others; only then is the state marked loaded. Lookups call ensureLoaded
 * without waiting and read the concurrent maps directly, so during a rebuild they can see partial
 * data or FALLBACK. The companion's formatItemName receives its lookups as function arguments, so
 * it can also be used without an instance.
 */
package net.telvetra.client.sprite

import android.content.res.AssetManager
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import net.telvetra.client.data.MsgStringTable
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.net.InventoryPackets
import net.telvetra.client.net.ProtocolCodec
import net.telvetra.client.world.RoReader

/**
 * Item names, sprite stems and card/forge affixes, loaded from `System/itemInfo.lub`
 * or from the classic TXT item tables.
 */
class ItemInfoRepository(
    private val dataStore: RemoteDataStore,
    private val assets: AssetManager? = null,
) {
    /**
     * Immutable per-item record; when only identified values are given, the unidentified name and
     * stem default to them.
     */
    data class Info(
        val displayName: String,
        /** Sprite resource stem. */
        val resourceName: String,
        /** Unidentified item name. */
        val unidentDisplayName: String = displayName,
        val unidentResourceName: String = resourceName,
        val description: List<String> = emptyList(),
        val unidentDescription: List<String> = emptyList(),
        /** Card slot count (0 = none). */
        val slotCount: Int = 0,
        /** `ClassNum` class variant for sprites; 0 = default. */
        val classNum: Int = 0,
        /** Card illust stem, blank when none. */
        val illustResourceName: String = "",
    )

    /**
     * Item id to record, filled by either the lub loader or the TXT loader; loadCardIllustTable
     * later replaces entries with copies that carry an illust stem.
     */
    private val byId = ConcurrentHashMap<Int, Info>()
    /**
     * Card id to name prefix, read by formatItemName through cardPrefixes::get.
     */
    private val cardPrefixes = ConcurrentHashMap<Int, String>()
    /**
     * Card illust stems written by both the TXT illust table and loadCardIllustTable; cardIllust
     * consults this map before the Info field.
     */
    private val cardIllusts = ConcurrentHashMap<Int, String>()
    /** Card ids whose name is appended after the item name. */
    private val cardPostfixIds = java.util.Collections.newSetFromMap(ConcurrentHashMap<Int, Boolean>())
    /** Forge affix strings from msgstringtable, by msg id. */
    private val forgeMsgs = ConcurrentHashMap<Int, String>()
    /**
     * A single worker serializes rebuilds so two loads never clear and fill the maps at the same
     * time; the daemon flag keeps it from holding the process open.
     */
    private val loader = Executors.newSingleThreadExecutor { r -> Thread(r, "item-info").apply { isDaemon = true } }
    /**
     * False from the start of each rebuild until every loader has run, so isReady reports false
     * while maps are being refilled.
     */
    private val loaded = AtomicBoolean(false)
    /**
     * Mode of the last completed load; null before the first load and after forceReload, so the
     * comparison with the current mode always fails.
     */
    @Volatile private var loadedWithTxt: Boolean? = null
    /**
     * Bumped after item and card prefix loads so callers can tell that names may have changed and
     * cached labels should be rebuilt.
     */
    private val revision = AtomicInteger(0)

    /**
     * Returns at once and never waits: the first check on the caller thread skips queuing when
     * data is current, and the repeat check on the worker turns requests queued before the first
     * rebuild finished into no-ops.
     */
    fun ensureLoaded() {
        val useTxt = ProtocolCodec.is20041215()
        if (loaded.get() && loadedWithTxt == useTxt) return
        loader.execute {
            if (loaded.get() && loadedWithTxt == useTxt) return@execute
            // Clearing first keeps entries from the other mode out of the new data; loaded is
            // reset here so readers stop treating the old maps as complete.
            byId.clear()
            cardPrefixes.clear()
            cardIllusts.clear()
            cardPostfixIds.clear()
            forgeMsgs.clear()
            loaded.set(false)
            // Each loader is wrapped separately, so a missing or malformed table only logs a
            // warning and the remaining tables still load.
            runCatching { loadFromDisk(useTxt) }.onFailure {
                Log.w(TAG, "itemInfo load failed: ${it.message}")
            }
            // Runs after the item load because it patches existing byId entries whose illust stem
            // is still blank.
            runCatching { loadCardIllustTable() }.onFailure {
                Log.w(TAG, "cardillust load failed: ${it.message}")
            }
            runCatching { loadCardPrefixes() }.onFailure {
                Log.w(TAG, "cardprefix load failed: ${it.message}")
            }
            runCatching { loadCardPostfix() }.onFailure {
                Log.w(TAG, "cardpostfix load failed: ${it.message}")
            }
            runCatching { loadForgeMsgs() }.onFailure {
                Log.w(TAG, "forge msg load failed: ${it.message}")
            }
            // The mode is recorded before loaded turns true, so a thread that sees loaded true
            // also sees the matching mode and does not queue another rebuild.
            loadedWithTxt = useTxt
            loaded.set(true)
        }
    }

    /** Maps a creator character id (low16 | high16<<16) to a name. */
    @Volatile private var forgeCreatorLookup: ((Int) -> String?)? = null
    /**
     * The lookup is read only when a name is formatted; until one is installed, forged items show
     * "Unknown" as maker and created items "Unknown" or "Costume".
     */
    fun setForgeCreatorLookup(lookup: (charId: Int) -> String?) { forgeCreatorLookup = lookup }

    /**
     * Applies forge affix strings (ids 450-454, 459-461) from a parsed msgstringtable.
     * Blank entries are skipped.
     */
    fun applyForgeMsgs(table: List<String>) {
        // An empty table leaves the current forge strings untouched.
        if (table.isEmpty()) return
        var applied = 0
        // Only the known forge ids are read; a missing or blank entry keeps any earlier value, and
        // forgeMsgOrDefault then falls back to DEFAULT_FORGE_MSGS.
        for (id in FORGE_MSG_IDS) {
            val key = MsgStringTable.get(table, id)?.trim().orEmpty()
            if (key.isNotEmpty()) {
                forgeMsgs[id] = key
                applied++
            }
        }
        if (applied > 0) Log.i(TAG, "applied $applied forge msgs from shared msgstringtable")
    }

    /** msgstringtable forge-msg lookup with English fallback (for [formatItemName] callers). */
    internal fun forgeMsgOrDefault(index: Int, fallback: String): String =
        forgeMsgs[index] ?: DEFAULT_FORGE_MSGS[index] ?: fallback

    /**
     * Clearing both flags makes the checks in ensureLoaded fail on the caller and on the worker,
     * so a rebuild is always queued even when data is current.
     */
    fun forceReload() {
        loaded.set(false)
        loadedWithTxt = null
        ensureLoaded()
    }

    /**
     * Compare against a stored value to detect that a load has finished since the last read.
     */
    fun revision(): Int = revision.get()

    /**
     * Requires at least one item, so a load whose item tables were all missing still reports not
     * ready even though loaded is true.
     */
    fun isReady(): Boolean = loaded.get() && byId.isNotEmpty()

    /**
     * Reads the map as it stands and does not trigger a load.
     */
    fun hasInfo(itemId: Int): Boolean = byId.containsKey(itemId)

    /**
     * Unknown ids, and every id while the first load is still running, yield the shared FALLBACK
     * record.
     */
    fun info(itemId: Int): Info {
        ensureLoaded()
        return byId[itemId] ?: FALLBACK
    }

    /** Item name for the identified or unidentified state. */
    fun displayName(itemId: Int, identified: Boolean): String {
        // Goes through info, so an id with no record gets FALLBACK's "Item" in both states.
        val info = info(itemId)
        return if (identified) info.displayName else info.unidentDisplayName
    }

    /** Bag icon file of [itemId] (identified), relative to the item icon folder: `<stem>.bmp`; null for no item. */
    fun bagSpriteFileForId(itemId: Int): String? =
        if (itemId <= 0) null else "${resourceName(itemId, true)}.bmp"

    /** Sprite stem; falls back to the [FALLBACK] stem when blank. */
    fun resourceName(itemId: Int, identified: Boolean): String {
        // Picks the stem for the requested state before the blank check, so a blank unidentified
        // stem falls back even when the identified one is set.
        val info = info(itemId)
        val stem = if (identified) {
            info.resourceName
        } else {
            info.unidentResourceName
        }
        // Keeps sprite paths non-empty in their stem part for records whose stem is blank.
        return stem.ifBlank { FALLBACK.resourceName }
    }

    /**
     * ITEM_DIR plus the stem with no extension added, while actPath appends ".act".
     */
    fun sprPath(itemId: Int, identified: Boolean): String =
        "$ITEM_DIR${resourceName(itemId, identified)}"

    fun actPath(itemId: Int, identified: Boolean): String =
        "$ITEM_DIR${resourceName(itemId, identified)}.act"

    /** Fills [msg183] with the item name and count. */
    fun label(itemId: Int, identified: Boolean, count: Int, msg183: String): String =
        msg183.replace("", displayName(itemId, identified)).replace("", count.toString())

    /**
     * Unidentified items return the bare unidentified name, with no refine level, card affixes or
     * slot suffix.
     */
    fun itemName(item: InventoryPackets.InvItem): String {
        ensureLoaded()
        val base = displayName(item.itemId, item.identified)
        if (!item.identified) return base
        return formatItemName(
            base,
            item.refine,
            item.cards,
            info(item.itemId).slotCount,
            cardPrefixes::get,
            cardPostfixIds::contains,
            ::forgeMsgOrDefault,
            ::resolveForgeCreator,
        )
    }

    /**
     * Same rules as the InvItem overload; the default cards are four zeros, which add no card
     * affixes.
     */
    fun itemName(itemId: Int, identified: Boolean, refine: Int = 0, cards: IntArray = IntArray(4)): String {
        ensureLoaded()
        val base = displayName(itemId, identified)
        if (!identified) return base
        return formatItemName(
            base,
            refine,
            cards,
            info(itemId).slotCount,
            cardPrefixes::get,
            cardPostfixIds::contains,
            ::forgeMsgOrDefault,
            ::resolveForgeCreator,
        )
    }

    /**
     * Null when no lookup has been installed, which formatItemName renders as a placeholder maker.
     */
    internal fun resolveForgeCreator(charId: Int): String? = forgeCreatorLookup?.invoke(charId)

    /** Card name prefix for [cardId], null when none. */
    fun cardPrefix(cardId: Int): String? {
        // Reads only the prefix map; the load triggered here completes later on the worker.
        ensureLoaded()
        return cardPrefixes[cardId]
    }

    /** Visual class variant for sprite resolution (ClassNum); null = default class. */
    fun classNum(itemId: Int): Int? {
        ensureLoaded()
        // Null for items without a record.
        val c = byId[itemId]?.classNum ?: return null
        // A class number of 0, the default and the value negatives are clamped to, also maps to
        // null.
        return c.takeIf { it > 0 }
    }

    /** Card illust stem for [itemId], or null. */
    fun cardIllust(itemId: Int): String? {
        ensureLoaded()
        // The separate illust map wins over the Info field; blank stems in either place are
        // treated as absent.
        cardIllusts[itemId]?.takeIf { it.isNotBlank() }?.let { return it }
        byId[itemId]?.illustResourceName?.takeIf { it.isNotBlank() }?.let { return it }
        return null
    }

    /**
     * The mode flag chooses exactly one item source; the two formats are never merged.
     */
    private fun loadFromDisk(useTxtTables: Boolean) {
        if (useTxtTables) {
            // In TXT mode an itemInfo.lub left under the system root is deleted before the TXT
            // tables are read.
            dropOrphanItemInfoLub()
            loadFromTxtTables()
        } else {
            loadFromItemInfoLub()
        }
    }

    private fun dropOrphanItemInfoLub() {
        val stale = File(dataStore.systemRoot(), "itemInfo.lub")
        if (stale.isFile) {
            runCatching { stale.delete() }.onSuccess {
                Log.i(TAG, "removed unused System/itemInfo.lub (TXT item tables)")
            }.onFailure { Log.w(TAG, "could not remove System/itemInfo.lub", it) }
        }
    }

    /**
     * A missing file leaves byId empty and does not bump revision, so isReady stays false.
     */
    private fun loadFromItemInfoLub() {
        val file = resolveItemInfoFile()
        if (file == null) {
            Log.w(TAG, "itemInfo.lub missing (err=${dataStore.lastError})")
            return
        }
        // Item data is decoded as CP949, the same as every other table here.
        val text = String(file.readBytes(), RoReader.CP949)
        var loadedCount = 0
        var i = 0
        // Each pass finds the next `[id] = {` opener, finds its matching brace, parses that body
        // and resumes after the closing brace; the scan ends at the first unbalanced brace or when
        // no opener is left.
        while (i < text.length) {
            val entry = findEntryOpen(text, i) ?: break
            val (id, openIdx) = entry
            val closeIdx = findMatchingBrace(text, openIdx) ?: break
            val body = text.substring(openIdx + 1, closeIdx)
            // The identified name falls back to the unidentified one; entries with neither name
            // are skipped entirely.
            val iden = parseStringField(body, "identifiedDisplayName")
                ?: parseStringField(body, "unidentifiedDisplayName")
            if (iden != null) {
                val unidentDisplay = parseStringField(body, "unidentifiedDisplayName") ?: iden
                // With only unidentifiedResourceName "X" present, both stems become "X"; with
                // neither, both use FALLBACK's stem.
                val iRes = parseStringField(body, "identifiedResourceName")
                    ?: parseStringField(body, "unidentifiedResourceName")
                    ?: FALLBACK.resourceName
                val uRes = parseStringField(body, "unidentifiedResourceName") ?: iRes
                val idesc = parseStringListField(body, "identifiedDescriptionName")
                val udesc = parseStringListField(body, "unidentifiedDescriptionName")
                val slots = parseIntField(body, "slotCount") ?: 0
                val classNum = parseIntField(body, "ClassNum") ?: 0
                // Slots are clamped to 0..4 and negative class numbers to 0; for example slotCount
                // 6 is stored as 4.
                byId[id] = Info(iden, iRes, unidentDisplay, uRes, idesc, udesc, slots.coerceIn(0, 4), classNum.coerceAtLeast(0))
                loadedCount++
            }
            i = closeIdx + 1
        }
        // Bumped even when no entries were parsed.
        revision.incrementAndGet()
        Log.i(TAG, "loaded $loadedCount itemInfo entries from ${file.absolutePath}")
    }

    /** Classic TXT-era item tables, merged per item id. */
    private fun loadFromTxtTables() {
        // Several tables describe the same id, so rows are merged here first and turned into Info
        // only after every table has been read.
        val draft = HashMap<Int, MutableInfo>()
        fun row(id: Int) = draft.getOrPut(id) { MutableInfo() }
        // Display-name tables get underscores turned into spaces; resource stems keep them because
        // they name files.
        applyHashTable("", replaceUnderscore = true) { id, v -> row(id).unidentDisplayName = v }
        applyHashTable("", replaceUnderscore = false) { id, v -> row(id).unidentResourceName = v }
        applyDescTable("") { id, lines -> row(id).unidentDescription = lines }
        applyHashTable("", replaceUnderscore = true) { id, v -> row(id).displayName = v }
        applyHashTable("") { id, v -> row(id).resourceName = v }
        applyDescTable("") { id, lines -> row(id).description = lines }
        // Non-numeric counts become 0 and values are clamped to 0..4, so " 3 " gives 3 and "9"
        // gives 4.
        applyHashTable("itemslotcounttable.txt") { id, v ->
            val slots = v.trim().toIntOrNull() ?: 0
            row(id).slotCount = slots.coerceIn(0, 4)
        }
        // The illust stem goes both into the draft row and into cardIllusts, so it is available
        // even for ids that end up without an Info.
        applyHashTable("", replaceUnderscore = false) { id, v ->
            row(id).illustResourceName = v
            cardIllusts[id] = v
        }

        var loadedCount = 0
        for ((id, m) in draft) {
            // Rows with no name of either kind are dropped, for example an id that appears only in
            // the slot count table.
            val display = m.displayName ?: m.unidentDisplayName ?: continue
            val unidentDisplay = m.unidentDisplayName ?: display
            // Identified stem, then unidentified stem, then FALLBACK's stem.
            val resource = m.resourceName ?: m.unidentResourceName ?: FALLBACK.resourceName
            val unidentResource = m.unidentResourceName ?: resource
            byId[id] = Info(
                displayName = display,
                resourceName = resource,
                unidentDisplayName = unidentDisplay,
                unidentResourceName = unidentResource,
                description = m.description,
                unidentDescription = m.unidentDescription,
                slotCount = m.slotCount,
                illustResourceName = m.illustResourceName,
            )
            loadedCount++
        }
        revision.incrementAndGet()
        Log.i(TAG, "loaded $loadedCount items from classic TXT tables (PACKETVER 20041215)")
    }

    /**
     * Nullable names tell "absent from every table" apart from a value that was read, which drives
     * the fallbacks above.
     */
    private class MutableInfo {
        var displayName: String? = null
        var resourceName: String? = null
        var unidentDisplayName: String? = null
        var unidentResourceName: String? = null
        var description: List<String> = emptyList()
        var unidentDescription: List<String> = emptyList()
        var slotCount = 0
        var illustResourceName = ""
    }

    /**
     * Tries the data store copy first and then a bundled asset; a zero-length file counts as
     * missing so the asset is used instead.
     */
    private fun loadCardIllustTable() {
        val rel = ""
        val file = dataStore.ensureFile(rel)
        val text = when {
            file != null && file.length() > 0 ->
                String(file.readBytes(), RoReader.CP949)
            assets != null ->
                runCatching {
                    assets?.open(rel)?.use { String(it.readBytes(), RoReader.CP949) }
                }.getOrNull()
            else -> null
        }
        if (text.isNullOrBlank()) {
            Log.w(TAG, "")
            return
        }
        var loadedCount = 0
        for ((id, v) in parseHashPairs(text)) {
            val stem = v.trim()
            if (stem.isEmpty()) continue
            cardIllusts[id] = stem
            // An illust stem already set on the record is kept, while cardIllusts is overwritten;
            // cardIllust reads cardIllusts first, so this table's stem is the one returned.
            byId[id]?.let { info ->
                if (info.illustResourceName.isBlank()) {
                    byId[id] = info.copy(illustResourceName = stem)
                }
            }
            loadedCount++
        }
        Log.i(TAG, "loaded $loadedCount card illust stems")
    }

    /** Reads a `#id#value#` table and passes each non-empty value to [onPair]. */
    private fun applyHashTable(
        relativeUnderData: String,
        replaceUnderscore: Boolean = false,
        onPair: (id: Int, value: String) -> Unit,
    ) {
        // A missing file is logged and skipped; onPair is never called, so earlier tables' values
        // stay in place.
        val file = dataStore.ensureFile(relativeUnderData) ?: run {
            Log.w(TAG, "missing $relativeUnderData (err=${dataStore.lastError})")
            return
        }
        val text = String(file.readBytes(), RoReader.CP949)
        var pairs = 0
        for ((id, raw) in parseHashPairs(text)) {
            // Values are trimmed before underscores are replaced; empty results are skipped, so an
            // empty cell never overwrites a value from another table.
            val v = raw.trim().let { if (replaceUnderscore) it.replace('_', ' ') else it }
            if (v.isEmpty()) continue
            onPair(id, v)
            pairs++
        }
        Log.i(TAG, "loaded $pairs rows from ${file.name}")
    }

    /**
     * Unlike applyHashTable, entries are passed on even when their line list is empty.
     */
    private fun applyDescTable(relativeUnderData: String, onEntry: (id: Int, lines: List<String>) -> Unit) {
        val file = dataStore.ensureFile(relativeUnderData) ?: run {
            Log.w(TAG, "missing $relativeUnderData (err=${dataStore.lastError})")
            return
        }
        val text = String(file.readBytes(), RoReader.CP949)
        var entries = 0
        for ((id, lines) in parseItemDescTable(text)) {
            onEntry(id, lines)
            entries++
        }
        Log.i(TAG, "loaded $entries desc entries from ${file.name}")
    }

    /**
     * A missing prefix table returns quietly and leaves revision unchanged.
     */
    private fun loadCardPrefixes() {
        val rel = "cardprefixnametable.txt"
        val file = dataStore.ensureFile(rel) ?: return
        val text = String(file.readBytes(), RoReader.CP949)
        var loadedCount = 0
        for ((id, prefix) in parseCardPrefixTable(text)) {
            cardPrefixes[id] = prefix
            loadedCount++
        }
        revision.incrementAndGet()
        Log.i(TAG, "loaded $loadedCount card prefixes from ${file.absolutePath}")
    }

    /**
     * Only the keys matter: listed card ids are added to the postfix set and their values are
     * ignored.
     */
    private fun loadCardPostfix() {
        val rel = "cardpostfixnametable.txt"
        val file = dataStore.ensureFile(rel) ?: return
        val text = String(file.readBytes(), RoReader.CP949)
        var loadedCount = 0
        for (id in parseHashKeys(text)) {
            cardPostfixIds.add(id)
            loadedCount++
        }
        Log.i(TAG, "loaded $loadedCount card postfix ids from ${file.name}")
    }

    /**
     * Loads the forge affix lines from the local `msgstringtable.txt` and applies them via
     * [applyForgeMsgs]; falls back to UTF-8 when CP949 parsing fails.
     */
    private fun loadForgeMsgs() {
        val rel = "msgstringtable.txt"
        // Looks in the local copy, then the data folder, then the system folder, and stops at the
        // first file found.
        val file = dataStore.ensureFileLocal(rel)
            ?: dataStore.ensureFile(rel)
            ?: dataStore.ensureSystem(rel)
            ?: return
        val bytes = file.readBytes()
        // UTF-8 is tried only when the CP949 decode or parse throws, not when it merely yields odd
        // text.
        val tbl = runCatching { MsgStringTable.parse(String(bytes, RoReader.CP949)) }
            .getOrElse { MsgStringTable.parse(String(bytes, Charsets.UTF_8)) }
        applyForgeMsgs(tbl)
    }

    /**
     * Returns the id and the index of '{' for the next `[number] = {`, for example (501, index of
     * '{') for "[501] = {"; non-integer brackets and integer brackets not followed by '=' and '{'
     * are skipped and scanning continues after their ']'.
     */
    private fun findEntryOpen(text: String, from: Int): Pair<Int, Int>? {
        var i = from
        while (i < text.length) {
            val open = text.indexOf('[', i)
            if (open < 0) return null
            val close = text.indexOf(']', open + 1)
            if (close < 0) return null
            val id = text.substring(open + 1, close).trim().toIntOrNull()
            i = close + 1
            if (id == null) continue
            var j = close + 1
            while (j < text.length && text[j].isWhitespace()) j++
            if (j < text.length && text[j] == '=') {
                j++
                while (j < text.length && text[j].isWhitespace()) j++
                if (j < text.length && text[j] == '{') return id to j
            }
        }
        return null
    }

    /**
     * Depth starts at zero and the opening brace itself raises it to one; the brace that brings it
     * back to zero is returned, and null for an unclosed body ends the outer scan.
     */
    private fun findMatchingBrace(text: String, openIdx: Int): Int? {
        var depth = 0
        var i = openIdx
        while (i < text.length) {
            when (text[i]) {
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) return i
                }
            }
            i++
        }
        return null
    }

    /**
     * The system-folder lookup is tried before the path under the data root.
     */
    private fun resolveItemInfoFile(): File? =
        dataStore.ensureSystem("itemInfo.lub")
            ?: dataStore.ensureFile("System/itemInfo.lub")

    companion object {
        private const val TAG = "ItemInfo"
        const val ITEM_DIR = ""

        /** Creator character id that marks a costume item. */
        const val RESERVED_COSTUME_CHAR_ID = 999998

        // Shared default record returned for unknown ids; its stem is also the last fallback for
        // blank stems.
        val FALLBACK = Info("Item", "")

        /** Sprite path of the fallback item. */
        fun appleSprPath(): String = "$ITEM_DIR${FALLBACK.resourceName}"

        fun appleActPath(): String = "$ITEM_DIR${FALLBACK.resourceName}.act"

        /**
         * Parse `#id#value#` tables. Any leading `#` before the first id is ignored;
         * `//` lines are skipped.
         */
        fun parseHashPairs(text: String): List<Pair<Int, String>> {
            // Comment lines are dropped before splitting, so a '#' inside a comment cannot shift
            // the pairing.
            val body = "\n" + text.lineSequence()
                .filterNot { it.trimStart().startsWith("//") }
                .joinToString("\n")
            // Pairing is purely positional: even pieces are ids and odd pieces are values, so
            // "1#Apple#\n2#Pear#" yields (1, "Apple") and (2, "Pear"); a non-integer id drops that
            // pair without realigning the rest.
            val parts = body.split('#')
            val out = ArrayList<Pair<Int, String>>(parts.size / 2)
            var i = 0
            while (i + 1 < parts.size) {
                val id = parts[i].trim().toIntOrNull()
                val value = parts[i + 1].trim()
                if (id != null) out.add(id to value)
                i += 2
            }
            return out
        }

        private val DESC_ID_LINE = Regex("")
        private val DESC_END_LINE = Regex("")

        /**
         * Parse an item description table into (id, lines) entries.
         * Leading and trailing empty lines of each entry are dropped; `//` lines are skipped.
         */
        fun parseItemDescTable(text: String): List<Pair<Int, List<String>>> {
            // Works line by line: an id line opens an entry (flushing any unclosed one), an end
            // line closes it, and other lines join the open entry; lines outside an entry are
            // dropped because curLines is null.
            val out = ArrayList<Pair<Int, List<String>>>(2048)
            var curId: Int? = null
            var curLines: ArrayList<String>? = null
            fun flush() {
                val id = curId ?: return
                val lines = curLines ?: return
                // Only empty lines are trimmed, and only at the ends; empty lines inside an entry
                // keep the description's spacing.
                while (lines.isNotEmpty() && lines.last().isEmpty()) lines.removeAt(lines.lastIndex)
                while (lines.isNotEmpty() && lines.first().isEmpty()) lines.removeAt(0)
                out.add(id to lines.toList())
                curId = null
                curLines = null
            }
            for (raw in text.lineSequence()) {
                val trimmedRight = raw.trimEnd(*charArrayOf())
                if (trimmedRight.trimStart().startsWith("//")) continue
                val m = DESC_ID_LINE.matchEntire(trimmedRight)
                if (m != null) {
                    flush()
                    curId = m.groupValues[1].toInt()
                    curLines = ArrayList()
                    continue
                }
                if (curId != null && DESC_END_LINE.matches(trimmedRight)) {
                    flush()
                    continue
                }
                curLines?.add(trimmedRight)
            }
            // Flushes an entry still open at end of text, so an unterminated last entry is kept.
            flush()
            return out
        }

        /** Integer keys of a table; `//` lines are skipped. */
        fun parseHashKeys(text: String): List<Int> {
            val body = "\n" + text.lineSequence()
                .filterNot { it.trimStart().startsWith("//") }
                .joinToString("\n")
            // Pieces that do not parse as integers are discarded rather than failing the parse.
            return body.split(*charArrayOf()).mapNotNull { it.trim().toIntOrNull() }
        }

        // Cards with an empty prefix are left out, so prefixOf returns null for them and
        // formatItemName skips them.
        fun parseCardPrefixTable(text: String): List<Pair<Int, String>> =
            parseHashPairs(text).filter { it.second.isNotEmpty() }

        /** Builds "+refine [card prefixes] Name [postfixes] [slots]".
         *  Forge (card0 255) and create (card0 254) items get creator affixes before the name
         *  and no slot suffix. [prefixOf] resolves card ids to their prefix; [forgeMsg] returns
         *  the forge string for a msgstringtable id (falls back to the given English). */
        fun formatItemName(
            baseName: String,
            refine: Int,
            cards: IntArray,
            slotCount: Int,
            prefixOf: (Int) -> String?,
            isPostfix: (Int) -> Boolean = { false },
            forgeMsg: (Int, String) -> String = { i, fallback -> DEFAULT_FORGE_MSGS[i] ?: fallback },
            forgeCreator: (Int) -> String? = { null },
        ): String {
            val sb = StringBuilder()
            // A refine of 0 or less adds nothing; refine 7 starts the name with "+7 ".
            if (refine > 0) sb.append('+').append(refine).append(' ')
            // A cards array shorter than one element is treated as card0 = 0, an ordinary item
            // with no cards.
            val card0 = cards.getOrElse(0) { 0 }
            when {
                // Forged and created items return early, so they never get the slot suffix.
                card0 == CARD0_FORGE -> {
                    appendForgeAffixes(sb, cards, forgeMsg, forgeCreator)
                    return sb.append(baseName).toString()
                }
                card0 == CARD0_CREATE -> {
                    appendCreateAffixes(sb, cards, forgeMsg, forgeCreator)
                    return sb.append(baseName).toString()
                }
                // Marker 0xFF00 shows the plain name but, unlike forge and create, still gets the
                // slot suffix.
                card0 in SPECIAL_CARD1 -> sb.append(baseName)
                else -> {
                    val order = ArrayList<String>(4)
                    val counts = IntArray(4)
                    val flags = BooleanArray(4)
                    var distinct = 0
                    // Reads at most four slots and stops at the first 0; a card with no prefix is
                    // skipped without stopping, so later cards still count.
                    for (i in 0 until 4) {
                        val id = cards.getOrElse(i) { 0 }
                        if (id == 0) break
                        val p = prefixOf(id) ?: continue
                        val post = isPostfix(id) || p.startsWith("", ignoreCase = true)
                        // Equal prefixes are grouped by first appearance, so cards giving prefixes
                        // A, A, B produce counts 2 and 1 and order A, B.
                        val at = order.indexOf(p)
                        if (at >= 0) counts[at]++
                        else {
                            order.add(p); counts[distinct] = 1; flags[distinct] = post; distinct++
                        }
                    }
                    val pre = StringBuilder()
                    val post = StringBuilder()
                    for (i in 0 until distinct) {
                        val p = order[i]
                        // Count minus one indexes CARD_MULT, clamped to 0..3: two equal cards give
                        // "Double ", four give "Quadruple ".
                        val mult = CARD_MULT[(counts[i] - 1).coerceIn(0, 3)]
                        if (flags[i]) {
                            val label = if (p.startsWith("", ignoreCase = true)) p.substring(3).trimStart() else p
                            post.append("")
                            if (mult.isNotEmpty()) post.append(mult)
                            post.append(label)
                        } else {
                            pre.append(mult).append(p).append(' ')
                        }
                    }
                    sb.append(pre).append(baseName).append(post)
                }
            }
            // Slot count 2 appends " [2]"; 0 appends nothing.
            if (slotCount > 0) sb.append(" [").append(slotCount).append(']')
            return sb.toString()
        }

        /** Creator character id = low16 | high16<<16 (packed from cards[2]/[3]). */
        fun creatorCharId(cards: IntArray): Int {
            // Masking keeps each half to 16 bits even when a card value is negative; cards[2] =
            // 0x1234 and cards[3] = 1 give 0x11234, which is 70196.
            val lo = cards.getOrElse(2) { 0 } and 0xFFFF
            val hi = cards.getOrElse(3) { 0 } and 0xFFFF
            return lo or (hi shl 16)
        }

        private fun appendForgeAffixes(
            sb: StringBuilder,
            cards: IntArray,
            forgeMsg: (Int, String) -> String,
            forgeCreator: (Int) -> String?,
        ) {
            // cards[1] carries both strength and element: 2563 reaches the 2560 threshold (msg
            // 460), and its last digit 3 selects msg 451.
            val choice = cards.getOrElse(1) { 0 }
            val intensity = when {
                choice >= 3840 -> forgeMsg(461, "Very Very Very Strong")
                choice >= 2560 -> forgeMsg(460, "Very Very Strong")
                choice >= 1024 -> forgeMsg(459, "Very Strong")
                else -> ""
            }
            // The absolute value keeps negative values on the same digit mapping; digits other
            // than 1 to 4 use msg 450.
            val element = when (kotlin.math.abs(choice % 10)) {
                1 -> forgeMsg(452, "")
                2 -> forgeMsg(454, "'s Earth")
                3 -> forgeMsg(451, "'s Fire")
                4 -> forgeMsg(453, "'s Wind")
                else -> forgeMsg(450, "")
            }
            // An unset or blank creator name becomes "Unknown".
            val maker = forgeCreator(creatorCharId(cards)).orEmpty().ifBlank { "Unknown" }
            if (intensity.isNotEmpty()) sb.append(intensity).append(' ')
            // Output order is intensity, maker, element suffix, then a space before the caller
            // appends the base name.
            sb.append(maker).append(element).append(' ')
        }

        private fun appendCreateAffixes(
            sb: StringBuilder,
            cards: IntArray,
            forgeMsg: (Int, String) -> String,
            forgeCreator: (Int) -> String?,
        ) {
            // Created items carry no intensity or element; only the maker and msg 450 are added.
            val cid = creatorCharId(cards)
            val maker = forgeCreator(cid).orEmpty()
            if (maker.isNotBlank()) {
                sb.append(maker).append(forgeMsg(450, "")).append(' ')
            } else {
                // Without a name, creator id 999998 reads "Costume" and any other id "Unknown".
                val who = if (cid == RESERVED_COSTUME_CHAR_ID) "Costume" else "Unknown"
                sb.append(who).append(forgeMsg(450, "")).append(' ')
            }
        }

        internal fun parseStringField(body: String, key: String): String? {
            val re = Regex("$key")
            val m = re.find(body) ?: return null
            // Escaped quotes and backslashes in the captured text are unescaped; blank results
            // count as absent, so callers move on to their fallbacks.
            val raw = m.groupValues[1]
                .replace("\\\"", "\"")
                .replace("\\\\", "\\")
            return raw.takeIf { it.isNotBlank() }
        }

        internal fun parseIntField(body: String, key: String): Int? {
            val re = Regex("$key")
            // Null when the key is missing or the captured text is not an integer.
            return re.find(body)?.groupValues?.get(1)?.toIntOrNull()
        }

        internal fun parseStringListField(body: String, key: String): List<String> {
            // DOT_MATCHES_ALL lets the matched block span several lines of a multi-line list.
            val block = Regex("$key", RegexOption.DOT_MATCHES_ALL).find(body) ?: return emptyList()
            // A quoted literal may contain backslash escapes, so an escaped quote does not end the
            // string.
            val strRe = Regex(""""((?:\\.|[^"\\])*)"""")
            return strRe.findAll(block.groupValues[1])
                .map {
                    it.groupValues[1]
                        .replace("\\\"", "\"")
                        .replace("\\\\", "\\")
                }
                .filter { it.isNotBlank() }
                .toList()
        }

        /** cards[0] markers. */
        private const val CARD0_FORGE = 0x00FF
        // Together with 0xFF00 these form SPECIAL_CARD1, the card0 values that formatItemName
        // never looks up as card ids.
        private const val CARD0_CREATE = 0x00FE
        /** cards[0] values that are not card ids. */
        private val SPECIAL_CARD1 = setOf(CARD0_FORGE, CARD0_CREATE, 0xFF00)

        /** msgstringtable ids for forge affix suffixes and intensities. */
        private val FORGE_MSG_IDS = intArrayOf(450, 451, 452, 453, 454, 459, 460, 461)
        // Used when msgstringtable gives no entry for an id; forgeMsgOrDefault prefers loaded
        // strings, then these, then the caller's fallback.
        private val DEFAULT_FORGE_MSGS = mapOf(
            450 to "", 451 to "'s Fire", 452 to "", 453 to "'s Wind", 454 to "'s Earth",
            459 to "Very Strong", 460 to "Very Very Strong", 461 to "Very Very Very Strong",
        )

        // Indexed by card count minus one; a single card adds no multiplier.
        private val CARD_MULT = arrayOf("", "Double ", "Triple ", "Quadruple ")
    }
}
