/*
 * Draws an animated target marker in the world while the local player holds an active treasure
 * whose ability is the mountain-suppressing seal. On the after-translucent-blocks render stage it
 * checks both hands, then resolveLock casts a 48-block ray from the player for the nearest block
 * and a qualifying living entity. If a target is found, renderMarker builds camera-facing quads:
 * two counter-rotating rings and four rotating brackets. These go into one QUADS buffer drawn with
 * blending on and depth testing off, and the render state is restored afterwards.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class ClientSealLockTargetHandler {

    private static final int RING_SEGMENTS = 28;
    private static final int OUTER_RGB = 0xF03A32;
    private static final int INNER_RGB = 0xFFC0B4;
    private static final int BRACKET_RGB = 0xFF6A55;

    private ClientSealLockTargetHandler() {
    }

    /**
     * Marker anchor in world space; entityTarget selects the larger radius and higher alpha in
     * renderMarker.
     */
    public record Lock(Vec3 center, boolean entityTarget) {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Every other render stage is ignored, so the marker is built at most once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (minecraft.f_91073_ == null || player == null || !holdsSeal(player)) {
            return;
        }

        // A null lock means the ray hit neither a qualifying entity nor a block, so nothing is
        // drawn.
        Lock lock = resolveLock(player, event.getPartialTick());
        if (lock == null) {
            return;
        }

        Vec3 camera = event.getCamera().m_90583_();
        Vector3f leftVector = event.getCamera().m_252775_();
        Vector3f upVector = event.getCamera().m_253028_();
        // The camera's left and up axes span the plane the rings and brackets are laid out in, so
        // the marker always faces the viewer.
        Vec3 left = new Vec3(leftVector.x(), leftVector.y(), leftVector.z()).m_82541_();
        Vec3 up = new Vec3(upVector.x(), upVector.y(), upVector.z()).m_82541_();
        // Masking world time to its low 24 bits keeps the counter small enough that adding the
        // partial tick as a float stays precise, while still driving the pulse and rotation.
        float age = (minecraft.f_91073_.m_46467_() & 0xFFFFFF) + event.getPartialTick();

        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Shifting by the negative camera position lets world-space vertices from resolveLock be
        // emitted directly; the matching pop at the end undoes it.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = pose.m_85850_().m_252922_();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // With depth testing and depth writes off, the marker shows through blocks in front of the
        // target and does not hide later geometry.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        renderMarker(buffer, matrix, lock, left, up, age);
        tesselator.m_85914_();

        // These switches undo the earlier state changes in reverse order so later rendering sees
        // the usual defaults.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        pose.m_85849_();
    }

    private static boolean holdsSeal(LocalPlayer player) {
        return isSeal(player.m_21205_()) || isSeal(player.m_21206_());
    }

    private static boolean isSeal(ItemStack stack) {
        return stack != null
                && !stack.m_41619_()
                && stack.m_41720_() instanceof ActiveTreasureEquipment treasure
                && treasure.activeAbility() == TreasureAbility.MOUNTAIN_SUPPRESSING_SEAL;
    }

    /**
     * Returns the entity lock when one is hit, otherwise a block lock, otherwise null.
     */
    public static Lock resolveLock(LocalPlayer player, float partialTick) {
        double range = 48.0D;
        Vec3 start = player.m_20299_(partialTick);
        Vec3 direction = player.m_20252_(partialTick).m_82541_();
        Vec3 end = start.m_82549_(direction.m_82490_(range));
        HitResult block = player.m_9236_().m_45547_(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        // The squared block distance, or 48² = 2304 on a miss, is passed to the entity search as
        // its limit, so an entity behind the hit block is not chosen.
        double blockLimitSqr = block.m_6662_() == HitResult.Type.MISS
                ? range * range
                : start.m_82557_(block.m_82450_());
        // Search volume is the player's box stretched along the full ray and grown by one block on
        // each side.
        AABB sweep = player.m_20191_().m_82369_(direction.m_82490_(range)).m_82400_(1.0D);
        EntityHitResult entityHit = ProjectileUtil.m_37287_(
                player,
                start,
                end,
                sweep,
                candidate -> candidate instanceof LivingEntity target
                        && target.m_6084_()
                        && !target.m_5833_()
                        && target.m_6087_()
                        && target != player,
                blockLimitSqr);
        if (entityHit != null && entityHit.m_82443_() instanceof LivingEntity living) {
            // Each coordinate is blended between the previous and current tick position by
            // partialTick, so the marker follows a moving entity smoothly between ticks.
            Vec3 base = new Vec3(
                    Mth.m_14139_((double) partialTick, living.f_19790_, living.m_20185_()),
                    Mth.m_14139_((double) partialTick, living.f_19791_, living.m_20186_()),
                    Mth.m_14139_((double) partialTick, living.f_19792_, living.m_20189_()));
            // The anchor is lifted 0.45 above the entity's height, placing the marker just above
            // its head.
            return new Lock(base.m_82520_(0.0D, living.m_20206_() + 0.45D, 0.0D), true);
        }

        if (block.m_6662_() != HitResult.Type.BLOCK) {
            return null;
        }
        // Block locks sit 0.55 above the hit point.
        return new Lock(block.m_82450_().m_82520_(0.0D, 0.55D, 0.0D), false);
    }

    private static void renderMarker(BufferBuilder buffer, Matrix4f matrix, Lock lock,
            Vec3 left, Vec3 up, float age) {
        // Pulse swings between 0.94 and 1.06, so an entity radius ranges from about 0.545 to 0.615
        // and a block radius from about 0.414 to 0.466.
        double pulse = 1.0D + 0.06D * Math.sin(age * 0.22D);
        double radius = (lock.entityTarget() ? 0.58D : 0.44D) * pulse;
        double rotation = age * 0.04D;
        int alpha = lock.entityTarget() ? 232 : 196;

        addRing(buffer, matrix, lock.center(), left, up, radius, 0.062D, rotation, OUTER_RGB, alpha);
        // The inner ring is 0.66 of the radius, turns opposite at 1.4× speed, and has alpha 190
        // for entities (232−42) or 154 for blocks, never under 120.
        addRing(buffer, matrix, lock.center(), left, up, radius * 0.66D, 0.032D, -rotation * 1.4D,
                INNER_RGB, Math.max(120, alpha - 42));

        for (int arm = 0; arm < 4; arm++) {
            // Four arms 90° apart turn at 0.55 of the outer ring's rate.
            double angle = rotation * 0.55D + arm * Math.PI * 0.5D;
            addBracket(buffer, matrix, lock.center(), left, up, radius, angle, BRACKET_RGB, alpha);
        }
    }

    private static void addRing(BufferBuilder buffer, Matrix4f matrix, Vec3 center,
            Vec3 left, Vec3 up, double radius, double width, double rotation,
            int color, int alpha) {
        // For an entity radius of 0.58 the outer ring spans 0.518 to 0.642; the 0.02 floor keeps
        // the inner edge from reaching or crossing the center.
        double inner = Math.max(0.02D, radius - width);
        double outer = radius + width;
        // 28 segments of about 12.9° each; each quad's four corners go inner, outer, outer, inner
        // across one arc step.
        for (int segment = 0; segment < RING_SEGMENTS; segment++) {
            double a0 = rotation + segment * Math.PI * 2.0D / RING_SEGMENTS;
            double a1 = rotation + (segment + 1) * Math.PI * 2.0D / RING_SEGMENTS;
            vertex(buffer, matrix, ringPoint(center, left, up, inner, a0), color, alpha);
            vertex(buffer, matrix, ringPoint(center, left, up, outer, a0), color, alpha);
            vertex(buffer, matrix, ringPoint(center, left, up, outer, a1), color, alpha);
            vertex(buffer, matrix, ringPoint(center, left, up, inner, a1), color, alpha);
        }
    }

    private static void addBracket(BufferBuilder buffer, Matrix4f matrix, Vec3 center,
            Vec3 left, Vec3 up, double radius, double angle, int color, int alpha) {
        // Radial points outward at the given angle and tangent is perpendicular to it within the
        // same camera plane.
        Vec3 radial = left.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
        Vec3 tangent = left.m_82490_(-Math.sin(angle)).m_82549_(up.m_82490_(Math.cos(angle)));
        // Each bracket is a bar 0.096 wide from 0.94 to 1.38 of the radius, for example 0.545 to
        // 0.800 when the radius is 0.58.
        Vec3 outer = center.m_82549_(radial.m_82490_(radius * 1.38D));
        Vec3 inner = center.m_82549_(radial.m_82490_(radius * 0.94D));
        double halfWidth = 0.048D;
        vertex(buffer, matrix, outer.m_82549_(tangent.m_82490_(halfWidth)), color, alpha);
        vertex(buffer, matrix, outer.m_82546_(tangent.m_82490_(halfWidth)), color, alpha);
        vertex(buffer, matrix, inner.m_82546_(tangent.m_82490_(halfWidth)), color, alpha);
        vertex(buffer, matrix, inner.m_82549_(tangent.m_82490_(halfWidth)), color, alpha);
    }

    private static Vec3 ringPoint(Vec3 center, Vec3 left, Vec3 up, double radius, double angle) {
        return center
                .m_82549_(left.m_82490_(Math.cos(angle) * radius))
                .m_82549_(up.m_82490_(Math.sin(angle) * radius));
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 point,
            int color, int alpha) {
        // Splits the packed RGB int into its three byte channels alongside the separate alpha.
        buffer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, alpha)
                .m_5752_();
    }
}
