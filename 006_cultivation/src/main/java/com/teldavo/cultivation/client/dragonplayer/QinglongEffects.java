/*
 * Holds the newest received Qinglong spell frame per caster and effect kind, and draws it every
 * render frame after particles. accept drops frames older than the one held and keeps one Visible
 * per owner and pursuit flag; for pursuit frames it also feeds shots into a
 * FlyingWaterDragonClientState. render samples that state for pursuit effects and otherwise draws
 * a breath from the frame's origin. The map is cleared when the client level object changes, on
 * reload and on logout, and per entity when it leaves a client level.
 */
package com.teldavo.cultivation.client.dragonplayer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.spell.DragonWaterBreathRenderer;
import com.teldavo.cultivation.client.spell.FlyingWaterDragonClientState;
import com.teldavo.cultivation.client.spell.FlyingWaterDragonMaterial;
import com.teldavo.cultivation.client.spell.FlyingWaterDragonRenderer;
import com.teldavo.cultivation.qinglong.QinglongSpells;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Renders received Qinglong spell effects. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class QinglongEffects {
    private QinglongEffects() {
    }

    /**
     * Mutable per-effect record: the newest frame, the level time it arrived, and, for pursuit
     * effects, the water state plus a mesh renderer of its own.
     */
    private static final class Visible {
        QinglongSpells.Frame f;
        long arrival;
        FlyingWaterDragonClientState water;
        final FlyingWaterDragonRenderer mesh = new FlyingWaterDragonRenderer();
    }

    private record EffectKey(UUID owner, boolean pursuit) {
    }

    /**
     * Keyed by caster UUID and pursuit flag, so one caster can show a breath and a pursuit effect
     * at the same time.
     */
    private static final Map<EffectKey, Visible> active = new HashMap<>();
    private static DragonWaterBreathRenderer breath;
    private static Object ownerLevel;
    /**
     * One shared buffer source over a BufferBuilder of 512 * 1024 serves every effect.
     */
    private static final MultiBufferSource.BufferSource buffers =
            MultiBufferSource.m_109898_(new BufferBuilder(512 * 1024));

    /**
     * Comparing against ownerLevel catches both a level switch and a change to or from null, so
     * frames from an earlier level never draw in a new one.
     */
    private static void world() {
        ClientLevel l = Minecraft.m_91087_().f_91073_;
        if (l != ownerLevel) {
            active.clear();
            ownerLevel = l;
        }
    }

    public static void accept(QinglongSpells.Frame f) {
        world();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A frame is accepted only while its actor id resolves to a living entity whose UUID
        // matches the frame's.
        if (level != null && level.m_6815_(f.actor()) instanceof LivingEntity e && e.m_20148_().equals(f.uuid())) {
            EffectKey key = new EffectKey(f.uuid(), f.pursuit());
            Visible old = active.get(key);
            // Frames are ordered by serial, then by age within a serial. If serial 5 age 12 is
            // held, serial 5 age 10 and serial 4 are rejected, while serial 5 age 12 again or any
            // serial 6 is taken.
            if (old != null && (old.f.serial() > f.serial()
                    || old.f.serial() == f.serial() && old.f.age() > f.age())) {
                return;
            }
            if (f.ended()) {
                active.remove(key); return;
            }
            // A new serial starts a fresh Visible and discards the old water state and mesh; the
            // same serial reuses them so accumulated shots carry on.
            Visible v = old == null || old.f.serial() != f.serial() ? new Visible() : old;
            if (v.water == null && f.pursuit()) v.water = new FlyingWaterDragonClientState(f.serial());
            if (f.pursuit()) v.water.accept(f.shot());
            v.f = f; v.arrival = level.m_46467_(); active.put(key, v);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent evt) {
        if (evt.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        world();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || active.isEmpty()) {
            return;
        }
        double now = mc.f_91073_.m_46467_() + evt.getPartialTick();
        // Effects with no new frame for more than 60 units of level time vanish even without an
        // ended frame.
        active.values().removeIf(v -> now - v.arrival > 60);
        FlyingWaterDragonMaterial.beginFrame();
        Vec3 camera = evt.getCamera().m_90583_();
        for (Visible v : active.values()) {
            QinglongSpells.Frame f = v.f;
            // The push happens before the try and the pop in finally, so every continue still
            // leaves the pose stack balanced.
            PoseStack pose = evt.getPoseStack(); pose.m_85836_();
            try {
                if (f.pursuit()) {
                    FlyingWaterDragonClientState.Sample sample = v.water.sample(now);
                    if (sample != null && !(sample.anchor().m_82557_(camera) > 28224)) {
                        // The frustum test uses the mesh's bounds for the sampled controls, moved
                        // to the sample's anchor.
                        if (!evt.getFrustum().m_113029_(v.mesh.bounds(sample.controls())
                                .m_82383_(sample.anchor())))
                            continue;
                        Vec3 rel = sample.anchor().m_82546_(camera);
                        pose.m_85837_(rel.f_82479_, rel.f_82480_, rel.f_82481_);
                        v.mesh.render(pose, buffers, sample.seconds(), sample.controls());
                    }
                    continue;
                }
                if (f.origin().m_82557_(camera) > 10000) {
                    continue;
                }
                if (breath == null) breath = new DragonWaterBreathRenderer();
                Vec3 rel = f.origin().m_82546_(camera);
                pose.m_85837_(rel.f_82479_, rel.f_82480_, rel.f_82481_);
                Vector3f forward = f.direction().m_252839_().normalize();
                // rotation turns +Z onto the breath direction. The normal then goes through its
                // conjugate so that, once the pose applies rotation, it keeps its world-space
                // direction.
                Quaternionf rotation = new Quaternionf().rotationTo(new Vector3f(0, 0, 1), forward);
                pose.m_252781_(rotation);
                Vector3f normal = f.normal().m_252839_();
                new Quaternionf(rotation).conjugate().transform(normal);
                breath.render(pose, buffers,
                        QinglongSpells.breathVisualSeconds(f.age() + Math.min(2.0, now - v.arrival)),
                        f.dragon() ? .525f : .1875f, f.range(), f.collision(), normal);
                // Called after each breath draw; the pursuit path does not call it.
                buffers.m_109911_();
            } catch (IOException ex) {
                throw new IllegalStateException("Reading WBT3 water breath", ex);
            } finally {
                pose.m_85849_();
            }
        }
    }

    /**
     * Nulling breath makes the next breath draw build a new renderer.
     */
    public static void reload() {
        breath = null;
        active.clear();
        FlyingWaterDragonMaterial.release();
    }

    @SubscribeEvent
    public static void untrack(EntityLeaveLevelEvent ev) {
        // Runs only for levels with f_46443_ set, and removes both effect kinds of the leaving
        // entity.
        if (ev.getLevel().f_46443_ && ev.getEntity() instanceof LivingEntity actor) {
            active.remove(new EffectKey(actor.m_20148_(), false));
            active.remove(new EffectKey(actor.m_20148_(), true));
        }
    }

    @SubscribeEvent
    public static void left(ClientPlayerNetworkEvent.LoggingOut evt) {
        reload();
        // Clearing ownerLevel makes the next world() call treat any level as new.
        ownerLevel = null;
    }
}
