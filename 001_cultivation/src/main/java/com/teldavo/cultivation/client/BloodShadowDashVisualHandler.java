/*
 * Keeps a client-side list of blood-shadow dash entities in the current level and draws their
 * afterimages each frame after translucent blocks. Join and leave events add and remove entities,
 * and the client tick prunes entries that are removed, inactive or in another level. A level
 * change clears everything. The same list answers whether the local player owns a dash that is
 * dashing or cruising; BloodShadowDashScreenEffects uses the cruising answer, and the
 * movement-input handler here uses the dashing answer to suppress player input.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.renderer.BloodShadowDashVisualRenderer;
import com.teldavo.cultivation.entity.BloodShadowDashEntity;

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

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Local-player presentation hook for Blood Shadow Dash compact afterimages.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BloodShadowDashVisualHandler {
    public static final ResourceLocation BLOOD_SHADOW_ATLAS = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/spell/blood_shadow_dash_atlas.png");
    private static final RenderType BLOOD_SHADOW_TYPE = RenderType.m_234338_(BLOOD_SHADOW_ATLAS);
    /**
     * Upper bound on tracked dashes; onEntityJoin evicts the oldest entries to stay within it.
     */
    private static final int MAX_ACTIVE_CASTS = 64;
    /**
     * Squared 96-block radius, compared against squared distances in isNearCamera.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 96.0D * 96.0D;
    /**
     * Ordered oldest first; shared by every handler in this class.
     */
    private static final List<BloodShadowDashEntity> ACTIVE_DASHES = new ArrayList<>();

    /**
     * Level the list belongs to; ensureLevel clears the list when a different level appears.
     */
    private static ClientLevel currentLevel;

    private BloodShadowDashVisualHandler() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ClientLevel level) || !(event.getEntity() instanceof BloodShadowDashEntity dash)) {
            return;
        }
        ensureLevel(level);
        // Removing first keeps a re-joining entity from appearing twice and moves it to the newest
        // slot.
        ACTIVE_DASHES.remove(dash);
        while (ACTIVE_DASHES.size() >= MAX_ACTIVE_CASTS) ACTIVE_DASHES.remove(0);
        // With 64 entries tracked, the loop above drops index 0, so the list is back at 64 after
        // this add.
        ACTIVE_DASHES.add(dash);
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof BloodShadowDashEntity dash) ACTIVE_DASHES.remove(dash);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Without a level the list is cleared on both tick phases; the pruning below runs only at
        // END.
        if (level == null) {
            clear();
            return;
        }
        ensureLevel(level);
        if (event.phase == TickEvent.Phase.END) {
            // Drops dashes that were removed, stopped their effect or belong to another level, so
            // rendering and the dash queries see only live entries.
            ACTIVE_DASHES.removeIf(dash -> dash.m_213877_() || !dash.isEffectActive() || dash.m_9236_() != level);
        }
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        // Input is only touched while the local player's own dash is in its dashing phase.
        if (!(event.getEntity() instanceof LocalPlayer player) || !isLocalPlayerDashing(player)) return;
        // These input values and the player state below are reset on every input update for as
        // long as the dash lasts.
        event.getInput().f_108566_ = 0.0F;
        event.getInput().f_108567_ = 0.0F;
        event.getInput().f_108572_ = false;
        event.getInput().f_108573_ = false;
        player.m_6858_(false);
        player.f_19789_ = 0.0F;
    }

    /**
     * Whether the local player owns a blood-shadow dash that is currently dashing.
     */
    public static boolean isLocalPlayerDashing(LocalPlayer player) {
        // Any dashing dash owned by the player counts, whatever its motion profile.
        return localActiveDash(player) != null;
    }

    /**
     * Whether the local player's active blood-shadow dash uses the continuous
     * motion profile.
     */
    public static boolean isLocalPlayerCruiseDashing(LocalPlayer player) {
        BloodShadowDashEntity dash = localActiveDash(player);
        // Narrower than isLocalPlayerDashing: the dash must also use the continuous motion
        // profile.
        return dash != null && dash.usesContinuousMotionProfile();
    }

    @Nullable
    private static BloodShadowDashEntity localActiveDash(LocalPlayer player) {
        if (player == null) return null;
        // Returns the first match in list order: the oldest tracked dash that is not removed, is
        // dashing, and whose owner id equals the player's entity id. A null player gives null.
        for (BloodShadowDashEntity dash : ACTIVE_DASHES) {
            if (!dash.m_213877_() && dash.isDashing() && dash.ownerEntityId() == player.m_19879_()) return dash;
        }
        return null;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Returns early when nothing is tracked; otherwise draws once per frame, only at this
        // stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || ACTIVE_DASHES.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null) return;
        ensureLevel(level);
        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        // The first camera vector is negated and both vectors are normalised to give the right and
        // up axes handed to the renderer.
        Vec3 cameraRight = toVec3(camera.m_252775_()).m_82490_(-1.0D).m_82541_();
        Vec3 cameraUp = toVec3(camera.m_253028_()).m_82541_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        pose.m_85836_();
        // Translating by the negative camera position lets the renderer work in world coordinates;
        // the push above is balanced by the pop at the end.
        pose.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_, -cameraPosition.f_82481_);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        // All dashes write into one buffer of the atlas render type, which is flushed once after
        // the loop.
        VertexConsumer consumer = buffers.m_6299_(BLOOD_SHADOW_TYPE);
        // Iterating a copy keeps the loop unaffected if the list changes while rendering.
        for (BloodShadowDashEntity dash : List.copyOf(ACTIVE_DASHES)) {
            Frame frame = frame(level, dash, event.getPartialTick());
            // Dashes without a frame (removed, inactive or in another level) or too far from the
            // camera are skipped.
            if (frame == null || !isNearCamera(dash, frame.end(), cameraPosition)) continue;
            BloodShadowDashVisualRenderer.render(consumer, matrix, normal, dash, frame.end(),
                    frame.age(), frame.movementAge(), cameraRight, cameraUp, minecraft);
        }
        buffers.m_109912_(BLOOD_SHADOW_TYPE);
        pose.m_85849_();
    }

    @Nullable
    private static Frame frame(ClientLevel level, BloodShadowDashEntity dash, float partialTick) {
        // Repeats the pruning conditions because an entry can change state between the last tick
        // and this frame.
        if (dash == null || dash.m_213877_() || !dash.isEffectActive() || dash.m_9236_() != level) return null;
        boolean frozen = isFrozen(level, dash);
        // While the dash or its owner is frozen, the partial tick counts as 0, so the position
        // does not move within the tick.
        float animationPartial = frozen ? 0.0F : partialTick;
        Vec3 end = new Vec3(
                Mth.m_14139_(animationPartial, dash.f_19790_, dash.m_20185_()),
                Mth.m_14139_(animationPartial, dash.f_19791_, dash.m_20186_()),
                Mth.m_14139_(animationPartial, dash.f_19792_, dash.m_20189_()));
        // Example: activeAge 5 with partial 0.4 gives age 5.4 and movementAge 4.4, while a frozen
        // dash gives age 5 and movementAge 5. movementAge never drops below 0.
        float movementAge = frozen ? dash.activeAge() : Math.max(0.0F, dash.activeAge() - 1.0F + animationPartial);
        return new Frame(dash.activeAge() + animationPartial, movementAge, end);
    }

    private static boolean isNearCamera(BloodShadowDashEntity dash, Vec3 end, Vec3 cameraPosition) {
        // A dash is drawn if either its start or its current end lies within 96 blocks. For
        // example, a start 120 blocks away with an end 50 blocks away still passes.
        return cameraPosition.m_82557_(dash.start()) <= MAX_RENDER_DISTANCE_SQR
                || cameraPosition.m_82557_(end) <= MAX_RENDER_DISTANCE_SQR;
    }

    private static boolean isFrozen(ClientLevel level, BloodShadowDashEntity dash) {
        // The owner may not be present on this client; then only the dash's own freeze state
        // counts.
        Entity owner = level.m_6815_(dash.ownerEntityId());
        return TimeStasisClientEffects.isEntityVisuallyFrozen(dash)
                || owner != null && TimeStasisClientEffects.isEntityVisuallyFrozen(owner);
    }

    private static Vec3 toVec3(Vector3f value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    private static void ensureLevel(ClientLevel level) {
        // The first level seen is adopted; a different level clears the list before it is adopted.
        if (currentLevel == null) currentLevel = level;
        else if (currentLevel != level) {
            clear();
            currentLevel = level;
        }
    }

    private static void clear() {
        ACTIVE_DASHES.clear();
        currentLevel = null;
    }

    /**
     * Per-frame values passed to the renderer: animation age, movement age and current end
     * position.
     */
    private record Frame(float age, float movementAge, Vec3 end) {
    }
}
