/*
 * Draws a moyuan cast entity in one of several ways, chosen by the spell that created it. Guard,
 * formation and barrage swords sit in a ring frame turned with the entity. Each shot is then drawn
 * as a giant heaven sword, a slash aura, a crescent or a flying sword, unless it has not formed
 * yet, has flown past its range or has expired. Rain adds trailing echoes, and the domain adds a
 * growing translucent sphere. Fractional ticks drive every timed curve through the quintic smooth.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.MoyuanCrescent;
import com.teldavo.cultivation.client.model.MoyuanMesh;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanHeaven;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanSwordPaths;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.MoyuanCastEntity;
import com.teldavo.cultivation.util.SwordAuraStyle;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Renders the swords, crescents and domain of the moyuan spells. */
public final class MoyuanCastRenderer extends EntityRenderer<MoyuanCastEntity> {
    private final Matrix4f[] sword = MoyuanPose.sample(MoyuanPose.sword(), "idle", 0f);

    public MoyuanCastRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(MoyuanCastEntity entity, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffer, int light) {
        // Age plus partial tick gives fractional ticks. Dividing by 20 turns them into seconds for
        // the path and fade curves.
        float ticks = entity.age() + partialTick;
        Spell spell = entity.originatingSpell();
        // Descent draws nothing here.
        if (spell == Spell.MOYUAN_DESCENT) return;
        // Echoes are drawn first, into their own buffer, before the main rain shots.
        if (spell == Spell.MOYUAN_RAIN) rainEchoes(entity, ticks, pose, buffer, light);
        VertexConsumer vertices = buffer.m_6299_(RenderType.m_110458_(DuanchenRenderer.TEXTURE));
        if (spell == Spell.MOYUAN_GUARD || spell == Spell.MOYUAN_FORMATION
                || spell == Spell.MOYUAN_BARRAGE) {
            // Guard has 12 sword slots, while formation and barrage have 48.
            int swords = spell == Spell.MOYUAN_GUARD ? 12 : 48;
            pose.m_85836_();
            // Turns the whole ring by 180 minus m_146908_ degrees. Every sword point below is
            // expressed in this turned frame.
            pose.m_252781_(Axis.f_252436_.m_252977_(180f - entity.m_146908_()));
            for (int i = 0; i < swords; i++) {
                // A guard slot stops drawing once guardAlive reports it gone. The other slots keep
                // their place.
                if (spell == Spell.MOYUAN_GUARD && !entity.guardAlive(i)) continue;
                Vec3 point;
                Vec3 direction;
                double size;
                if (spell == Spell.MOYUAN_FORMATION) {
                    MoyuanSwordPaths.Sword state =
                            MoyuanSwordPaths.formation(i, ticks / 20.0, entity.airborne());
                    // formationPosition is absolute, so the entity position is subtracted first.
                    // The offset is then turned by m_146908_ minus 180 degrees, the opposite of
                    // the ring turn, and multiplied by 16 to match the later division.
                    Vec3 relative = entity.formationPosition(i, ticks)
                            .m_82546_(entity.m_20182_());
                    // The offset between positions 0.1 tick apart gives the sword's motion. It is
                    // turned the same way and normalised, but swords 0 to 23 stay pointing
                    // straight up.
                    Vec3 dynamicUp = entity.formationPosition(i, ticks + 0.1f)
                            .m_82546_(entity.formationPosition(i, ticks));
                    double inverse = Math.toRadians(entity.m_146908_() - 180f);
                    point = new Vec3(relative.f_82479_ * Math.cos(inverse)
                            + relative.f_82481_ * Math.sin(inverse),
                            relative.f_82480_, -relative.f_82479_ * Math.sin(inverse)
                            + relative.f_82481_ * Math.cos(inverse)).m_82490_(16.0);
                    direction = i < 24 ? new Vec3(0.0, 1.0, 0.0)
                            : new Vec3(dynamicUp.f_82479_ * Math.cos(inverse) + dynamicUp.f_82481_ * Math.sin(inverse),
                            dynamicUp.f_82480_, -dynamicUp.f_82479_ * Math.sin(inverse)
                            + dynamicUp.f_82481_ * Math.cos(inverse)).m_82541_();
                    size = state.scale();
                } else if (spell == Spell.MOYUAN_BARRAGE) {
                    point = MoyuanSwordPaths.station(i, entity.airborne());
                    direction = new Vec3(0.0, 0.0, -1.0);
                    size = MoyuanSwordPaths.stationScale(i, ticks / 20.0);
                } else {
                    point = MoyuanSwordPaths.guard(i, ticks / 20.0);
                    direction = new Vec3(0.0, 1.0, 0.0);
                    // Guard swords grow in over 37 ticks. At tick 18.5, smooth(0.5) gives half
                    // size.
                    size = smooth(ticks / 37.0f);
                }
                // Visibility scales every ring sword, and near-zero sizes are skipped rather than
                // drawn.
                size *= entity.visibility(partialTick);
                if (size < 0.001) continue;
                pose.m_85836_();
                // Ring points are in sixteenths of a block.
                pose.m_85837_(point.f_82479_ / 16.0, point.f_82480_ / 16.0, point.f_82481_ / 16.0);
                pose.m_252781_(new Quaternionf().rotationTo(new Vector3f(0f, 1f, 0f),
                        new Vector3f((float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_)));
                pose.m_85841_((float) size, (float) size, (float) size);
                // Shifted after the scale, so the offset along the blade grows with the sword.
                pose.m_85837_(0.0, -1.25, 0.0);
                draw(pose, vertices, light);
                pose.m_85849_();
            }
            pose.m_85849_();
        }
        // For formation the loop test fails at once, so no shots are drawn.
        for (int i = 0; i < entity.shots().size() && spell != Spell.MOYUAN_FORMATION; i++) {
            MoyuanCastEntity.Shot shot = entity.shots().get(i);
            if (ticks < shot.form()) continue;
            // Rain shots stop drawing from tick 428, which is 21.4 seconds.
            if ((spell == Spell.MOYUAN_RAIN && ticks >= 428f)) continue;
            // Seconds since release, held at zero before release.
            double travelled = Math.max(0f, ticks - shot.release()) / 20f;
            // A shot with no impact is dropped once speed × t + gravity × t² / 2 passes range + 4.
            // With speed 20, gravity 0 and range 30, it vanishes after 1.7 seconds.
            if (entity.impact(i) == null && shot.speed() * travelled
                    + shot.gravity() * travelled * travelled / 2.0 > shot.range() + 4f) continue;
            // A recorded impact point takes the place of the computed flight position.
            Vec3 point = entity.impact(i) != null ? entity.impact(i) : entity.shotPosition(i, ticks);
            // Heaven draws one huge translucent sword for each shot, placed by MoyuanHeaven.origin
            // in the turned frame and sized at 18 times grow. It then skips the generic sword
            // path.
            if (spell == Spell.MOYUAN_HEAVEN) {
                double at = ticks / 20.0;
                double opacity = MoyuanHeaven.fade(at);
                if (opacity < 0.001) continue;
                Vec3 origin = MoyuanHeaven.origin(at);
                pose.m_85836_();
                pose.m_252781_(Axis.f_252436_.m_252977_(180f - entity.m_146908_()));
                pose.m_85837_(origin.f_82479_ / 16.0, origin.f_82480_ / 16.0, origin.f_82481_ / 16.0);
                pose.m_252781_(new Quaternionf().rotationTo(new Vector3f(0f, 1f, 0f), new Vector3f(0f, 0f, -1f)));
                pose.m_252781_(Axis.f_252436_.m_252977_(90f));
                float heavenSize = (float) (18.0 * MoyuanHeaven.grow(at));
                pose.m_85841_(heavenSize, heavenSize, heavenSize);
                pose.m_85837_(0.0, -1.25, 0.0);
                MoyuanMesh.sword(pose, buffer.m_6299_(RenderType.m_110473_(DuanchenRenderer.TEXTURE)),
                        light, OverlayTexture.f_118083_, (float) opacity);
                pose.m_85849_();
                continue;
            }
            if (spell == Spell.MOYUAN_SLASH || spell == Spell.MOYUAN_QI || spell == Spell.MOYUAN_CROSS) {
                // Slash, qi and cross shots disappear 4 ticks after a recorded impact tick. A
                // negative impact tick keeps them drawn.
                if (entity.impact(i) != null && entity.impactTick(i) >= 0f
                        && ticks - entity.impactTick(i) > 4f) continue;
                pose.m_85836_();
                // Unlike ring points, this offset is in whole blocks.
                pose.m_85837_(point.f_82479_ - entity.m_20182_().f_82479_, point.f_82480_ - entity.m_20182_().f_82480_,
                        point.f_82481_ - entity.m_20182_().f_82481_);
                if (spell == Spell.MOYUAN_SLASH) {
                    // The roll is converted from degrees to radians for the aura, and the style
                    // uses the pure element.
                    SwordAuraRenderer.drawAura(shot.direction(), (float) Math.toRadians(entity.crescentRoll(i)),
                            SwordAuraStyle.forSpell(spell, QiElement.PURE, false),
                            false, pose, buffer);
                    pose.m_85849_();
                } else {
                    // Turns −z onto the shot direction, then rolls the crescent by crescentRoll
                    // degrees.
                    pose.m_252781_(new Quaternionf().rotationTo(new Vector3f(0f, 0f, -1f),
                            new Vector3f((float) shot.direction().f_82479_, (float) shot.direction().f_82480_,
                                    (float) shot.direction().f_82481_)));
                    pose.m_252781_(Axis.f_252403_.m_252977_(entity.crescentRoll(i)));
                    float size = spell == Spell.MOYUAN_SLASH ? 1.0f : 1.8f;
                    pose.m_85841_(size, size, size);
                    MoyuanCrescent.draw(pose, buffer, 1f);
                    pose.m_85849_();
                }
                continue;
            }
            float scale = shot.scale();
            // Rain fades from 20.5 s over 0.9 s, reaching half at 20.95 s. Barrage fades over the
            // last 0.15 s before arrival, at release + range / speed. For example, with release at
            // tick 40, range 30 and speed 20, arrival is 3.5 s and the fade runs from 3.35 s. All
            // other spells stay at 1, and every value is multiplied by visibility.
            float opacity = entity.visibility(partialTick) * (spell == Spell.MOYUAN_RAIN
                    ? 1f - smooth((ticks / 20f - 20.5f) / 0.9f)
                    : spell == Spell.MOYUAN_BARRAGE
                    ? 1f - smooth((ticks / 20f - shot.release() / 20f
                    - shot.range() / shot.speed() + 0.15f) / 0.15f) : 1f);
            Vector3f direction = new Vector3f((float) shot.direction().f_82479_,
                    (float) shot.direction().f_82480_, (float) shot.direction().f_82481_);
            // Before release, the first rain shot follows a scripted path. It spins from −2π
            // toward 0 between 0.65 s and 2.65 s, opens over 1.45 s from 2.80 s, and then tightens
            // toward π from 4.55 s. At 3.525 s, open is 0.5: the shot sits 9.5 blocks forward and
            // 11.41 blocks up, at scale 2.175.
            if (spell == Spell.MOYUAN_RAIN && i == 0 && ticks < shot.release()) {
                float at = ticks / 20f;
                float open = smooth((at - 2.80f) / 1.45f);
                float tighten = smooth((at - 4.55f) / 1.70f);
                double axis = at < 2.80 ? -2.0 * Math.PI * (1f - smooth((at - 0.65f) / 2f))
                        : Math.PI * tighten;
                Vec3 forward = Vec3.m_82498_(0f, entity.m_146908_());
                // Horizontal perpendicular to forward. The blade leans from straight up toward it
                // as the axis angle changes.
                Vec3 left = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
                Vec3 blade = left.m_82490_(-Math.sin(axis)).m_82520_(0.0, Math.cos(axis), 0.0);
                scale = (1.05f + 2.25f * open) * smooth((at - 0.65f) / 0.40f);
                point = entity.m_20182_().m_82549_(forward.m_82490_(1.5 + 16f * open))
                        .m_82520_(0.0, (25f + 315f * open) / 16f, 0.0)
                        .m_82549_(blade.m_82490_(1.0021875 * scale));
                direction.set((float) blade.f_82479_, (float) blade.f_82480_, (float) blade.f_82481_);
            } else if (ticks < shot.release()) {
                // Other shots grow in after form. With the 8-tick window, 4 ticks in gives half
                // scale.
                scale *= smooth((ticks - shot.form())
                        / (spell == Spell.MOYUAN_HEAVEN ? 30 : 8));
            }
            pose.m_85836_();
            Vec3 localPoint = point.m_82546_(entity.m_20182_());
            pose.m_85837_(localPoint.f_82479_, localPoint.f_82480_, localPoint.f_82481_);
            pose.m_252781_(new Quaternionf().rotationTo(new Vector3f(0f, 1f, 0f), direction));
            pose.m_85841_(scale, scale, scale);
            // Flying swords shift by −2.03125 along the blade, not the −1.25 used for ring swords.
            pose.m_85837_(0.0, -2.03125, 0.0);
            // Fully opaque swords use the m_110458_ type. Anything fainter switches to m_110473_,
            // as the other translucent draws do.
            RenderType type = opacity >= 1f
                    ? RenderType.m_110458_(DuanchenRenderer.TEXTURE)
                    : RenderType.m_110473_(DuanchenRenderer.TEXTURE);
            MoyuanMesh.sword(pose, buffer.m_6299_(type), light, OverlayTexture.f_118083_, opacity);
            pose.m_85849_();
        }
        if (spell == Spell.MOYUAN_DOMAIN && ticks > 11f) {
            // The radius grows linearly from tick 11 and reaches its cap of 48 at tick 33. At tick
            // 22 it is 24.
            float radius = Math.min(48f,
                    (ticks - 11f) / 22f * 48f);
            domain(pose, buffer, radius);
        }
    }

    /**
     * Draws six faint copies at 0.12 opacity that trail the first rain sword's scripted path. Copy
     * k lags by 0.035 × (k + 1) seconds, for example 0.21 s for the last. Copies appear only while
     * the sword spins, from 0.65 to 2.65 s, and while it tightens, from 4.55 to 6.25 s.
     */
    private void rainEchoes(MoyuanCastEntity entity, float ticks, PoseStack pose,
                            MultiBufferSource buffer, int light) {
        double time = ticks / 20.0;
        if (time < 0.65 || time >= 2.65 && time < 4.55 || time >= 6.25) return;
        VertexConsumer vertices = buffer.m_6299_(RenderType.m_110473_(DuanchenRenderer.TEXTURE));
        for (int echo = 0; echo < 6; echo++) {
            double delayed = Math.max(0.0, time - (echo + 1) * 0.035);
            double open = smooth((float) ((delayed - 2.80) / 1.45));
            double tighten = smooth((float) ((delayed - 4.55) / 1.70));
            double axis = delayed < 2.80 ? -2.0 * Math.PI * (1f - smooth((float) ((delayed - 0.65) / 2.0)))
                    : Math.PI * tighten;
            float scale = (float) ((1.05 + 2.25 * open) * smooth((float) ((delayed - 0.65) / 0.40)));
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252977_(180f - entity.m_146908_()));
            // Same height as the lead sword, with a backward offset of (−24 − 256 × open)
            // sixteenths in the turned frame. The copies are rolled by the axis angle and not
            // aimed along a blade vector.
            pose.m_85837_(0.0, (25.0 + 315.0 * open) / 16.0, (-24.0 - 256.0 * open) / 16.0);
            pose.m_252781_(Axis.f_252403_.m_252961_((float) axis));
            pose.m_85841_(scale, scale, scale);
            pose.m_85837_(0.0, -1.25, 0.0);
            MoyuanMesh.sword(pose, vertices, light, OverlayTexture.f_118083_, 0.12f);
            pose.m_85849_();
        }
    }

    /**
     * Quintic smoothstep, 6x⁵ − 15x⁴ + 10x³, on the input clamped to [0, 1]. It maps 0 to 0, 0.5
     * to 0.5 and 1 to 1, with flat ends.
     */
    private static float smooth(float value) {
        float x = Mth.m_14036_(value, 0f, 1f);
        return x * x * x * (10f + x * (-15f + 6f * x));
    }

    private void draw(PoseStack pose, VertexConsumer vertices, int light) {
        MoyuanMesh.sword(pose, vertices, light, OverlayTexture.f_118083_, 1f);
    }

    /**
     * Scales each unit-sphere corner by the radius and raises it by 1.125. Every vertex gets the
     * same four fixed components, (0.025, 0.018, 0.040, 0.12).
     */
    private static void domain(PoseStack pose, MultiBufferSource buffer, float radius) {
        VertexConsumer vertices = buffer.m_6299_(RenderType.m_269166_());
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (float[] corner : DOMAIN) {
            vertices.m_252986_(matrix, radius * corner[0], radius * corner[1] + 1.125f,
                            radius * corner[2])
                    .m_85950_(0.025f, 0.018f, 0.040f, 0.12f).m_5752_();
        }
    }

    /** Quad corners of a unit sphere, used for the domain dome. */
    private static final float[][] DOMAIN = domainMesh();

    private static float[][] domainMesh() {
        // 20 latitude bands by 48 longitude steps gives 960 quads, or 3840 corners.
        float[][] corners = new float[20 * 48 * 4][3];
        int index = 0;
        for (int latitude = 0; latitude < 20; latitude++)
            for (int longitude = 0; longitude < 48; longitude++)
                for (int corner = 0; corner < 4; corner++) {
                    // Corners go (lat, lon), (lat+1, lon), (lat+1, lon+1), (lat, lon+1), so each
                    // quad is wound consistently.
                    int yi = latitude + (corner == 1 || corner == 2 ? 1 : 0);
                    int xi = longitude + (corner >= 2 ? 1 : 0);
                    // Latitude runs from −π/2 to π/2 in π/20 steps, covering the full sphere from
                    // pole to pole.
                    double y = -Math.PI / 2.0 + yi * Math.PI / 20.0;
                    double x = xi * Math.PI * 2.0 / 48.0;
                    corners[index++] = new float[]{(float) (Math.cos(y) * Math.cos(x)),
                            (float) Math.sin(y), (float) (Math.cos(y) * Math.sin(x))};
                }
        return corners;
    }

    @Override
    public ResourceLocation m_5478_(MoyuanCastEntity entity) {
        // The same texture as DuanchenRenderer, which every sword draw here also binds.
        return DuanchenRenderer.TEXTURE;
    }
}
