/*
 * Parses a comma-separated recipe asset into a map keyed by produced item id and answers per-item
 * questions from that map. The asset is loaded lazily on the first lookup. Every public lookup
 * goes through recipe, which calls ensureLoaded, so callers need no setup step. Companion helpers
 * classify optional refine material ids without using the map.
 */
package net.telvetra.client.sprite

import android.content.res.AssetManager
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Loads produce recipes from `assets/produce_db.txt`. Only recipes with listed materials
 * show the material confirm flow; weapon forge recipes allow the optional slots.
 */
class ProduceRecipeRepository(
    private val assets: AssetManager? = null,
) {
    data class Material(val itemId: Int, val amount: Int)

    data class Recipe(
        val itemId: Int,
        val itemLv: Int,
        val skillId: Int,
        val skillLv: Int,
        val materials: List<Material>,
    ) {
        /**
         * Only levels 1 to 3 count as weapon forge; level 0 does not.
         */
        val isWeaponForge: Boolean get() = itemLv in 1..3
        val isPharmacy: Boolean get() = itemLv == 22 || skillId == SKILL_PHARMACY
        val hasMaterialConfirm: Boolean get() = materials.isNotEmpty()
        /** Weapon forge lets optional slots be toggled (Star Crumb / elemental stones). */
        val allowsOptionalSlots: Boolean get() = isWeaponForge
    }

    private val byId = ConcurrentHashMap<Int, Recipe>()
    private val loaded = AtomicBoolean(false)

    /**
     * The check outside the lock skips locking once loading is done, and the check inside stops
     * two racing threads from both parsing. The flag is set even when no AssetManager was given or
     * the asset is missing, so a failed load is never retried.
     */
    fun ensureLoaded() {
        if (loaded.get()) return
        synchronized(this) {
            if (loaded.get()) return
            loadAsset()
            loaded.set(true)
        }
    }

    fun recipe(itemId: Int): Recipe? {
        ensureLoaded()
        return byId[itemId]
    }

    fun needsMaterialConfirm(itemId: Int): Boolean = recipe(itemId)?.hasMaterialConfirm == true

    /** True for recipes that expose the optional-refine panel (weapon forge). */
    fun allowsOptionalSlots(itemId: Int): Boolean = recipe(itemId)?.allowsOptionalSlots == true

    /**
     * Returns null when there is no recipe or it has no materials. For pairs (512,3) and (513,0)
     * it gives "3 <name>" and then "<name>", because a zero amount prints the name alone; a blank
     * name becomes "Item 513".
     */
    fun materialsText(itemId: Int, nameOf: (Int) -> String): String? {
        val recipe = recipe(itemId) ?: return null
        if (recipe.materials.isEmpty()) return null
        return recipe.materials.joinToString("\n") { mat ->
            val name = nameOf(mat.itemId).ifBlank { "Item ${mat.itemId}" }
            if (mat.amount > 0) "${mat.amount} $name" else name
        }
    }

    private fun loadAsset() {
        val mgr = assets ?: return
        val text = runCatching {
            mgr.open(ASSET).bufferedReader().use { it.readText() }
        }.getOrNull() ?: run {
            Log.w(TAG, "missing $ASSET")
            return
        }
        var count = 0
        // Line format: itemId, itemLv, skillId, skillLv, then (materialId, amount) pairs.
        text.lineSequence().forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("//")) return@forEach
            val cols = line.split(',').map { it.trim() }
            if (cols.size < 4) return@forEach
            val itemId = cols[0].toIntOrNull() ?: return@forEach
            val itemLv = cols[1].toIntOrNull() ?: return@forEach
            val skillId = cols[2].toIntOrNull() ?: return@forEach
            val skillLv = cols[3].toIntOrNull() ?: return@forEach
            val materials = ArrayList<Material>()
            var i = 4
            // Stops at a trailing unpaired column or at a non-numeric one, keeping the recipe.
            // Material ids of 0 or less are dropped, and negative amounts become 0.
            while (i + 1 < cols.size) {
                val matId = cols[i].toIntOrNull() ?: break
                val amt = cols[i + 1].toIntOrNull() ?: break
                if (matId > 0) {
                    materials.add(Material(matId, amt.coerceAtLeast(0)))
                }
                i += 2
            }
            // A repeated itemId replaces the earlier recipe, yet count counts both lines.
            byId[itemId] = Recipe(itemId, itemLv, skillId, skillLv, materials)
            count++
        }
        Log.i(TAG, "loaded $count produce recipes")
    }

    companion object {
        private const val TAG = "ProduceRecipe"
        private const val ASSET = "produce_db.txt"
        private const val SKILL_PHARMACY = 228

        /** Optional weapon-refine materials. */
        const val ITEMID_STAR_CRUMB = 1000
        val ELEMENTAL_STONES = intArrayOf(994, 995, 996, 997)

        fun isOptionalMaterial(itemId: Int): Boolean =
            itemId == ITEMID_STAR_CRUMB || itemId in ELEMENTAL_STONES

        fun isElementalStone(itemId: Int): Boolean = itemId in ELEMENTAL_STONES
    }
}
