/*
 * Lays out a layer of tappable hotkey icons over the game view for inventory items, skills,
 * emotions and basic-info menus, saved per character. Each hotkey is a HotkeyPrefs.Slot in
 * `slots`, paired with a SlotView in `iconViews` under the same key, and its position is stored as
 * fractions of the overlay's width and height that become margins on layout. The bind methods
 * attach the inventory, skill and status stores, and the update*Seq methods refresh amounts, prune
 * skills that are no longer learned, and drive the cooldown sweep drawn by DelayOverlay. New
 * hotkeys are placed inside post blocks, so the view is already measured; each one takes a dock
 * cell or the nearest free grid cell to a drop point, is saved, gets a view and is synced. Each
 * icon's touch listener tells a tap from a drag or a long press; a long press opens a Move/Delete
 * panel, and Move sends that icon's next gesture to handleMoveTouch.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.DragEvent
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.util.Locale

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.Config
import net.telvetra.client.net.InventoryPackets
import net.telvetra.client.net.InventoryStore
import net.telvetra.client.net.SkillStore
import net.telvetra.client.net.StatusIconStore
import net.telvetra.client.sprite.EmotionSpriteCache
import net.telvetra.client.sprite.Emotions
import net.telvetra.client.sprite.ItemInfoRepository
import net.telvetra.client.sprite.SkillInfoRepository

/**
 * Desktop hotkeys for items, skills (from [SkillStore]), emotions, and basic-info menus.
 *
 * - Drop an inventory item → [onPromptDrop]; drop a skill → [addSkillAt].
 * - [addToDock], [addSkill], [addEmotion] and [addMenu] place a hotkey in the next free dock cell.
 * - Tap dock icon → item: try **use** (consumables) / **equip** (equipment). Tap → skill:
 *   cast via [onUseSkill] unless the skill delay is active. Tap → emotion: send via [onUseEmotion].
 *   Tap → menu: open that basic-info window via [onOpenMenu].
 * - Long-press → **Move / Delete** (same overlay menu).
 *
 * Positions are saved per character via [HotkeyPrefs].
 */
class HotkeyOverlay(
    context: Context,
    internal val textures: UiTextureLoader,
    internal val itemInfo: ItemInfoRepository,
    internal val skillInfo: SkillInfoRepository,
    internal val emotions: EmotionSpriteCache,
    private val scope: CoroutineScope,
    private val onUse: (Int) -> Unit,
    private val onEquip: (Int, Long) -> Unit,
    private val onUseSkill: (skillId: Int, skillLv: Int, inf: Int) -> Unit,
    private val onUseEmotion: (emotionId: Int) -> Unit,
    private val onOpenMenu: (menuId: String) -> Unit,
    private val onPromptDrop: (inventoryIndex: Int) -> Unit,
) : FrameLayout(context) {

    /**
     * Reads and writes the slot list per character; loadSlots and persist both go through it keyed
     * by charId.
     */
    private val prefs = HotkeyPrefs(context)

    /**
     * Inventory used for item amounts and for the stack used on tap; while null, item hotkeys show
     * 0 and a tap reports none left.
     */
    internal var store: InventoryStore? = null
    internal var skillStore: SkillStore? = null
    private var statusIcons: StatusIconStore? = null
    /**
     * 0 means no character: loadSlots leaves slots empty and persist writes nothing.
     */
    private var charId: Long = 0L
    private var editKey: Int = 0
    /** Hotkey key currently in move mode; next touch repositions the icon. */
    private var movingKey: Int? = null
    /**
     * Uptime of the last emotion that was sent, compared against EMOTION_TAP_INTERVAL_MS in onTap.
     */
    private var lastEmotionTapMs: Long = 0L
    /** Whether the skill delay sweep is currently drawn on skill icons. */
    private var delayShowing = false

    /** Inventory index waiting for the user to pick HOTKEY / DROP. */
    private var pendingDropIndex = -1
    /**
     * Pixel point in overlay coordinates that is handed to addOrMove when HOTKEY is picked in the
     * chooser.
     */
    private var pendingDropX = 0f
    private var pendingDropY = 0f

    /**
     * Source of truth for hotkeys, in insertion order: persist saves its values, and the occupancy
     * and snapping checks scan it.
     */
    private val slots = LinkedHashMap<Int, HotkeyPrefs.Slot>()
    /**
     * Holds one view per key in slots; refreshIconBitmap compares against the entry here so that a
     * view replaced during a load is not updated.
     */
    internal val iconViews = LinkedHashMap<Int, SlotView>()
    /**
     * -1 makes the next update sync whatever seq it carries; the bind methods reset these when a
     * new store arrives.
     */
    private var lastSeq = -1
    private var lastSkillSeq = -1
    private var lastStatusSeq = -1

    /**
     * Full-screen dim behind the chooser; tapping it hides the chooser, which also clears the
     * pending drop index.
     */
    private val chooserDim: View = View(context).apply {
        setBackgroundColor(0x44000000)
        visibility = View.GONE
        setOnClickListener { hideChooser() }
    }

    /**
     * isClickable makes the panel consume taps, so taps on it do not fall through to the dim view
     * and close the chooser.
     */
    private val chooserPanel: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        isClickable = true
        visibility = View.GONE
        background = GradientDrawable().apply {
            setColor(0xFFF0F0F0.toInt())
            setStroke(css(1), 0xFF6A9BC8.toInt())
            cornerRadius = css(4).toFloat()
        }
        elevation = css(10).toFloat()
        setPadding(css(8), css(8), css(8), css(8))
    }

    /**
     * Dims the screen behind the Move/Delete panel; tapping it closes the panel without changing
     * anything.
     */
    private val editDim: View = View(context).apply {
        setBackgroundColor(0x33000000)
        visibility = View.GONE
        setOnClickListener { hideEditMenu() }
    }

    private val editPanel: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        isClickable = true
        visibility = View.GONE
        background = GradientDrawable().apply {
            setColor(0xFFF0F0F0.toInt())
            setStroke(css(1), 0xFF6A9BC8.toInt())
            cornerRadius = css(4).toFloat()
        }
        elevation = css(12).toFloat()
        setPadding(css(8), css(8), css(8), css(8))
    }

    /**
     * The overlay itself is not clickable, and onTouchEvent returns false, so touches that miss
     * icons and panels pass to the views below.
     */
    init {
        isClickable = false
        isFocusable = false
        // Dims and panels are added here; addIconView later inserts icons at child index 0, which
        // keeps icons drawn beneath these layers.
        addView(chooserDim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(editDim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(
            chooserPanel,
            LayoutParams(css(160), LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER },
        )
        addView(
            editPanel,
            LayoutParams(css(200), LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER },
        )
        // Accept inventory items and skills dragged onto the desktop.
        setOnDragListener { _, event ->
            when (event.action) {
                // Returning true only for inventory or skill payloads registers interest in that
                // drag; for any other drag the listener gets no further events.
                DragEvent.ACTION_DRAG_STARTED -> {
                    val payload = ItemDragHelper.parse(event)
                    payload is ItemDragHelper.Payload.FromInventory ||
                        payload is ItemDragHelper.Payload.FromSkill
                }
                // An inventory drop is handed to the caller's prompt rather than placed directly,
                // while a skill is placed at the drop point in overlay coordinates.
                DragEvent.ACTION_DROP -> when (val payload = ItemDragHelper.parse(event)) {
                    is ItemDragHelper.Payload.FromInventory -> {
                        onPromptDrop(payload.index)
                        true
                    }
                    is ItemDragHelper.Payload.FromSkill -> {
                        addSkillAt(payload.skillId, payload.level, payload.type, event.x, event.y)
                        true
                    }
                    else -> false
                }
                else -> true
            }
        }
    }

    /**
     * A null or non-positive id becomes 0. Passing the current id does nothing; a different id
     * closes both menus, ends move mode and reloads slots for that id.
     */
    fun setCharacter(charId: Long?) {
        val id = charId?.takeIf { it > 0L } ?: 0L
        if (id == this.charId) return
        this.charId = id
        hideChooser()
        hideEditMenu()
        movingKey = null
        loadSlots()
    }

    /**
     * The identity check skips rebinding the same store. Resetting lastSeq lets the next
     * updateFromSeq sync even if its seq equals one seen from the old store.
     */
    fun bind(store: InventoryStore?) {
        if (this.store === store) return
        this.store = store
        lastSeq = -1
        syncFromStore()
        refreshAllIconBitmaps()
    }

    /**
     * Prunes before syncing, so hotkeys for skills missing from the new store are gone before
     * amounts and bitmaps are refreshed.
     */
    fun bindSkills(store: SkillStore?) {
        if (skillStore === store) return
        skillStore = store
        lastSkillSeq = -1
        pruneUnavailableSkills()
        syncFromStore()
        refreshAllIconBitmaps()
    }

    /**
     * delayShowing is cleared, so tickSkillDelay paints a sweep only if the new store has a live
     * status 46; otherwise it returns without touching icons.
     */
    fun bindStatus(store: StatusIconStore?) {
        if (statusIcons === store) return
        statusIcons = store
        lastStatusSeq = -1
        delayShowing = false
        tickSkillDelay()
    }

    /**
     * Only item amounts and skill dimming change here; icon bitmaps are not reloaded.
     */
    fun updateFromSeq(seq: Int) {
        if (seq == lastSeq) return
        lastSeq = seq
        syncFromStore()
    }

    fun updateFromSkillSeq(seq: Int) {
        if (seq == lastSkillSeq) return
        lastSkillSeq = seq
        pruneUnavailableSkills()
        syncFromStore()
        refreshAllIconBitmaps()
    }

    /**
     * With an unchanged seq this still ticks while a sweep is drawn or status 46 exists, so
     * repeated calls keep the sweep in step; other same-seq calls return early.
     */
    fun updateFromStatusSeq(seq: Int) {
        if (seq == lastStatusSeq) {
            // Status 46 is the skill delay; keep ticking while it is shown or present.
            if (!delayShowing && statusIcons?.get(46) == null) return
            tickSkillDelay()
            return
        }
        lastStatusSeq = seq
        tickSkillDelay()
    }

    /**
     * Takes remaining and total time from the live status 46; a missing or infinite status counts
     * as no delay. Example: startAt 1000, endAt 4000, now 2500 gives remain 1500 and duration
     * 3000, so show is true and every skill icon gets the 1000..4000 window. When nothing shows
     * now and nothing showed before it returns at once, so idle ticks do no view work; going from
     * shown to hidden passes 0,0, which DelayOverlay treats as clear.
     */
    fun tickSkillDelay(nowMs: Long = System.currentTimeMillis()) {
        val live = statusIcons?.getLive(46, nowMs)
        val remainMs = if (live != null && !live.infinite) live.remainMs(nowMs) else 0L
        val durationMs = if (live != null && !live.infinite && remainMs > 0L) {
            (live.endAtMs - live.startAtMs).coerceAtLeast(1L)
        } else {
            0L
        }
        val show = remainMs > 0L && durationMs > 0L
        if (!show && !delayShowing) return
        delayShowing = show
        for ((key, view) in iconViews) {
            val slot = slots[key]
            if (slot == null || !slot.isSkill) continue
            if (show) {
                // live is non-null here, because show needs remainMs > 0, and remainMs is only
                // nonzero when live is non-null.
                view.setSkillDelay(live!!.endAtMs, live.startAtMs)
                continue
            }
            view.setSkillDelay(0L, 0L)
        }
    }

    /**
     * Runs rebuildIcons before pruning; the views are only created in a posted block, so they are
     * built from the already-pruned slots.
     */
    private fun loadSlots() {
        slots.clear()
        if (charId > 0L) {
            for (s in prefs.load(charId)) {
                slots[s.key] = s
            }
        }
        rebuildIcons()
        pruneUnavailableSkills()
    }

    /**
     * Does nothing without a character, so hotkeys placed before setCharacter exist only in
     * memory.
     */
    private fun persist() {
        if (charId <= 0L) return
        prefs.save(charId, slots.values.toList())
    }

    /**
     * Works only once the skill list has arrived, so an empty list during loading does not wipe
     * skill hotkeys. A skill slot is dropped if the skill is absent or at level 0. Otherwise its
     * level is clamped to 1..learned level and its type is taken from the store when nonzero.
     * Example: a slot at level 5 for a skill now at level 3 becomes level 3. If the migrated
     * slot's key differs and is already used by another slot, the migrated one is discarded, so
     * the two hotkeys merge into one.
     */
    private fun pruneUnavailableSkills() {
        val sk = skillStore ?: return
        if (!sk.hasList) return
        var changed = false
        val drop = ArrayList<Int>()
        // Iterates a copy because slots is changed inside the loop.
        for ((key, slot) in slots.toList()) {
            if (slot.isEmotion || !slot.isSkill) continue
            val entry = sk.get(slot.skillId)
            if (entry == null || !isSkillAvailable(entry.level)) {
                drop.add(key)
                continue
            }
            val clampedLv = slot.skillLevel.coerceIn(1, entry.level)
            val resolvedInf = if (entry.type != 0) entry.type else slot.skillType
            if (slot.skillLevel != clampedLv || slot.skillType != resolvedInf) {
                val migrated = slot.copy(
                    skillLevel = clampedLv,
                    skillType = resolvedInf,
                )
                val newKey = migrated.key
                if (newKey != key) {
                    slots.remove(key)
                    iconViews.remove(key)?.let { removeView(it.root) }
                    if (!slots.containsKey(newKey)) {
                        slots[newKey] = migrated
                        addIconView(migrated)
                    }
                } else {
                    slots[key] = migrated
                }
                changed = true
            }
        }
        for (key in drop) {
            slots.remove(key)
            iconViews.remove(key)?.let { removeView(it.root) }
            changed = true
        }
        // Saves and refreshes the icons only when at least one slot was changed or dropped.
        if (changed) {
            persist()
            syncFromStore()
        }
    }

    /**
     * Emotion and menu icons get setAmount(1), which shows no number at full alpha. Skills show
     * their slot level, and items show the bag amount, where 0 fades the icon. The call ends with
     * tickSkillDelay so synced skill icons pick up a running sweep.
     */
    private fun syncFromStore() {
        for ((key, view) in iconViews) {
            val slot = slots[key] ?: continue
            if (slot.isEmotion || slot.isMenu) {
                view.setAmount(1)
                continue
            }
            if (slot.isSkill) {
                val sk = skillStore
                val available = sk?.get(slot.skillId)?.level ?: 0
                val displayLv = slot.skillLevel.coerceAtLeast(0)
                view.setAmount(displayLv)
                // Set after setAmount so it replaces the alpha chosen there: 0.8 when the skill is
                // learned, 0.4 when it is missing or the store is unbound.
                view.root.alpha = if (available > 0) SKILL_HOTKEY_ALPHA else 0.4f
                continue
            }
            val s = store
            val amt = s?.amountOf(slot.itemId) ?: 0
            view.setAmount(amt)
        }
        tickSkillDelay()
    }

    /**
     * Views are recreated in a posted block so that layoutIcon sees the measured width and height;
     * until it runs, iconViews is empty.
     */
    private fun rebuildIcons() {
        for (v in iconViews.values) removeView(v.root)
        iconViews.clear()
        post {
            for (slot in slots.values) {
                // Removing any existing view first covers views added between the post and this
                // run, such as one added when pruneUnavailableSkills re-keys a slot, so no key
                // ends up with two views.
                iconViews.remove(slot.key)?.let { removeView(it.root) }
                addIconView(slot)
            }
            syncFromStore()
        }
    }

    private fun refreshAllIconBitmaps() {
        for (key in iconViews.keys.toList()) refreshIconBitmap(key)
    }

    /**
     * Chooses the bitmap source from the slot kind on the IO dispatcher: menu art, skill icon,
     * emotion sprite or bag sprite. The slot is captured when the load starts. The result is
     * applied on the main thread only if the same SlotView is still mapped to the key, so a view
     * that was removed or replaced during the load is left alone.
     */
    private fun refreshIconBitmap(key: Int) {
        val sv = iconViews[key] ?: return
        val slot = slots[key] ?: return
        scope.launch(Dispatchers.IO) {
            val bmp: Bitmap? = when {
                slot.isMenu -> {
                    val art = menuHotkeyArt(slot.menuId)
                    art?.let { textures.loadCi(it.iconFile) }
                }
                slot.isSkill -> {
                    awaitSkillInfo()
                    skillInfo.iconForHotkey(slot.skillId)
                }
                slot.isEmotion -> emotions.getBitmap(slot.emotionId)
                else -> {
                    awaitItemInfo()
                    val sprite = itemInfo.bagSpriteFileForId(slot.itemId)
                    sprite?.let { textures.loadCi("item/$it") }
                }
            }
            withContext(Dispatchers.Main) {
                if (iconViews[key] === sv) {
                    sv.icon.setImageBitmap(bmp)
                }
            }
        }
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds in all; after that it returns anyway, and
     * the caller uses whatever the lookup gives.
     */
    internal suspend fun awaitItemInfo() {
        itemInfo.ensureLoaded()
        repeat(200) {
            if (itemInfo.isReady()) return
            delay(50)
        }
    }

    /**
     * Same bounded wait as awaitItemInfo, for the skill repository's isReady flag.
     */
    internal suspend fun awaitSkillInfo() {
        skillInfo.ensureLoaded()
        repeat(200) {
            if (skillInfo.isReady) return
            delay(50)
        }
    }

    /**
     * Strips a trailing .bmp or .BMP, returns null for a blank stem, then tries item/<stem>.bmp
     * and the lowercased form in that order. Example: " Potion.BMP" tries item/Potion.bmp, then
     * item/potion.bmp.
     */
    internal fun loadSkillItemIcon(stem: String): Bitmap? {
        val trimmed = stem.trim().removeSuffix(".bmp").removeSuffix(".BMP")
        if (trimmed.isBlank()) return null
        val paths = ArrayList<String>()
        fun addFileStem(s: String) {
            paths.add("item/$s.bmp")
            paths.add("item/${s.lowercase(Locale.ROOT)}.bmp")
        }
        addFileStem(trimmed)
        for (p in paths) {
            val bmp = textures.loadCi(p) ?: continue
            return bmp
        }
        return null
    }

    /**
     * An item hotkey is stored under its itemId. If it already exists, its position is kept;
     * otherwise the pixel point is snapped to a free cell, ignoring that key.
     */
    fun addOrMove(itemId: Int, xPx: Float, yPx: Float) {
        post {
            val existing = slots[itemId]
            val (nx, ny) = if (existing != null) {
                existing.xNorm to existing.yNorm
            } else {
                snapNormAt(itemId, xPx, yPx)
            }
            val slot = HotkeyPrefs.Slot(
                itemId = itemId,
                xNorm = nx,
                yNorm = ny,
                scale = FIXED_SCALE,
            )
            slots[itemId] = slot
            persist()
            // The old view is dropped before the new one is added, so a key never has two views.
            iconViews.remove(itemId)?.let { removeView(it.root) }
            addIconView(slot)
            syncFromStore()
        }
    }

    /**
     * Ids of 0 or less are ignored; an existing hotkey keeps its place, and a new one takes the
     * next dock cell.
     */
    fun addToDock(itemId: Int) {
        if (itemId <= 0) return
        post {
            val existing = slots[itemId]
            val (nx, ny) = if (existing != null) {
                existing.xNorm to existing.yNorm
            } else {
                nextDockNorm()
            }
            val slot = HotkeyPrefs.Slot(
                itemId = itemId,
                xNorm = nx,
                yNorm = ny,
                scale = FIXED_SCALE,
            )
            slots[itemId] = slot
            persist()
            iconViews.remove(itemId)?.let { removeView(it.root) }
            addIconView(slot)
            syncFromStore()
        }
    }

    /**
     * The key is built from both the skill id and the level; an existing hotkey for that key keeps
     * its position.
     */
    fun addSkill(skillId: Int, level: Int, type: Int) {
        if (skillId <= 0 || level <= 0) return
        post {
            val key = HotkeyPrefs.skillKey(skillId, level)
            val existing = slots[key]
            val (nx, ny) = if (existing != null) {
                existing.xNorm to existing.yNorm
            } else {
                nextDockNorm()
            }
            placeSkillSlot(skillId, level, type, nx, ny, key)
        }
    }

    /** Places a skill hotkey at the nearest free cell to a drop point. */
    fun addSkillAt(skillId: Int, level: Int, type: Int, xPx: Float, yPx: Float) {
        if (skillId <= 0 || level <= 0) return
        post {
            val key = HotkeyPrefs.skillKey(skillId, level)
            val (nx, ny) = snapNormAt(key, xPx, yPx)
            placeSkillSlot(skillId, level, type, nx, ny, key)
        }
    }

    /**
     * Shared tail of addSkill and addSkillAt. It touches views and shows a toast, so it runs on
     * the main thread, which both callers ensure through post.
     */
    private fun placeSkillSlot(
        skillId: Int,
        level: Int,
        type: Int,
        nx: Float,
        ny: Float,
        key: Int,
    ) {
        val slot = HotkeyPrefs.Slot(
            skillId = skillId,
            skillLevel = level,
            skillType = type,
            xNorm = nx,
            yNorm = ny,
            scale = FIXED_SCALE,
        )
        slots[key] = slot
        persist()
        iconViews.remove(key)?.let { removeView(it.root) }
        addIconView(slot)
        syncFromStore()
        val name = skillInfo.displayName(skillId)
        Toast.makeText(context, "$name Lv.$level hotkey added", Toast.LENGTH_SHORT).show()
    }

    /**
     * Id 0 is accepted and only negative ids are rejected; the toast shows the emotion's command
     * text, or the bare number when no entry exists.
     */
    fun addEmotion(emotionId: Int) {
        if (emotionId < 0) return
        post {
            val key = HotkeyPrefs.emotionKey(emotionId)
            val existing = slots[key]
            val (nx, ny) = if (existing != null) {
                existing.xNorm to existing.yNorm
            } else {
                nextDockNorm()
            }
            val slot = HotkeyPrefs.Slot(
                emotionId = emotionId,
                xNorm = nx,
                yNorm = ny,
                scale = FIXED_SCALE,
            )
            slots[key] = slot
            persist()
            iconViews.remove(key)?.let { removeView(it.root) }
            addIconView(slot)
            syncFromStore()
            val cmd = Emotions.entry(emotionId)?.command ?: "$emotionId"
            Toast.makeText(context, "/$cmd hotkey added", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A menuKey of 0 marks an id that cannot become a hotkey, so the call is ignored.
     */
    fun addMenu(menuId: String) {
        if (HotkeyPrefs.menuKey(menuId) == 0) return
        post {
            val key = HotkeyPrefs.menuKey(menuId)
            val existing = slots[key]
            val (nx, ny) = if (existing != null) {
                existing.xNorm to existing.yNorm
            } else {
                nextDockNorm()
            }
            val slot = HotkeyPrefs.Slot(
                menuId = menuId,
                xNorm = nx,
                yNorm = ny,
                scale = FIXED_SCALE,
            )
            slots[key] = slot
            persist()
            iconViews.remove(key)?.let { removeView(it.root) }
            addIconView(slot)
            syncFromStore()
            val label = BasicInfoOverlay.labelFor(menuId)
            Toast.makeText(context, "$label hotkey added", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Next dock cell for new hotkeys. Landscape fills rows right of the chat area from the bottom up;
     * portrait takes the first free cell of a grid growing up and left from near the bottom-right.
     */
    private fun nextDockNorm(): Pair<Float, Float> {
        // Orientation is taken from the display metrics, not from this view's size.
        val isLandscape = resources.displayMetrics.widthPixels > resources.displayMetrics.heightPixels
        // In landscape the dock cells are scanned in order for the first one not held by a hotkey.
        if (!isLandscape) return nextPortraitDockNorm()
        val w = width.coerceAtLeast(1).toFloat()
        val h = height.coerceAtLeast(1).toFloat()
        val step = css(BASE_ICON) * FIXED_SCALE + css(DOCK_GAP_DP)
        // Checks slots.size + 1 cells in order. A cell counts as taken when a saved slot's centre
        // is within half a step of it on both axes; if all are taken, the last index is returned.
        for (i in 0..slots.size) {
            val (nx, ny) = dockNormAt(i)
            if (!isPortraitDockOccupied(w, step, h, nx * w, ny * h)) return nx to ny
        }
        return dockNormAt(slots.size)
    }

    /** [index]-th cell in the landscape dock: rows right of the chat area, stacked upward. */
    private fun dockNormAt(index: Int): Pair<Float, Float> {
        val w = width.coerceAtLeast(1).toFloat()
        val h = height.coerceAtLeast(1).toFloat()
        val iconPx = css(BASE_ICON) * FIXED_SCALE
        val step = iconPx + css(DOCK_GAP_DP)
        val inventoryLeft = css(CHAT_CLEAR_DP).toFloat()
        val bottomPad = css(BOTTOM_PAD_DP).toFloat()
        val rightPad = css(8).toFloat()
        val half = iconPx / 2f
        // Cells per row fit between the chat clearance and the right padding, with at least one.
        // Example at density 1 and width 800: iconPx 36 and step 40 leave 800-328-8-36 = 428, so
        // 10 per row; index 12 is row 1, column 2, with centre x 328+18+80 = 426 and y h-8-18-40.
        val perRow = ((w - inventoryLeft - rightPad - iconPx).coerceAtLeast(iconPx) / step).toInt().coerceAtLeast(1)
        val col = index % perRow
        val row = index / perRow
        val cx = (inventoryLeft + half + col * step)
            .coerceIn(half, w - half)
        val cy = (h - bottomPad - half - row * step)
            .coerceIn(half, h - half)
        return (cx / w) to (cy / h)
    }

    /** Portrait: first free cell scanning columns leftward and rows upward from near the bottom-right. */
    private fun nextPortraitDockNorm(): Pair<Float, Float> {
        val w = width.coerceAtLeast(1).toFloat()
        val h = height.coerceAtLeast(1).toFloat()
        val iconPx = css(BASE_ICON) * FIXED_SCALE
        val step = iconPx + css(DOCK_GAP_DP)
        val half = iconPx / 2f
        val density = resources.displayMetrics.density
        val margin = css(DOCK_GAP_DP).toFloat()
        val edgePad = css(8).toFloat()
        // The base cell sits 12dp from the right edge and 128dp + 168dp plus the gap above the
        // bottom, clamped into the view. Example at density 1 and size 400x800: rightBase 370 and
        // bottomBase 482, giving maxRows (456/40 → 11)+1 = 12 and (352/40 → 8)+1 = 9 columns.
        val rightBase = (w - 12f * density - half).coerceIn(half, w - half)
        val bottomBase = (h - 128f * density - 168f * density - margin - half)
            .coerceIn(half, h - half)
        val maxRows = (((bottomBase - half - edgePad).coerceAtLeast(0f) / step).toInt() + 1)
            .coerceAtLeast(1)
        val col = ((rightBase - half) / step).toInt().coerceAtLeast(0) + 1
        for (c in 0 until col) {
            for (r in 0 until maxRows) {
                val cx = (rightBase - c * step).coerceIn(half, w - half)
                val cy = (bottomBase - r * step).coerceIn(half, h - half)
                if (!isPortraitDockOccupied(w, step, h, cx, cy)) {
                    return (cx / w) to (cy / h)
                }
            }
        }
        // When every scanned cell is taken, the base cell is returned even though it overlaps.
        return (rightBase / w) to (bottomBase / h)
    }

    /**
     * Compares saved slot centres, scaled to pixels, against a candidate centre using a half-step
     * box; the landscape scan in nextDockNorm uses it too.
     */
    private fun isPortraitDockOccupied(
        w: Float,
        step: Float,
        h: Float,
        cx: Float,
        cy: Float,
    ): Boolean =
        slots.values.any {
            kotlin.math.abs(it.xNorm * w - cx) < step * 0.5f &&
                kotlin.math.abs(it.yNorm * h - cy) < step * 0.5f
        }

    private data class SnapPoint(val x: Float, val y: Float)

    /**
     * Forces the stored slot to FIXED_SCALE without saving it. The view goes in at child index 0
     * so that the dims and panels stay above it, and its gestures and bitmap load start at once.
     */
    private fun addIconView(slot: HotkeyPrefs.Slot) {
        val key = slot.key
        val s = slot.copy(scale = FIXED_SCALE)
        slots[key] = s
        val sv = SlotView(context, FIXED_SCALE)
        iconViews[key] = sv
        addView(sv.root, 0)
        layoutIcon(sv, s)
        bindIconGestures(key, sv)
        refreshIconBitmap(key)
    }

    /**
     * Turns the normalized centre into top-left margins, clamped so the icon stays fully inside.
     * Example: xNorm 0.5 on width 400 with a 36px icon gives leftMargin 200-18 = 182.
     */
    private fun layoutIcon(sv: SlotView, slot: HotkeyPrefs.Slot) {
        val iconPx = (css(BASE_ICON) * FIXED_SCALE).roundToInt()
        val lp = sv.root.layoutParams as? LayoutParams
            ?: LayoutParams(iconPx, iconPx)
        lp.width = iconPx
        lp.height = iconPx
        lp.gravity = Gravity.TOP or Gravity.START
        val w = width.coerceAtLeast(1)
        val h = height.coerceAtLeast(1)
        lp.leftMargin = (slot.xNorm * w - iconPx / 2f).roundToInt()
            .coerceIn(0, (w - iconPx).coerceAtLeast(0))
        lp.topMargin = (slot.yNorm * h - iconPx / 2f).roundToInt()
            .coerceIn(0, (h - iconPx).coerceAtLeast(0))
        sv.root.layoutParams = lp
        sv.applyScaleChrome(FIXED_SCALE)
    }

    /**
     * Gesture state lives in these captured locals, one set per icon. A long press fires after the
     * system timeout unless release or a move past touch slop cancels it. A tap is an UP with
     * neither a drag nor a long press. While this icon is in move mode, every event goes to
     * handleMoveTouch instead.
     */
    private fun bindIconGestures(key: Int, sv: SlotView) {
        var downRawX = 0f
        var downRawY = 0f
        var dragged = false
        var longPressed = false
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        val longPressRunnable = Runnable {
            longPressed = true
            showEditMenu(key)
        }
        sv.root.setOnTouchListener { v, e ->
            if (movingKey == key) return@setOnTouchListener handleMoveTouch(key, sv, e)
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downRawX = e.rawX
                    downRawY = e.rawY
                    dragged = false
                    longPressed = false
                    v.postDelayed(
                        longPressRunnable,
                        ViewConfiguration.getLongPressTimeout().toLong(),
                    )
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - downRawX
                    val dy = e.rawY - downRawY
                    // Compares squared distances, which avoids a square root. Once past the slop
                    // the gesture counts as a drag, which cancels the long press and suppresses
                    // the tap; the icon itself does not move.
                    if (!dragged && (dx * dx + dy * dy) > slop * slop) {
                        dragged = true
                        v.removeCallbacks(longPressRunnable)
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.removeCallbacks(longPressRunnable)
                    // CANCEL only clears the pending long press; only an UP can count as a tap.
                    if (!dragged && !longPressed && e.actionMasked == MotionEvent.ACTION_UP) {
                        onTap(key)
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * While moving, the icon follows the finger, centred on it. Its position is the raw screen
     * coordinates minus this overlay's screen position, clamped inside the overlay. On release,
     * move mode ends and the centre is snapped to a free cell, ignoring the icon's own slot. The
     * result is normalized to 0.02..0.98, laid out and saved. DOWN is consumed with no action, and
     * returning true keeps the rest of the gesture coming here.
     */
    private fun handleMoveTouch(key: Int, sv: SlotView, ev: MotionEvent): Boolean {
        val size = sv.root.layoutParams.width
        val loc = IntArray(2)
        getLocationOnScreen(loc)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val lp = sv.root.layoutParams as LayoutParams
                lp.leftMargin = (ev.rawX - loc[0] - size / 2f).roundToInt()
                    .coerceIn(0, (width - size).coerceAtLeast(0))
                lp.topMargin = (ev.rawY - loc[1] - size / 2f).roundToInt()
                    .coerceIn(0, (height - size).coerceAtLeast(0))
                sv.root.layoutParams = lp
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                movingKey = null
                val lp = sv.root.layoutParams as LayoutParams
                val w = width.coerceAtLeast(1).toFloat()
                val h = height.coerceAtLeast(1).toFloat()
                val cx = lp.leftMargin + size / 2f
                val cy = lp.topMargin + size / 2f
                // If the slot was removed meanwhile, nothing is saved and the view keeps its
                // dragged margins.
                val slot = slots[key] ?: return true
                val (snapX, snapY) = snapAndSeparate(key, cx, cy)
                val cell = slot.copy(
                    xNorm = (snapX / w).coerceIn(0.02f, 0.98f),
                    yNorm = (snapY / h).coerceIn(0.02f, 0.98f),
                    scale = FIXED_SCALE,
                )
                slots[key] = cell
                layoutIcon(sv, cell)
                persist()
            }
        }
        return true
    }

    /**
     * Snaps a drop point to the nearest free grid cell (step = icon size + gap) and returns it normalized.
     */
    private fun snapNormAt(excludeKey: Int, xPx: Float, yPx: Float): Pair<Float, Float> {
        val w = width.coerceAtLeast(1).toFloat()
        val h = height.coerceAtLeast(1).toFloat()
        val snapped = snapAndSeparate(excludeKey, xPx, yPx)
        return (snapped.first / w).coerceIn(0.02f, 0.98f) to
            (snapped.second / h).coerceIn(0.02f, 0.98f)
    }

    /**
     * Builds the grid from the nearest other hotkey, so cells line up with it at multiples of
     * step; with no other hotkeys the point is only clamped inside. The search starts at the grid
     * cell nearest the point and widens in square rings up to 16, taking the free cell closest to
     * the point in the first ring that has one. Example: step 40, nearest obstacle at (100,100),
     * point (185,95): the start cell (2,0) is (180,100), which is free and wins in ring 0.
     */
    private fun snapAndSeparate(excludeKey: Int, cx: Float, cy: Float): Pair<Float, Float> {
        val iconPx = css(BASE_ICON) * FIXED_SCALE
        val step = iconPx + css(DOCK_GAP_DP)
        val w = width.coerceAtLeast(1).toFloat()
        val h = height.coerceAtLeast(1).toFloat()
        val half = iconPx / 2f
        val obstacles = ArrayList<SnapPoint>()
        for ((k, other) in slots) {
            if (k == excludeKey) continue
            obstacles.add(SnapPoint(other.xNorm * w, other.yNorm * h))
        }
        if (obstacles.isEmpty()) {
            val clamped = clampSnapPoint(half, w, h, SnapPoint(cx, cy))
            return clamped.x to clamped.y
        }
        var ox = obstacles[0].x
        var oy = obstacles[0].y
        var minDist = hypot((cx - ox).toDouble(), (cy - oy).toDouble()).toFloat()
        for (i in 1 until obstacles.size) {
            val dx = obstacles[i].x
            val dy = obstacles[i].y
            val d = hypot((cx - dx).toDouble(), (cy - dy).toDouble()).toFloat()
            if (minDist > d) {
                ox = dx
                oy = dy
                minDist = d
            }
        }
        val cellX = ((cx - ox) / step).roundToInt()
        val cellY = ((cy - oy) / step).roundToInt()
        val rings = 16
        var best: SnapPoint? = null
        var bestDistSq = Float.MAX_VALUE
        outer@ for (n in 0..rings) {
            for (nX in -n..n) {
                for (nY in -n..n) {
                    // Skips interior cells, so ring n visits only its border; ring 0 is the single
                    // starting cell.
                    if (n != 0 && abs(nX) != n && abs(nY) != n) continue
                    val candidate = snapCell(SnapPoint(ox, oy), step, half, w, h, cellX + nX, cellY + nY)
                    if (isSnapCellOccupied(obstacles, step, candidate)) continue
                    val dx = candidate.x - cx
                    val dy = candidate.y - cy
                    val distSq = dx * dx + dy * dy
                    if (distSq < bestDistSq) {
                        bestDistSq = distSq
                        best = candidate
                    }
                }
            }
            // Stops at the first ring that has a free cell, even if a later ring holds one nearer
            // the raw point.
            if (best != null) break@outer
        }
        // If every cell within 16 rings is taken, the clamped raw point is used even though it
        // overlaps another icon.
        val out = best ?: clampSnapPoint(half, w, h, SnapPoint(cx, cy))
        return out.x to out.y
    }

    private fun clampSnapPoint(
        half: Float,
        w: Float,
        h: Float,
        p: SnapPoint,
    ): SnapPoint =
        SnapPoint(
            p.x.coerceIn(half, w - half),
            p.y.coerceIn(half, h - half),
        )

    private fun snapCell(
        origin: SnapPoint,
        step: Float,
        half: Float,
        w: Float,
        h: Float,
        ci: Int,
        cj: Int,
    ): SnapPoint =
        clampSnapPoint(half, w, h, SnapPoint(origin.x + ci * step, origin.y + cj * step))

    /**
     * Same half-step box test as isPortraitDockOccupied, but against the obstacle list, which
     * leaves out the hotkey being placed.
     */
    private fun isSnapCellOccupied(obstacles: List<SnapPoint>, step: Float, p: SnapPoint): Boolean =
        obstacles.any { kotlin.math.abs(it.x - p.x) < step * 0.5f && kotlin.math.abs(it.y - p.y) < step * 0.5f }

    /**
     * Dispatches by slot kind. Menus open directly. Emotions are throttled: taps at uptimes 10000
     * and 11000 ms are 1000 ms apart, under 2050, so the second is ignored. Skills are blocked
     * during the delay; before the list loads a tap only shows a toast, and a skill that is
     * missing or unlearned has its hotkey removed. Items use the first bag stack with the matching
     * id.
     */
    private fun onTap(key: Int) {
        val slot = slots[key] ?: return
        if (slot.isMenu) {
            onOpenMenu(slot.menuId)
            return
        }
        if (slot.isEmotion) {
            val now = SystemClock.uptimeMillis()
            if (now - lastEmotionTapMs < EMOTION_TAP_INTERVAL_MS) return
            lastEmotionTapMs = now
            onUseEmotion(slot.emotionId)
            return
        }
        if (slot.isSkill) {
            if (skillDelayActive()) return
            val sk = skillStore
            if (sk == null || !sk.hasList) {
                Toast.makeText(context, "Skills loading…", Toast.LENGTH_SHORT).show()
                return
            }
            val entry = sk.get(slot.skillId)
            if (entry == null || !isSkillAvailable(entry.level)) {
                removeHotkey(key)
                Toast.makeText(context, "Skill not available", Toast.LENGTH_SHORT).show()
                return
            }
            // A stored level of 0 falls back to the learned level, and a higher stored level is
            // clamped down; example: slot level 5 with learned level 3 casts level 3.
            val lvRaw = if (slot.skillLevel > 0) slot.skillLevel else entry.level
            val lv = lvRaw.coerceIn(1, entry.level)
            // Type is chosen in this order: a nonzero value from skillInfo.resolveInf, then the
            // slot's stored type if nonzero, then the store entry's type.
            val infFromEntry = skillInfo.resolveInf(slot.skillId, entry.type, entry.spCost)
                .takeIf { it != 0 }
            val inf = infFromEntry
                ?: if (slot.skillType != 0) slot.skillType else entry.type
            onUseSkill(slot.skillId, lv, inf)
            return
        }
        val s = store
        val item = s?.firstBagStack(slot.itemId)
        if (item == null || item.amount <= 0) {
            Toast.makeText(context, "None left", Toast.LENGTH_SHORT).show()
            return
        }
        when {
            item.isConsumableType -> onUse(item.index)
            item.isEquipType -> {
                // Unidentified items never equip; type 10 items skip the damaged check.
                if (!item.identified || (item.type != 10 && item.damaged)) {
                    Toast.makeText(context, "Cannot equip", Toast.LENGTH_SHORT).show()
                } else {
                    onEquip(item.index, InventoryPackets.primaryLocation(item.location))
                }
            }
            else -> Toast.makeText(context, "Not usable", Toast.LENGTH_SHORT).show()
        }
    }

    /** True while the skill delay status (46) still has time left. */
    private fun skillDelayActive(nowMs: Long = System.currentTimeMillis()): Boolean {
        val live = statusIcons?.getLive(46, nowMs) ?: return false
        if (live.infinite) return false
        return live.remainMs(nowMs) > 0L
    }

    /**
     * Offers HOTKEY only for a bag item that is not equipped and can be hotkeyed. The item is read
     * again on click, so a change to the inventory while the menu is open is honoured. DROP is
     * always offered and forwards the index only if one is still pending.
     */
    private fun showChooser() {
        hideEditMenu()
        chooserPanel.removeAllViews()
        chooserPanel.addView(menuTitle("Place on desktop?"))
        val item = store?.get(pendingDropIndex)
        if (item != null && !item.equipped && item.isHotkeyableType) {
            chooserPanel.addView(menuBtn("HOTKEY") {
                // The index is read before hideChooser, which resets pendingDropIndex to -1.
                val idx = pendingDropIndex
                val picked = store?.get(idx)
                hideChooser()
                if (picked != null && !picked.equipped && picked.isHotkeyableType) {
                    addOrMove(picked.itemId, pendingDropX, pendingDropY)
                }
            })
        }
        chooserPanel.addView(menuBtn("DROP") {
            val idx = pendingDropIndex
            hideChooser()
            if (idx >= 0) onPromptDrop(idx)
        })
        HudZOrder.raise(this)
        chooserDim.visibility = View.VISIBLE
        chooserPanel.visibility = View.VISIBLE
        // The dim is brought forward before the panel, so the panel ends up above it.
        chooserDim.bringToFront()
        chooserPanel.bringToFront()
    }

    /**
     * Clearing pendingDropIndex means a later DROP click with no pending drop does nothing.
     */
    private fun hideChooser() {
        chooserDim.visibility = View.GONE
        chooserPanel.visibility = View.GONE
        pendingDropIndex = -1
    }

    /**
     * Closes the chooser first so that only one menu is up; Move sets movingKey, which routes the
     * icon's next gesture to handleMoveTouch.
     */
    private fun showEditMenu(key: Int) {
        hideChooser()
        editKey = key
        editPanel.removeAllViews()
        editPanel.addView(menuTitle("Hotkey"))
        editPanel.addView(menuBtn("Move") {
            hideEditMenu()
            movingKey = key
            Toast.makeText(context, "Drag to move, release to place", Toast.LENGTH_SHORT).show()
        })
        editPanel.addView(menuBtn("Delete") {
            hideEditMenu()
            removeHotkey(key)
        })
        HudZOrder.raise(this)
        editDim.visibility = View.VISIBLE
        editPanel.visibility = View.VISIBLE
        editDim.bringToFront()
        editPanel.bringToFront()
    }

    private fun hideEditMenu() {
        editDim.visibility = View.GONE
        editPanel.visibility = View.GONE
        editKey = 0
    }

    /**
     * Removes the slot, its view and its saved entry; a bitmap still loading for the key is
     * discarded by the identity check in refreshIconBitmap.
     */
    private fun removeHotkey(key: Int) {
        slots.remove(key)
        iconViews.remove(key)?.let { removeView(it.root) }
        persist()
    }

    private fun menuTitle(text: String): TextView = TextView(context).apply {
        setText(text)
        setTextColor(Color.BLACK)
        typeface = Typeface.DEFAULT_BOLD
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12).toFloat())
        gravity = Gravity.CENTER
        setPadding(css(4), css(4), css(4), css(8))
    }

    /**
     * Builds a full-width row with a 4dp gap below, so stacked buttons in the panel stay apart.
     */
    private fun menuBtn(text: String, onClick: () -> Unit): TextView = TextView(context).apply {
        setText(text)
        setTextColor(Color.BLACK)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(14).toFloat())
        gravity = Gravity.CENTER
        setPadding(css(10), css(10), css(10), css(10))
        background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(css(1), Color.LTGRAY)
            cornerRadius = css(2).toFloat()
        }
        layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = css(4) }
        isClickable = true
        setOnClickListener { onClick() }
    }

    /**
     * Positions are fractions, so after a rotation or resize each icon is laid out again at the
     * same relative spot; zero sizes are skipped.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) {
            for ((key, sv) in iconViews) {
                val slot = slots[key] ?: continue
                layoutIcon(sv, slot)
            }
        }
    }

    /**
     * Touches on empty parts of the overlay are never consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = false

    /**
     * Converts dp to pixels and truncates the result; example: 36dp at density 2.75 is 99px.
     */
    private fun css(v: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            v.toFloat(),
            resources.displayMetrics,
        ).toInt()

    /** Basic-info menu art for menu hotkeys; falls back to EP5 art when classic UI art is off. */
    internal fun menuHotkeyArt(menuId: String): BasicInfoOverlay.MenuArt? {
        return BasicInfoOverlay.menuArt(menuId)
            ?: if (!Config.useTelveTraUiArt) Ep5BasicInfoOverlay.menuArt(menuId) else null
    }

    /**
     * Builds an icon box with three stacked layers: the image, the amount text at the bottom
     * right, and the cooldown sweep on top.
     */
    internal class SlotView(context: Context, scale: Float) {
        /**
         * Kept so that css() can read the display metrics.
         */
        private val appContext: Context = context

        val root = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                setColor(0x99000000.toInt())
                cornerRadius = css(4).toFloat()
            }
            elevation = css(4).toFloat()
            isClickable = true
        }

        val icon = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(css(4), css(4), css(4), css(4))
        }

        val amount = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(10).toFloat())
            typeface = Typeface.DEFAULT_BOLD
            setShadowLayer(2f, 1f, 1f, Color.BLACK)
            gravity = Gravity.END or Gravity.BOTTOM
            includeFontPadding = false
        }

        private val cooldown = DelayOverlay(context)

        init {
            root.addView(
                icon,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
            )
            root.addView(
                amount,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ).apply {
                    setMargins(0, 0, css(2), css(1))
                },
            )
            // The cooldown layer ignores touches and accessibility, so taps reach the listener on
            // root.
            cooldown.isClickable = false
            cooldown.isFocusable = false
            cooldown.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            root.addView(
                cooldown,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
            )
        }

        /**
         * A count of 1 shows no number, which also covers emotion and menu hotkeys. Above 1 the
         * count is shown, while 0 or less shows 0 and fades the box to 0.45.
         */
        fun setAmount(n: Int) {
            amount.text = when {
                n > 1 -> n.toString()
                n <= 0 -> "0"
                else -> ""
            }
            root.alpha = when {
                n <= 0 -> 0.45f
                else -> 1f
            }
        }

        fun setSkillDelay(endAtMs: Long, startAtMs: Long) {
            cooldown.setDelay(endAtMs, startAtMs)
        }

        /**
         * With FIXED_SCALE at 1, this sets the amount text to 10dp.
         */
        fun applyScaleChrome(scale: Float) {
            amount.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                css((10 * scale).roundToInt()).toFloat(),
            )
        }

        private fun css(v: Int): Int =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                v.toFloat(),
                appContext.resources.displayMetrics,
            ).toInt()
    }

    /**
     * Draws a dark pie over the icon that shrinks clockwise from twelve o'clock as the delay runs
     * out, redrawing every animation frame until the time is up.
     */
    private class DelayOverlay(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = 0xAA000000.toInt()
        }
        private var endAtMs = 0L
        private var startAtMs = 0L
        private val oval = RectF()

        init {
            setWillNotDraw(false)
        }

        /**
         * An invalid or zero window clears the sweep, redrawing only if one was shown. The same
         * window just redraws, and a new window is stored and redrawn.
         */
        fun setDelay(endAtMs: Long, startAtMs: Long) {
            if (endAtMs <= 0L || startAtMs <= 0L || endAtMs <= startAtMs) {
                if (this.endAtMs == 0L) return
                this.endAtMs = 0L
                this.startAtMs = 0L
                invalidate()
                return
            }
            if (endAtMs == this.endAtMs && startAtMs == this.startAtMs) {
                invalidate()
                return
            }
            this.endAtMs = endAtMs
            this.startAtMs = startAtMs
            invalidate()
        }

        /**
         * The fraction of time left sets the sweep angle; example: total 3000 ms with 750 ms left
         * gives frac 0.25, a 90° wedge. When remain reaches 0 the window is cleared and no further
         * frame is scheduled, which ends the loop.
         */
        override fun onDraw(canvas: Canvas) {
            if (endAtMs <= 0L) return
            val now = System.currentTimeMillis()
            val total = (endAtMs - startAtMs).coerceAtLeast(1L)
            val remain = (endAtMs - now).coerceAtLeast(0L)
            if (remain <= 0L) {
                endAtMs = 0L
                startAtMs = 0L
                return
            }
            val w = width.toFloat()
            val h = height.toFloat()
            if (w <= 0f || h <= 0f) return
            val frac = (remain.toFloat() / total.toFloat()).coerceIn(0f, 1f)
            // The oval extends 15% past each side of the view, so the wedge also covers the
            // corners.
            oval.set(-w * 0.15f, -h * 0.15f, w * 1.15f, h * 1.15f)
            canvas.drawArc(oval, -90f, 360f * frac, true, paint)
            postInvalidateOnAnimation()
        }
    }

    companion object {
        private const val BASE_ICON = 36
        private const val DOCK_GAP_DP = 4
        /** Keep new landscape dock icons clear of the chat area. */
        private const val CHAT_CLEAR_DP = 328
        private const val BOTTOM_PAD_DP = 8
        /**
         * Every slot is stored and drawn at this scale, whatever scale was saved.
         */
        private const val FIXED_SCALE = 1f
        private const val SKILL_HOTKEY_ALPHA = 0.8f
        /** Minimum time between emotion hotkey taps (ms). */
        private const val EMOTION_TAP_INTERVAL_MS = 2050L

        /**
         * A null or non-positive level means the skill is not learned; pruneUnavailableSkills and
         * onTap both use this test.
         */
        fun isSkillAvailable(level: Int?): Boolean = level != null && level > 0

        fun skillDelayBlocks(remainMs: Long): Boolean = remainMs > 0L
    }
}
