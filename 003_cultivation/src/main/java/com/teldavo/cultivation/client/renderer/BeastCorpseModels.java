/*
 * Draws a dead beast's body. It picks the baked model for the corpse's lineage and sex, poses it
 * at a fixed point of a death animation and renders it with the corpse's yaw and scale. The fox
 * and weasel models use their own pose calls. Other lineages sample a keyframe clip chosen by
 * deathClip. Models are baked once in the constructor and shared by every corpse drawn through
 * this instance.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.BeastFormModels;
import com.teldavo.cultivation.client.model.HuangshulangModel;
import com.teldavo.cultivation.client.model.JiaorenFemaleDeathAnimations;
import com.teldavo.cultivation.client.model.JiaorenMaleDeathAnimations;
import com.teldavo.cultivation.client.model.JinyuXuanhuangDeathAnimations;
import com.teldavo.cultivation.client.model.QingxiaoYulinDeathAnimations;
import com.teldavo.cultivation.client.model.ShuangyaXuelangDeathAnimations;
import com.teldavo.cultivation.client.model.TaibeiLingheDeathAnimations;
import com.teldavo.cultivation.client.model.XuanGuiAnimations;
import com.teldavo.cultivation.client.model.XuantingSuanniCombatAnimations;
import com.teldavo.cultivation.client.model.XuanyuanLongguiDeathAnimations;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuFormModel;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.entity.npc.BeastCorpseAppearance;

import java.util.Map;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Vector3f;

final class BeastCorpseModels {
    private final Map<BeastLineage, BeastFormModels.BeastFormModel> models;
    private final Map<BeastLineage, BeastFormModels.BeastFormModel> femaleModels;
    /**
     * Reused by each keyframe call so that no new vector is created per render.
     */
    private final Vector3f animationScratch = new Vector3f();

    BeastCorpseModels(EntityModelSet modelSet) {
        this.models = BeastFormModels.bake(modelSet);
        this.femaleModels = BeastFormModels.bakeFemaleVariants(modelSet);
    }

    void render(BeastCorpseAppearance appearance, float yaw, PoseStack pose,
                MultiBufferSource buffers, int light) {
        BeastFormModels.BeastFormModel model = BeastFormModels.pick(
                models, femaleModels, appearance.lineage(), appearance.male());
        // A lineage or sex with no baked model draws nothing.
        if (model == null) return;
        if (model.model() instanceof QingqiuFormModel fox) {
            QingqiuRig rig = fox.select(appearance.tails());
            // The fox rig is chosen by tail count and posed with the death clip's f_232255_ value
            // times 20 and the corpse's tailMask. The result is a still pose that does not depend
            // on any clock.
            rig.pose("death", rig.clip("death").f_232255_() * 20f, appearance.tailMask());
        } else if (model.model() instanceof HuangshulangModel weasel) {
            // These are fixed arguments, so the weasel corpse holds one unchanging pose.
            weasel.pose("death", 52f, 511);
        } else {
            var death = deathClip(appearance);
            // Every part reached from m_142109_ gets m_233569_ before the keyframes are applied,
            // because the same baked model is reused for every corpse of its lineage.
            model.model().m_142109_().m_171331_().forEach(ModelPart::m_233569_);
            KeyframeAnimations.m_232319_(model.model(), death,
                    (long)Math.ceil(death.f_232255_() * 1000f), 1f, animationScratch);
        }

        pose.m_85836_();
        // The model is rotated by 180 minus yaw about the axis from Axis.f_252436_, with x and y
        // scale negated. The transform is bracketed by m_85836_ and m_85849_.
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - yaw));
        pose.m_85841_(-appearance.scale(), -appearance.scale(), appearance.scale());
        pose.m_85837_(0, -1.501, 0);
        model.renderToBuffer(pose, buffers.m_6299_(model.model().m_103119_(model.texture())),
                light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        pose.m_85849_();
    }

    /**
     * HUANGSHULANG and QINGQIU_FOX throw here, so render must handle them in the instanceof
     * branches above.
     */
    private static AnimationDefinition deathClip(
            BeastCorpseAppearance appearance) {
        return switch (appearance.lineage()) {
            case TAI_BEI -> TaibeiLingheDeathAnimations.DEATH;
            case SHUANG_YA -> ShuangyaXuelangDeathAnimations.DEATH;
            case XUAN_WU -> XuanGuiAnimations.DEATH;
            case XUAN_TING -> XuantingSuanniCombatAnimations.DEATH;
            case JIN_YU -> JinyuXuanhuangDeathAnimations.DEATH;
            case XUAN_YUAN -> XuanyuanLongguiDeathAnimations.DEATH;
            // JIAO_REN is the only lineage whose death clip depends on sex.
            case JIAO_REN -> appearance.male()
                    ? JiaorenMaleDeathAnimations.DEATH : JiaorenFemaleDeathAnimations.DEATH;
            case QINGXIAO_YULIN -> QingxiaoYulinDeathAnimations.DEATH;
            case HUANGSHULANG, QINGQIU_FOX ->
                    throw new IllegalArgumentException("Fox corpse uses its realm-specific rig");
        };
    }
}
