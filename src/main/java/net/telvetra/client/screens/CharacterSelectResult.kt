package net.telvetra.client.screens

import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.model.MapEnterResult

/** Enters the map with the chosen character; the pincode is only sent when it has exactly 4 characters. */
internal fun selectCharacterResult(
    model: LoginViewModel,
    info: CharacterInfo,
    current: LoginUiState,
): Result<MapEnterResult> {
    // A pincode of any other length, including empty, is passed as null so it is not sent.
    val pinArg = if (current.pincode.length == 4) current.pincode else null
    // Surrounding whitespace is stripped from the host before use.
    return model.repository.selectAndEnterMap(info, current.host.trim(), pinArg)
}
