/*
 * A dropdown-style skin picker: a white bordered field shows the current skin name, and an arrow
 * image sits at its right end. Tapping anywhere on the combo toggles a PopupWindow that lists the
 * skins under a header. Picking a row updates the field and reports the name through onSkinPicked.
 * The skin list comes from the data store through setSkins, and the arrow art is loaded from the
 * first of three texture files that resolves. The fields skins, selected and popup are shared by
 * setSkins, the popup builders and the row click handlers.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.data.RemoteDataStore

/**
 * Option-Basic-Interface skin combobox.
 *
 * Inactive: white field, selected name, arrow button (one of
 * txtbox_btn_b / txtbox_btn_a / txtbox_btn_c).
 * Active: popup list under the field with a header ("<Basic Skin>") and the
 * selectable skin names.
 */
class RoSkinCombo(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val dataStore: RemoteDataStore,
    private val scale: Ep5UiScale,
    private val onSkinPicked: (String) -> Unit,
) : FrameLayout(context) {

    /**
     * Both the field background and the label are inset from the end by the arrow width, so the
     * arrow image occupies that strip alone.
     */
    private val fieldBg: View = View(context).apply {
        background = android.graphics.drawable.GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(scale.px(1), 0xFF60_6060.toInt())
        }
    }
    private val selectedLabel: TextView = TextView(context).apply {
        setTextColor(Color.BLACK)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(9))
        includeFontPadding = false
        gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
        setPadding(scale.px(4), 0, 0, 0)
    }
    internal val arrowBtnBg: ImageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
    }

    /**
     * This list is never empty, because setSkins replaces an empty list with a single "default"
     * entry.
     */
    private var skins: List<String> = listOf("default")
    private var selected = "default"
    /**
     * This is non-null only while a popup exists. Both dismissPopup and the popup's dismiss
     * listener reset it to null.
     */
    private var popup: android.widget.PopupWindow? = null

    /**
     * This is an unscaled width that is converted with scale.px. The field margins and the arrow's
     * own width both use it, so they stay aligned.
     */
    private val ARROW_BTN_W = 18

    init {
        isClickable = true

        addView(
            fieldBg,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            ).apply { marginEnd = scale.px(ARROW_BTN_W) },
        )
        addView(
            selectedLabel,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            ).apply { marginEnd = scale.px(ARROW_BTN_W) },
        )
        addView(
            arrowBtnBg,
            LayoutParams(
                scale.px(ARROW_BTN_W),
                LayoutParams.MATCH_PARENT,
                android.view.Gravity.END,
            ),
        )
        // The art loads asynchronously on scope. The skin list is read synchronously from
        // dataStore on the thread that constructs the view.
        setOnClickListener { togglePopup() }
        reloadArt()
        refreshSkins(keepSelection = true)
    }

    /**
     * This does not check that the name is in skins, and it does not call onSkinPicked.
     */
    fun setSelectedSkin(name: String) {
        selected = name
        selectedLabel.text = name
    }

    fun setSkins(names: List<String>, keepSelection: Boolean = true) {
        // Matching is case-insensitive and adopts the list's spelling. With skins
        // ["Classic","Dark"] and selected "classic", the result is "Classic". If keepSelection is
        // false and the list has no "default", the first entry is used. An empty input resolves to
        // "default".
        skins = names.ifEmpty { listOf("default") }
        val keep = if (keepSelection) selected else "default"
        val resolved = skins.firstOrNull { it.equals(keep, ignoreCase = true) }
            ?: skins.firstOrNull()
            ?: "default"
        setSelectedSkin(resolved)
    }

    /** Reloads the skin list from the data store. */
    fun refreshSkins(keepSelection: Boolean = true) {
        setSkins(dataStore.listAvailableSkins(), keepSelection)
    }

    fun reloadArt() {
        // The three files are tried in order on the IO dispatcher, and the first non-null bitmap
        // is applied on Main. If all three are null, the current image is kept.
        scope.launch {
            val btn = withContext(Dispatchers.IO) {
                textures.reloadSkinUi("basic_interface/txtbox_btn_b.bmp")
                    ?: textures.reloadSkinUi("basic_interface/txtbox_btn_a.bmp")
                    ?: textures.reloadSkinUi("basic_interface/txtbox_btn_c.bmp")
            }
            withContext(Dispatchers.Main) {
                btn?.let { arrowBtnBg.setImageBitmap(it) }
            }
        }
    }

    /**
     * This applies the same fallback order synchronously on the caller's thread. That thread must
     * be the UI thread, because the method sets the arrow image.
     */
    fun applySkinArtLocal() {
        (textures.loadCiLocal("basic_interface/txtbox_btn_b.bmp")
            ?: textures.loadCiLocal("basic_interface/txtbox_btn_a.bmp")
            ?: textures.loadCiLocal("basic_interface/txtbox_btn_c.bmp"))
            ?.let { arrowBtnBg.setImageBitmap(it) }
    }

    /**
     * This applies the same three-file fallback as applySkinArtLocal, but loads through
     * loadCiLocalFirst.
     */
    fun applySkinArtFromCache() {
        (textures.loadCiLocalFirst("basic_interface/txtbox_btn_b.bmp")
            ?: textures.loadCiLocalFirst("basic_interface/txtbox_btn_a.bmp")
            ?: textures.loadCiLocalFirst("basic_interface/txtbox_btn_c.bmp"))
            ?.let { arrowBtnBg.setImageBitmap(it) }
    }

    fun dismissPopup() {
        popup?.dismiss()
        popup = null
    }

    /**
     * This returns false when no popup has been created.
     */
    fun isPopupShowing(): Boolean = popup?.isShowing == true

    private fun togglePopup() {
        if (popup?.isShowing == true) {
            dismissPopup()
        } else {
            showPopup()
        }
    }

    private fun showPopup() {
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke(scale.px(1), 0xFF88_8888.toInt())
            }
            addView(headerRow())
            // Rows are rebuilt from the current skins and selected values each time the popup
            // opens, so changes made while it is closed appear on the next open.
            for (name in skins) {
                addView(skinRow(name))
            }
        }
        // The popup is at least as wide as the combo, with a floor of scale.px(120). For example,
        // a 90 px combo where scale.px(120) is 120 gets a 120 px popup.
        val popupW = width.coerceAtLeast(scale.px(120))
        val pw = android.widget.PopupWindow(
            content,
            popupW,
            LayoutParams.WRAP_CONTENT,
            true,
        ).apply {
            elevation = scale.px(8).toFloat()
            isOutsideTouchable = true
            setBackgroundDrawable(null)
        }
        // Clearing popup on any dismissal, including an outside tap, lets togglePopup open a fresh
        // popup on the next click.
        pw.setOnDismissListener { popup = null }
        popup = pw
        // The popup drops below the combo with a one-scaled-pixel gap.
        pw.showAsDropDown(this, 0, scale.px(1))
    }

    private fun headerRow(): TextView = TextView(context).apply {
        text = GROUP_LABEL
        setTextColor(0xFF33_66AA.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(9))
        includeFontPadding = false
        setPadding(scale.px(6), scale.px(4), scale.px(6), scale.px(2))
        isClickable = false
    }

    private fun skinRow(name: String): TextView {
        // The comparison ignores case, matching how setSkins resolves the selection.
        val isSelected = name.equals(selected, ignoreCase = true)
        return TextView(context).apply {
            text = name
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(9))
            includeFontPadding = false
            setPadding(scale.px(10), scale.px(5), scale.px(6), scale.px(5))
            setBackgroundColor(if (isSelected) ROW_SELECTED else Color.WHITE)
            // The click handler sets the fields directly rather than going through setSkins. The
            // callback runs before the popup is dismissed.
            setOnClickListener {
                selected = name
                selectedLabel.text = name
                onSkinPicked(name)
                dismissPopup()
            }
        }
    }

    companion object {
        private const val GROUP_LABEL = "<Basic Skin>"
        private const val ROW_SELECTED = 0xFFB8D4F0.toInt()
    }
}
