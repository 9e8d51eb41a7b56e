/*
 * Shows monster details for a Sense result as a dark panel centered in a full-size layer. The
 * layer is hidden until show fills its title, stats and elemental lines from a MonsterInfo, and
 * dismiss hides it again. Helpers in the companion object turn numeric size, race and element
 * codes into labels, with a generic fallback for unknown codes.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import net.telvetra.client.net.SkillPackets

/**
 * Monster info popup for the Sense skill, centered over the screen.
 *
 * Lines:
 *   Title: Sense — <name>
 *   Level, HP, Size (Small / Medium / Large), Race, Element, DEF / MDEF
 *   Elemental damage table: Water … Undead in percent
 */
class SenseOverlay(context: Context) : FrameLayout(context) {

    private val panel: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // The 0xE0 alpha makes the panel slightly translucent.
        setBackgroundColor(0xE0_22_22_22.toInt())
        setPadding(css(12), css(10), css(12), css(10))
        elevation = css(4).toFloat()
    }

    /**
     * The order in which the views are added to panel sets their top-to-bottom order.
     */
    private val title: TextView = text(sp = 14, bold = true).also { panel.addView(it) }
    private val body: TextView = text(sp = 12).apply {
        setPadding(0, css(6), 0, 0)
    }.also { panel.addView(it) }
    private val elements: TextView = text(sp = 11).apply {
        setPadding(0, css(6), 0, 0)
    }.also { panel.addView(it) }

    init {
        // The overlay starts hidden, so it neither draws nor takes taps until show is called.
        visibility = GONE
        isClickable = true
        setOnClickListener { /* swallow taps so they don't fall through */ }
        addView(panel, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = android.view.Gravity.CENTER
        })
    }

    fun show(info: SkillPackets.MonsterInfo, monsterName: String? = null) {
        // A null or blank name falls back to the monster's job number, for example "Monster
        // #1002".
        val name = monsterName?.takeIf { it.isNotBlank() } ?: "Monster #${info.job}"
        title.text = "Sense — $name"
        body.text = buildString {
            appendLine("Level: ${info.level}")
            appendLine("HP: ${info.hp}")
            appendLine("Size: ${sizeName(info.size)}")
            appendLine("Race: ${raceName(info.raceType)}")
            appendLine("Element: ${elementName(info.property)}")
            // The last line uses append rather than appendLine, so there is no trailing blank
            // line.
            append("DEF: ${info.def}   MDEF: ${info.mdefPower}")
        }
        elements.text = buildString {
            appendLine("Water ${info.water}%  Earth ${info.earth}%  Fire ${info.fire}%")
            appendLine("Wind ${info.wind}%  Poison ${info.poison}%  Holy ${info.saint}%")
            append("Dark ${info.dark}%  Ghost ${info.mental}%  Undead ${info.undead}%")
        }
        visibility = VISIBLE
        // bringToFront raises the overlay above its siblings in the parent.
        bringToFront()
    }

    fun dismiss() { visibility = GONE }

    private fun text(sp: Int, bold: Boolean = false) = TextView(context).apply {
        setTextColor(Color.WHITE)
        // Sizes are in sp, so they follow the user's font scale, unlike RoSkinCombo's pixel sizes.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.toFloat())
        if (bold) setTypeface(Typeface.DEFAULT_BOLD)
        includeFontPadding = false
    }

    /**
     * This converts dp to pixels and truncates the result with toInt.
     */
    private fun css(v: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics,
    ).toInt()

    companion object {
        private fun sizeName(s: Int) = when (s) {
            // Codes outside the table show as raw text, for example "Size 3".
            0 -> "Small"; 1 -> "Medium"; 2 -> "Large"; else -> "Size $s"
        }
        private fun raceName(r: Int) = when (r) {
            0 -> "Formless"; 1 -> "Undead"; 2 -> "Brute"; 3 -> "Plant"
            4 -> "Insect"; 5 -> "Fish"; 6 -> "Demon"; 7 -> "Demihuman"
            8 -> "Angel"; 9 -> "Dragon"; else -> "Race $r"
        }
        private fun elementName(p: Int): String {
            // Worked example: for p = 23, base = 3 gives "Fire" and lv = 23 / 20 + 1 = 2, so the
            // result is "Fire Lv2". Any base from 0 to 9 is named, and p = 0 yields "Neutral Lv1".
            val base = p % 10
            val lv = p / 20 + 1
            val name = when (base) {
                0 -> "Neutral"; 1 -> "Water"; 2 -> "Earth"; 3 -> "Fire"
                4 -> "Wind"; 5 -> "Poison"; 6 -> "Holy"; 7 -> "Dark"
                8 -> "Ghost"; 9 -> "Undead"; else -> "Elem $base"
            }
            return "$name Lv$lv"
        }
    }
}
