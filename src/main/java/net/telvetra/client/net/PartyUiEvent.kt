package net.telvetra.client.net

/**
 * UI-facing party push events. These describe state changes the overlay should
 * react to.
 */
sealed class PartyUiEvent {

    /** Result code of a party creation. */
    data class CreateResult(val result: Int) : PartyUiEvent()

    /** The party broke up or was left. */
    data object Left : PartyUiEvent()

    /** The member list changed; UI should re-sync. */
    data object ListChanged : PartyUiEvent()

    /** A member's map position changed (remove=true → dropped off map). */
    data class Position(val aid: Long, val x: Int, val y: Int, val remove: Boolean) : PartyUiEvent()

    /** A member's HP updated. */
    data class MemberHp(val aid: Long, val hp: Long, val maxHp: Long) : PartyUiEvent()

    /** Party options changed. */
    data object OptionsChanged : PartyUiEvent()
}
