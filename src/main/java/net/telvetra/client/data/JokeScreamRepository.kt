/*
 * Supplies a random joke or scream line. Both lists are loaded once from files provided by
 * RemoteDataStore, and the built-in lists are substituted when a file is missing or gives no
 * entries. The first call to either random method triggers loading, and after that the lists are
 * only read.
 */
package net.telvetra.client.data

import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random

/** Loads frost-joke and scream lines from data tables, with built-in fallbacks. */
class JokeScreamRepository(
    private val dataStore: RemoteDataStore,
) {
    @Volatile
    private var loaded = false
    private val jokes = AtomicReference<List<String>>(emptyList())
    private val screams = AtomicReference<List<String>>(emptyList())

    fun ensureLoaded() {
        // Double-checked: the volatile flag skips the lock once loading is done, and the second
        // check inside the lock stops two threads from both loading.
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            jokes.set(loadTable("ba_frostjoke.txt").ifEmpty { FALLBACK_JOKES })
            screams.set(loadTable("dc_scream.txt").ifEmpty { FALLBACK_SCREAMS })
            loaded = true
        }
    }

    fun randomJoke(): String? {
        ensureLoaded()
        val list = jokes.get()
        if (list.isEmpty()) return null
        // Uniform pick over every entry of the current list.
        return list[Random.nextInt(list.size)]
    }

    fun randomScream(): String? {
        ensureLoaded()
        val list = screams.get()
        if (list.isEmpty()) return null
        return list[Random.nextInt(list.size)]
    }

    private fun loadTable(rel: String): List<String> {
        // A file the store cannot provide counts as an empty table, which ensureLoaded replaces
        // with the fallback list.
        val file = dataStore.ensureFile(rel) ?: return emptyList()
        return parseTable(file)
    }

    companion object {
        /** Matches a `//` comment line together with the newline before it. */
        private val COMMENT_LINE = Regex("\n(//[^\n]+)")

        fun parseTable(file: File): List<String> {
            // If reading as UTF-8 throws, one retry reads the file as ISO-8859-1; if that throws
            // too, the table is empty.
            val table = runCatching { file.readBytes().toString(Charsets.UTF_8) }
                .getOrElse { runCatching { file.readText(Charsets.ISO_8859_1) }.getOrNull() }
                ?: return emptyList()
            // Prepending a newline lets a comment on the first line match as well. Example:
            // "a\tb\n//x\nc" becomes "\na\tb\nc", giving the entries a, b and c.
            val cleaned = COMMENT_LINE.replace("\n$table", "")
            // Tabs and newlines both separate entries, so one line may hold several, and blank
            // pieces are dropped.
            return cleaned
                .split('\t', '\n')
                .mapNotNull { piece ->
                    val line = piece.trim()
                    if (line.isEmpty()) null else line
                }
        }

        private val FALLBACK_JOKES = listOf(
            "I'm getting frostbite over here!",
            "By the power of Lutie, I shower thee with ice!",
            "Poring.. Poporing.. Then the next is Popopoporing?!",
            "Hollgrehenn!! Don't break my sword!",
            "My skill is Lame!! Why, you ask? Because I'm Lame..",
        )
        private val FALLBACK_SCREAMS = listOf(
            "Kyaaaa!",
            "Ahhhh!",
            "Eeeeeek!",
            "Nooooo!",
            "Help meeee!",
        )
    }
}
