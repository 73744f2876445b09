/*
 * Draws Meng Po power entities once per frame at the stage after translucent blocks. Each frame it
 * collects the level's live power entities whose anchor value from m_82557_ against the camera is
 * under 65536, then sorts them with the closest first and keeps at most eight. It draws that list
 * twice into one buffer source, first as a body and then as a glow, and closes each render type's
 * batch before the next pass. Debris is drawn last, from the same event.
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

/**
 * Client rendering of Meng Po power streams: the nearest eight within range are drawn
 * in a body pass and a glow pass.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class MengPoPowerEffects {
    private MengPoPowerEffects() {}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Every other stage returns at once, so the work runs only once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no client level there are no entities to scan.
        if (mc.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        List<MengPoPowerEntity> active = new ArrayList<>();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof MengPoPowerEntity power
                && !power.m_213877_()
                && power.anchor().m_82557_(camera) < 65536) active.add(power);
        }
        // The order is ascending by the same anchor measure used for the range test. Ties go to
        // the smaller age first, so when more than eight are in range, the cut keeps the closest
        // and, among equals, the youngest.
        active.sort(Comparator
            .comparingDouble((MengPoPowerEntity power) -> power.anchor().m_82557_(camera))
            .thenComparingInt(MengPoPowerEntity::age));
        // subList returns a view of the first eight. A list of eight or fewer is kept whole.
        if (active.size() > 8) active = active.subList(0, 8);
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Body goes first and glow second. Each pass asks for its own consumer, because one
        // consumer is tied to one render type.
        for (boolean glow : new boolean[] {false, true}) {
            RenderType type = glow ? NatalSwordGlow.GLOW : DharmaSkyMesh.BODY_FADE;
            VertexConsumer consumer = buffers.m_6299_(type);
            for (MengPoPowerEntity power : active) {
                // A held power keeps its whole-tick age, while a moving one adds the partial tick.
                // For example, age 10 with a partial tick of 0.4 draws at 10.4.
                double age = power.age() + (power.held() ? 0.0F : event.getPartialTick());
                if (power.axis().m_82556_() < 0.5) continue; // no usable axis yet
                // The anchor is passed relative to the camera. A power that has not impacted gets
                // -1.0 as its impact distance, and its impact fade uses a partial tick of zero
                // while held.
                MengPoPowerMesh.draw(consumer, event.getPoseStack().m_85850_().m_252922_(),
                    power.kind(), power.anchor().m_82546_(camera), power.axis(), age,
                    power.m_19879_(), glow, power.impacted() ? power.impactDistance() : -1.0,
                    power.impactFade(power.held() ? 0.0 : event.getPartialTick()));
            }
            // This ends the batch for this type before the loop moves to the other type.
            buffers.m_109912_(type);
        }
        MengPoDebrisClient.render(event);
    }
}
