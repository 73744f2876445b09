/*
 * Draws the visual for entities spawned by shiyuan spells, each posed relative to its owner. The
 * instance render method poses a shared model for grasp, whip, breach and other spells, and skips
 * beam spells, ownerless entities and entities owned by a ShiyuanGuyanEntity. The static beam
 * method draws beam spells only: a growing charge sphere and, from 8 seconds on, a two-layer tube.
 * Both use custom shader render types, with time, layer, charge and alpha packed into the vertex
 * colour. Both paths time their animation from the entity's age plus the partial tick.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.shiyuan.ShiyuanFxShader;
import com.teldavo.cultivation.client.model.shiyuan.ShiyuanModel;
import com.teldavo.cultivation.cultivation.beast.ShiyuanMotion;
import com.teldavo.cultivation.cultivation.beast.ShiyuanPose;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.ShiyuanArtEntity;
import com.teldavo.cultivation.entity.ShiyuanGuyanEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class ShiyuanArtRenderer extends EntityRenderer<ShiyuanArtEntity> {
    /**
     * A single model is shared by every entity this renderer draws. Its pose is overwritten by
     * apply() on each call, so apply must run before the model is drawn.
     */
    private final ShiyuanModel model;
    public ShiyuanArtRenderer(EntityRendererProvider.Context context) {
        super(context);
        model = new ShiyuanModel(context.m_174023_(ShiyuanModel.LAYER_LOCATION));
    }
    @Override public ResourceLocation m_5478_(ShiyuanArtEntity entity) { return model.texture(); }
    @Override
    public void m_7392_(ShiyuanArtEntity entity, float yaw, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        LivingEntity owner = entity.owner();
        if (owner == null || owner instanceof ShiyuanGuyanEntity) return;
        if (entity.originatingSpell() == Spell.SHIYUAN_BEAM) return;
        // Breach shows the model at 0.7 scale and the other spells at 0.3. The animation is
        // tentacle_whip for whip, burrow_breach_bite for breach, and alert otherwise.
        float visualScale = entity.originatingSpell() == Spell.SHIYUAN_BREACH ? 0.7F : 0.3F;
        ShiyuanPose art = new ShiyuanPose(entity.originatingSpell() == Spell.SHIYUAN_WHIP ? "tentacle_whip"
                : entity.originatingSpell() == Spell.SHIYUAN_BREACH ? "burrow_breach_bite" : "alert",
                entity.age() + partial);
        // The anchor point is 1.2 blocks above the owner's interpolated position. local is the
        // entity's offset from that point.
        Vec3 origin = owner.m_20318_(partial).m_82520_(0, 1.2D, 0);
        Vec3 local = entity.m_20318_(partial).m_82546_(origin);
        if (entity.originatingSpell() == Spell.SHIYUAN_GRASP) {
            // For grasp, only the arm in the entity's slot is aimed at the entity, in a frame
            // turned by the owner's yaw plus 180.
            art.arm(entity.slot(), ShiyuanPose.local(entity.m_20318_(partial), origin, owner.m_146908_() + 180F, visualScale));
        }
        if (entity.originatingSpell() == Spell.SHIYUAN_BREACH) {
            // Ticks divided by 20 give seconds for the bite curve. The origin is pushed along the
            // owner's horizontal look direction and lifted, both by 0.7 of the sample, and local
            // is recomputed from the new origin.
            ShiyuanMotion.Sample motion = ShiyuanMotion.bite((entity.age() + partial) / 20D);
            Vec3 forward = owner.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(motion.forward() * 0.7D);
            origin = owner.m_20318_(partial).m_82549_(forward).m_82520_(0, motion.y() * 0.7D, 0);
            art.rootPitch(motion.pitch()); local = entity.m_20318_(partial).m_82546_(origin);
        }
        model.apply(art);
        pose.m_85836_();
        // Rendering starts at the entity's position, so translating by -local moves the model back
        // to the owner-side origin.
        pose.m_85837_(-local.f_82479_, -local.f_82480_, -local.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_(-owner.m_146908_()));
        // Negative X and Y scales flip the model for this space. The shift of -1.5 is applied
        // inside the scaled space.
        pose.m_85841_(-visualScale, -visualScale, visualScale);
        pose.m_85837_(0, -1.5D, 0);
        if (entity.originatingSpell() == Spell.SHIYUAN_BREACH) {
            // Breach draws the whole model at 0.65 alpha. Other spells draw only arms at 0.8,
            // limited to the entity's slot for grasp; -1 is passed for the rest.
            model.m_7695_(pose, buffers.m_6299_(RenderType.m_110473_(model.texture())), light, OverlayTexture.f_118083_, 1, 1, 1, 0.65F);
        } else {
            model.renderArms(pose, buffers.m_6299_(RenderType.m_110473_(model.texture())), light, OverlayTexture.f_118083_, 0.8F,
                    entity.originatingSpell() == Spell.SHIYUAN_GRASP ? entity.slot() : -1);
        }
        pose.m_85849_();
    }

    /**
     * Clamps to 0..1, then applies the smoothstep curve 3v² - 2v³.
     */
    private static float smooth(float value) {
        value = Math.max(0, Math.min(1, value));
        return value * value * (3 - 2 * value);
    }

    /** Draws the charging sphere and, from the eighth second on, the beam column. */
    public static void beam(ShiyuanArtEntity entity, float partial, PoseStack pose,
                            MultiBufferSource buffers) {
        if (entity.originatingSpell() != Spell.SHIYUAN_BEAM) return;
        float time = (entity.age() + partial) / 20F;
        boolean gyan = entity.owner() instanceof ShiyuanGuyanEntity;
        // Beams from a ShiyuanGuyanEntity owner draw at full size; all others draw at 0.22.
        float scale = gyan ? 1F : 0.22F;
        // Before 8 s the radius grows from 0.35 towards 8.5, reaching about 3.61 at t = 4, and
        // fades in over the first 0.55 s. After that it shrinks from 8.5 starting at 8.35 s and
        // reaches 0 at 10.75 s.
        float sphereRadius = time < 8F
                ? (0.35F + 8.15F * (float) Math.pow(time / 8F, 1.32)) * smooth(time / 0.55F)
                : 8.5F * (1F - smooth((time - 8.35F) / 2.40F));
        // Charge rises until 8 s and then stays at 1 until 10.10 s. It falls to 0 by 11 s,
        // matching the beam's alpha fade.
        float effCharge = time < 8F
                ? smooth(time / 2F) * (0.28F + 0.72F * time / 8F)
                : 1F - smooth((time - 10.10F) / 0.90F);
        // Sphere built from a 40x20 longitude/latitude grid.
        if (sphereRadius > 0.01) {
            VertexConsumer sphere = buffers.m_6299_(ShiyuanFxShader.SOLID);
            float radius = sphereRadius * scale;
            // Each grid cell emits its four corners in order as one quad, and the unit normal
            // doubles as the position before scaling.
            for (int row = 0; row < 20; row++) for (int col = 0; col < 40; col++)
                for (int[] c : new int[][]{{0,0},{1,0},{1,1},{0,1}}) {
                    float u = (col+c[0])/40F, v = (row+c[1])/20F;
                    double longitude = u * Math.PI * 2D, latitude = v * Math.PI;
                    float nx = (float) (Math.cos(longitude) * Math.sin(latitude));
                    float ny = (float) Math.cos(latitude);
                    float nz = (float) (Math.sin(longitude) * Math.sin(latitude));
                    vertex(sphere, pose, nx * radius, ny * radius, nz * radius, u, v,
                            nx, ny, nz, time, 0F, effCharge, 1F);
                }
        }
        if (time < 8F || time >= 11F) return;
        Vec3 ray = entity.beamVector();
        // The beam extends at 600 blocks per second past 8 s, capped at the ray's length, so at t
        // = 8.01 it is 6 blocks long.
        double distance = Math.min(ray.m_82553_(), (time - 8F) * 600F);
        if (distance < 0.001D) return;
        float beamAlpha = 1F - smooth((time - 10.10F) / 0.90F);
        pose.m_85836_(); Vec3 forward = ray.m_82541_();
        // Turns +Y onto the beam direction, so the tube can be built along Y.
        pose.m_252781_(new Quaternionf().rotationTo(0,1,0, (float)forward.f_82479_, (float)forward.f_82480_, (float)forward.f_82481_));
        // Shell 0 is the solid core with radius 6.8 * scale and layer 0.5. Shell 1 is the outer
        // layer at 1.2 times that radius with layer 1.
        for (int shell = 0; shell < 2; shell++) {
            VertexConsumer tube = buffers.m_6299_(shell==0 ? ShiyuanFxShader.SOLID : ShiyuanFxShader.SHELL);
            float radius = 6.8F * scale * (shell==0 ? 1F : 1.2F);
            for (int seg = 0; seg < 12; seg++) for (int side = 0; side < 48; side++)
                for (int[] c : new int[][]{{0,0},{1,0},{1,1},{0,1}}) {
                    float u = (side+c[0])/48F, v = (seg+c[1])/12F;
                    double angle = u * Math.PI * 2D;
                    float nx = (float) Math.cos(angle), nz = (float) Math.sin(angle);
                    vertex(tube, pose, nx * radius, (float) (v * distance), nz * radius, u, v,
                            nx, 0F, nz, time, shell==0 ? 0.5F : 1F, effCharge, beamAlpha);
                }
        }
        pose.m_85849_();
    }

    private static void vertex(VertexConsumer consumer, PoseStack pose, float x, float y, float z,
                               float u, float v, float nx, float ny, float nz, float time,
                               float layer, float charge, float alpha) {
        // The colour channels carry shader inputs rather than a colour: time / 16, layer, charge
        // and alpha.
        consumer.m_252986_(pose.m_85850_().m_252922_(), x, y, z)
                .m_85950_(time/16F, layer, charge, alpha).m_7421_(u, v)
                .m_86008_(0).m_85969_(15728880)
                .m_252939_(pose.m_85850_().m_252943_(), nx, ny, nz).m_5752_();
    }
}
