/*
 * Simulates and draws a field of drifting mist ribbons and expanding arc waves around a moving
 * world anchor. tick advances the simulation once per game tick. It replays missed ticks, detaches
 * and fades the whole field when the anchor jumps far, tops mist and waves back up to fixed
 * targets, then recomputes two bounding boxes. render reads that state, picks a level-of-detail
 * subset, sorts it far to near and emits ribbon, arc and star geometry relative to the camera,
 * interpolating each element between its previous and current positions with partialTick. Every
 * spawn parameter comes from a hash of activationSeed and a running serial.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.DharmaBodyAnimationTimeline;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Aura light field. Positions are simulated in absolute world coordinates
 * around the given anchor and rendered relative to the camera.
 */
public final class DharmaBodyWorldAuraField {
    /**
     * Spawn targets: replenish keeps up to 60 seeking and 18 free active banks, 78 active in all,
     * and 8 active waves.
     */
    public static final int SEEKING_MIST_TARGET = 60;
    public static final int FREE_MIST_TARGET = 18;
    public static final int WAVE_TARGET = 8;
    public static final int TOTAL_MIST_CAP = SEEKING_MIST_TARGET + FREE_MIST_TARGET;
    /**
     * Gold share of each mist kind: 15 of 60 seeking banks and 5 of 18 free banks, spread through
     * spawn order by replenish.
     */
    public static final int SEEKING_GOLD_MIST_TARGET = 15;
    public static final int FREE_GOLD_MIST_TARGET = 5;
    /**
     * Points per mist trail; index TRAIL_POINTS - 1 is the head (newest position) and index 0 the
     * oldest.
     */
    public static final int TRAIL_POINTS = 9;
    public static final int MIST_STARS_PER_BANK_LOD0 = 2;
    public static final int WAVE_STARS_PER_WAVE_LOD0 = 12;
    public static final int LOD0_VERTEX_BUDGET = 30_720;

    /**
     * Of the eight active waves, up to six spawn seeking; the rest drift.
     */
    private static final int SEEKING_WAVE_TARGET = 6;
    /**
     * Most ticks replayed in one tick call; gaps over 20 ticks reset the field instead of
     * replaying.
     */
    private static final int MAX_CATCH_UP_TICKS = 5;
    /**
     * After an anchor jump, light that is still alive gets at most this many more ticks before it
     * dies.
     */
    private static final int TELEPORT_FADE_TICKS = 18;
    /**
     * Caps on the detached remnant kept after a jump. replenish adds them to the list limits (78 +
     * 18 = 96 banks, 8 + 2 = 10 waves), so with a full remnant the whole active target still fits.
     */
    private static final int TELEPORT_FADING_MIST_CAP = 18;
    private static final int TELEPORT_FADING_WAVE_CAP = 2;
    /**
     * Base opacity for active seeking banks; free and detached banks use FREE_ALPHA.
     */
    private static final float SEEKING_ALPHA = 0.28F;
    private static final float FREE_ALPHA = 0.23F;
    /**
     * Multiplier from a bank's width to the drawn ribbon half-width; hit tests, bounds and star
     * spread use the same factor so they match the drawn ribbon.
     */
    private static final float MIST_RENDER_HALF_WIDTH_FACTOR = 1.38F;
    /**
     * Six-digit RGB colors; opacity is supplied separately with each draw call.
     */
    private static final int WATER_CYAN = 0x6AA096;
    private static final int BRIGHT_CYAN = 0x7CBBB3;
    private static final int MINT_WHITE = 0xB9E3DC;
    private static final int PURE_MINT = 0xDFF3F1;
    private static final int DHARMA_GOLD = 0xEAD6A4;

    /**
     * Mixed into every spawn hash and fixed for the field's lifetime.
     */
    private final int activationSeed;
    /**
     * All simulated banks, active and detached together, in spawn order; the evenly spaced trim
     * and the render selection passes both walk this order.
     */
    private final List<MistBank> mistBanks = new ArrayList<>(TOTAL_MIST_CAP);
    private final List<LightWave> waves = new ArrayList<>(WAVE_TARGET);
    /**
     * Scratch lists cleared and refilled by each render call and returned from the select methods,
     * so their contents hold only until the next render.
     */
    private final List<MistBank> visibleMistSelection = new ArrayList<>(TOTAL_MIST_CAP);
    private final List<LightWave> visibleWaveSelection = new ArrayList<>(WAVE_TARGET);
    /**
     * Camera-relative copy of the bank currently being drawn, overwritten per bank by
     * prepareMistRibbon.
     */
    private final float[] ribbonX = new float[TRAIL_POINTS];
    private final float[] ribbonY = new float[TRAIL_POINTS];
    private final float[] ribbonZ = new float[TRAIL_POINTS];
    /**
     * Long.MIN_VALUE marks a field that has never ticked; afterwards it holds the last simulated
     * tick and serves as the time base for every lifeEnvelope and wave-radius calculation in
     * render, hit tests and bounds.
     */
    private long lastSimulationTick = Long.MIN_VALUE;
    /**
     * Shared by mist and wave spawns, so each spawn gets its own serial and therefore its own
     * hash.
     */
    private int spawnSerial;
    /**
     * Anchor from the previous valid tick, compared with the new one to detect jumps.
     */
    private Vec3 lastAnchor;
    /**
     * Null before the first valid tick; detachedWorldBounds is also null whenever no detached
     * light existed at the last tick.
     */
    private AABB activeWorldBounds;
    private AABB detachedWorldBounds;

    public DharmaBodyWorldAuraField(int activationSeed) {
        this.activationSeed = activationSeed;
    }

    /**
     * A null or non-finite anchor or scale returns before any state changes, lastSimulationTick
     * included, so the next valid call sees the whole gap. Steps then run in a fixed order: gap
     * handling, jump detection, catch-up simulation, replenish (only when spawnEnabled), bounds.
     * With spawnEnabled false, existing light keeps moving and dying but nothing replaces it.
     */
    public void tick(Vec3 anchor, float presentationScale, long gameTick, boolean spawnEnabled) {
        if (anchor == null || !finite(anchor) || !Float.isFinite(presentationScale)) {
            return;
        }
        // Limits the scale to 0.55 to 2.60; this value sizes new spawns and the jump threshold,
        // while existing elements keep moving by their own birthScale.
        float scale = Mth.m_14036_(presentationScale, 0.55F, 2.60F);
        // First tick: treats the previous tick as gameTick - 1, so exactly one step runs, and
        // stores the anchor so the jump check compares it with itself.
        if (lastSimulationTick == Long.MIN_VALUE) {
            lastSimulationTick = gameTick - 1L;
            lastAnchor = anchor;
        }
        // A repeated or earlier gameTick gives zero elapsed ticks, so no simulation step runs, but
        // replenish and bounds still do.
        long elapsed = Math.max(0L, gameTick - lastSimulationTick);
        if (elapsed > 20L) {
            // After a long gap the old trails are discarded and the simulation
            // restarts with a single tick of state.
            mistBanks.clear();
            waves.clear();
            lastSimulationTick = gameTick - 1L;
            elapsed = 1L;
        }
        // The threshold is 32 scaled units, compared as a squared distance. At scale 1, moving 40
        // units in one call gives 1600, which exceeds 1024 and triggers the fade.
        if (lastAnchor != null && lastAnchor.m_82557_(anchor) > square(32.0D * scale)) {
            // The anchor jumped far: drop light that is already fading, then
            // detach and fade everything that was still active.
            mistBanks.removeIf(bank -> bank.detached);
            waves.removeIf(wave -> wave.detached);

            for (MistBank bank : mistBanks) {
                bank.detachAndFade(gameTick);
            }
            for (LightWave wave : waves) {
                wave.detachAndFade(gameTick);
            }
            // Bound the fading remnant before any catch-up work.
            trimTeleportFadingField();
        }
        // At most five ticks are replayed, and they are the latest ones ending at gameTick.
        // Example: last tick 88 and gameTick 100 give elapsed 12 and steps 5, which simulate ticks
        // 96 to 100; ticks 89 to 95 are skipped.
        int steps = (int) Math.min((long) MAX_CATCH_UP_TICKS, elapsed);
        for (int step = 0; step < steps; step++) {
            // With steps 3 and gameTick 100 this yields ticks 98, 99 and 100 in order.
            long tick = gameTick - steps + step + 1L;
            simulateOneTick(anchor, scale, tick);
        }
        // Set to gameTick even when fewer ticks were simulated than elapsed, so skipped ticks are
        // never replayed later.
        lastSimulationTick = gameTick;
        lastAnchor = anchor;
        if (spawnEnabled) {
            replenish(anchor, scale, gameTick);
        }
        // Runs after the spawns, so newly added banks and waves are inside the boxes.
        updateBounds(anchor, scale);
    }

    /**
     * Runs only right after a jump, when every remaining element is detached; keeps 18 banks and 2
     * waves spread across spawn order.
     */
    private void trimTeleportFadingField() {
        retainEvenlySpaced(mistBanks, TELEPORT_FADING_MIST_CAP);
        retainEvenlySpaced(waves, TELEPORT_FADING_WAVE_CAP);
    }

    /**
     * Keeps cap elements at indices spread evenly from first to last, preserving their order.
     * Example: 10 elements with cap 4 give round(i * 9 / 3) = 0, 3, 6, 9. Cap 1 takes the middle
     * element, because cap - 1 would be zero in the formula. The list is rebuilt in place, so
     * callers that hold it see the change.
     */
    private static <T> void retainEvenlySpaced(List<T> values, int cap) {
        if (values.size() <= cap) {
            return;
        }
        if (cap <= 0) {
            values.clear();
            return;
        }
        ArrayList<T> retained = new ArrayList<>(cap);
        if (cap == 1) {
            retained.add(values.get(values.size() / 2));
        } else {
            for (int index = 0; index < cap; index++) {
                int sourceIndex = (int) Math.round(index * (values.size() - 1.0D) / (cap - 1.0D));
                retained.add(values.get(sourceIndex));
            }
        }
        values.clear();
        values.addAll(retained);
    }

    /**
     * Applies one tick to each element and removes those whose tick returns false, either because
     * deathTick has been reached or because a seeking active element arrived at its target.
     */
    private void simulateOneTick(Vec3 anchor, float scale, long gameTick) {
        Iterator<MistBank> mistIterator = mistBanks.iterator();
        while (mistIterator.hasNext()) {
            MistBank bank = mistIterator.next();
            if (!bank.tick(anchor, gameTick)) {
                mistIterator.remove();
            }
        }
        Iterator<LightWave> waveIterator = waves.iterator();
        while (waveIterator.hasNext()) {
            LightWave wave = waveIterator.next();
            if (!wave.tick(anchor, gameTick)) {
                waveIterator.remove();
            }
        }
    }

    /**
     * Counts active elements by kind, then spawns until each target is met. Seeking banks are
     * filled first and free banks second, both under the 78 active limit and the 96-entry list
     * limit. Detached banks are left out of the counts, so fading remnants do not hold back new
     * spawns.
     */
    private void replenish(Vec3 anchor, float scale, long gameTick) {
        int seeking = 0;
        int free = 0;
        int seekingGold = 0;
        int freeGold = 0;
        int activeMist = 0;
        for (MistBank bank : mistBanks) {
            if (bank.detached) {
                continue;
            }
            activeMist++;
            if (bank.seeking) {
                seeking++;
                if (bank.gold) {
                    seekingGold++;
                }
            } else {
                free++;
                if (bank.gold) {
                    freeGold++;
                }
            }
        }
        int simulatedMistCap = TOTAL_MIST_CAP + TELEPORT_FADING_MIST_CAP;
        while (seeking < SEEKING_MIST_TARGET
            && activeMist < TOTAL_MIST_CAP
            && mistBanks.size() < simulatedMistCap) {
            // Gold follows a running target round((n + 1) * 15 / 60), where n is the number of
            // seeking banks counted so far. Example: n = 0 gives round(0.25) = 0, not gold; n = 1
            // gives round(0.5) = 1, gold; n = 2 and 3 still give 1; n = 5 gives 2, gold again. On
            // an empty field this makes one bank in four gold.
            int prefixGoldTarget = Math.round((seeking + 1.0F)
                * SEEKING_GOLD_MIST_TARGET / SEEKING_MIST_TARGET);
            boolean gold = seekingGold < prefixGoldTarget;
            mistBanks.add(spawnMist(anchor, scale, gameTick, true, gold));
            if (gold) {
                seekingGold++;
            }
            seeking++;
            activeMist++;
        }
        while (free < FREE_MIST_TARGET
            && activeMist < TOTAL_MIST_CAP
            && mistBanks.size() < simulatedMistCap) {
            // Same rule with 5 of 18: n = 1 gives round(0.56) = 1 and n = 5 gives round(1.67) = 2,
            // so about one free bank in 3.6 is gold.
            int prefixGoldTarget = Math.round((free + 1.0F)
                * FREE_GOLD_MIST_TARGET / FREE_MIST_TARGET);
            boolean gold = freeGold < prefixGoldTarget;
            mistBanks.add(spawnMist(anchor, scale, gameTick, false, gold));
            if (gold) {
                freeGold++;
            }
            free++;
            activeMist++;
        }

        // Missing active waves are spawned seeking until six active seeking waves exist, and
        // drifting after that. On an empty field, spawns 0 to 5 seek and spawns 6 and 7 drift.
        int seekingWaves = 0;
        int activeWaves = 0;
        for (LightWave wave : waves) {
            if (wave.detached) {
                continue;
            }
            activeWaves++;
            if (wave.seeking) {
                seekingWaves++;
            }
        }
        int simulatedWaveCap = WAVE_TARGET + TELEPORT_FADING_WAVE_CAP;
        while (activeWaves < WAVE_TARGET && waves.size() < simulatedWaveCap) {
            boolean seekingWave = seekingWaves < SEEKING_WAVE_TARGET;
            waves.add(spawnWave(anchor, scale, gameTick, seekingWave));
            if (seekingWave) {
                seekingWaves++;
            }
            activeWaves++;
        }
    }

    /**
     * Places a new bank on a horizontal ring around the anchor with a velocity that mixes an
     * inward pull and a hashed sideways component. Seeking banks start 14.5 to 20.5 scaled units
     * out, between 1.8 below and 1.2 above anchor height; free banks start 5 to 12.5 units out,
     * between anchor height and 7.2 above it. Each parameter is hashed with its own constant, and
     * the kind also changes the base hash.
     */
    private MistBank spawnMist(
        Vec3 anchor, float scale, long gameTick, boolean seeking, boolean gold) {
        int serial = spawnSerial++;
        int hash = mix(activationSeed ^ (serial * 0x6D2B79F5) ^ (seeking ? 0 : 0x4A39B70D));
        float angle = unit(mix(hash ^ 0x9E3779B9)) * (float) (Math.PI * 2.0D);
        float radius = seeking
            ? Mth.m_14179_(unit(mix(hash ^ 0x165667B1)), 14.5F, 20.5F) * scale
            : Mth.m_14179_(unit(mix(hash ^ 0x27D4EB2D)), 5.0F, 12.5F) * scale;
        double x = anchor.f_82479_ + Mth.m_14089_(angle) * radius;
        double z = anchor.f_82481_ + Mth.m_14031_(angle) * radius;
        double y = anchor.f_82480_ + (seeking
            ? Mth.m_14179_(unit(mix(hash ^ 0x94D049BB)), -1.8F, 1.2F)
            : Mth.m_14179_(unit(mix(hash ^ 0x7FEB352D)), 0.0F, 7.2F)) * scale;
        float tangent = (unit(mix(hash ^ 0x846CA68B)) - 0.5F) * 0.075F * scale;
        float inward = seeking ? 0.075F * scale : 0.018F * scale;
        // The inward term points along -(cos, sin), toward the anchor, and the tangent term along
        // the perpendicular (-sin, cos). At angle 0 this gives vx = -inward and vz = tangent.
        double vx = -Mth.m_14089_(angle) * inward - Mth.m_14031_(angle) * tangent;
        double vz = -Mth.m_14031_(angle) * inward + Mth.m_14089_(angle) * tangent;
        double vy = (seeking ? 0.012F
            : 0.020F + unit(mix(hash ^ 0x51ED270B)) * 0.025F) * scale;
        // Lifetimes in ticks: seeking banks get 105 plus up to 75, free banks 125 plus up to 90. A
        // seeking bank can die earlier by reaching its target.
        int lifetime = seeking
            ? 105 + Math.round(unit(mix(hash ^ 0x85EBCA6B)) * 75.0F)
            : 125 + Math.round(unit(mix(hash ^ 0xC13FA9A9)) * 90.0F);
        // After the velocity come atlasPhase, texturePhase (turned into radians by the
        // constructor), width 0.72 to 1.28, height 0.44 to 0.96 and target height 4.8 to 9.6; the
        // constructor multiplies the last three by birthScale.
        return new MistBank(hash, seeking, gold, gameTick, gameTick + lifetime, scale,
            x, y, z, vx, vy, vz,
            unit(mix(hash ^ 0xF1357AEA)),
            unit(mix(hash ^ 0xA511E9B3)),
            0.72F + unit(mix(hash ^ 0xC2B2AE35)) * 0.56F,
            0.44F + unit(mix(hash ^ 0x91E10DA5)) * 0.52F,
            Mth.m_14179_(unit(mix(hash ^ 0x632BE59B)), 4.8F, 9.6F));
    }

    /**
     * Waves start 8 to 17 scaled units out on a ring, between 0.4 below and 3.2 above the anchor.
     * They get a purely inward horizontal velocity and an upward velocity of 0.006 per tick times
     * scale.
     */
    private LightWave spawnWave(Vec3 anchor, float scale, long gameTick, boolean seeking) {
        int serial = spawnSerial++;
        int hash = mix(activationSeed ^ 0x13579BDF ^ (serial * 0x632BE59B));
        float angle = unit(mix(hash ^ 0x9E3779B9)) * (float) (Math.PI * 2.0D);
        float distance = Mth.m_14179_(unit(mix(hash ^ 0x165667B1)), 8.0F, 17.0F) * scale;
        double x = anchor.f_82479_ + Mth.m_14089_(angle) * distance;
        double z = anchor.f_82481_ + Mth.m_14031_(angle) * distance;
        double y = anchor.f_82480_ + Mth.m_14179_(unit(mix(hash ^ 0x7FEB352D)), -0.4F, 3.2F) * scale;
        float inward = seeking ? 0.055F * scale : 0.012F * scale;
        double vx = -Mth.m_14089_(angle) * inward;
        double vz = -Mth.m_14031_(angle) * inward;
        int lifetime = 105 + Math.round(unit(mix(hash ^ 0x85EBCA6B)) * 70.0F);
        // After the velocity come a starting radius of 1.6 to 3.2, a growth per tick of 0.007 to
        // 0.018 (both scaled), atlasPhase, an initial rotation in radians, and an arc span of 245
        // to 320 degrees converted to radians.
        return new LightWave(hash, seeking, gameTick, gameTick + lifetime, scale,
            x, y, z, vx, 0.006F * scale, vz,
            Mth.m_14179_(unit(mix(hash ^ 0x27D4EB2F)), 1.6F, 3.2F) * scale,
            Mth.m_14179_(unit(mix(hash ^ 0x51ED270B)), 0.007F, 0.018F) * scale,
            unit(mix(hash ^ 0xF1357AEA)) * 8.0F,
            unit(mix(hash ^ 0xA511E9B3)) * (float) (Math.PI * 2.0D),
            0.017453292F * Mth.m_14179_(unit(mix(hash ^ 0x6C8E9CF5)), 245.0F, 320.0F));
    }

    /**
     * Draws one frame. renderActive and renderDetached choose which categories appear, so the
     * caller can draw them in separate calls. Alpha is the frame's timeline intensity times the
     * multiplier limited to 0..1; at or below 0.003 nothing is selected or drawn. Mist ribbons and
     * then wave arcs go to the mist buffer, and stars go to the glow buffer only at lod 0 and 1.
     */
    public void render(
        PoseStack poseStack, MultiBufferSource buffers, Vec3 camera,
        DharmaBodyAnimationTimeline.PoseFrame frame, float ageTicks, int lod,
        float presentationAlphaMultiplier, float partialTick,
        boolean renderActive, boolean renderDetached) {
        if (camera == null || frame == null || (!renderActive && !renderDetached)) {
            return;
        }
        float frameStrength = DharmaBodyAnimationTimeline.immortalTrioIntensity(frame);
        float alpha = frameStrength
            * Mth.m_14036_(presentationAlphaMultiplier, 0.0F, 1.0F);
        if (alpha <= 0.003F) {
            return;
        }

        // Selection resets every element's selectedForRender flag, so it has to run before the
        // sort and draw steps that consume its lists.
        List<MistBank> visibleMist = selectMistForRender(
            lod, renderActive, renderDetached);
        List<LightWave> visibleWaves = selectWavesForRender(
            lod, renderActive, renderDetached);
        // Translucent light is drawn back to front; waves draw after all mist.
        sortMistBackToFront(visibleMist, camera, partialTick);
        sortWavesBackToFront(visibleWaves, camera, partialTick);
        VertexConsumer mist = buffers.m_6299_(DharmaBodyAuraRenderer.MIST_TYPE);
        renderMist(poseStack, mist, camera, visibleMist, ageTicks, lod, alpha, partialTick);
        renderWaves(poseStack, mist, camera, visibleWaves, ageTicks, lod, alpha, partialTick);
        if (lod < 2) {
            VertexConsumer glow = buffers.m_6299_(DharmaBodyAuraRenderer.GLOW_TYPE);
            renderMistStars(poseStack, glow, camera, visibleMist, ageTicks, lod, alpha, partialTick);
            renderWaveStars(poseStack, glow, camera, visibleWaves, ageTicks, lod, alpha, partialTick);
        }
    }

    /**
     * Draws each bank as a ribbon of segments between trail points, thinned by lod. Stride 1 gives
     * 8 segments. Stride 2 gives 0-2, 2-4, 4-6 and 6-8. Stride 3 gives 0-3, 3-6, then 6-8, because
     * next is clamped to the head.
     */
    private void renderMist(
        PoseStack poseStack, VertexConsumer consumer, Vec3 camera,
        List<MistBank> visibleMist, float ageTicks, int lod, float globalAlpha,
        float partialTick) {
        int pointStride = lod == 0 ? 1 : lod == 1 ? 2 : 3;
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        for (MistBank bank : visibleMist) {
            // Life at or below 0.002 skips the bank entirely; a bank on its birth tick has age 0
            // and is skipped this way.
            float life = bank.lifeEnvelope(lastSimulationTick, partialTick);
            if (life <= 0.002F) {
                continue;
            }
            float baseAlpha = globalAlpha * life
                * (bank.detached ? FREE_ALPHA : bank.seeking ? SEEKING_ALPHA : FREE_ALPHA);
            // The pulse swings between 0.75 and 1.0; atlasPhase shifts each bank's pulse so banks
            // do not brighten together.
            float pulse = 0.75F + 0.25F
                * positiveSine(ageTicks * 0.075F + bank.atlasPhase * 7.0F);
            int color = mistColor(bank.seed, bank.gold);
            prepareMistRibbon(bank, camera, partialTick);
            for (int index = 0; index < TRAIL_POINTS - 1; index += pointStride) {
                int next = Math.min(TRAIL_POINTS - 1, index + pointStride);
                float t0 = index / (float) (TRAIL_POINTS - 1);
                float t1 = next / (float) (TRAIL_POINTS - 1);
                // trailEnvelope is zero at both ends and 1 at the middle, so each ribbon fades out
                // toward its tail and its head. Example: t = 0.5 gives 1, and t = 0.25 gives
                // sin(pi/4)^0.58, about 0.82.
                float envelope0 = trailEnvelope(t0);
                float envelope1 = trailEnvelope(t1);
                int alpha0 = toAlpha(baseAlpha * pulse * envelope0);
                int alpha1 = toAlpha(baseAlpha * pulse * envelope1);
                // The half-width grows from 0.88 of full at the tail to full at the head.
                float width0 = bank.width * MIST_RENDER_HALF_WIDTH_FACTOR * (0.88F + 0.12F * t0);
                float width1 = bank.width * MIST_RENDER_HALF_WIDTH_FACTOR * (0.88F + 0.12F * t1);
                DharmaBodyAtmosphereRenderer.renderWorldMistSegment(consumer, matrix, normal,
                    ribbonX[index], ribbonY[index], ribbonZ[index],
                    ribbonX[next], ribbonY[next], ribbonZ[next],
                    width0, width1,
                    bank.height * 0.34F, color, alpha0, alpha1);
            }
        }
    }

    /**
     * Interpolates each trail point between its previous and current position and subtracts the
     * camera in double precision, casting to float only after the subtraction, so large world
     * coordinates do not lose detail in the float arrays.
     */
    private void prepareMistRibbon(MistBank bank, Vec3 camera, float partialTick) {
        for (int index = 0; index < TRAIL_POINTS; index++) {
            ribbonX[index] = (float) (Mth.m_14139_(partialTick, bank.previousTrailX[index], bank.trailX[index]) - camera.f_82479_);
            ribbonY[index] = (float) (Mth.m_14139_(partialTick, bank.previousTrailY[index], bank.trailY[index]) - camera.f_82480_);
            ribbonZ[index] = (float) (Mth.m_14139_(partialTick, bank.previousTrailZ[index], bank.trailZ[index]) - camera.f_82481_);
        }
    }

    /**
     * Insertion sort by the squared distance of each bank's head, largest first, so farther
     * ribbons are drawn first. Only strictly nearer entries are shifted, so banks at equal
     * distance keep their selection order. The list holds at most 78 banks, the largest cap.
     */
    private static void sortMistBackToFront(List<MistBank> values, Vec3 camera, float partialTick) {
        for (int index = 1; index < values.size(); index++) {
            MistBank value = values.get(index);
            double distance = mistDistanceSqr(value, camera, partialTick);
            int insertion = index - 1;
            while (insertion >= 0
                && mistDistanceSqr(values.get(insertion), camera, partialTick) < distance) {
                values.set(insertion + 1, values.get(insertion));
                insertion--;
            }
            values.set(insertion + 1, value);
        }
    }

    /**
     * Uses only the head point, interpolated with partialTick; the rest of the trail does not
     * affect sorting.
     */
    private static double mistDistanceSqr(MistBank bank, Vec3 camera, float partialTick) {
        int head = TRAIL_POINTS - 1;
        double x = Mth.m_14139_(partialTick, bank.previousTrailX[head], bank.trailX[head]) - camera.f_82479_;
        double y = Mth.m_14139_(partialTick, bank.previousTrailY[head], bank.trailY[head]) - camera.f_82480_;
        double z = Mth.m_14139_(partialTick, bank.previousTrailZ[head], bank.trailZ[head]) - camera.f_82481_;
        return x * x + y * y + z * z;
    }

    /**
     * Same ordering for waves, keyed on each wave's interpolated center.
     */
    private static void sortWavesBackToFront(List<LightWave> values, Vec3 camera, float partialTick) {
        for (int index = 1; index < values.size(); index++) {
            LightWave value = values.get(index);
            double distance = waveDistanceSqr(value, camera, partialTick);
            int insertion = index - 1;
            while (insertion >= 0
                && waveDistanceSqr(values.get(insertion), camera, partialTick) < distance) {
                values.set(insertion + 1, values.get(insertion));
                insertion--;
            }
            values.set(insertion + 1, value);
        }
    }

    private static double waveDistanceSqr(LightWave wave, Vec3 camera, float partialTick) {
        double x = Mth.m_14139_(partialTick, wave.previousX, wave.x) - camera.f_82479_;
        double y = Mth.m_14139_(partialTick, wave.previousY, wave.y) - camera.f_82480_;
        double z = Mth.m_14139_(partialTick, wave.previousZ, wave.z) - camera.f_82481_;
        return x * x + y * y + z * z;
    }

    /**
     * Draws each wave as an arc around its center, split into 20, 14 or 10 segments by lod. The
     * radius grows linearly with age. Example: radius 2.4, growth 0.012 and 100 ticks give 3.6, so
     * thickness is max(0.13 * birthScale, 0.396), which is 0.396 at scale 1.
     */
    private void renderWaves(
        PoseStack poseStack, VertexConsumer consumer, Vec3 camera,
        List<LightWave> visibleWaves, float ageTicks, int lod, float globalAlpha,
        float partialTick) {
        int segments = lod == 0 ? 20 : lod == 1 ? 14 : 10;
        for (LightWave wave : visibleWaves) {
            float life = wave.lifeEnvelope(lastSimulationTick, partialTick);
            if (life <= 0.002F) {
                continue;
            }
            // lastSimulationTick plus partialTick gives an age that advances smoothly between
            // ticks.
            float radius = wave.radius
                + wave.radiusVelocity * (lastSimulationTick - wave.bornTick + partialTick);
            float thickness = Math.max(0.13F * wave.birthScale, radius * 0.11F);
            float x = (float) (Mth.m_14139_(partialTick, wave.previousX, wave.x) - camera.f_82479_);
            float y = (float) (Mth.m_14139_(partialTick, wave.previousY, wave.y) - camera.f_82480_);
            float z = (float) (Mth.m_14139_(partialTick, wave.previousZ, wave.z) - camera.f_82481_);
            float rotation = waveRenderRotation(wave, ageTicks);
            // Seeds whose low two bits are zero, one in four, draw pure mint; the rest draw bright
            // cyan.
            int color = (wave.seed & 3) == 0 ? PURE_MINT : BRIGHT_CYAN;
            int alpha = toAlpha(globalAlpha * life * 0.17F);
            // The pose is pushed and moved to the camera-relative center, and the matrices are
            // read after that move so segment coordinates are local to the wave. The matching pop
            // below restores the stack before the next wave.
            poseStack.m_85836_();
            poseStack.m_252880_(x, y, z);
            Matrix4f matrix = poseStack.m_85850_().m_252922_();
            Matrix3f normal = poseStack.m_85850_().m_252943_();
            for (int segment = 0; segment < segments; segment++) {
                float progress0 = (float) segment / segments;
                float progress1 = (segment + 1.0F) / segments;
                // The arc is centered on the rotation angle and runs from rotation - arcSpan / 2
                // to rotation + arcSpan / 2.
                float angle0 = rotation - wave.arcSpan * 0.5F
                    + wave.arcSpan * progress0;
                float angle1 = rotation - wave.arcSpan * 0.5F
                    + wave.arcSpan * progress1;
                // The square of the sine at the segment's midpoint scales its alpha: near zero at
                // both arc ends and 1 at the middle. With 20 segments the first midpoint is 0.025,
                // giving about 0.006.
                float envelope = Mth.m_14031_((float) Math.PI * (progress0 + progress1) * 0.5F);
                envelope = envelope * envelope;
                // The height phase advances 0.021 per age tick on top of the wave's rotation, so
                // the arc's vertical ripple moves over time.
                float y0 = DharmaBodyRenderPrimitives.fluxArcHeight(angle0, progress0,
                    0.10F * wave.birthScale,
                    wave.rotation + ageTicks * 0.021F);
                float y1 = DharmaBodyRenderPrimitives.fluxArcHeight(angle1, progress1,
                    0.10F * wave.birthScale,
                    wave.rotation + ageTicks * 0.021F);
                DharmaBodyAtmosphereRenderer.renderWorldMistArcSegment(consumer, matrix, normal,
                    angle0, angle1, radius, radius,
                    y0, y1,
                    thickness, 0.12F * wave.birthScale, color, Math.round(alpha * envelope));
            }
            poseStack.m_85849_();
        }
    }

    /**
     * Scatters 12, 8 or 5 stars per wave along its arc, depending on lod. Each star's place along
     * the arc, pulse rate and size come from a hash of the wave seed and the star index, so a star
     * keeps its place on the arc while the arc rotates and grows.
     */
    private void renderWaveStars(
        PoseStack poseStack, VertexConsumer consumer, Vec3 camera,
        List<LightWave> visibleWaves, float ageTicks, int lod, float globalAlpha,
        float partialTick) {
        int starsPerWave = lod == 0 ? WAVE_STARS_PER_WAVE_LOD0 : lod == 1 ? 8 : 5;
        for (LightWave wave : visibleWaves) {
            float life = wave.lifeEnvelope(lastSimulationTick, partialTick);
            if (life <= 0.002F) {
                continue;
            }
            float radius = wave.radius
                + wave.radiusVelocity * (lastSimulationTick - wave.bornTick + partialTick);
            float x = (float) (Mth.m_14139_(partialTick, wave.previousX, wave.x) - camera.f_82479_);
            float y = (float) (Mth.m_14139_(partialTick, wave.previousY, wave.y) - camera.f_82480_);
            float z = (float) (Mth.m_14139_(partialTick, wave.previousZ, wave.z) - camera.f_82481_);
            float rotation = waveRenderRotation(wave, ageTicks);
            poseStack.m_85836_();
            poseStack.m_252880_(x, y, z);
            for (int star = 0; star < starsPerWave; star++) {
                int hash = mix(wave.seed ^ (star * 0x45D9F3B));
                float progress = unit(hash);
                float angle = rotation - wave.arcSpan * 0.5F
                    + wave.arcSpan * progress;
                // The pulse rate ranges from 0.11 to 0.24 per age tick, and the phase is offset by
                // the star's position. Raising the pulse to the fourth power keeps brightness near
                // the 0.16 floor for much of the cycle, with short peaks up to 1.0.
                float pulse = positiveSine(ageTicks
                    * (0.11F + unit(mix(hash ^ 0x846CA68B)) * 0.13F)
                    + progress * (float) (Math.PI * 2.0D));
                float twinkle = 0.16F + 0.84F * pulse * pulse * pulse * pulse;
                float size = (0.055F + unit(mix(hash ^ 0x165667B1)) * 0.120F)
                    * wave.birthScale;
                // Every fifth star index, starting with 0, is mint white; the others are pure
                // mint.
                DharmaBodyRenderPrimitives.starBurst3D(poseStack, consumer,
                    Mth.m_14089_(angle) * radius,
                    DharmaBodyRenderPrimitives.fluxArcHeight(
                        angle, progress, 0.10F * wave.birthScale,
                        wave.rotation + ageTicks * 0.021F),
                    Mth.m_14031_(angle) * radius, size,
                    star % 5 == 0 ? MINT_WHITE : PURE_MINT,
                    toAlpha(globalAlpha * life * twinkle * 0.78F));
            }
            poseStack.m_85849_();
        }
    }

    /**
     * Places one star per bank, or MIST_STARS_PER_BANK_LOD0 at lod 0, on each bank's ribbon;
     * render calls this only at lod 0 and 1.
     */
    private void renderMistStars(
        PoseStack poseStack, VertexConsumer consumer, Vec3 camera,
        List<MistBank> visibleMist, float ageTicks, int lod, float globalAlpha,
        float partialTick) {
        int starsPerBank = lod == 0 ? MIST_STARS_PER_BANK_LOD0 : 1;
        for (MistBank bank : visibleMist) {
            float life = bank.lifeEnvelope(lastSimulationTick, partialTick);
            if (life <= 0.002F) {
                continue;
            }
            for (int star = 0; star < starsPerBank; star++) {
                int hash = mix(bank.seed ^ 0x51ED270B ^ (star * 0x45D9F3B));
                // floorMod keeps the offset in 0..4 even for negative hashes, so stars sit on
                // trail points 4 to 8, the head half of the ribbon.
                int trailIndex = Mth.m_14045_(
                    4 + Math.floorMod(hash, TRAIL_POINTS - 4), 0, TRAIL_POINTS - 1);
                float x = (float) (Mth.m_14139_(partialTick, bank.previousTrailX[trailIndex],
                    bank.trailX[trailIndex]) - camera.f_82479_);
                float y = (float) (Mth.m_14139_(partialTick, bank.previousTrailY[trailIndex],
                    bank.trailY[trailIndex]) - camera.f_82480_);
                float z = (float) (Mth.m_14139_(partialTick, bank.previousTrailZ[trailIndex],
                    bank.trailZ[trailIndex]) - camera.f_82481_);
                // Offset the star sideways across the ribbon, perpendicular to
                // its horizontal direction at this trail point.
                int previous = Math.max(0, trailIndex - 1);
                int next = Math.min(TRAIL_POINTS - 1, trailIndex + 1);
                double tangentX = Mth.m_14139_(partialTick, bank.previousTrailX[next], bank.trailX[next])
                    - Mth.m_14139_(partialTick, bank.previousTrailX[previous], bank.trailX[previous]);
                double tangentZ = Mth.m_14139_(partialTick, bank.previousTrailZ[next], bank.trailZ[next])
                    - Mth.m_14139_(partialTick, bank.previousTrailZ[previous], bank.trailZ[previous]);
                // The tangent comes from the neighbouring points on either side (one-sided at the
                // head). A horizontal length near zero, such as a purely vertical trail, skips the
                // sideways offset instead of dividing by it.
                double horizontalLength = Math.sqrt(tangentX * tangentX + tangentZ * tangentZ);
                // The spread covers plus or minus 0.72 of the drawn half-width, which keeps stars
                // inside the ribbon.
                float spread = (unit(mix(hash ^ 0xC2B2AE35)) - 0.5F)
                    * 2.0F * bank.width * MIST_RENDER_HALF_WIDTH_FACTOR * 0.72F;
                if (horizontalLength > 1.0E-5D) {
                    x += (float) (-tangentZ / horizontalLength * spread);
                    z += (float) (tangentX / horizontalLength * spread);
                }
                // Vertical jitter covers plus or minus 0.35 of the bank height.
                y += (unit(mix(hash ^ 0x91E10DA5)) - 0.5F) * bank.height * 0.7F;
                float pulse = positiveSine(ageTicks
                    * (0.13F + unit(mix(hash ^ 0x846CA68B)) * 0.16F)
                    + unit(hash) * (float) (Math.PI * 2.0D));
                float twinkle = 0.12F + 0.88F * pulse * pulse * pulse * pulse;
                float size = (0.045F + unit(mix(hash ^ 0x165667B1)) * 0.105F)
                    * bank.birthScale;
                // Only star 0 of a bank whose seed has its low four bits zero, one in sixteen, is
                // gold; the bank's gold flag plays no part here.
                DharmaBodyRenderPrimitives.starBurst3D(poseStack, consumer, x, y, z, size,
                    star == 0 && (bank.seed & 15) == 0 ? DHARMA_GOLD : PURE_MINT,
                    toAlpha(globalAlpha * life * twinkle * 0.70F));
            }
        }
    }

    /**
     * Chooses banks to draw under a cap of 78, 44 or 18 by lod. When every eligible bank fits,
     * active banks are added before detached ones. Otherwise the passes run in this order:
     * seeking, free, any active, detached up to the cap, then active again to top up. Example at
     * lod 1 with 78 active and 18 detached: detachedQuota = min(18, max(1, 7)) = 7, activeLimit =
     * 37, freeQuota = 9, giving up to 28 seeking, free up to 37, then detached.
     */
    private List<MistBank> selectMistForRender(
        int lod, boolean renderActive, boolean renderDetached) {
        int cap = lod == 0 ? TOTAL_MIST_CAP : lod == 1 ? TOTAL_MIST_CAP / 2 + 5 : FREE_MIST_TARGET;
        visibleMistSelection.clear();
        // Flags are cleared on every bank first because the append passes skip any bank already
        // marked; that is how later passes avoid adding a bank twice.
        for (MistBank bank : mistBanks) {
            bank.selectedForRender = false;
        }
        int eligibleCount = 0;
        int activeCount = 0;
        int detachedCount = 0;
        for (MistBank bank : mistBanks) {
            if (bank.detached ? !renderDetached : !renderActive) {
                continue;
            }
            eligibleCount++;
            if (bank.detached) {
                detachedCount++;
            } else {
                activeCount++;
            }
        }
        if (eligibleCount <= cap) {
            // Everything eligible fits under the cap.
            if (renderActive) {
                appendMistSelection(cap, false, false, true);
            }
            if (renderDetached) {
                appendMistSelection(cap, true, false, true);
            }
            return visibleMistSelection;
        }
        // With no active banks the whole cap goes to detached banks; with no detached banks the
        // quota is zero.
        int detachedQuota = activeCount == 0
            ? cap
            : detachedCount == 0 ? 0 : Math.min(detachedCount, Math.max(1, cap / 6));
        int activeLimit = cap - detachedQuota;
        // Reserve about a quarter of the active limit for free banks.
        int freeQuota = activeLimit <= 0
            ? 0 : Math.min(activeLimit, Math.max(1, activeLimit / 4));
        if (renderActive) {
            appendMistSelection(activeLimit - freeQuota, false, true, false);
            appendMistSelection(activeLimit, false, false, false);
            appendMistSelection(activeLimit, false, false, true);
        }
        if (renderDetached) {
            appendMistSelection(cap, true, false, true);
        }
        if (renderActive) {
            appendMistSelection(cap, false, false, true);
        }
        return visibleMistSelection;
    }

    /**
     * Limits are target sizes of the whole shared selection, not counts per call, so a pass whose
     * limit is already reached adds nothing. Gold goes first up to round(limit * 0.25), for
     * example 7 for a limit of 28; palette 1 means gold only, 0 non-gold only and -1 either.
     */
    private void appendMistSelection(
        int limit, boolean detached, boolean seeking, boolean ignoreSeeking) {
        if (visibleMistSelection.size() >= limit) {
            return;
        }
        // Gold first, up to a quarter of the limit, then non-gold, then any.
        int desiredGold = Math.round(limit * 0.25F);
        appendMistSelectionPalette(
            limit, detached, seeking, ignoreSeeking, 1, desiredGold);
        appendMistSelectionPalette(
            limit, detached, seeking, ignoreSeeking, 0, desiredGold);
        appendMistSelectionPalette(
            limit, detached, seeking, ignoreSeeking, -1, desiredGold);
    }

    /**
     * selectedGold counts gold across the whole selection, earlier passes included, so the gold
     * quota is cumulative. Banks are scanned in spawn order, so the oldest matching banks are
     * taken first.
     */
    private void appendMistSelectionPalette(
        int limit, boolean detached, boolean seeking, boolean ignoreSeeking,
        int palette, int desiredGold) {
        if (visibleMistSelection.size() >= limit) {
            return;
        }
        int selectedGold = 0;
        for (MistBank selected : visibleMistSelection) {
            if (selected.gold) {
                selectedGold++;
            }
        }
        if (palette == 1 && selectedGold >= desiredGold) {
            return;
        }
        for (MistBank bank : mistBanks) {
            if (visibleMistSelection.size() >= limit) {
                break;
            }
            if (bank.selectedForRender
                || bank.detached != detached
                || (!ignoreSeeking && bank.seeking != seeking)
                || (palette >= 0 && bank.gold != (palette == 1))) {
                continue;
            }
            // The gold pass stops as soon as the cumulative gold count reaches desiredGold.
            if (palette == 1 && selectedGold >= desiredGold) {
                break;
            }
            bank.selectedForRender = true;
            visibleMistSelection.add(bank);
            if (bank.gold) {
                selectedGold++;
            }
        }
    }

    /**
     * Uses the same passes as mist selection, with caps of 8, 5 or 2. Detached waves get no quota
     * at a cap of 2 or less unless there are no active waves. One slot of the active limit is kept
     * for free waves when that limit is at least 2. Example at lod 0 with 8 active and 2 detached:
     * detachedQuota = min(2, max(1, 2)) = 2, activeLimit = 6, giving up to 5 seeking, free up to
     * 6, then 2 detached.
     */
    private List<LightWave> selectWavesForRender(
        int lod, boolean renderActive, boolean renderDetached) {
        int cap = lod == 0 ? WAVE_TARGET : lod == 1 ? 5 : 2;
        visibleWaveSelection.clear();
        for (LightWave wave : waves) {
            wave.selectedForRender = false;
        }
        int eligibleCount = 0;
        int activeCount = 0;
        int detachedCount = 0;
        for (LightWave wave : waves) {
            if (wave.detached ? !renderDetached : !renderActive) {
                continue;
            }
            eligibleCount++;
            if (wave.detached) {
                detachedCount++;
            } else {
                activeCount++;
            }
        }
        if (eligibleCount <= cap) {
            if (renderActive) {
                appendWaveSelection(cap, false, false, true);
            }
            if (renderDetached) {
                appendWaveSelection(cap, true, false, true);
            }
            return visibleWaveSelection;
        }
        int detachedQuota = activeCount == 0
            ? cap
            : detachedCount == 0 || cap <= 2
                ? 0 : Math.min(detachedCount, Math.max(1, cap / 4));
        int activeLimit = cap - detachedQuota;
        int freeQuota = activeLimit >= 2 ? 1 : 0;
        if (renderActive) {
            appendWaveSelection(activeLimit - freeQuota, false, true, false);
            appendWaveSelection(activeLimit, false, false, false);
            appendWaveSelection(activeLimit, false, false, true);
        }
        if (renderDetached) {
            appendWaveSelection(cap, true, false, true);
        }
        if (renderActive) {
            appendWaveSelection(cap, false, false, true);
        }
        return visibleWaveSelection;
    }

    /**
     * Adds unmarked waves of the requested category in list order until the selection reaches
     * limit; ignoreSeeking accepts both kinds.
     */
    private void appendWaveSelection(
        int limit, boolean detached, boolean seeking, boolean ignoreSeeking) {
        if (visibleWaveSelection.size() >= limit) {
            return;
        }
        for (LightWave wave : waves) {
            if (visibleWaveSelection.size() >= limit) {
                break;
            }
            if (!wave.selectedForRender
                && wave.detached == detached
                && (ignoreSeeking || wave.seeking == seeking)) {
                wave.selectedForRender = true;
                visibleWaveSelection.add(wave);
            }
        }
    }

    /**
     * Null before the first valid tick; otherwise the box includes the anchor of the last valid
     * tick.
     */
    public AABB activeWorldBounds() {
        return activeWorldBounds;
    }

    public AABB detachedWorldBounds() {
        return detachedWorldBounds;
    }

    public boolean hasLightWithin(Vec3 point, double distance) {
        return hasLightWithin(point, distance, false)
            || hasLightWithin(point, distance, true);
    }

    public boolean hasActiveLightWithin(Vec3 point, double distance) {
        return hasLightWithin(point, distance, false);
    }

    public boolean hasDetachedLightWithin(Vec3 point, double distance) {
        return hasLightWithin(point, distance, true);
    }

    /**
     * Tests simulated positions rather than interpolated ones. Each trail point is checked at both
     * its previous and current position, widened by the bank's drawn half-width or height,
     * whichever is larger. Waves are checked by their previous and current centers, widened by the
     * grown radius plus 2 * birthScale. A null or non-finite point or distance returns false, and
     * a negative distance counts as zero.
     */
    private boolean hasLightWithin(Vec3 point, double distance, boolean detached) {
        if (point == null || !finite(point) || !Double.isFinite(distance)) {
            return false;
        }
        double safeDistance = Math.max(0.0D, distance);
        for (MistBank bank : mistBanks) {
            if (bank.detached != detached) {
                continue;
            }
            double threshold = safeDistance
                + Math.max(bank.width * MIST_RENDER_HALF_WIDTH_FACTOR, bank.height);
            double thresholdSqr = threshold * threshold;
            for (int index = 0; index < TRAIL_POINTS; index++) {
                if (pointDistanceSqr(point, bank.trailX[index], bank.trailY[index],
                    bank.trailZ[index]) <= thresholdSqr
                    || pointDistanceSqr(point, bank.previousTrailX[index],
                    bank.previousTrailY[index], bank.previousTrailZ[index]) <= thresholdSqr) {
                    return true;
                }
            }
        }
        for (LightWave wave : waves) {
            if (wave.detached != detached) {
                continue;
            }
            double age = Math.max(0L, lastSimulationTick - wave.bornTick);
            double reach = Math.max(0.0D, wave.radius + wave.radiusVelocity * age
                + 2.0D * wave.birthScale);
            double threshold = safeDistance + reach;
            double thresholdSqr = threshold * threshold;
            if (pointDistanceSqr(point, wave.x, wave.y, wave.z) <= thresholdSqr
                || pointDistanceSqr(point, wave.previousX, wave.previousY, wave.previousZ)
                    <= thresholdSqr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Includes detached banks that are still fading.
     */
    public int mistCount() {
        return mistBanks.size();
    }

    public int waveCount() {
        return waves.size();
    }

    public int activationSeed() {
        return activationSeed;
    }

    private void updateBounds(Vec3 anchor, float scale) {
        activeWorldBounds = boundsForCategory(false, anchor, scale);
        detachedWorldBounds = boundsForCategory(true, anchor, scale);
    }

    /**
     * Encloses every previous and current trail point of the category's banks, each padded by its
     * half-width or height, and every wave center widened by its grown reach, then pads the result
     * by 2 * scale. The active box starts at the anchor, so it is never null. The detached box
     * starts with infinite bounds and returns null when no detached element exists.
     */
    private AABB boundsForCategory(
        boolean detached, Vec3 anchor, float scale) {
        boolean found = !detached;
        double minX = found ? anchor.f_82479_ : Double.POSITIVE_INFINITY;
        double minY = found ? anchor.f_82480_ : Double.POSITIVE_INFINITY;
        double minZ = found ? anchor.f_82481_ : Double.POSITIVE_INFINITY;
        double maxX = found ? anchor.f_82479_ : Double.NEGATIVE_INFINITY;
        double maxY = found ? anchor.f_82480_ : Double.NEGATIVE_INFINITY;
        double maxZ = found ? anchor.f_82481_ : Double.NEGATIVE_INFINITY;
        for (MistBank bank : mistBanks) {
            if (bank.detached != detached) {
                continue;
            }
            found = true;
            double padding = Math.max(
                bank.width * MIST_RENDER_HALF_WIDTH_FACTOR, bank.height);
            for (int index = 0; index < TRAIL_POINTS; index++) {
                minX = Math.min(minX, Math.min(bank.trailX[index],
                    bank.previousTrailX[index]) - padding);
                minY = Math.min(minY, Math.min(bank.trailY[index],
                    bank.previousTrailY[index]) - padding);
                minZ = Math.min(minZ, Math.min(bank.trailZ[index],
                    bank.previousTrailZ[index]) - padding);
                maxX = Math.max(maxX, Math.max(bank.trailX[index],
                    bank.previousTrailX[index]) + padding);
                maxY = Math.max(maxY, Math.max(bank.trailY[index],
                    bank.previousTrailY[index]) + padding);
                maxZ = Math.max(maxZ, Math.max(bank.trailZ[index],
                    bank.previousTrailZ[index]) + padding);
            }
        }
        for (LightWave wave : waves) {
            if (wave.detached != detached) {
                continue;
            }
            found = true;
            double waveAge = Math.max(0L, lastSimulationTick - wave.bornTick);
            double reach = wave.radius + wave.radiusVelocity * waveAge
                + 2.0D * wave.birthScale;
            double waveMinX = Math.min(wave.previousX, wave.x);
            double waveMinY = Math.min(wave.previousY, wave.y);
            double waveMinZ = Math.min(wave.previousZ, wave.z);
            double waveMaxX = Math.max(wave.previousX, wave.x);
            double waveMaxY = Math.max(wave.previousY, wave.y);
            double waveMaxZ = Math.max(wave.previousZ, wave.z);
            minX = Math.min(minX, waveMinX - reach);
            // Flux rings are shallow, so only a fifth of the reach is used vertically.
            minY = Math.min(minY, waveMinY - reach * 0.20D);
            minZ = Math.min(minZ, waveMinZ - reach);
            maxX = Math.max(maxX, waveMaxX + reach);
            maxY = Math.max(maxY, waveMaxY + reach * 0.20D);
            maxZ = Math.max(maxZ, waveMaxZ + reach);
        }
        if (!found) {
            // Null means this category has no light.
            return null;
        }
        return new AABB(
            minX - 2.0D * scale, minY - 2.0D * scale, minZ - 2.0D * scale,
            maxX + 2.0D * scale, maxY + 2.0D * scale, maxZ + 2.0D * scale);
    }

    /**
     * Seeking waves turn forward by 0.0024 radians per age tick and the others backward by 0.0018.
     * Arcs and wave stars both use this value, so stars stay on their arc.
     */
    private static float waveRenderRotation(LightWave wave, float ageTicks) {
        return wave.rotation + ageTicks * (wave.seeking ? 0.0024F : -0.0018F);
    }

    /**
     * Squared distance, compared against squared thresholds so no square root is needed.
     */
    private static double pointDistanceSqr(Vec3 point, double x, double y, double z) {
        double dx = x - point.f_82479_;
        double dy = y - point.f_82480_;
        double dz = z - point.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * One mist ribbon, with a head position, a trail of its recent positions in world coordinates
     * and a copy of that trail from the previous tick for interpolation. deathTick is mutable
     * because detachAndFade can move it earlier.
     */
    private static final class MistBank {
        private final int seed;
        private boolean seeking;
        private final boolean gold;
        private final long bornTick;
        private long deathTick;
        private final float birthScale;
        private double x;
        private double y;
        private double z;
        private double vx;
        private double vy;
        private double vz;
        /**
         * atlasPhase offsets the render pulse; texturePhase, stored in radians, offsets the curl
         * and the drift nudges.
         */
        private final float atlasPhase;
        private final float texturePhase;
        private final float width;
        private final float height;
        /**
         * Height above the anchor that a seeking active bank steers toward, already multiplied by
         * birthScale.
         */
        private final float targetHeight;
        private boolean detached;
        /**
         * Per-render mark set by the selection passes and cleared at the start of each selection.
         */
        private boolean selectedForRender;
        private final double[] trailX = new double[TRAIL_POINTS];
        private final double[] trailY = new double[TRAIL_POINTS];
        private final double[] trailZ = new double[TRAIL_POINTS];
        private final double[] previousTrailX = new double[TRAIL_POINTS];
        private final double[] previousTrailY = new double[TRAIL_POINTS];
        private final double[] previousTrailZ = new double[TRAIL_POINTS];

        /**
         * Width, height and target height are stored already multiplied by birthScale. The trail
         * is seeded backward along the velocity so the ribbon has full length on its first drawn
         * frame. Previous and current trails start equal so interpolation has nothing to smear.
         * Example: with vx 0.1, trailX[0] is x - 0.8 and trailX[8] is x.
         */
        private MistBank(
            int seed, boolean seeking, boolean gold, long bornTick, long deathTick,
            float birthScale, double x, double y, double z, double vx, double vy, double vz,
            float atlasPhase, float texturePhase, float widthUnits,
            float heightUnits, float targetHeightUnits) {
            this.seed = seed;
            this.seeking = seeking;
            this.gold = gold;
            this.bornTick = bornTick;
            this.deathTick = deathTick;
            this.birthScale = birthScale;
            this.x = x;
            this.y = y;
            this.z = z;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            this.atlasPhase = atlasPhase;
            this.texturePhase = texturePhase * (float) (Math.PI * 2.0D);
            this.width = widthUnits * birthScale;
            this.height = heightUnits * birthScale;
            this.targetHeight = targetHeightUnits * birthScale;
            for (int index = 0; index < TRAIL_POINTS; index++) {
                double behind = (TRAIL_POINTS - 1 - index);
                trailX[index] = previousTrailX[index] = x - vx * behind;
                trailY[index] = previousTrailY[index] = y - vy * behind;
                trailZ[index] = previousTrailZ[index] = z - vz * behind;
            }
        }

        /**
         * Returning false removes the bank. The current trail is copied to previous before
         * anything moves, so render interpolates from this tick's starting positions. Seeking
         * active banks steer toward a point above the anchor; free and detached banks drift with
         * sinusoidal nudges and damping.
         */
        private boolean tick(Vec3 anchor, long gameTick) {
            if (gameTick >= deathTick) {
                return false;
            }
            System.arraycopy(trailX, 0, previousTrailX, 0, TRAIL_POINTS);
            System.arraycopy(trailY, 0, previousTrailY, 0, TRAIL_POINTS);
            System.arraycopy(trailZ, 0, previousTrailZ, 0, TRAIL_POINTS);
            double age = Math.max(0L, gameTick - bornTick);
            if (seeking && !detached) {
                Vec3 target = anchor.m_82520_(0.0D, targetHeight, 0.0D);
                double dx = target.f_82479_ - x;
                double dy = target.f_82480_ - y;
                double dz = target.f_82481_ - z;
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                // Within 6.5 scaled units horizontally, dy gets an extra upward term that reaches
                // 0.78 * birthScale at zero distance, so banks arc upward as they close in.
                if (horizontal < 6.5D * birthScale) {
                    dy += (6.5D * birthScale - horizontal) * 0.12D;
                }
                double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // A bank within 1.25 scaled units of its adjusted target is removed at once,
                // without its fade-out.
                if (length < 1.25D * birthScale) {
                    return false;
                }
                double acceleration = 0.018D * birthScale;
                vx += dx / Math.max(0.001D, length) * acceleration;
                vy += dy / Math.max(0.001D, length) * acceleration;
                vz += dz / Math.max(0.001D, length) * acceleration;
                // The curl pushes sideways, perpendicular to the horizontal direction to the
                // target, with a sign that follows a sine of age, so banks swirl as they approach.
                double curl = Math.sin(age * 0.071D + texturePhase)
                    * 0.006D * birthScale;
                vx += -dz / Math.max(0.001D, horizontal) * curl;
                vz += dx / Math.max(0.001D, horizontal) * curl;
                // Speed is capped at 0.34 scaled units per tick by rescaling all three components
                // together, which keeps the direction.
                double maxSpeed = 0.34D * birthScale;
                double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
                if (speed > maxSpeed) {
                    double factor = maxSpeed / speed;
                    vx *= factor;
                    vy *= factor;
                    vz *= factor;
                }
            } else {
                double phase = age * 0.042D + texturePhase;
                vx += Math.sin(phase) * 0.0022D * birthScale;
                vz += Math.cos(phase * 0.83D) * 0.0022D * birthScale;
                vy += Math.sin(phase * 0.57D) * 0.0009D * birthScale;
                // Damping removes 1.8% of horizontal and 1% of vertical speed each tick, so the
                // spawn velocity fades and the nudges take over.
                vx *= 0.982D;
                vy *= 0.990D;
                vz *= 0.982D;
            }
            x += vx;
            y += vy;
            z += vz;
            // The trail shifts toward index 0, dropping the oldest point, and the new head goes in
            // the last slot.
            for (int index = 0; index < TRAIL_POINTS - 1; index++) {
                trailX[index] = trailX[index + 1];
                trailY[index] = trailY[index + 1];
                trailZ[index] = trailZ[index + 1];
            }
            trailX[TRAIL_POINTS - 1] = x;
            trailY[TRAIL_POINTS - 1] = y;
            trailZ[TRAIL_POINTS - 1] = z;
            return true;
        }

        /**
         * deathTick only moves earlier: a bank due to die in 5 ticks keeps that, while one due in
         * 100 ticks now dies in 18.
         */
        private void detachAndFade(long gameTick) {
            detached = true;
            deathTick = Math.min(deathTick, gameTick + TELEPORT_FADE_TICKS);
        }

        /**
         * Multiplies a 10-tick fade-in by a fade-out over the last min(24, a quarter of the
         * lifetime) ticks, both smoothed. Example: a lifetime of 60 gives a 15-tick fade-out. A
         * bank detached with 18 ticks left against a 24-tick window enters the fade at 0.75.
         */
        private float lifeEnvelope(long gameTick, float partialTick) {
            float age = Math.max(0.0F, gameTick - bornTick + partialTick);
            float duration = Math.max(1.0F, deathTick - bornTick);
            float appear = DharmaBodyAnimationTimeline.smootherstep(
                Mth.m_14036_(age / 10.0F, 0.0F, 1.0F));
            float remaining = deathTick - gameTick - partialTick;
            float disappear = DharmaBodyAnimationTimeline.smootherstep(
                Mth.m_14036_(remaining / Math.min(24.0F, duration * 0.25F), 0.0F, 1.0F));
            return appear * disappear;
        }
    }

    /**
     * One arc wave: a center with its previous position, a fixed base radius and growth rate, a
     * rotation and an arc span. Only the center moves during a tick; the radius is derived from
     * age wherever it is used.
     */
    private static final class LightWave {
        private final int seed;
        private boolean seeking;
        private final long bornTick;
        private long deathTick;
        private final float birthScale;
        private double previousX;
        private double previousY;
        private double previousZ;
        private double x;
        private double y;
        private double z;
        private double vx;
        private double vy;
        private double vz;
        private final float radius;
        private final float radiusVelocity;
        private final float atlasPhase;
        private final float rotation;
        private final float arcSpan;
        private boolean detached;
        private boolean selectedForRender;

        private LightWave(
            int seed, boolean seeking, long bornTick, long deathTick, float birthScale,
            double x, double y, double z,
            double vx, double vy, double vz, float radius, float radiusVelocity,
            float atlasPhase, float rotation, float arcSpan) {
            this.seed = seed;
            this.seeking = seeking;
            this.bornTick = bornTick;
            this.deathTick = deathTick;
            this.birthScale = birthScale;
            this.x = x;
            this.previousX = x;
            this.y = y;
            this.previousY = y;
            this.z = z;
            this.previousZ = z;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            this.radius = radius;
            this.radiusVelocity = radiusVelocity;
            this.atlasPhase = atlasPhase;
            this.rotation = rotation;
            this.arcSpan = arcSpan;
        }

        /**
         * Returning false removes the wave. Seeking active waves steer toward a point 2 scaled
         * units above the anchor, are removed within 1.8 scaled units of it, and are capped at
         * 0.25 scaled units per tick.
         */
        private boolean tick(Vec3 anchor, long gameTick) {
            if (gameTick >= deathTick) {
                return false;
            }
            previousX = x;
            previousY = y;
            previousZ = z;
            double age = Math.max(0L, gameTick - bornTick);
            if (seeking && !detached) {
                Vec3 target = anchor.m_82520_(0.0D, 2.0D * birthScale, 0.0D);
                double dx = target.f_82479_ - x;
                double dy = target.f_82480_ - y;
                double dz = target.f_82481_ - z;
                double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (length < 1.8D * birthScale) {
                    return false;
                }
                double acceleration = 0.010D * birthScale;
                vx += dx / Math.max(0.001D, length) * acceleration;
                vy += dy / Math.max(0.001D, length) * acceleration;
                vz += dz / Math.max(0.001D, length) * acceleration;
                double maxSpeed = 0.25D * birthScale;
                double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
                if (speed > maxSpeed) {
                    double factor = maxSpeed / speed;
                    vx *= factor;
                    vy *= factor;
                    vz *= factor;
                }
            } else {
                // Drifting waves get horizontal nudges phased by rotation, with 1.4% damping per
                // tick. vy is left alone, so the upward speed set at spawn lasts the whole life.
                vx += Math.sin(age * 0.037D + rotation) * 0.0015D * birthScale;
                vz += Math.cos(age * 0.031D - rotation) * 0.0015D * birthScale;
                vx *= 0.986D;
                vz *= 0.986D;
            }
            x += vx;
            y += vy;
            z += vz;
            return true;
        }

        /**
         * Same rule as for mist: deathTick only moves earlier, to at most 18 ticks from now.
         */
        private void detachAndFade(long gameTick) {
            detached = true;
            deathTick = Math.min(deathTick, gameTick + TELEPORT_FADE_TICKS);
        }

        /**
         * Multiplies a 12-tick fade-in by a fixed 24-tick fade-out, both smoothed. A wave detached
         * with 18 ticks left enters the fade at 0.75.
         */
        private float lifeEnvelope(long gameTick, float partialTick) {
            float age = Math.max(0.0F, gameTick - bornTick + partialTick);
            float appear = DharmaBodyAnimationTimeline.smootherstep(
                Mth.m_14036_(age / 12.0F, 0.0F, 1.0F));
            float remaining = deathTick - gameTick - partialTick;
            float disappear = DharmaBodyAnimationTimeline.smootherstep(
                Mth.m_14036_(remaining / 24.0F, 0.0F, 1.0F));
            return appear * disappear;
        }
    }

    /**
     * Non-gold colors cycle on seed mod 24. A remainder that is 1 mod 3 gives mint white, 2 mod 3
     * gives bright cyan, and among the multiples of 3 only 0 and 15 give pure mint while the other
     * six give water cyan. Example: seed 27 gives cycle 3, water cyan. floorMod keeps negative
     * seeds in 0..23.
     */
    private static int mistColor(int seed, boolean gold) {
        if (gold) {
            return DHARMA_GOLD;
        }
        int cycle = Math.floorMod(seed, 24);
        if (cycle % 3 == 1) {
            return MINT_WHITE;
        }
        if (cycle % 3 == 2) {
            return BRIGHT_CYAN;
        }
        return cycle % 5 == 0 ? PURE_MINT : WATER_CYAN;
    }

    /**
     * Raising sin(pi * progress) to the power 0.58 lifts the middle values: at progress 0.125 it
     * gives about 0.57, against a plain sine of 0.38. A negative sine outside 0..1 is clamped to
     * zero first.
     */
    private static float trailEnvelope(float progress) {
        return (float) Math.pow(
            Math.max(0.0F, Mth.m_14031_((float) Math.PI * progress)), 0.58D);
    }

    /**
     * Maps a sine into 0..1.
     */
    private static float positiveSine(float value) {
        return 0.5F + 0.5F * Mth.m_14031_(value);
    }

    /**
     * Scales 0..1 to 0..255, rounded and clamped; 0.28 becomes 71.
     */
    private static int toAlpha(float value) {
        return Mth.m_14045_(Math.round(value * 255.0F), 0, 255);
    }

    private static int mix(int value) {
        return DharmaBodyRenderPrimitives.mix(value);
    }

    private static float unit(int value) {
        return DharmaBodyRenderPrimitives.unit(value);
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.f_82479_)
            && Double.isFinite(value.f_82480_)
            && Double.isFinite(value.f_82481_);
    }

    private static double square(double value) {
        return value * value;
    }
}
