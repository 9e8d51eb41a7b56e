/*
 * Events the login panel reports: field edits, Keep toggles, and button presses.
 */
package net.telvetra.client.ui

interface LoginPanelCallbacks {
    fun onUsernameChanged(value: String)
    fun onPasswordChanged(value: String)
    fun onKeepChanged(checked: Boolean)
    fun onLogin()
    fun onRegister()
    fun onExit()
}
