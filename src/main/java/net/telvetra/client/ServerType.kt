package net.telvetra.client

/** Server emulator family a service runs; picks protocol details that differ between them. */
enum class ServerType {
    HERCULES;

    companion object {
        /** Case-insensitive name match; null for null, blank or unknown values. */
        fun parse(raw: String?): ServerType? {
            val name = raw?.trim().orEmpty()
            if (name.isEmpty()) return null
            return values().firstOrNull { it.name.equals(name, ignoreCase = true) }
        }
    }
}
