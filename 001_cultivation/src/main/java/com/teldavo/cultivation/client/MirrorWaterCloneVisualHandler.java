/*
 * Client-only handler that buffers timed clone visual events from onVisual, and on each client
 * tick prunes expired ones and spawns particles for them and for nearby clone entities. At the
 * after-translucent-blocks render stage it draws clone surfaces and event shapes through
 * MirrorWaterCloneGeometry with blend and depth-write state that a finally block restores. A swap
 * by the local player arms a one-frame flash and a short edge ripple drawn by OVERLAY. All state
 * is static; ensureLevel clears it whenever the client level object changes, and onClientTick
 * clears it when the level or player is null.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;
import com.teldavo.cultivation.network.MirrorWaterCloneVisualPacket;
import com.teldavo.cultivation.registry.ModParticles;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class MirrorWaterCloneVisualHandler {
    /**
     * Cap on buffered events; onVisual evicts from the front, which holds the oldest entries.
     */
    private static final int MAX_ACTIVE_EVENTS = 64;
    /**
     * One cap with three uses: clone surfaces drawn per frame, clones given particles per tick,
     * and entries kept in CLONE_PARTICLE_STAMPS.
     */
    private static final int MAX_TRACKED_CLONES = 96;
    /**
     * Stored as squares of 128 and 72 so they can be compared with the squared-distance results
     * below without a square root.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 128.0D * 128.0D;
    private static final double MAX_PARTICLE_DISTANCE_SQR = 72.0D * 72.0D;
    private static final int SWAP_VISUAL_TICKS = 20;
    private static final int ACTIVATION_VISUAL_TICKS = 12;
    private static final int DISSOLVE_VISUAL_TICKS = 22;
    /**
     * Overlay ripple length; onClientTick keeps the local overlay state one tick past it, so a
     * swap at time T is cleared once the level time passes T + 11.
     */
    private static final int EDGE_RIPPLE_TICKS = 10;
    private static final float COLUMN_HEIGHT = 3.5F;
    private static final float ACTIVATION_RADIUS = 1.25F;

    /**
     * Insertion-ordered, so index 0 is always the oldest event; the loops over it iterate
     * snapshots taken with List.copyOf.
     */
    private static final List<VisualEvent> ACTIVE_EVENTS = new ArrayList<>();
    /**
     * Maps clone entity id to the last stamp that produced particles; insertion order lets the
     * trim loop drop the earliest-added ids first, and re-putting an existing key does not move
     * it.
     */
    private static final Map<Integer, Integer> CLONE_PARTICLE_STAMPS = new LinkedHashMap<>();

    /**
     * Compared by identity in ensureLevel to detect a level switch.
     */
    private static ClientLevel currentLevel;
    private static boolean localFlashPending;
    private static int localOwnerId = -1;
    /**
     * Long.MIN_VALUE and an owner id of -1 mean no local swap overlay is pending.
     */
    private static long localSwapGameTime = Long.MIN_VALUE;

    public static final IGuiOverlay OVERLAY = MirrorWaterCloneVisualHandler::renderOverlay;

    private MirrorWaterCloneVisualHandler() {}

    /**
     * Entry point for received visuals; rejects a null event, a zero seed, or null or non-finite
     * origins, and a startGameTime of Long.MIN_VALUE means the event starts at the current level
     * time.
     */
    public static void onVisual(int ownerId, MirrorWaterCloneVisualPacket.Event event, Vec3 playerOrigin,
            Vec3 cloneOrigin, int visualSeed, long startGameTime) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || event == null || visualSeed == 0
                || !isFinite(playerOrigin) || !isFinite(cloneOrigin)) {
            return;
        }
        ensureLevel(level);

        int duration = duration(event);
        if (startGameTime == Long.MIN_VALUE) {
            startGameTime = level.m_46467_();
        }
        long elapsed = level.m_46467_() - startGameTime;
        // Accepts starts at most two ticks ahead and drops events already past their length, e.g.
        // a SWAPPED event (20 ticks) arriving 25 ticks after its start is ignored.
        if (elapsed < -2L || elapsed >= duration) {
            return;
        }

        while (ACTIVE_EVENTS.size() >= MAX_ACTIVE_EVENTS) {
            ACTIVE_EVENTS.remove(0);
        }
        ACTIVE_EVENTS.add(new VisualEvent(ownerId, event, playerOrigin, cloneOrigin, visualSeed, startGameTime));

        // Only the local player's own swap arms the overlay; a later swap overwrites the earlier
        // time and re-arms the flash.
        if (event == MirrorWaterCloneVisualPacket.Event.SWAPPED
                && minecraft.f_91074_ != null
                && minecraft.f_91074_.m_19879_() == ownerId) {
            localOwnerId = ownerId;
            localSwapGameTime = startGameTime;
            localFlashPending = true;
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase so each client tick does the work once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        if (level == null || player == null) {
            // With no level or player, all buffered events, stamps and overlay state are dropped.
            clear();
            return;
        }
        ensureLevel(level);

        // Prunes with partial tick 0; ACTIVATED events take their age from the matching clone, so
        // they expire on the clone's own age rather than on the level time.
        ACTIVE_EVENTS.removeIf(visual -> visual.age(level, 0.0F) >= duration(visual.event));
        // A snapshot lets the list be modified while particles are emitted without a
        // ConcurrentModificationException.
        for (VisualEvent visual : List.copyOf(ACTIVE_EVENTS)) {
            emitEventParticles(level, player, visual);
        }

        emitCloneParticles(level, player);
        if (localSwapGameTime != Long.MIN_VALUE && level.m_46467_() - localSwapGameTime > EDGE_RIPPLE_TICKS + 1L) {
            clearLocalOverlay();
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null) {
            return;
        }
        ensureLevel(level);

        Vec3 camera = event.getCamera().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // Disabling depth writes and culling lets the translucent shapes show both faces without
        // hiding each other.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.lineWidth(2.5F);

        poseStack.m_85836_();
        // Shifting by the negative camera position lets the geometry calls take plain world
        // coordinates.
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        try {
            renderCloneSurfaces(level, camera, event.getPartialTick(), tesselator, buffer, matrix);
            for (VisualEvent visual : List.copyOf(ACTIVE_EVENTS)) {
                float age = visual.age(level, event.getPartialTick());
                // Skips events not started yet or already over, and events whose nearer origin is
                // still beyond the render range.
                if (age < 0.0F || age >= duration(visual.event)
                        || Math.min(camera.m_82557_(visual.playerOrigin), camera.m_82557_(visual.cloneOrigin))
                                > MAX_RENDER_DISTANCE_SQR) {
                    continue;
                }
                MirrorWaterCloneGeometry.renderEvent(tesselator, buffer, matrix, visual.event,
                        visual.playerOrigin, visual.cloneOrigin, visual.visualSeed, age);
            }
        } finally {
            // Pops the pose and restores line width, depth writes, culling and blending even if a
            // draw call throws.
            poseStack.m_85849_();
            RenderSystem.lineWidth(1.0F);
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    /**
     * Draws only active-phase, non-removed clones in range; skipped clones do not count toward the
     * cap, which ends the loop after 96 draws.
     */
    private static void renderCloneSurfaces(ClientLevel level, Vec3 camera, float partialTick,
            Tesselator tesselator, BufferBuilder buffer, Matrix4f matrix) {
        int rendered = 0;
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof MirrorWaterCloneEntity clone) || clone.m_213877_()
                    || !clone.isActivePhase() || camera.m_82557_(clone.m_20182_()) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            Entity owner = clone.clientOwner();
            // If the clone or its owner is visually frozen, the partial tick is dropped so the
            // surface stays at the whole-tick age instead of moving between ticks.
            boolean frozen = TimeStasisClientEffects.isEntityVisuallyFrozen(clone)
                    || owner != null && TimeStasisClientEffects.isEntityVisuallyFrozen(owner);
            float age = clone.activeAge() + (frozen ? 0.0F : partialTick);
            MirrorWaterCloneGeometry.renderCloneSurface(tesselator, buffer, matrix,
                    clone.m_20182_(), clone.visualSeed(), age);
            if (++rendered >= MAX_TRACKED_CLONES) {
                return;
            }
        }
    }

    /**
     * Emits particles at most once per distinct clone state, using stamps to detect whether
     * anything changed since the last tick.
     */
    private static void emitCloneParticles(ClientLevel level, LocalPlayer player) {
        Set<Integer> liveIds = new HashSet<>();
        int accepted = 0;
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof MirrorWaterCloneEntity clone) || clone.m_213877_()) {
                continue;
            }
            // The cap counts every non-removed clone, including distant ones, so clones past the
            // 96th in iteration order get neither tracking nor particles.
            if (accepted++ >= MAX_TRACKED_CLONES) {
                break;
            }
            liveIds.add(clone.m_19879_());
            if (player.m_20280_(clone) > MAX_PARTICLE_DISTANCE_SQR) {
                continue;
            }
            // Active clones stamp their active age; releasing clones set bit 0x00100000 plus the
            // reason ordinal shifted by 12 and the release age, e.g. ordinal 2 at age 5 gives
            // 0x00102005. The two forms stay distinct while the active age is below 0x00100000 and
            // the release age below 4096.
            int stamp = clone.isActivePhase()
                    ? clone.activeAge()
                    : 0x00100000 | clone.releaseReason().ordinal() << 12 | clone.releaseAge();
            Integer previous = CLONE_PARTICLE_STAMPS.put(clone.m_19879_(), stamp);
            // An unchanged stamp means this state already emitted, so a clone whose age does not
            // advance spawns nothing more.
            if (previous != null && previous == stamp) {
                continue;
            }
            emitCloneTick(level, clone, stamp);
        }
        // Drops stamps for clones no longer in the level, then trims the oldest entries down to
        // the cap.
        CLONE_PARTICLE_STAMPS.entrySet().removeIf(entry -> !liveIds.contains(entry.getKey()));
        while (CLONE_PARTICLE_STAMPS.size() > MAX_TRACKED_CLONES) {
            Integer first = CLONE_PARTICLE_STAMPS.keySet().iterator().next();
            CLONE_PARTICLE_STAMPS.remove(first);
        }
    }

    private static void emitCloneTick(ClientLevel level, MirrorWaterCloneEntity clone, int stamp) {
        // Mixing the stamp into the seed gives each tick a different but repeatable scatter
        // pattern.
        int seed = clone.visualSeed() ^ (stamp * 0x9E3779B9);
        Vec3 base = clone.m_20182_();
        if (clone.isActivePhase()) {
            // Ages 0 to 5 spawn 9 particles, age 6 spawns 14, and after that 3 spawn on every
            // fourth age.
            int count = clone.activeAge() < 6 ? 9 : clone.activeAge() == 6 ? 14 : clone.activeAge() % 4 == 0 ? 3 : 0;
            for (int index = 0; index < count; index++) {
                float angle = hash01(seed ^ (index * 31)) * 6.2831855F;
                // During activation the ring spans 0.5625 to 1.25 (ACTIVATION_RADIUS times 0.45 to
                // 1.0); afterwards it tightens to 0.34 to 0.62.
                double radius = clone.activeAge() < 6
                        ? ACTIVATION_RADIUS * (0.45D + hash01(seed ^ (index * 47)) * 0.55D)
                        : 0.34D + hash01(seed ^ (index * 47)) * 0.28D;
                double y = clone.activeAge() < 6
                        ? hash01(seed ^ (index * 59)) * 1.8D
                        : 0.15D + hash01(seed ^ (index * 59)) * 1.65D;
                ParticleOptions particle = index % 3 == 0 ? ModParticles.WAVE_MIST.get()
                        : ModParticles.WAVE_FOAM_FLECK.get();
                addParticle(level, particle, base.m_82520_(Mth.m_14089_(angle) * radius, y,
                        Mth.m_14031_(angle) * radius),
                        new Vec3(Mth.m_14089_(angle) * 0.025D, 0.018D, Mth.m_14031_(angle) * 0.025D));
            }
            return;
        }

        // Release spawns 16 on ages 0 and 1, then 4 on every third age.
        int count = clone.releaseAge() <= 1 ? 16 : clone.releaseAge() % 3 == 0 ? 4 : 0;
        for (int index = 0; index < count; index++) {
            float angle = hash01(seed ^ (index * 43)) * 6.2831855F;
            double radius = 0.25D + hash01(seed ^ (index * 67)) * 0.85D;
            // The height ceiling shrinks linearly over the release lifetime but never below 0.2,
            // and Math.max(1, ...) guards a zero lifetime; e.g. lifetime 20 at age 10 gives a
            // ceiling of 0.9.
            double y = hash01(seed ^ (index * 83))
                    * Math.max(0.2D, 1.8D * (1.0D - (double) clone.releaseAge()
                    / Math.max(1, clone.releaseReason().visualLifetimeTicks())));
            addParticle(level, index % 2 == 0 ? ModParticles.WAVE_MIST.get() : ModParticles.WAVE_FOAM_FLECK.get(),
                    base.m_82520_(Mth.m_14089_(angle) * radius, y, Mth.m_14031_(angle) * radius),
                    new Vec3(Mth.m_14089_(angle) * 0.018D, -0.012D, Mth.m_14031_(angle) * 0.018D));
        }
    }

    private static void emitEventParticles(ClientLevel level, LocalPlayer player, VisualEvent visual) {
        // Particles come in one burst per whole tick of age; repeat ages and not-yet-started
        // events are skipped.
        int age = Mth.m_14143_(visual.age(level, 0.0F));
        if (age < 0 || age == visual.lastParticleAge) {
            return;
        }
        // Recorded before the distance test, so an age skipped for distance is not emitted later.
        visual.lastParticleAge = age;
        if (Math.min(player.m_20182_().m_82557_(visual.playerOrigin),
                player.m_20182_().m_82557_(visual.cloneOrigin)) > MAX_PARTICLE_DISTANCE_SQR) {
            return;
        }

        int seed = visual.visualSeed ^ (age * 0x45D9F3B);
        // SWAPPED spawns 24 for ages 0 to 2 and then 8 every third age; the other events spawn 10
        // for ages 0 to 3 and then 4 every fourth age.
        int count = visual.event == MirrorWaterCloneVisualPacket.Event.SWAPPED
                ? (age < 3 ? 24 : age % 3 == 0 ? 8 : 0)
                : (age < 4 ? 10 : age % 4 == 0 ? 4 : 0);
        for (int index = 0; index < count; index++) {
            // For swaps, even indices scatter around the player origin and odd ones around the
            // clone origin; other events use only the clone origin.
            boolean departure = visual.event == MirrorWaterCloneVisualPacket.Event.SWAPPED
                    && (index & 1) == 0;
            Vec3 base = departure ? visual.playerOrigin : visual.cloneOrigin;
            float angle = hash01(seed ^ (index * 71)) * 6.2831855F;
            double radius = visual.event == MirrorWaterCloneVisualPacket.Event.SWAPPED
                    ? 0.35D + hash01(seed ^ (index * 89)) * 1.25D
                    : 0.25D + hash01(seed ^ (index * 89)) * 0.9D;
            double y = hash01(seed ^ (index * 101)) * (visual.event == MirrorWaterCloneVisualPacket.Event.SWAPPED
                    ? COLUMN_HEIGHT : 1.9D);
            ParticleOptions particle = index % 3 == 0 ? ModParticles.WAVE_MIST.get()
                    : ModParticles.WAVE_FOAM_FLECK.get();
            addParticle(level, particle, base.m_82520_(Mth.m_14089_(angle) * radius, y, Mth.m_14031_(angle) * radius),
                    new Vec3(Mth.m_14089_(angle) * 0.035D, 0.022D, Mth.m_14031_(angle) * 0.035D));
        }
    }

    private static void addParticle(ClientLevel level, ParticleOptions particle, Vec3 position, Vec3 velocity) {
        level.m_7106_(particle, position.f_82479_, position.f_82480_, position.f_82481_,
                velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
    }

    /**
     * Draws only for the local owner while the player is the camera entity and the two option
     * checks pass, within one tick either side of the ripple window.
     */
    private static void renderOverlay(ForgeGui gui, GuiGraphics graphics, float partialTick,
            int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        if (level == null || player == null || player.m_19879_() != localOwnerId
                || minecraft.m_91288_() != player
                || !minecraft.f_91066_.m_92176_().m_90612_()
                || minecraft.f_91066_.f_92062_ || localSwapGameTime == Long.MIN_VALUE) {
            return;
        }
        float age = level.m_46467_() - localSwapGameTime + partialTick;
        if (age < -1.0F || age > EDGE_RIPPLE_TICKS + 1.0F) {
            return;
        }

        // The flash is drawn for one frame only, and only if that frame lands within the first 1.5
        // ticks; a later frame skips it.
        if (localFlashPending && age <= 1.5F) {
            graphics.m_280509_(0, 0, width, height, 0x2a7debff);
            localFlashPending = false;
        }
        if (age < 0.0F || age >= EDGE_RIPPLE_TICKS) {
            return;
        }
        // Fades from 1 to 0 over the ripple with an eased curve, e.g. age 5 gives t 0.5, smooth
        // 0.5 and fade 0.5.
        float fade = 1.0F - smooth(Mth.m_14036_(age / EDGE_RIPPLE_TICKS, 0.0F, 1.0F));
        // Band scale is a fifth-ish of... at least 5 pixels, otherwise one eleventh of the smaller
        // screen side, e.g. 98 on a 1920 by 1080 screen.
        int maxBand = Math.max(5, Math.min(width, height) / 11);
        for (int layer = 0; layer < 4; layer++) {
            // Layers sit at 0.12, 0.30, 0.48 and 0.66 of the band scale, each with a sine wobble
            // of up to 3 pixels that is phase-shifted per layer.
            int inset = Mth.m_14143_(maxBand * (0.12F + layer * 0.18F)
                    + Mth.m_14031_(age * 0.8F - layer * 0.65F) * 3.0F);
            int thickness = Math.max(2, maxBand / 10);
            // Base alpha is 38, 31, 24 and 17 for layers 0 to 3, scaled by the fade.
            int alpha = Mth.m_14045_(Mth.m_14143_((38 - layer * 7) * fade), 0, 255);
            int color = alpha << 24 | 0x78e7f7;
            // Top and bottom bars span the full width; the side bars are shortened by the
            // thickness so the corners are not painted twice.
            graphics.m_280509_(inset, inset, width - inset, inset + thickness, color);
            graphics.m_280509_(inset, height - inset - thickness, width - inset, height - inset, color);
            graphics.m_280509_(inset, inset + thickness, inset + thickness, height - inset - thickness, color);
            graphics.m_280509_(width - inset - thickness, inset + thickness,
                    width - inset, height - inset - thickness, color);
        }
    }

    private static int duration(MirrorWaterCloneVisualPacket.Event event) {
        // The switch covers all three events and returns their lengths in ticks.
        return switch (event) {
            case ACTIVATED -> ACTIVATION_VISUAL_TICKS;
            case SWAPPED -> SWAP_VISUAL_TICKS;
            case DISSIPATED -> DISSOLVE_VISUAL_TICKS;
        };
    }

    private static float smooth(float value) {
        // Smoothstep 3t² - 2t³: maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Deterministic integer bit mixer; keeping 24 low bits and dividing by 0x00ffffff yields a
     * value in [0, 1], with both ends reachable.
     */
    private static float hash01(int value) {
        value ^= value >>> 16;
        value *= 0x7feb352d;
        value ^= value >>> 15;
        value *= 0x846ca68b;
        value ^= value >>> 16;
        return (value & 0x00ffffff) / (float) 0x00ffffff;
    }

    private static boolean isFinite(Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    private static void ensureLevel(ClientLevel level) {
        // The first level seen is adopted; a different level object wipes all state before it is
        // adopted.
        if (currentLevel == null) {
            currentLevel = level;
        } else if (currentLevel != level) {
            clear();
            currentLevel = level;
        }
    }

    private static void clear() {
        ACTIVE_EVENTS.clear();
        CLONE_PARTICLE_STAMPS.clear();
        currentLevel = null;
        clearLocalOverlay();
    }

    private static void clearLocalOverlay() {
        localFlashPending = false;
        localOwnerId = -1;
        localSwapGameTime = Long.MIN_VALUE;
    }

    /**
     * One buffered visual; lastParticleAge starts at Integer.MIN_VALUE so the first observed age
     * always emits.
     */
    private static final class VisualEvent {
        private final int ownerId;
        private final MirrorWaterCloneVisualPacket.Event event;
        private final Vec3 playerOrigin;
        private final Vec3 cloneOrigin;
        private final int visualSeed;
        private final long startGameTime;
        private int lastParticleAge = Integer.MIN_VALUE;

        private VisualEvent(int ownerId, MirrorWaterCloneVisualPacket.Event event, Vec3 playerOrigin,
                Vec3 cloneOrigin, int visualSeed, long startGameTime) {
            this.ownerId = ownerId;
            this.event = event;
            this.playerOrigin = playerOrigin;
            this.cloneOrigin = cloneOrigin;
            this.visualSeed = visualSeed;
            this.startGameTime = startGameTime;
        }

        /**
         * ACTIVATED events follow the first active clone with the same owner within 0.5 of the
         * clone origin (squared 0.25), frozen like the surfaces; otherwise the age is elapsed time
         * plus the partial tick, clamped at zero.
         */
        private float age(ClientLevel level, float partialTick) {
            if (event == MirrorWaterCloneVisualPacket.Event.ACTIVATED) {
                for (Entity entity : level.m_104735_()) {
                    if (entity instanceof MirrorWaterCloneEntity clone
                            && clone.ownerEntityId() == ownerId && clone.isActivePhase()
                            && !(clone.m_20182_().m_82557_(cloneOrigin) > 0.25D)) {
                        Entity owner = clone.clientOwner();
                        boolean frozen = TimeStasisClientEffects.isEntityVisuallyFrozen(clone)
                                || owner != null && TimeStasisClientEffects.isEntityVisuallyFrozen(owner);
                        return clone.activeAge() + (frozen ? 0.0F : partialTick);
                    }
                }
            }
            return Math.max(0.0F, level.m_46467_() - startGameTime + partialTick);
        }
    }
}
