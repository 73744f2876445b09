/*
 * Redraws each forearm of a Tianku-armored owner as one skin-textured cube, taking the texture and
 * slim flag from a player's skin or from a wandering cultivator's resolved appearance.
 * withoutLowerArms gives callers a copy of the outfit rig without the forearm meshes, so the
 * outfit's sleeve does not cover the redrawn arm. draw places each cube from the elbow to just
 * past the hand, using the rig's rest bone matrices. Layer sets up the pose and calls draw for
 * qualifying owners. The four cube shells are built once and picked by slim flag and skin side.
 */
package com.teldavo.cultivation.tianku;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.renderer.WanderingCultivatorRenderer;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * 按真实来源复用玩家皮肤或散修的确定式外观，隐藏原前臂衣袖，只重画一个前臂立方体。
 */
public final class TiankuSkinArms {
    private TiankuSkinArms() {
    }

    /**
     * Keyed by object identity rather than equals, so each distinct Rig instance gets its own
     * filtered copy; the shown code never removes entries.
     */
    private static final Map<MoyuanPose.Rig, MoyuanPose.Rig> CLOTHES = new IdentityHashMap<>();

    /**
     * Bones and clips are kept; every mesh for which TiankuRig.descendant reports forearm_l or
     * forearm_r is dropped. Later calls with the same rig return the cached copy.
     */
    public static MoyuanPose.Rig withoutLowerArms(MoyuanPose.Rig rig) {
        return CLOTHES.computeIfAbsent(rig, r -> new MoyuanPose.Rig(r.bones(), r.clips(),
                r.meshes().stream().filter(m -> !TiankuRig.descendant(m.bone(), "forearm_l")
                        && !TiankuRig.descendant(m.bone(), "forearm_r")).toList()));
    }

    /**
     * Builds a width×6×4 pixel box spanning y -5 to 1 on a 64×64 sheet; slim is 3 wide, so x runs
     * from -1.5 to 1.5. The side faces start 6 pixels below the texture origin, while the top and
     * bottom faces use the origin itself.
     */
    private static ModelPart arm(boolean slim, boolean left) {
        int width = slim ? 3 : 4, u = left ? 32 : 40, v = left ? 48 : 16;
        var sides = new ModelPart.Cube(u, v + 6, -width / 2.0F, -5, -2, width, 6, 4, 0, 0, 0, false, 64, 64,
                java.util.EnumSet.of(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST));
        var caps = new ModelPart.Cube(u, v, -width / 2.0F, -5, -2, width, 6, 4, 0, 0, 0, false, 64, 64,
                java.util.EnumSet.of(Direction.UP, Direction.DOWN));
        return new ModelPart(List.of(sides, caps), Map.of());
    }

    // 垂直放置但未经世界变换的四份外壳，按 slim/mirrored 选择，避免每只手每帧新建模型层。
    private static final ModelPart[] ARMS = {arm(false, false), arm(false, true), arm(true, false), arm(true, true)};

    /** 只有玩家皮肤或散修外观才套用；首领不套用。 */
    public static boolean usesSkin(LivingEntity owner) {
        return !(owner instanceof TiankuEntity t && t.leader())
                && (owner instanceof AbstractClientPlayer
                        || owner instanceof WanderingCultivatorEntity);
    }

    /**
     * rest is indexed by TiankuRig.bone ids, so the rig must have arm, forearm and hand bones on
     * both sides. An alpha below 1 selects the first render type, and 1 selects the second.
     */
    public static void draw(LivingEntity owner, Matrix4f[] rest, boolean mirrored, PoseStack pose,
            MultiBufferSource buffers, int light, float alpha) {
        if (!usesSkin(owner)) return;
        boolean slim;
        ResourceLocation skin;
        if (owner instanceof AbstractClientPlayer p) {
            skin = p.m_108560_();
            // Only the model name "slim" selects the 3-pixel-wide shells.
            slim = p.m_108564_().equals("slim");
        } else {
            var view = WanderingCultivatorRenderer.resolveDharmaAppearance(
                    (WanderingCultivatorEntity) owner, Minecraft.m_91087_().m_91296_());
            skin = view.texture();
            slim = view.slim();
        }
        VertexConsumer out = buffers.m_6299_(alpha < 1.0F
                ? RenderType.m_110473_(skin) : RenderType.m_110458_(skin));
        for (boolean left : new boolean[] {false, true}) {
            String side = left ? "l" : "r";
            // rest 为 TiankuPlayerPose.outfitFrame 给出的骨骼矩阵，与衣装同源。
            Vector3f elbow = rest[TiankuRig.bone("forearm_" + side)].getTranslation(new Vector3f());
            Vector3f hand = rest[TiankuRig.bone("hand_" + side)].getTranslation(new Vector3f());
            Vector3f shoulder = rest[TiankuRig.bone("arm_" + side)].getTranslation(new Vector3f());
            // 把肘点朝肩部推进一小段伸入袖口，最多为上臂长度的 30%。
            Vector3f toShoulder = new Vector3f(shoulder).sub(elbow);
            float shoulderDist = toShoulder.length();
            // Worked example: a shoulder distance of 0.2 moves the elbow min(0.08, 0.06) = 0.06
            // toward the shoulder, while 0.5 hits the 0.08 cap. The guard avoids dividing by a
            // near-zero distance.
            if (shoulderDist > 1.0e-3F) elbow.add(toShoulder.mul(Math.min(0.08F, shoulderDist * 0.30F) / shoulderDist));
            Vector3f axis = new Vector3f(hand).sub(elbow);
            float len = axis.length();
            // Skips a side whose hand and shifted elbow coincide, because the axis would have no
            // direction.
            if (len < 1.0e-3F) continue;
            axis.div(len);
            float armLength = len + 0.025F;
            // Model cubes are drawn in 1/16-block units, so y from -5 to 1 becomes -5/6 to 1/6 of
            // armLength after the scale below. From this origin, the cube then runs from the elbow
            // (hand minus len) to 0.025 past the hand.
            Vector3f origin = new Vector3f(hand).fma(0.025F - armLength / 6.0F, axis);
            // When mirrored, the right side samples the left-arm texture and the left side samples
            // the right-arm texture.
            boolean skinLeft = left ^ mirrored;
            pose.m_85836_();
            pose.m_252880_(origin.x, origin.y, origin.z);
            pose.m_252781_(new Quaternionf().rotationTo(new Vector3f(0, 1, 0), axis));
            // The y scale stretches the 6-pixel (0.375-block) height to armLength, and 0.62 thins
            // the cross-section.
            pose.m_85841_(0.62F, armLength / 0.375F, 0.62F);
            // The index follows the ARMS order: slim adds 2 and the left skin adds 1.
            ARMS[(slim ? 2 : 0) + (skinLeft ? 1 : 0)].m_104306_(pose, out, light,
                    OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
            pose.m_85849_();
        }
    }

    /** 在穿戴天窟胸甲且套用皮肤的实体上重画前臂。 */
    public static final class Layer<T extends LivingEntity, M extends EntityModel<T>>
            extends RenderLayer<T, M> {
        public Layer(RenderLayerParent<T, M> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T owner,
                float swing, float speed, float ticks, float age, float yaw,
                float pitch) {
            // Draws nothing when either of the two owner-state checks is true, when usesSkin
            // rejects the owner, or when the chest item is not a TiankuArmorItem.
            if (owner.m_20145_() || owner.m_5833_() || !usesSkin(owner)
                    || !(owner.m_6844_(EquipmentSlot.CHEST).m_41720_()
                    instanceof TiankuArmorItem)) return;
            pose.m_85836_();
            // This translation and the negative x/y scale undo the living-entity renderer's 1.501
            // offset and axis flip, so the rest matrices apply upright, scaled by appearanceScale.
            pose.m_85837_(0, 1.501, 0);
            float size = TiankuPlayerPose.appearanceScale(owner);
            pose.m_85841_(-size, -size, size);
            draw(owner, TiankuPlayerPose.outfitFrame(owner),
                    TiankuPlayerPose.mirrorsArms(owner), pose, buffers, light, 1.0F);
            pose.m_85849_();
        }
    }

}
