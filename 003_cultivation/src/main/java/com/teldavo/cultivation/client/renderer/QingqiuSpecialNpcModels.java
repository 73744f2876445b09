/*
 * Draws a wandering cultivator NPC with one of two baked Qingqiu rigs, chosen by its role. reload
 * bakes both rigs and their pupil-glow overlays into shared static fields, and it must run before
 * render can draw anything, since render returns early while the chosen rig is null. render picks
 * an animation clip from the NPC's state and poses the rig. It then draws body, eyes and held item
 * inside one outer m_85836_/m_85849_ pair, and uses another render type and alpha 0.45 while the
 * NPC is in soul state.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.QingqiuTailClient;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuLayers;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuPupilGlow;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;
import com.teldavo.cultivation.entity.npc.QingqiuRole;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;

/** Native Mistress/Daughter visible-body pipeline for wandering NPC entities. */
public final class QingqiuSpecialNpcModels {

    /**
     * Written only by reload, which replaces both rigs and both eye overlays together; each
     * overlay is built against the rig baked in the same call.
     */
    private static QingqiuRig mistress;
    private static QingqiuRig daughter;
    private static QingqiuPupilGlow mistressEyes;
    private static QingqiuPupilGlow daughterEyes;

    private QingqiuSpecialNpcModels() {
    }

    public static void reload(EntityModelSet models) {
        mistress = QingqiuLayers.bake(models, "mistress");
        daughter = QingqiuLayers.bake(models, "daughter");
        mistressEyes = new QingqiuPupilGlow(mistress, "mistress");
        daughterEyes = new QingqiuPupilGlow(daughter, "daughter");
    }

    public static void render(WanderingCultivatorEntity npc, float partialTick, PoseStack poseStack,
                              MultiBufferSource buffer, int packedLight) {
        // Any role other than MISTRESS uses the daughter rig, and the eye overlay picked below
        // follows the same test.
        QingqiuRig rig = npc.getQingqiuRole() == QingqiuRole.MISTRESS ? mistress : daughter;
        if (rig == null || npc.m_20145_()) return;
        // First match wins: meditating, then casting, then airborne (fall once the f_82480_
        // component of m_20184_ drops below -0.08, else hover), then moving (walk, or run when
        // m_20142_ holds, once the limb value passes 0.05), else idle. A meditating NPC that is
        // also casting still plays meditate.
        String clip = npc.isMeditatingOnCushion() ? "meditate"
                : npc.isNpcCombatChanneling() || npc.m_6117_() ? "cast"
                : !npc.m_20096_() ? npc.m_20184_().f_82480_ < -0.08D ? "fall" : "hover"
                : npc.f_267362_.m_267711_(partialTick) > 0.05D ? npc.m_20142_() ? "run" : "walk" : "idle";
        rig.pose(clip, npc.f_19797_ + partialTick, QingqiuTailClient.get(npc).mask());
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - Mth.m_14189_(partialTick, npc.f_20884_, npc.f_20883_)));
        poseStack.m_85841_(-1F, -1F, 1F);
        poseStack.m_85837_(0D, -1.5D, 0D);
        var consumer = buffer.m_6299_(npc.isNpcSoulState() ? RenderType.m_110473_(rig.texture()) : RenderType.m_110458_(rig.texture()));
        rig.m_7695_(poseStack, consumer, packedLight, LivingEntityRenderer.m_115338_(npc, 0F), 1F, 1F, 1F,
                npc.isNpcSoulState() ? 0.45F : 1F);
        // Taking the larger of the two light values keeps the pupils at least as bright as the
        // value derived from packedLight, and brighter where the level reports more at the eye
        // position.
        int eyeLight = Math.max(LightTexture.m_109883_(packedLight), npc.m_9236_().m_46803_(BlockPos.m_274446_(npc.m_146892_())));
        (npc.getQingqiuRole() == QingqiuRole.MISTRESS ? mistressEyes : daughterEyes)
                .render(poseStack, buffer, eyeLight, npc.isNpcSoulState() ? 0.45F : 1F);
        // The held item gets its own nested m_85836_/m_85849_ pair, so the hand-path transform
        // does not carry into the outer pose closed at the end.
        if (!npc.m_21205_().m_41619_() && !npc.isMeditatingOnCushion() && !npc.isNpcSoulState()) {
            poseStack.m_85836_();
            // Walks the same bone chain as the posed arm so the item follows the right hand in the
            // current clip; the daughter rig also shrinks the item to 0.6.
            rig.transformPath(poseStack, "body", "chest", "upper_arm_r", "forearm_r", "hand_r");
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            poseStack.m_85837_(0D, 0.08D, -0.12D);
            if (npc.getQingqiuRole() == QingqiuRole.DAUGHTER) poseStack.m_85841_(0.6F, 0.6F, 0.6F);
            Minecraft.m_91087_().m_91290_().m_234586_().m_269530_(npc, npc.m_21205_(),
                    ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false, poseStack, buffer, packedLight);
            poseStack.m_85849_();
        }
        poseStack.m_85849_();
    }
}
