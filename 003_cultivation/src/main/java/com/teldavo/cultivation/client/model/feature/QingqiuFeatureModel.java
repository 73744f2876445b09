/*
 * Holds nine baked rigs, player_1 through player_9, and each frame picks the one matching the
 * entity's tail count. setup must run first, since headParts, bodyParts and texture all read from
 * the rig it chose (rigs[0] before any setup).
 */
package com.teldavo.cultivation.client.model.feature;

import com.teldavo.cultivation.client.QingqiuTailClient;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuLayers;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * 青丘形象模型：按尾数选用 {@code player_1}…{@code player_9} 九份烘焙好的 rig。
 */
public final class QingqiuFeatureModel implements BloodlineFeatureModel {

    private final QingqiuRig[] rigs = new QingqiuRig[9];
    private QingqiuRig active;

    public QingqiuFeatureModel(EntityModelSet models) {
        for (int i = 0; i < 9; i++) {
            rigs[i] = QingqiuLayers.bake(models, "player_" + (i + 1));
        }
        active = rigs[0];
    }

    /**
     * 进帧姿态：按尾数选 rig → 摆 idle 姿态 → 头、身零件下移 24。
     */
    @Override
    public void setup(LivingEntity ctx, float ageInTicks) {
        QingqiuTailClient.Snapshot snap = QingqiuTailClient.get(ctx);
        // tails is a 1-based index: 3 tails selects rigs[2], baked from player_3. A count outside
        // 1..9 throws ArrayIndexOutOfBoundsException.
        active = rigs[snap.tails() - 1];
        active.pose("idle", ageInTicks, snap.mask());
        // The 24 is added after pose(...), on the rig just chosen, so it applies to this frame's
        // parts.
        headParts().f_104201_ += 24f;
        bodyParts().f_104201_ += 24f;
    }

    @Override
    public ModelPart headParts() {
        return active.part("player_head");
    }

    @Override
    public ModelPart bodyParts() {
        return active.part("player_body");
    }

    @Override
    public ResourceLocation texture() {
        return active.texture();
    }
}
