/*
 * Builds lookup tables that map each beast lineage to a bundle of model, animation setup callback,
 * texture and render scale, and picks one bundle for drawing. bake fills the default table from
 * layers baked out of the given EntityModelSet, and bakeFemaleVariants fills a smaller table of
 * alternates. pick tries the alternate table when male is false and otherwise falls back to the
 * default table through of. Both tables are EnumMaps keyed by lineage, so a later put for the same
 * lineage replaces an earlier one. A null map, a null lineage or a missing entry gives null rather
 * than an exception.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.model.jiangshi.JiangshiModel;
import com.teldavo.cultivation.client.model.maoyao.LingyuMaoyaoModel;
import com.teldavo.cultivation.client.model.mowu.MowuModel;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuFormModel;
import com.teldavo.cultivation.client.model.shiyuan.ShiyuanModel;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.JiangshiRules;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.race.BeastFormRenderRules;
import com.teldavo.cultivation.entity.BeastAnimationSource;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** 各兽形血脉所用模型集合，以 BeastLineage 为键。 */
public final class BeastFormModels {
    /**
     * One drawable beast form: the model instance, a callback that poses that same instance, the
     * texture captured at bake time and a scale factor.
     */
    public record BeastFormModel(HierarchicalModel<?> model, BeastFormModel.SetupAnim setup, ResourceLocation texture,
                                 float scale) {
        public ResourceLocation texture() {
            // For the fox model the texture is asked from the model on every call instead of
            // returning the value captured at bake; every other model returns the stored
            // component.
            return model instanceof QingqiuFormModel fox ? fox.texture() : texture;
        }

        public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light,
                                   int overlay, float red, float green, float blue,
                                   float alpha) {
            // Forwards every argument unchanged to the wrapped model, so the scale component is
            // not applied here.
            model.m_7695_(pose, consumer, light, overlay, red, green, blue, alpha);
        }

        /**
         * Matches the setupAnimFrom(source, limb, amount, age, yaw, pitch) shape of the models, so
         * each entry can hold a method reference bound to its own model instance.
         */
        @FunctionalInterface
        public interface SetupAnim {
            void apply(BeastAnimationSource entity, float limbSwing, float limbSwingAmount,
                       float ageInTicks, float netHeadYaw, float headPitch);
        }
    }

    private BeastFormModels() {
    }

    /**
     * Each entry pairs a model with a setup reference bound to that same object, so calling setup
     * poses exactly the model that renderToBuffer then draws. Most scales come from
     * BeastFormRenderRules, while the fox, cat, weasel and jiangshi entries use a fixed 1.0.
     */
    public static Map<BeastLineage, BeastFormModel> bake(EntityModelSet models) {
        Map<BeastLineage, BeastFormModel> baked = new EnumMap<>(BeastLineage.class);
        BaishePlayerModel baishe = new BaishePlayerModel(
                models.m_171103_(BaishePlayerModel.LAYER));
        baked.put(BeastLineage.BAISHE, new BeastFormModel(baishe, baishe::setupAnimFrom,
                BaishePlayerModel.TEXTURE, BeastFormRenderRules.renderScale(BeastLineage.BAISHE)));
        // The king is built from its own layer with the extra true flag and its own texture, kept
        // as a separate entry from the plain taotie below.
        TaotieModel king = new TaotieModel(models.m_171103_(TaotieModel.KING_LAYER), true);
        baked.put(BeastLineage.TAOTIE_KING, new BeastFormModel(king, king::setupAnimFrom,
                TaotieModel.KING_TEXTURE, BeastFormRenderRules.renderScale(BeastLineage.TAOTIE_KING)));
        TaotieModel taotie = new TaotieModel(models.m_171103_(TaotieModel.LAYER));
        baked.put(BeastLineage.TAOTIE, new BeastFormModel(taotie, taotie::setupAnimFrom,
                TaotieModel.TEXTURE, BeastFormRenderRules.renderScale(BeastLineage.TAOTIE)));

        TaibeiLingheModel taibei = new TaibeiLingheModel(
                models.m_171103_(TaibeiLingheModel.LAYER_LOCATION));
        baked.put(BeastLineage.TAI_BEI, new BeastFormModel(taibei, taibei::setupAnimFrom,
                TaibeiLingheModel.TEXTURE, BeastFormRenderRules.renderScale(BeastLineage.TAI_BEI)));

        ShuangyaXuelangModel xuelang = new ShuangyaXuelangModel(
                models.m_171103_(ShuangyaXuelangModel.LAYER_LOCATION));
        baked.put(BeastLineage.SHUANG_YA, new BeastFormModel(xuelang, xuelang::setupAnimFrom,
                ShuangyaXuelangModel.TEXTURE, BeastFormRenderRules.renderScale(BeastLineage.SHUANG_YA)));

        XuantingSuanniModel suanni = new XuantingSuanniModel(
                models.m_171103_(XuantingSuanniModel.LAYER_LOCATION));
        baked.put(BeastLineage.XUAN_TING, new BeastFormModel(suanni, suanni::setupAnimFrom,
                XuantingSuanniModel.TEXTURE, BeastFormRenderRules.renderScale(BeastLineage.XUAN_TING)));

        XuanGuiModel xuangui = new XuanGuiModel(
                models.m_171103_(XuanGuiModel.LAYER_LOCATION));
        baked.put(BeastLineage.XUAN_WU, new BeastFormModel(xuangui, xuangui::setupAnimFrom,
                XuanGuiModel.TEXTURE, BeastFormRenderRules.renderScale(BeastLineage.XUAN_WU)));

        JinyuXuanhuangModel xuanhuang = new JinyuXuanhuangModel(
                models.m_171103_(JinyuXuanhuangModel.LAYER_LOCATION));
        baked.put(BeastLineage.JIN_YU, new BeastFormModel(xuanhuang, xuanhuang::setupAnimFrom,
                JinyuXuanhuangModel.TEXTURE, BeastFormRenderRules.renderScale(BeastLineage.JIN_YU)));

        XuanyuanLongguiModel longgui = new XuanyuanLongguiModel(
                models.m_171103_(XuanyuanLongguiModel.LAYER_LOCATION));
        baked.put(BeastLineage.XUAN_YUAN, new BeastFormModel(longgui, longgui::setupAnimFrom,
                XuanyuanLongguiModel.TEXTURE, BeastFormRenderRules.renderScale(BeastLineage.XUAN_YUAN)));

        JiaorenMaleModel jiaorenMale = new JiaorenMaleModel(
                models.m_171103_(JiaorenMaleModel.LAYER_LOCATION));
        baked.put(BeastLineage.JIAO_REN, new BeastFormModel(jiaorenMale, jiaorenMale::setupAnimFrom,
                JiaorenMaleModel.TEXTURE, BeastFormRenderRules.renderScale(BeastLineage.JIAO_REN)));

        QingxiaoYulinModel yulin = new QingxiaoYulinModel(
                models.m_171103_(QingxiaoYulinModel.LAYER_LOCATION));
        baked.put(BeastLineage.QINGXIAO_YULIN, new BeastFormModel(yulin, yulin::setupAnimFrom,
                QingxiaoYulinModel.TEXTURE, BeastFormRenderRules.renderScale(BeastLineage.QINGXIAO_YULIN)));
        // QingqiuFormModel receives the whole model set rather than one baked part; the texture
        // passed here is overridden by the record's texture accessor.
        QingqiuFormModel fox = new QingqiuFormModel(models);
        baked.put(BeastLineage.QINGQIU_FOX, new BeastFormModel(
                fox, fox::setupAnimFrom, fox.texture(), 1.0F));
        LingyuMaoyaoModel cat = new LingyuMaoyaoModel(
                models.m_171103_(LingyuMaoyaoModel.LAYER_LOCATION));
        baked.put(BeastLineage.MAOYAO, new BeastFormModel(
                cat, cat::setupAnimFrom, cat.texture(), 1.0F));
        HuangshulangModel weasel = new HuangshulangModel(
                models.m_171103_(HuangshulangModel.LAYER_LOCATION));
        baked.put(BeastLineage.HUANGSHULANG, new BeastFormModel(
                weasel, weasel::setupAnimFrom, weasel.texture(), 1.0F));

        ShiyuanModel abyss = new ShiyuanModel(
                models.m_171103_(ShiyuanModel.LAYER_LOCATION));
        baked.put(BeastLineage.SHIYUAN_GUYAN, new BeastFormModel(abyss, abyss::setupAnimFrom,
                abyss.texture(), BeastFormRenderRules.renderScale(BeastLineage.SHIYUAN_GUYAN)));

        // Adds one MowuModel for every lineage that MowuRules.family accepts, built from its stage
        // rather than from the model set; a put here replaces any earlier entry for that lineage.
        for (BeastLineage lineage : BeastLineage.values()) {
            if (!MowuRules.family(lineage)) {
                continue;
            }
            MowuModel m = new MowuModel(MowuRules.stage(lineage));
            baked.put(lineage, new BeastFormModel(
                    m, m::setupAnimFrom, m.texture(), BeastFormRenderRules.renderScale(lineage)));
        }
        // Same pattern for the jiangshi family, always at scale 1.0.
        for (BeastLineage lineage : BeastLineage.values()) {
            if (!JiangshiRules.family(lineage)) {
                continue;
            }
            JiangshiModel m = new JiangshiModel(JiangshiRules.stage(lineage));
            baked.put(lineage, new BeastFormModel(
                    m, m::setupAnimFrom, m.texture(), 1.0F));
        }

        return baked;
    }

    /** 女性变体模型；未注册的血脉留空，由 pick 回退到男性版本。 */
    public static Map<BeastLineage, BeastFormModel> bakeFemaleVariants(EntityModelSet models) {
        // The whole table depends on JIAO_REN having a female variant; when it does not, the empty
        // map is returned, so the Shiyuan and jiangshi entries below are also left out and pick
        // falls back to bake for every lineage.
        Map<BeastLineage, BeastFormModel> baked = new EnumMap<>(BeastLineage.class);
        if (!BeastFormRenderRules.hasFemaleVariant(BeastLineage.JIAO_REN)) {
            return baked;
        }
        JiaorenFemaleModel jiaorenFemale = new JiaorenFemaleModel(
                models.m_171103_(JiaorenFemaleModel.LAYER_LOCATION));
        baked.put(BeastLineage.JIAO_REN, new BeastFormModel(
                jiaorenFemale, jiaorenFemale::setupAnimFrom, JiaorenFemaleModel.TEXTURE,
                BeastFormRenderRules.renderScale(BeastLineage.JIAO_REN)));
        // 没有第二套皮肤；女性版本仍使用与男性相同的模型和贴图。
        ShiyuanModel abyss = new ShiyuanModel(
                models.m_171103_(ShiyuanModel.LAYER_LOCATION));
        // A fresh instance separate from the one in bake, so the two tables share no model object.
        baked.put(BeastLineage.SHIYUAN_GUYAN, new BeastFormModel(
                abyss, abyss::setupAnimFrom, abyss.texture(),
                BeastFormRenderRules.renderScale(BeastLineage.SHIYUAN_GUYAN)));
        for (BeastLineage lineage : BeastLineage.values()) {
            if (!JiangshiRules.family(lineage)) {
                continue;
            }
            JiangshiModel m = new JiangshiModel(JiangshiRules.stage(lineage));
            baked.put(lineage, new BeastFormModel(
                    m, m::setupAnimFrom, m.texture(), 1.0F));
        }
        return baked;
    }

    @Nullable
    public static BeastFormModel femaleVariant(@Nullable Map<BeastLineage, BeastFormModel> variants,
                                               @Nullable BeastLineage lineage) {
        // Returns null for a null map, a null lineage or a lineage with no entry.
        return variants != null && lineage != null ? variants.get(lineage) : null;
    }

    @Nullable
    public static BeastFormModel pick(@Nullable Map<BeastLineage, BeastFormModel> baked,
                                       @Nullable Map<BeastLineage, BeastFormModel> variants,
                                       @Nullable BeastLineage lineage,
                                       boolean male) {
        // Example: JIAO_REN with male false returns the female entry when one is present; TAOTIE
        // with male false finds nothing in variants and gets the bake entry.
        if (!male) {
            BeastFormModel female = femaleVariant(variants, lineage);
            if (female != null) {
                return female;
            }
        }
        return of(baked, lineage);
    }

    @Nullable
    public static BeastFormModel of(@Nullable Map<BeastLineage, BeastFormModel> baked,
                                    @Nullable BeastLineage lineage) {
        // Only this null check stands between callers and EnumMap.get, which returns null for
        // absent lineages.
        return baked != null && lineage != null ? baked.get(lineage) : null;
    }
}
