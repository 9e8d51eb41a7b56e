/*
 * Resolves the emotion sprite and action files through the data store once, parses the action
 * file, and caches rendered per-action frame strips and icon frames so later calls reuse them.
 * Rendering needs ensureLoaded to succeed first, and strip, icon and durationMs all reach it
 * through strip. A missing file or a failed parse sets miss, after which every call reports
 * failure without trying again. getBitmap maps an emotion type to an action index through Emotions
 * before taking the icon.
 */
package net.telvetra.client.sprite

import android.graphics.Bitmap
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import net.telvetra.client.data.RemoteDataStore

/**
 * 기본 제공 감정 스프라이트(sprite/이펙트/emotion.spr + emotion.act) 로더.
 * 한 번 못 찾으면 이후에는 다시 찾지 않는다.
 */
class EmotionSpriteCache(private val dataStore: RemoteDataStore) {

    @Volatile
    private var sprFile: File? = null

    @Volatile
    private var actFile: File? = null

    @Volatile
    private var act: ActFile? = null

    @Volatile
    private var miss: Boolean = false

    private val strips = ConcurrentHashMap<Int, AvatarRenderer.ActionStrip>()
    private val icons = ConcurrentHashMap<Int, Bitmap>()

    fun ensureLoaded(): Boolean {
        // This check runs without the lock as a fast path and is repeated inside synchronized, so
        // concurrent first callers resolve the files only once; if the sprite file has vanished
        // since loading, the call falls through and resolves it again.
        if (act != null && sprFile?.isFile == true) return true
        if (miss) return false
        synchronized(this) {
            if (act != null && sprFile?.isFile == true) return true
            if (miss) return false
            val spr = dataStore.ensureFile(SPR_REL)
            val actRes = dataStore.ensureFile(ACT_REL)
            if (spr == null || actRes == null || !spr.isFile || !actRes.isFile) {
                miss = true
                return false
            }
            // Any exception from parsing is treated like a missing file and marks the cache as a
            // permanent miss.
            val loadedAct = runCatching { ActFile.load(actRes) }.getOrNull()
            if (loadedAct == null) {
                miss = true
                return false
            }
            // act is written last, and the unlocked check reads act first, so a caller that sees
            // act non-null also sees sprFile and actFile through the volatile writes.
            sprFile = spr
            actFile = actRes
            act = loadedAct
            return true
        }
    }

    /** 액션 인덱스 → 전 프레임 스트립(캐시). */
    fun strip(actionIndex: Int): AvatarRenderer.ActionStrip? {
        if (actionIndex < 0) return null
        // Two threads missing the cache at once may both render; the later put replaces the
        // earlier strip.
        strips[actionIndex]?.let { return it }
        if (!ensureLoaded()) return null
        val spr = sprFile ?: return null
        val actionAct = actFile ?: return null
        val rendered = AvatarRenderer.renderPathClipStrip(spr, actionAct, actionIndex) ?: return null
        strips[actionIndex] = rendered
        return rendered
    }

    /** 아이콘용 단일 프레임(프레임 수의 약 1/5 지점, 없으면 첫 프레임). */
    fun icon(actionIndex: Int): Bitmap? {
        if (actionIndex < 0) return null
        icons[actionIndex]?.let { return it }
        val strip = strip(actionIndex) ?: return null
        val idx = Emotions.iconMotion(strip.frames.size)
        val bmp = strip.frames.getOrNull(idx) ?: strip.frames.firstOrNull() ?: return null
        icons[actionIndex] = bmp
        return bmp
    }

    /** Icon of emotion [emotionId] (its `/emotion` type), or null when the type or its sprite is unknown. */
    fun getBitmap(emotionId: Int): Bitmap? = Emotions.actionIndex(emotionId)?.let(::icon)

    fun durationMs(actionIndex: Int): Long {
        val strip = strip(actionIndex) ?: return DEFAULT_DURATION_MS
        // A per-action delay of 1 ms or less, or an absent one, falls back to 100 ms.
        val delayMs = act?.delaysMs?.getOrNull(actionIndex)?.takeIf { it > 1f } ?: 100f
        // Example: 8 frames at 100 ms gives 800, which is raised to the 1000 ms floor; 15 frames
        // at 120 ms gives 1800.
        return (strip.frames.size.coerceAtLeast(1) * delayMs).toLong().coerceAtLeast(DEFAULT_DURATION_MS)
    }

    fun delayMs(actionIndex: Int): Float {
        // Returns the 100 ms default when loading failed, without rendering a strip.
        if (!ensureLoaded()) return 100f
        return act?.delaysMs?.getOrNull(actionIndex)?.takeIf { it > 1f } ?: 100f
    }

    companion object {
        const val SPR_REL = "sprite/이펙트/emotion.spr"
        const val ACT_REL = "sprite/이펙트/emotion.act"
        private const val DEFAULT_DURATION_MS = 1000L
    }
}
