/*
 * NaviGuidanceFormat turns a Navi route into display text built from the templates in Msgs, which
 * come either from the defaults or from a message-table lookup. formatRouteInfo writes the results
 * header, distance, coordinates and goal lines, then calls formatGuidanceBody, which calls
 * formatStepLine for each step. Every numeric template goes through the private format helper,
 * which returns the raw template if String.format throws. activeServiceStep picks the service step
 * for the current map, and the two message helpers fill a single string placeholder.
 */
package net.telvetra.client.data

import java.util.Locale

/**
 * Formats Navi route results and guidance lines.
 */
object NaviGuidanceFormat {

    data class Msgs(
        val resultsHeader: String = "======== Results ==========",
        val dist: String = "Dist  %d Cell %d WarpMove",
        val coords: String = "Coords %s(%s)",
        val goal: String = "Goal:%s (%d,%d)",
        val guidanceHeader: String = "======= Guidance =======",
        val stepWalk: String = "%2d) %s(%d,%d)=>(%d,%d)",
        val stepExit: String = "E%2d) %s",
    ) {
        companion object {
            val DEFAULT = Msgs()
            /**
             * Each field asks resolve for its message id and passes the default text as the
             * fallback, so resolve alone decides which text is used.
             */
            fun fromMsgTable(resolve: (msgId: Int, fallback: String) -> String): Msgs = Msgs(
                resultsHeader = resolve(MsgStringTable.MSG_NAVI_RESULTS, DEFAULT.resultsHeader),
                dist = resolve(MsgStringTable.MSG_NAVI_DIST, DEFAULT.dist),
                coords = resolve(MsgStringTable.MSG_NAVI_COORDS, DEFAULT.coords),
                goal = resolve(MsgStringTable.MSG_NAVI_GOAL, DEFAULT.goal),
                guidanceHeader = resolve(MsgStringTable.MSG_NAVI_GUIDANCE, DEFAULT.guidanceHeader),
                stepWalk = resolve(MsgStringTable.MSG_NAVI_STEP_WALK, DEFAULT.stepWalk),
                stepExit = resolve(MsgStringTable.MSG_NAVI_STEP_EXIT, DEFAULT.stepExit),
            )
        }
    }

    fun formatStepLine(index: Int, step: NaviGuidanceStep, msgs: Msgs = Msgs.DEFAULT): String =
        when (step.kind) {
            NaviGuidanceStep.Kind.SERVICE_EXIT -> {
                // The exit label is the first non-empty value among destMap, linkName and map. For
                // example, destMap "" with linkName "Port" gives "Port".
                val target = step.destMap?.takeIf { it.isNotEmpty() }
                    ?: step.linkName?.takeIf { it.isNotEmpty() }
                    ?: step.map
                format(msgs.stepExit, index, target)
            }
            NaviGuidanceStep.Kind.WALK -> format(
                msgs.stepWalk,
                index,
                step.map,
                step.fromX,
                step.fromY,
                step.toX,
                step.toY,
            )
        }

    fun formatGuidanceBody(steps: List<NaviGuidanceStep>, msgs: Msgs = Msgs.DEFAULT): String {
        // An empty list yields only the header, with no trailing newline.
        if (steps.isEmpty()) return msgs.guidanceHeader
        return buildString {
            append(msgs.guidanceHeader)
            // Indexes start at zero, so with the default template the first row reads " 0) ...".
            steps.forEachIndexed { i, step ->
                append('\n')
                append(formatStepLine(i, step, msgs))
            }
        }
    }

    fun formatRouteInfo(
        distCells: Int?,
        warpMoves: Int,
        coordsMap: String,
        coordsX: Int,
        coordsY: Int,
        goalName: String,
        goalX: Int,
        goalY: Int,
        steps: List<NaviGuidanceStep>,
        goalMap: String = "",
        msgs: Msgs = Msgs.DEFAULT,
    ): String = buildString {
        append(msgs.resultsHeader)
        append('\n')
        // A null distance is printed as 0.
        append(format(msgs.dist, distCells ?: 0, warpMoves))
        append('\n')
        // The coordinates are joined into one "x,y" string because the coords template takes it as
        // its second %s.
        append(format(msgs.coords, coordsMap, "$coordsX,$coordsY"))
        append('\n')
        val goalDisplay = buildString {
            append(goalName)
            val mapLabel = goalMap.trim()
            // The map label is added only if it is non-blank after trimming and differs from the
            // goal name ignoring case. Goal "Harbor" with map " harbor " stays "Harbor".
            if (mapLabel.isNotEmpty() && !mapLabel.equals(goalName, ignoreCase = true)) {
                append(' ')
                append(mapLabel)
            }
        }
        append(format(msgs.goal, goalDisplay, goalX, goalY))
        append('\n')
        append(formatGuidanceBody(steps, msgs))
    }

    /**
     * Returns the first service step on the current map that has a link name, or null.
     */
    fun activeServiceStep(steps: List<NaviGuidanceStep>, currentMapRaw: String): NaviGuidanceStep? {
        // Both the current map and each step's map go through the same normalization. An empty
        // result returns null before the steps are scanned.
        val current = NavigationRepository.normalizeMap(currentMapRaw)
        if (current.isEmpty()) return null
        return steps.firstOrNull { st ->
            st.isService &&
                NavigationRepository.normalizeMap(st.map) == current &&
                st.linkName?.isNotBlank() == true
        }
    }

    fun talkToMessage(template: String, npcName: String): String =
        formatMsg(template, npcName)

    fun thenSelectMessage(template: String, destMap: String): String =
        formatMsg(template, destMap)

    /**
     * Every "%s" is replaced with the argument. A template without one gets the argument appended
     * after a space, so "Talk to" and "Guard" give "Talk to Guard".
     */
    private fun formatMsg(template: String, arg: String): String =
        if ("%s" in template) template.replace("%s", arg) else "$template $arg"

    // Falls back to the raw template when formatting fails.
    private fun format(template: String, vararg args: Any): String =
        runCatching { String.format(Locale.US, template, *args) }.getOrDefault(template)
}
