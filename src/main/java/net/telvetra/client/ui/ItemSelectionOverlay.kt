/*
 * Holds one list at a time in a dimmed, centred panel. open records the Kind, sets the title and
 * clears old rows, and the show functions then fill rows whose taps go through pick, which hides
 * the panel before calling the matching callback. The Kind is the shared state that decides what
 * Cancel answers and whether a result event closes the panel; dismiss resets it to NONE. Produce
 * rows load their recipe on the IO dispatcher in a cancellable job and may open a detail section
 * with a Make button instead of answering at once. Identify and card rows fall back to "Item
 * #index" without icons unless an inventory is bound first.
 */
package net.telvetra.client.ui

import android.content.Context
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.net.AutoSpellListEvent
import net.telvetra.client.net.InventoryStore
import net.telvetra.client.net.ItemCraftEvent
import net.telvetra.client.net.ItemCraftPackets
import net.telvetra.client.sprite.ItemInfoRepository
import net.telvetra.client.sprite.ProduceRecipeRepository
import net.telvetra.client.sprite.SkillInfoRepository

/**
 * The item and skill pickers the server opens after a skill or an item use: the unidentified
 * items to appraise, the equipment a card can go into, the items a produce skill can make (with
 * the recipe's materials and, for weapon forging, the optional star crumb and elemental stone
 * slots), the arrows that can be made, and the skills auto spell can bind. One pick, or Cancel,
 * goes out through the matching callback and closes the list.
 */
class ItemSelectionOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val itemInfo: ItemInfoRepository,
    private val recipes: ProduceRecipeRepository,
    private val skillInfo: SkillInfoRepository,
    private val onIdentify: (index: Int) -> Unit,
    private val onCancelIdentify: () -> Unit,
    private val onInsertCard: (cardIndex: Int, equipIndex: Int) -> Unit,
    private val onProduce: (itemId: Int, materials: IntArray) -> Unit,
    private val onMakeArrow: (itemId: Int) -> Unit,
    private val onAutoSpell: (skillId: Int) -> Unit,
) : FrameLayout(context) {

    /**
     * NONE means no list is open; cancel and result branch on this value.
     */
    private enum class Kind { NONE, IDENTIFY, CARD, PRODUCE, ARROW, AUTO_SPELL }

    private var kind = Kind.NONE
    /**
     * When null, identify and card rows get placeholder names and item id 0, which leaves their
     * icons empty.
     */
    private var inventory: InventoryStore? = null
    /**
     * Set by showComposition and read by each equipment row's click, so a row answers with the
     * card that opened the list.
     */
    private var cardIndex = 0
    /**
     * The pending recipe lookup of produceDetail. It is cancelled by dismiss and by the next
     * produceDetail, so a slow lookup cannot fill the detail area after the list has closed or
     * another row was tapped.
     */
    private var produceJob: Job? = null

    private fun css(v: Int): Int = RoWindowChrome.css(context, v)

    /**
     * The title bar's close control calls cancel, so it answers the same way as the Cancel button.
     */
    private val titleChrome = RoWindowChrome.titleBar(context, "", PANEL_W, showMinimize = false) { cancel() }
    private val listCol = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val detailCol = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(css(8), css(4), css(8), css(4))
        visibility = View.GONE
    }

    /**
     * Takes focus on every touch-down inside the panel before the children handle the event.
     */
    private val panel = object : LinearLayout(context) {
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) requestFocus()
            return super.dispatchTouchEvent(ev)
        }
    }.apply {
        orientation = LinearLayout.VERTICAL
        background = RoWindowChrome.panelBackground(css(1))
        elevation = css(10).toFloat()
        addView(titleChrome.root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, css(22)))
        // The rows scroll inside a fixed LIST_H-high area; the detail column below sizes to its
        // content.
        addView(ScrollView(context).apply { addView(listCol) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, css(LIST_H)))
        addView(detailCol)
        addView(RoWindowChrome.footer(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            addView(RoWindowChrome.button(context, "Cancel") { cancel() }, LinearLayout.LayoutParams(css(BTN_W), css(BTN_H)))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * The overlay starts hidden. The dim layer is added before the panel so it is drawn underneath
     * it, and its empty click listener consumes taps that miss the panel.
     */
    init {
        visibility = View.GONE
        addView(View(context).apply {
            setBackgroundColor(0x33000000)
            // The dim layer takes the taps around the list, which stays until a pick or Cancel.
            setOnClickListener {}
        }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(panel, LayoutParams(css(PANEL_W), ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER })
    }

    /** True while a list is on screen. */
    val isShowing: Boolean get() = visibility == View.VISIBLE

    /** Our inventory, which names the items of the identify and card lists. */
    fun bindInventory(store: InventoryStore?) {
        inventory = store
    }

    /** Opens the list an item-craft event asks for, or closes it on a result. */
    fun handle(ev: ItemCraftEvent) {
        // List events replace the panel's content; result events only log and may close it.
        when (ev) {
            is ItemCraftEvent.IdentifyList -> showIdentify(ev.indices)
            is ItemCraftEvent.CompositionList -> showComposition(ev.cardIndex, ev.equipIndices)
            is ItemCraftEvent.ProduceList -> showProduce(ev.items)
            is ItemCraftEvent.ArrowCraftList -> showArrows(ev.itemIds)
            is ItemCraftEvent.Identified -> result("identify", ev.success)
            is ItemCraftEvent.CardInserted -> result("card", ev.success)
            is ItemCraftEvent.ProduceResult -> result("produce ${ev.itemId}", ev.success)
        }
    }

    /** Opens the auto spell list. */
    fun showAutoSpell(ev: AutoSpellListEvent) {
        open(Kind.AUTO_SPELL, "Auto Spell")
        for (skillId in ev.skillIds) {
            val icon = iconView()
            // The icon is fetched on the IO dispatcher and set back in the scope's context; the
            // job is not kept, so it is not cancelled by dismiss.
            scope.launch {
                val bmp = withContext(Dispatchers.IO) { skillInfo.iconForHotkey(skillId) }
                icon.setImageBitmap(bmp)
            }
            listCol.addView(row(icon, skillInfo.displayName(skillId)) { pick { onAutoSpell(skillId) } })
        }
    }

    /** Closes the list without answering. */
    fun dismiss() {
        // Closes without calling any callback; pick and cancel both build on this.
        produceJob?.cancel()
        kind = Kind.NONE
        visibility = View.GONE
        listCol.removeAllViews()
        detailCol.removeAllViews()
        detailCol.visibility = View.GONE
    }

    private fun showIdentify(indices: List<Int>) {
        open(Kind.IDENTIFY, "Item Appraisal")
        for (index in indices) {
            val item = inventory?.get(index)
            val name = item?.let { itemInfo.itemName(it) } ?: "Item #$index"
            // Icons here are resolved as unidentified (false), unlike the card, produce and arrow
            // lists, which pass true.
            listCol.addView(row(itemIcon(item?.itemId ?: 0, false), name) { pick { onIdentify(index) } })
        }
    }

    private fun showComposition(card: Int, equipIndices: List<Int>) {
        open(Kind.CARD, "Insert Card")
        cardIndex = card
        for (index in equipIndices) {
            val item = inventory?.get(index)
            val name = item?.let { itemInfo.itemName(it) } ?: "Item #$index"
            listCol.addView(row(itemIcon(item?.itemId ?: 0, true), name) { pick { onInsertCard(cardIndex, index) } })
        }
    }

    private fun showProduce(entries: List<ItemCraftPackets.ProduceEntry>) {
        open(Kind.PRODUCE, "Produce")
        for (e in entries) {
            // A produce row does not answer directly; it opens produceDetail, which decides
            // whether to answer at once.
            listCol.addView(row(itemIcon(e.itemId, true), itemInfo.displayName(e.itemId, true)) { produceDetail(e) })
        }
    }

    private fun showArrows(itemIds: List<Int>) {
        open(Kind.ARROW, "Arrow Crafting")
        for (id in itemIds) {
            listCol.addView(row(itemIcon(id, true), itemInfo.displayName(id, true)) { pick { onMakeArrow(id) } })
        }
    }

    /**
     * Shows what [e] takes. A recipe without materials is made at once; otherwise the materials
     * are listed and Make confirms, with the three optional slots of a weapon forge.
     */
    private fun produceDetail(e: ItemCraftPackets.ProduceEntry) {
        // Tapping two produce rows quickly leaves only the second lookup running.
        produceJob?.cancel()
        produceJob = scope.launch {
            val recipe = withContext(Dispatchers.IO) { recipes.recipe(e.itemId) }
            val materials = withContext(Dispatchers.IO) {
                recipes.materialsText(e.itemId) { itemInfo.displayName(it, true) }
            }
            // With no recipe, or one that needs no confirmation, the entry's own materials array
            // is sent unchanged and the list closes.
            if (recipe == null || !recipe.hasMaterialConfirm) {
                pick { onProduce(e.itemId, e.materials) }
                return@launch
            }
            detailCol.removeAllViews()
            detailCol.addView(text(itemInfo.displayName(e.itemId, true)))
            if (materials != null) detailCol.addView(text(materials))
            // The first three entries of the entry's materials, padded with 0: a single-entry
            // array [a] becomes [a, 0, 0].
            val slots = IntArray(3) { e.materials.getOrElse(it) { 0 } }
            if (recipe.allowsOptionalSlots) {
                detailCol.addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    for (i in 0 until 3) {
                        // The click handler is set on the next line because it needs btn itself to
                        // update the label.
                        val btn = RoWindowChrome.button(context, optionalLabel(slots[i]), 10) { }
                        btn.setOnClickListener {
                            // indexOf returns -1 for a value not in OPTIONAL, which is coerced to
                            // 0, so the next tap picks OPTIONAL[1]. After the last entry the index
                            // wraps back to 0, the empty slot.
                            val cur = OPTIONAL.indexOf(slots[i]).coerceAtLeast(0)
                            slots[i] = OPTIONAL[(cur + 1) % OPTIONAL.size]
                            btn.text = optionalLabel(slots[i])
                        }
                        addView(btn, LinearLayout.LayoutParams(0, css(BTN_H), 1f).apply { marginEnd = css(4) })
                    }
                })
            }
            // Make sends the three edited slots, not the entry's original materials array.
            detailCol.addView(RoWindowChrome.button(context, "Make") { pick { onProduce(e.itemId, slots) } },
                LinearLayout.LayoutParams(css(BTN_W), css(BTN_H)).apply { topMargin = css(4) })
            // The detail area is shown only after it has been filled.
            detailCol.visibility = View.VISIBLE
        }
    }

    /**
     * 0 means an empty slot and shows as a dash.
     */
    private fun optionalLabel(itemId: Int): String =
        if (itemId == 0) "—" else itemInfo.displayName(itemId, true)

    /**
     * Clears any previous list and detail, so a new event replaces whatever was open rather than
     * adding to it.
     */
    private fun open(k: Kind, title: String) {
        kind = k
        titleChrome.title.text = title
        listCol.removeAllViews()
        detailCol.removeAllViews()
        detailCol.visibility = View.GONE
        visibility = View.VISIBLE
        HudZOrder.raise(this)
    }

    /**
     * Closing happens before sending, so a callback that opens another list is not undone by this
     * dismissal.
     */
    private fun pick(send: () -> Unit) {
        dismiss()
        send()
    }

    private fun cancel() {
        // Read before dismiss resets kind to NONE.
        val k = kind
        dismiss()
        when (k) {
            Kind.IDENTIFY -> onCancelIdentify()
            // Cancelling arrow crafting is answered through the same callback, using the cancel
            // id.
            Kind.ARROW -> onMakeArrow(ItemCraftPackets.CANCEL_ARROW_ID)
            // The other lists are left without an answer.
            else -> Unit
        }
    }

    private fun result(what: String, success: Boolean) {
        Log.d(TAG, "$what: ${if (success) "ok" else "failed"}")
        // Closes any open list except produce, which stays open through its result; when nothing
        // is open, it only logs.
        if (kind != Kind.NONE && kind != Kind.PRODUCE) dismiss()
    }

    private fun itemIcon(itemId: Int, identified: Boolean): ImageView {
        val icon = iconView()
        // An id of 0 (for example from a missing inventory entry) leaves the icon blank.
        if (itemId > 0) {
            textures.bindItemIcon(scope, itemInfo.resourceName(itemId, identified)) { bmp -> icon.setImageBitmap(bmp) }
        }
        return icon
    }

    private fun iconView() = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }

    /**
     * The whole row is the tap target, not just its text.
     */
    private fun row(icon: ImageView, label: String, onClick: () -> Unit): View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(css(6), css(3), css(6), css(3))
        isClickable = true
        setOnClickListener { onClick() }
        addView(icon, LinearLayout.LayoutParams(css(ICON), css(ICON)))
        addView(text(label).apply { setPadding(css(6), 0, 0, 0) })
    }

    private fun text(s: String) = TextView(context).apply {
        text = s
        setTextColor(0xFF000000.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12).toFloat())
    }

    private companion object {
        const val TAG = "ItemSelectionOverlay"
        /**
         * Sizes below are in the units that css converts.
         */
        const val PANEL_W = 260
        const val LIST_H = 200
        const val ICON = 24
        const val BTN_W = 70
        const val BTN_H = 24
        /** What an optional forge slot cycles through: empty, a star crumb, the elemental stones. */
        val OPTIONAL = intArrayOf(0, ProduceRecipeRepository.ITEMID_STAR_CRUMB) + ProduceRecipeRepository.ELEMENTAL_STONES
    }
}
