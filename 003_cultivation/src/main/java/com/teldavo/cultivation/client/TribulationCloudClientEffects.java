/*
 * Keeps client-side tribulation clouds keyed by entity id, fed by onCloud packets, pruned each
 * client tick, and rendered as the nearest four cloud meshes with per-cloud shader uniforms.
 * Single lightning strikes arrive in the same packet type and are passed to
 * TribulationLightningVisual. Every entry point goes through level(), which drops all clouds and
 * bolts when the client level changes.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.renderer.DharmaCloudShader;
import com.teldavo.cultivation.client.renderer.DharmaSkyMesh;
import com.teldavo.cultivation.cultivation.TribulationSkyProfile;
import com.teldavo.cultivation.network.TribulationCloudPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class TribulationCloudClientEffects {
    /**
     * uuid guards against a reused entity id; start drives the fade-in and the shader phase; end
     * is the world tick at which the cloud is removed.
     */
    private record Cloud(UUID uuid, TribulationSkyProfile profile, long start, long end) {}

    /**
     * New ids are only accepted while fewer than 64 clouds are stored.
     */
    private static final Map<Integer, Cloud> CLOUDS = new HashMap<>();
    private static ClientLevel currentLevel;

    private TribulationCloudClientEffects() {}

    private static ClientLevel level() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Also fires when the level becomes null, so nothing outlives a disconnect.
        if (currentLevel != level) {
            CLOUDS.clear();
            TribulationLightningVisual.clear();
            currentLevel = level;
        }
        return level;
    }

    public static void onCloud(TribulationCloudPacket packet) {
        ClientLevel level = level();
        if (level == null || !level.m_46472_().m_135782_().equals(packet.dimension())) return;
        // A duration of -1 marks a single lightning strike rather than a cloud.
        if (packet.durationTicks() == -1) {
            TribulationLightningVisual.add(packet, level.m_46467_());
            return;
        }
        Cloud old = CLOUDS.get(packet.entityId());
        long now = level.m_46467_();
        // A zero or negative duration other than -1 means stop, but only fades the cloud if the
        // uuid still matches the stored one.
        if (packet.durationTicks() <= 0) {
            if (old != null && old.uuid.equals(packet.uuid())) fadeOut(packet.entityId(), old, now);
            return;
        }
        TribulationSkyProfile profile = new TribulationSkyProfile(packet.palette(), packet.scale());
        // A refresh with the same uuid and profile keeps the original start, so the fade-in and
        // the phase do not restart.
        long start = old != null && old.uuid.equals(packet.uuid()) && old.profile.equals(profile) ? old.start : now;
        // End is capped at 80 ticks ahead: duration 200 at tick 1000 gives end 1080, so a cloud
        // vanishes unless refreshed.
        if (CLOUDS.size() < 64 || old != null) CLOUDS.put(packet.entityId(), new Cloud(packet.uuid(), profile, start, now + Math.min(80, packet.durationTicks())));
    }

    private static void fadeOut(int id, Cloud cloud, long now) {
        // End moves to at most 14 ticks ahead, matching the fade-out length in weight; an earlier
        // end is kept.
        CLOUDS.put(id, new Cloud(cloud.uuid, cloud.profile, cloud.start, Math.min(cloud.end, now + 14L)));
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = level(); if (level == null) return; long now = level.m_46467_();
        TribulationLightningVisual.tick(now);
        CLOUDS.entrySet().removeIf(e -> {
            Entity entity = level.m_6815_(e.getKey());
            // Removal is checked against start, not against when the entity went missing, so any
            // cloud older than 20 ticks is dropped as soon as its entity cannot be found.
            return now >= e.getValue().end || (entity != null && (!entity.m_6084_() || !entity.m_20148_().equals(e.getValue().uuid))) || entity == null && now - e.getValue().start > 20L;
        });
    }

    public static boolean hasVisuals() { return level() != null && (!CLOUDS.isEmpty() || TribulationLightningVisual.active()); }

    /**
     * Smoothstep fade-in over 56 ticks times a linear fade-out over the last 14: 28 ticks in and 7
     * ticks left gives 0.5 × 0.5 = 0.25.
     */
    private static float weight(Cloud cloud, double now) {
        float in = Mth.m_14036_((float) (now - cloud.start) / 56.0F, 0.0F, 1.0F);
        float out = Mth.m_14036_((float) (cloud.end - now) / 14.0F, 0.0F, 1.0F);
        return in * in * (3.0F - 2.0F * in) * out;
    }

    public static float localSkyWeight(Vec3 camera, float partialTick) {
        ClientLevel level = level(); if (level == null) return 0.0F; float result = 0.0F;
        for (Map.Entry<Integer, Cloud> entry : CLOUDS.entrySet()) {
            Entity entity = level.m_6815_(entry.getKey()); Cloud cloud = entry.getValue();
            if (entity == null || !entity.m_20148_().equals(cloud.uuid)) continue;
            double distance = entity.m_20318_(partialTick).m_82546_(camera).m_165924_();
            // Full weight within 100 × scale, zero at 180 × scale: at scale 1 and distance 140,
            // (180 − 140) / 80 = 0.5.
            float local = (float) Mth.m_14008_((180.0F * cloud.profile.scale() - distance) / (80.0F * cloud.profile.scale()), 0.0D, 1.0D);
            // Overlapping clouds take the strongest weight rather than a sum.
            result = Math.max(result, weight(cloud, level.m_46467_() + partialTick) * local);
        }
        return result;
    }

    public static void render(Matrix4f view, Vec3 camera, float partialTick, MultiBufferSource.BufferSource buffers) {
        ClientLevel level = level(); ShaderInstance shader = DharmaCloudShader.get(); if (level == null || shader == null) return;
        ArrayList<Map.Entry<Integer, Cloud>> entries = new ArrayList<>(CLOUDS.entrySet());
        // Only clouds whose entity is loaded, still has the same uuid, and is within 512 blocks
        // are drawn; the check uses squared distance.
        entries.removeIf(e -> { Entity entity = level.m_6815_(e.getKey()); return entity == null || !entity.m_20148_().equals(e.getValue().uuid) || entity.m_20238_(camera) > 512.0 * 512.0; });
        entries.sort(Comparator.comparingDouble(entry -> level.m_6815_(entry.getKey()).m_20238_(camera)));
        try {
            // Entries are sorted nearest first, so this loop draws at most the four nearest,
            // farthest of them first.
            for (int i = Math.min(4, entries.size()) - 1; i >= 0; i--) {
                Map.Entry<Integer, Cloud> entry = entries.get(i);
                Cloud cloud = entry.getValue();
                Vec3 center = cloud.profile.center(level.m_6815_(entry.getKey()).m_20318_(partialTick)).m_82546_(camera);
                Matrix4f matrix = new Matrix4f(view).translate((float) center.f_82479_, (float) center.f_82480_, (float) center.f_82481_).scale(cloud.profile.scale());
                // Phase is seconds since the cloud's start, ticks divided by 20.
                shader.m_173356_("Phase").m_5985_((level.m_46467_() - cloud.start + partialTick) / 20.0F);
                shader.m_173356_("Layer").m_5985_(0.0F); shader.m_173356_("CloudScale").m_5985_(cloud.profile.scale());
                shader.m_173356_("CloudKind").m_5985_(cloud.profile.palette());
                shader.m_173356_("CloudFeather").m_5985_(1.0F); float alpha = weight(cloud, level.m_46467_() + partialTick);
                // Each cloud is drawn twice from the same mesh: a solid pass into CLOUD, then a
                // mist pass into CLOUD_MIST, each passed to m_109912_ before SolidPass changes.
                shader.m_173356_("SolidPass").m_5985_(1.0F); DharmaSkyMesh.cloud(buffers.m_6299_(DharmaSkyMesh.CLOUD), matrix, Vec3.f_82478_, alpha, 0); buffers.m_109912_(DharmaSkyMesh.CLOUD);
                shader.m_173356_("SolidPass").m_5985_(0.0F); DharmaSkyMesh.cloud(buffers.m_6299_(DharmaSkyMesh.CLOUD_MIST), matrix, Vec3.f_82478_, alpha, 0); buffers.m_109912_(DharmaSkyMesh.CLOUD_MIST);
            }
            // Lightning is drawn inside the try, so the finally block restores CloudScale,
            // CloudKind and CloudFeather to their defaults even if any drawing throws.
            TribulationLightningVisual.render(view, camera, level.m_46467_() + partialTick, buffers);
        } finally { shader.m_173356_("CloudScale").m_5985_(1.0F); shader.m_173356_("CloudKind").m_5985_(0.0F); shader.m_173356_("CloudFeather").m_5985_(0.0F); }
    }
}
