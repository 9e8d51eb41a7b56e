package net.telvetra.client.render

import android.graphics.Bitmap
import net.telvetra.client.net.SkillFxEvent
import net.telvetra.client.sprite.EffectTableRepository

/**
 * Renders skill visual effects: STR files, sprite pops, and procedural
 * particle bursts. Callers hand it an entity id plus an effect-table entry,
 * and the right FX appears.
 *
 * Some sprite frames (fvoice, wink) are loaded on first use and cached.
 */
class SkillFxController {
    /** Hook for resolving an entity's world position. */
    @Volatile var resolveWorldPos: ((Long) -> FloatArray?)? = null

    /** Hook that turns an entity's facing; fired for sonicblow_spin rows. */
    @Volatile var bumpEntityDirection: ((Long) -> Unit)? = null

    /** Fallback sprite for unmapped PARTICLE rows. */
    @Volatile private var pokBmp: Bitmap? = null

    /** Generic sprite for unmapped SPRITE rows and last PARTICLE fallback. */
    @Volatile private var alphaCenter: Bitmap? = null

    @Volatile private var fvoiceBmp: Bitmap? = null

    @Volatile private var winkBmp: Bitmap? = null

    @Volatile private var aquaBmp: Bitmap? = null

    private val strFx: StrFxController?

    /**
     * Dispatch one row of the effect table to the matching spawn.
     * Optional [event] supplies cell coords or src/target ids for rows that
     * aim at a position or pair.
     */
    private fun dispatchTableEntry(
        entry: EffectTableRepository.Entry,
        aid: Long,
        event: SkillFxEvent?,
    ) {
        // The sound plays before any visual and before any early return, so a row still makes its
        // sound when its visual is skipped.
        EffectTableRepository.resolveWav(entry)?.let { play(it) }
        // A return inside any branch exits the whole method, so applyEntryExtras below runs only
        // when that branch finishes normally.
        when (entry.kind) {
            EffectTableRepository.Kind.STR ->
                EffectTableRepository.resolveFile(entry)?.let { strFile ->
                    if (entry.attachedEntity || event == null || (event.x == 0 && event.y == 0)) {
                        strFx?.spamFile(strFile, aid)
                    } else {
                        strFx?.spamAtCell(strFile, event.x, event.y)
                    }
                    // The resurrection STR also gets a ring around the entity.
                    if (strFile.equals("resurrection", ignoreCase = true)) {
                        spawnResurrectionRing(aid)
                    }
                }

            EffectTableRepository.Kind.QUADHORN -> {
                // icewall draws nothing here and also skips applyEntryExtras.
                if (entry.named == "icewall") return
                // Without an event the cell is (0, 0), which sends the row to the entity's world
                // position below.
                val (cx, cy) = event?.let { it.x to it.y } ?: (0 to 0)
                // A null event, a null srcId and a srcId of 0 all become 0L, which means no
                // source.
                val srcId = event?.srcId?.takeIf { it != 0L } ?: 0L
                if (cx != 0 || cy != 0) {
                    spamQuadHornNamed(entry.named, cx, cy, srcId)
                } else {
                    // If the hook is unset or cannot place the entity, nothing spawns and the
                    // extras are skipped.
                    val pos = resolveWorldPos?.invoke(aid) ?: return
                    spamQuadHornAtWorld(entry.named, pos[0], pos[1], pos[2], srcId = srcId)
                }
            }

            EffectTableRepository.Kind.PARTICLE ->
                when (entry.named) {
                    "steal" -> spamSteal(aid)
                    "sonicblow_ring" -> spamSonicBlowRing(aid)
                    "sightrasher" -> spamSightrasher(aid)
                    "teihit_streak", "asura_hit" -> spamTeihitStreak(aid)
                    "begin_asura_champ" -> spamBeginAsura(aid, isChamp = true)
                    "begin_asura" -> spamBeginAsura(aid, isChamp = false)
                    "decagi" -> spamDecAgi(aid)
                    "incagi" -> spamIncAgi(aid)
                    "envenom" -> spamEnvenom(aid)
                    "detoxify" -> spamDetoxify(aid)
                    "potionpitcher" -> {
                        // An id of 0 counts as missing and falls back to aid. With no event at
                        // all, the projectile runs from the entity to itself.
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamPotionPitcher(srcId, tgtId)
                    }
                    "venomknife" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamVenomKnife(srcId, tgtId)
                    }
                    "acidterror" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamAcidTerror(srcId, tgtId)
                    }
                    "throwstone" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamThrowStone(srcId, tgtId)
                    }
                    "jupitel_hit" -> spamJupitelHit(aid)
                    "soulstrike" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spawnSoulStrike(srcId, tgtId)
                    }
                    "coldbolt" -> {
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        // Without an event a single bolt is spawned.
                        spawnColdBolts(tgtId, event?.count ?: 1)
                    }
                    "frostdiver_travel" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spawnFrostDiverTrail(srcId, tgtId)
                    }
                    "arrow_projectile" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamArrowProjectile(srcId, tgtId)
                    }
                    "arrow_shower_projectile" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        // Without an event the cell is passed as (0, 0).
                        spamArrowShowerProjectile(srcId, tgtId, event?.x ?: 0, event?.y ?: 0)
                    }
                    "shield_projectile" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamShieldProjectile(srcId, tgtId)
                    }
                    "spear_projectile" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamSpearProjectile(srcId, tgtId)
                    }
                    "sptime" -> spamSptime(aid)
                    "jupitel_ball" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamJupitelBall(srcId, tgtId)
                    }
                    "finger_projectile" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamFingerProjectile(srcId, tgtId)
                    }
                    "raid_lens" -> spamRaidLens(aid)
                    "absorb_spirits" -> spamAbsorbSpirits(aid)
                    "primecharge2" -> spamPrimeCharge2(aid)
                    "primecharge3" -> spamPrimeCharge3(aid)
                    "primecharge4" -> spamPrimeCharge4(aid)
                    "spirit_sphere" -> { /* no particle burst */
                    }
                    "waterball_travel" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamWaterBallTravel(srcId, tgtId)
                    }
                    "waterball_splash" -> spamWaterBallSplash(aid)
                    "rg_coin" -> spamRgCoin(aid)
                    "tarot_card" -> spamTarotCard(aid, entry.file)

                    else -> {
                        // pokBmp is tried first, then alphaCenter. If both are null the row draws
                        // nothing and skips the extras.
                        val b = pokBmp ?: alphaCenter ?: return
                        spawnSprite(aid, b, 22f, 1.1f)
                    }
                }

            EffectTableRepository.Kind.SPRITE ->
                when (entry.named) {
                    "demonstration" -> spamDemonstration(aid)
                    "blessing" -> spamBlessing(aid)
                    "ruwach" -> { /* no sprite */ }
                    "fireball" -> {
                        val srcId = event?.srcId?.takeIf { it != 0L } ?: aid
                        val tgtId = event?.targetId?.takeIf { it != 0L } ?: aid
                        spamFireball(srcId, tgtId)
                    }
                    "sight" -> activateSight(aid)
                    "smoke" -> spamSmoke(aid)
                    "cconfine" -> spamCconfine(aid)
                    "shockwave" -> spamShockwave(aid)
                    // fvoice and wink frames are loaded on first use and cached.
                    "fvoice" -> {
                        // A failed load is not cached, so the next fvoice row tries again. If two
                        // threads both find the field null, each one loads the frame and the last
                        // write stays.
                        val bmp = fvoiceBmp
                            ?: loadSprFrame("sprite/\uc774\ud329\ud2b8/fvoice")
                                ?.also { fvoiceBmp = it }
                            ?: return
                        spawnSprite(aid, bmp, heightOffset = 24f, scale = 1.3f, holdMs = 1200L)
                    }
                    "wink" -> {
                        val bmp = winkBmp
                            ?: loadSprFrame("sprite/\uc774\ud329\ud2b8/wink")
                                ?.also { winkBmp = it }
                            ?: return
                        spawnSprite(aid, bmp, heightOffset = 28f, scale = 1.2f, holdMs = 1000L)
                    }
                    "aqua" -> {
                        // aqua has no load on first use, so it draws nothing and skips the extras
                        // until aquaBmp is set.
                        val bmp = aquaBmp ?: return
                        spawnSprite(aid, bmp, heightOffset = 42f, scale = 1.2f,
                            holdMs = 1200L)
                    }
                    else -> {
                        // Unmapped SPRITE rows use alphaCenter only, with no pokBmp fallback. They
                        // draw slightly lower and larger than unmapped PARTICLE rows (20f and 1.2
                        // against 22f and 1.1).
                        val b = alphaCenter ?: return
                        spawnSprite(aid, b, 20f, 1.2f)
                    }
                }

            // These kinds have no visual of their own. Only the three named rows below do
            // anything, and other names fall through to the extras.
            EffectTableRepository.Kind.SONG,
            EffectTableRepository.Kind.WAV,
            EffectTableRepository.Kind.RSM,
            EffectTableRepository.Kind.NONE ->
                when (entry.named) {
                    "frost_joke" -> maybeSayJoke(aid)
                    "scream" -> maybeSayScream(aid)
                    "sonicblow_spin" -> bumpEntityDirection?.invoke(aid)
                }
            EffectTableRepository.Kind.CYLINDER -> {
                when (entry.named) {
                    "teleport", "entry" -> spawnCylinder(aid, SkillCylinderFx.Kind.TELEPORT)
                    "fury_lightning" -> spamFuryLightningCycle(aid, System.currentTimeMillis())
                    "fury" -> spamFury(aid)
                    "guard" -> spawnCylinder(aid, SkillCylinderFx.Kind.GUARD)
                    "defender" -> spawnCylinder(aid, SkillCylinderFx.Kind.DEFENDER)
                    "reflectshield" -> spawnCylinder(aid, SkillCylinderFx.Kind.REFLECT_SHIELD)
                    "bash" -> spawnCylinder(aid, SkillCylinderFx.Kind.BASH)
                    "heal" -> { spawnCylinder(aid, SkillCylinderFx.Kind.HEAL); spamHealParticles(aid, soft = false) }
                    "heal_hit" -> { spawnCylinder(aid, SkillCylinderFx.Kind.HEAL_HIT); spamHealParticles(aid, soft = true) }
                    "item_heal" -> { spawnCylinder(aid, SkillCylinderFx.Kind.ITEM_HEAL); spamHealParticles(aid, soft = false, burst = true) }
                    "grandcross" -> spamGrandCross(aid, event)
                    "chain_combo_ring" -> spawnCylinder(aid, SkillCylinderFx.Kind.CHAIN_COMBO_RING)
                    "beginspell" -> spamBeginSpell(aid)
                    "portal", "readyportal" -> { /* no cylinder */ }
                    "magnus", "sanctuary", "firepillar_on" -> { /* no cylinder */ }
                    else -> { /* unmapped CYLINDER rows draw nothing */ }
                }
            }
        }
        // Per-ID extras that ride alongside whatever visual we just fired.
        applyEntryExtras(entry)
    }

}
