package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.util.TypedValue
import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.net.StatusIconStore
import net.telvetra.client.sprite.SkillInfoRepository

/**
 * Battle pad: an attack button and a row of [BattleItemSlotPrefs.SLOT_COUNT] battle item slots.
 *
 * - Tap attack → [onAttack] with the character's default attack skill from [DefaultAttackPrefs],
 *   or null for a normal attack. A skill dropped on the button becomes the default attack; a long
 *   press clears it. While the skill delay runs, the button is dimmed.
 * - Tap an item slot → [onUseItem] with its item id. An inventory item dropped on a slot calls
 *   [onAssignItem] with the slot and the inventory index; a long press calls it with index -1 to
 *   clear the slot. The slots' contents come back through [setItemSlots].
 */
class BattlePadOverlay(
    context: Context,
    private val skillInfo: SkillInfoRepository,
    private val scope: CoroutineScope,
    private val onAttack: (DefaultAttackPrefs.Entry?) -> Unit,
    private val onUseItem: (itemId: Int) -> Unit,
    private val onAssignItem: (slot: Int, inventoryIndex: Int) -> Unit,
) : FrameLayout(context) {

    /** What one battle item slot shows; [itemId] 0 is an empty slot. */
    data class ItemSlot(val itemId: Int, val icon: Bitmap?, val amount: Int)

    private val attackPrefs = DefaultAttackPrefs(context)
    private var charId = 0L
    private var defaultAttack: DefaultAttackPrefs.Entry? = null
    private var statusIcons: StatusIconStore? = null
    private val itemIds = IntArray(BattleItemSlotPrefs.SLOT_COUNT)

    private val attackIcon = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setPadding(css(10), css(10), css(10), css(10))
    }
    private val attackCaption = TextView(context).apply {
        text = "ATK"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(13).toFloat())
        typeface = Typeface.DEFAULT_BOLD
        setShadowLayer(2f, 1f, 1f, Color.BLACK)
    }
    private val attackBtn = FrameLayout(context).apply {
        background = RoWindowChrome.slotOval(css(2))
        isClickable = true
        addView(attackIcon, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(attackCaption, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setOnClickListener { onAttack(defaultAttack) }
        setOnLongClickListener {
            setDefaultAttack(null)
            true
        }
        setOnDragListener { _, event -> onAttackDrag(event) }
    }

    private val slotViews = List(BattleItemSlotPrefs.SLOT_COUNT) { i -> SlotView(i) }

    /** Re-checks the skill delay while a status store is bound. */
    private val delayTicker = object : Runnable {
        override fun run() {
            refreshDelay()
            if (statusIcons != null) postDelayed(this, DELAY_TICK_MS)
        }
    }

    init {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        for (sv in slotViews) {
            row.addView(sv.root, LinearLayout.LayoutParams(css(40), css(40)).apply { marginEnd = css(4) })
        }
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.END
            addView(row)
            addView(attackBtn, LinearLayout.LayoutParams(css(64), css(64)).apply {
                topMargin = css(6)
                gravity = Gravity.END
            })
        }
        addView(column, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.BOTTOM))
    }

    /** Loads the default attack saved for [charId]; null or non-positive means no character. */
    fun setCharacter(charId: Long?) {
        this.charId = charId?.takeIf { it > 0L } ?: 0L
        defaultAttack = attackPrefs.load(this.charId)
        refreshAttackIcon()
    }

    /** Shows [slots] in order; missing trailing slots are shown empty. */
    fun setItemSlots(slots: List<ItemSlot>) {
        for ((i, sv) in slotViews.withIndex()) {
            val slot = slots.getOrNull(i)
            itemIds[i] = slot?.itemId ?: 0
            sv.bind(slot)
        }
    }

    /** Binds the status store whose skill delay dims the attack button; null stops the check. */
    fun bindStatus(store: StatusIconStore?) {
        if (statusIcons === store) return
        statusIcons = store
        removeCallbacks(delayTicker)
        if (store != null) post(delayTicker) else refreshDelay()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(delayTicker)
        super.onDetachedFromWindow()
    }

    private fun onAttackDrag(event: DragEvent): Boolean = when (event.action) {
        DragEvent.ACTION_DRAG_STARTED -> ItemDragHelper.parse(event) is ItemDragHelper.Payload.FromSkill
        DragEvent.ACTION_DROP -> {
            val payload = ItemDragHelper.parse(event) as? ItemDragHelper.Payload.FromSkill
            if (payload != null) setDefaultAttack(DefaultAttackPrefs.Entry(payload.skillId, payload.level, payload.type))
            payload != null
        }
        else -> true
    }

    private fun setDefaultAttack(entry: DefaultAttackPrefs.Entry?) {
        defaultAttack = entry
        attackPrefs.save(charId, entry)
        Log.d(TAG, "default attack $entry for char $charId")
        refreshAttackIcon()
    }

    private fun refreshAttackIcon() {
        val entry = defaultAttack
        if (entry == null) {
            attackIcon.setImageBitmap(null)
            attackCaption.visibility = View.VISIBLE
            return
        }
        scope.launch {
            val bmp = withContext(Dispatchers.IO) {
                skillInfo.ensureLoaded()
                skillInfo.iconForHotkey(entry.skillId)
            }
            // The default may have changed while the icon loaded.
            if (defaultAttack != entry) return@launch
            attackIcon.setImageBitmap(bmp)
            attackCaption.visibility = if (bmp == null) View.VISIBLE else View.GONE
        }
    }

    private fun refreshDelay() {
        // Status 46 is the skill delay; it only holds back a skill attack.
        val live = statusIcons?.getLive(SKILL_DELAY_STATUS)
        val delayed = defaultAttack != null && live != null && !live.infinite && live.remainMs() > 0L
        attackBtn.alpha = if (delayed) 0.5f else 1f
    }

    private fun css(v: Int): Int = RoWindowChrome.css(context, v)

    /** One battle item slot, drawn like a hotkey icon. */
    private inner class SlotView(val index: Int) {
        private val view = HotkeyOverlay.SlotView(context, 1f)
        val root = view.root.apply {
            setOnClickListener {
                val id = itemIds[index]
                if (id > 0) onUseItem(id)
            }
            setOnLongClickListener {
                onAssignItem(index, -1)
                true
            }
            setOnDragListener { _, event ->
                when (event.action) {
                    DragEvent.ACTION_DRAG_STARTED ->
                        ItemDragHelper.parse(event) is ItemDragHelper.Payload.FromInventory
                    DragEvent.ACTION_DROP -> {
                        val payload = ItemDragHelper.parse(event) as? ItemDragHelper.Payload.FromInventory
                        if (payload != null) onAssignItem(index, payload.index)
                        payload != null
                    }
                    else -> true
                }
            }
        }

        /** An empty slot shows no icon and no count. */
        fun bind(slot: ItemSlot?) {
            if (slot == null || slot.itemId <= 0) {
                view.icon.setImageBitmap(null)
                view.setAmount(1)
                return
            }
            view.icon.setImageBitmap(slot.icon)
            view.setAmount(slot.amount)
        }
    }

    companion object {
        private const val TAG = "BattlePadOverlay"
        private const val SKILL_DELAY_STATUS = 46
        private const val DELAY_TICK_MS = 100L
    }
}
