/*
 * State the owner pushes into the login panel; reload does nothing by default.
 */
package net.telvetra.client.ui

interface LoginPanelView {
    fun setCredentials(username: String, password: String, keep: Boolean)
    fun setLoading(loading: Boolean)
    fun setRegisterAvailable(available: Boolean)
    fun reload() {}
}
