/*
 * Turns the active packet version and the active master server config into lobby UI choices. Most
 * checks compare a packet version, by default from packetVerForLobbyUi, against a minimum
 * constant. The properties are recomputed on each read, so they follow Config.activePacketVer and
 * MasterApiClient.getActive() at that moment. Char-creation mode and deletion settings come from
 * the master config's ui section, with fixed fallbacks when no config is active.
 */
package net.telvetra.client

import net.telvetra.client.data.master.MasterApiClient
import net.telvetra.client.data.master.MasterServerConfig

/** Era-specific lobby UI toggles derived from the active packet version and the master server config. */
internal object ClientUi {
    const val ERA_2015_MIN_PACKETVER = 20100413

    const val SKILL_LIST_TABS_MIN_PACKETVER = 20090601

    const val EQUIPMENT_TABS_MIN_PACKETVER = 20101124

    const val CHAR_SELECT_V3_MIN_PACKETVER = 20141016

    const val CHAR_CREATE_V3_MIN_PACKETVER = 20151001

    fun packetVerForLobbyUi(): Int {
        val ver = Config.activePacketVer
        // The levelupgames tenant on 20151029 is shown with the 2004 lobby layout.
        return if (Config.TENANT_SLUG.equals("levelupgames", ignoreCase = true) && ver == 20151029) {
            20041215
        } else {
            ver
        }
    }

    /**
     * For example, 20041215 falls below 20100413 and gives ERA_2004, while 20151029 gives
     * ERA_2015.
     */
    fun lobbyUiEra(packetVer: Int = packetVerForLobbyUi()): LobbyUiEra =
        if (packetVer < ERA_2015_MIN_PACKETVER) LobbyUiEra.ERA_2004 else LobbyUiEra.ERA_2015

    fun supportsCharSelectV3(packetVer: Int = packetVerForLobbyUi()): Boolean =
        packetVer >= CHAR_SELECT_V3_MIN_PACKETVER

    fun supportsCharCreateV3(packetVer: Int = packetVerForLobbyUi()): Boolean =
        packetVer >= CHAR_CREATE_V3_MIN_PACKETVER

    fun charCreateMode(): MasterServerConfig.CharCreateMode =
        MasterApiClient.getActive()?.ui?.charCreate
            ?: MasterServerConfig.CharCreateMode.AUTO

    fun supportsSkillListTabs(packetVer: Int = packetVerForLobbyUi()): Boolean =
        packetVer >= SKILL_LIST_TABS_MIN_PACKETVER

    fun supportsEquipmentTabs(packetVer: Int = packetVerForLobbyUi()): Boolean =
        packetVer >= EQUIPMENT_TABS_MIN_PACKETVER

    val isEra2004: Boolean
        get() = lobbyUiEra() == LobbyUiEra.ERA_2004

    val isEra2015: Boolean
        get() = lobbyUiEra() == LobbyUiEra.ERA_2015

    val useCharSelectV3: Boolean
        get() = supportsCharSelectV3()

    val useCharCreateV3: Boolean
        get() = when (charCreateMode()) {
            MasterServerConfig.CharCreateMode.EP5 -> false
            MasterServerConfig.CharCreateMode.V3 -> true
            MasterServerConfig.CharCreateMode.AUTO -> supportsCharCreateV3()
        }

    val forceLegacyCharCreate: Boolean
        get() = charCreateMode() == MasterServerConfig.CharCreateMode.EP5

    fun charDelOption(): Int =
        MasterApiClient.getActive()?.ui?.charDelOption?.coerceIn(1, 3) ?: 1

    /**
     * A negative delay becomes 0, and a missing one also gives 0.
     */
    fun charDelDelaySeconds(): Int =
        MasterApiClient.getActive()?.ui?.charDelDelay?.coerceAtLeast(0) ?: 0

    /** Birthdate confirmation is used when bit 2 is set and bit 1 is not. */
    fun charDelConfirmUsesBirthdate(): Boolean {
        val option = charDelOption()
        // After clamping to 1..3, only option 2 passes, because 1 and 3 both have bit 1 set.
        return (option and 0x02) != 0 && (option and 0x01) == 0
    }

    val useSkillListTabs: Boolean
        get() = supportsSkillListTabs()

    val useEquipmentTabs: Boolean
        get() = supportsEquipmentTabs()

    val useEp5BasicInfo: Boolean
        get() = isEra2004

    val useMid2015BasicInfo: Boolean
        get() = isEra2015

    /**
     * lobbyUiEra always returns one of the two eras, so this and the next two properties are true
     * for every packet version.
     */
    val useEp5Navigation: Boolean
        get() = isEra2004 || isEra2015

    val useEp5NpcStore: Boolean
        get() = isEra2004 || isEra2015

    val useEp5Guild: Boolean
        get() = isEra2004 || isEra2015
}
