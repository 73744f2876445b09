/*
 * Draws the Qinglong body for any living entity in that form, keeping one DragonPlayerRenderer per
 * entity. Client tick handlers call QinglongPose.frame for non-player beasts and for players whose
 * rendered lineage is QINGLONG. draw fetches the frame, updates the entity's renderer for the
 * current tick and renders the mesh relative to the entity's interpolated position. It then hands
 * spine nodes to LongBodyOverheadAnchor and adds claw ribbons during claw strikes.
 */
package com.teldavo.cultivation.client.dragonplayer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.BeastFormClient;
import com.teldavo.cultivation.client.LongBodyOverheadAnchor;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.qinglong.QinglongPose;

import java.util.ArrayList;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Draws the Qinglong dragon body for players and other living entities. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class QinglongVisual {
    /**
     * Weak keys let a renderer go with its entity; logout empties the map.
     */
    private static final WeakHashMap<LivingEntity, DragonPlayerRenderer> surfaces = new WeakHashMap<>();

    private QinglongVisual() {
    }

    @SubscribeEvent
    public static void observe(LivingEvent.LivingTickEvent ev) {
        LivingEntity e = ev.getEntity();
        if (e.m_9236_().f_46443_ && !(e instanceof Player) && QinglongPose.beast(e)) {
            QinglongPose.frame(e);
        }
    }

    @SubscribeEvent
    public static void playerMoved(TickEvent.PlayerTickEvent event) {
        // Players are handled at the END phase of their own tick, separately from other entities.
        if (event.phase == TickEvent.Phase.END && event.player.m_9236_().f_46443_
                && BeastFormClient.renderedLineage(event.player) == BeastLineage.QINGLONG) {
            QinglongPose.frame(event.player);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut ev) {
        surfaces.clear();
    }

    public static void draw(LivingEntity e, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        if (e.m_20145_() || e.m_5833_()) {
            return;
        }
        QinglongPose.Frame f = QinglongPose.frame(e);
        // update ignores repeats within one tick, so calling draw several times per tick rebuilds
        // the mesh only once.
        DragonPlayerRenderer view = surfaces.computeIfAbsent(e, k -> new DragonPlayerRenderer(QinglongPose.asset()));
        view.update(f.state, e.f_19797_);
        // The interpolated position minus the frame origin becomes the offset render subtracts. A
        // vertex at origin + d therefore lands at d from the entity's interpolated position in the
        // current pose.
        double x = Mth.m_14139_(partial, e.f_19790_, e.m_20185_()) - f.origin.f_82479_;
        double y = Mth.m_14139_(partial, e.f_19791_, e.m_20186_()) - f.origin.f_82480_;
        double z = Mth.m_14139_(partial, e.f_19792_, e.m_20189_()) - f.origin.f_82481_;
        view.render(pose, buffers, x, y, z, partial, light);
        if (LongBodyOverheadAnchor.accepts(e)) {
            ArrayList<Vec3> nodes = new ArrayList<>();
            for (Vec3 point : view.interpolatedSpine(partial)) {
                // Spine nodes get the same shift so the overhead anchor matches the drawn body.
                nodes.add(point.m_82492_(x, y, z));
            }
            LongBodyOverheadAnchor.capture(e, nodes, pose.m_85850_().m_252922_());
        }
        if (f.state.action.startsWith("claw_strike")) {
            // actionTime times 20 plus the partial tick gives the tick count that QinglongClaws
            // turns into a frame.
            QinglongClaws.render(f.state.action, (float) (f.state.actionTime * 20.0 + partial),
                    view.mesh, pose, buffers, x, y, z);
        }
    }
}
