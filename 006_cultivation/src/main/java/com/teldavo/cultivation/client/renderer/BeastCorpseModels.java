/*
 * Draws beast corpses frozen at the end of their death animation. The constructor bakes the male
 * and female model maps once; render then takes one of two paths. The QINGLONG lineage uses a
 * dragon renderer created on first use and held at its death action; every other lineage picks a
 * baked model, poses it at its final death frame by model type, then flips and scales it into
 * place and draws it. deathClip supplies keyframe clips for the models that have no pose method of
 * their own.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.dragonplayer.DragonPlayerRenderer;
import com.teldavo.cultivation.client.model.BaishePlayerModel;
import com.teldavo.cultivation.client.model.BeastFormModels;
import com.teldavo.cultivation.client.model.HuangshulangModel;
import com.teldavo.cultivation.client.model.JiaorenFemaleDeathAnimations;
import com.teldavo.cultivation.client.model.JiaorenMaleDeathAnimations;
import com.teldavo.cultivation.client.model.JinyuXuanhuangDeathAnimations;
import com.teldavo.cultivation.client.model.QingxiaoYulinDeathAnimations;
import com.teldavo.cultivation.client.model.ShuangyaXuelangDeathAnimations;
import com.teldavo.cultivation.client.model.TaibeiLingheDeathAnimations;
import com.teldavo.cultivation.client.model.TaotieGreatWallAnimations;
import com.teldavo.cultivation.client.model.TaotieQueenAnimations;
import com.teldavo.cultivation.client.model.XuanGuiAnimations;
import com.teldavo.cultivation.client.model.XuantingSuanniCombatAnimations;
import com.teldavo.cultivation.client.model.XuanyuanLongguiDeathAnimations;
import com.teldavo.cultivation.client.model.jiangshi.JiangshiModel;
import com.teldavo.cultivation.client.model.maoyao.LingyuMaoyaoModel;
import com.teldavo.cultivation.client.model.mowu.MowuModel;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuFormModel;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;
import com.teldavo.cultivation.client.model.shiyuan.ShiyuanModel;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.ShiyuanPose;
import com.teldavo.cultivation.dragonplayer.DragonControl;
import com.teldavo.cultivation.entity.npc.BeastCorpseAppearance;
import com.teldavo.cultivation.qinglong.QinglongPose;

import java.util.Map;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Vector3f;

final class BeastCorpseModels {
    private final Map<BeastLineage,BeastFormModels.BeastFormModel> models;
    private final Map<BeastLineage,BeastFormModels.BeastFormModel> femaleModels;
    /**
     * Created on the first QINGLONG corpse and reused for every one after it, so all dragon
     * corpses share one posed state.
     */
    private DragonPlayerRenderer dragonCorpse;
    /**
     * Reused as the work vector for each keyframe sampling call rather than allocating a new one
     * per corpse.
     */
    private final Vector3f animationScratch=new Vector3f();

    BeastCorpseModels(EntityModelSet modelSet){
        models=BeastFormModels.bake(modelSet);
        femaleModels=BeastFormModels.bakeFemaleVariants(modelSet);
    }

    void render(BeastCorpseAppearance appearance, float yaw,PoseStack pose,
                MultiBufferSource buffers,int light){
        if(appearance.lineage()==BeastLineage.QINGLONG){
            if(dragonCorpse==null){
                // The state starts at the origin facing PI on the ground, with the death action
                // set to 3.5 before a single update fixes the pose.
                DragonControl state=new DragonControl(1.0);
                state.reset(new double[3], Math.PI, "ground");
                state.action="death";
                state.actionTime=3.5;
                dragonCorpse=new DragonPlayerRenderer(QinglongPose.asset());
                dragonCorpse.update(state,0L);
            }
            pose.m_85836_();
            // Only the yaw and the appearance scale are applied here; the dragon renderer is drawn
            // at offset zero.
            pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
            pose.m_85841_(appearance.scale(),appearance.scale(),appearance.scale());
            dragonCorpse.render(pose,buffers,0,0,0,1f,light);
            pose.m_85849_();
            return;
        }
        var baked=BeastFormModels.pick(models,femaleModels,appearance.lineage(),appearance.male());
        // A lineage with no baked model for the requested sex draws nothing.
        if(baked==null) return;
        if(baked.model() instanceof QingqiuFormModel fox){
            QingqiuRig rig=fox.select(appearance.tails());
            // Fox rigs are chosen by tail count and posed at the clip length in seconds times 20,
            // so a 2.5 second clip is sampled at 50, with the tail mask deciding which tails show.
            rig.pose("death",rig.clip("death").f_232255_()*20f,appearance.tailMask());
        }else if(baked.model() instanceof ShiyuanModel abyss){
            abyss.selectStage(appearance.growthStage());
            // The growth stage must be selected before the pose is applied, since the stage picks
            // which rig the pose lands on.
            abyss.apply(new ShiyuanPose("death",120f));
        }else if(baked.model() instanceof LingyuMaoyaoModel cat){
            cat.pose("death",32f,511);
        }else if(baked.model() instanceof JiangshiModel undead){
            undead.pose("death",undead.clip("death").f_232255_()*20f,511);
        }else if(baked.model() instanceof MowuModel monster){
            monster.pose("death",monster.clip("death").f_232255_()*20f,511);
        }else if(baked.model() instanceof BaishePlayerModel baishe){
            baishe.poseDeath();
        }else if(baked.model() instanceof HuangshulangModel weasel){
            weasel.pose("death",52f,511);
        }else{
            // Only reached for models none of the branches above handles; deathClip throws for the
            // lineages those branches cover.
            AnimationDefinition death=deathClip(appearance);
            // Each part is passed through m_233569_ first so the clip is applied from the reset
            // pose rather than on top of the previous render's pose.
            baked.model().m_142109_().m_171331_().forEach(ModelPart::m_233569_);
            // Samples at the clip length in milliseconds, rounded up, so a 2.4 second clip is read
            // at 2400 and holds its last frame.
            KeyframeAnimations.m_232319_(baked.model(),death,
                    (long)Math.ceil(death.f_232255_()*1000f),1f,animationScratch);
        }
        pose.m_85836_();
        // Turns by 180 minus yaw; the negative x and y scale then flips the model upright, and the
        // -1.501 shift, applied after scaling, sets it onto the ground.
        pose.m_252781_(Axis.f_252436_.m_252977_(180f-yaw));
        pose.m_85841_(-appearance.scale(),-appearance.scale(),appearance.scale());
        pose.m_85837_(0,-1.501,0);
        // The render type comes from the model itself for the baked texture, drawn with no overlay
        // and full white colour.
        baked.renderToBuffer(pose,buffers.m_6299_(baked.model().m_103119_(baked.texture())),
                light,OverlayTexture.f_118083_,1f,1f,1f,1f);
        pose.m_85849_();
    }

    /**
     * Maps each lineage that uses a keyframe death clip to that clip; Jiaoren picks its clip by
     * sex.
     */
    private static AnimationDefinition deathClip(BeastCorpseAppearance appearance){
        return switch(appearance.lineage()){
            case TAI_BEI -> TaibeiLingheDeathAnimations.DEATH;
            case SHUANG_YA -> ShuangyaXuelangDeathAnimations.DEATH;
            case XUAN_WU -> XuanGuiAnimations.DEATH;
            case XUAN_TING -> XuantingSuanniCombatAnimations.DEATH;
            case JIN_YU -> JinyuXuanhuangDeathAnimations.DEATH;
            case XUAN_YUAN -> XuanyuanLongguiDeathAnimations.DEATH;
            case JIAO_REN -> appearance.male()?JiaorenMaleDeathAnimations.DEATH:JiaorenFemaleDeathAnimations.DEATH;
            case QINGXIAO_YULIN -> QingxiaoYulinDeathAnimations.DEATH;
            case TAOTIE -> TaotieGreatWallAnimations.DEATH;
            case TAOTIE_KING -> TaotieQueenAnimations.DEATH;
            // These lineages are posed by their own models in render, so reaching this switch for
            // them is treated as an error.
            case BAISHE, QINGLONG -> throw new IllegalArgumentException("Corpse uses its authored native clip");
            case QINGQIU_FOX, SHIYUAN_GUYAN, MAOYAO, HUANGSHULANG,
                 JIANGSHI_ZI, JIANGSHI_BAI, JIANGSHI_LV, JIANGSHI_MAO,
                 JIANGSHI_FEI, JIANGSHI_YOU, JIANGSHI_FU, JIANGSHI_BU,
                 MOWU_NIE_NANG_RUSHOU, MOWU_JIE_LIEZHUA,
                 MOWU_YANYI_LIAOMO, MOWU_FUE_JITAI, MOWU_SHIXUE_HUANCHONG,
                 MOWU_YUANHAI_JUMO, MOWU_XUGUAN_YANMU, MOWU_MINGZHONG_FUHAI,
                 MOWU_LIEJI_FUYUE, MOWU_CHUILU_CHAOYAN ->
                    throw new IllegalArgumentException("Fox corpse uses its realm-specific rig");
        };
    }
}
