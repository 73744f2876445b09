/*
 * Keeps a client-side table of dharma body manifestations keyed by entity id, filled by server
 * syncs through onSync, pruned on every client tick and drawn after entities render. onSync
 * creates or replaces an entry, or starts its fade. onClientTick removes closed or orphaned
 * entries, advances each heading and reports the local player's state to
 * DharmaBodyCinematicCamera. At render time collectRenderEntries resolves each entry's source,
 * interpolated position, anchor behind the source and pose frame, and the body, gathering effect
 * and aura are then drawn for the nearest few, farthest first. The table, the level reference and
 * the local id are static state shared by the tick, render and overlay callbacks, and a change of
 * client level resets them.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.renderer.DharmaBodyAuraRenderer;
import com.teldavo.cultivation.client.renderer.DharmaBodyGatheringRenderer;
import com.teldavo.cultivation.client.renderer.DharmaBodyVisualGeometry;
import com.teldavo.cultivation.client.renderer.DharmaBodyVisualRenderer;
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
     * Upper bound for the synced presentation age clamp in onSync; negative ages are raised to
     * zero there.
     */
    private static final int MAX_PRESENTATION_AGE_TICKS = 1_000_000;
    /**
     * Remaining-time value passed for a manifestation that is not closing, so the timeline gets a
     * large constant instead of a countdown.
     */
    private static final float PERSISTENT_REMAINING_TICKS = 1_000_000.0F;
    /**
     * Ticks an entry survives while its id resolves to no entity; for example, missing since tick
     * 100 means removal at tick 141, since 141 - 100 > 40.
     */
    private static final int MISSING_ENTITY_GRACE_TICKS = 40;
    /**
     * Table size cap, enforced by trimStateBudget after each active sync.
     */
    private static final int MAX_TRACKED_STATES = 256;
    /**
     * Per-frame cap on drawn manifestations, applied after sorting by distance.
     */
    private static final int MAX_RENDERED_VISUALS = 24;
    /**
     * Base render range in blocks, multiplied by the presentation scale with a floor of 0.65;
     * scale 2.0 gives 416.
     */
    private static final double MAX_RENDER_DISTANCE = 208.0D;
    /**
     * Tick, render and overlay callbacks iterate this map while syncs add and remove entries; the
     * concurrent map keeps such iteration valid.
     */
    private static final Map<Integer, ManifestationVisual> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Level the table belongs to; seeing a different level instance clears the table.
     */
    private static ClientLevel activeLevel;
    /**
     * Built lazily by renderer() and set to null on resource reload, so the next frame rebuilds
     * it.
     */
    private static DharmaBodyVisualRenderer visualRenderer;
    /**
     * Current player's entity id while it has an entry, otherwise -1; read by the overlay and
     * exempt from trimming.
     */
    private static int localEntityId = -1;

    /**
     * HUD overlay that forwards to renderOverlay, reordering the arguments.
     */
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick,
            screenWidth, screenHeight) -> renderOverlay(graphics,
                    screenWidth, screenHeight, partialTick);

    private DharmaBodyClientEffects() {
    }

    /**
     * The next render call rebuilds the renderer from the client's current resources.
     */
    public static void onResourceReload() {
        visualRenderer = null;
    }

    /**
     * Applies one sync for an entity: an inactive sync either starts the 12-tick fade (fadeOut
     * with an existing entry) or removes the entry, while an active sync always replaces the entry
     * with a new one whose clock restarts from the synced age at the current game tick.
     */
    public static void onSync(boolean active, int entityId, int presentationAgeTicks,
            int visualSeed, boolean fadeOut, float presentationScale,
            float manifestationYaw) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Syncs without a valid entity id are ignored.
        if (entityId < 0) return;
        // With no level there is nothing to bind to, so only the entry and the local id are
        // cleared.
        if (minecraft.f_91073_ == null) {
            ACTIVE.remove(entityId);
            if (localEntityId == entityId) localEntityId = -1;
            return;
        }
        // Entity ids from another level are meaningless here, so everything is dropped before this
        // sync is recorded.
        if (activeLevel != minecraft.f_91073_) {
            ACTIVE.clear();
            localEntityId = -1;
            activeLevel = minecraft.f_91073_;
        }
        long gameTick = minecraft.f_91073_.m_46467_();
        ManifestationVisual previous = ACTIVE.get(entityId);
        if (!active) {
            // A fadeOut with no existing entry falls through to removal, which then does nothing.
            if (fadeOut && previous != null) previous.beginClosing(gameTick);
            else ACTIVE.remove(entityId);
            // The camera is told to deactivate whenever the synced entity is the local player,
            // whether the entry fades or is removed.
            if (minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == entityId) {
                DharmaBodyCinematicCamera.onAuthoritativeDeactivation();
            }
            if (localEntityId == entityId) localEntityId = -1;
            return;
        }
        // Clamps into [0, 1_000_000]; for example, -5 becomes 0.
        int age = Mth.m_14045_(presentationAgeTicks, 0, MAX_PRESENTATION_AGE_TICKS);
        // The yaw is resolved before the new entry replaces the previous one, so a non-finite
        // packet yaw can reuse the previous captured heading.
        float synchronizedYaw = synchronizedYaw(minecraft, entityId,
                manifestationYaw, previous);
        // Recording the UUID now, when the source is loaded, stops a recycled id from binding
        // later; a null UUID lets bindsTo adopt the first supported entity it sees.
        Entity synchronizedSource = minecraft.f_91073_.m_6815_(entityId);
        UUID sourceUuid = isSupportedSource(synchronizedSource)
                ? synchronizedSource.m_20148_() : null;
        ManifestationVisual visual = new ManifestationVisual(entityId,
                gameTick, age, visualSeed, sanitizePresentationScale(presentationScale),
                synchronizedYaw, sourceUuid);
        // For the local player the sync also starts the cinematic camera at the synced age.
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == entityId) {
            localEntityId = entityId;
            DharmaBodyCinematicCamera.onAuthoritativeActivation(age);
        }
        ACTIVE.put(entityId, visual);
        // Trimming runs after insertion and evicts the entries with the oldest receive ticks
        // first.
        trimStateBudget();
    }

    /**
     * Visits every active manifestation that is not closing.
     */
    public static void forEachActiveShell(long gameTick, ShellVisitor visitor) {
        if (visitor == null || ACTIVE.isEmpty()) return;

        for (ManifestationVisual visual : ACTIVE.values()) {
            if (visual.closing) continue;

            // The age is taken with zero partial tick and truncated to whole ticks.
            visitor.visit(visual.entityId, visual.presentationScale,
                    visual.manifestationYaw, (int) visual.ageTicks(gameTick, 0.0F));
        }
    }

    /**
     * True even when every entry is closing, unlike forEachActiveShell and isActive.
     */
    public static boolean hasAnyActiveShell() {
        return !ACTIVE.isEmpty();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Work runs only in the END phase, so once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Without a level or player, all entries are dropped and the camera is told the level is
        // gone.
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
        // Expiry runs before the yaw updates, so removed entries are not advanced.
        ACTIVE.entrySet().removeIf(entry -> expiredOrMissing(level,
                entry.getValue(), tick));
        for (ManifestationVisual visual : ACTIVE.values()) {
            Entity entity = level.m_6815_(visual.entityId);
            // bindsTo accepts only players and wandering cultivators, which also makes the
            // LivingEntity cast valid.
            if (visual.bindsTo(entity)) visual.updateYaw((LivingEntity) entity, tick);
        }
        int currentPlayerId = minecraft.f_91074_.m_19879_();
        // Recomputed from the table each tick, so it is -1 whenever the current player has no
        // entry.
        localEntityId = ACTIVE.containsKey(currentPlayerId) ? currentPlayerId : -1;
        ManifestationVisual local = ACTIVE.get(localEntityId);
        // The camera receives whether a non-closing local entry exists and its age, or -1 when
        // there is no entry.
        DharmaBodyCinematicCamera.onClientTick(local != null && !local.closing,
                local == null ? -1.0F : local.ageTicks(tick, 0.0F));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (ACTIVE.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        // A level switch seen here clears the table and skips drawing for this frame.
        if (activeLevel != minecraft.f_91073_) {
            clearAll();
            activeLevel = minecraft.f_91073_;
            return;
        }
        float partialTick = event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        ArrayList<RenderEntry> entries = collectRenderEntries(minecraft, camera,
                event.getFrustum(), partialTick);
        if (entries.isEmpty()) return;
        // Keep the nearest manifestations up to the render budget, then draw that
        // bounded set farthest-to-nearest so transparent forms blend correctly.
        entries.sort(Comparator.comparingDouble(RenderEntry::distanceSqr));
        if (entries.size() > MAX_RENDERED_VISUALS) entries.subList(MAX_RENDERED_VISUALS, entries.size()).clear();
        entries.sort(Comparator.comparingDouble(RenderEntry::distanceSqr).reversed());

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        DharmaBodyVisualRenderer renderer = renderer(minecraft);
        for (int index = 0; index < entries.size(); index++) {
            RenderEntry entry = entries.get(index);
            // After the reversed sort index 0 is the farthest entry, so nearestRank 0 is the
            // closest.
            int nearestRank = entries.size() - 1 - index;
            // Scale is floored at 0.65, the same floor used for the render range.
            double scale = Math.max(0.65F, entry.presentationScale);
            // Level of detail follows scale-normalized distance; the nearest few
            // and the local player keep full detail within the near range.
            double normalizedDistanceSqr = entry.distanceSqr / (scale * scale);
            // The bounds are squared distances: 9216 (96 blocks) and 2304 (48 blocks) at scale 1.
            // An entry 60 blocks away at scale 1 has 3600 and gets lod 1; at scale 2 it normalizes
            // to 900, and gets lod 0 only if it is among the three nearest or is the local player.
            int lod = normalizedDistanceSqr > 3072.0D * 3.0D ? 2
                    : normalizedDistanceSqr > 768.0D * 3.0D
                            || (nearestRank >= 3 && entry.source != minecraft.f_91074_) ? 1 : 0;
            if (entry.bodyVisible) {
                renderer.render(poseStack, buffers, entry.source, entry.anchor, camera,
                        entry.yaw, entry.frame, entry.presentationScale, lod, partialTick,
                        entry.bodyAlphaMultiplier);
            }
            // The gathering budget splits 4800 across the drawn entries, capped at 960: 24 entries
            // get 200 each, 3 entries get 960 each.
            if (!entry.visual.closing && entry.bodyVisible) {
                // The gathering effect is anchored to the source's interpolated position.
                DharmaBodyGatheringRenderer.render(poseStack, buffers,
                        event.getCamera(), interpolatedPosition(entry.source, partialTick),
                        entry.ageTicks, entry.visual.seed, entry.presentationScale,
                        Math.min(960, 4_800 / entries.size()));
            }
        }
        // The body batch is flushed once, after all bodies and gathering effects are queued.
        renderer.endBatch(buffers);
    }

    /**
     * Renders the aura of each visible manifestation, farthest first,
     * flushing the aura buffer after each one.
     */
    public static void renderRestoredAura(RenderLevelStageEvent event, PoseStack poseStack,
            MultiBufferSource.BufferSource buffers) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Unlike onRenderLevelStage, a level mismatch here only skips drawing and clears nothing.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || activeLevel != minecraft.f_91073_) return;
        Vec3 camera = event.getCamera().m_90583_();
        ArrayList<RenderEntry> entries = collectRenderEntries(minecraft, camera,
                event.getFrustum(), event.getPartialTick());
        // Same nearest-first trim as the body pass, then iterated from the end so the farthest
        // aura is drawn first.
        entries.sort(Comparator.comparingDouble(RenderEntry::distanceSqr));
        if (entries.size() > MAX_RENDERED_VISUALS) entries.subList(MAX_RENDERED_VISUALS, entries.size()).clear();
        for (int index = entries.size() - 1; index >= 0; index--) {
            RenderEntry entry = entries.get(index);
            double scale = Math.max(0.65F, entry.presentationScale);
            double distance = entry.distanceSqr / (scale * scale);
            // Here index counts from the nearest, so index >= 3 selects the same entries as
            // nearestRank >= 3 in the body pass.
            int lod = distance > 3072.0D * 3.0D ? 2
                    : distance > 768.0D * 3.0D || (index >= 3
                            && entry.source != minecraft.f_91074_) ? 1 : 0;
            // Only the local player's aura takes the camera's alpha multiplier.
            float alpha = entry.source == minecraft.f_91074_
                    ? DharmaBodyCinematicCamera.localAuraAlphaMultiplier() : 1.0F;
            DharmaBodyAuraRenderer.render(poseStack, buffers, entry.anchor, camera,
                    entry.yaw, entry.frame, entry.ageTicks, entry.visual.seed,
                    entry.presentationScale, lod, alpha);
            // Flush each layer so closer translucent auras blend over farther ones.
            DharmaBodyAuraRenderer.endBatch(buffers);
        }
    }

    /**
     * Builds one entry for each manifestation whose source still binds, lies within the scaled
     * range and has bounds that meet the frustum; a null frustum counts as visible. It also calls
     * captureYaw on each visual, so it can change visual state.
     */
    private static ArrayList<RenderEntry> collectRenderEntries(Minecraft minecraft,
            Vec3 camera, Frustum frustum, float partialTick) {
        ArrayList<RenderEntry> entries = new ArrayList<>();
        long gameTick = minecraft.f_91073_.m_46467_();
        for (ManifestationVisual visual : ACTIVE.values()) {
            Entity entity = minecraft.f_91073_.m_6815_(visual.entityId);
            if (!visual.bindsTo(entity)) continue;
            LivingEntity source = (LivingEntity) entity;
            float presentationScale = visual.presentationScale;
            Vec3 sourcePosition = interpolatedPosition(source, partialTick);
            // Squared distance is compared with the squared range, which avoids a square root;
            // scale 0.5 is floored to 0.65, giving a range of 135.2 blocks.
            double distanceSqr = sourcePosition.m_82557_(camera);
            double renderDistance = MAX_RENDER_DISTANCE * Math.max(0.65F, presentationScale);
            double renderDistanceSqr = renderDistance * renderDistance;
            boolean bodyInRange = distanceSqr <= renderDistanceSqr;
            if (!bodyInRange) continue;
            float age = visual.ageTicks(gameTick, partialTick);
            float remaining = visual.remainingTicks(gameTick, partialTick);
            DharmaBodyAnimationTimeline.PoseFrame frame =
                    DharmaBodyAnimationTimeline.frame(age, remaining, 0.0F);
            float targetYaw = interpolatedTargetYaw(source, partialTick);
            visual.captureYaw(targetYaw, gameTick);
            float yaw = visual.renderYaw(targetYaw, age, partialTick);
            Vec3 anchor = worldAnchor(sourcePosition, yaw, presentationScale);
            // Generous culling bounds so the large translucent body is not
            // rejected while part of it is still on screen.
            double boundsScale = presentationScale;
            // The box spans 64 units each way horizontally, 14 below and 48 above the anchor, all
            // times scale; scale 1.5 gives a 192-wide box from 21 below to 72 above.
            double visualRadius = 64.0D * boundsScale;
            AABB visualBounds = new AABB(anchor.f_82479_ - visualRadius, anchor.f_82480_ - 14.0D * boundsScale,
                    anchor.f_82481_ - visualRadius, anchor.f_82479_ + visualRadius, anchor.f_82480_ + 48.0D * boundsScale,
                    anchor.f_82481_ + visualRadius);
            boolean bodyVisible = frustum == null || frustum.m_113029_(visualBounds);
            if (!bodyVisible) continue;
            // The local body's alpha comes from the cinematic camera; other sources keep a
            // multiplier of 1.
            float bodyAlphaMultiplier = source == minecraft.f_91074_
                    ? DharmaBodyCinematicCamera.localBodyAlphaMultiplier() : 1.0F;
            entries.add(new RenderEntry(source, visual, anchor, yaw, age, frame,
                    presentationScale, distanceSqr, bodyAlphaMultiplier, bodyVisible));
        }
        return entries;
    }

    /**
     * Removes an entry that has been closing for 12 ticks, whose id now resolves to a different
     * entity, or whose source has been absent longer than the grace period.
     */
    private static boolean expiredOrMissing(ClientLevel level, ManifestationVisual visual,
            long gameTick) {
        if (visual.expired(gameTick)) return true;
        Entity entity = level.m_6815_(visual.entityId);
        if (visual.bindsTo(entity)) {
            // The missing timer resets whenever the source resolves, so each later gap gets a full
            // grace period.
            visual.missingSinceTick = -1L;
            return false;
        }
        // A null entity may be only a temporary streaming hole. A live entity
        // that is not the bound source is terminal: it must never inherit an
        // old dharma body after entity-ID recycling.
        if (entity != null) return true;
        // The first tick of absence starts the grace clock.
        if (visual.missingSinceTick < 0L) visual.missingSinceTick = gameTick;
        return gameTick - visual.missingSinceTick > MISSING_ENTITY_GRACE_TICKS;
    }

    private static DharmaBodyVisualRenderer renderer(Minecraft minecraft) {
        // Built on first use after startup or after a resource reload.
        if (visualRenderer == null) visualRenderer = new DharmaBodyVisualRenderer(minecraft.m_167973_());
        return visualRenderer;
    }

    /**
     * Only players and wandering cultivators can host a manifestation; anything else, null
     * included, is rejected.
     */
    private static boolean isSupportedSource(Entity entity) {
        return entity instanceof AbstractClientPlayer
                || entity instanceof WanderingCultivatorEntity;
    }

    /**
     * Blends two values per axis by partialTick: a stored coordinate field and the matching
     * current getter.
     */
    private static Vec3 interpolatedPosition(LivingEntity source, float partialTick) {
        return new Vec3(Mth.m_14139_(partialTick, source.f_19790_, source.m_20185_()),
                Mth.m_14139_(partialTick, source.f_19791_, source.m_20186_()),
                Mth.m_14139_(partialTick, source.f_19792_, source.m_20189_()));
    }

    /**
     * Overload that interpolates the source position before computing the anchor.
     */
    private static Vec3 worldAnchor(LivingEntity source, float yaw, float presentationScale,
            float partialTick) {
        return worldAnchor(interpolatedPosition(source, partialTick), yaw, presentationScale);
    }

    /**
     * Moves the source position along (sin yaw, 0, -cos yaw), which is behind an entity with that
     * yaw, by the scale-derived distance, then raises it by the scale-derived anchor height; yaw 0
     * pushes the anchor toward -Z.
     */
    private static Vec3 worldAnchor(Vec3 sourcePosition, float yaw, float presentationScale) {
        double yawRadians = Math.toRadians(yaw);
        Vec3 behind = new Vec3(Math.sin(yawRadians), 0.0D, -Math.cos(yawRadians))
                .m_82490_(DharmaBodyScaleRules.playerToDharmaDistance(presentationScale));
        return sourcePosition.m_82549_(behind).m_82520_(0.0D,
                DharmaBodyVisualGeometry.playerToAnchorY(presentationScale), 0.0D);
    }

    /**
     * Wandering cultivators are read from a different rotation field than players;
     * interpolatedTargetYaw makes the same split.
     */
    private static float currentTargetYaw(LivingEntity source) {
        return source instanceof WanderingCultivatorEntity ? source.f_20883_ : source.m_146908_();
    }

    /**
     * Blends two rotation values by partialTick, using the pair that matches currentTargetYaw's
     * choice for that entity type.
     */
    private static float interpolatedTargetYaw(LivingEntity source, float partialTick) {
        return source instanceof WanderingCultivatorEntity
                ? Mth.m_14189_(partialTick, source.f_20884_, source.f_20883_)
                : Mth.m_14189_(partialTick, source.f_19859_, source.m_146908_());
    }

    private static void renderOverlay(GuiGraphics graphics, int screenWidth,
            int screenHeight, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is drawn without a player or a level, or when the options flag tested here is
        // set.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_) return;
        ManifestationVisual visual = ACTIVE.get(localEntityId);
        // Only a non-closing local entry shows the text, so the text disappears as soon as the
        // fade begins.
        if (visual == null || visual.closing) return;
        Component text = Component.m_237115_(
                "hud.teldavo_cultivation.dharma_body_manifestation.active")
                .m_130940_(ChatFormatting.GOLD);
        Font font = minecraft.f_91062_;
        // Centered horizontally, 78 pixels above the bottom edge, drawn with a shadow.
        int centeredX = (screenWidth - font.m_92852_(text)) / 2;
        graphics.m_280614_(font, text, centeredX, screenHeight - 78, 0xFFFFD27A, true);
    }

    /**
     * Evicts the entry with the smallest receive tick, skipping the local player's, until the
     * table fits; it stops if only the local entry is left to evict. The two-argument remove
     * deletes only if the key still maps to that object.
     */
    private static void trimStateBudget() {
        while (ACTIVE.size() > MAX_TRACKED_STATES) {
            ManifestationVisual oldest = ACTIVE.values().stream()
                    .filter(value -> value.entityId != localEntityId)
                    .min(Comparator.comparingLong(value -> value.receivedGameTick))
                    .orElse(null);
            if (oldest == null) return;
            ACTIVE.remove(oldest.entityId, oldest);
        }
    }

    /**
     * Also forgets the level, so the next sync or tick adopts whichever level exists then.
     */
    private static void clearAll() {
        ACTIVE.clear();
        localEntityId = -1;
        activeLevel = null;
    }

    /**
     * Presentation age of the local player's active manifestation.
     * {@code -1} means the local player has no active manifestation.
     */
    static float localPresentationAge(float partialTick) {
        // Looks up the current player's id directly rather than localEntityId, which updates only
        // on ticks and syncs.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return -1.0F;
        ManifestationVisual visual = ACTIVE.get(minecraft.f_91074_.m_19879_());
        if (visual == null || visual.closing) return -1.0F;
        // Partial tick is clamped to [0, 1] before being added to the age.
        return visual.ageTicks(minecraft.f_91073_.m_46467_(),
                Mth.m_14036_(partialTick, 0.0F, 1.0F));
    }

    /**
     * Closing entries count as inactive.
     */
    public static boolean isActive(int entityId) {
        ManifestationVisual visual = ACTIVE.get(entityId);
        return visual != null && !visual.closing;
    }

    /**
     * Navel position and scale of the local player's manifestation, sampled
     * with the same interpolated transform and visual clock as the rendered
     * model; {@code null} when none is active.
     */
    static LocalPresentationTransform localPresentationTransform(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return null;
        ManifestationVisual visual = ACTIVE.get(minecraft.f_91074_.m_19879_());
        if (visual == null || visual.closing) return null;

        float clampedPartial = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        AbstractClientPlayer player = minecraft.f_91074_;

        // Repeats the player path of collectRenderEntries and worldAnchor inline: same yaw blend,
        // capture, render yaw and anchor offset behind the player.
        float targetYaw = Mth.m_14189_(clampedPartial, player.f_19859_, player.m_146908_());
        float age = visual.ageTicks(minecraft.f_91073_.m_46467_(), clampedPartial);
        visual.captureYaw(targetYaw, minecraft.f_91073_.m_46467_());
        float yaw = visual.renderYaw(targetYaw, age, clampedPartial);
        float presentationScale = visual.presentationScale;
        double yawRadians = Math.toRadians(yaw);
        Vec3 behind = new Vec3(Math.sin(yawRadians), 0.0D, -Math.cos(yawRadians))
                .m_82490_(DharmaBodyScaleRules.playerToDharmaDistance(presentationScale));
        Vec3 anchor = interpolatedPosition(player, clampedPartial).m_82549_(behind)
                .m_82520_(0.0D, DharmaBodyVisualGeometry.playerToAnchorY(presentationScale), 0.0D);
        // The navel is 12.012 units above the anchor times scale, so 24.024 at scale 2.
        Vec3 navel = anchor.m_82520_(0.0D, 12.012F * presentationScale, 0.0D);
        return new LocalPresentationTransform(navel, presentationScale);
    }

    /**
     * Callback for forEachActiveShell; receives the id, scale, stored yaw and whole-tick age.
     */
    public interface ShellVisitor {
        void visit(int entityId, float presentationScale, float manifestationYaw,
                int presentationAgeTicks);
    }

    /**
     * Result of localPresentationTransform, visible only inside the package.
     */
    record LocalPresentationTransform(
            Vec3 navel,
            float presentationScale
    ) {}

    /**
     * A non-finite scale (NaN or infinity) becomes 1; finite values clamp to [0.65, 2.0], so 3.0
     * gives 2.0.
     */
    private static float sanitizePresentationScale(float scale) {
        if (!Float.isFinite(scale)) return 1.0F;
        return Mth.m_14036_(scale, 0.65F, 2.0F);
    }

    /**
     * Priority is a finite packet yaw passed through Mth, then the previous entry's captured
     * heading, then the live source's current yaw, and otherwise 0.
     */
    private static float synchronizedYaw(Minecraft minecraft, int entityId,
            float packetYaw, ManifestationVisual previous) {
        if (Float.isFinite(packetYaw)) return Mth.m_14177_(packetYaw);
        if (previous != null && previous.yawCaptured) return previous.manifestationYaw;
        Entity entity = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(entityId);
        return isSupportedSource(entity) ? Mth.m_14177_(currentTargetYaw((LivingEntity) entity)) : 0.0F;
    }

    /**
     * Per-entity state: fixed sync data plus mutable binding, missing-time, closing and heading
     * fields, changed by the tick and render paths.
     */
    private static final class ManifestationVisual {
        private final int entityId;
        private final long receivedGameTick;
        private final int initialAgeTicks;
        private final int seed;
        private final float presentationScale;
        /**
         * Null until bound; bindsTo fills it from the first supported entity it sees.
         */
        private UUID sourceUuid;
        /**
         * -1 while the source resolves; otherwise the tick its absence began.
         */
        private long missingSinceTick = -1L;
        private long closingSinceTick = -1L;
        private boolean closing;

        // Heading stays at the activation yaw during the opening, then follows
        // the source's heading with a slight lag.
        private float activationYaw;
        /**
         * Stored heading, advanced once per tick by updateYaw; renderYaw blends from it toward the
         * target.
         */
        private float manifestationYaw;
        private long lastYawUpdateTick = -1L;
        private boolean yawCaptured;

        private ManifestationVisual(int entityId, long receivedGameTick,
                int initialAgeTicks, int seed, float presentationScale,
                float synchronizedYaw, UUID sourceUuid) {
            this.entityId = entityId;
            this.receivedGameTick = receivedGameTick;
            this.initialAgeTicks = initialAgeTicks;
            this.seed = seed;
            this.presentationScale = presentationScale;
            this.sourceUuid = sourceUuid;
            this.activationYaw = synchronizedYaw;
            this.manifestationYaw = synchronizedYaw;
            this.lastYawUpdateTick = receivedGameTick;
            this.yawCaptured = true;
        }

        /**
         * The first supported entity fixes the UUID; later calls match only that UUID, so a
         * recycled id holding another entity fails.
         */
        private boolean bindsTo(Entity entity) {
            if (!isSupportedSource(entity)) return false;
            UUID actualUuid = entity.m_20148_();
            if (sourceUuid == null) {
                sourceUuid = actualUuid;
                return true;
            }
            return sourceUuid.equals(actualUuid);
        }

        private float ageTicks(long gameTick, float partialTick) {
            // Synced age plus ticks since receipt plus partial: synced 30 and received at tick
            // 1000 gives 40.5 at tick 1010 with partial 0.5; a game time earlier than receipt adds
            // nothing.
            return initialAgeTicks + Math.max(0L, gameTick - receivedGameTick) + partialTick;
        }

        private float remainingTicks(long gameTick, float partialTick) {
            if (!closing) return PERSISTENT_REMAINING_TICKS;
            // Counts down 12 ticks from the start of closing: 5 ticks plus 0.25 partial leaves
            // 6.75, and the value never drops below zero.
            return Math.max(0.0F, 12L
                    - Math.max(0L, gameTick - closingSinceTick) - partialTick);
        }

        private void captureYaw(float yaw, long gameTick) {
            // Only the first capture takes effect.
            if (yawCaptured) return;
            activationYaw = yaw;
            manifestationYaw = yaw;
            lastYawUpdateTick = gameTick;
            yawCaptured = true;
        }

        private void updateYaw(LivingEntity source, long gameTick) {
            float targetYaw = currentTargetYaw(source);
            captureYaw(targetYaw, gameTick);
            float age = ageTicks(gameTick, 0.0F);
            // For the first 120 ticks of age the heading stays frozen.
            if (age < 120.0F) {
                // Hold the activation heading during the opening sequence.
                manifestationYaw = activationYaw;
                lastYawUpdateTick = gameTick;
                return;
            }
            // Elapsed time is capped at 20 ticks, so after a long gap the heading moves at most 1
            // - 0.84^20, about 97% of the way; two ticks move it about 29%.
            long elapsed = Math.max(0L, Math.min(20L, gameTick - lastYawUpdateTick));
            if (elapsed <= 0L) return;
            // Exponential follow: closes 16% of the remaining turn per tick.
            float follow = 1.0F - (float) Math.pow(0.84D, elapsed);
            manifestationYaw = Mth.m_14189_(follow, manifestationYaw, targetYaw);
            lastYawUpdateTick = gameTick;
        }

        private float renderYaw(float targetYaw, float age, float partialTick) {
            if (!yawCaptured || age < 120.0F) return activationYaw;
            // Extend the per-tick follow across the partial tick without
            // changing the stored heading.
            float partialFollow = 1.0F - (float) Math.pow(0.84D,
                    Mth.m_14036_(partialTick, 0.0F, 1.0F));
            return Mth.m_14189_(partialFollow, manifestationYaw, targetYaw);
        }

        private void beginClosing(long gameTick) {
            closing = true;
            closingSinceTick = gameTick;
        }

        /**
         * Expires 12 ticks after closing began, the point where remainingTicks reaches zero.
         */
        private boolean expired(long gameTick) {
            return closing && gameTick - closingSinceTick
                    >= 12L;
        }
    }

    /**
     * Snapshot of one drawable manifestation for a single frame, sorted by distanceSqr.
     */
    private record RenderEntry(LivingEntity source, ManifestationVisual visual,
            Vec3 anchor, float yaw, float ageTicks,
            DharmaBodyAnimationTimeline.PoseFrame frame,
            float presentationScale, double distanceSqr,
            float bodyAlphaMultiplier, boolean bodyVisible) {}
}
