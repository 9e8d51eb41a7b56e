package net.telvetra.client.net

/** Pure model of the player-character right-click context menu for capability-gated rows. */
object PcContextMenu {

    enum class Action {
        CHECK_EQUIP,
        TRADE,
        GUILD_INVITE,
        GUILD_ALLIANCE,
        GUILD_ANTAGONIST,
        OPEN_CHAT,
        ADD_FRIEND,
        PARTY_INVITE,
        FOLLOW,
        REJECT_WHISPER,
        ALLOW_WHISPER,
    }

    data class Target(val aid: Long, val name: String, val guildId: Long = 0L)

    data class Item(
        val action: Action,
        val msgId: Int,
        val fallback: String,
        val newGroup: Boolean = false, // starts a new group in the menu
    )

    fun items(
        social: SocialSession,
        target: Target,
        alreadyFriend: Boolean = social.isFriend(target.name),
        supportsViewEquip: Boolean = ProtocolCodec.supportsViewEquip,
        followTargetId: Long = 0L,
    ): List<Item> {
        /**
         * Capacity is only a hint: with every condition met the list holds ten rows.
         */
        val list = ArrayList<Item>(8)
        if (supportsViewEquip) {
            list += Item(Action.CHECK_EQUIP, 1360, "Check %s's Equipment Info")
        }
        /**
         * A follow target of 0 means nothing is followed, so a target whose aid is 0 never shows
         * "Stop following".
         */
        val followingThis = followTargetId == target.aid && followTargetId != 0L
        list += Item(Action.FOLLOW, -1, if (followingThis) "Stop following %s" else "Follow %s", newGroup = true)
        list += Item(Action.TRADE, 87, "Request a deal with %s")
        if (social.canInviteGuild(target.guildId)) {
            list += Item(Action.GUILD_INVITE, 382, "Send (%s) a Guild invitation")
        }
        if (social.canGuildRelation(target.guildId)) {
            list += Item(Action.GUILD_ALLIANCE, 399, "Set this guild as an Alliance", newGroup = true)
            list += Item(Action.GUILD_ANTAGONIST, 403, "Set this guild as an Antagonist")
        }
        list += Item(Action.OPEN_CHAT, 360, "Open 1:1 Chat", newGroup = true)
        if (!alreadyFriend) {
            list += Item(Action.ADD_FRIEND, 358, "Register as a Friend", newGroup = true)
        }
        if (social.hasParty && social.isPartyLeader) {
            list += Item(Action.PARTY_INVITE, 88, "Ask %s to join your party", newGroup = true)
        }
        /**
         * Exactly one of the two whisper rows is always added, chosen by the current ignore state.
         */
        if (social.isWhisperIgnored(target.name)) {
            list += Item(Action.ALLOW_WHISPER, 316, "Allow Whispering", newGroup = true)
        } else {
            list += Item(Action.REJECT_WHISPER, 315, "Reject Whispering", newGroup = true)
        }
        return list
    }

    /** A placeholder name is empty or only "?". */
    fun isPlaceholderName(name: String): Boolean {
        val n = name.trim()
        // Names are trimmed first, so blank or whitespace-padded "??" names also count as
        // placeholders.
        return n.isEmpty() || n.all { it == '?' }
    }

    /** Drops any '#' suffix from the name and renders placeholders as ???. */
    fun resolveDisplayName(name: String): String {
        // "Bob#1234" gives "Bob", while "#1234" and " ? " both give "???".
        val clean = name.substringBefore('#').trim()
        return if (isPlaceholderName(clean)) "???" else clean
    }

    /** Build a context-menu label from the client's msgstring template.
     *  Replaces both "(????)" and bare "????" forms with [name], then any "%s"s. */
    fun formatLabel(template: String, name: String): String {
        val displayName = resolveDisplayName(name)
        // "(????)" must be replaced before "????". Otherwise "Send (????) an invite" would become
        // "Send (Bob) an invite" instead of "Send Bob an invite".
        var s = template.replace("(????)", displayName)
        s = s.replace("????", displayName)
        // replace any remaining %s with name — covers templates that use %s directly
        s = s.replace("%s", displayName)
        return s
    }

    /** Uses [fallback] when it has a name placeholder but [tableValue] has none; otherwise [tableValue]. */
    fun resolveTemplate(tableValue: String, fallback: String): String {
        // When the fallback takes no name, the table value is used even if it has no placeholder.
        if (!fallback.contains("%s") && !fallback.contains("????")) return tableValue
        return if (tableValue.contains("%s") || tableValue.contains("????") || tableValue.contains("(????)")) {
            tableValue
        } else {
            fallback
        }
    }
}
