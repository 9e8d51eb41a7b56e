package net.telvetra.client.ui

import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.widget.EditText

/**
 * Utilities for formatting and tinting quantity fields (e.g. zeny amounts).
 *
 * Color follows magnitude: each raw digit count (1 to 10 digits) has its own
 * colour tier. The displayed text still uses thousands separators, but digit
 * count is what drives the colour.
 */
object ZenyFormat {

    data class Style(val color: Int, val shadow: Int)

    // Index = digit-count tier minus 1 (1..10 digits).
    private val STYLES = arrayOf(
        Style(Color.BLACK, Color.CYAN),           // 1
        Style(Color.BLUE, 0xFFCE00CE.toInt()),    // 2
        Style(Color.BLUE, Color.CYAN),           // 3
        Style(Color.RED, Color.YELLOW),          // 4
        Style(0xFFFF18FF.toInt(), 0),          // 5
        Style(Color.BLUE, 0),                   // 6
        Style(Color.BLACK, Color.GREEN),          // 7
        Style(Color.RED, 0),                   // 8
        Style(Color.BLACK, 0xFFCECE63.toInt()),     // 9
        Style(Color.RED, 0xFFFF007B.toInt()),     // 10
    )

    /** "1234567" -> "1,234,567"; negative values are shown as 0. */
    fun formatCommas(value: Long): String = String.format("%,d", value.coerceAtLeast(0L))

    /** Strip commas/other non-digits and parse to Long; empty or unparsable -> 0. */
    fun parseDigits(text: CharSequence?): Long {
        val digits = text?.toString()
            ?.replace(",", "")
            ?.filter { it.isDigit() }
            .orEmpty()
        if (digits.isEmpty()) return 0L
        /**
         * More digits than a Long holds fail toLongOrNull and yield 0.
         */
        return digits.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
    }

    fun styleForValue(value: Long): Style {
        // Tier is the length of the decimal string. Example: 1234567 has 7 characters, giving
        // STYLES[6]. Anything longer than 10 characters uses the last tier.
        val d = value.toString().length.coerceIn(1, 10)
        return STYLES[d - 1]
    }

    fun applyTo(field: EditText, value: Long) {
        val s = styleForValue(value)
        field.setTextColor(s.color)
        // A shadow colour of 0 is fully transparent, so those tiers show no shadow.
        field.setShadowLayer(1.2f, 1f, 0f, s.shadow)
    }

    /**
     * Polish a plain quantity field: numeric keyboard, no select-all on focus. On focus:
     * - empty or digits all zero -> clear and leave caret at start.
     * - otherwise -> select all so the first digit replaces the whole value.
     * On blur, when [restoreZeroOnBlur] is set and the field is blank, shows "0".
     */
    fun polishNumberField(
        field: EditText,
        restoreZeroOnBlur: Boolean = true,
        allowSigned: Boolean = false,
    ) {
        field.inputType =
            if (allowSigned) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            else InputType.TYPE_CLASS_NUMBER
        field.setSelectAllOnFocus(false)
        // Chains any earlier focus listener so its behaviour still runs first.
        val prevFocus = field.onFocusChangeListener
        field.setOnFocusChangeListener { v, has ->
            prevFocus?.onFocusChange(v, has)
            if (has) {
                val raw = field.text?.toString()?.trim().orEmpty()
                val digitsOnly = raw.filter { it.isDigit() }
                val allZero = if (digitsOnly.isEmpty()) {
                    true
                } else {
                    val v = parseDigits(raw)
                    // Catches inputs like "000", which are cleared on focus like an empty field.
                    v == 0L && digitsOnly.all { it == '0' }
                }
                if (raw.isEmpty() || allZero) {
                    field.setText("")
                } else {
                    field.selectAll()
                }
            } else if (restoreZeroOnBlur) {
                if (field.text.isNullOrBlank()) field.setText("0")
            }
        }
    }

    /**
     * Price-style field: comma-formatted text ([formatCommas]), digit-tier text colour,
     * [onValue] after each change. A zero value renders as blank on focus.
     */
    fun attachPriceField(
        field: EditText,
        initial: Long,
        max: Long = 2_147_483_647L,
        onValue: (Long) -> Unit,
    ) {
        field.inputType = InputType.TYPE_CLASS_NUMBER
        field.keyListener = DigitsKeyListener.getInstance("0123456789,")
        field.setSelectAllOnFocus(false)

        val start = initial.coerceIn(0L, max)
        field.setText(formatCommas(start))
        applyTo(field, start)
        onValue(start)

        // Suppresses the text watcher while the text is rewritten programmatically.
        var editing = false

        // Rewrites the field with formatted text, keeping the caret after the same number of digits.
        fun setFormatted(text: EditText, v: Long, collapseZeroOnFocus: Boolean) {
            val formatted = if (collapseZeroOnFocus && text.hasFocus() && v == 0L) {
                ""
            } else {
                formatCommas(v)
            }
            // Counts digits left of the caret in the old text, before setText moves it, so
            // separators added or removed don't shift the caret. With no text, it falls back to
            // the formatted digit count.
            val digitsBeforeCursor = (text.text?.toString()
                ?.take(text.selectionStart.coerceIn(0, text.text?.length ?: 0))
                ?.filter { it.isDigit() }
                ?.length)
                ?: (formatted.filter { it.isDigit() }.length)
            // Raised so the watcher ignores our own setText; otherwise each rewrite would re-enter
            // afterTextChanged.
            editing = true
            text.setText(formatted)
            if (formatted.isNotEmpty()) {
                var pos = if (digitsBeforeCursor == 0) 0 else formatted.length
                var seen = 0
                // Places the caret just after the Nth digit. Example: caret after the 4th digit of
                // "12345" gives "12,345" with the caret at 5, after "12,34".
                for (i in formatted.indices) {
                    if (formatted[i].isDigit()) {
                        seen++
                        if (digitsBeforeCursor > 0 && seen >= digitsBeforeCursor) {
                            pos = i + 1
                            break
                        }
                    }
                }
                text.setSelection(pos.coerceIn(0, formatted.length))
            } else {
                text.setSelection(0)
            }
            editing = false
        }

        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (editing || s == null) return
                // A field cleared while focused stays blank instead of turning into "0", but still
                // reports 0.
                if (field.hasFocus() && s.isEmpty()) {
                    applyTo(field, 0L)
                    onValue(0L)
                    return
                }
                // Typed values above max are clamped. With the default max, 3000000000 becomes
                // 2,147,483,647.
                val v = parseDigits(s).coerceIn(0L, max)
                val formatted = formatCommas(v)
                // Rewrites only when the text differs from its formatted form, so an already
                // formatted value keeps its caret and isn't set again.
                if (formatted != s.toString()) setFormatted(field, v, false)
                applyTo(field, v)
                onValue(v)
            }
        })

        val prevFocus = field.onFocusChangeListener
        field.setOnFocusChangeListener { v, has ->
            prevFocus?.onFocusChange(v, has)
            val v = parseDigits(field.text).coerceIn(0L, max)
            if (has) {
                // The editing guard keeps the watcher out while clearing, so the zero is applied
                // and reported here directly.
                if (v == 0L) {
                    editing = true
                    field.setText("")
                    editing = false
                    applyTo(field, 0L)
                    onValue(0L)
                } else {
                    setFormatted(field, v, collapseZeroOnFocus = false)
                    field.selectAll()
                }
            } else {
                // On blur a blank field becomes "0", because formatCommas(0) is "0".
                setFormatted(field, v, collapseZeroOnFocus = false)
                applyTo(field, v)
                onValue(v)
            }
        }
    }
}
