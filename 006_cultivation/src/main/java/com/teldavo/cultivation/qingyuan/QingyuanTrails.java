/*
 * Draws the two wing trails of a Qingyuan cast on the client. Each cast has its own State, holding
 * a WorldWingTrail and a reusable vertex array, and the State is created on the first draw. Each
 * draw finds the two wing-tip positions in the world from the supplied bone matrices. It feeds
 * them, with the owner's position, into the trail and then emits the trail's geometry as quads.
 */
package com.teldavo.cultivation.qingyuan;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.cultivation.spell.Spell;

import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class QingyuanTrails {
    /**
     * Weak keys let a cast's trail state be dropped once nothing else holds that cast.
     */
    private static final WeakHashMap<QingyuanCast, State> STATES = new WeakHashMap<>();

    private static final class State {
        final WorldWingTrail trail = new WorldWingTrail();
        /**
         * 34 rows by 5 columns of vertices for each of the 2 sides, with 7 floats per vertex: x,
         * y, z and then four colour values.
         */
        final float[] geometry = new float[34 * 2 * 5 * 7];
    }

    private QingyuanTrails() {
    }

    public static void draw(QingyuanCast cast, float partial, PoseStack pose, MultiBufferSource buffers, Matrix4f[] frame, float tilt) {
        LivingEntity owner = cast.owner();
        if (owner == null) return;
        State state = STATES.computeIfAbsent(cast, ignored -> new State());
        // Age plus partial tick, converted to seconds at 20 ticks per second.
        double t = (cast.age() + partial) / 20.0;
        Vec3 position = owner.m_20318_(partial);
        boolean escape = cast.originatingSpell() == Spell.QINGYUAN_ESCAPE;
        double[][] tips = new double[2][];
        for (int side = 0; side < 2; ++side) {
            Vector3f p = frame[side == 0 ? 3 : 6].transformPosition(new Vector3f(side == 0 ? -0.5F : 0.5F, 0.25F, 0));
            p.rotateX((float) Math.toRadians(tilt));
            // Bone-space offsets are scaled by 16 and raised 1.5, then turned into world space by
            // cast.local; the trail works in coordinates multiplied by 16.
            Vec3 point = position.m_82549_(cast.local(p.x * 16.0F, (p.y + 1.5) * 16.0, p.z * 16.0F));
            tips[side] = new double[]{point.f_82479_ * 16.0, point.f_82480_ * 16.0, point.f_82481_ * 16.0};
        }
        state.trail.update(t, new double[]{position.f_82479_ * 16.0, position.f_82480_ * 16.0, position.f_82481_ * 16.0}, tips,
                escape ? cast.age() >= 37 && cast.age() <= 46 : !owner.m_20096_(), 1.0);
        state.trail.geometry(t, state.geometry);
        VertexConsumer out = buffers.m_6299_(QingyuanFxMaterial.of("white.png", true));
        for (int side = 0; side < 2; ++side) {
            for (int row = 1; row < 34; ++row) {
                for (int col = 1; col < 5; ++col) {
                    // Index of the cell's first vertex; with 5 vertices per row, +1 is the next
                    // column and +5 the next row, so side 1, row 1, col 1 starts at 170.
                    int first = (side * 34 + row - 1) * 5 + col - 1;
                    for (int v : new int[]{first, first + 1, first + 6, first + 5}) {
                        int i = v * 7;
                        float[] coords = state.geometry;
                        // Divides by 16 back to blocks and subtracts the cast's position, so
                        // vertices are relative to the cast.
                        out.m_252986_(pose.m_85850_().m_252922_(), (float) (coords[i] / 16 - cast.m_20185_()), (float) (coords[i + 1] / 16 - cast.m_20186_()), (float) (coords[i + 2] / 16 - cast.m_20189_()))
                                .m_85950_(coords[i + 3], coords[i + 4], coords[i + 5], coords[i + 6]).m_7421_(0.5F, 0.5F)
                                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_85850_().m_252943_(), 0, 1, 0).m_5752_();
                    }
                }
            }
        }
    }
}
