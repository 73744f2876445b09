/*
 * Records, per entity, an overhead anchor point taken from a long body's spine nodes together with
 * the pose matrix those nodes were expressed in. Later it returns that point re-expressed in
 * whatever pose a panel is drawn with. Samples are accepted only while the world is being
 * rendered, from AFTER_SKY to AFTER_LEVEL. They are cleared at both ends of that span and on
 * logout, so a capture serves only panels drawn in the same level pass. Without a usable sample it
 * falls back to OverheadPanelAnchor.relativePosition.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.util.OverheadPanelAnchor;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class LongBodyOverheadAnchor {
    private record Sample(Vec3 anchor, Matrix4f origin) {}

    /**
     * Identity keys keep separate entity objects apart even if they compare equal; entries never
     * outlive one frame.
     */
    private static final Map<Entity, Sample> samples = new IdentityHashMap<>();
    /**
     * Set at AFTER_SKY and reset at AFTER_LEVEL or logout; accepts rejects every entity while it
     * is false.
     */
    private static boolean worldFrame;

    private LongBodyOverheadAnchor() {}

    @SubscribeEvent public static void stage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) { samples.clear(); worldFrame = true; }
        else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) clear();
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

    private static void clear() { worldFrame = false; samples.clear(); }

    public static boolean accepts(Entity entity) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Rejects entities from another level and stale copies whose id now resolves to a
        // different instance.
        return worldFrame && level != null && entity.m_9236_() == level
                && level.m_6815_(entity.m_19879_()) == entity;
    }

    public static void capture(Entity entity, List<Vec3> relativeNodes, Matrix4f origin) {
        if (!accepts(entity)) return;
        Vec3 anchor = OverheadPanelAnchor.spinePosition(relativeNodes, 0.72);
        // A null spine point drops any earlier sample, so an outdated anchor is not reused this
        // frame.
        if (anchor == null) samples.remove(entity);
        else samples.put(entity, new Sample(anchor, new Matrix4f(origin)));
    }

    public static Vec3 relativePosition(Entity entity, PoseStack panelPose) {
        Sample sample = accepts(entity) ? samples.get(entity) : null;
        if (sample != null) {
            // An identical pose needs no conversion, so the stored point is returned and the
            // inversion is skipped.
            if (sample.origin.equals(panelPose.m_85850_().m_252922_())) return sample.anchor;
            // Re-express the captured anchor in the panel pose's space.
            Vector3f p = new Matrix4f(panelPose.m_85850_().m_252922_()).invert().mul(sample.origin)
                    .transformPosition(new Vector3f((float) sample.anchor.f_82479_, (float) sample.anchor.f_82480_, (float) sample.anchor.f_82481_));
            // Non-finite coordinates, as when the panel matrix cannot be inverted, fall through to
            // the generic anchor.
            if (Float.isFinite(p.x) && Float.isFinite(p.y) && Float.isFinite(p.z)) return new Vec3(p.x, p.y, p.z);
        }
        return OverheadPanelAnchor.relativePosition(entity);
    }
}
