package net.telvetra.client.data.thor

import java.util.Locale

/**
 * Maps a path from a THOR patch (Windows style, e.g. `data\sprite\foo.spr`) to the on-disk root
 * it belongs to and a POSIX path below that root.
 */
object ThorPaths {
    /** Where a patched file goes. */
    enum class Root {
        /** The client's `data/` folder (loose files that override GRF content). */
        Data,

        /** The client's `System/` folder. */
        System,

        /** The client's `BGM/` folder. */
        Bgm,

        /** Any other file below the client root. */
        Files,

        /** A path that must not be written, such as a whole `.grf` archive. */
        Skip,
    }

    /** A resolved path: [relativePosix] is relative to [root] and uses `/` separators. */
    data class Target(val root: Root, val relativePosix: String)

    /**
     * Resolves [path]. `data\`, `System\` and `BGM\` prefixes (any case) select [Root.Data],
     * [Root.System] and [Root.Bgm]; a `.grf` file gives [Root.Skip].
     *
     * In [legacy] mode (archives patching the client folder rather than merging into a GRF),
     * every other path goes to [Root.Files]; by default such paths are not resolved.
     *
     * @return null for an empty, absolute-drive or parent-escaping (`..`) path, a bare root
     *   folder, or an unrooted path outside legacy mode.
     */
    fun resolve(path: String, legacy: Boolean = false): Target? {
        val parts = path.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
        if (parts.isEmpty()) return null
        if (parts.any { it == ".." || ':' in it || '\u0000' in it }) return null
        val whole = parts.joinToString("/")
        if (parts.last().endsWith(".grf", ignoreCase = true)) return Target(Root.Skip, whole)
        val root = when (parts[0].lowercase(Locale.ROOT)) {
            "data" -> Root.Data
            "system" -> Root.System
            "bgm" -> Root.Bgm
            else -> return if (legacy) Target(Root.Files, whole) else null
        }
        if (parts.size < 2) return null
        return Target(root, parts.drop(1).joinToString("/"))
    }
}
