/*
 * Tracks FrostMirrorArmorEntity instances on the client and draws them in the world and on the
 * HUD. Join and leave events maintain ACTIVE_VISUALS, a list capped at 64 with the oldest first,
 * and each client tick prunes entries that were removed or belong to another level; a change of
 * level clears all shared state through ensureLevel. For each tracked armour, facts builds a
 * renderer Facts snapshot, worldFrame culls it by camera distance, and onRenderLevelStage draws it
 * in a cutout pass followed by a glow pass, while factsForLayer serves the same snapshot to
 * per-entity layers. A broken armour owned by f_91074_ queues a one-shot full-screen flash that
 * renderOverlay consumes, and an active one draws pulsing frost at the screen edges.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.renderer.FrostMirrorArmorVisualRenderer;
import com.teldavo.cultivation.entity.FrostMirrorArmorEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class FrostMirrorArmorVisualHandler {
    private static final int BREAK_FLASH_ALPHA = 0x3A;
    private static final int BREAK_FLASH_RGB = 0x00F4FDFF;
    private static final float SPEC_ABSORPTION_POOL = 60.0F;
    /**
     * Insertion order matters: index 0 is the oldest entry and the first to be evicted when the
     * cap is reached.
     */
    private static final List<FrostMirrorArmorEntity> ACTIVE_VISUALS = new ArrayList<>();
    /**
     * Values of m_19879_() for armours whose break flash was already queued, so each shatter
     * flashes once even though queueBreakFlash runs on join and on every tick.
     */
    private static final Set<Integer> FLASHED_BREAK_IDS = new HashSet<>();
    /**
     * Level the tracked state belongs to; ensureLevel wipes everything when it changes.
     */
    private static ClientLevel currentLevel;
    /**
     * Written by queueBreakFlash and consumed by renderOverlay; -1 means no owner is pending.
     */
    private static int localBreakFlashOwnerId = -1;
    private static boolean localBreakFlashPending;

    /**
     * Adapts renderOverlay to the IGuiOverlay shape; the gui argument is not used.
     */
    public static final IGuiOverlay OVERLAY =
        (gui, graphics, partialTick, width, height) -> renderOverlay(graphics, partialTick, width, height);

    private FrostMirrorArmorVisualHandler() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ClientLevel level)
            || !(event.getEntity() instanceof FrostMirrorArmorEntity armor)) {
            return;
        }
        ensureLevel(level);
        // Removing first means a re-joining armour is never listed twice, and it moves to the
        // newest end.
        ACTIVE_VISUALS.remove(armor);
        // Evicts from the front until there is room, so at most 64 entries exist after the add; an
        // evicted id also leaves FLASHED_BREAK_IDS, so that set stays bounded as well.
        while (ACTIVE_VISUALS.size() >= 64) {
            FrostMirrorArmorEntity expired = ACTIVE_VISUALS.remove(0);
            FLASHED_BREAK_IDS.remove(expired.m_19879_());
        }
        ACTIVE_VISUALS.add(armor);
        // Covers an armour that arrives already broken.
        queueBreakFlash(armor);
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ClientLevel)
            || !(event.getEntity() instanceof FrostMirrorArmorEntity armor)) {
            return;
        }
        ACTIVE_VISUALS.remove(armor);
        FLASHED_BREAK_IDS.remove(armor.m_19879_());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            // With no level there is nothing to show, so all tracking and any pending flash are
            // dropped.
            clear();
            return;
        }
        // Runs on both tick phases so a level switch is noticed early, but the pruning below
        // happens only at END.
        ensureLevel(level);
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Drops armours whose m_213877_() is true or whose m_9236_() is no longer the current
        // level, and clears their flash marker too.
        ACTIVE_VISUALS.removeIf(visual -> {
            boolean dead = visual.m_213877_() || visual.m_9236_() != level;
            if (dead) {
                FLASHED_BREAK_IDS.remove(visual.m_19879_());
            }
            return dead;
        });
        // Retried every tick because release age and reason can change after the entity joined;
        // FLASHED_BREAK_IDS stops repeats.
        for (FrostMirrorArmorEntity visual : ACTIVE_VISUALS) {
            queueBreakFlash(visual);
        }
    }

    /**
     * Returns null when there is no level, no entity, nothing tracked, or no armour whose owner id
     * matches generic's m_19879_(); otherwise it reuses facts with generic as the owner.
     */
    public static FrostMirrorArmorVisualRenderer.Facts factsForLayer(LivingEntity generic, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || generic == null || ACTIVE_VISUALS.isEmpty()) {
            return null;
        }
        FrostMirrorArmorEntity visual = visualForOwner(generic.m_19879_());
        return visual == null ? null : facts(level, visual, generic, partialTick);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only the stage after translucent blocks draws anything, and an empty list skips all
        // setup.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || ACTIVE_VISUALS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null) {
            return;
        }
        ensureLevel(level);
        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        FrostMirrorArmorVisualRenderer.View view = view(minecraft, camera);
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        // The pushed pose is shifted by the negative camera position so the renderer can emit
        // world-space coordinates; the matching pop comes at the end of the method.
        pose.m_85836_();
        pose.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_, -cameraPosition.f_82481_);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();

        // All cutout geometry is batched first, and its render type is closed before the glow
        // buffer is fetched, so glow is always drawn after the cutouts.
        VertexConsumer cutouts = bufferSource.m_6299_(FrostMirrorArmorVisualRenderer.CUTOUT_TYPE);
        // Iterates a snapshot so the loop is not disturbed if the tracked list changes while
        // rendering.
        for (FrostMirrorArmorEntity visual : List.copyOf(ACTIVE_VISUALS)) {
            WorldFrame frame = worldFrame(level, visual, event.getPartialTick(), cameraPosition);
            if (frame == null) {
                continue;
            }
            FrostMirrorArmorVisualRenderer.renderWorldCutout(
                cutouts,
                matrix,
                normal,
                frame.facts(),
                view,
                frame.lod()
            );
        }
        bufferSource.m_109912_(FrostMirrorArmorVisualRenderer.CUTOUT_TYPE);

        VertexConsumer glow = bufferSource.m_6299_(FrostMirrorArmorVisualRenderer.GLOW_TYPE);
        // Frames are rebuilt for the glow pass rather than cached, so both passes apply the same
        // culling and lod.
        for (FrostMirrorArmorEntity visual : List.copyOf(ACTIVE_VISUALS)) {
            WorldFrame frame = worldFrame(level, visual, event.getPartialTick(), cameraPosition);
            if (frame == null) {
                continue;
            }
            FrostMirrorArmorVisualRenderer.renderWorldGlow(glow, matrix, normal, frame.facts(), view, frame.lod());
        }
        bufferSource.m_109912_(FrostMirrorArmorVisualRenderer.GLOW_TYPE);
        pose.m_85849_();
    }

    /**
     * The owner is looked up by getOwnerId() and may be absent; facts then places the armour at
     * its own position.
     */
    private static WorldFrame worldFrame(ClientLevel level, FrostMirrorArmorEntity visual, float partialTick, Vec3 cameraPosition) {
        Entity generic = level.m_6815_(visual.getOwnerId());
        FrostMirrorArmorVisualRenderer.Facts facts = facts(level, visual, generic, partialTick);
        if (facts == null) {
            return null;
        }
        double distanceSqr = cameraPosition.m_82557_(facts.position());
        // Armour beyond 96 blocks is skipped; comparing squared distances avoids a square root.
        if (distanceSqr > 96.0D * 96.0D) {
            return null;
        }
        // Level of detail rises with distance: with the camera 40 blocks away distanceSqr is 1600,
        // above 1024 but not above 4096, so lod is 1.
        int lod = distanceSqr > 64.0D * 64.0D ? 2 : distanceSqr > 32.0D * 32.0D ? 1 : 0;
        return new WorldFrame(facts, lod);
    }

    /**
     * Returns null for a missing, removed or other-level armour, or when the seed is 0 or the
     * owner id is not positive.
     */
    private static FrostMirrorArmorVisualRenderer.Facts facts(
        ClientLevel level,
        FrostMirrorArmorEntity visual,
        Entity ownerEntity,
        float partialTick
    ) {
        if (visual == null || visual.m_213877_() || visual.m_9236_() != level) {
            return null;
        }
        boolean activePhase = visual.isActivePhase();
        // A non-active armour counts as BROKEN only when isBroken matches its release reason; any
        // other release is EXPIRED.
        boolean brokenFromRelease = !activePhase && isBroken(visual);
        FrostMirrorArmorVisualRenderer.Phase phase = activePhase ? FrostMirrorArmorVisualRenderer.Phase.ACTIVE
            : brokenFromRelease ? FrostMirrorArmorVisualRenderer.Phase.BROKEN
            : FrostMirrorArmorVisualRenderer.Phase.EXPIRED;
        // The owner's freeze counts only while the armour is still attached to it; a broken armour
        // uses only its own freeze state.
        boolean visuallyFrozen = TimeStasisClientEffects.isEntityVisuallyFrozen(visual)
            || !brokenFromRelease
                && ownerEntity != null
                && TimeStasisClientEffects.isEntityVisuallyFrozen(ownerEntity);
        // A frozen visual uses a partial tick of 0 for position, yaw and ages, so it holds still
        // between ticks.
        float animationPartial = visuallyFrozen ? 0.0F : partialTick;
        // Broken armour stays where it shattered; otherwise it follows its owner when the owner is loaded.
        boolean followOwner = !brokenFromRelease && ownerEntity != null;
        Vec3 position = followOwner ? interpolatedPosition(ownerEntity, animationPartial) : interpolatedPosition(visual, animationPartial);
        Vec3 ownerMotion = followOwner ? ownerEntity.m_20184_() : Vec3.f_82478_;
        // Without a loaded owner, a width of 0.6 and a height of 1.8 are used.
        float ownerWidth = ownerEntity == null ? 0.6F : ownerEntity.m_20205_();
        float ownerHeight = ownerEntity == null ? 1.8F : ownerEntity.m_20206_();
        // Yaw comes from a living owner's f_20884_/f_20883_ pair, from a non-living owner's
        // f_19859_ and m_146908_(), or from the armour itself when it does not follow an owner.
        float bodyYaw = followOwner && ownerEntity instanceof LivingEntity living
            ? Mth.m_14189_(animationPartial, living.f_20884_, living.f_20883_)
            : followOwner ? Mth.m_14189_(animationPartial, ownerEntity.f_19859_, ownerEntity.m_146908_())
                : Mth.m_14189_(animationPartial, visual.f_19859_, visual.m_146908_());
        float yawRadians = bodyYaw * Mth.f_14362_;
        Vec3 forward = new Vec3(-Mth.m_14031_(yawRadians), 0.0D, Mth.m_14089_(yawRadians));
        int seed = visual.getVisualSeed();
        // These checks come after the position work, so a rejected armour still pays for that work
        // but yields nothing.
        if (seed == 0 || visual.getOwnerId() <= 0) {
            return null;
        }
        // Only the clock of the current phase receives the partial tick; the other stays at its
        // whole-tick value.
        float activeAge = visual.getActiveAge() + (activePhase ? animationPartial : 0.0F);
        float releaseAge = visual.getReleaseAge() + (activePhase ? 0.0F : animationPartial);
        // Remaining absorption divided by the 60-point pool: 45 remaining gives 0.75, and the
        // result is passed through Mth.m_14036_ with bounds 0 and 1.
        float absorptionFraction = Mth.m_14036_(visual.getRemainingAbsorption() / SPEC_ABSORPTION_POOL, 0.0F, 1.0F);
        return new FrostMirrorArmorVisualRenderer.Facts(
            visual.m_19879_(),
            visual.getOwnerId(),
            position,
            ownerMotion,
            forward,
            ownerWidth,
            ownerHeight,
            activeAge,
            releaseAge,
            absorptionFraction,
            visual.getLastHitActiveAge(),
            visual.getHitSequence(),
            seed,
            phase
        );
    }

    private static boolean isBroken(FrostMirrorArmorEntity visual) {
        // String.valueOf turns a null reason into the text "null", which contains none of the
        // keywords, so such an armour is not broken.
        String reason = String.valueOf(visual.getReleaseReason());
        return reason.contains("BROKEN") || reason.contains("SHATTER") || reason.contains("DEPLETED");
    }

    /**
     * An active armour for the owner wins at once; failing that, the released one with the largest
     * m_19879_() is returned, and null when none match or all are removed.
     */
    private static FrostMirrorArmorEntity visualForOwner(int ownerId) {
        FrostMirrorArmorEntity newestReleased = null;
        for (FrostMirrorArmorEntity visual : ACTIVE_VISUALS) {
            if (visual.getOwnerId() != ownerId || visual.m_213877_()) {
                continue;
            }
            if (visual.isActivePhase()) {
                return visual;
            }
            if (newestReleased == null || visual.m_19879_() > newestReleased.m_19879_()) {
                newestReleased = visual;
            }
        }
        return newestReleased;
    }

    private static void queueBreakFlash(FrostMirrorArmorEntity visual) {
        // Queues only for a broken armour whose release age is at most 1, so a shatter first seen
        // later does not flash.
        if (!isBroken(visual)
            || visual.getReleaseAge() > 1
            || FLASHED_BREAK_IDS.contains(visual.m_19879_())) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Only the owner sees the flash: the armour's owner id must equal f_91074_'s m_19879_().
        if (minecraft.f_91074_ == null || minecraft.f_91074_.m_19879_() != visual.getOwnerId()) {
            return;
        }
        // The id is marked before the flash is drawn, so later ticks do not queue it again even if
        // the overlay has not run yet.
        FLASHED_BREAK_IDS.add(visual.m_19879_());
        localBreakFlashPending = true;
        localBreakFlashOwnerId = visual.getOwnerId();
    }

    private static void renderOverlay(GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Any of these conditions cancels a pending flash instead of deferring it, so the flash
        // never appears late after the view changes.
        if (level == null
            || minecraft.f_91074_ == null
            || minecraft.m_91288_() != minecraft.f_91074_
            || !minecraft.f_91066_.m_92176_().m_90612_()
            || minecraft.f_91066_.f_92062_) {
            localBreakFlashPending = false;
            localBreakFlashOwnerId = -1;
            return;
        }

        if (localBreakFlashPending && minecraft.f_91074_.m_19879_() == localBreakFlashOwnerId) {
            // One full-screen fill uses BREAK_FLASH_ALPHA as the top byte over BREAK_FLASH_RGB,
            // and the request is then cleared so the flash lasts a single frame.
            graphics.m_280509_(0, 0, width, height, (BREAK_FLASH_ALPHA << 24) | BREAK_FLASH_RGB);
            localBreakFlashPending = false;
            localBreakFlashOwnerId = -1;
        }

        FrostMirrorArmorEntity active = visualForOwner(minecraft.f_91074_.m_19879_());
        // Frost is drawn only while the player's own armour is in its active phase.
        if (active == null || !active.isActivePhase()) {
            return;
        }
        boolean frozen = TimeStasisClientEffects.isEntityVisuallyFrozen(active)
            || TimeStasisClientEffects.isEntityVisuallyFrozen(minecraft.f_91074_);
        float age = active.getActiveAge() + (frozen ? 0.0F : partialTick);
        // The seed term offsets the pulse per armour; with pulse 0.70, edgeAlpha gets round(50.4)
        // = 50 before Mth.m_14045_ with bounds 24 and 76, and the core alpha is 50 + 28 = 78.
        float pulse = 0.70F + Mth.m_14031_(age * 0.13F + active.getVisualSeed() * 0.001F) * 0.10F;
        int edgeAlpha = Mth.m_14045_(Math.round(72.0F * pulse), 24, 76);
        int edgeColor = (edgeAlpha << 24) | 0x00D8F7FF;
        int coreColor = (Mth.m_14045_(edgeAlpha + 28, 0, 112) << 24) | 0x00F7FEFF;
        // age / 3 passed through Mth.m_14143_ is mixed into the seed, so the frost pattern changes
        // as the armour ages.
        drawEdgeFrost(graphics, width, height, edgeColor, coreColor, active.getVisualSeed() ^ Mth.m_14143_(age / 3.0F));
    }

    /**
     * Draws seven jagged rows on each side plus two short bars at the top corners; every shape
     * comes from seed, so the same seed gives the same layout.
     */
    private static void drawEdgeFrost(GuiGraphics graphics, int width, int height, int edgeColor, int coreColor, int seed) {
        // Band width is a sixth of the screen width held between 18 and 116: a width of 480 gives
        // 80, and 1920 gives 116.
        int band = Math.max(18, Math.min(width / 6, 116));
        int rows = 7;
        int vertical = Math.max(22, height / 8);
        for (int side = -1; side <= 1; side += 2) {
            for (int row = 0; row < rows; row++) {
                // Each row and side hashes to its own h, whose bit fields pick a vertical jitter
                // of 0 to 15, a reach of 52 to 83 percent of band, and a thickness of 3 to 6.
                int h = mix32(seed ^ row * 0x45D9F3B ^ (side < 0 ? 0x31 : 0x73));
                int y = 22 + row * vertical + (h & 0x0F);
                int rowBand = band * (52 + ((h >>> 8) & 0x1F)) / 100;
                int thickness = 3 + ((h >>> 14) & 0x03);
                // Four strokes step across the band, each three pixels lower and at most one pixel
                // thinner; on the right side x is mirrored from width, and the first stroke uses
                // coreColor.
                for (int i = 0; i < 4; i++) {
                    int x = side < 0 ? i * rowBand / 4 : width - i * rowBand / 4 - Math.max(1, thickness - i / 2);
                    int widthPx = Math.max(1, thickness - i / 2);
                    int yPx = y + i * 3;
                    // The bottom edge is limited to height so strokes stop at the bottom of the
                    // screen.
                    graphics.m_280509_(x, yPx, x + widthPx, Math.min(height, y + 18 + i * 3), i == 0 ? coreColor : edgeColor);
                }
            }
        }
        // Corner caps are a ninth of the width, held between 28 and 88, and two pixels tall.
        int caps = Math.max(28, Math.min(width / 9, 88));
        graphics.m_280509_(0, 0, caps, 2, coreColor);
        graphics.m_280509_(width - caps, 0, width, 2, coreColor);
    }

    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        return new Vec3(
            Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
            Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
            Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_())
        );
    }

    /**
     * Right is the negated left vector; the view counts as first person only when m_91288_() is
     * f_91074_ and m_90612_() on the camera type returns true.
     */
    private static FrostMirrorArmorVisualRenderer.View view(Minecraft minecraft, Camera camera) {
        Vec3 forward = toVec3(camera.m_253058_()).m_82541_();
        Vec3 left = toVec3(camera.m_252775_());
        Vec3 right = left.m_82490_(-1.0D).m_82541_();
        Vec3 up = toVec3(camera.m_253028_()).m_82541_();
        boolean firstPerson = minecraft.f_91074_ != null
            && minecraft.m_91288_() == minecraft.f_91074_
            && minecraft.f_91066_.m_92176_().m_90612_();
        int localPlayerId = minecraft.f_91074_ == null ? -1 : minecraft.f_91074_.m_19879_();
        return new FrostMirrorArmorVisualRenderer.View(camera.m_90583_(), forward, right, up, firstPerson, localPlayerId);
    }

    private static Vec3 toVec3(org.joml.Vector3f value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    /**
     * The first level seen is adopted; a different level later clears all tracked armour and flash
     * state before it is adopted.
     */
    private static void ensureLevel(ClientLevel level) {
        if (currentLevel == null) {
            currentLevel = level;
            return;
        }
        if (currentLevel != level) {
            clear();
            currentLevel = level;
        }
    }

    private static void clear() {
        ACTIVE_VISUALS.clear();
        FLASHED_BREAK_IDS.clear();
        currentLevel = null;
        localBreakFlashPending = false;
        localBreakFlashOwnerId = -1;
    }

    /**
     * Integer hash built from alternating xor-shifts and multiplications; the multiplications wrap
     * on overflow, as Java int arithmetic does.
     */
    private static int mix32(int value) {
        int x = value;
        x ^= x >>> 16;
        x *= 0x7FEB352D;
        x ^= x >>> 15;
        x *= 0x846CA68B;
        return x ^ (x >>> 16);
    }

    /**
     * Pairs a Facts snapshot with its lod of 0 to 2, chosen from camera distance.
     */
    private record WorldFrame(FrostMirrorArmorVisualRenderer.Facts facts, int lod) {
    }
}
