/*
 * Draws skin-textured hands and a neck tube on a humanoid whose chest slot holds a
 * MoyuanArmorItem. The hand meshes are built once, when the class initialises, by cutting the
 * MoyuanPose body rig down to hands and thumbs and rewriting their UVs onto a 64-pixel skin
 * layout. Each render fetches the outfit frame matrices from MoyuanPlayerPose and draws those
 * meshes with the entity's texture. It then adds four neck quads between the matrices at indices 2
 * and 4 of that frame.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.model.MoyuanMesh;
import com.teldavo.cultivation.client.model.MoyuanPlayerPose;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;
import com.teldavo.cultivation.item.armor.MoyuanArmorItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Draws the outfit's hands and neck with the wearer's skin when a Moyuan chest piece is worn. */
public final class MoyuanSkinHandsLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private static final MoyuanPose.Rig HANDS = hands();

    public MoyuanSkinHandsLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    private static MoyuanPose.Rig hands() {
        MoyuanPose.Rig rig = MoyuanPose.body();
        List<MoyuanPose.Mesh> meshes = new ArrayList<>();
        for (MoyuanPose.Mesh mesh : rig.meshes()) {
            String n = mesh.name();
            // Only hand_l, hand_r and meshes named thumb_* are kept; every other mesh in the rig
            // is dropped.
            boolean isHand = n.equals("hand_l") || n.equals("hand_r") || n.startsWith("thumb_");
            if (!isHand) continue;
            // Remap the hand faces onto the arm area of the player skin layout.
            boolean left = n.endsWith("_l");
            // In texture pixels, the left side starts at (32,60) and the right at (40,28).
            int u = left ? 32 : 40, v = left ? 60 : 28;
            List<MoyuanPose.Vertex> v2 = new ArrayList<>();
            // There is one origin per group of four vertices, so a mesh must list its vertices as
            // quads in this face order, at most 24 of them.
            int[][] faces = {{u, v}, {u + 8, v}, {u + 4, v - 12}, {u + 8, v - 12}, {u + 12, v}, {u + 4, v}};
            for (int vi = 0; vi < mesh.vertices().size(); vi++) {
                MoyuanPose.Vertex q = mesh.vertices().get(vi);
                // lane is the corner within a quad: lanes 1 and 2 add 4 to u, and lanes 0 and 1
                // add 4 to v, so each face covers a 4x4 pixel square. For example, left vertex 5
                // (face 1, lane 1) gets u = 44/64 and v = 64/64.
                int lane = vi % 4, face = vi / 4;
                v2.add(new MoyuanPose.Vertex(q.x(), q.y(), q.z(),
                        (faces[face][0] + (lane == 1 || lane == 2 ? 4 : 0)) / 64F,
                        (faces[face][1] + (lane < 2 ? 4 : 0)) / 64F,
                        q.nx(), q.ny(), q.nz()));
            }
            meshes.add(new MoyuanPose.Mesh(mesh.bone(), mesh.name(), List.copyOf(v2)));
        }
        // Bones and clips come from the full rig, so the kept meshes' bone references still match
        // frames computed for the whole body.
        return new MoyuanPose.Rig(rig.bones(), rig.clips(), List.copyOf(meshes));
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T player,
                        float limb, float amount, float partial, float age, float yaw, float pitch) {
        // The layer returns before touching the pose when either check holds or the chest item is
        // not a MoyuanArmorItem.
        if (player.m_20145_() || player.m_5833_() || !(player.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof MoyuanArmorItem)) return;
        pose.m_85836_();
        // The translate and the flip of X and Y apply to both the hands and the neck, so both
        // share one space.
        pose.m_85837_(0, 1.501, 0);
        pose.m_85841_(-1, -1, 1);
        Matrix4f[] frame = MoyuanPlayerPose.outfitFrame(player, m_117386_());
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(m_117347_(player)));
        MoyuanMesh.draw(HANDS, frame, pose, out, light, OverlayTexture.f_118083_, 1.0F);
        // A small square tube from the collar up to the head bone, textured from the skin.
        neck(frame, player instanceof AbstractClientPlayer, pose, out, light);
        pose.m_85849_();
    }

    /**
     * Builds a square tube of half-width 3/32 around the local Y axis. The top ring sits 0.025
     * below COLLAR_TOP in the frame[2] space, and the bottom ring at the frame[4] origin. The tube
     * therefore stretches and bends as those two matrices move, and frame must hold at least five
     * entries.
     */
    public static void neck(Matrix4f[] frame, boolean playerSkin, PoseStack pose, VertexConsumer out, int light) {
        float r = 3.0F / 32.0F;
        float[][] ring = {{-r, -r}, {r, -r}, {r, r}, {-r, r}};
        Vector3f[] top = new Vector3f[4], bot = new Vector3f[4];
        for (int i = 0; i < 4; i++) {
            top[i] = frame[2].transformPosition(new Vector3f(ring[i][0], MoyuanPlayerPose.COLLAR_TOP - 0.025F, ring[i][1]));
            bot[i] = frame[4].transformPosition(new Vector3f(ring[i][0], 0, ring[i][1]));
        }
        // The UV origin is (44,29) for player skins and (19,4) otherwise. Since w is 4/128, every
        // side samples the same 2x2-pixel patch of a 64-pixel texture.
        float u = (playerSkin ? 44 : 19) / 64.0F, v = (playerSkin ? 29 : 4) / 64.0F;
        float w = 4 / 128.0F;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            // Corners run top[i], top[j], bot[j], bot[i]; this winding fixes both the facing of
            // each quad and the sign of its normal.
            Vector3f[] q = {top[i], top[j], bot[j], bot[i]};
            // The normal is the cross product of two quad edges, recomputed per side so lighting
            // follows the matrices' current orientation.
            Vector3f normal = new Vector3f(q[1]).sub(q[0]).cross(new Vector3f(q[2]).sub(q[0])).normalize();
            float[] du = {0, w, w, 0}, dv = {w, w, 0, 0};
            for (int k = 0; k < 4; k++) {
                Vector3f p = q[k];
                // Each corner is written in white, with the OverlayTexture.f_118083_ overlay and
                // the given light. Its position goes through the pose's first matrix and its
                // normal through the second.
                out.m_252986_(pose.m_85850_().m_252922_(), p.x, p.y, p.z)
                        .m_85950_(1, 1, 1, 1).m_7421_(u + du[k], v + dv[k])
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                        .m_252939_(pose.m_85850_().m_252943_(), normal.x, normal.y, normal.z).m_5752_();
            }
        }
    }
}
