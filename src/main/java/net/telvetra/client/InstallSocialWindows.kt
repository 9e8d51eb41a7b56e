package net.telvetra.client

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import java.util.zip.DeflaterOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.chat.ProcessCommand
import net.telvetra.client.data.MapNameTable
import net.telvetra.client.model.ChatEvent
import net.telvetra.client.net.ChatPackets
import net.telvetra.client.net.ChatRoomPackets
import net.telvetra.client.net.EmotionPackets
import net.telvetra.client.net.GuildPackets
import net.telvetra.client.net.GuildUiEvent
import net.telvetra.client.net.PartyPackets
import net.telvetra.client.net.PartyUiEvent
import net.telvetra.client.net.PcContextMenu
import net.telvetra.client.net.SkillPackets
import net.telvetra.client.net.SocialPackets
import net.telvetra.client.net.SocialSession
import net.telvetra.client.net.SocialUiEvent
import net.telvetra.client.net.TradePackets
import net.telvetra.client.sprite.EmotionSpriteCache
import net.telvetra.client.ui.AdaptiveChatRoomCreateOverlay
import net.telvetra.client.ui.AdaptiveInvitePromptOverlay
import net.telvetra.client.ui.AdaptivePartyHelperOverlay
import net.telvetra.client.ui.AdaptivePartyOverlay
import net.telvetra.client.ui.ChatBoxOverlay
import net.telvetra.client.ui.ChatRoomOverlay
import net.telvetra.client.ui.EmotionOverlay
import net.telvetra.client.ui.GuildCompanionOverlay
import net.telvetra.client.ui.GuildHelperOverlay
import net.telvetra.client.ui.GuildOverlay
import net.telvetra.client.ui.PartyOverlay
import net.telvetra.client.ui.RoWindowChrome
import net.telvetra.client.ui.TradeOverlay
import net.telvetra.client.ui.WhisperBoxOverlay

private const val TAG = "SocialWindows"

/**
 * Makes the social HUD windows on the first map entry and joins them to the map session: the chat box
 * (public chat, `%` party and `$` guild chat, whispers, `/` commands through [ProcessCommand]), the whisper
 * windows, the emotion list, chat rooms and their signs, the party and friend window with its helper, the
 * invitation prompt, the guild window with its helper and companion (emblem upload), and the deal window.
 */
internal fun MainActivity.installSocialWindows() {
    val match = FrameLayout.LayoutParams.MATCH_PARENT
    val scope = lifecycleScope
    val resolveMsg: (Int, String) -> String = { id, fallback -> msg(id, fallback) }
    fun send(packet: ByteArray) = viewModel.mapSession?.send(packet)
    fun social(): SocialSession? = viewModel.mapSession?.social
    fun myName(): String = viewModel.state.value.mapLive?.name.orEmpty()
    fun add(view: android.view.View) = mapHost.addView(view, FrameLayout.LayoutParams(match, match))

    invitePromptOverlay = AdaptiveInvitePromptOverlay(this, uiTextures, scope).also(::add)

    whisperBoxOverlay = WhisperBoxOverlay(this, uiTextures, scope,
        onSend = { to, body -> whisper(to, body) },
        isFriend = { social()?.isFriend(it) == true },
        localName = ::myName,
    ).also(::add)

    val chatRoomCreate = AdaptiveChatRoomCreateOverlay(this, uiTextures, scope, onSubmit = { title, max, type, pw, edit ->
        send(if (edit) ChatRoomPackets.buildChange(max, type, pw, title) else ChatRoomPackets.buildCreate(max, type, pw, title))
    }, resolveMsg = resolveMsg)
    chatRoomCreateOverlay = chatRoomCreate.also(::add)
    val room = ChatRoomOverlay(this, uiTextures, scope,
        onSend = { send(ChatPackets.buildSay(myName(), it)) },
        onExit = { send(ChatRoomPackets.buildExit()) },
        onKick = { send(ChatRoomPackets.buildExpel(it)) },
        onTransfer = { send(ChatRoomPackets.buildRoleChange(ChatRoomPackets.ROLE_OWNER, it)) },
        onChangeSettings = { chatRoomOverlay?.let { chatRoomCreateOverlay?.showEdit(it.title, it.limit, it.type) } },
        localName = ::myName,
    )
    chatRoomOverlay = room.also(::add)
    glView.onOpenChatRoom = { _, roomId, isPrivate, title ->
        if (!isPrivate) send(ChatRoomPackets.buildEnter(roomId))
        else talkBoxInputOverlay?.show(title, "Password", onSubmit = { send(ChatRoomPackets.buildEnter(roomId, it)) },
            onCancel = {}, maxChars = ChatRoomPackets.PASSWD_LEN, password = true)
    }
    glView.onEntityContextMenu = { aid, name, guildId, x, y -> showPlayerMenu(PcContextMenu.Target(aid, name, guildId), x, y) }

    val emotions = EmotionOverlay(this, EmotionSpriteCache(dataStore), scope,
        onPlay = ::sendEmotion,
        onAssignHotkey = { hotkeyOverlay?.addEmotion(it) },
    )
    emotionOverlay = emotions

    val chat = ChatBoxOverlay(this, uiTextures, scope,
        onSend = { nick, text -> sendChatLine(nick, text) },
        onCreateChatRoom = { chatRoomCreateOverlay?.toggleCreate() },
        onToggleEmotion = { emotionOverlay?.toggle() },
    )
    chatBox = chat
    mapHost.addView(chat, FrameLayout.LayoutParams(RoWindowChrome.css(this, CHAT_W), FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM or Gravity.START))
    add(emotions)

    val partyHelper = AdaptivePartyHelperOverlay(this, uiTextures, scope,
        onCreate = { name, pickup, share -> send(PartyPackets.buildMakeGroup2(name, pickup, share)) },
        onInvite = ::sendPartyInvite,
        onSetup = { exp, pickup, share -> send(PartyPackets.buildOptions(exp, pickup, share)) },
        resolveMsg = resolveMsg,
    )
    val party = PartyOverlay(this, uiTextures, scope,
        onCreate = { partyHelper.showCreate() },
        onInvite = { partyHelper.showInvite() },
        onSetup = { social()?.let { partyHelper.showSetup(it.expShare, it.itemPickup, it.itemShare, it.isPartyLeader) } },
        onLeave = ::askLeaveParty,
        onExpel = { send(PartyPackets.buildExpel(it.aid, it.name)) },
        onWhisper = { whisperBoxOverlay?.open(it) },
        onRemoveFriend = { send(SocialPackets.buildDeleteFriend(it.aid, it.gid)) },
        resolveMsg = resolveMsg,
    )
    partyOverlay = party
    add(AdaptivePartyOverlay(this, party, uiTextures, scope))
    partyHelperOverlay = partyHelper.also(::add)

    val guildHelper = GuildHelperOverlay(this, uiTextures, scope,
        onInvite = { send(GuildPackets.buildInviteByName(it)) },
        onLeave = { reason -> social()?.let { send(GuildPackets.buildLeave(it.myGuildId, it.accountId, it.charId, reason)) } },
        onExpel = { m, reason -> social()?.let { send(GuildPackets.buildBan(it.myGuildId, m.aid, m.gid, reason)) } },
    )
    val guild = GuildOverlay(this, uiTextures, scope,
        onRequestMenu = { send(GuildPackets.buildRequestMenu(it)) },
        onInvite = { guildHelper.showInvite() },
        onLeave = { guildHelper.showLeave() },
        onExpel = { guildHelper.showExpel(it) },
        onChangePositions = { send(GuildPackets.buildChangePositions(it)) },
        onSkillUp = { send(SkillPackets.buildUpgradeSkill(it)) },
        onNotice = { subject, body -> social()?.let { send(GuildPackets.buildNotice(it.myGuildId, subject, body)) } },
        onPickEmblem = ::pickGuildEmblem,
    )
    guildOverlay = guild.also(::add)
    guildHelperOverlay = guildHelper.also(::add)
    guildCompanionOverlay = GuildCompanionOverlay(this, uiTextures, scope,
        onSubmitCreate = ::sendCreateGuild,
        onSubmitDisband = ::sendBreakGuild,
        hasEmperium = { viewModel.mapSession?.inventory?.snapshot().orEmpty().any { it.itemId == GuildPackets.ITEM_EMPERIUM } },
        onNeedEmperium = { chatLine("You need an Emperium to create a guild.", ChatEvent.ERROR) },
        resolveMsg = resolveMsg,
    ).also(::add)

    val trade = TradeOverlay(this, uiTextures, scope, itemInfo,
        onAnswerInvite = { send(SocialPackets.buildTradeAck(if (it) TRADE_ACCEPT else TRADE_REFUSE)) },
        onAddItem = { index, amount -> send(TradePackets.buildAddItem(index, amount)) },
        onAddZeny = { send(TradePackets.buildAddItem(0, it.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())) },
        onLock = { send(TradePackets.buildConclude()) },
        onTrade = { send(TradePackets.buildCommit()) },
        onCancel = { send(TradePackets.buildCancel()) },
    )
    tradeOverlay = trade.also(::add)

    mapSessionListeners += { session ->
        party.bind(session?.social)
        guild.bind(session?.social)
        trade.bindInventory(session?.inventory)
    }
    scope.launch { viewModel.mapEvents.collect(::onSocialEvent) }
    scope.launch(Dispatchers.IO) { dataStore.ensureFile("mapnametable.txt") } // for /where
}

/**
 * A line typed in the chat box: `/…` is a client command, a name in the name field makes it a whisper,
 * `%…` goes to the party and `$…` to the guild; anything else is said aloud (in the chat room while in one).
 */
private fun MainActivity.sendChatLine(nick: String, text: String) {
    if (ProcessCommand(this).process(text)) return
    val session = viewModel.mapSession ?: return
    val me = viewModel.state.value.mapLive?.name.orEmpty()
    when {
        nick.isNotEmpty() -> whisper(nick, text)
        text.startsWith("%") -> session.send(PartyPackets.buildPartyChat(me, text.drop(1).trim()))
        text.startsWith("$") -> session.send(GuildPackets.buildGuildChat(me, text.drop(1).trim()))
        else -> session.send(ChatPackets.buildSay(me, text))
    }
}

/** Whispers [body] to [to]; the line shows in the chat box and in [to]'s whisper window. */
private fun MainActivity.whisper(to: String, body: String) {
    viewModel.mapSession?.send(ChatPackets.buildWhisper(to, body)) ?: return
    chatBox?.append(ChatEvent("(To $to) : $body", ChatEvent.PRIVATE))
    whisperBoxOverlay?.appendOutgoing(to, body)
}

/** The player menu ([PcContextMenu]) at ([x], [y]) over the map; a row runs its action, a tap beside it closes it. */
private fun MainActivity.showPlayerMenu(target: PcContextMenu.Target, x: Float, y: Float) {
    val session = viewModel.mapSession ?: return
    val wrap = FrameLayout.LayoutParams.WRAP_CONTENT
    val menu = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = RoWindowChrome.panelBackground(RoWindowChrome.css(context, 1))
    }
    val host = FrameLayout(this).apply {
        setOnClickListener { mapHost.removeView(this) }
        addView(menu, FrameLayout.LayoutParams(wrap, wrap).apply { leftMargin = x.toInt(); topMargin = y.toInt() })
    }
    for (item in PcContextMenu.items(session.social, target, followTargetId = player.followTargetId)) {
        val label = PcContextMenu.formatLabel(PcContextMenu.resolveTemplate(msg(item.msgId, item.fallback), item.fallback), target.name)
        menu.addView(RoWindowChrome.listRow(this, label, false) {
            mapHost.removeView(host)
            runPlayerMenu(item.action, target)
        })
    }
    mapHost.addView(host, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
}

private fun MainActivity.runPlayerMenu(action: PcContextMenu.Action, target: PcContextMenu.Target) {
    val s = viewModel.mapSession ?: return
    when (action) {
        PcContextMenu.Action.CHECK_EQUIP -> SocialPackets.buildViewEquip(target.aid)?.let(s::send)
        PcContextMenu.Action.FOLLOW -> player.toggleFollow(target.aid)
        PcContextMenu.Action.TRADE -> {
            s.tradePartner = target.name
            s.send(SocialPackets.buildTradeReq(target.aid))
        }
        PcContextMenu.Action.GUILD_INVITE -> s.send(SocialPackets.buildGuildInvite(target.aid, s.social.accountId, s.social.charId))
        PcContextMenu.Action.GUILD_ALLIANCE -> s.send(SocialPackets.buildGuildAlliance(target.aid, s.social.accountId, s.social.charId))
        PcContextMenu.Action.GUILD_ANTAGONIST -> s.send(SocialPackets.buildGuildAntagonist(target.aid))
        PcContextMenu.Action.OPEN_CHAT -> whisperBoxOverlay?.open(target.name)
        PcContextMenu.Action.ADD_FRIEND -> s.send(SocialPackets.buildAddFriend(target.name))
        PcContextMenu.Action.PARTY_INVITE -> s.send(SocialPackets.buildPartyInvite(target.name, target.aid))
        PcContextMenu.Action.REJECT_WHISPER -> setWhisperIgnored(target.name, true)
        PcContextMenu.Action.ALLOW_WHISPER -> setWhisperIgnored(target.name, false)
    }
}

/** Rejects (or allows again) whispers from [name]: the server is told, and the session's ignore list kept. */
private fun MainActivity.setWhisperIgnored(name: String, ignored: Boolean) {
    val session = viewModel.mapSession ?: return
    session.send(ChatPackets.buildWhisperPcSetting(name, ignored))
    session.social.setWhisperIgnored(name, ignored)
}

/** One UI event of the map session for the social windows. */
private fun MainActivity.onSocialEvent(ev: Any) {
    val me = viewModel.state.value.mapLive?.name.orEmpty()
    val room = chatRoomOverlay
    when (ev) {
        is ChatEvent -> {
            chatBox?.append(ev)
            ev.suggestNick?.let { whisperBoxOverlay?.appendIncoming(it, ev.text.substringAfter(") : ")) }
            if (ev.type == ChatEvent.PUBLIC || ev.type == ChatEvent.SELF) room?.appendMessage(ev.text)
        }
        is ChatRoomPackets.RoomSign -> {
            chatRooms?.put(ev)
            val own = ev.aid == viewModel.state.value.mapLive?.accountId
            if (own && room?.isOpen == false) {
                room.openCreated(ev.title, ev.maxCount, ev.type, me)
                room.tag = ev.roomId
            } else if (ev.roomId == room?.tag) room?.applyUpdate(ev.title, ev.maxCount, ev.type, ev.curCount)
        }
        is ChatRoomPackets.Destroyed -> chatRooms?.remove(ev.roomId)
        is ChatRoomPackets.Entered -> {
            room?.tag = ev.roomId
            val sign = viewModel.chatRoomSignSnapshot().firstOrNull { it.roomId == ev.roomId }
            room?.openEntered(sign?.title.orEmpty(), sign?.maxCount ?: ev.members.size, sign?.type ?: ChatRoomPackets.TYPE_PUBLIC,
                ev.members.size, ev.members.firstOrNull { it.role == ChatRoomPackets.ROLE_OWNER }?.name.orEmpty(),
                ev.members.map { it.name })
        }
        is ChatRoomPackets.MemberJoin -> {
            room?.addMember(ev.name, ev.curCount)
            room?.appendMessage("${ev.name} has entered.", "join")
        }
        is ChatRoomPackets.MemberLeave -> if (ev.name.equals(me, ignoreCase = true)) room?.dismissSilent() else {
            room?.removeMember(ev.name, ev.curCount)
            room?.appendMessage("${ev.name} has left.", "leave")
        }
        is ChatRoomPackets.RoleChange -> if (ev.role == ChatRoomPackets.ROLE_OWNER) room?.setOwner(ev.name)
        is PartyUiEvent -> {
            if (ev is PartyUiEvent.CreateResult) {
                chatLine(if (ev.result == PartyPackets.CREATE_OK) "Party created." else "Party not created (${ev.result}).",
                    if (ev.result == PartyPackets.CREATE_OK) ChatEvent.INFO else ChatEvent.ERROR)
            }
            partyOverlay?.refresh()
        }
        is GuildUiEvent -> {
            when (ev) {
                is GuildUiEvent.CreateResult -> chatLine(
                    if (ev.result == GuildPackets.CREATE_OK) "Guild created." else "Guild not created (${ev.result}).",
                    if (ev.result == GuildPackets.CREATE_OK) ChatEvent.INFO else ChatEvent.ERROR)
                is GuildUiEvent.Error -> chatLine(ev.message, ChatEvent.ERROR)
                else -> Unit
            }
            guildOverlay?.refresh()
        }
        is SocialUiEvent.PartyInvite -> invitePromptOverlay?.show("Join the party ${ev.groupName}?",
            onAccept = { viewModel.mapSession?.send(SocialPackets.buildPartyInviteAck(ev.grid, true)) },
            onReject = { viewModel.mapSession?.send(SocialPackets.buildPartyInviteAck(ev.grid, false)) })
        is SocialUiEvent.GuildInvite -> invitePromptOverlay?.show("Join the guild ${ev.guildName}?",
            onAccept = { viewModel.mapSession?.send(SocialPackets.buildGuildInviteAck(ev.guildId, true)) },
            onReject = { viewModel.mapSession?.send(SocialPackets.buildGuildInviteAck(ev.guildId, false)) })
        is SocialUiEvent.FriendInvite -> invitePromptOverlay?.show("${ev.name} wants to be your friend.",
            onAccept = { viewModel.mapSession?.send(SocialPackets.buildAckAddFriend(ev.aid, ev.gid, true)) },
            onReject = { viewModel.mapSession?.send(SocialPackets.buildAckAddFriend(ev.aid, ev.gid, false)) })
        is SocialUiEvent.FriendsChanged -> partyOverlay?.refresh()
        is SocialUiEvent.Toast -> chatLine(ev.message, if (ev.isError) ChatEvent.ERROR else ChatEvent.INFO)
        is SocialUiEvent -> tradeOverlay?.handle(ev)
    }
}

/** Asks for a 24×24 image and registers it as the guild's emblem. */
private fun MainActivity.pickGuildEmblem() {
    lateinit var launcher: ActivityResultLauncher<String>
    launcher = activityResultRegistry.register(EMBLEM_PICK_KEY, ActivityResultContracts.GetContent()) { uri ->
        launcher.unregister()
        if (uri != null) lifecycleScope.launch { uploadGuildEmblem(uri) }
    }
    launcher.launch("image/*")
}

/** Reads the picked image; a 24×24 one goes to the server zlib-compressed. */
private suspend fun MainActivity.uploadGuildEmblem(uri: Uri) {
    val bytes = withContext(Dispatchers.IO) {
        runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    } ?: return showEmblemReadError()
    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return showEmblemReadErrorRetry()
    if (bmp.width != EMBLEM_SIZE || bmp.height != EMBLEM_SIZE) return showEmblemSizeError()
    val packed = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(bytes) } }.toByteArray()
    Log.i(TAG, "emblem upload: ${bytes.size} bytes, ${packed.size} compressed")
    viewModel.mapSession?.send(GuildPackets.buildChangeEmblem(packed))
}

// ── ProcessCommand.Host members that MainActivity delegates here ──────────

/** A line in the chat box. */
internal fun MainActivity.chatLine(text: String, type: Int) {
    chatBox?.append(ChatEvent(text, type))
}

/** Shows an emotion over the own character. */
internal fun MainActivity.sendEmotion(type: Int) {
    viewModel.mapSession?.send(EmotionPackets.buildRequest(type))
}

/** Asks how many players are online. */
internal fun MainActivity.sendWhoRequest() {
    viewModel.mapSession?.send(ChatPackets.buildUserCountRequest())
}

/** Memorises the current cell as a warp point. */
internal fun MainActivity.sendMemo() {
    viewModel.mapSession?.send(ChatPackets.buildMemo())
}

/** Invites [name] into the party. */
internal fun MainActivity.sendPartyInvite(name: String) {
    viewModel.mapSession?.send(SocialPackets.buildPartyInvite(name))
}

/** Founds the party [name]. */
internal fun MainActivity.sendCreateParty(name: String) {
    viewModel.mapSession?.send(PartyPackets.buildMakeGroup(name))
}

/** Asks whether to leave the party, then leaves it. */
internal fun MainActivity.askLeaveParty() {
    invitePromptOverlay?.show("Do you want to leave the party?",
        onAccept = { viewModel.mapSession?.send(PartyPackets.buildLeave()) }, onReject = {})
}

/** Founds the guild [name] (the server checks the rest). */
internal fun MainActivity.sendCreateGuild(name: String) {
    val charId = viewModel.state.value.mapLive?.charId ?: return
    viewModel.mapSession?.send(GuildPackets.buildCreate(charId, name))
}

/** Disbands the guild [name]. */
internal fun MainActivity.sendBreakGuild(name: String) {
    viewModel.mapSession?.send(GuildPackets.buildDisband(name))
}

/** The guild window for a member, the guild companion (create) for anyone else. */
internal fun MainActivity.openGuildWindow() {
    if (viewModel.mapSession?.social?.hasGuild == true) guildOverlay?.show() else guildCompanionOverlay?.show()
}

/** mapnametable.txt when it is on the device (map file → display name). */
internal fun MainActivity.loadMapNames(): Map<String, String> =
    dataStore.ensureFileLocal("mapnametable.txt")?.let { MapNameTable.parse(it.readText()) }.orEmpty()

private const val CHAT_W = 360
private const val EMBLEM_SIZE = 24
private const val EMBLEM_PICK_KEY = "guild_emblem"
private const val TRADE_ACCEPT = 3
private const val TRADE_REFUSE = 4
