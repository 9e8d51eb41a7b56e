/*
 * Creates a character by passing name, slot, appearance, job, sex and six stats to the repository,
 * plus the UI state's PIN.
 */
package net.telvetra.client.screens

import net.telvetra.client.model.CharacterInfo

/**
 * Slot and stat values go to the repository unchecked.
 */
suspend internal fun LoginViewModel.createCharacterCall(
    name: String,
    slot: Int,
    hairStyle: Int,
    hairColor: Int,
    jobId: Int,
    sex: Int,
    str: Int,
    agi: Int,
    vit: Int,
    int: Int,
    dex: Int,
    luk: Int,
    current: LoginUiState,
): Result<List<CharacterInfo>> =
    // Only forward a four-character PIN; otherwise pass null.
    repository.createCharacter(
        name,
        slot,
        hairStyle,
        hairColor,
        jobId,
        sex,
        str,
        agi,
        vit,
        int,
        dex,
        luk,
        current.pincode.takeIf { it.length == 4 },
    )
