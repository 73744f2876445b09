/*
 * Keeps a short client-side list of ascension blooms and draws each one every frame. start records
 * a bloom's position, its realm clamped to 0..11 and the current game time. render runs at the
 * after-translucent-blocks stage, where it drops blooms from another world or past their realm's
 * duration. It then draws the rest, each translated relative to the camera and aged from its own
 * start time.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.renderer.AscensionMesh;
import com.teldavo.cultivation.client.renderer.AscensionRenderer;
import com.teldavo.cultivation.cultivation.BreakthroughTimeline;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-only per-world bloom cache drawn in the translucent render stage. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class AscensionEffects {
    /**
     * The list is ordered oldest first, so removing index 0 evicts the oldest bloom when the cap
     * of 8 is reached.
     */
    private static final ArrayList<Bloom> BLOOMS = new ArrayList<>();

    private AscensionEffects() {
    }

    public static void start(double x, double y, double z, int realm) {
        // 升腾效果只在客户端有效；无世界或非有限坐标时放弃动画。
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !Double.isFinite(x + y + z)) {
            return;
        }
        // 丢弃已跨越世界或过期的条目，并限制最多 8 个实例。
        BLOOMS.removeIf(bloom -> bloom.level != level || level.m_46467_() - bloom.start > AscensionMesh.duration(bloom.realm));
        if (BLOOMS.size() >= 8) {
            BLOOMS.remove(0);
        }
        // Clamping the realm keeps it inside 0..11: a realm of 15 is stored as 11 and -2 as 0.
        BLOOMS.add(new Bloom(level, new Vec3(x, y, z), Math.max(0, Math.min(11, realm)),
            level.m_46467_()));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // 只在半透明方块之后的阶段绘制；世界变化时立即移除旧实例。
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        // Pruning also happens here, so blooms expire and world changes are handled even if start
        // is never called again.
        BLOOMS.removeIf(bloom -> bloom.level != client.f_91073_ || client.f_91073_ == null
            || client.f_91073_.m_46467_() - bloom.start > AscensionMesh.duration(bloom.realm));
        if (BLOOMS.isEmpty()) {
            return;
        }
        PoseStack poseStack = event.getPoseStack();
        for (Bloom bloom : BLOOMS) {
            // 每个绽放单独做相对相机的平移；距离超过 128 格的跳过。
            Vec3 offset = bloom.origin.m_82546_(event.getCamera().m_90583_());
            // This compares squared distance, and 16384 is 128 squared.
            if (offset.m_82556_() > 16384.0D) {
                continue;
            }
            poseStack.m_85836_();
            poseStack.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
            poseStack.m_85850_();
            // 将绽放时间显式传入，使重叠实例保持各自独立的动画相位。
            double age = BreakthroughTimeline.visualAge(client.f_91073_.m_46467_() - bloom.start
                + event.getPartialTick(), true, AscensionMesh.duration(bloom.realm));
            AscensionRenderer.draw(poseStack, event.getCamera(), age, bloom.realm, true, bloom.start,
                // 单实例最多 2200，所有实例共享 6400 的总预算。
                Math.min(2200, 6400 / BLOOMS.size()), offset.m_82556_() < 4.0D);
            poseStack.m_85849_();
        }
    }

    /**
     * level is compared by identity to discard blooms after a world change, and start is the game
     * time that both age and phase count from.
     */
    private record Bloom(ClientLevel level, Vec3 origin, int realm, long start) {
    }
}
