/*
 * Lets callers fill the server list and move its highlight. reloadArt does nothing unless it is
 * overridden.
 */
package net.telvetra.client.ui

import net.telvetra.client.model.CharServerInfo

internal interface ServerSelectPanelView {
    fun setServers(servers: List<CharServerInfo>)
    fun setSelectedIndex(index: Int)
    fun reloadArt() {}
}
