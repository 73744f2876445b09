/*
 * Draws every loaded SeaOfOverwhelmingBloodEntity and MyriadBloodReversionEntity in a pass of its
 * own after translucent blocks. Each frame it collects them with their squared distance to the
 * camera and sorts them farthest first. For each one it translates the pose to the entity's
 * interpolated position relative to the camera and calls the matching renderer's
 * renderAfterTranslucent. All entities share one buffer source, which is flushed once after the
 * loop.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.renderer.BloodDomainRenderer;
import com.teldavo.cultivation.client.renderer.HeavenRefiningBloodFormationRenderer;
import com.teldavo.cultivation.entity.MyriadBloodReversionEntity;
import com.teldavo.cultivation.entity.SeaOfOverwhelmingBloodEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders every active blood formation in a second pass after translucent blocks, ordered from
 * the farthest to the nearest.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class HeavenRefiningBloodFormationVisualHandler {
    private HeavenRefiningBloodFormationVisualHandler() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Every other stage is ignored, so this pass runs once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a level or local player there is nothing to draw.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        List<Frame> frames = new ArrayList<>();
        for (Entity raw : minecraft.f_91073_.m_104735_()) {
            if (!(raw instanceof SeaOfOverwhelmingBloodEntity)
                    && !(raw instanceof MyriadBloodReversionEntity)) {
                continue;
            }
            if (raw.m_213877_()) {
                continue;
            }
            frames.add(new Frame(raw, raw.m_20182_().m_82557_(camera)));
        }
        if (frames.isEmpty()) {
            return;
        }
        // Farther formations are drawn first so nearer translucent ones blend over them; the
        // entity id breaks ties, keeping the order stable between frames when distances are equal.
        frames.sort(Comparator.comparingDouble(Frame::distanceSqr).reversed()
                .thenComparingInt(frame -> frame.entity().m_19879_()));

        float partialTick = event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        for (Frame frame : frames) {
            Entity entity = frame.entity();
            Vec3 position = entity.m_20318_(partialTick);
            // Each push is paired with the pop at the end of the loop body, so one entity's
            // translation never carries into the next.
            pose.m_85836_();
            pose.m_85837_(
                    position.f_82479_ - camera.f_82479_,
                    position.f_82480_ - camera.f_82480_,
                    position.f_82481_ - camera.f_82481_);
            if (entity instanceof SeaOfOverwhelmingBloodEntity formation) {
                EntityRenderer<? super SeaOfOverwhelmingBloodEntity> renderer =
                        dispatcher.m_114382_(formation);
                // If the dispatcher returns a renderer of another type, nothing is drawn for that
                // entity, but its pose is still popped.
                if (renderer instanceof HeavenRefiningBloodFormationRenderer formationRenderer) {
                    formationRenderer.renderAfterTranslucent(
                            formation, partialTick, pose, buffers);
                }
            } else if (entity instanceof MyriadBloodReversionEntity myriad) {
                EntityRenderer<? super MyriadBloodReversionEntity> renderer =
                        dispatcher.m_114382_(myriad);
                if (renderer instanceof BloodDomainRenderer<?> bloodRenderer) {
                    bloodRenderer.renderAfterTranslucent(myriad, partialTick, pose, buffers);
                }
            }
            pose.m_85849_();
        }
        // A single flush submits everything batched by both renderer types.
        buffers.m_109911_();
    }

    /**
     * Pairs an entity with its squared camera distance, computed once so sorting does not
     * recompute it.
     */
    private record Frame(Entity entity, double distanceSqr) {
    }
}
