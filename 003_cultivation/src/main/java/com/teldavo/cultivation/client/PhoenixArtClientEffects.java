/*
 * Draws short-lived phoenix art meshes at positions sent by the server. `accept` turns a packet's
 * program into one of two mesh arts and records where and when it started. `render` runs once per
 * frame at the AFTER_PARTICLES stage, drops expired entries and animates the rest relative to the
 * camera. Both methods share the static `ACTIVE` list and `world`, and each empties the list when
 * the client level object changes, so effects never carry over between worlds.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.renderer.BeastArtMesh;
import com.teldavo.cultivation.client.renderer.BeastArtMeshRenderer;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.network.BeastSpellVfxPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-only renderer for phoenix art effects announced by the server. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class PhoenixArtClientEffects {
    /**
     * `started` is the `m_46467_` reading when the packet arrived, and `duration` is in ticks,
     * because `render` divides both by 20 to get seconds.
     */
    private record Active(BeastArtMesh.Art art, Vec3 origin, long started, int duration) {
    }

    private static final List<Active> ACTIVE = new ArrayList<>();
    /**
     * Compared by identity against the current client level to detect a world switch or
     * disconnect.
     */
    private static ClientLevel world;

    private PhoenixArtClientEffects() {
    }

    public static void accept(BeastSpellVfxPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != world) {
            ACTIVE.clear();
            world = level;
        }
        if (level == null) {
            return;
        }
        BeastSpellVfx.Program program = packet.resolveProgram();
        if (program == null) {
            return;
        }
        // Only four programs map to an art, with two programs per art; every other program gives
        // null and the packet is ignored.
        BeastArtMesh.Art art = switch (program) {
            case NIRVANA_PLUME_REBIRTH, FIRE_RAIN_CHARGE -> BeastArtMesh.Art.REBIRTH;
            case EMBER_BURST_WAVE, FIRE_RAIN_RELEASE -> BeastArtMesh.Art.EMBER;
            default -> null;
        };
        if (art == null) {
            return;
        }
        // Evicting the oldest entry keeps at most 16 effects alive.
        if (ACTIVE.size() >= 16) {
            ACTIVE.remove(0);
        }
        // EMBER lasts 24 ticks (1.2 s) and REBIRTH lasts 45 ticks (2.25 s).
        ACTIVE.add(new Active(art, packet.origin(), level.m_46467_(), art == BeastArtMesh.Art.EMBER ? 24 : 45));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != world) {
            ACTIVE.clear();
            world = minecraft.f_91073_;
        }
        if (world == null || ACTIVE.isEmpty()) {
            return;
        }
        long now = world.m_46467_();
        // Entries are removed once their duration has passed; with started 100 and duration 24,
        // removal happens when now reaches 124. Entries whose start lies ahead of `now` are
        // removed too.
        ACTIVE.removeIf(entry -> now - entry.started >= entry.duration || now < entry.started);
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        Vec3 camera = event.getCamera().m_90583_();
        for (Active effect : ACTIVE) {
            // Compares squared distance to 96 squared (9216), which avoids a square root.
            if (camera.m_82557_(effect.origin) > 96.0 * 96.0) {
                continue;
            }
            // Adding the partial tick smooths the animation between ticks; 10 elapsed ticks plus
            // 0.5 partial gives 0.525 s.
            float seconds = (now - effect.started + event.getPartialTick()) / 20.0F;
            pose.m_85836_();
            // The pose is camera-relative, so the offset is the origin minus the camera position.
            pose.m_85837_(
                    effect.origin.f_82479_ - camera.f_82479_,
                    effect.origin.f_82480_ - camera.f_82480_,
                    effect.origin.f_82481_ - camera.f_82481_);
            // Mirrors the Y axis before the mesh is drawn.
            pose.m_85841_(1.0F, -1.0F, 1.0F);
            BeastArtMeshRenderer.animated(
                    pose,
                    buffers,
                    effect.art,
                    seconds,
                    0.2F,
                    effect.duration / 20.0F,
                    1.0F);
            pose.m_85849_();
        }
        // Flushes all buffered geometry once, after every effect is queued.
        buffers.m_109911_();
    }
}
