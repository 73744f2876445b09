/*
 * Draws brief claw or bite marks on hit entities. add records a mark for an entity id, keeping at
 * most one per victim and at most 64 overall. After translucent blocks each frame, render drops
 * expired or stale marks, then draws the rest as camera-facing patterns of diamond-shaped quads on
 * a plain white texture tinted by vertex colour. Each shape is a wide dark diamond with a thinner
 * light one over it, fading out over the last ticks of a 14-tick life. The list is cleared on
 * logout.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Short-lived claw (three streaks) or bite (two rows of five teeth) mark per victim; marks from another level are dropped. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BeastHitMarks {
    /**
     * start is the level's game time when the mark was added; age and fade are measured from it.
     */
    private record Mark(LivingEntity target, boolean claw, long start) {}
    private static final List<Mark> MARKS = new ArrayList<>();
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/spell_solid_white.png");

    private BeastHitMarks() {}

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        MARKS.clear();
    }

    public static void add(int id, boolean claw) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !(level.m_6815_(id) instanceof LivingEntity victim)) return;
        // Before adding, marks from another level, already expired marks, and any earlier mark on
        // the same victim are removed, so a new hit restarts that victim's mark.
        MARKS.removeIf(m -> m.target.m_9236_() != level || m.target == victim || level.m_46467_() - m.start >= 14);
        // Marks are appended in order, so index 0 is the oldest and is evicted when the cap of 64
        // is reached.
        if (MARKS.size() >= 64) MARKS.remove(0);
        MARKS.add(new Mark(victim, claw, level.m_46467_()));
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        // The event fires for several stages; drawing only at this one renders each mark once per
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        // A null client level makes every mark fail the first test and the list empties, so the
        // later uses of the level below are only reached when it is set.
        MARKS.removeIf(m -> m.target.m_9236_() != mc.f_91073_ || mc.f_91073_ == null
                || m.target.m_213877_() || mc.f_91073_.m_46467_() - m.start >= 14);
        if (MARKS.isEmpty()) return;

        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        RenderType type = RenderType.m_234338_(WHITE);
        VertexConsumer out = buffers.m_6299_(type);
        for (Mark mark : MARKS) {
            // The camera entity's own marks are skipped in first-person view, where they would sit
            // over the screen.
            if (mark.target == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) continue;
            // Age includes the partial tick for smooth fading; a mark started at tick 100, drawn
            // at tick 105 with partial 0.5, has age 5.5.
            float age = mc.f_91073_.m_46467_() - mark.start + event.getPartialTick();
            Vec3 center = mark.target.m_20318_(event.getPartialTick())
                    .m_82520_(0, mark.target.m_20206_() * 0.55, 0);
            Vec3 toward = event.getCamera().m_90583_().m_82546_(center).m_82541_();
            // The mark sits at 55% of the body height and is pushed toward the camera by the box
            // width plus 0.06, so it floats in front of the body; subtracting the camera position
            // gives camera-relative coordinates.
            Vec3 p = center.m_82549_(toward.m_82490_(mark.target.m_20205_() + 0.06))
                    .m_82546_(event.getCamera().m_90583_());
            pose.m_85836_();
            pose.m_85837_(p.f_82479_, p.f_82480_, p.f_82481_);
            pose.m_252781_(event.getCamera().m_253121_());
            // Marks have their own fixed scale: the bounding box affects size only within these bounds.
            float size = Math.min(1.30F, Math.max(0.50F, mark.target.m_20205_()));
            pose.m_85841_(size, size, size);
            // Alpha stays 1 for ages up to 8, then falls to 0 at 14; age 11 gives (14 - 11) / 6 =
            // 0.5.
            float alpha = Math.min(1F, (14F - age) / 6F);
            // Claw marks are three slanted streaks at x = -0.19, 0 and 0.19.
            if (mark.claw) for (int i = -1; i <= 1; i++) {
                float x = i * 0.19F;
                diamond(out, pose, x - 0.17F, -0.30F, x + 0.18F, 0.34F, 0.055F, 0x982A1D, alpha);
                diamond(out, pose, x - 0.14F, -0.26F, x + 0.17F, 0.33F, 0.019F, 0xFFE3AB, alpha);
            }
            else for (int i = 0; i < 5; i++) for (int side : new int[] {-1, 1}) {
                // Teeth sit at x from -0.23 to 0.23; the middle tooth is offset 0.245 from centre
                // and the outer ones 0.19, so each row bows outward.
                float x = (i - 2) * 0.115F, y = side * (0.19F + 0.055F * (1F - Math.abs(i - 2) / 2F));
                // Each tooth points toward the centre line; the two end teeth are longer, 0.17
                // against 0.11.
                diamond(out, pose, x, y, x * 0.87F, y - side * (i == 0 || i == 4 ? 0.17F : 0.11F), 0.046F, 0x9C3322, alpha);
                diamond(out, pose, x, y, x * 0.87F, y - side * (i == 0 || i == 4 ? 0.145F : 0.085F), 0.024F, 0xFFE4B8, alpha);
            }
            pose.m_85849_();
        }
        // The batch is flushed here so all marks are drawn in this frame with this render type.
        buffers.m_109912_(type);
    }

    private static void diamond(VertexConsumer out, PoseStack pose, float x, float y, float u, float v,
                                float w, int rgb, float alpha) {
        PoseStack.Pose m = pose.m_85850_();
        // The perpendicular to the segment from (x, y) to (u, v), scaled to w, gives the two side
        // corners at its midpoint.
        float dx = v - y, dy = x - u, len = (float) Math.sqrt(dx * dx + dy * dy);
        dx = dx / len * w; dy = dy / len * w;
        for (float[] p : new float[][] {{x,y},{(x+u)/2F+dx,(y+v)/2F+dy},{u,v},{(x+u)/2F-dx,(y+v)/2F-dy}}) {
            // The light inner colours are all at least 0xFF0000 and the dark outer ones below it,
            // so the two layers get different depths and do not flicker against each other; full
            // packed light keeps them bright in darkness.
            out.m_252986_(m.m_252922_(), p[0], p[1], rgb >= 0xFF0000 ? -0.004F : 0.001F).m_6122_(rgb >> 16 & 255,
                    rgb >> 8 & 255, rgb & 255, (int) (255 * alpha)).m_7421_(0.5F, 0.5F)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(m.m_252943_(), 0, 0, 1).m_5752_();
        }
    }
}
