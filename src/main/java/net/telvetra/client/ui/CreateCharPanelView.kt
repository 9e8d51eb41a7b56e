/*
 * Drives a character-creation panel, whose state travels through CreateCharDraft via snapshot and
 * restore.
 */
package net.telvetra.client.ui

interface CreateCharPanelView {
    fun openForSlot(targetSlot: Int)
    fun setAccountSex(sex: Int)
    fun setLoading(loading: Boolean)
    fun restore(draft: CreateCharDraft)
    fun snapshot(): CreateCharDraft
}
