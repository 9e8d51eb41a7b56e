/*
 * Reserves a character for deletion by id, returning the repository's character list.
 */
package net.telvetra.client.screens

import net.telvetra.client.model.CharacterInfo

suspend internal fun LoginViewModel.reserveDeleteCall(character: CharacterInfo): Result<List<CharacterInfo>> =
    repository.reserveDelete(character.charId)
