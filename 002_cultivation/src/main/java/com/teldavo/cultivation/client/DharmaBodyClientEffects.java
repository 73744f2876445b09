/*
 * Tracks and draws dharma body manifestations on the client, one entry per entity id in a shared
 * concurrent map. Sync packets go through onSync, which creates, replaces, fades or drops entries.
 * The end-of-tick handler prunes expired or vanished entries, advances yaw smoothing and the world
 * aura fields, and feeds the cinematic camera. The after-particles render handler gathers visible
 * entries, keeps the nearest 24, picks a level of detail and draws body and aura from far to near.
 * Every entry point compares the current client level with activeLevel and drops all state when it
 * changes; the HUD overlay and package-level helpers read the local player's entry.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.renderer.DharmaBodyVisualGeometry;
import com.teldavo.cultivation.client.renderer.DharmaBodyVisualRenderer;
import com.teldavo.cultivation.client.renderer.DharmaBodyWorldAuraField;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DharmaBodyScaleRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class DharmaBodyClientEffects {
    /**
     * Upper bound for the synced presentation age. It also serves as the remaining time reported
     * for a manifestation that is not closing, so the animation timeline sees no approaching end.
     */
    private static final int MAX_PRESENTATION_AGE_TICKS = 1_000_000;
    private static final float PERSISTENT_REMAINING_TICKS = MAX_PRESENTATION_AGE_TICKS;
    /**
     * A visual whose entity id resolves to nothing is kept this many ticks before pruning, so a
     * brief absence does not drop it.
     */
    private static final int MISSING_ENTITY_GRACE_TICKS = 40;
    /**
     * Cap on map size enforced by trimStateBudget, which evicts the oldest entry that is not the
     * local player's.
     */
    private static final int MAX_TRACKED_STATES = 256;
    /**
     * Per-frame cap on drawn entries; only the nearest ones survive the cut in onRenderLevelStage.
     */
    private static final int MAX_RENDERED_VISUALS = 24;
    /**
     * Base range in blocks, multiplied by presentation scale. Rendering floors the scale at 0.65,
     * so scale 2 gives 416 and scale 0.5 gives 135.2. Aura spawning uses the unfloored scale.
     */
    private static final double MAX_RENDER_DISTANCE = 208.0D;
    /**
     * One visual per entity id. A new active sync replaces the stored object rather than mutating
     * it.
     */
    private static final Map<Integer, ManifestationVisual> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Level the stored entries belong to. A mismatch with the current client level wipes the map
     * before any use.
     */
    private static ClientLevel activeLevel;
    /**
     * Built lazily by renderer(). It is reset on resource reload so the next frame constructs a
     * fresh one.
     */
    private static DharmaBodyVisualRenderer visualRenderer;
    /**
     * Entity id of the local player's entry, or -1 when there is none. It shields that entry from
     * eviction and selects the HUD text.
     */
    private static int localEntityId = -1;

    private DharmaBodyClientEffects() {
    }

    /**
     * Only discards the cached renderer. Rebuilding waits until the next frame that has something
     * to draw.
     */
    public static void onResourceReload() {
        visualRenderer = null;
    }

    /**
     * Applies one authoritative update. Negative ids are ignored, and with no level loaded the
     * entry is simply dropped. An inactive update either starts the 12-tick fade of an existing
     * entry or removes it, and tells the camera when it concerns the local player. An active
     * update stores a new visual whose age counts from this packet, carrying over the previous
     * aura field when it is compatible.
     */
    public static void onSync(
            boolean active,
            int entityId,
            int presentationAgeTicks,
            int visualSeed,
            boolean fadeOut,
            float presentationScale,
            float manifestationYaw
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (entityId < 0) {
            return;
        }
        if (minecraft.f_91073_ == null) {
            ACTIVE.remove(entityId);
            if (localEntityId == entityId) {
                localEntityId = -1;
            }
            return;
        }
        // Stale entries from another level must be gone before this update is stored alongside
        // them.
        if (activeLevel != minecraft.f_91073_) {
            ACTIVE.clear();
            localEntityId = -1;
            activeLevel = minecraft.f_91073_;
        }
        long gameTick = minecraft.f_91073_.m_46467_();
        ManifestationVisual previous = ACTIVE.get(entityId);
        if (!active) {
            // A fade needs an existing entry to fade. With fadeOut set but no entry, the else
            // branch removes nothing and returns.
            if (fadeOut && previous != null) {
                previous.beginClosing(gameTick);
            } else {
                ACTIVE.remove(entityId);
            }
            if (minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == entityId) {
                DharmaBodyCinematicCamera.onAuthoritativeDeactivation();
            }
            if (localEntityId == entityId) {
                localEntityId = -1;
            }
            return;
        }
        // Out-of-range ages are clamped, for example -5 becomes 0.
        int age = Mth.m_14045_(presentationAgeTicks, 0, MAX_PRESENTATION_AGE_TICKS);
        float synchronizedYaw = synchronizedYaw(minecraft, entityId, manifestationYaw, previous);
        Entity synchronizedSource = minecraft.f_91073_.m_6815_(entityId);
        // A UUID is recorded only for a player or wandering cultivator. Otherwise it stays null
        // and bindsTo adopts the first matching entity later.
        UUID sourceUuid = isSupportedSource(synchronizedSource) ? synchronizedSource.m_20148_() : null;
        // Reusing the field lets particles continue across re-syncs. This needs the old entry not
        // closing, the same seed, and UUIDs that agree or are unknown on either side.
        DharmaBodyWorldAuraField reusableWorldAura = previous != null
                && previous.canReuseWorldAura(visualSeed, sourceUuid) ? previous.worldAura : null;
        ManifestationVisual visual = new ManifestationVisual(
                entityId,
                gameTick,
                age,
                visualSeed,
                sanitizePresentationScale(presentationScale),
                synchronizedYaw,
                sourceUuid,
                reusableWorldAura
        );
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == entityId) {
            localEntityId = entityId;
            DharmaBodyCinematicCamera.onAuthoritativeActivation(age);
        }
        // Insert before trimming, so the budget check counts the new entry. It cannot be evicted
        // if it belongs to the local player.
        ACTIVE.put(entityId, visual);
        trimStateBudget();
    }

    /**
     * Visits only entries that are not closing. Age is passed as whole ticks with no partial tick.
     * A null visitor or an empty map does nothing.
     */
    public static void forEachActiveShell(long gameTick, ShellVisitor visitor) {
        if (visitor == null || ACTIVE.isEmpty()) {
            return;
        }
        for (ManifestationVisual visual : ACTIVE.values()) {
            if (visual.closing) {
                continue;
            }
            visitor.visit(
                    visual.entityId,
                    visual.presentationScale,
                    visual.manifestationYaw,
                    (int) visual.ageTicks(gameTick, 0.0F)
            );
        }
    }

    /**
     * Counts closing entries too, unlike isActive.
     */
    public static boolean hasAnyActiveShell() {
        return !ACTIVE.isEmpty();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Work runs once per tick, at the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Without a level or player, all entries and the level binding are cleared, and the camera
        // is told.
        if (level == null || minecraft.f_91074_ == null) {
            clearAll();
            DharmaBodyCinematicCamera.onLevelUnavailable();
            return;
        }
        if (activeLevel != level) {
            ACTIVE.clear();
            localEntityId = -1;
            activeLevel = level;
        }
        long tick = level.m_46467_();
        // Pruning comes first, so removed entries do not tick their aura below.
        ACTIVE.entrySet().removeIf(entry -> expiredOrMissing(level, entry.getValue(), tick));
        for (ManifestationVisual visual : ACTIVE.values()) {
            Entity entity = level.m_6815_(visual.entityId);
            // Entries whose entity is missing but still in its grace period are skipped without
            // ticking.
            if (!visual.bindsTo(entity)) {
                continue;
            }
            LivingEntity source = (LivingEntity) entity;
            visual.updateYaw(source, tick);
            // Partial tick 0 anchors the aura at the tick position rather than an interpolated
            // frame position.
            Vec3 anchor = worldAnchor(source, visual.manifestationYaw, visual.presentationScale, 0.0F);
            // Spawn range is compared squared against the squared distance to the player, for
            // example scale 1 gives 208 blocks, compared as 43264.
            double spawnDistance = MAX_RENDER_DISTANCE * visual.presentationScale;
            // Closing visuals still tick their aura so existing lights age out, but they spawn
            // nothing new.
            boolean spawnEnabled = !visual.closing
                    && source.m_20280_(minecraft.f_91074_) <= spawnDistance * spawnDistance;
            visual.worldAura.tick(anchor, visual.presentationScale, tick, spawnEnabled);
        }

        // The local id is recomputed every tick from the map, so it recovers from any stale value.
        int currentPlayerId = minecraft.f_91074_.m_19879_();
        localEntityId = ACTIVE.containsKey(currentPlayerId) ? currentPlayerId : -1;
        ManifestationVisual local = ACTIVE.get(localEntityId);
        // The camera receives whether the local manifestation is live, plus its age, or -1 when
        // absent.
        DharmaBodyCinematicCamera.onClientTick(
                local != null && !local.closing,
                local == null ? -1.0F : local.ageTicks(tick, 0.0F)
        );
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        if (ACTIVE.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        // On a level change the frame is skipped after clearing; the next frame works on the new
        // level.
        if (activeLevel != minecraft.f_91073_) {
            clearAll();
            activeLevel = minecraft.f_91073_;
            return;
        }
        float partialTick = event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        ArrayList<RenderEntry> entries = collectRenderEntries(minecraft, camera, event.getFrustum(), partialTick);
        if (entries.isEmpty()) {
            return;
        }
        // Keep the nearest visuals, then draw them far-to-near.
        entries.sort(Comparator.comparingDouble(RenderEntry::distanceSqr));
        // The list is sorted ascending at this point, so cutting the tail keeps the 24 nearest.
        if (entries.size() > MAX_RENDERED_VISUALS) {
            entries.subList(MAX_RENDERED_VISUALS, entries.size()).clear();
        }
        entries.sort(Comparator.comparingDouble(RenderEntry::distanceSqr).reversed());

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        DharmaBodyVisualRenderer renderer = renderer(minecraft);
        for (int index = 0; index < entries.size(); index++) {
            RenderEntry entry = entries.get(index);
            // The nearest entry, drawn last, has rank 0. With 5 entries, index 0 gets rank 4.
            int nearestRank = entries.size() - 1 - index;
            // Distance is normalised by the scale, floored at 0.65. Above 96 blocks the level of
            // detail is 2. Above 48 blocks, or rank 3 or further for anyone but the local player,
            // it is 1. Otherwise it is 0. Example: scale 2 at 150 blocks normalises to 75, giving
            // 1; at 200 blocks it is 100, giving 2.
            double scale = Math.max(0.65F, entry.presentationScale);
            double normalizedDistanceSqr = entry.distanceSqr / (scale * scale);
            int lod = normalizedDistanceSqr > 96.0D * 96.0D
                    ? 2
                    : normalizedDistanceSqr > 48.0D * 48.0D || nearestRank >= 3 && entry.source != minecraft.f_91074_ ? 1 : 0;
            // Body and aura are tested separately, so an aura can still be drawn when the body is
            // out of range or off screen.
            if (entry.bodyVisible) {
                renderer.render(
                        poseStack,
                        buffers,
                        entry.source,
                        entry.anchor,
                        camera,
                        entry.yaw,
                        entry.frame,
                        entry.ageTicks,
                        entry.visual.seed,
                        entry.presentationScale,
                        lod,
                        partialTick,
                        entry.bodyAlphaMultiplier,
                        entry.auraAlphaMultiplier
                );
            }
            if (entry.activeAuraVisible || entry.detachedAuraVisible) {
                entry.visual.worldAura.render(
                        poseStack,
                        buffers,
                        camera,
                        entry.frame,
                        entry.ageTicks,
                        lod,
                        entry.auraAlphaMultiplier,
                        partialTick,
                        entry.activeAuraVisible,
                        entry.detachedAuraVisible
                );
            }
        }
        // All buffered geometry for the frame is flushed once, after every entry is queued.
        renderer.endBatch(buffers);
    }

    /**
     * Builds one snapshot per bound visual for this frame. It tests range for the body and both
     * aura light sets, computes the animation frame and yaw, tests the frustum, and records the
     * nearest visible distance and camera alpha factors. Visuals with nothing in range or on
     * screen are left out.
     */
    private static ArrayList<RenderEntry> collectRenderEntries(
            Minecraft minecraft,
            Vec3 camera,
            Frustum frustum,
            float partialTick
    ) {
        ArrayList<RenderEntry> entries = new ArrayList<>();
        long gameTick = minecraft.f_91073_.m_46467_();
        for (ManifestationVisual visual : ACTIVE.values()) {
            Entity entity = minecraft.f_91073_.m_6815_(visual.entityId);
            if (!visual.bindsTo(entity)) {
                continue;
            }
            LivingEntity source = (LivingEntity) entity;
            float presentationScale = visual.presentationScale;
            Vec3 sourcePosition = interpolatedPosition(source, partialTick);
            double distanceSqr = sourcePosition.m_82557_(camera);
            // Example: scale 1.5 gives a 312-block range, checked squared against the camera
            // distance of the interpolated source.
            double renderDistance = MAX_RENDER_DISTANCE * Math.max(0.65F, presentationScale);
            double renderDistanceSqr = renderDistance * renderDistance;
            boolean bodyInRange = distanceSqr <= renderDistanceSqr;
            boolean activeAuraInRange = visual.worldAura.hasActiveLightWithin(camera, renderDistance);
            boolean detachedAuraInRange = visual.worldAura.hasDetachedLightWithin(camera, renderDistance);
            if (!bodyInRange && !activeAuraInRange && !detachedAuraInRange) {
                continue;
            }
            float age = visual.ageTicks(gameTick, partialTick);
            // Remaining time stays at the persistent value unless closing, when it counts down the
            // 12-tick fade.
            float remaining = visual.remainingTicks(gameTick, partialTick);
            DharmaBodyAnimationTimeline.PoseFrame frame =
                    DharmaBodyAnimationTimeline.frame(age, remaining, 0.0F);
            float targetYaw = interpolatedTargetYaw(source, partialTick);
            // captureYaw only records a yaw when none has been captured yet; otherwise it leaves
            // the stored yaw alone.
            visual.captureYaw(targetYaw, gameTick);
            float yaw = visual.renderYaw(targetYaw, age, partialTick);
            Vec3 anchor = worldAnchor(sourcePosition, yaw, presentationScale);
            // Culling box around the body anchor: ±50.96·scale horizontally, from 14·scale below
            // to 48·scale above. At scale 1 it is 101.92 blocks wide and 62 tall.
            double localAuraRadius = 50.96F * (double) presentationScale;
            AABB visualBounds = new AABB(
                    anchor.f_82479_ - localAuraRadius,
                    anchor.f_82480_ - 14.0D * presentationScale,
                    anchor.f_82481_ - localAuraRadius,
                    anchor.f_82479_ + localAuraRadius,
                    anchor.f_82480_ + 48.0D * presentationScale,
                    anchor.f_82481_ + localAuraRadius
            );
            AABB activeAuraBounds = visual.worldAura.activeWorldBounds();
            AABB detachedAuraBounds = visual.worldAura.detachedWorldBounds();
            // A null frustum counts every part as visible.
            boolean bodyVisible = bodyInRange && (frustum == null || frustum.m_113029_(visualBounds));
            boolean activeAuraVisible = activeAuraInRange
                    && activeAuraBounds != null
                    && (frustum == null || frustum.m_113029_(activeAuraBounds));
            boolean detachedAuraVisible = detachedAuraInRange
                    && detachedAuraBounds != null
                    && (frustum == null || frustum.m_113029_(detachedAuraBounds));
            if (!bodyVisible && !activeAuraVisible && !detachedAuraVisible) {
                continue;
            }
            // The sort and level-of-detail distance is the closest visible part. The body uses the
            // source position; each aura uses the nearest point of its bounds.
            double nearestVisibleDistanceSqr = Double.POSITIVE_INFINITY;
            if (bodyVisible) {
                nearestVisibleDistanceSqr = distanceSqr;
            }
            if (activeAuraVisible) {
                nearestVisibleDistanceSqr = Math.min(nearestVisibleDistanceSqr, distanceToAabbSqr(camera, activeAuraBounds));
            }
            if (detachedAuraVisible) {
                nearestVisibleDistanceSqr = Math.min(nearestVisibleDistanceSqr, distanceToAabbSqr(camera, detachedAuraBounds));
            }
            // Only the local player's manifestation is faded by the cinematic camera; everyone
            // else renders at full alpha.
            float bodyAlphaMultiplier = source == minecraft.f_91074_
                    ? DharmaBodyCinematicCamera.localBodyAlphaMultiplier()
                    : 1.0F;
            float auraAlphaMultiplier = source == minecraft.f_91074_
                    ? DharmaBodyCinematicCamera.localAuraAlphaMultiplier()
                    : 1.0F;
            entries.add(new RenderEntry(
                    source,
                    visual,
                    anchor,
                    yaw,
                    age,
                    frame,
                    presentationScale,
                    nearestVisibleDistanceSqr,
                    bodyAlphaMultiplier,
                    auraAlphaMultiplier,
                    bodyVisible,
                    activeAuraVisible,
                    detachedAuraVisible
            ));
        }
        return entries;
    }

    /**
     * Squared distance from a point to the nearest point of a box, zero when inside. Example: x=10
     * against a box spanning 0..4 gives dx=6 and contributes 36.
     */
    private static double distanceToAabbSqr(Vec3 point, AABB bounds) {
        double dx = Math.max(Math.max(bounds.f_82288_ - point.f_82479_, 0.0D), point.f_82479_ - bounds.f_82291_);
        double dy = Math.max(Math.max(bounds.f_82289_ - point.f_82480_, 0.0D), point.f_82480_ - bounds.f_82292_);
        double dz = Math.max(Math.max(bounds.f_82290_ - point.f_82481_, 0.0D), point.f_82481_ - bounds.f_82293_);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Closing visuals past 12 ticks are dropped. A bound entity resets the missing timer. A
     * present entity of the wrong kind or with another UUID drops the entry at once. An absent
     * entity starts the timer, and the entry goes once more than 40 ticks pass, for example
     * missing from tick 100 and removed at tick 141.
     */
    private static boolean expiredOrMissing(ClientLevel level, ManifestationVisual visual, long gameTick) {
        if (visual.expired(gameTick)) {
            return true;
        }
        Entity entity = level.m_6815_(visual.entityId);
        if (visual.bindsTo(entity)) {
            visual.missingSinceTick = -1L;
            return false;
        }
        if (entity != null) {
            return true;
        }
        if (visual.missingSinceTick < 0L) {
            visual.missingSinceTick = gameTick;
        }
        return gameTick - visual.missingSinceTick > MISSING_ENTITY_GRACE_TICKS;
    }

    private static DharmaBodyVisualRenderer renderer(Minecraft minecraft) {
        if (visualRenderer == null) {
            visualRenderer = new DharmaBodyVisualRenderer(minecraft.m_167973_());
        }
        return visualRenderer;
    }

    /**
     * Manifestations attach only to client players and wandering cultivators; every binding and
     * UUID check goes through this test.
     */
    private static boolean isSupportedSource(Entity entity) {
        return entity instanceof AbstractClientPlayer || entity instanceof WanderingCultivatorEntity;
    }

    private static Vec3 interpolatedPosition(LivingEntity source, float partialTick) {
        return new Vec3(
                Mth.m_14139_(partialTick, source.f_19790_, source.m_20185_()),
                Mth.m_14139_(partialTick, source.f_19791_, source.m_20186_()),
                Mth.m_14139_(partialTick, source.f_19792_, source.m_20189_())
        );
    }

    private static Vec3 worldAnchor(LivingEntity source, float yaw, float presentationScale, float partialTick) {
        return worldAnchor(interpolatedPosition(source, partialTick), yaw, presentationScale);
    }

    /**
     * Moves from the source along the horizontal unit vector (sin yaw, 0, -cos yaw) by the scale's
     * player-to-dharma distance, then lifts by the anchor height. Yaw 0 gives direction (0, 0,
     * -1); yaw 90 gives about (1, 0, 0).
     */
    private static Vec3 worldAnchor(Vec3 sourcePosition, float yaw, float presentationScale) {
        double yawRadians = Math.toRadians(yaw);
        Vec3 forward = new Vec3(Math.sin(yawRadians), 0.0D, -Math.cos(yawRadians));
        Vec3 behind = forward.m_82490_(DharmaBodyScaleRules.playerToDharmaDistance(presentationScale));
        return sourcePosition.m_82549_(behind).m_82520_(0.0D, DharmaBodyVisualGeometry.playerToAnchorY(presentationScale), 0.0D);
    }

    /**
     * Wandering cultivators take their target yaw from a different field than players do.
     */
    private static float currentTargetYaw(LivingEntity source) {
        return source instanceof WanderingCultivatorEntity ? source.f_20883_ : source.m_146908_();
    }

    /**
     * Same source-type split as currentTargetYaw, but blended between previous and current values
     * by partial tick.
     */
    private static float interpolatedTargetYaw(LivingEntity source, float partialTick) {
        return source instanceof WanderingCultivatorEntity
                ? Mth.m_14189_(partialTick, source.f_20884_, source.f_20883_)
                : Mth.m_14189_(partialTick, source.f_19859_, source.m_146908_());
    }

    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, screenWidth, screenHeight) ->
            renderOverlay(graphics, screenWidth, screenHeight, partialTick);

    /**
     * Draws nothing without a player or level, when the checked options flag is set, or when the
     * local entry is missing or closing. The gold line is centred horizontally, 78 pixels above
     * the bottom.
     */
    private static void renderOverlay(GuiGraphics graphics, int screenWidth, int screenHeight, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_) {
            return;
        }
        ManifestationVisual visual = ACTIVE.get(localEntityId);
        if (visual == null || visual.closing) {
            return;
        }
        Component text = Component
                .m_237115_("hud.teldavo_cultivation.dharma_body_manifestation.active")
                .m_130940_(ChatFormatting.GOLD);
        Font font = minecraft.f_91062_;
        graphics.m_280614_(
                font,
                text,
                (screenWidth - font.m_92852_(text)) / 2,
                screenHeight - 78,
                0xFFFFD27A,
                true
        );
    }

    /**
     * Each pass evicts the entry with the smallest receivedGameTick, skipping the local player's.
     * The two-argument remove only deletes if that exact object is still mapped. The loop stops if
     * only the local entry remains.
     */
    private static void trimStateBudget() {
        while (ACTIVE.size() > MAX_TRACKED_STATES) {
            ManifestationVisual oldest = ACTIVE.values().stream()
                    .filter(value -> value.entityId != localEntityId)
                    .min(Comparator.comparingLong(value -> value.receivedGameTick))
                    .orElse(null);
            if (oldest == null) {
                return;
            }
            ACTIVE.remove(oldest.entityId, oldest);
        }
    }

    /**
     * activeLevel is nulled too, so the next tick or sync rebinds to whatever level is current.
     */
    private static void clearAll() {
        ACTIVE.clear();
        localEntityId = -1;
        activeLevel = null;
    }

    /**
     * Looks up the player's own id directly rather than localEntityId. Returns -1 when there is no
     * level, player or live entry. The partial tick is clamped to 0..1 before adding.
     */
    static float localPresentationAge(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return -1.0F;
        }
        ManifestationVisual visual = ACTIVE.get(minecraft.f_91074_.m_19879_());
        if (visual == null || visual.closing) {
            return -1.0F;
        }
        return visual.ageTicks(minecraft.f_91073_.m_46467_(), Mth.m_14036_(partialTick, 0.0F, 1.0F));
    }

    /**
     * Closing entries report false even though they are still in the map and still render.
     */
    public static boolean isActive(int entityId) {
        ManifestationVisual visual = ACTIVE.get(entityId);
        return visual != null && !visual.closing;
    }

    /**
     * Navel position and scale of the local player's manifestation.
     */
    record LocalPresentationTransform(Vec3 navel, float presentationScale) {
    }

    /**
     * Repeats the worldAnchor placement using the player's interpolated yaw, then raises the
     * anchor by 12.012·scale to reach the navel. Returns null in the same cases where
     * localPresentationAge returns -1. Note that it also calls captureYaw on the shared visual.
     */
    static LocalPresentationTransform localPresentationTransform(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return null;
        }
        ManifestationVisual visual = ACTIVE.get(minecraft.f_91074_.m_19879_());
        if (visual == null || visual.closing) {
            return null;
        }
        float clampedPartial = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        AbstractClientPlayer player = minecraft.f_91074_;
        float targetYaw = Mth.m_14189_(clampedPartial, player.f_19859_, player.m_146908_());
        float age = visual.ageTicks(minecraft.f_91073_.m_46467_(), clampedPartial);
        visual.captureYaw(targetYaw, minecraft.f_91073_.m_46467_());
        float yaw = visual.renderYaw(targetYaw, age, clampedPartial);
        float scale = visual.presentationScale;
        double yawRadians = Math.toRadians(yaw);
        Vec3 forward = new Vec3(Math.sin(yawRadians), 0.0D, -Math.cos(yawRadians));
        Vec3 anchor = interpolatedPosition(player, clampedPartial)
                .m_82549_(forward.m_82490_(DharmaBodyScaleRules.playerToDharmaDistance(scale)))
                .m_82520_(0.0D, DharmaBodyVisualGeometry.playerToAnchorY(scale), 0.0D);
        Vec3 navel = anchor.m_82520_(0.0D, 12.012F * scale, 0.0D);
        return new LocalPresentationTransform(navel, scale);
    }

    /**
     * Callback used by forEachActiveShell, receiving the entity id, scale, current smoothed yaw
     * and whole-tick age of each live entry.
     */
    public interface ShellVisitor {
        void visit(int entityId, float presentationScale, float manifestationYaw, int ageTicks);
    }

    /** Clamps a packet scale to the supported range; non-finite values fall back to 1. */
    private static float sanitizePresentationScale(float scale) {
        // Examples: NaN gives 1.0, 3.0 clamps to 2.0, 0.5 clamps to 0.65.
        if (!Float.isFinite(scale)) {
            return 1.0F;
        }
        return Mth.m_14036_(scale, 0.65F, 2.0F);
    }

    /**
     * Yaw priority: a finite packet yaw, wrapped; else the previous entry's captured yaw; else the
     * entity's current target yaw; else 0.
     */
    private static float synchronizedYaw(
            Minecraft minecraft,
            int entityId,
            float packetYaw,
            ManifestationVisual previous
    ) {
        if (Float.isFinite(packetYaw)) {
            return Mth.m_14177_(packetYaw);
        }
        if (previous != null && previous.yawCaptured) {
            return previous.manifestationYaw;
        }
        Entity entity = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(entityId);
        return isSupportedSource(entity) ? Mth.m_14177_(currentTargetYaw((LivingEntity) entity)) : 0.0F;
    }

    /**
     * Per-entity state. Immutable timing base, seed, scale and aura field, plus mutable UUID
     * binding, missing and closing timers, and yaw smoothing.
     */
    private static final class ManifestationVisual {
        private final int entityId;
        private final long receivedGameTick;
        private final int initialAgeTicks;
        private final int seed;
        private final float presentationScale;
        private final DharmaBodyWorldAuraField worldAura;
        /**
         * Null until bindsTo meets a supported entity; after that it pins the id to that one
         * entity.
         */
        private UUID sourceUuid;
        /**
         * -1 means the entity resolved on the last check; otherwise it holds the tick it was first
         * found missing.
         */
        private long missingSinceTick = -1L;
        /**
         * Start of the 12-tick fade; expired and remainingTicks both measure from it.
         */
        private long closingSinceTick = -1L;
        private boolean closing;
        /** Yaw held fixed during the opening phase. */
        private float activationYaw;
        /** Smoothed yaw that follows the source after the opening phase. */
        private float manifestationYaw;
        private long lastYawUpdateTick = -1L;
        private boolean yawCaptured;

        private ManifestationVisual(
                int entityId,
                long receivedGameTick,
                int initialAgeTicks,
                int seed,
                float presentationScale,
                float synchronizedYaw,
                UUID sourceUuid,
                DharmaBodyWorldAuraField reusableWorldAura
        ) {
            this.entityId = entityId;
            this.receivedGameTick = receivedGameTick;
            this.initialAgeTicks = initialAgeTicks;
            this.seed = seed;
            this.presentationScale = presentationScale;
            // A reused field keeps its live lights; otherwise a fresh field is seeded with this
            // visual's seed.
            this.worldAura = reusableWorldAura == null ? new DharmaBodyWorldAuraField(seed) : reusableWorldAura;
            this.sourceUuid = sourceUuid;
            this.activationYaw = synchronizedYaw;
            this.manifestationYaw = synchronizedYaw;
            this.lastYawUpdateTick = receivedGameTick;
            this.yawCaptured = true;
        }

        /**
         * A UUID unknown on either side counts as a match.
         */
        private boolean canReuseWorldAura(int synchronizedSeed, UUID synchronizedSourceUuid) {
            return !closing
                    && seed == synchronizedSeed
                    && (sourceUuid == null || synchronizedSourceUuid == null || sourceUuid.equals(synchronizedSourceUuid));
        }

        /**
         * Adopts the UUID of the first supported entity seen under this id and then demands it. An
         * id later reused by another entity fails, and expiredOrMissing drops the entry.
         */
        private boolean bindsTo(Entity entity) {
            if (!isSupportedSource(entity)) {
                return false;
            }
            UUID actualUuid = entity.m_20148_();
            if (sourceUuid == null) {
                sourceUuid = actualUuid;
                return true;
            }
            return sourceUuid.equals(actualUuid);
        }

        /**
         * Example: initial age 30, received at tick 1000, now 1005, partial 0.5 gives 35.5. A
         * clock running backwards adds nothing.
         */
        private float ageTicks(long gameTick, float partialTick) {
            return initialAgeTicks
                    + Math.max(0L, gameTick - receivedGameTick)
                    + partialTick;
        }

        /**
         * Example: closing since 200, now 205, partial 0.25 gives 12-5-0.25 = 6.75; the result
         * never drops below 0.
         */
        private float remainingTicks(long gameTick, float partialTick) {
            if (!closing) {
                return PERSISTENT_REMAINING_TICKS;
            }
            return Math.max(0.0F, 12L - Math.max(0L, gameTick - closingSinceTick) - partialTick);
        }

        private void captureYaw(float yaw, long gameTick) {
            if (yawCaptured) {
                return;
            }
            this.activationYaw = yaw;
            this.manifestationYaw = yaw;
            this.lastYawUpdateTick = gameTick;
            this.yawCaptured = true;
        }

        /**
         * For the first 120 ticks of age the yaw stays pinned to the activation yaw. After that it
         * eases toward the target by 1-0.84^elapsed, with elapsed capped at 20 ticks: one tick
         * gives 0.16, two give 0.2944. A tick with no elapsed time leaves it unchanged.
         */
        private void updateYaw(LivingEntity source, long gameTick) {
            float targetYaw = currentTargetYaw(source);
            captureYaw(targetYaw, gameTick);
            float age = ageTicks(gameTick, 0.0F);
            if (age < 120.0F) {
                manifestationYaw = activationYaw;
                lastYawUpdateTick = gameTick;
                return;
            }
            long elapsed = Math.max(0L, Math.min(20L, gameTick - lastYawUpdateTick));
            if (elapsed > 0L) {
                float follow = 1.0F - (float) Math.pow(0.84D, elapsed);
                manifestationYaw = Mth.m_14189_(follow, manifestationYaw, targetYaw);
                lastYawUpdateTick = gameTick;
            }
        }

        /**
         * Adds the sub-tick share of the same easing. Partial 0.5 blends about 0.0835 of the way
         * from the stored yaw toward the target.
         */
        private float renderYaw(float targetYaw, float age, float partialTick) {
            if (!yawCaptured || age < 120.0F) {
                return activationYaw;
            }
            float partialFollow = 1.0F - (float) Math.pow(0.84D, Mth.m_14036_(partialTick, 0.0F, 1.0F));
            return Mth.m_14189_(partialFollow, manifestationYaw, targetYaw);
        }

        private void beginClosing(long gameTick) {
            this.closing = true;
            this.closingSinceTick = gameTick;
        }

        /**
         * Matches remainingTicks reaching 0: twelve ticks after closing began, the entry is pruned
         * on the next client tick.
         */
        private boolean expired(long gameTick) {
            return closing && gameTick - closingSinceTick >= 12L;
        }
    }

    /**
     * Per-frame snapshot. distanceSqr is the nearest visible part's distance, which may be an
     * aura's bounds rather than the body.
     */
    private record RenderEntry(
            LivingEntity source,
            ManifestationVisual visual,
            Vec3 anchor,
            float yaw,
            float ageTicks,
            DharmaBodyAnimationTimeline.PoseFrame frame,
            float presentationScale,
            double distanceSqr,
            float bodyAlphaMultiplier,
            float auraAlphaMultiplier,
            boolean bodyVisible,
            boolean activeAuraVisible,
            boolean detachedAuraVisible
    ) {
    }
}
