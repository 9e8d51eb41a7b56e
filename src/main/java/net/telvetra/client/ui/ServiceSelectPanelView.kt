package net.telvetra.client.ui

/**
 * View-layer entry points for the service selection panel.
 */
interface ServiceSelectPanelView {
    /** Reload the connection rows. */
    fun reloadConnections()

    /**
     * Update list selection.
     *
     * @param index Zero-based index in the parsed service list.
     */
    fun setSelectedIndex(index: Int)

    /**
     * Update the brand label.
     *
     * @param label Display name.
     */
    fun applyBrandLabel(label: String?) {}

    /**
     * Apply an accent color, or `null` to clear it.
     *
     * @param color Color value, or `null`.
     */
    fun applyAccentColor(color: Int?) {}
}
