/*
 * Loads six navigation tables once, parses them into in-memory lists and maps, and answers lookup
 * and search queries from them. Every public query first calls ensureLoaded, which reads each
 * table from the data store or from assets, decodes the bytes, and parses the rows with
 * NavigationLuaParser. The parsed collections are replaced as whole references under a lock, so
 * readers without the lock see either the empty defaults or complete results. The distance table
 * is re-keyed onto link warp ids before it is stored, so getLinkDistances and the links use the
 * same ids.
 */
package net.telvetra.client.data

import android.content.Context
import android.util.Log
import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicBoolean
import net.telvetra.client.Config
import net.telvetra.client.data.master.MasterApiClient

/**
 * Parsed `navi_*.lub` tables, read from the data store (`luafiles514/lua files/navigation/`)
 * with asset fallbacks (same path, then `navigation/`).
 */
class NavigationRepository(
    private val context: Context,
    private val dataStore: RemoteDataStore,
) {
    enum class SearchType { ALL, MAP, NPC, MOB }

    /**
     * Set once loading finishes or is skipped, and also after a failure. It stays false only while
     * loading waits for the master client, so later calls try again.
     */
    private val loaded = AtomicBoolean(false)

    /**
     * Each table is held in a volatile field that is only ever assigned a whole new collection, so
     * lock-free readers never see a half-built table.
     */
    @Volatile private var npcs: List<NaviSearchResult> = emptyList()
    @Volatile private var mobs: List<NaviSearchResult> = emptyList()
    @Volatile private var links: List<NaviLink> = emptyList()
    /**
     * Keyed by source warp id after rematchDistancesToLinks, not by the gids written in the file.
     */
    @Volatile private var linkDistances: Map<Long, List<NaviDistPeer>> = emptyMap()
    @Volatile private var npcEntrances: Map<Long, List<NaviNpcEntrance>> = emptyMap()
    /**
     * Keyed by normalizeMap output, so lookups must normalize the name they are given.
     */
    @Volatile private var maps: Map<String, NaviMapInfo> = emptyMap()

    /**
     * Uses a double-checked lock: the first check skips the lock once loaded, and the second stops
     * a thread that waited on the lock from loading again.
     */
    fun ensureLoaded() {
        if (loaded.get()) return
        synchronized(this) {
            if (loaded.get()) return
            if (!Config.usesNavigationTables) {
                // Returning without setting loaded keeps this path open, so the next call checks
                // again once MasterApiClient.active is set.
                if (!Config.TENANT_NAVIGATION_TABLES && MasterApiClient.active == null) {
                    Log.d(TAG, "navi deferred until master (tenant=${Config.TENANT_SLUG})")
                    return
                }
                loaded.set(true)
                Log.i(TAG, "navi skipped (tenant=${Config.TENANT_SLUG})")
                return
            }
            try {
                val npcText = readNaviText(NPC_FILE)
                npcs = parseNpcs(npcText.orEmpty())
                val mobText = readNaviText(MOB_FILE)
                mobs = parseMobs(mobText.orEmpty())
                val linkText = readNaviText(LINK_FILE)
                links = parseLinks(linkText.orEmpty())
                // The distance text is read once and passed to both the distance parser and the
                // gid-coordinate parser, because rematching needs both results.
                val distText = readNaviText(LINK_DISTANCE_FILE).orEmpty()
                val byGid = NavigationLuaParser.parseNaviDistance(distText)
                val gidCoords = NavigationLuaParser.parseNaviDistanceGidCoords(distText)
                // Must run after links is assigned, since the remapping resolves gids against
                // these links.
                linkDistances = rematchDistancesToLinks(links, byGid, gidCoords)
                val npcDistText = readNaviText(NPC_DISTANCE_FILE)
                npcEntrances = NavigationLuaParser.parseNaviNpcDistance(npcDistText.orEmpty())
                val mapText = readNaviText(MAP_FILE)
                maps = parseMaps(mapText.orEmpty())
                loaded.set(true)
                Log.i(
                    TAG,
                    "navi loaded npcs=${npcs.size} mobs=${mobs.size} links=${links.size} " +
                        "linkDist=${linkDistances.size} npcDist=${npcEntrances.size} maps=${maps.size} " +
                        "tenant=${Config.TENANT_SLUG}",
                )
                if (npcs.isEmpty()) Log.w(TAG, "Navi_Npc parsed 0 rows — NPC search will be empty")
                if (links.isEmpty()) Log.w(TAG, "Navi_Link parsed 0 rows — cross-map route will fail")
                if (linkDistances.isEmpty()) Log.w(TAG, "Navi_Distance parsed 0 rows — routing falls back to hop count")
                if (npcEntrances.isEmpty()) Log.w(TAG, "Navi_NpcDistance parsed 0 rows — indoor door pick uses nearest landing")
            } catch (t: Throwable) {
                Log.w(TAG, "navi load failed", t)
                loaded.set(true)
            }
        }
    }

    /**
     * Clears all tables under the lock, then reloads outside it. A concurrent reader may briefly
     * see empty tables.
     */
    fun forceReload() {
        synchronized(this) {
            loaded.set(false)
            npcs = emptyList()
            mobs = emptyList()
            links = emptyList()
            linkDistances = emptyMap()
            npcEntrances = emptyMap()
            maps = emptyMap()
        }
        ensureLoaded()
    }

    fun getLinks(): List<NaviLink> {
        ensureLoaded()
        return links
    }

    /** Warp-source cells on [mapName] from `Navi_Link`. */
    fun portalCellsOnMap(mapName: String): Set<Pair<Int, Int>> {
        ensureLoaded()
        // Links store normalized source maps, so the query name goes through the same
        // normalization before comparing.
        val key = normalizeMap(mapName)
        if (key.isEmpty()) return emptySet()
        val out = HashSet<Pair<Int, Int>>()
        for (link in links) {
            if (normalizeMap(link.srcMap) != key) continue
            // Only cells with both coordinates positive are kept, which drops rows that have zero
            // or negative positions.
            if (link.srcX > 0 && link.srcY > 0) {
                out.add(link.srcX to link.srcY)
            }
        }
        return out
    }

    fun getLinkDistances(): Map<Long, List<NaviDistPeer>> {
        ensureLoaded()
        return linkDistances
    }

    /** Warp ids listed as entrances for [npcId] in `Navi_NpcDistance`. */
    fun preferredWarpsForNpc(npcId: Long): Set<Long> {
        ensureLoaded()
        // Non-positive ids and NPCs with no entrance rows give an empty set. Duplicate warp ids
        // collapse in the set.
        if (npcId <= 0L) return emptySet()
        val rows = npcEntrances[npcId] ?: return emptySet()
        if (rows.isEmpty()) return emptySet()
        return HashSet<Long>().apply { rows.forEach { add(it.warpId) } }
    }

    fun mapInfo(mapName: String): NaviMapInfo? {
        ensureLoaded()
        return maps[normalizeMap(mapName)]
    }

    fun findMob(mobId: Int, mapName: String? = null): NaviSearchResult? {
        ensureLoaded()
        if (mobId <= 0) return null
        // A null or blank map name gives an empty key, which turns off the map filter. The first
        // mob matching by id or class id on any map is then returned.
        val key = mapName?.let { normalizeMap(it) }.orEmpty()
        return mobs.firstOrNull { navi ->
            (navi.id.toInt() == mobId || navi.classId == mobId) &&
                (key.isEmpty() || navi.mapName == key)
        }
    }

    /**
     * Falls back to 100×100 for unknown maps, giving (50, 50). The floor of 2 keeps each half at 1
     * or more, so a 1×1 map yields (1, 1).
     */
    fun mapCenter(mapName: String): Pair<Int, Int> {
        val info = mapInfo(mapName)
        val w = (info?.width ?: 100).coerceAtLeast(2)
        val h = (info?.height ?: 100).coerceAtLeast(2)
        return (w / 2) to (h / 2)
    }

    fun search(
        query: String,
        type: SearchType = SearchType.ALL,
        limit: Int = 80,
    ): List<NaviSearchResult> {
        ensureLoaded()
        val q = query.trim().lowercase()
        // Queries shorter than two characters after trimming return nothing. This stops one-letter
        // searches from matching most rows.
        if (q.length < 2) return emptyList()

        val out = ArrayList<NaviSearchResult>()
        if (type == SearchType.ALL || type == SearchType.MAP) {
            maps.values.forEach { m ->
                if (m.mapName.contains(q) || m.displayName.lowercase().contains(q)) {
                    // Map hits are built on the fly. Their id is the map name's hash masked to 31
                    // bits, so it is never negative. The shown name adds the raw map name only
                    // when it differs from the display name.
                    out.add(
                        NaviSearchResult(
                            type = NaviSearchResult.Type.MAP,
                            id = m.mapName.hashCode().toLong() and 0x7FFFFFFFL,
                            classId = 0,
                            name = if (m.displayName.equals(m.mapName, true)) {
                                m.mapName
                            } else {
                                "${m.displayName} (${m.mapName})"
                            },
                            mapName = m.mapName,
                            x = null,
                            y = null,
                        ),
                    )
                }
            }
        }
        if (type == SearchType.ALL || type == SearchType.NPC) {
            for (npc in npcs) {
                // Stored map names are already lowercase from normalizeMap, so only the NPC name
                // needs lowercasing before the substring test.
                if (npc.name.lowercase().contains(q) || npc.mapName.contains(q)) {
                    out.add(npc)
                }
            }
        }
        if (type == SearchType.ALL || type == SearchType.MOB) {
            for (mob in mobs) {
                if (mob.name.lowercase().contains(q) || mob.mapName.contains(q)) {
                    out.add(mob)
                }
            }
        }
        // Results are grouped as maps, then NPCs, then mobs, and each group is sorted
        // case-insensitively by name.
        out.sortWith(
            compareBy(
                { when (it.type) {
                    NaviSearchResult.Type.MAP -> 0
                    NaviSearchResult.Type.NPC -> 1
                    NaviSearchResult.Type.MOB -> 2
                } },
                { it.name.lowercase() },
            ),
        )
        // The limit is applied after sorting, so the first limit entries in that order are kept.
        // subList returns a view of out.
        return if (out.size > limit) out.subList(0, limit) else out
    }

    /**
     * Tries three sources in order: the data store file, the asset at the same client path, then
     * the asset under the legacy navigation folder. It returns null when none can be read.
     */
    private fun readNaviText(fileName: String): String? {
        val path = "$NAVI_CLIENT_DIR/$fileName"
        // ensureFile may fetch or locate the file. A null result moves on to the asset fallbacks.
        dataStore.ensureFile(path)?.let { return decodeBytes(it.readBytes()) }
        readAssetBytes(path)?.let { return decodeBytes(it) }
        readAssetBytes("$NAVI_ASSET_LEGACY_DIR/$fileName")?.let { return decodeBytes(it) }
        Log.w(TAG, "missing navi table $fileName (CDN/GRF + assets)")
        return null
    }

    /**
     * Any failure to open or read the asset, including a missing file, becomes null.
     */
    private fun readAssetBytes(assetPath: String): ByteArray? =
        runCatching { context.assets.open(assetPath).use { it.readBytes() } }.getOrNull()

    /**
     * Decodes as UTF-8 first and uses the MS949 charset only when that gives replacement
     * characters and the bytes include values at or above 0x80. If MS949 decoding throws, the
     * UTF-8 text is kept.
     */
    private fun decodeBytes(bytes: ByteArray): String {
        val utf8 = String(bytes, Charsets.UTF_8)
        if (!utf8.contains('\uFFFD')) return utf8
        // Without high bytes the data is plain ASCII, so a replacement character cannot come from
        // a wrong charset and MS949 would change nothing.
        val hasHighByte = bytes.any { (it.toInt() and 0x80) != 0 }
        if (!hasHighByte) return utf8
        return runCatching { String(bytes, CHARSET_949) }.getOrDefault(utf8)
    }

    /**
     * Columns used: 0 map, 1 id, 3 class id, 4 name, 6 x, 7 y. Rows whose name is blank after
     * trimming are skipped.
     */
    private fun parseNpcs(text: String): List<NaviSearchResult> {
        if (text.isEmpty()) return emptyList()
        val out = ArrayList<NaviSearchResult>()
        for (row in NavigationLuaParser.parseFlatRows(text, "Navi_Npc")) {
            // At least eight columns are needed because index 7 holds the y coordinate.
            if (row.size < 8) continue
            val name = NavigationLuaParser.asString(row[4]).trim()
            if (name.isBlank()) continue
            out.add(
                NaviSearchResult(
                    type = NaviSearchResult.Type.NPC,
                    id = NavigationLuaParser.asLong(row[1]),
                    classId = NavigationLuaParser.asInt(row[3]),
                    name = name,
                    mapName = normalizeMap(NavigationLuaParser.asString(row[0])),
                    x = NavigationLuaParser.asInt(row[6]),
                    y = NavigationLuaParser.asInt(row[7]),
                ),
            )
        }
        return out
    }

    /**
     * Keeps the first row for each map, class and name combination, so repeated spawn rows give
     * one result. Columns used: 0 map, 3 class, 4 name.
     */
    private fun parseMobs(text: String): List<NaviSearchResult> {
        if (text.isEmpty()) return emptyList()
        val seen = HashSet<String>()
        val out = ArrayList<NaviSearchResult>()
        for (row in NavigationLuaParser.parseFlatRows(text, "Navi_Mob")) {
            if (row.size < 5) continue
            val name = NavigationLuaParser.asString(row[4])
            if (name.isBlank()) continue
            val map = normalizeMap(NavigationLuaParser.asString(row[0]))
            val claz = NavigationLuaParser.asLong(row[3])
            val key = "$map|$claz|$name"
            if (!seen.add(key)) continue
            // The class value becomes the id, and its low 16 bits become classId. For example,
            // 70000 gives a classId of 4464, while values below 65536 stay the same.
            out.add(
                NaviSearchResult(
                    type = NaviSearchResult.Type.MOB,
                    id = claz,
                    classId = claz.toInt() and 0xFFFF,
                    name = name,
                    mapName = map,
                    x = null,
                    y = null,
                ),
            )
        }
        return out
    }

    /**
     * Needs 11 columns because the destination y is at index 10. Rows with an empty source or
     * destination map after normalizing are dropped.
     */
    private fun parseLinks(text: String): List<NaviLink> {
        if (text.isEmpty()) return emptyList()
        val out = ArrayList<NaviLink>()
        for (row in NavigationLuaParser.parseFlatRows(text, "Navi_Link")) {
            if (row.size < 11) continue
            val srcMap = normalizeMap(NavigationLuaParser.asString(row[0]))
            val dstMap = normalizeMap(NavigationLuaParser.asString(row[8]))
            if (srcMap.isEmpty() || dstMap.isEmpty()) continue
            out.add(
                NaviLink(
                    srcMap = srcMap,
                    warpId = NavigationLuaParser.asLong(row[1]),
                    warpType = NavigationLuaParser.asInt(row[2]),
                    name = NavigationLuaParser.asString(row[4]),
                    srcX = NavigationLuaParser.asInt(row[6]),
                    srcY = NavigationLuaParser.asInt(row[7]),
                    destMap = dstMap,
                    destX = NavigationLuaParser.asInt(row[9]),
                    destY = NavigationLuaParser.asInt(row[10]),
                ),
            )
        }
        return out
    }

    /**
     * Later rows with the same normalized key overwrite earlier ones. A blank display name falls
     * back to the key, and sizes are raised to at least 1.
     */
    private fun parseMaps(text: String): Map<String, NaviMapInfo> {
        if (text.isEmpty()) return emptyMap()
        val out = HashMap<String, NaviMapInfo>()
        for (row in NavigationLuaParser.parseFlatRows(text, "Navi_Map")) {
            if (row.size < 5) continue
            val key = normalizeMap(NavigationLuaParser.asString(row[0]))
            if (key.isEmpty()) continue
            val display = NavigationLuaParser.asString(row[1]).trim().ifBlank { key }
            out[key] = NaviMapInfo(
                mapName = key,
                displayName = display,
                width = NavigationLuaParser.asInt(row[3]).coerceAtLeast(1),
                height = NavigationLuaParser.asInt(row[4]).coerceAtLeast(1),
            )
        }
        return out
    }

    companion object {
        private const val TAG = "NavigationRepo"
        private const val NPC_FILE = "navi_npc_krpri.lub"
        private const val MOB_FILE = "navi_mob_krpri.lub"
        private const val MAP_FILE = "navi_map_krpri.lub"
        private const val LINK_FILE = "navi_link_krpri.lub"
        private const val LINK_DISTANCE_FILE = "navi_linkdistance_krpri.lub"
        private const val NPC_DISTANCE_FILE = "navi_npcdistance_krpri.lub"
        private const val NAVI_CLIENT_DIR = "luafiles514/lua files/navigation"
        private const val NAVI_ASSET_LEGACY_DIR = "navigation"
        private val CHARSET_949: Charset = Charset.forName("MS949")

        /**
         * Strips the last extension, cuts at the first NUL, trims, lowercases, and removes a
         * trailing underscore plus a letter from a to d. For example, "Town_c.gat" becomes "town".
         * A name with no dot keeps its full text.
         */
        fun normalizeMap(mapName: String): String =
            mapName.substringBeforeLast('.')
                .substringBefore('\u0000')
                .trim()
                .lowercase()
                .replace(Regex("_[a-d]$"), "")

        /**
         * Distance rows are keyed by gids that may differ from the link `warpId`s. Each gid is
         * remapped via its `(map, x, y)` source cell, falling back to the gid itself when it is a
         * known warp id; rows and peers that resolve to no link are dropped.
         */
        internal fun rematchDistancesToLinks(
            links: List<NaviLink>,
            distances: Map<Long, List<NaviDistPeer>>,
            gidCoords: Map<Long, Triple<String, Int, Int>>,
        ): Map<Long, List<NaviDistPeer>> {
            if (distances.isEmpty()) return distances
            // byWarpId keeps the last link for each warp id, while byCell keeps the first link for
            // each source cell through putIfAbsent.
            val byWarpId = HashMap<Long, NaviLink>(links.size)
            val byCell = HashMap<String, Long>(links.size)
            for (link in links) {
                byWarpId[link.warpId] = link
                val key = "${link.srcMap}|${link.srcX}|${link.srcY}"
                byCell.putIfAbsent(key, link.warpId)
            }
            // Source-cell coordinates take priority over a bare gid match. For example, gid 900 at
            // (field, 10, 20) resolves to the warp id of the link at that cell even if 900 is
            // itself a warp id.
            fun warpForGid(gid: Long): Long? {
                val coords = gidCoords[gid]
                if (coords != null) {
                    val map = normalizeMap(coords.first)
                    byCell["$map|${coords.second}|${coords.third}"]?.let { return it }
                }
                if (byWarpId.containsKey(gid)) return gid
                return null
            }
            val normalized = HashMap<Long, MutableList<NaviDistPeer>>()
            for ((rawGid, peers) in distances) {
                // Distance rows whose gid resolves to no link are skipped along with all their
                // peers.
                val fromId = warpForGid(rawGid) ?: continue
                // Several raw gids can resolve to the same warp id. Their peers are then merged
                // into one bucket, and duplicates are kept.
                val bucket = normalized.getOrPut(fromId) { ArrayList() }
                for (peer in peers) {
                    // Peers that resolve to no link are dropped, while their kind and cost are
                    // carried over unchanged.
                    val toId = warpForGid(peer.toWarpId) ?: continue
                    bucket.add(NaviDistPeer(peer.kind, toId, peer.cost))
                }
            }
            return normalized
        }
    }
}
