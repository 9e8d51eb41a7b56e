package net.telvetra.client.net

import net.telvetra.client.model.EffectState

/**
 * Immutable snapshot of the local player's live map state.
 *
 * @property posSeq   Sequence counter for position updates.
 * @property hardSync True when the state should be applied as a hard sync.
 * @property walkFromX/Y  Walk origin tile; -1 when not set.
 * @property fastMoveSeq  Counter for local fast-move starts.
 * @property status   Status token; defaults to "online".
 */
data class MapLiveState(
    val accountId:     Long,
    val charId:        Long,
    val mapName:       String,
    val x:             Int,
    val y:             Int,
    val dir:           Int,
    val connectHost:   String,
    val connectPort:   Int,
    val connected:     Boolean = true,
    val status:        String  = "online",
    /** Sequence number for position updates. */
    val posSeq:        Long    = 0L,
    /** True = this state is a hard sync. */
    val hardSync:      Boolean = false,
    /** Walk origin tile; -1 when not set. */
    val walkFromX:     Int     = -1,
    val walkFromY:     Int     = -1,
    val fastMoveSeq:   Long    = 0L,
    val pendingFastMove: PendingFastMove? = null,
    val pendingServerMove: PendingServerMove? = null,
    // Local walk and attack speed.
    val walkSpeed:     Int     = 150,
    val attackSpeed:   Int     = 300,

    // ── State masks ──────────────────────────────────────────────────────────
    val effectState:   Int     = 0,
    val bodyState:     Int     = 0,
    val healthState:   Int     = 0,

    // ── Buff flags ───────────────────────────────────────────────────────────
    val energyCoat:    Boolean = false,
    val quicken:       Boolean = false,
    val fury:          Boolean = false,
    val bladeStop:     Boolean = false,
    val marionette:    Boolean = false,

    // ── Sub-state fields ─────────────────────────────────────────────────────
    val isGuard:       Boolean = false,

    /** Cart type; 0 = no cart. */
    val cartType:      Int     = 0,

    /** Cart snapshot counter. */
    val cartSeq:       Int     = 0,

    /** Storage snapshot counter. */
    val storageSeq:    Int     = 0,

    /** Whether the storage is open. */
    val storageOpen:   Boolean = false,

    /** Number of items in the current storage snapshot. */
    val storageCount:  Int     = 0,

    /** Maximum storage capacity from the current snapshot. */
    val storageMax:    Int     = 0,

    /** Equipment look. */
    val weapon:        Int     = 0,
    val shield:        Int     = 0,
    val headTop:       Int     = 0,
    val headMid:       Int     = 0,
    val headBottom:    Int     = 0,
    val robe:          Int     = 0,

    /** Weapon attack reach. */
    val attackRange:   Int     = 1,

    /** Pulse counter for a local attack. */
    val localAttackPulse: Int  = 0,

    val localAttackLeftDamage: Int = 0,

    /** Pulse counter for a local pickup. */
    val localPickupPulse: Int  = 0,

    /** Pulse counter for a local sit. */
    val localSitPulse: Int = 0,

    /** Pulse counter for a local stand. */
    val localStandPulse: Int = 0,

    /** Pulse counter for a local play dead. */
    val localPlayDeadPulse: Int = 0,

    /** Current local play dead pose. */
    val localPlayDeadOn: Boolean = false,

    /** HP/SP values. -1 means unknown. */
    val hp:            Long    = -1L,
    val maxHp:         Long    = -1L,
    val sp:            Long    = -1L,
    val maxSp:         Long    = -1L,

    /** Character info fields. */
    val name:          String  = "",
    val jobId:         Int     = 0,
    val baseLevel:     Int     = 1,
    val jobLevel:      Int     = 1,
    val baseExp:       Long    = 0,
    val baseExpNext:   Long    = 0,
    val jobExp:        Long    = 0,
    val jobExpNext:    Long    = 0,
    val weight:        Int     = 0,
    val maxWeight:     Int     = 0,
    val zeny:          Long    = 0,

    /** Inventory snapshot counter. */
    val inventorySeq:  Int     = 0,

    /** Skill snapshot counter. */
    val skillSeq:      Int     = 0,

    /** Quest snapshot counter. */
    val questSeq:      Int     = 0,

    /** Status-icon snapshot counter. */
    val statusIconSeq: Int     = 0,

    /** Status sheet for the status window. */
    val statusSheet:   CharStatusPackets.Sheet = CharStatusPackets.Sheet(),

    val restartCharSelectPulse: Int = 0,
    val localResurrectPulse:    Int = 0,
) {
    /** Equipment-look view of this state. */
    fun toEquipLook(): LocalEquipLook =
        LocalEquipLook(weapon, shield, headTop, headMid, headBottom, robe)

    /** True when a cart type is set or the effect state carries a cart. */
    fun hasPushCart(): Boolean =
        cartType > 0 || EffectState.cartNum(effectState) > 0
}
