/*
 * Operations an owner calls on the character-select panel to fill its slots, toggle loading and
 * query its selection and busy state.
 */
package net.telvetra.client.ui

import net.telvetra.client.model.CharacterInfo

interface CharSelectPanelView {
  fun setCharacters(
    characters: List<CharacterInfo>,
    focusSlot: Int? = null,
    openCharSlots: Int = Int.MAX_VALUE,
  )

  fun setLoading(loading: Boolean)

  fun currentSelectedSlot(): Int

  fun isBusy(): Boolean

  /**
   * By default the message is not consumed.
   */
  fun consumeLobbyError(message: String): Boolean = false
}
