/*
 * Converts chat markup into Android styled text (toSpanned) or bare text (toPlain) with one
 * left-to-right scan. At each position the scan first tries a `^RRGGBB` color code, then a link
 * tag, and otherwise copies plain text up to the nearest next marker. The current color carries
 * across later runs until another code changes it. Link tags are split by parseLink into a Link,
 * whose own label may hold color codes that tint only that link. walk repeats the same scan but
 * hands each run to a callback instead of building text.
 */
package net.telvetra.client.ui

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View

/**
 * Chat message markup:
 *
 *  - `^RRGGBB` switches the current text color; `^FFFFFF` goes back to the default color.
 *  - `<ITEM>`, `<ITEML>`, `<ITEMLINK>`, `<URL>` and `<NAVI>` wrap link text. An optional
 *    `<INFO>…</INFO>` inside the tag carries the link target; text before it is the label.
 *  - Item tags without `<INFO>` may carry an encoded item payload (see [ItemLinkCodec]).
 */
object RoMsgFormat {
    /** Color of clickable links. */
    private const val LINK_BLUE: Int = 0xFF66B3FF.toInt()
    // Default text color (opaque black).
    private const val COLOR_BLACK: Int = -0x1000000
    // `^FFFFFF` maps back to the default color.
    private const val COLOR_WHITE: Int = -0x1

    /**
     * Needs exactly six hex digits after the caret, so a code like `^12345` matches nothing and
     * stays in the output as literal text.
     */
    private val COLOR = Regex("\\^([0-9A-Fa-f]{6})")
    /**
     * The `\1` backreference makes the closing tag match the opening name, and the lazy body stops
     * at the first such close. `[\s\S]` lets a link span newlines. Matching ignores case, but
     * group 1 keeps the source casing.
     */
    private val LINK_TAG = Regex("<(ITEMLINK|ITEM|URL|ITEML|NAVI)>([\\s\\S]*?)</\\1>", RegexOption.IGNORE_CASE)
    private val INFO_TAG = Regex("<INFO>([\\s\\S]*?)</INFO>", RegexOption.IGNORE_CASE)

    data class Link(
        val label: String,
        val info: String,
        val itemId: Int? = null,
        val refine: Int = 0,
        val cards: IntArray = IntArray(4),
        val isUrl: Boolean = false,
        val isNavi: Boolean = false,
    )

    /** Formats [raw] into styled text. [defaultColor] defaults to opaque black. */
    fun toSpanned(
        raw: String,
        defaultColor: Int = COLOR_BLACK,
        resolveLinkLabel: ((Link) -> String)? = null,
        onLink: ((Link) -> Unit)? = null,
    ): CharSequence {
        // Empty input returns an empty string rather than a builder.
        if (raw.isEmpty()) return ""
        val out = SpannableStringBuilder()
        var color = defaultColor
        var i = 0
        while (i < raw.length) {
            // `^RRGGBB` switches the current color.
            var m = COLOR.matchAt(raw, i)
            if (m != null) {
                val v = parseRgb(m.groupValues[1])
                // The fallback to defaultColor cannot trigger after a COLOR match, because the
                // regex already guarantees six hex digits.
                color = v ?: defaultColor
                // For example, `^FFFFFF` parses to 0xFFFFFFFF, which equals COLOR_WHITE (-1), so
                // the default color is restored.
                if (color == COLOR_WHITE) color = defaultColor
                i = m.range.last + 1
                continue
            }
            m = LINK_TAG.matchAt(raw, i)
            if (m != null) {
                // Uppercased so the tag checks in parseLink work for lowercase tags as well.
                val tag = m.groupValues[1].uppercase()
                val link = parseLink(tag, m.groupValues[2])

                // Color codes inside the label tint the link and are stripped from its text
                var linkColor = color
                val labelStr = buildString {
                    var j = 0
                    while (j < link.label.length) {
                        val mm = COLOR.matchAt(link.label, j)
                        if (mm != null) {
                            val v2 = parseRgb(mm.groupValues[1])
                            if (v2 != null) linkColor = v2
                            if (linkColor == COLOR_WHITE) linkColor = defaultColor
                            j = mm.range.last + 1
                            continue
                        }
                        // Advance to next color code or end of label
                        val nextTag = COLOR.find(link.label, j)?.range?.first ?: link.label.length
                        append(link.label, j, nextTag)
                        j = nextTag
                    }
                }
                // If the label is blank or held only color codes, the numeric item id is shown
                // instead, or else the info text.
                var displayLabel =
                    labelStr.ifBlank { link.itemId?.toString() ?: link.info }

                // The callbacks receive this fallback label, not the resolver's output. A blank
                // resolver result keeps the fallback.
                val resolved = link.copy(label = displayLabel)
                if (resolveLinkLabel != null) {
                    displayLabel = resolveLinkLabel(resolved).ifBlank { displayLabel }
                }

                val s = out.length
                out.append(displayLabel)

                // No color span is added when the link color equals the default, so the text keeps
                // the view's own color.
                if (linkColor != defaultColor) out.setSpan(ForegroundColorSpan(linkColor), s, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // This skips an empty label, which can occur when the label, item id and info are
                // all empty. A zero-length clickable span would be useless.
                if (onLink != null && out.length > s) {
                    out.setSpan(
                        object : ClickableSpan() {
                            override fun onClick(widget: View) = onLink(resolved)

                            override fun updateDrawState(ds: TextPaint) {
                                ds.isUnderlineText = true
                                // A link tinted by a color code keeps that tint, and an untinted
                                // link is drawn in LINK_BLUE.
                                ds.color = if (linkColor != defaultColor) linkColor else LINK_BLUE
                            }
                        },
                        s,
                        out.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
                i = m.range.last + 1
                continue
            }
            // Plain text until the next marker.
            val nc = COLOR.find(raw, i)?.range?.first ?: raw.length
            val nl = LINK_TAG.find(raw, i)?.range?.first ?: raw.length
            val next = minOf(nc, nl)
            if (next > i) {
                out.append(raw.substring(i, next))
                // The span starts at out.length - (next - i), which is where the run just appended
                // begins.
                if (color != defaultColor) out.setSpan(ForegroundColorSpan(color), out.length - (next - i), out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            i = next
        }
        return out
    }

    /** Strips `^RRGGBB` codes and link tags, keeping the visible text. */
    fun toPlain(raw: String): String {
        // The scan matches toSpanned but only removes color codes. Links use the same label
        // fallback, but no resolver is applied.
        val out = StringBuilder()
        var i = 0
        while (i < raw.length) {
            var m = COLOR.matchAt(raw, i)
            if (m != null) {
                i = m.range.last + 1
                continue
            }
            m = LINK_TAG.matchAt(raw, i)
            if (m != null) {
                val tag = m.groupValues[1].uppercase()
                val link = parseLink(tag, m.groupValues[2])
                val labelStr = buildString {
                    var j = 0
                    while (j < link.label.length) {
                        val mm = COLOR.matchAt(link.label, j)
                        if (mm != null) {
                            j = mm.range.last + 1
                            continue
                        }
                        val nextTag = COLOR.find(link.label, j)?.range?.first ?: link.label.length
                        append(link.label, j, nextTag)
                        j = nextTag
                    }
                }
                out.append(labelStr.ifBlank { link.itemId?.toString() ?: link.info })
                i = m.range.last + 1
                continue
            }
            val nc = COLOR.find(raw, i)?.range?.first ?: raw.length
            val nl = LINK_TAG.find(raw, i)?.range?.first ?: raw.length
            val next = minOf(nc, nl)
            if (next > i) out.append(raw.substring(i, next))
            i = next
        }
        return out.toString()
    }

    /** Markup scan: emits each text run with its active color, plus the link for link runs. */
    private fun walk(
        raw: String,
        defaultColor: Int,
        emit: (text: String, color: Int, link: Link?) -> Unit,
    ) {
        // This mirrors toSpanned's color and label rules. The emitted Link carries the displayed
        // label, and plain runs are emitted with a null link.
        var color = defaultColor
        var i = 0
        while (i < raw.length) {
            val m = COLOR.matchAt(raw, i)
            if (m != null) {
                val v = parseRgb(m.groupValues[1])
                color = v ?: defaultColor
                if (color == COLOR_WHITE) color = defaultColor
                i = m.range.last + 1
                continue
            }
            val lm = LINK_TAG.matchAt(raw, i)
            if (lm != null) {
                val tag = lm.groupValues[1].uppercase()
                val link = parseLink(tag, lm.groupValues[2])
                var linkColor = color
                val labelStr = buildString {
                    var j = 0
                    while (j < link.label.length) {
                        val mm = COLOR.matchAt(link.label, j)
                        if (mm != null) {
                            val v2 = parseRgb(mm.groupValues[1])
                            if (v2 != null) linkColor = v2
                            if (linkColor == COLOR_WHITE) linkColor = defaultColor
                            j = mm.range.last + 1
                            continue
                        }
                        val nextTag = COLOR.find(link.label, j)?.range?.first ?: link.label.length
                        append(link.label, j, nextTag)
                        j = nextTag
                    }
                }
                val displayLabel = labelStr.ifBlank { link.itemId?.toString() ?: link.info }
                emit(displayLabel, linkColor, link.copy(label = displayLabel))
                i = lm.range.last + 1
                continue
            }
            val nc = COLOR.find(raw, i)?.range?.first ?: raw.length
            val nl = LINK_TAG.find(raw, i)?.range?.first ?: raw.length
            val next = minOf(nc, nl)
            if (next > i) emit(raw.substring(i, next), color, null)
            i = next
        }
    }

    private fun parseLink(tag: String, inner: String): Link {
        // Only the first INFO block counts. The label is the text before it, and text after
        // `</INFO>` is dropped. For example, `Town<INFO>abc 1 2</INFO>` under NAVI gives the label
        // "Town", the info "abc 1 2" and isNavi true.
        INFO_TAG.find(inner)?.let { info ->
            val infoRaw = info.groupValues[1].trim()
            // `<ITEM><INFO>501</INFO></ITEM>` has nothing before the INFO block, so both the label
            // and the info become "501".
            val labelRaw = inner.substring(0, info.range.first).trim().ifBlank { infoRaw }
            val isUrl = tag == "URL"
            val isNavi = tag == "NAVI"
            return Link(
                label = labelRaw,
                info = infoRaw,
                itemId = if (!isUrl && !isNavi) infoRaw.toIntOrNull() else null,
                isUrl = isUrl,
                isNavi = isNavi,
            )
        }
        // The encoded payload is tried only for the three item tags that lack an INFO block. The
        // label it sets is never blank, so the caller's fallback does not apply.
        if (tag == "ITEM" || tag == "ITEML" || tag == "ITEMLINK") {
            ItemLinkCodec.parseEncoded(inner, tag)?.let { parsed ->
                // The label is the numeric item id; info keeps the raw encoded payload.
                return Link(
                    label = parsed.itemId.toString(),
                    info = inner.trim(),
                    itemId = parsed.itemId,
                    refine = parsed.refine,
                    cards = parsed.cards,
                )
            }
        }
        // When there is no INFO block and the codec returns null, the trimmed body serves as label
        // and info. A numeric body such as "1201" also sets the item id to 1201.
        val t = inner.trim()
        return Link(label = t, info = t, itemId = t.toIntOrNull())
    }

    /**
     * Parses 6 hex digits into an opaque RGB color; alpha is forced to 0xFF.
     * Returns null on length mismatch or non-hex digits.
     */
    private fun parseRgb(hex6: String): Int? {
        if (hex6.length != 6) return null
        val rgb = hex6.toIntOrNull(16) ?: return null
        // For example, "FF0000" becomes 0x00FF0000 | 0xFF000000 = 0xFFFF0000, which is opaque red.
        return 0xFF000000.toInt() or rgb
    }
}
