/*
 * Draws MengPoPowerEntity effects once per frame after translucent blocks, then passes the same
 * event to MengPoDebrisClient.render. Entities within 256 blocks of the camera are collected and
 * sorted nearest first, and at most eight are kept. These are drawn in a body pass and then a glow
 * pass, with each batch ended before the next begins.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.renderer.DharmaSkyMesh;
import com.teldavo.cultivation.client.renderer.MengPoPowerMesh;
import com.teldavo.cultivation.client.renderer.NatalSwordGlow;
import com.teldavo.cultivation.entity.MengPoPowerEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class MengPoPowerEffects {
    private MengPoPowerEffects() {}
    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        // Every other stage returns early, so the debris is also rendered only at this stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_(); if (mc.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        List<MengPoPowerEntity> active = new ArrayList<>();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof MengPoPowerEntity power && !power.m_213877_()
                    && power.anchor().m_82557_(camera) < 256.0 * 256.0) active.add(power);
        }
        // Nearest first, so the cap of eight keeps the closest powers.
        active.sort(Comparator.comparingDouble(p -> ((MengPoPowerEntity) p).anchor().m_82557_(camera)));
        if (active.size() > 8)
            active = active.subList(0, 8);
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        for (boolean glow : new boolean[] { false, true }) {
            RenderType type = glow ? NatalSwordGlow.GLOW : DharmaSkyMesh.BODY_FADE;
            VertexConsumer buf = buffers.m_6299_(type);
            for (MengPoPowerEntity power : active) {
                // Held powers use the whole-tick age; the others add the partial tick so they move
                // smoothly.
                double age = power.age() + (power.held() ? 0.0F : event.getPartialTick());
                // Skips powers whose axis is too short to orient the mesh.
                if (power.axis().m_82556_() < 0.5) continue;
                // The anchor is passed relative to the camera, matching the pose stack's
                // camera-relative space.
                MengPoPowerMesh.draw(buf, event.getPoseStack().m_85850_().m_252922_(), power.kind(), power.anchor().m_82546_(camera),
                        power.axis(), age, power.m_19879_(), glow);
            }
            buffers.m_109912_(type);
        }
        MengPoDebrisClient.render(event);
    }
}
