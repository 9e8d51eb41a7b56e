package net.telvetra.client.net

/** Spirit ball count for an actor. */
data class SpiritBallEvent(val aid: Long, val num: Int)
