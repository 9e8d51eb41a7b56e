package net.telvetra.client.sprite

import android.graphics.Bitmap
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.model.CharacterInfo

/**
 * Player character sprites: fetches every SPR/ACT/PAL file that [JobSprites] names for a character (body,
 * head, palettes, headgear, robe, weapon, shield) through [RemoteDataStore.ensureFile], then renders them
 * with [AvatarRenderer] from [RemoteDataStore.cacheRoot]. Every call blocks on file fetches: call it off the
 * main thread.
 */
class AvatarRepository(private val dataStore: RemoteDataStore) {

    /**
     * Timing of one action/direction: [delayMs] per frame, the ACT event id of each frame ([eventIds], -1 for
     * none), the ACT's sound names that those ids index, and the body's [frameCount].
     */
    class ActionInfo(
        val delayMs: Float,
        val eventIds: IntArray,
        val sounds: List<String>,
        val frameCount: Int,
    )

    private val version = AtomicInteger(0)

    /** Paths already on disk, so a character's files are looked up once. */
    private val present = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    private var shadow: Bitmap? = null

    /** Changes whenever a sprite or palette file lands, so callers drop strips rendered without it. */
    val assetVersion: Int
        get() = version.get()

    init {
        dataStore.addOnFileReadyListener { rel ->
            if (rel.startsWith("sprite/") || rel.startsWith("palette/")) version.incrementAndGet()
        }
    }

    /**
     * Every frame of [action] facing [col] (0..7) for [ch], as same-size rasters. [headDirOverride] 0 keeps
     * the head turning as the act plays it; 1..n keeps only the frames of body frame n (the head looking
     * that way). Null when the body sprite is missing.
     */
    fun animationStrip(ch: CharacterInfo, action: Int, col: Int, headDirOverride: Int): AvatarRenderer.ActionStrip? {
        val c = mounted(ch)
        ensureCharacterFiles(c)
        val strip = synchronized(AvatarRenderer) {
            AvatarRenderer.renderActionStrip(
                dataStore.cacheRoot(), c.jobId, c.sex, c.hair, c.hairColor, c.clothesColor,
                c.headBottom, c.headMid, c.headTop, c.robe, c.weapon, c.shield,
                action = action, direction = col, maxSize = 0,
            )
        }
        if (strip == null) {
            Log.w(TAG, "no strip job=${c.jobId} sex=${c.sex} action=$action dir=$col (${dataStore.lastError})")
            return null
        }
        if (headDirOverride <= 0) return strip
        val band = strip.bandFrames.coerceAtLeast(1)
        val from = headDirOverride * band
        if (from >= strip.frames.size) return strip
        return strip.copy(frames = strip.frames.subList(from, minOf(strip.frames.size, from + band)))
    }

    /**
     * Every frame of [action] facing [col] for a standalone SPR/ACT pair ([sprPath], [actPath] relative to
     * the data root: falcon, cart, effects), scaled to fit [maxSize] when it is positive.
     */
    fun pathActionStrip(sprPath: String, actPath: String, action: Int, col: Int, maxSize: Int): AvatarRenderer.ActionStrip? {
        val spr = ensure(sprPath) ?: return null
        val act = ensure(actPath) ?: return null
        return synchronized(AvatarRenderer) {
            AvatarRenderer.renderPathActionStrip(spr, act, action, col, maxSize)
        }
    }

    /** The standing frame of [ch] facing [direction], trimmed to what it draws; null without a body sprite. */
    fun load(ch: CharacterInfo, direction: Int): Bitmap? {
        val c = mounted(ch)
        ensureCharacterFiles(c)
        return synchronized(AvatarRenderer) {
            AvatarRenderer.renderAction(
                dataStore.cacheRoot(), c.jobId, c.sex, c.hair, c.hairColor, c.clothesColor,
                c.headBottom, c.headMid, c.headTop, c.robe, c.weapon, c.shield,
                action = 0, direction = direction, frame = 0, maxSize = 0,
            )
        }
    }

    /** The ground shadow (`sprite/shadow.spr`), kept once rendered; null while its files are missing. */
    fun loadShadow(): Bitmap? {
        shadow?.let { return it }
        if (ensure(SHADOW_SPR) == null || ensure(SHADOW_ACT) == null) return null
        val bmp = synchronized(AvatarRenderer) { AvatarRenderer.renderShadow(dataStore.cacheRoot()) }
        shadow = bmp
        return bmp
    }

    /** Timing of [ch]'s body for [action] facing [dir]; null when its body ACT is missing or unreadable. */
    fun actionInfo(ch: CharacterInfo, action: Int, dir: Int): ActionInfo? {
        val c = mounted(ch)
        return pathActionInfo(JobSprites.bodyActPath(c.jobId, c.sex), action, dir)
    }

    /** Timing of the ACT at [actPath] (relative to the data root) for [action] facing [dir]. */
    fun pathActionInfo(actPath: String, action: Int, dir: Int): ActionInfo? {
        val file = ensure(actPath) ?: return null
        val act = runCatching { ActFile.load(file) }.getOrElse {
            Log.w(TAG, "act unreadable $actPath: ${it.message}")
            return null
        }
        val count = act.frameCount(action, dir).coerceAtLeast(1)
        val events = IntArray(count) { act.frame(action, dir, it)?.eventId ?: -1 }
        return ActionInfo(act.delayMs(action, dir), events, act.sounds, count)
    }

    /**
     * [view] standing, facing south, fitted into a [w]×[h] bitmap with its feet near the bottom; null without
     * a body sprite.
     */
    fun resolve(view: CharacterInfo, w: Int, h: Int): Bitmap? {
        val strip = animationStrip(view, 0, 0, 0)
        val body = strip?.frames?.firstOrNull() ?: load(view, 0) ?: return null
        val foot = strip?.bodyFootPadPx ?: 0f
        return PaperdollFit.toSlot(body, foot, w, h, 0)
    }

    /** [ch] with its job replaced by the mounted job its riding bits show. */
    private fun mounted(ch: CharacterInfo): CharacterInfo {
        val job = MountTable.displayJob(ch.jobId, ch.effectState)
        return if (job == ch.jobId) ch else ch.copy(jobId = job)
    }

    /** Fetches every file [JobSprites] names for [c]; missing optional layers are left to the renderer. */
    private fun ensureCharacterFiles(c: CharacterInfo) {
        val paths = buildList {
            add(JobSprites.bodySprPath(c.jobId, c.sex))
            add(JobSprites.bodyActPath(c.jobId, c.sex))
            add(JobSprites.headSprPath(c.hair, c.sex, c.jobId))
            add(JobSprites.headActPath(c.hair, c.sex, c.jobId))
            if (c.clothesColor > 0) add(JobSprites.bodyPalettePath(c.jobId, c.sex, c.clothesColor))
            for (acc in listOf(c.headBottom, c.headMid, c.headTop).filter { it > 0 }.distinct()) {
                add(JobSprites.accSprPath(acc, c.sex))
                add(JobSprites.accActPath(acc, c.sex))
            }
            if (c.robe > 0) {
                add(JobSprites.robeSprPath(c.robe, c.jobId, c.sex))
                add(JobSprites.robeActPath(c.robe, c.jobId, c.sex))
            }
            if (c.weapon > 0) {
                add(JobSprites.weaponSprPath(c.weapon, c.jobId, c.sex))
                add(JobSprites.weaponActPath(c.weapon, c.jobId, c.sex))
                add(JobSprites.weaponTrailSprPath(c.weapon, c.jobId, c.sex))
                add(JobSprites.weaponTrailActPath(c.weapon, c.jobId, c.sex))
            }
            if (c.shield > 0) {
                add(JobSprites.shieldSprPath(c.shield, c.jobId, c.sex))
                add(JobSprites.shieldActPath(c.shield, c.jobId, c.sex))
            }
        }
        for (rel in paths) if (rel != null) ensure(rel)
        // The first hair palette candidate that exists wins (JobSprites.findHairPaletteFile).
        for (rel in JobSprites.hairPaletteCandidates(c.hair, c.sex, c.hairColor, c.jobId)) {
            if (ensure(rel) != null) break
        }
    }

    /** [rel] on disk under the data root, fetched when absent; null when the data has no such file. */
    private fun ensure(rel: String): File? {
        if (rel in present) {
            val local = File(dataStore.cacheRoot(), rel)
            if (local.isFile) return local
            present.remove(rel)
        }
        val file = dataStore.ensureFile(rel) ?: return null
        // Only a copy at the exact path is remembered; a differently cased one is looked up again next time.
        if (file.path == File(dataStore.cacheRoot(), rel).path) present.add(rel)
        return file
    }

    private companion object {
        const val TAG = "AvatarRepository"
        const val SHADOW_SPR = "sprite/shadow.spr"
        const val SHADOW_ACT = "sprite/shadow.act"
    }
}
