package net.telvetra.client.chat

import net.telvetra.client.data.MapNameTable
import net.telvetra.client.sprite.Emotions

/**
 * Client-side "/command" chat commands.
 *
 * A "/..." line typed into chat is intercepted locally and never sent to the
 * server as chat. Known client commands are handled here against a [Host];
 * known commands without an implementation print [UNSUPPORTED_MSG], unknown
 * ones fall back to emotion commands and finally to "Invalid Command".
 */
class ProcessCommand(private val host: Host) {

    /** Bridge to the rest of the client. */
    interface Host {
        /** Append a message line to the chat log. */
        fun addText(text: String, type: Int)
        /** Message table line by index, or [fallback] when it is missing. */
        fun msg(index: Int, fallback: String): String

        // Chat / social
        fun leaveChatRoom()
        fun toggleBgm(): Boolean
        fun toggleSound(): Boolean
        fun toggleFpsOverlay(): Boolean
        fun reportFps(): String
        fun isSitting(): Boolean
        fun requestSitStand(stand: Boolean)
        fun setBgmVolume(level: Int)
        fun setSoundVolume(level: Int)
        fun requestWho()
        fun requestEmotion(type: Int)
        fun showGuild()
        fun inviteParty(name: String)
        fun hasParty(): Boolean
        fun confirmLeaveParty()
        fun createParty(name: String)
        fun showChatCreate()         // open the create-room dialog (/chat)
        fun guildName(): String      // own guild name ("" if none)
        fun createGuild(name: String)
        fun breakGuild(name: String)
        fun requestMemo()

        // Scene
        fun mapNames(): Map<String, String>
        fun currentMap(): String
        fun cellX(): Float
        fun cellY(): Float
        /** Toggle the lightmap; returns the new enabled state. */
        fun toggleLightmap(): Boolean
        /** Toggle minimap visibility; returns the new enabled state. */
        fun toggleMinimap(): Boolean
        /** Set MSAA samples (0/2/4) for the next map enter; returns the value applied. */
        fun setMsaa(samples: Int): Int
        fun msaaSamples(): Int
        /** Apply an effect preset; returns the label applied. */
        fun setEffectMode(mode: String): String
        /** Current effect preset label. */
        fun effectMode(): String

        /** Start navigation to [map] at cell ([x], [y]). */
        fun applyNavi(map: String, x: Int, y: Int)
    }

    /**
     * @return false if [raw] is not a "/" command; otherwise the line is
     * consumed and true is returned.
     */
    fun process(raw: String): Boolean {
        // Example: "  /V  64 x" gives name "v" and args "64 x"; a command with no space gets empty
        // args.
        val text = raw.trim()
        if (!text.startsWith("/")) return false
        val body = text.substring(1).trim()
        val name = body.substringBefore(' ').lowercase()
        val args = body.substringAfter(' ', "").trim()
        // Aliases are resolved only for dispatch; name keeps what was typed, for the emotion
        // lookup below.
        val canonical = ALIASES[name] ?: name

        when (canonical) {
            // --- chat / social ---
            "q" -> host.leaveChatRoom()
            "music" -> {
                val now = host.toggleBgm()
                host.addText(host.msg(if (now) 32 else 33, if (now) "BGM On" else "BGM Off"),
                    128)
            }
            "sound" -> {
                // on → 28 / off → 29
                val now = host.toggleSound()
                host.addText(host.msg(if (now) 28 else 29,
                    if (now) "Sound Effects On" else "Sound Effects Off"),
                    128)
            }
            "fps" -> {
                val now = host.toggleFpsOverlay()
                host.addText(if (now) host.reportFps() else "FPS Off", 128)
            }
            "sit", "stand" -> host.requestSitStand(host.isSitting())
            "bgm" -> {
                val now = host.toggleBgm()
                host.addText(host.msg(if (now) 32 else 33, if (now) "BGM On" else "BGM Off"),
                    128)
            }
            "v" -> {
                // Out-of-range numbers are clamped, so "/v 200" sets 127 and "/v -5" sets 0; a
                // missing or non-numeric level prints the usage line instead.
                val level = parseVolume(args)
                if (level != null) host.setSoundVolume(level)
                else host.addText(host.msg(41,
                    "/v (0~127): Controls the volume of the Sound Effects"),
                    128)
            }
            "bv" -> {
                val level = parseVolume(args)
                if (level != null) host.setBgmVolume(level)
                else host.addText(host.msg(42,
                    "/bv (0~127): Controls the volume of the BGM"),
                    128)
            }
            "who" -> host.requestWho()
            "commands" -> dumpHelp()
            "help" -> dumpHelp()
            "invite" -> args.removeSurrounding("\"").takeIf { it.isNotEmpty() }
                ?.let { host.inviteParty(it) }
            "leave" -> {
                // Without a party the command does nothing and prints nothing.
                if (host.hasParty()) {
                    host.confirmLeaveParty()
                }
            }
            "organize" -> args.removeSurrounding("\"").takeIf { it.isNotEmpty() }
                ?.let { host.createParty(it) }
            "memo" -> host.requestMemo()
            "chat" -> host.showChatCreate()

            // --- scene ---
            "where" -> host.addText(formatWhere(), 128)
            "lightmap" -> {
                val now = host.toggleLightmap()
                host.addText(if (now) "Lightmap On" else "Lightmap Off", 128)
            }
            "minimap" -> {
                val now = host.toggleMinimap()
                host.addText(if (now) "Mini-Map On" else "Mini-Map Off", 128)
            }
            "msaa" -> {
                // Values other than 0, 2 and 4 leave the setting untouched and only print the
                // current one.
                val requested = args.trim().substringBefore(' ').toIntOrNull()
                if (requested != null && requested in setOf(0, 2, 4)) {
                    val applied = host.setMsaa(requested)
                    host.addText("MSAA $applied (applies next map enter)", 128)
                } else {
                    host.addText("MSAA ${host.msaaSamples()} — /msaa 0|2|4 (applies next map enter)",
                        128)
                }
            }
            // "on" and "full" both select the full preset.
            "effect" -> {
                // Only the first word counts, case-insensitively; a bare /effect reports the
                // current preset without changing it.
                val requested = args.trim().substringBefore(' ').lowercase()
                when (requested) {
                    "off" ->
                        host.addText("Effect ${host.setEffectMode("off")}", 128)
                    "on", "full" ->
                        host.addText("Effect ${host.setEffectMode("full")}", 128)
                    "status", "" ->
                        host.addText("Effect ${host.effectMode()}", 128)
                    else ->
                        host.addText("Effect ${host.effectMode()} — /effect on|off", 128)
                }
            }
            // /mineffect switches between the min preset (on/1/no argument)
            // and the full preset (off/0).
            "mineffect" -> {
                val requested = args.trim().substringBefore(' ').lowercase()
                when (requested) {
                    "", "on", "1" ->
                        host.addText("Effect ${host.setEffectMode("min")}", 128)
                    "off", "0" ->
                        host.addText("Effect ${host.setEffectMode("full")}", 128)
                    else ->
                        host.addText("MinEffect — /mineffect on|off", 128)
                }
            }
            // "/navi <mapname> [x/y]"
            "navi", "navigation" -> navigate(args)

            // --- guild ---
            "guild" -> {
                // Quotes are stripped only when both ends have one, so a quoted "My Guild" becomes
                // My Guild, while a lone leading quote stays.
                val target = args.removeSurrounding("\"")
                if (target.isEmpty()) host.showGuild()   // bare /guild = guild window
                else host.createGuild(target)
            }
            "breakguild" -> {
                // With no argument the player's own guild is used; with no guild either, nothing
                // is sent.
                val target = args.removeSurrounding("\"").ifEmpty { host.guildName() }
                if (target.isNotEmpty()) host.breakGuild(target)
            }

            else -> if (canonical in UNSUPPORTED) {
                // Checked against the canonical name, so aliases such as nc and wi land here.
                host.addText(UNSUPPORTED_MSG, 128)
            } else {
                // Emotion commands are looked up by the typed name, not the alias.
                val emotion = Emotions.commandId(name)
                if (emotion != null) {
                    host.requestEmotion(emotion)
                } else {
                    host.addText(host.msg(95, "Invalid Command"), 64)
                }
            }
        }
        // Every slash line is consumed, valid or not, so none of them reaches the server as chat.
        return true
    }

    private fun navigate(args: String) {
        // Missing or malformed coordinates are sent as 0; no match sends nothing.
        val m = NAVI_ARGS.matchEntire(args) ?: return
        // Example: "prontera 150/180" sends (prontera, 150, 180); "prontera" alone sends
        // (prontera, 0, 0); "prontera 150" matches nothing and sends nothing. Digit runs too large
        // for Int also become 0.
        host.applyNavi(
            m.groupValues[1],
            m.groupValues[2].toIntOrNull() ?: 0,
            m.groupValues[3].toIntOrNull() ?: 0,
        )
    }

    /**
     * Cells are floored rather than truncated, so 12.7 gives 12 and -0.5 gives -1 instead of 0.
     */
    private fun formatWhere(): String {
        val map = host.currentMap()
        // Cell under the player's feet.
        return formatWhere(
            MapNameTable.display(host.mapNames(), map),
            map,
            kotlin.math.floor(host.cellX()).toInt(),
            kotlin.math.floor(host.cellY()).toInt(),
        )
    }

    /** Prints the command help list, one line per message id. */
    private fun dumpHelp() {
        // Lines print in HELP_MSG_IDS order; an id without a fallback entry is skipped, even if
        // the message table has that line.
        HELP_MSG_IDS.forEach { id -> HELP_FALLBACKS[id]?.let { fallback ->
            host.addText(host.msg(id, fallback), 128)
        } }
    }

    companion object {
        /** The text printed for a known but unsupported command. */
        const val UNSUPPORTED_MSG = "Not supported yet"

        /** Command name (leading "/" optional) with aliases resolved. */
        fun canonical(cmd: String): String {
            // Same parsing as process: "/W foo" and "who" both give "who".
            val body = cmd.trim().removePrefix("/").lowercase()
            val name = body.substringBefore(' ')
            return ALIASES[name] ?: name
        }

        /**
         * Keys must be lowercase to match the lowercased name, and each value must be a handled
         * command or listed in UNSUPPORTED, or the alias falls through to the emotion lookup.
         */
        val ALIASES = mapOf(
            "w" to "who", "player" to "who",
            "h" to "help", "cmd" to "help",
            "nc" to "noctrl", "ns" to "noshift", "wi" to "window",
        )

        /** Known commands answered with the single [UNSUPPORTED_MSG] line. */
        val UNSUPPORTED = setOf(
            "fog", "camera",
            "aura", "aura2", "showname",
            "miss",
            "noctrl",
            "noshift", "snap", "itemsnap",
            "window",
            "skillfail", "notalkmsg", "notalkmsg2",
            "loginout",
            "ex", "in", "exall", "inall",
            "hi", "doridori", "bangbang", "bingbing", "savechat",
            "pvpinfo", "blacksmith", "alchemist", "notrade", "shopping",
            "stateinfo", "skillsnap",
            "hoai", "merai", "btg", "monsterhp", "cashshop",
            "goldpc", "roulette", "quake", "battlemode", "q1", "q2", "skip",
        )

        private val HELP_MSG_IDS = listOf(23, 34, 35, 36, 37, 39, 41, 42)

        /** English fallbacks for the help lines, keyed by message id. */
        private val HELP_FALLBACKS = mapOf(
            23 to "Command List: /h | /help",
            34 to "/h or /help: Shows this Command Help List",
            35 to "/w or /who or /player : view current the number of player",
            36 to "/music: Turns BGM On or Off",
            37 to "/sound: Turns Sound Effects On or Off",
            39 to "/where: Shows your present location",
            41 to "/v (0~127): Controls the volume of the Sound Effects",
            42 to "/bv (0~127): Controls the volume of the BGM",
        )

        // "map", "map x/y", "map x / y", "map x y"
        private val NAVI_ARGS = Regex("""^(\S+)(?:\s+(\d+)\s*[/\s]\s*(\d+))?$""")

        /**
         * First-token volume argument, clamped to 0..127
         * (missing/garbage → null, trailing tokens ignored).
         */
        fun parseVolume(args: String): Int? =
            args.trim().substringBefore(' ').toIntOrNull()?.coerceIn(0, 127)

        /**
         * "/where" line: "displayName(base.gat) : x, y". The map file is cut at
         * its first '.' or NUL and ".gat" is appended unless already present.
         */
        fun formatWhere(displayName: String, mapFile: String, x: Int, y: Int): String {
            val base = mapFile.substringBefore('.').substringBefore('\u0000').trim()
                .ifEmpty { mapFile.trim() }
            // After the cut, base can only end in ".gat" on the fallback path, such as a name of
            // ".gat", which is then kept unchanged.
            val gat = if (base.endsWith(".gat", ignoreCase = true)) base else "$base.gat"
            return "$displayName($gat) : $x, $y"
        }
    }
}
