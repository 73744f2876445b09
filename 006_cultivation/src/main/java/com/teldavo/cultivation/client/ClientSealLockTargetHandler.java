/*
 * Draws a pulsing, rotating target marker in the world on the client while the local player holds
 * a command banner in the main hand, or a treasure whose active ability is the
 * mountain-suppressing seal in either hand. Each frame onRenderLevelStage filters the stage and
 * the held item, resolveLock picks a world point, and renderLock builds one quad batch through
 * renderMarker, addRing and addBracket. The point is the banner's target if a banner is held,
 * otherwise the nearest suitable living entity or block along the look ray within 48 blocks.
 * renderLock changes render state around the batch and restores it afterwards, so the push/pop and
 * enable/disable calls must stay paired.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.item.CommandBannerItem;
import com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment;
import com.teldavo.cultivation.siege.SiegeSeatEntity;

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
    /**
     * Quads per ring; each segment adds four vertices, so raising this smooths the ring at a
     * linear cost.
     */
    private static final int RING_SEGMENTS = 28;
    /**
     * Colours are packed 0xRRGGBB and split into channels in vertex; alpha is chosen separately
     * per target kind.
     */
    private static final int OUTER_RGB = 0xF03A32;
    private static final int INNER_RGB = 0xFFC0B4;
    private static final int BRACKET_RGB = 0xFF6A55;

    private ClientSealLockTargetHandler() {
    }

    /**
     * center is the marker's world position; entityTarget selects the larger radius and higher
     * alpha in renderMarker.
     */
    public record Lock(Vec3 center, boolean entityTarget) {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once per stage, so only this one stage draws the marker, exactly once
        // per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (minecraft.f_91073_ == null || player == null || !holdsSeal(player)) {
            return;
        }
        // Partial tick is passed so the ray and entity positions match the interpolated frame
        // being drawn.
        Lock lock = resolveLock(player, event.getPartialTick());
        if (lock == null) {
            return;
        }
        renderLock(event, lock);
    }

    public static void renderLock(RenderLevelStageEvent event, Lock lock) {
        renderLock(event, lock, OUTER_RGB, INNER_RGB, BRACKET_RGB);
    }

    public static void renderLock(
            RenderLevelStageEvent event,
            Lock lock,
            int outerRgb,
            int innerRgb,
            int bracketRgb) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A null lock draws nothing, so callers can pass resolveLock's result directly.
        if (minecraft.f_91073_ == null || lock == null) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        Vector3f rawLeft = event.getCamera().m_252775_();
        Vector3f rawUp = event.getCamera().m_253028_();
        // Normalised camera left and up vectors span a plane facing the viewer, so every ring and
        // bracket is billboarded toward the camera.
        Vec3 left = new Vec3(rawLeft.x(), rawLeft.y(), rawLeft.z()).m_82541_();
        Vec3 up = new Vec3(rawUp.x(), rawUp.y(), rawUp.z()).m_82541_();
        // Masking to 24 bits keeps the tick count within the range where a float still holds whole
        // numbers exactly before the partial tick is added.
        float tick = (minecraft.f_91073_.m_46467_() & 0xFFFFFFL) + event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Translating by minus the camera position lets vertices be given in world coordinates.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With culling off the quads show from either side; with depth test and depth writes off
        // the marker draws through blocks and does not hide later geometry.
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // QUADS mode groups every four vertices into one quad, which is why addRing and addBracket
        // emit vertices in fours.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        renderMarker(
                buffer,
                matrix,
                lock,
                left,
                up,
                tick,
                outerRgb,
                innerRgb,
                bracketRgb);
        // Draws the batch; the state changes below undo the ones above, and the pop matches the
        // earlier push.
        tesselator.m_85914_();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        pose.m_85849_();
    }

    private static boolean holdsSeal(LocalPlayer player) {
        // Riding a SiegeSeatEntity hides the marker even when a qualifying item is held.
        if (player.m_20202_() instanceof SiegeSeatEntity) {
            return false;
        }
        return player.m_21205_().m_41720_() instanceof CommandBannerItem
                || isSeal(player.m_21205_())
                || isSeal(player.m_21206_());
    }

    private static boolean isSeal(ItemStack stack) {
        return stack != null
                && !stack.m_41619_()
                && stack.m_41720_() instanceof ActiveTreasureEquipment treasure
                && treasure.activeAbility() == TreasureAbility.MOUNTAIN_SUPPRESSING_SEAL;
    }

    public static Lock resolveLock(LocalPlayer player, float partialTick) {
        // A held banner bypasses ray casting entirely; no banner target means no marker, and the
        // marker sits 0.45 above the target's height.
        if (player.m_21205_().m_41720_() instanceof CommandBannerItem) {
            LivingEntity target = CommandBannerItem.target(player);
            return target == null ? null : new Lock(
                    target.m_20182_().m_82520_(0.0D, target.m_20206_() + 0.45D, 0.0D),
                    true);
        }
        double maxRange = 48.0D;
        Vec3 start = player.m_20299_(partialTick);
        Vec3 look = player.m_20252_(partialTick).m_82541_();
        Vec3 end = start.m_82549_(look.m_82490_(maxRange));
        HitResult blockHit = player.m_9236_().m_45547_(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        // Squared distance, because the entity search compares squared distances; a miss allows
        // the full range, 48 × 48 = 2304.
        double blockDistance = blockHit.m_6662_() == HitResult.Type.MISS
                ? maxRange * maxRange
                : start.m_82557_(blockHit.m_82450_());

        // Player bounds swept 48 blocks along the look and grown by 1 on every side, so entities
        // near the ray are candidates.
        AABB searchBox = player.m_20191_()
                .m_82369_(look.m_82490_(maxRange))
                .m_82400_(1.0D);
        // Picks the closest living entity, other than the player, that passes the alive and
        // selection checks and lies within blockDistance, so a wall in front hides entities behind
        // it.
        EntityHitResult entityHit = ProjectileUtil.m_37287_(
                player,
                start,
                end,
                searchBox,
                entity -> entity instanceof LivingEntity living
                        && living.m_6084_()
                        && !living.m_5833_()
                        && living.m_6087_()
                        && living != player,
                blockDistance);
        if (entityHit != null && entityHit.m_82443_() instanceof LivingEntity target) {
            // Interpolating between last-tick and current positions keeps the marker on a moving
            // target between ticks.
            Vec3 position = new Vec3(
                    Mth.m_14139_(partialTick, target.f_19790_, target.m_20185_()),
                    Mth.m_14139_(partialTick, target.f_19791_, target.m_20186_()),
                    Mth.m_14139_(partialTick, target.f_19792_, target.m_20189_()));
            return new Lock(position.m_82520_(0.0D, target.m_20206_() + 0.45D, 0.0D), true);
        }
        // Neither an entity nor a block was hit within range, so there is no lock.
        if (blockHit.m_6662_() != HitResult.Type.BLOCK) {
            return null;
        }
        return new Lock(blockHit.m_82450_().m_82520_(0.0D, 0.55D, 0.0D), false);
    }

    private static void renderMarker(
            BufferBuilder buffer,
            Matrix4f matrix,
            Lock lock,
            Vec3 left,
            Vec3 up,
            float tick,
            int outerRgb,
            int innerRgb,
            int bracketRgb) {
        // Scales radius by ±6%; an entity ring of 0.58 swings between about 0.545 and 0.615.
        double pulse = 1.0D + 0.06D * Math.sin(tick * 0.22D);
        double outerRadius = (lock.entityTarget() ? 0.58D : 0.44D) * pulse;
        double rotation = tick * 0.040D;
        int alpha = lock.entityTarget() ? 232 : 196;
        addRing(buffer, matrix, lock.center(), left, up, outerRadius, 0.062D, rotation, outerRgb, alpha);
        // Inner ring at 66% radius, thinner, counter-rotating 1.4 times faster, alpha reduced by
        // 42 but at least 120: 190 for entities, 154 for blocks.
        addRing(buffer, matrix, lock.center(), left, up, outerRadius * 0.66D, 0.032D, -rotation * 1.4D, innerRgb, Math.max(120, alpha - 42));
        for (int i = 0; i < 4; i++) {
            // Four brackets 90 degrees apart, turning at 0.55 of the outer ring's speed.
            double angle = rotation * 0.55D + i * Math.PI * 0.5D;
            addBracket(buffer, matrix, lock.center(), left, up, outerRadius, angle, bracketRgb, alpha);
        }
    }

    private static void addRing(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 center,
            Vec3 left,
            Vec3 up,
            double radius,
            double width,
            double rotation,
            int rgb,
            int alpha) {
        // The floor of 0.02 keeps the inner edge from passing through the centre when width
        // exceeds radius.
        double inner = Math.max(0.02D, radius - width);
        double outer = radius + width;
        for (int i = 0; i < RING_SEGMENTS; i++) {
            // Each segment spans 2π/28, about 12.9 degrees, starting from the current rotation.
            double a0 = rotation + i * Math.PI * 2.0D / RING_SEGMENTS;
            double a1 = rotation + (i + 1) * Math.PI * 2.0D / RING_SEGMENTS;
            Vec3 i0 = ringPoint(center, left, up, inner, a0);
            Vec3 o0 = ringPoint(center, left, up, outer, a0);
            Vec3 o1 = ringPoint(center, left, up, outer, a1);
            Vec3 i1 = ringPoint(center, left, up, inner, a1);
            // Vertices go inner, outer, outer, inner around the segment's perimeter so the quad
            // does not self-intersect.
            vertex(buffer, matrix, i0, rgb, alpha);
            vertex(buffer, matrix, o0, rgb, alpha);
            vertex(buffer, matrix, o1, rgb, alpha);
            vertex(buffer, matrix, i1, rgb, alpha);
        }
    }

    private static void addBracket(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 center,
            Vec3 left,
            Vec3 up,
            double radius,
            double angle,
            int rgb,
            int alpha) {
        // Radial and tangent unit vectors in the camera plane at this angle; the tangent is the
        // radial turned 90 degrees.
        Vec3 radial = left.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
        Vec3 tangent = left.m_82490_(-Math.sin(angle)).m_82549_(up.m_82490_(Math.cos(angle)));
        // Each bracket runs radially from 0.94 to 1.38 of the ring radius, overlapping the ring
        // edge, and is 2 × 0.048 wide.
        Vec3 outer = center.m_82549_(radial.m_82490_(radius * 1.38D));
        Vec3 inner = center.m_82549_(radial.m_82490_(radius * 0.94D));
        double half = 0.048D;
        vertex(buffer, matrix, outer.m_82549_(tangent.m_82490_(half)), rgb, alpha);
        vertex(buffer, matrix, outer.m_82546_(tangent.m_82490_(half)), rgb, alpha);
        vertex(buffer, matrix, inner.m_82546_(tangent.m_82490_(half)), rgb, alpha);
        vertex(buffer, matrix, inner.m_82549_(tangent.m_82490_(half)), rgb, alpha);
    }

    private static Vec3 ringPoint(Vec3 center, Vec3 left, Vec3 up, double radius, double angle) {
        return center.m_82549_(left.m_82490_(Math.cos(angle) * radius)).m_82549_(up.m_82490_(Math.sin(angle) * radius));
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 point, int rgb, int alpha) {
        // Unpacks the 0xRRGGBB channels into 0–255 ints and ends the vertex after position and
        // colour.
        buffer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha)
                .m_5752_();
    }
}
