/*
 * Cancels a character's pending deletion by id, returning the repository's character list.
 */
package net.telvetra.client.screens

import net.telvetra.client.model.CharacterInfo

suspend internal fun LoginViewModel.cancelDeleteCall(character: CharacterInfo): Result<List<CharacterInfo>> =
    repository.cancelDelete(character.charId)
