/*
 * Models each NPC dialog step parsed from packets as one closed set of immutable values; most are
 * keyed by the NPC id, while Cutin carries an image name and a type instead.
 */
package net.telvetra.client.net

sealed class NpcDialogEvent {
    data class Say(val npcId: Long, val message: String) : NpcDialogEvent()
    data class WaitNext(val npcId: Long) : NpcDialogEvent()
    data class WaitClose(val npcId: Long) : NpcDialogEvent()
    data class Menu(val npcId: Long, val options: List<String>) : NpcDialogEvent()
    data class InputNumber(val npcId: Long) : NpcDialogEvent()
    data class InputText(val npcId: Long) : NpcDialogEvent()
    data class Cutin(val image: String, val type: Int) : NpcDialogEvent()
    data class CloseScript(val npcId: Long) : NpcDialogEvent()
}
