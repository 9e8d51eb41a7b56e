/*
 * Events that the character-select panel reports to its owner: login, creating a character,
 * reserving, confirming and cancelling deletion, and closing.
 */
package net.telvetra.client.ui

import net.telvetra.client.model.CharacterInfo

interface CharSelectPanelCallbacks {
  fun onLogin(character: CharacterInfo)
  fun onAddCharacter(slot: Int)
  fun onDeleteReserve(character: CharacterInfo)
  fun onDeleteConfirm(character: CharacterInfo, email: String)
  fun onDeleteCancel(character: CharacterInfo)
  fun onClose()
}
