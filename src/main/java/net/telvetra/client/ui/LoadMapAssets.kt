package net.telvetra.client.ui

import kotlin.io.readText
import kotlin.text.Charsets
import net.telvetra.client.data.MapNameTable

/** Loads the navigation icons and the map name table. */
internal fun NavigationOverlay.loadMapAssets() {
    locIcon = textures.loadCiLocalFirst("navigation_interface3/ico_location.bmp")
    destIcon = textures.loadCiLocalFirst("navigation_interface3/ico_destination.bmp")
    // Tab icons for the NPC/MOB/MAP lists.
    iconNpc = textures.loadCiLocalFirst("navigation_interface3/icon_list_npc.bmp")
    iconMob = textures.loadCiLocalFirst("navigation_interface3/icon_list_mob.bmp")
    iconMap = textures.loadCiLocalFirst("navigation_interface3/icon_list_map.bmp")
    prefetchMarkerTypeIcons()
    // A missing or unreadable table leaves the map names empty.
    mapNames = try {
        val mnt = dataStore.ensureFile("mapnametable.txt")
        // The table is decoded as UTF-8; a null from ensureFile is treated like a missing table.
        if (mnt == null) emptyMap() else MapNameTable.parse(mnt.readText(Charsets.UTF_8))
    } catch (t: Throwable) {
        // Catching Throwable also turns Errors thrown while reading or parsing into an empty
        // table.
        emptyMap()
    }
}
