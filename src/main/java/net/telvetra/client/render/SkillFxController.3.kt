package net.telvetra.client.render

import android.content.Context
import android.graphics.Bitmap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import net.telvetra.client.data.JokeScreamRepository
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.sprite.SkillEffectRepository
import net.telvetra.client.ui.UiBmp

class SkillFxController(context: Context) {

    private val dataStore  = RemoteDataStore(context)
    private val effects    = SkillEffectRepository(context)
    /**
     * lazy means this is built only on first use, not when the controller is created.
     */
    private val jokeScream by lazy { JokeScreamRepository(context, dataStore) }

    private val io: ExecutorService = Executors.newFixedThreadPool(2)
    private val loadStarted  = AtomicBoolean(false)
    @Volatile private var loadComplete  = false
    @Volatile private var nextRetryMs   = 0L

    // ── Bitmaps — published once before loadComplete = true ────────────────
    @Volatile private var alphaDown:          Bitmap? = null
    @Volatile private var alphaCenter:        Bitmap? = null
    @Volatile private var ringTex:            Bitmap? = null
    @Volatile private var magicRedTex:        Bitmap? = null
    @Volatile private var ringBlue:           Bitmap? = null
    @Volatile private var magicGreen:         Bitmap? = null
    @Volatile private var guardkTex:          Bitmap? = null
    @Volatile private var alpha1:             Bitmap? = null
    @Volatile private var ringYellow:         Bitmap? = null
    @Volatile private var ringPurple:         Bitmap? = null
    @Volatile private var ringBlack:          Bitmap? = null
    @Volatile private var ringWhite:          Bitmap? = null
    @Volatile private var landProtectorBmp:   Bitmap? = null
    @Volatile private var shieldBoomerangBmp: Bitmap? = null
    @Volatile private var devotionLineBmp:    Bitmap? = null
    @Volatile private var lockOnBmp:          Bitmap? = null
    @Volatile private var resurrectionRingBmp: Bitmap? = null
    @Volatile private var magicTargetBmp:     Bitmap? = null
    @Volatile private var endureBmp:          Bitmap? = null
    @Volatile private var firstAidBmp:        Bitmap? = null
    @Volatile private var iceArrowBmp:        Bitmap? = null
    @Volatile private var iceBoltBmp:         Bitmap? = null
    /**
     * Each list is replaced whole through set, never changed in place, and starts empty until the
     * batch publishes it.
     */
    private val frostSpikeBmps    = AtomicReference<List<Bitmap>>(emptyList())
    private val frozenShellFrames = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var freezeGlowBmp:      Bitmap? = null
    @Volatile private var pokBmp:             Bitmap? = null
    @Volatile private var pok1Bmp:            Bitmap? = null
    @Volatile private var acCenter2:          Bitmap? = null
    @Volatile private var agiUpBmp:           Bitmap? = null
    @Volatile private var slowBmp:            Bitmap? = null
    @Volatile private var aquaBmp:            Bitmap? = null
    @Volatile private var iceHornBmp:         Bitmap? = null
    @Volatile private var stoneHornBmp:       Bitmap? = null
    @Volatile private var waterOutBmp:        Bitmap? = null
    @Volatile private var thunderPangBmp:     Bitmap? = null
    @Volatile private var particle2Bmp:       Bitmap? = null
    @Volatile private var particle6Bmp:       Bitmap? = null
    @Volatile private var blessingPokBmp:     Bitmap? = null
    @Volatile private var stealBmp:           Bitmap? = null
    @Volatile private var envenomBmp:         Bitmap? = null
    @Volatile private var detoxifyBmp:        Bitmap? = null
    @Volatile private var stoneBmp:           Bitmap? = null   // texture/유저인터페이스/item/돌.bmp
    @Volatile private var ring2Bmp:           Bitmap? = null   // texture/effect/ring2.bmp — sonic wave ring
    @Volatile private var particle3Bmp:      Bitmap? = null // SPR particle3 — venom dust puff
    @Volatile private var venomKnifeBmp:     Bitmap? = null // 베놈나이프 item sprite
    /**
     * These defaults stay in place when the matching bitmap never loads.
     */
    @Volatile private var sonicRingScale0    = 1f
    @Volatile private var sonicRingScale1    = 1f
    @Volatile private var venomKnifeScale    = 0.15f
    @Volatile private var acidTerrorScale    = 0.15f
    @Volatile private var potionPitcherScale = 0.15f
    @Volatile private var venomDustScale     = 0.15f
    /** Extra upward screen-Y offset for the venom dust particle. */
    @Volatile private var venomDustRiseExtra = 0f
    // ── Extended effect sprites — loaded after the core batch ──────────────
    private val smokeFrames     = AtomicReference<List<Bitmap>>(emptyList())  // smoke animation frames
    @Volatile private var smokeFrameDelayMs = 50L
    private val particle1Frames   = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var particle1FrameDelayMs = 65L
    @Volatile private var acidBottleBmp: Bitmap? = null
    @Volatile private var potionBottleBmp: Bitmap? = null
    @Volatile private var acidBottleLoadStarted = false
    @Volatile private var potionBottleLoadStarted = false

    /** Current screen-shake amplitude. */
    @Volatile
    var quakeAmp = 0f
        private set

    // ── Lifecycle ───────────────────────────────────────────────────────────

    fun ensureLoaded() {
        if (loadComplete) return
        // After a failed batch this holds the time before which no new attempt is made, 1.5 s
        // after the failure.
        if (System.currentTimeMillis() < nextRetryMs) return
        // Only the caller that flips this flag starts a batch. The flag is cleared again only
        // after a failed batch, so a later call can start a fresh one.
        if (!loadStarted.compareAndSet(false, true)) return
        // This call runs on the calling thread before the background batch is queued.
        effects.ensureLoaded()
        io.execute {
            try {
                alphaDown   = loadTga("texture/effect/alpha_down.tga")
                alphaCenter = loadTga("texture/effect/alpha_center.tga")
                // ringTex = ring_red (primary textured ring); magicRedTex for caster magic
                ringTex     = loadTga("texture/effect/ring_red.tga") ?: loadTga("texture/effect/ring_blue.tga")
                magicRedTex = loadTga("texture/effect/magic_red.tga") ?: ringTex
                ringBlue    = loadTga("texture/effect/ring_blue.tga") ?: ringTex
                ringWhite   = loadTga("texture/effect/ring_white.tga") ?: ringBlue ?: ringTex
                magicGreen  = loadTga("texture/effect/magic_green.tga") ?: ringWhite
                guardkTex   = loadTga("texture/effect/guardk.tga") ?: ringWhite
                alpha1      = loadTga("texture/effect/alpha1.tga") ?: alphaCenter
                ringYellow  = loadTga("texture/effect/ring_yellow.tga") ?: ringWhite ?: ringTex
                ringPurple  = loadTga("texture/effect/ring_purple.tga") ?: tintPurple(alphaCenter)
                ringBlack   = loadTga("texture/effect/ring_black.tga") ?: tintDark(alphaCenter ?: ringTex)

                landProtectorBmp   = loadBmp("texture/effect/aaa copy.bmp") ?: alphaCenter
                shieldBoomerangBmp = loadBmp("texture/effect/shield_boomerang.bmp") ?: alphaCenter
                devotionLineBmp    = tintDevotion(alphaCenter)
                lockOnBmp          = loadLockOnBitmap()
                resurrectionRingBmp = loadBmp("texture/effect/round_sphere.bmp", keyBlack = true) ?: ringWhite ?: ringTex
                magicTargetBmp      = loadTga("texture/effect/magic_target.tga")
                endureBmp           = loadTga("texture/effect/endure.tga") ?: tintCool(alphaCenter)

                firstAidBmp = loadBmp("texture/effect/pikapika2.bmp")
                iceArrowBmp = loadTga("texture/effect/icearrow.tga") ?: tintCool(alphaCenter)
                iceBoltBmp  = loadIceBoltBitmap()
                frostSpikeBmps.set(loadFrostSpikeBitmaps())
                // A missing sprite becomes an empty list, so readers never get null.
                frozenShellFrames.set(loadSprActFrames("sprite/이팩트/얼음땡")?.first ?: emptyList())
                freezeGlowBmp       = dataStore.ensureFile("texture/effect/freeze_a.bmp")?.let { UiBmp.decode(it, true) }

                pokBmp     = loadTga("texture/effect/pok3.tga") ?: alphaCenter
                pok1Bmp    = loadTga("texture/effect/pok1.tga") ?: pokBmp ?: alphaCenter
                acCenter2  = loadTga("texture/effect/ac_center2.tga") ?: alphaCenter
                agiUpBmp      = loadBmp("texture/effect/agi_up.bmp")
                slowBmp       = loadBmp("texture/effect/slow.bmp")
                aquaBmp       = loadSprFrame("sprite/이팩트/성수뜨기") ?: tintCool(alphaCenter)
                iceHornBmp    = loadTga("texture/effect/ice.tga") ?: tintCool(ringBlue ?: alphaCenter)
                // stoneBmp is only assigned further down, so on the first batch this chain skips
                // it and reaches alphaCenter.
                stoneHornBmp  = loadBmp("texture/effect/stone.bmp") ?: stoneBmp ?: alphaCenter
                waterOutBmp   = loadBmp("texture/effect/water_out_a.bmp") ?: tintCool(pokBmp ?: alphaCenter)
                thunderPangBmp = loadBmp("texture/effect/thunder_pang.bmp") ?: tintWarm(pokBmp ?: alphaCenter)

                loadWizardProjectileFrames()
                loadBlessingActFrames()
                particle2Bmp  = loadSprFrame("sprite/이팩트/particle2") ?: tintCyan(pok1Bmp ?: alphaCenter)
                particle6Bmp  = loadSprFrame("sprite/이팩트/particle6") ?: tintCyan(pokBmp ?: alphaCenter)
                blessingPokBmp = (loadTga("texture/effect/pok2.tga") ?: pokBmp)?.let {
                    tintMultiply(it, 0.10f, 0.75f, 1.0f)
                }

                stealBmp    = tintSteal(pok1Bmp ?: pokBmp ?: alphaCenter)
                envenomBmp  = tintEnvenom(pok1Bmp ?: pokBmp ?: alphaCenter)
                detoxifyBmp = tintDetoxify(pok1Bmp ?: pokBmp ?: alphaCenter)

                stoneBmp       = loadBmp("texture/유저인터페이스/item/돌.bmp")     ?: pok1Bmp ?: alphaCenter
                ring2Bmp       = loadBmp("texture/effect/ring2.bmp")             ?: ringTex  ?: alphaCenter
                particle3Bmp   = loadSprFrame("sprite/이팩트/particle3") ?: particle2Bmp ?: pok1Bmp ?: alphaCenter
                venomKnifeBmp  = loadBmp("texture/유저인터페이스/item/베놈나이프.bmp") ?: stoneBmp ?: pok1Bmp
                // This must run after ring2Bmp, venomKnifeBmp and particle3Bmp are assigned, since
                // the scales are derived from their widths.
                cacheAssassinScales()

                loadSightAssets()

                // ── Extended effect sprites ──
                // smoke / particle1 animation frames
                loadSprActFrames("sprite/이팩트/smoke")?.also {
                    // Frames and delay are replaced together only when the load returns a result.
                    // Otherwise the empty list and the 50 ms default stay.
                    smokeFrames.set(it.first); smokeFrameDelayMs = it.second
                }
                loadSprActFrames("sprite/이팩트/particle1")?.also {
                    particle1Frames.set(it.first); particle1FrameDelayMs = it.second
                }
                loadThunderCenterBlocking()
                loadFurySuperBlocking()

                // Prefetch super / asura effect textures
                for (i in 1..5) dataStore.prefetchFromHttp("texture/effect/super$i.bmp")
                for (i in 1..6) {
                    dataStore.prefetchFromHttp("texture/effect/asura$i.tga")
                    dataStore.prefetchFromHttp("texture/effect/asura1$i.tga")
                }

                // The batch counts as done if at least one base ring texture loaded, even when
                // most other assets are null. This volatile write comes after every assignment
                // above, so a reader that sees true also sees those bitmaps.
                loadComplete = (ringBlue != null || ringTex != null || alphaDown != null)
            } finally {
                // A thrown exception also lands here with loadComplete still false, so a throwing
                // batch is retried just as a null-result batch is.
                if (!loadComplete) {
                    // The backoff time is written before the flag is cleared, so retries start
                    // from the new time.
                    nextRetryMs = System.currentTimeMillis() + 1_500L
                    loadStarted.set(false)
                }
            }
        }
    }

    private fun cacheAssassinScales() {
        ring2Bmp?.let {
            val twRing = it.width.coerceAtLeast(1)
            // For a 64 px ring, scale0 is about 0.667 and scale1 is 2.0. coerceAtLeast(1) keeps a
            // zero width from dividing by zero.
            sonicRingScale0 = (42.666668f / twRing).coerceIn(0.2f, 4f)
            sonicRingScale1 = (128.0f / twRing).coerceIn(0.2f, 6f)
        }
        // A 24 px knife gives 0.2. A 48 px knife gives 0.1, which is clamped up to 0.15.
        venomKnifeBmp?.let { venomKnifeScale = (4.8f / it.width.coerceAtLeast(1)).coerceIn(0.15f, 2.5f) }
        particle3Bmp?.let {
            // A 32 px particle gives about 1.067.
            venomDustScale = (34.133335f / it.width.coerceAtLeast(1)).coerceIn(0.15f, 2.5f)
        }
        // pos_z lift of 0.5 for the venom dust particle.
        venomDustRiseExtra = poszToRisePx(0.5f)
    }

    /** Loads item/염산병.bmp lazily, outside the ensureLoaded batch. */
    private fun ensureAcidBottle() {
        // The started flag is set before loading, so a load that yields null with no fallback is
        // never tried again.
        if (acidBottleBmp != null || acidBottleLoadStarted) return
        acidBottleLoadStarted = true
        // This runs on the calling thread. The fallbacks come from the ensureLoaded batch, so if
        // that batch has not finished they may be null, and then the scale keeps its default of
        // 0.15.
        acidBottleBmp = loadBmp("texture/유저인터페이스/item/염산병.bmp")
            ?: venomKnifeBmp
            ?: stoneBmp
        acidBottleBmp?.let {
            acidTerrorScale = (4.8f / it.width.coerceAtLeast(1)).coerceIn(0.15f, 2.5f)
        }
    }

    private fun ensurePotionBottle() {
        if (potionBottleBmp != null || potionBottleLoadStarted) return
        potionBottleLoadStarted = true
        // acidBottleBmp is used as a fallback only if ensureAcidBottle has already run.
        potionBottleBmp = loadBmp("texture/유저인터페이스/item/빨간포션.bmp")
            ?: acidBottleBmp
            ?: stoneBmp
        potionBottleBmp?.let {
            potionPitcherScale = (4.8f / it.width.coerceAtLeast(1)).coerceIn(0.15f, 2.5f)
        }
    }

    private val delayedFx: ScheduledExecutorService by lazy { Executors.newSingleThreadScheduledExecutor() }
}
