/*
 * Each frame, collects every TideOfRenewalEntity in the client level and turns each one into
 * renderer Facts, with interpolated ages and target positions. It draws at most the 16 nearest
 * within 96 units. Frames are sorted nearest first and then drawn in reverse in two passes, water
 * and then glow, with each pass flushed before the next begins. Nothing persists between calls;
 * every frame is rebuilt from the entities.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.renderer.TideOfRenewalVisualRenderer;
import com.teldavo.cultivation.entity.TideOfRenewalEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class TideOfRenewalVisualHandler {
    private TideOfRenewalVisualHandler() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null) return;
        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        List<Frame> frames = new ArrayList<>();
        // Skips entities that are not tides, and tides for which m_213877_ is true.
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof TideOfRenewalEntity tide) || tide.m_213877_()) continue;
            Frame frame = frame(level, tide, cameraPosition, event.getPartialTick());
            if (frame != null) frames.add(frame);
        }
        // Sorts by distance with ties broken by entity id, so the set kept by trim and the draw
        // order stay stable between frames.
        frames.sort(Comparator
            .comparingDouble(Frame::distanceSqr)
            .thenComparingInt(frame -> frame.facts().entityId()));
        trim(frames, 16);
        if (frames.isEmpty()) return;

        TideOfRenewalVisualRenderer.View view = view(minecraft, camera);
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        pose.m_85836_();
        pose.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_, -cameraPosition.f_82481_);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();

        VertexConsumer water = buffers.m_6299_(TideOfRenewalVisualRenderer.WATER_TYPE);
        // Walks from the far end of the sorted list, so the farthest tides are drawn first.
        for (int index = frames.size() - 1; index >= 0; index--) {
            Frame frame = frames.get(index);
            TideOfRenewalVisualRenderer.renderWater(
                water, matrix, normal, frame.facts(), view, frame.lod());
        }
        // Water is flushed before the glow buffer is requested, so the two passes are submitted in
        // that order.
        buffers.m_109912_(TideOfRenewalVisualRenderer.WATER_TYPE);

        VertexConsumer glow = buffers.m_6299_(TideOfRenewalVisualRenderer.GLOW_TYPE);
        for (int index = frames.size() - 1; index >= 0; index--) {
            Frame frame = frames.get(index);
            TideOfRenewalVisualRenderer.renderGlow(
                glow, matrix, normal, frame.facts(), view, frame.lod());
        }
        buffers.m_109912_(TideOfRenewalVisualRenderer.GLOW_TYPE);
        pose.m_85849_();
    }

    private static Frame frame(ClientLevel level, TideOfRenewalEntity tide, Vec3 cameraPosition,
        float partialTick
    ) {
        // Superseded tides produce no frame at all.
        if (tide.releaseReason() == TideOfRenewalEntity.ReleaseReason.SUPERSEDED) return null;
        Vec3 anchor = tide.anchor();
        double distanceSqr = cameraPosition.m_82557_(anchor);
        // 9216 is 96 squared, so tides whose anchor is more than 96 units from the camera are
        // skipped.
        if (distanceSqr > 9216.0D) return null;
        // An owner id of 0 means no owner. The owner can freeze the tide only if its UUID matches
        // the stored one, so another entity that now holds the same id is ignored.
        Entity owner = tide.ownerEntityId() == 0 ? null : level.m_6815_(tide.ownerEntityId());
        boolean matchingOwner = owner != null && tide.ownerUuid() != null
            && tide.ownerUuid().equals(owner.m_20148_());
        boolean frozen = TimeStasisClientEffects.isEntityVisuallyFrozen(tide)
            || matchingOwner && TimeStasisClientEffects.isEntityVisuallyFrozen(owner);
        float animationPartial = frozen ? 0.0F : partialTick;
        // The active phase advances only activeAge and the release phase only releaseAge; active
        // age 10 with partial 0.5 gives 10.5 while releaseAge stays as stored.
        boolean active = tide.isActivePhase();
        float activeAge = tide.activeAge() + (active ? animationPartial : 0.0F);
        float releaseAge = tide.releaseAge() + (active ? 0.0F : animationPartial);

        List<TideOfRenewalVisualRenderer.TargetFacts> targets = new ArrayList<>();
        // Each target starts with the fallback center and a 0.6 by 1.8 box. A present LivingEntity
        // with a matching UUID replaces these with its interpolated position and its size floored
        // at 0.2, and its center is raised by half its height, so a height of 1.8 puts the center
        // 0.9 above its feet.
        for (int index = 0; index < tide.targetCount(); index++) {
            int entityId = tide.targetEntityId(index);
            Entity resolved = entityId == 0 ? null : level.m_6815_(entityId);
            Vec3 center = tide.fallbackCenter(index);
            float width = 0.6F;
            float height = 1.8F;
            if (resolved instanceof LivingEntity living
                && !living.m_213877_()
                && tide.targetUuid(index) != null
                && tide.targetUuid(index).equals(living.m_20148_())
            ) {
                // A target stops animating if the tide, its owner or the target itself is frozen.
                float targetPartial = frozen
                    || TimeStasisClientEffects.isEntityVisuallyFrozen(living)
                    ? 0.0F : partialTick;
                Vec3 position = interpolatedPosition(living, targetPartial);
                width = Math.max(0.2F, living.m_20205_());
                height = Math.max(0.2F, living.m_20206_());
                center = position.m_82520_(0.0D, height * 0.5D, 0.0D);
            }
            targets.add(new TideOfRenewalVisualRenderer.TargetFacts(entityId, center, width,
                height, tide.cleansedAt(index), tide.skippedAt(index)));
        }
        TideOfRenewalVisualRenderer.Facts facts = new TideOfRenewalVisualRenderer.Facts(
            tide.m_19879_(), tide.ownerEntityId(), anchor, activeAge, releaseAge,
            tide.visualSeed(), active,
            tide.releaseReason() == TideOfRenewalEntity.ReleaseReason.COMPLETED,
            List.copyOf(targets));
        return new Frame(facts, lod(distanceSqr), distanceSqr);
    }

    /**
     * For each axis, blends the f_19790_, f_19791_ and f_19792_ values with the current m_20185_,
     * m_20186_ and m_20189_ coordinates through Mth.m_14139_, weighted by partialTick.
     */
    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        return new Vec3(
            Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
            Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
            Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
    }

    /**
     * 4096 is 64 squared and 1024 is 32 squared: beyond 64 units gives detail 2, beyond 32 gives
     * 1, and anything closer gives 0.
     */
    private static int lod(double distanceSqr) {
        return distanceSqr > 4096.0D ? 2
            : distanceSqr > 1024.0D ? 1 : 0;
    }

    private static TideOfRenewalVisualRenderer.View view(Minecraft minecraft, Camera camera) {
        Vec3 forward = normalized(toVec3(camera.m_253058_()), new Vec3(0.0D, 0.0D, 1.0D));
        Vec3 right = normalized(toVec3(camera.m_252775_()).m_82490_(-1.0D),
            new Vec3(1.0D, 0.0D, 0.0D));
        Vec3 up = normalized(toVec3(camera.m_253028_()), new Vec3(0.0D, 1.0D, 0.0D));
        boolean firstPerson = minecraft.m_91288_() == minecraft.f_91074_
            && minecraft.f_91066_.m_92176_().m_90612_();
        return new TideOfRenewalVisualRenderer.View(camera.m_90583_(), forward, right, up,
            firstPerson, minecraft.f_91074_ == null ? -1 : minecraft.f_91074_.m_19879_());
    }

    private static Vec3 normalized(Vec3 value, Vec3 fallback) {
        // Vectors with a squared length under 1e-8 return the fallback instead of being
        // normalized.
        return value.m_82556_() < 1.0e-8D ? fallback : value.m_82541_();
    }

    private static Vec3 toVec3(Vector3f value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    private static <T> void trim(List<T> values, int limit) {
        // Clears the tail in place from index limit onward; lists at or under the limit are left
        // unchanged.
        if (values.size() > limit) values.subList(limit, values.size()).clear();
    }

    /**
     * distanceSqr is kept only for sorting and for choosing the detail level.
     */
    private record Frame(TideOfRenewalVisualRenderer.Facts facts, int lod, double distanceSqr) {
    }
}
