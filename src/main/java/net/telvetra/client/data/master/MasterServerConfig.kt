package net.telvetra.client.data.master

import net.telvetra.client.ServerType
import net.telvetra.client.data.ClientInfoParser
import org.json.JSONArray
import org.json.JSONObject

/**
 * One server entry from the master config JSON.
 *
 * Only `id` is required; every other field falls back to a default when
 * absent (see [parse]).
 */
data class MasterServerConfig(
    /** Shape version of the document; defaults to 1. */
    val schemaVersion: Int,

    /** Unique slug of the server. */
    val id: String,

    /** Human-readable name shown in UI; defaults to [id]. */
    val displayName: String,

    /** Application id from `application_id`; null when absent or empty. */
    val applicationId: String?,

    val subscription: Subscription,
    val protocol: Protocol,
    val endpoints: Endpoints,
    val branding: Branding,
    val connections: List<Connection>,
    /** In-game UI tunables for this server (all optional). */
    val ui: Ui = Ui(),
) {
    /** Server-defined UI options. */
    data class Ui(
        /** Character creation screen. */
        val charCreate: CharCreateMode = CharCreateMode.AUTO,
        /** Character delete option, clamped to 1..3. */
        val charDelOption: Int = 1,
        /** Character delete delay, never negative. */
        val charDelDelay: Int = 0,
    )

    /**
     * All three fields are null when the subscription object is absent or a field is empty.
     */
    data class Subscription(
        val plan: String?,

        val startsAt: String?,

        val expiresAt: String?,
    )

    /**
     * Protocol bundle the client uses to talk to this server.
     *
     * Defaults when absent: packetVer 20151029, renewal false, serverType
     * HERCULES, gepard true, clientVersion and the gepard numbers null.
     */
    data class Protocol(
        val packetVer: Int,

        /** Renewal packet set; absent means false. */
        val renewal: Boolean,

        val serverType: ServerType,

        /** Anti-cheat enabled; absent means true. */
        val gepard: Boolean,

        /** Client version; null when the key is absent. */
        val clientVersion: Int?,

        val gepardLicenseId: Long?,
        val gepardCodeVersion: Long?,
        val gepardLicenseVersion: Long?,
    )

    /**
     * URL + flag bundle for assorted in-app surfaces.
     *
     * Booleans default to false when absent; empty or absent URLs are null.
     */
    data class Endpoints(
        val dataBaseUrl: String?,
        val patchBaseUrl: String?,
        val registrationWeb: String?,

        val updateBaseUrl: String?,
        /** GRF file names in the given order; blank entries are dropped. */
        val grfFiles: List<String>,
        val patchListFile: String?,

        val fullData: Boolean,

        val googleAuth: Boolean,
        val googleAuthUrl: String?,

        val navigation: Boolean,

        /** Null when absent, empty or the literal string "null". */
        val discord: String?,

        val playerMarket: Boolean,

        val charSlotOpen: Boolean,
    )

    /** Optional branding values; empty or absent fields are null. */
    data class Branding(
        val label: String?,
        val primaryColor: String?,
        val logoUrl: String?,
        val loginBgUrl: String?,
    )

    /**
     * Built by parseConnections only after address and port have been validated.
     */
    data class Connection(
        val display: String,

        /** Host the client connects to. Required. */
        val address: String,

        /** TCP port, 1 to 65535. */
        val port: Int,

        /** Per-connection version; null when absent. */
        val version: Int?,

        val langtype: Int?,

        /** Per-connection packetver; null when absent. */
        val packetVer: Int?,

        /** Per-connection anti-cheat flag; null when absent. */
        val isGepard: Boolean?,

        /** Per-connection server type; null when absent or empty. */
        val serverType: ServerType?,

        /** Image file basenames for the loading screen. */
        val loadingImages: List<String>,
        /** Per-connection registration-web URL; the fallback is used when null. */
        val registrationWeb: String?,
    ) {
        // The fallback is used only when this connection has no registration-web URL of its own;
        // every other field is copied unchanged.
        fun toClientInfoConnection(fallbackRegistration: String?): ClientInfoParser.Connection =
            ClientInfoParser.Connection(
                display = display,
                address = address,
                port = port,
                version = version,
                langtype = langtype,
                packetVer = packetVer,
                isGepard = isGepard,
                serverType = serverType,
                loadingImages = loadingImages,
                registrationWeb = registrationWeb ?: fallbackRegistration,
            )
    }

    companion object {
        /**
         * Parses one master-config JSON document.
         *
         * Only `id` is required; a missing `id` throws. The objects
         * subscription, protocol, endpoints, branding, ui and the
         * connections array are all optional.
         *
         * Per-connection rules:
         *  - entries without an address or with a port outside 1..65535 are skipped
         *  - display defaults to address when absent
         *  - version/langtype/packetver/gepard/server_type are null-when-absent
         *  - loading_images keeps only the basename of each entry
         *  - registrationweb wins over registration_web; empty means null
         */
        fun parse(json: String): MasterServerConfig {
            val root = JSONObject(json)
            // A missing connections array yields an empty list rather than an error.
            val connectionsJson = root.optJSONArray("connections") ?: JSONArray()
            // Unlike the other sections, a missing subscription is not replaced by an empty
            // object; the safe calls below then leave every Subscription field null.
            val subJson = root.optJSONObject("subscription")
            val protoJson = root.optJSONObject("protocol") ?: JSONObject()
            val epJson = root.optJSONObject("endpoints") ?: JSONObject()
            val brandingJson = root.optJSONObject("branding") ?: JSONObject()
            val uiJson = root.optJSONObject("ui") ?: JSONObject()
            // An absent key parses as "hercules". A null result from ServerType.parse falls back
            // to HERCULES in the Protocol below.
            val serverLevelType = ServerType.parse(protoJson.optString("server_type", "hercules"))

            return MasterServerConfig(
                schemaVersion = root.optInt("schema_version", 1),
                id = root.getString("id"),
                displayName = root.optString("display_name", root.getString("id")),
                applicationId = root.optString("application_id").ifEmpty { null },
                subscription = Subscription(
                    plan = subJson?.optString("plan")?.ifEmpty { null },
                    startsAt = subJson?.optString("starts_at")?.ifEmpty { null },
                    expiresAt = subJson?.optString("expires_at")?.ifEmpty { null },
                ),
                protocol = Protocol(
                    packetVer = protoJson.optInt("packetver", 20151029),
                    renewal = protoJson.optBoolean("renewal", false),
                    serverType = serverLevelType ?: ServerType.HERCULES,
                    gepard = protoJson.optBoolean("gepard", true),
                    clientVersion = if (protoJson.has("client_version")) {
                        // has() is true even for a null or non-numeric value, and optInt then
                        // yields 0, so such a key gives 0 rather than null.
                        protoJson.optInt("client_version")
                    } else null,
                    gepardLicenseId = protoJson.optLong64("gepard_license_id"),
                    gepardCodeVersion = protoJson.optLong64("gepard_code_version"),
                    gepardLicenseVersion = protoJson.optLong64("gepard_license_version"),
                ),
                endpoints = Endpoints(
                    dataBaseUrl = epJson.optString("data_base_url").ifEmpty { null },
                    patchBaseUrl = epJson.optString("patch_base_url").ifEmpty { null },
                    registrationWeb = epJson.optString("registration_web").ifEmpty { null },
                    updateBaseUrl = epJson.optString("update_base_url").ifEmpty { null },
                    grfFiles = epJson.optJSONArray("grf_files").parseStringArray(),
                    patchListFile = epJson.optString("patch_list_file").ifEmpty { null },
                    fullData = epJson.optBoolean("full_data", false),
                    googleAuth = epJson.optBoolean("google_auth", false),
                    googleAuthUrl = epJson.optString("google_auth_url").ifEmpty { null },
                    navigation = epJson.optBoolean("navigation", false),
                    discord = epJson.optOptionalUrl("discord"),
                    playerMarket = epJson.optBoolean("player_market", false),
                    charSlotOpen = epJson.optBoolean("char_slot_open", false),
                ),
                branding = Branding(
                    label = brandingJson.optString("label").ifEmpty { null },
                    primaryColor = brandingJson.optString("primary_color").ifEmpty { null },
                    logoUrl = brandingJson.optString("logo_url").ifEmpty { null },
                    loginBgUrl = brandingJson.optString("login_bg_url").ifEmpty { null },
                ),
                connections = parseConnections(connectionsJson),
                ui = Ui(
                    charCreate = CharCreateMode.parse(uiJson.optString("char_create").ifEmpty { null }),
                    charDelOption = uiJson.optInt("char_del_option", 1).coerceIn(1, 3),
                    charDelDelay = uiJson.optInt("char_del_delay", 0).coerceAtLeast(0),
                ),
            )
        }

        /**
         * Reads an optional URL string. Returns null when the key is absent,
         * explicitly null, empty after trimming, or the literal "null" string.
         */
        private fun JSONObject.optOptionalUrl(key: String): String? {
            // The explicit null check runs before optString, so a JSON null always maps to null.
            // The case-insensitive "null" test below handles the same value when it arrives as a
            // quoted string.
            if (!has(key) || isNull(key)) return null
            val v = optString(key).trim()
            return when {
                v.isEmpty() -> null
                v.equals("null", ignoreCase = true) -> null
                else -> v
            }
        }

        /** Reads an optional long that may arrive as a JSON number
         *  or a JSON string. Returns null when the key is absent, null
         *  or not parseable. */
        private fun JSONObject.optLong64(key: String): Long? {
            // A JSON number with a fraction is truncated, so 1.9 becomes 1. A string is trimmed
            // first, so " 42 " becomes 42, while "abc" gives null instead of throwing.
            if (!has(key) || isNull(key)) return null
            return when (val v = get(key)) {
                is Number -> v.toLong()
                is String -> v.trim().toLongOrNull()
                else -> null
            }
        }

        private fun JSONArray?.parseStringArray(): List<String> {
            if (this == null) return emptyList()
            val out = ArrayList<String>(length())
            for (i in 0 until length()) {
                // Entries are trimmed, blank ones are dropped and the input order is kept, so ["
                // a.grf ", "", "b.grf"] becomes ["a.grf", "b.grf"].
                val s = optString(i).trim()
                if (s.isNotEmpty()) out += s
            }
            return out
        }

        private fun parseConnections(arr: JSONArray): List<Connection> {
            val out = ArrayList<Connection>(arr.length())
            for (i in 0 until arr.length()) {
                // Array items that are not objects are skipped, so output indexes can differ from
                // input indexes.
                val o = arr.optJSONObject(i) ?: continue
                val address = o.optString("address").trim()
                val port = o.optInt("port", 0)
                // A missing port reads as 0, which fails the range check, so the entry is skipped
                // just like one with a blank address.
                if (address.isEmpty() || port !in 1..65535) continue
                val images = ArrayList<String>()
                val imgArr = o.optJSONArray("loading_images")
                if (imgArr != null) {
                    for (j in 0 until imgArr.length()) {
                        val raw = imgArr.optString(j).trim()
                        // Strips both '/' and '\\' paths, so "img/a\\b.jpg" keeps "b.jpg". An
                        // entry ending in a separator, such as "dir/", leaves nothing and is
                        // dropped.
                        val basename = raw.substringAfterLast('/').substringAfterLast('\\')
                        if (basename.isNotEmpty()) images += basename
                    }
                }
                out += Connection(
                    display = o.optString("display", address),
                    address = address,
                    port = port,
                    version = if (o.has("version")) o.optInt("version") else null,
                    langtype = if (o.has("langtype")) o.optInt("langtype") else null,
                    packetVer = if (o.has("packetver")) o.optInt("packetver") else null,
                    isGepard = if (o.has("gepard")) o.optBoolean("gepard") else null,
                    serverType = ServerType.parse(o.optString("server_type")?.ifEmpty { null }),
                    loadingImages = images,
                    registrationWeb = o.optString("registrationweb").ifEmpty {
                        o.optString("registration_web")
                    }.ifEmpty { null },
                )
            }
            return out
        }
    }

    /**
     * In-game character-creation screen mode, parsed case-insensitively
     * from "v3" / "ep5"; anything else is [AUTO].
     */
    enum class CharCreateMode {
        /**
         * Default mode, used when char_create is absent or unknown.
         */
        AUTO,
        V3,
        EP5;

        companion object {
            /**
             * Trims and lowercases first, so " V3 " gives V3. Null or anything unrecognised gives
             * AUTO.
             */
            fun parse(raw: String?): CharCreateMode = when (raw?.trim()?.lowercase()) {
                "v3" -> V3
                "ep5" -> EP5
                else -> AUTO
            }
        }
    }
}
