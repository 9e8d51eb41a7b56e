/*
 * Holds an account id together with the characters listed for it.
 */
package net.telvetra.client.model

data class CharListResult(
    val accountId: Long,
    val characters: List<CharacterInfo>
)
