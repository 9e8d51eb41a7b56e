/*
 * Holds one client session's party, guild, friend and whisper-ignore state in volatile fields and
 * concurrent maps, so packet handlers can write it while other code reads sorted snapshots. Full
 * snapshots (setParty, setGuildMembers, setFriendEntries, setGuildSkills, setGuildExpulsions)
 * clear a collection and refill it. Incremental calls patch single rows through data-class copy,
 * often carrying forward HP or position names that the incoming row leaves empty. Position names
 * are held in the rank map and copied into member rows, so ranks known before a member snapshot
 * resolve names at install time, and later rank updates push names back into members. Permission
 * checks combine hasGuild, isGuildMaster and the guildRight bits.
 */
package net.telvetra.client.net

import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the subset of social state we need to build packets and enforce policies.
 */
class SocialSession {
    /**
     * setGuildMembers looks up this id to find our own row and decide whether we are guild master.
     */
    @Volatile var accountId: Long = 0L
    @Volatile var charId: Long = 0L

    // Party state
    @Volatile var partyName: String = ""
    @Volatile var isPartyLeader: Boolean = false
    @Volatile var expShare: Int = 0
    @Volatile var itemPickup: Int = 0
    @Volatile var itemShare: Int = 0
    /**
     * Party rows keyed by account id; rows are replaced with copies, never changed in place.
     */
    private val partyMembers = ConcurrentHashMap<Long, PartyPackets.Member>()

    // Guild state
    @Volatile var myGuildId: Long = 0L
    @Volatile var isGuildMaster: Boolean = false
    @Volatile var guildName: String = ""
    @Volatile var guildMasterName: String = ""
    @Volatile var guildLevel: Int = 0
    @Volatile var guildUserNum: Int = 0
    @Volatile var guildMaxUserNum: Int = 0
    @Volatile var guildAvgLevel: Int = 0
    @Volatile var guildExp: Long = 0L
    @Volatile var guildMaxExp: Long = 0L
    @Volatile var guildPoint: Int = 0
    @Volatile var guildHonor: Int = 0
    @Volatile var guildVirtue: Int = 0
    @Volatile var guildLand: String = ""
    @Volatile var guildNoticeSubject: String = ""
    @Volatile var guildNoticeBody: String = ""
    /** Guild rights bitmask (0x01 invite, 0x10 expel). */
    @Volatile var guildRight: Int = 0
    @Volatile var guildSkillPoints: Int = 0
    @Volatile var guildEmblemVer: Int = 0
    @Volatile var hasGuild: Boolean = false
    /**
     * Guild rows keyed by account id; guildUserNum is recomputed from this map's size after every
     * add or remove.
     */
    private val guildMembers = ConcurrentHashMap<Long, GuildPackets.Member>()
    /** Position rows keyed by position id. */
    private val guildPositions = ConcurrentHashMap<Int, GuildPackets.Rank>()
    /** Guild skill rows keyed by skill id. */
    private val guildSkills = ConcurrentHashMap<Int, GuildPackets.Skill>()
    /** Expulsion list rows keyed by name. */
    private val guildExpulsions = ConcurrentHashMap<String, GuildPackets.Expulsion>()

    // Whisper ignore list (names we block receiving whispers from).
    private val whisperIgnored: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Friends list (stored in-memory)
    private val friends = ConcurrentHashMap<String, SocialPackets.FriendEntry>()

    /**
     * Installs new ids (0 when omitted) and empties party, guild, friend and ignore state,
     * including hasParty and hasGuild.
     */
    fun reset(accountId: Long = 0L, charId: Long = 0L) {
        this.accountId = accountId
        this.charId = charId
        clearParty()
        clearGuild()
        friends.clear()
        whisperIgnored.clear()
    }

    /**
     * Also reached from removeGuildMember when the last member row goes, so losing the roster
     * drops rights, master flag and the guild id too.
     */
    fun clearGuild() {
        hasGuild = false
        isGuildMaster = false
        guildRight = 0
        myGuildId = 0L
        guildName = ""
        guildMasterName = ""
        guildLevel = 0
        guildUserNum = 0
        guildMaxUserNum = 0
        guildAvgLevel = 0
        guildExp = 0L
        guildMaxExp = 0L
        guildPoint = 0
        guildHonor = 0
        guildVirtue = 0
        guildLand = ""
        guildNoticeSubject = ""
        guildNoticeBody = ""
        guildSkillPoints = 0
        guildEmblemVer = 0
        guildMembers.clear()
        guildPositions.clear()
        guildSkills.clear()
        guildExpulsions.clear()
    }

    /**
     * Reached from removeMember when the roster becomes empty; party options are reset along with
     * the members.
     */
    fun clearParty() {
        hasParty = false
        isPartyLeader = false
        partyName = ""
        expShare = 0
        itemPickup = 0
        itemShare = 0
        partyMembers.clear()
    }

    /**
     * Replaces the roster while keeping known HP. Example: stored row aid 5 has hp 300/maxHp 500
     * and the new row for aid 5 has maxHp 0, so it is stored as 300/500. isPartyLeader ends true
     * only if our own row is flagged leader.
     */
    fun setParty(name: String, members: List<PartyPackets.Member>, myAid: Long) {
        partyName = name
        hasParty = true

        // Captured before the clear below, which would otherwise discard the values; rows whose
        // maxHp is 0 are not remembered.
        val prevHp = HashMap<Long, Pair<Long, Long>>(partyMembers.size)
        for ((aid, m) in partyMembers) {
            if (m.maxHp > 0L) prevHp[aid] = m.hp to m.maxHp
        }

        partyMembers.clear()
        var mySelfLeader = false
        for (m in members) {
            val carried = prevHp[m.aid]
            // A carried HP pair is used only when the incoming row has no maxHp of its own (0).
            val resolved = if (carried != null && m.maxHp == 0L) m.copy(hp = carried.first, maxHp = carried.second) else m
            partyMembers[resolved.aid] = resolved
            if (resolved.aid == myAid && resolved.leader) mySelfLeader = true
        }
        isPartyLeader = mySelfLeader
    }

    /**
     * HP is carried only when the stored row has a positive maxHp and the incoming one has 0. A
     * leader-flagged row for someone else clears every other leader flag and our own
     * isPartyLeader; a non-leader row for someone else leaves leader state alone.
     */
    fun addOrUpdateMember(member: PartyPackets.Member, myAid: Long) {
        hasParty = true
        // Preserve stored HP/maxHp across incoming metadata-only updates.
        val prev = partyMembers[member.aid]
        val resolved = if (prev != null && member.maxHp == 0L && prev.maxHp > 0L) {
            member.copy(hp = prev.hp, maxHp = prev.maxHp)
        } else member
        partyMembers[resolved.aid] = resolved
        if (resolved.aid == myAid) {
            isPartyLeader = resolved.leader
        } else if (resolved.leader) {
            // Another member became leader: ensure no other member is still flagged.
            isPartyLeader = false
            // Writing to a ConcurrentHashMap while iterating it is allowed; only values of
            // existing keys are replaced here.
            for ((aid, m) in partyMembers) {
                if (aid != resolved.aid && m.leader) partyMembers[aid] = m.copy(leader = false)
            }
        }
    }

    /**
     * Removing the last row wipes all party state, including options and hasParty.
     */
    fun removeMember(aid: Long) {
        partyMembers.remove(aid)
        if (partyMembers.isEmpty()) clearParty()
    }

    /** Update a member's HP/MaxHp; returns false if no member row matched. */
    fun updateMemberHp(aid: Long, hp: Long, maxHp: Long): Boolean {
        // Unlike addOrUpdateMember, a maxHp of 0 is stored as given.
        val current = partyMembers[aid] ?: return false
        partyMembers[aid] = current.copy(hp = hp, maxHp = maxHp)
        return true
    }

    /**
     * Missing rows are skipped, but isPartyLeader is still set from the ids. If prevAid equals
     * newAid the second write wins and the row stays leader.
     */
    fun applyLeaderChange(prevAid: Long, newAid: Long, myAid: Long) {
        partyMembers[prevAid]?.let { partyMembers[prevAid] = it.copy(leader = false) }
        partyMembers[newAid]?.let { partyMembers[newAid] = it.copy(leader = true) }
        isPartyLeader = newAid == myAid
    }

    /**
     * An exp value of 2 is not stored; any other value replaces expShare. A null pickup or share
     * leaves that option unchanged.
     */
    fun setOptions(exp: Int, pickup: Int? = null, share: Int? = null) {
        if (exp != 2) {
            expShare = exp
        }
        pickup?.let { itemPickup = it }
        share?.let { itemShare = it }
    }

    /**
     * Leader rows come first, then names in case-insensitive order; the result is a detached list.
     */
    fun snapshotMembers(): List<PartyPackets.Member> =
        partyMembers.values.toList().sortedWith(
            compareByDescending<PartyPackets.Member> { it.leader }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
        )

    fun member(aid: Long): PartyPackets.Member? = partyMembers[aid]

    /**
     * Set true by setParty and addOrUpdateMember, false only by clearParty.
     */
    @Volatile var hasParty: Boolean = false

    /**
     * Each row takes its rank's name when that name is non-blank, else keeps its own. Example:
     * rank 3 named "Officer" and a row with positionId 3 and an empty name store "Officer".
     * hasGuild is left unchanged here.
     */
    fun setGuildMembers(list: List<GuildPackets.Member>) {
        guildMembers.clear()
        for (m in list) {
            val resolved = guildPositions[m.positionId]?.name
                ?.takeIf { it.isNotBlank() }
                ?: m.positionName
            // When both names are empty the row is stored as received.
            val updated = if (resolved.isNotEmpty() && resolved != m.positionName) {
                m.copy(positionName = resolved)
            } else m
            guildMembers[updated.aid] = updated
        }
        guildUserNum = guildMembers.size
        // If we are the master row in the snapshot, grant the master flag and rights.
        val me = guildMembers[accountId]
        // Only grants: OR-ing 0x11 sets both the invite (0x01) and expel (0x10) bits. A non-master
        // row leaves an earlier master flag and rights in place.
        if (me?.master == true) {
            isGuildMaster = true
            guildRight = guildRight or 0x11
        }
    }

    /**
     * Same name resolution as setGuildMembers; this path also marks hasGuild but never touches
     * master flags or rights.
     */
    fun addOrUpdateGuildMember(member: GuildPackets.Member) {
        hasGuild = true
        val resolved = guildPositions[member.positionId]?.name
            ?.takeIf { it.isNotBlank() }
            ?: member.positionName
        val updated = if (resolved.isNotEmpty() && resolved != member.positionName) {
            member.copy(positionName = resolved)
        } else member
        guildMembers[member.aid] = updated
        guildUserNum = guildMembers.size
    }

    /**
     * An emptied roster clears all guild state, not just the member map.
     */
    fun removeGuildMember(aid: Long) {
        guildMembers.remove(aid)
        guildUserNum = guildMembers.size
        if (guildMembers.isEmpty()) {
            clearGuild()
        }
    }

    fun removeGuildMemberByName(name: String): Boolean {
        // Only the first case-insensitive match is removed, and map iteration order is
        // unspecified.
        val entry = guildMembers.entries.firstOrNull { it.value.name.equals(name, ignoreCase = true) }
        val aid = entry?.key ?: return false
        removeGuildMember(aid)
        return true
    }

    /**
     * Returns false and stores nothing when the member is unknown.
     */
    fun updateGuildOnline(aid: Long, online: Boolean): Boolean {
        val m = guildMembers[aid] ?: return false
        guildMembers[aid] = m.copy(online = online)
        return true
    }

    /** Apply the position-name map to the rank rows, then refresh every cached
     *  member row's `positionName` from it. */
    fun applyGuildPositionNames(names: Map<Int, String>) {
        for ((positionId, name) in names) {
            // Unknown ids get a new rank row built from the id alone.
            val existing = guildPositions[positionId] ?: GuildPackets.Rank(positionId)
            guildPositions[positionId] = existing.copy(name = name)
        }
        // Blank names are stored on ranks above but never copied into members below.
        if (names.isEmpty()) return
        for ((aid, m) in guildMembers) {
            val resolved = names[m.positionId]?.takeIf { it.isNotBlank() } ?: continue
            if (resolved != m.positionName) guildMembers[aid] = m.copy(positionName = resolved)
        }
    }

    /** Overlay full position rows, keeping a known non-blank name. */
    fun applyGuildPositionInfo(list: List<GuildPackets.Rank>) {
        for (r in list) {
            val existing = guildPositions[r.positionId]
            guildPositions[r.positionId] =
                if (existing == null) r else r.copy(name = existing.name.ifBlank { r.name })
        }
    }

    /** Apply a rank update; keep the previous name when the incoming row's name is blank. */
    fun applyGuildPositionUpdate(list: List<GuildPackets.Rank>) {
        for (r in list) {
            val existing = guildPositions[r.positionId]
            val resolvedName = r.name.ifBlank { existing?.name.orEmpty() }
            guildPositions[r.positionId] =
                (existing ?: r).copy(name = resolvedName, mode = r.mode, ranking = r.ranking, payRate = r.payRate)
            // With no usable name there is nothing to push into member rows.
            if (resolvedName.isBlank()) continue
            for ((aid, m) in guildMembers) {
                if (m.positionId != r.positionId || m.positionName == resolvedName) continue
                guildMembers[aid] = m.copy(positionName = resolvedName)
            }
        }
    }

    /**
     * Ordered by ascending position id.
     */
    fun snapshotGuildPositions(): List<GuildPackets.Rank> =
        guildPositions.values.sortedBy { it.positionId }

    fun guildPosition(id: Int): GuildPackets.Rank? = guildPositions[id]

    /** Update a single member's position id. Also refresh the position-name field for that
     *  member based on the latest known rank name. */
    fun updateGuildMemberPosition(aid: Long, positionId: Int) {
        val m = guildMembers[aid] ?: return
        val name = guildPositions[positionId]?.name.orEmpty()
        guildMembers[aid] = m.copy(
            positionId = positionId,
            positionName = name.ifBlank { m.positionName },
        )
    }

    /** Snapshot install — wipe-then-add. */
    fun setGuildExpulsions(list: List<GuildPackets.Expulsion>) {
        guildExpulsions.clear()
        for (e in list) if (e.name.isNotBlank()) guildExpulsions[e.name] = e
    }

    /**
     * Ordered by name, ignoring case.
     */
    fun snapshotGuildExpulsions(): List<GuildPackets.Expulsion> =
        guildExpulsions.values.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })

    /**
     * Ordered by ascending position id, online members before offline ones, then by name ignoring
     * case.
     */
    fun snapshotGuildMembers(): List<GuildPackets.Member> =
        guildMembers.values.toList().sortedWith(
            compareBy<GuildPackets.Member> { it.positionId }
                .thenByDescending { it.online }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
        )

    fun guildMember(aid: Long): GuildPackets.Member? = guildMembers[aid]

    // --------- Policy helpers ---------

    fun canInviteGuildMembers(): Boolean = hasGuild && (guildRight and 1) != 0  // invite right

    /**
     * Guild master may always expel; other members need bit 0x10 in guildRight.
     */
    fun canExpelGuildMembers(): Boolean =
        hasGuild && (isGuildMaster || (guildRight and 0x10) != 0) // expel right (0x10)

    // Friends
    fun isFriend(name: String): Boolean {
        // Friend keys are lowercase, so the case-insensitive match finds the stored entry for any
        // casing of the trimmed name.
        val n = name.trim()
        if (n.isEmpty()) return false
        return friends.keys.any { it.equals(n, ignoreCase = true) }
    }

    fun isWhisperIgnored(name: String): Boolean {
        val n = name.trim()
        if (n.isEmpty()) return false
        return whisperIgnored.any { it.equals(n, ignoreCase = true) }
    }

    /**
     * Names are stored trimmed and lowercased, so adding and removing work for any casing.
     */
    fun setWhisperIgnored(name: String, ignored: Boolean) {
        val n = name.trim()
        if (n.isEmpty()) return
        val key = n.lowercase()
        if (ignored) whisperIgnored.add(key) else whisperIgnored.remove(key)
    }

    /**
     * An existing entry, including any non-zero ids it carries, is left untouched; new entries
     * start with aid and gid 0.
     */
    fun addFriend(name: String) {
        val n = name.trim()
        if (n.isEmpty()) return
        val key = n.lowercase()
        if (!friends.containsKey(key)) friends[key] = SocialPackets.FriendEntry(0L, 0L, n)
    }

    fun removeFriend(name: String) {
        val n = name.trim()
        if (n.isEmpty()) return
        // Matching keys are collected first and then removed.
        friends.keys.filter { it.equals(n, ignoreCase = true) }.forEach { friends.remove(it) }
    }

    /** Remove every cached friend whose AID/GID both match. */
    fun removeFriend(aid: Long, gid: Long) {
        // Name-only entries carry aid and gid 0, so calling this with (0, 0) removes all of them.
        friends.entries.removeIf { it.value.aid == aid && it.value.gid == gid }
    }

    /**
     * Trimming and blank-skipping happen in setFriendEntries.
     */
    fun setFriends(names: Collection<String>) {
        setFriendEntries(names.map { SocialPackets.FriendEntry(0L, 0L, it) })
    }

    /** Replace the roster with the given rows (AID/GID/name). */
    fun setFriendEntries(entries: Collection<SocialPackets.FriendEntry>) {
        // Names differing only by case collapse to one entry, and the last row given wins.
        friends.clear()
        for (e in entries) {
            val n = e.name.trim()
            if (n.isEmpty()) continue
            friends[n.lowercase()] = e.copy(name = n)
        }
    }

    /**
     * Replaces any entry with the same lowercase name, ids included.
     */
    fun upsertFriend(entry: SocialPackets.FriendEntry) {
        val n = entry.name.trim()
        if (n.isEmpty()) return
        friends[n.lowercase()] = entry.copy(name = n)
    }

    /**
     * Returns the trimmed names in their stored casing.
     */
    fun snapshotFriends(): Set<String> = friends.values.map { it.name }.toSet()

    fun snapshotFriendEntries(): List<SocialPackets.FriendEntry> =
        friends.values.sortedBy { it.name.lowercase() }

    // Guild skills
    fun setGuildSkills(points: Int, list: List<GuildPackets.Skill>) {
        // The skill list replaces the previous one in full; rows are keyed by skillId, so the last
        // duplicate wins.
        guildSkillPoints = points
        guildSkills.clear()
        for (s in list) guildSkills[s.skillId] = s
    }

    /**
     * Unknown skill ids are ignored; range is stored as attackRange.
     */
    fun updateGuildSkill(skillId: Int, level: Int, spCost: Int, range: Int, upgradable: Boolean) {
        val e = guildSkills[skillId] ?: return
        guildSkills[skillId] = e.copy(level = level, spCost = spCost, attackRange = range, upgradable = upgradable)
    }

    fun snapshotGuildSkills(): List<GuildPackets.Skill> = guildSkills.values.sortedBy { it.skillId }

    // Guild invite/relations gating
    fun canInviteGuild(targetGuildId: Long): Boolean {
        // Returns true only when we have a guild, hold the 0x01 right and the target guild id is
        // 0.
        if (!hasGuild) return false
        // Requires invite rights, and the target must not be in a guild.
        val hasInviteRight = (guildRight and 1) != 0
        if (!hasInviteRight) return false
        return targetGuildId == 0L
    }

    /**
     * Needs master status, not rights bits; the target must have a non-zero guild id different
     * from ours.
     */
    fun canGuildRelation(targetGuildId: Long): Boolean {
        if (!hasGuild) return false
        if (!isGuildMaster) return false
        return targetGuildId != 0L && targetGuildId != myGuildId
    }
}
