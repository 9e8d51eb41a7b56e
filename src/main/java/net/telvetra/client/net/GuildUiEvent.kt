/*
 * Defines a closed set of guild UI events: payload-free objects signal that some category of guild
 * data changed or that the guild was left, while data classes carry specific values.
 */
package net.telvetra.client.net

/** UI events for the Guild UI. */
sealed class GuildUiEvent {
    data object ListChanged : GuildUiEvent()
    data object NoticeChanged : GuildUiEvent()
    data object EmblemChanged : GuildUiEvent()
    data object SkillsChanged : GuildUiEvent()
    data object ExpulsionsChanged : GuildUiEvent()
    data object PositionsChanged : GuildUiEvent()
    data class Position(val aid: Long, val x: Int, val y: Int, val remove: Boolean) : GuildUiEvent()
    data class CreateResult(val result: Int) : GuildUiEvent()
    data object Left : GuildUiEvent()
    data class Error(val message: String) : GuildUiEvent()
}
