package net.telvetra.client.sprite

import net.telvetra.client.model.EffectState

/**
 * Job id plus riding bits of [EffectState] → the mounted job id whose body sprite [JobSprites] knows
 * (e.g. knight 7 riding → 13, crusader 14 → 21, lord knight 4008 → 4014).
 */
object MountTable {

    /** One mount: the job it rides from, the sprite job it shows, and the effect bits that put it on. */
    private class Mount(val mountedJob: Int, val mask: Int)

    /** Bits that put a peco, gryphon or dragon under a rider. */
    private const val RIDE_MASK = EffectState.RIDING or EffectState.DRAGON1 or EffectState.DRAGON2 or
        EffectState.DRAGON3 or EffectState.DRAGON4 or EffectState.DRAGON5

    private val MOUNTS: Map<Int, Mount> = mapOf(
        // Knight and crusader lines (normal, transcendent, baby).
        7 to Mount(13, RIDE_MASK),
        14 to Mount(21, RIDE_MASK),
        4008 to Mount(4014, RIDE_MASK),
        4015 to Mount(4022, RIDE_MASK),
        4030 to Mount(4036, RIDE_MASK),
        4037 to Mount(4044, RIDE_MASK),
        // Third jobs: rune knight (dragon), royal guard (gryphon), ranger (warg), mechanic (mado gear).
        4054 to Mount(4080, RIDE_MASK),
        4060 to Mount(4081, RIDE_MASK),
        4066 to Mount(4082, RIDE_MASK),
        4073 to Mount(4083, RIDE_MASK),
        4056 to Mount(4084, EffectState.WUGRIDER),
        4062 to Mount(4085, EffectState.WUGRIDER),
        4058 to Mount(4086, EffectState.MADOGEAR),
        4064 to Mount(4087, EffectState.MADOGEAR),
    )

    /**
     * The job id to draw for [jobId] with [effectState]: its mounted job when one of that mount's bits is
     * set, else [jobId] itself (also for jobs that have no mount).
     */
    fun displayJob(jobId: Int, effectState: Int): Int {
        val mount = MOUNTS[jobId] ?: return jobId
        return if (effectState and mount.mask != 0) mount.mountedJob else jobId
    }
}
