/*
 * Confirms deleting a character by sending its id with the email, returning the character list.
 */
package net.telvetra.client.screens

import net.telvetra.client.model.CharacterInfo

suspend internal fun LoginViewModel.confirmDeleteWithEmailCall(
    character: CharacterInfo,
    email: String,
): Result<List<CharacterInfo>> =
    repository.confirmDeleteWithEmail(character.charId, email)
