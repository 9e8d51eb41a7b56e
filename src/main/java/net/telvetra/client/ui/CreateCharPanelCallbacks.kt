/*
 * Receives the character-creation form's submitted fields in one call, or its cancellation.
 */
package net.telvetra.client.ui

interface CreateCharPanelCallbacks {
    fun onCreate(name: String, slot: Int, hairStyle: Int, hairColor: Int, jobId: Int, sex: Int, str: Int, agi: Int, vit: Int, intStat: Int, dex: Int, luk: Int)
    fun onCancel()
}
