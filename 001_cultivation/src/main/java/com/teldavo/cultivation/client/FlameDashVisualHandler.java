/*
 * Keeps a capped list of Flame Dash entities in the current client level and uses it for three
 * jobs. Join and leave events add and remove entries. The client tick prunes dead or inactive ones
 * and spends a shared flame-tip particle budget. A level-stage hook draws four batched visual
 * passes. The same list also answers whether the local player owns a dashing entity, which
 * suppresses their movement input and is read by other client code. Whenever a different level is
 * seen, the list is emptied so entries never outlive their world.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.renderer.FlameDashVisualRenderer;
import com.teldavo.cultivation.entity.FlameDashEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Tracks Flame Dash entities on the client, renders their visuals and suppresses the owner's
 * movement input while dashing.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class FlameDashVisualHandler {
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
    private static final ResourceLocation FLAME_TEXTURE = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "textures/entity/spell/flame_dash/fire_tongue_atlas.png");
    /**
     * Flame visuals are drawn with one cutout type and one translucent aura type on the atlas;
     * glow and smoke use the plain white texture with separate types.
     */
    private static final RenderType FLAME_CUTOUT_TYPE = RenderType.m_110458_(FLAME_TEXTURE);
    private static final RenderType FLAME_AURA_TYPE = RenderType.m_234338_(FLAME_TEXTURE);
    private static final RenderType GLOW_TYPE = RenderType.m_234338_(WHITE_TEXTURE);
    private static final RenderType SMOKE_TYPE = RenderType.m_110473_(WHITE_TEXTURE);
    /**
     * Caps tracked entities; when full, a join evicts the oldest entry.
     */
    private static final int MAX_ACTIVE_CASTS = 64;
    /**
     * Squared 96-block radius; a dash is drawn if either its start or its current end lies inside
     * it.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 96.0 * 96.0;
    private static final List<FlameDashEntity> ACTIVE_DASHES = new ArrayList<>();
    /**
     * The level the list belongs to; ensureLevel compares against it by identity.
     */
    private static ClientLevel currentLevel;

    private FlameDashVisualHandler() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ClientLevel level) || !(event.getEntity() instanceof FlameDashEntity dash)) {
            return;
        }
        ensureLevel(level);
        // Removing first keeps a re-joining entity from appearing twice and moves it to the newest
        // position.
        ACTIVE_DASHES.remove(dash);
        // Eviction takes index 0, the earliest surviving join, until there is room for one more.
        while (ACTIVE_DASHES.size() >= MAX_ACTIVE_CASTS) {
            ACTIVE_DASHES.remove(0);
        }
        ACTIVE_DASHES.add(dash);
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof FlameDashEntity dash) {
            // No level check here, since removing an absent entry does nothing.
            ACTIVE_DASHES.remove(dash);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // This check runs in both tick phases, so leaving a world clears the list at once.
        if (level == null) {
            clear();
            return;
        }
        ensureLevel(level);
        if (event.phase == TickEvent.Phase.END) {
            // Drops entities that are removed, no longer active, or belonging to another level,
            // since the list can hold entries that never fired a leave event.
            ACTIVE_DASHES.removeIf(candidate -> candidate.m_213877_()
                    || !candidate.isEffectActive()
                    || candidate.m_9236_() != level);
            // Up to 96 particles are shared by all dashes each tick, handed out in list order:
            // each call gets the remaining budget and returns what it used, and later dashes get
            // nothing once it is spent.
            int particleBudget = 96;
            // The loop iterates a copy so that list changes during particle emission do not break
            // the iteration.
            for (FlameDashEntity dash : List.copyOf(ACTIVE_DASHES)) {
                if (particleBudget <= 0 || isFrozen(level, dash)) {
                    continue;
                }
                particleBudget -= FlameDashVisualRenderer.emitVanillaFlameTip(level, dash, minecraft, particleBudget);
            }
        }
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!(event.getEntity() instanceof LocalPlayer player) || !isLocalPlayerDashing(player)) {
            return;
        }
        // Clear movement, jump, sneak and sprint input while the dash controls movement.
        event.getInput().f_108566_ = 0.0F;
        event.getInput().f_108567_ = 0.0F;
        event.getInput().f_108572_ = false;
        event.getInput().f_108573_ = false;
        // The player call and the field write below are made every input update, alongside
        // clearing the input, for as long as the player owns a dashing entity.
        player.m_6858_(false);
        player.f_19789_ = 0.0F;
    }

    /**
     * Matches by owner entity id against every tracked dash, so an entity that has stopped dashing
     * but is still tracked does not count.
     */
    public static boolean isLocalPlayerDashing(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        for (FlameDashEntity dash : ACTIVE_DASHES) {
            if (!dash.m_213877_() && dash.isDashing() && dash.ownerEntityId() == player.m_19879_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the motion profile of the first matching dashing entity only; later matches for the
     * same owner are not checked.
     */
    public static boolean isLocalPlayerCruiseDashing(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        for (FlameDashEntity dash : ACTIVE_DASHES) {
            if (!dash.m_213877_() && dash.isDashing() && dash.ownerEntityId() == player.m_19879_()) {
                return dash.usesContinuousMotionProfile();
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Drawn after translucent blocks; the method returns early when nothing is tracked, so no
        // pose or buffer work happens in that case.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || ACTIVE_DASHES.isEmpty()) {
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
        Vec3 cameraRight = toVec3(camera.m_252775_()).m_82490_(-1.0).m_82541_();
        Vec3 cameraUp = toVec3(camera.m_253028_()).m_82541_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        pose.m_85836_();
        // Translating by the negated camera position lets the renderer pass world coordinates
        // straight to the matrices.
        pose.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_, -cameraPosition.f_82481_);
        Matrix4f poseMatrix = pose.m_85850_().m_252922_();
        Matrix3f normalMatrix = pose.m_85850_().m_252943_();

        // Each render type is drawn in its own pass and flushed before the next one starts.
        VertexConsumer cutout = buffers.m_6299_(FLAME_CUTOUT_TYPE);
        // Each pass loops over a fresh copy and recomputes the frame, so one dash's position and
        // age are computed four times per frame.
        for (FlameDashEntity dash : List.copyOf(ACTIVE_DASHES)) {
            Frame frame = frame(level, dash, event.getPartialTick());
            if (frame == null || !isNearCamera(dash, frame.end(), cameraPosition)) {
                continue;
            }
            FlameDashVisualRenderer.renderFlameClusters(cutout, poseMatrix, normalMatrix,
                    dash, frame.end(), frame.age(), minecraft);
            FlameDashVisualRenderer.renderStartFlames(cutout, poseMatrix, normalMatrix,
                    dash, frame.age(), minecraft);
        }
        buffers.m_109912_(FLAME_CUTOUT_TYPE);

        VertexConsumer flameAura = buffers.m_6299_(FLAME_AURA_TYPE);
        for (FlameDashEntity dash : List.copyOf(ACTIVE_DASHES)) {
            Frame frame = frame(level, dash, event.getPartialTick());
            if (frame == null || !isNearCamera(dash, frame.end(), cameraPosition)) {
                continue;
            }
            FlameDashVisualRenderer.renderFlameAura(flameAura, poseMatrix, normalMatrix,
                    dash, frame.end(), frame.age(), cameraRight, cameraUp, minecraft);
        }
        buffers.m_109912_(FLAME_AURA_TYPE);

        VertexConsumer glow = buffers.m_6299_(GLOW_TYPE);
        for (FlameDashEntity dash : List.copyOf(ACTIVE_DASHES)) {
            Frame frame = frame(level, dash, event.getPartialTick());
            if (frame == null || !isNearCamera(dash, frame.end(), cameraPosition)) {
                continue;
            }
            FlameDashVisualRenderer.renderGlow(glow, poseMatrix, normalMatrix,
                    dash, frame.end(), frame.age(), cameraRight, cameraUp, minecraft);
        }
        buffers.m_109912_(GLOW_TYPE);

        VertexConsumer smoke = buffers.m_6299_(SMOKE_TYPE);
        for (FlameDashEntity dash : List.copyOf(ACTIVE_DASHES)) {
            Frame frame = frame(level, dash, event.getPartialTick());
            if (frame == null || !isNearCamera(dash, frame.end(), cameraPosition)) {
                continue;
            }
            FlameDashVisualRenderer.renderSmoke(smoke, poseMatrix, normalMatrix,
                    dash, frame.end(), frame.age(), cameraRight, cameraUp, minecraft);
        }
        buffers.m_109912_(SMOKE_TYPE);
        // Pops the entry pushed before the camera translation, leaving the pose stack balanced for
        // later stages.
        pose.m_85849_();
    }

    /**
     * Returns null for any dash that should not be drawn; otherwise gives its interpolated end
     * point and its active age with the partial tick added.
     */
    private static Frame frame(ClientLevel level, FlameDashEntity dash, float partialTick) {
        if (dash == null || dash.m_213877_() || !dash.isEffectActive() || dash.m_9236_() != level) {
            return null;
        }
        // A frozen dash or owner uses partial tick 0, so both its position and age stay fixed at
        // tick values instead of creeping forward between ticks.
        float animationPartial = isFrozen(level, dash) ? 0.0F : partialTick;
        Vec3 end = new Vec3(
                Mth.m_14139_(animationPartial, dash.f_19790_, dash.m_20185_()),
                Mth.m_14139_(animationPartial, dash.f_19791_, dash.m_20186_()),
                Mth.m_14139_(animationPartial, dash.f_19792_, dash.m_20189_()));
        return new Frame(dash.activeAge() + animationPartial, end);
    }

    private static boolean isNearCamera(FlameDashEntity dash, Vec3 end, Vec3 cameraPosition) {
        return cameraPosition.m_82557_(dash.start()) <= MAX_RENDER_DISTANCE_SQR
                || cameraPosition.m_82557_(end) <= MAX_RENDER_DISTANCE_SQR;
    }

    private static boolean isFrozen(ClientLevel level, FlameDashEntity dash) {
        // The owner is looked up by id and may be absent, in which case only the dash's own frozen
        // state decides.
        Entity owner = level.m_6815_(dash.ownerEntityId());
        return TimeStasisClientEffects.isEntityVisuallyFrozen(dash)
                || owner != null && TimeStasisClientEffects.isEntityVisuallyFrozen(owner);
    }

    private static Vec3 toVec3(Vector3f value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    /**
     * The first level seen is adopted; a different one clears the list first, so entries from a
     * previous world are dropped before new ones are added.
     */
    private static void ensureLevel(ClientLevel level) {
        if (currentLevel == null) {
            currentLevel = level;
        } else if (currentLevel != level) {
            clear();
            currentLevel = level;
        }
    }

    private static void clear() {
        ACTIVE_DASHES.clear();
        currentLevel = null;
    }

    /**
     * Per-frame snapshot of a dash: its animation age in ticks and its interpolated end position.
     */
    private record Frame(float age, Vec3 end) {
    }
}
