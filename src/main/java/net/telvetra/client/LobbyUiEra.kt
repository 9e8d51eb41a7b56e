package net.telvetra.client

/** Lobby UI era selected by packet version. */
enum class LobbyUiEra {
    /** Packet versions before 20100413. */
    ERA_2004,
    /** Packet versions from 20100413 on. */
    ERA_2015,
}
