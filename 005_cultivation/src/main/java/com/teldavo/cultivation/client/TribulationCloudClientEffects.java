/*
 * Keeps a client-side table of tribulation clouds keyed by entity id, filled by onCloud from
 * packets, pruned in tick, and drawn by render, while localSkyWeight turns the nearby clouds into
 * one blend factor. Every entry point goes through level(), which wipes all cloud and lightning
 * state whenever the client level object changes. Each cloud fades in over 56 ticks from its start
 * and fades out over the last 14 ticks before its end, and that same weight is used for sky
 * blending and for cloud alpha.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.renderer.DharmaCloudPass;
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
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class TribulationCloudClientEffects {
    /**
     * The uuid is checked against the entity found under the id, so a reused entity id never
     * inherits another entity's cloud; start is where fade-in begins and end is the tick at which
     * the entry is dropped.
     */
    private record Cloud(UUID uuid, TribulationSkyProfile profile, long start, long end) {}
    /**
     * onCloud stops adding new entity ids once 64 are stored, but existing ids can still be
     * updated.
     */
    private static final Map<Integer, Cloud> CLOUDS = new HashMap<>();
    private static ClientLevel currentLevel;

    private TribulationCloudClientEffects() {
    }

    private static ClientLevel level() {
        var minecraft = Minecraft.m_91087_();
        var level = minecraft.f_91073_;
        // This is a reference comparison, so any change, including to or from null, releases the
        // cloud pass and clears clouds and lightning before the new level is used.
        if (currentLevel != level) {
            DharmaCloudPass.release();
            CLOUDS.clear();
            TribulationLightningVisual.clear();
            currentLevel = level;
        }
        return level;
    }

    public static void onCloud(TribulationCloudPacket packet) {
        var level = level();
        if (level == null || !level.m_46472_().m_135782_().equals(packet.dimension())) {
            return;
        }
        // A duration of -1 marks a lightning event rather than a cloud, so no cloud entry is
        // touched.
        if (packet.durationTicks() == -1) {
            TribulationLightningVisual.add(packet, level.m_46467_());
            return;
        }
        var old = CLOUDS.get(packet.entityId());
        var now = level.m_46467_();
        // A stop packet never removes the entry outright; it pulls end down to at most now + 14 so
        // the cloud fades out, and only if the uuid matches a known cloud.
        if (packet.durationTicks() <= 0) {
            if (old != null && old.uuid.equals(packet.uuid())) {
                CLOUDS.put(packet.entityId(), new Cloud(old.uuid, old.profile, old.start, Math.min(old.end, now + 14L)));
            }
            return;
        }
        var profile = new TribulationSkyProfile(packet.palette(), packet.scale());
        // Keeping the old start when the same entity sends an equal profile stops a refresh packet
        // from restarting the fade-in, while a changed palette or scale starts it over.
        var start = old != null && old.uuid.equals(packet.uuid()) && old.profile.equals(profile) ? old.start : now;
        if (CLOUDS.size() >= 64 && old == null) {
            return;
        }
        // End is capped at now + 80, so a cloud disappears unless packets keep arriving; with
        // duration 200 at now 1000 the end becomes 1080.
        CLOUDS.put(packet.entityId(), new Cloud(packet.uuid(), profile, start, now + Math.min(80, packet.durationTicks())));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {return;}
        var level = level();
        if (level == null) {return;}
        var now = level.m_46467_();
        TribulationLightningVisual.tick(now);
        CLOUDS.entrySet().removeIf(e -> {
            var subject = level.m_6815_(e.getKey());
            // An entry is dropped when its end is reached, when its entity is dead or has a
            // different uuid, or when the entity has been missing for more than 20 ticks since the
            // cloud started.
            return now >= e.getValue().end || (subject != null && (!subject.m_6084_() || !subject.m_20148_().equals(e.getValue().uuid))) || (subject == null && now - e.getValue().start > 20L);
        });
        if (CLOUDS.isEmpty()) {
            DharmaCloudPass.release();
        }
    }
    public static boolean hasVisuals() { return level() != null && (!CLOUDS.isEmpty() || TribulationLightningVisual.active()); }

    private static float weight(Cloud c, double now) {
        // Smoothstep fade-in times a linear fade-out: 28 ticks after start gives t = 0.5 and
        // smooth = 0.5, and 7 ticks before end gives 0.5, so the weight is 0.25.
        float t = Mth.m_14036_((float) (now - c.start) / 56F, 0F, 1F); float smooth = t * t * (3F - 2F * t);
        return smooth * Mth.m_14036_((float) (c.end - now) / 14F, 0F, 1F);
    }
    public static float localSkyWeight(Vec3 camera, float partial) {
        var level = level(); if (level == null) {return 0F;} float weight = 0F;
        for (var entry : CLOUDS.entrySet()) {
            var e = level.m_6815_(entry.getKey());
            var c = entry.getValue();
            if (e == null || !e.m_20148_().equals(c.uuid)) {continue;}
            double distance = e.m_20318_(partial).m_82546_(camera).m_165924_();
            // The falloff is 1 within 100 × scale of the cloud's entity and 0 beyond 180 × scale;
            // at scale 1 and distance 140 it is 0.5.
            float local = (float) Mth.m_14008_((180F * c.profile.scale() - distance) / (80F * c.profile.scale()), 0D, 1D);
            weight = Math.max(weight, weight(c, level.m_46467_() + partial) * local);
        }
        return weight;
    }

    public static void render(org.joml.Matrix4f view, Vec3 camera, float partial, MultiBufferSource.BufferSource buffers) {
        var level = level(); var shader = DharmaCloudShader.get();
        if (level == null || shader == null) {return;}
        // Filtering and sorting a copy leaves the stored map untouched.
        var entries = new ArrayList<>(CLOUDS.entrySet());
        entries.removeIf(e -> {
            var entity = level.m_6815_(e.getKey());
            return entity == null || !entity.m_20148_().equals(e.getValue().uuid) || entity.m_20238_(camera) > 512D * 512D;
        });
        entries.sort(Comparator.comparingDouble(e -> level.m_6815_(e.getKey()).m_20238_(camera)));
        try {
            // Only the four nearest clouds are drawn, from the farthest of them to the nearest.
            for (int i = Math.min(4, entries.size()) - 1; i >= 0; i--) {
                var entry = entries.get(i); var c = entry.getValue();
                var center = c.profile.center(level.m_6815_(entry.getKey()).m_20318_(partial)).m_82546_(camera);
                var matrix = new org.joml.Matrix4f(view).translate((float) center.f_82479_, (float) center.f_82480_, (float) center.f_82481_).scale(c.profile.scale());
                float alpha = weight(c, level.m_46467_() + partial);
                // When DharmaCloudPass.render returns false, the cloud is drawn directly through
                // the shader instead: a solid pass, then a mist pass with SolidPass cleared, each
                // flushed immediately so it uses the uniforms set just before it.
                if (!DharmaCloudPass.render(view, matrix, (level.m_46467_() - c.start + partial) / 20F, c.profile.scale(), c.profile.palette(), alpha, buffers)) {
                    shader.m_173356_("Phase").m_5985_((level.m_46467_() - c.start + partial) / 20F);
                    shader.m_173356_("Layer").m_5985_(0F);
                    shader.m_173356_("CloudScale").m_5985_(c.profile.scale());
                    shader.m_173356_("CloudKind").m_5985_(c.profile.palette());
                    shader.m_173356_("CloudFeather").m_5985_(1F);
                    shader.m_173356_("SolidPass").m_5985_(1F);
                    DharmaSkyMesh.cloud(buffers.m_6299_(DharmaSkyMesh.CLOUD), matrix, Vec3.f_82478_, alpha, 0);
                    buffers.m_109912_(DharmaSkyMesh.CLOUD);
                    shader.m_173356_("SolidPass").m_5985_(0F);
                    DharmaSkyMesh.cloud(buffers.m_6299_(DharmaSkyMesh.CLOUD_MIST), matrix, Vec3.f_82478_, alpha, 0);
                    buffers.m_109912_(DharmaSkyMesh.CLOUD_MIST);
                }
            }
            TribulationLightningVisual.render(view, camera, level.m_46467_() + partial, buffers);
        } finally {
            // The finally block resets these uniforms even if drawing throws, so other users of
            // the shader do not see the last cloud's values.
            shader.m_173356_("CloudScale").m_5985_(1F);
            shader.m_173356_("CloudKind").m_5985_(0F); shader.m_173356_("CloudFeather").m_5985_(0F);
        }
    }
}
