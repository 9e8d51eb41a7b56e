package net.telvetra.client.ui

import net.telvetra.client.data.ClientInfoParser
import net.telvetra.client.data.master.MasterServerConfig

/**
 * Host-side callbacks from the service selection panel.
 */
interface ServiceSelectPanelCallbacks {
    /**
     * A service was chosen.
     *
     * @param connection Chosen service row.
     * @param index Zero-based index in the panel list.
     */
    fun onServiceChosen(connection: ClientInfoParser.Connection, index: Int)

    /** User chose Exit. */
    fun onExitClicked()

    /**
     * Master server config was received.
     *
     * @param config Parsed master payload.
     */
    fun onMasterConfig(config: MasterServerConfig) {}

    /**
     * Master server could not be used.
     *
     * @param reason Short reason text.
     */
    fun onMasterUnavailable(reason: String) {}
}
