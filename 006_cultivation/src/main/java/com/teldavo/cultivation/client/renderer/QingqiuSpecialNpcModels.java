/*
 * Holds one baked rig and one pupil-glow layer for each of two Qingqiu NPC roles and draws an NPC
 * with them. reload must run first: until it does, the rigs are null and render draws nothing.
 * render picks an animation from the NPC's state and poses the rig. It then draws the body, then
 * the glowing pupils with their own light value, then any held item placed along the right-arm
 * bone chain.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.CompanionMeditationClient;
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

/** Dedicated rigs for the Qingqiu mistress and daughter NPCs. */
public final class QingqiuSpecialNpcModels {
    /**
     * Null until reload runs; any role other than MISTRESS uses the daughter set.
     */
    private static QingqiuRig mistress;
    private static QingqiuRig daughter;
    private static QingqiuPupilGlow mistressEyes;
    private static QingqiuPupilGlow daughterEyes;

    private QingqiuSpecialNpcModels() {
    }

    /**
     * Each glow layer is built from the rig baked just above it, so it must follow the bake.
     */
    public static void reload(EntityModelSet models) {
        mistress = QingqiuLayers.bake(models, "mistress");
        daughter = QingqiuLayers.bake(models, "daughter");
        mistressEyes = new QingqiuPupilGlow(mistress, "mistress");
        daughterEyes = new QingqiuPupilGlow(daughter, "daughter");
    }

    public static void render(WanderingCultivatorEntity npc, float partial, PoseStack pose,
                              MultiBufferSource buffers, int light) {
        QingqiuRig rig = npc.getQingqiuRole() == QingqiuRole.MISTRESS ? mistress : daughter;
        if (rig == null || npc.m_20145_()) return;
        // A positive companion-meditation blend counts as sleeping even when the NPC is off its
        // cushion.
        boolean sleeping = npc.isMeditatingOnCushion()
                || CompanionMeditationClient.blend(npc) > 0.0F;
        // Priority order: meditate, then cast, then airborne, then moving, then idle. Airborne
        // picks fall when vertical velocity is below -0.08, so -0.1 gives fall and -0.05 gives
        // hover. Ground movement above 0.05 picks run or walk.
        String animation = sleeping ? "meditate"
                : npc.isNpcCombatChanneling() || npc.m_6117_() ? "cast"
                : !npc.m_20096_() ? npc.m_20184_().f_82480_ < -0.08 ? "fall" : "hover"
                : npc.f_267362_.m_267711_(partial) > 0.05
                ? npc.m_20142_() ? "run" : "walk" : "idle";
        // Age plus partial tick gives a smooth animation time; the tail mask comes from the
        // per-NPC tail state.
        rig.pose(animation, npc.f_19797_ + partial, QingqiuTailClient.get(npc).mask());
        pose.m_85836_();
        // Only cushion meditation raises the body by 0.25; a companion-blend pose stays at ground
        // level.
        if (npc.isMeditatingOnCushion()) pose.m_85837_(0.0D, 0.25D, 0.0D);
        // The yaw interpolates the body rotation between its previous and current values and
        // subtracts it from 180.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F
                - Mth.m_14189_(partial, npc.f_20884_, npc.f_20883_)));
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        // This shift is applied after the X/Y flip, so it moves along the flipped axis.
        pose.m_85837_(0.0D, -1.5D, 0.0D);
        // A soul-state NPC uses the other render type and alpha 0.45; the eyes below use the same
        // alpha.
        rig.m_7695_(pose, buffers.m_6299_(npc.isNpcSoulState() ? RenderType.m_110473_(rig.texture())
                        : RenderType.m_110458_(rig.texture())), light,
                LivingEntityRenderer.m_115338_(npc, 0.0F), 1F, 1F, 1F,
                npc.isNpcSoulState() ? 0.45F : 1F);
        // The eyes take whichever is brighter, the component taken from the packed light or the
        // level value at the NPC's eye position.
        int effectiveLight = Math.max(LightTexture.m_109883_(light),
                npc.m_9236_().m_46803_(BlockPos.m_274446_(npc.m_146892_())));
        (npc.getQingqiuRole() == QingqiuRole.MISTRESS ? mistressEyes : daughterEyes)
                .render(pose, buffers, effectiveLight, npc.isNpcSoulState() ? 0.45F : 1F);
        // The item is drawn only when the hand is not empty and the NPC is neither sleeping nor a
        // soul.
        if (!npc.m_21205_().m_41619_() && !sleeping && !npc.isNpcSoulState()) {
            pose.m_85836_();
            // Moves the pose through each bone down to hand_r, so the item follows the posed arm.
            rig.transformPath(pose, "body", "chest", "upper_arm_r", "forearm_r", "hand_r");
            pose.m_252781_(Axis.f_252529_.m_252977_(-90F));
            pose.m_252781_(Axis.f_252436_.m_252977_(180F));
            pose.m_85837_(0D, 0.08D, -0.12D);
            if (npc.getQingqiuRole() == QingqiuRole.DAUGHTER) {
                // The daughter's item is scaled to 60% to suit the smaller rig.
                pose.m_85841_(0.6F, 0.6F, 0.6F);
            }
            Minecraft.m_91087_().m_91290_().m_234586_()
                    .m_269530_(npc, npc.m_21205_(),
                            ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false,
                            pose, buffers, light);
            pose.m_85849_();
        }
        pose.m_85849_();
    }
}
