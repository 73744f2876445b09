/*
 * Builds the per-lineage beast-form render models once from the baked entity layers and decides
 * which one an entity draws. bake fills an EnumMap with one BeastFormModel per listed lineage,
 * pairing each model with a method reference for its animation setup, a texture and a scale.
 * bakeFemaleVariants fills a second map that may be empty. At render time pick checks the female
 * map first for non-male entities and falls back to the main map through of, so callers keep both
 * maps and pass them back in. Every lookup returns null for a null map or a null lineage.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuFormModel;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.BeastFormRenderRules;
import com.teldavo.cultivation.entity.BeastAnimationSource;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class BeastFormModels {

    /**
     * Bundles what the renderer needs for one lineage; setup is bound to the same model instance
     * that renderToBuffer draws, so setup must run before renderToBuffer for that frame's pose to
     * show.
     */
    public record BeastFormModel(
            HierarchicalModel<?> model,
            SetupAnim setup,
            ResourceLocation texture,
            float scale) {

        public ResourceLocation texture() {
            // QingqiuFormModel supplies its own texture; every other model uses the stored one.
            return this.model instanceof QingqiuFormModel fox ? fox.texture() : this.texture;
        }

        /** The renderer's single draw call, routed to the underlying vanilla {@link HierarchicalModel}. */
        public void renderToBuffer(PoseStack pose, VertexConsumer vertex, int packedLight, int packedOverlay,
                float red, float green, float blue, float alpha) {
            this.model.m_7695_(pose, vertex, packedLight, packedOverlay, red, green, blue, alpha);
        }

        /**
         * Each model's setupAnimFrom is bound to this shape in bake, so it must accept exactly
         * these six arguments in this order.
         */
        @FunctionalInterface
        public interface SetupAnim {
            void apply(BeastAnimationSource source, float limbSwing, float limbSwingAmount,
                    float ageInTicks, float netHeadYaw, float headPitch);
        }
    }

    private BeastFormModels() {
    }

    /**
     * Bakes each layer from the given model set and stores one entry per lineage; a lineage not
     * put here yields null from of and pick. Scales come from BeastFormRenderRules, except for the
     * fox and weasel entries, which are fixed at 1.0 and take their texture from the model
     * instance rather than from a static constant.
     */
    public static Map<BeastLineage, BeastFormModel> bake(EntityModelSet models) {
        // Keyed by lineage, so a second put for the same lineage would replace the first.
        Map<BeastLineage, BeastFormModel> baked = new EnumMap<>(BeastLineage.class);

        TaibeiLingheModel taibei = new TaibeiLingheModel(models.m_171103_(TaibeiLingheModel.LAYER_LOCATION));
        baked.put(BeastLineage.TAI_BEI, new BeastFormModel(
                taibei,
                taibei::setupAnimFrom,
                TaibeiLingheModel.TEXTURE,
                BeastFormRenderRules.renderScale(BeastLineage.TAI_BEI)));

        ShuangyaXuelangModel xuelang = new ShuangyaXuelangModel(models.m_171103_(ShuangyaXuelangModel.LAYER_LOCATION));
        baked.put(BeastLineage.SHUANG_YA, new BeastFormModel(
                xuelang,
                xuelang::setupAnimFrom,
                ShuangyaXuelangModel.TEXTURE,
                BeastFormRenderRules.renderScale(BeastLineage.SHUANG_YA)));

        XuantingSuanniModel suanni = new XuantingSuanniModel(models.m_171103_(XuantingSuanniModel.LAYER_LOCATION));
        baked.put(BeastLineage.XUAN_TING, new BeastFormModel(
                suanni,
                suanni::setupAnimFrom,
                XuantingSuanniModel.TEXTURE,
                BeastFormRenderRules.renderScale(BeastLineage.XUAN_TING)));

        XuanGuiModel xuangui = new XuanGuiModel(models.m_171103_(XuanGuiModel.LAYER_LOCATION));
        baked.put(BeastLineage.XUAN_WU, new BeastFormModel(
                xuangui,
                xuangui::setupAnimFrom,
                XuanGuiModel.TEXTURE,
                BeastFormRenderRules.renderScale(BeastLineage.XUAN_WU)));

        JinyuXuanhuangModel xuanhuang = new JinyuXuanhuangModel(models.m_171103_(JinyuXuanhuangModel.LAYER_LOCATION));
        baked.put(BeastLineage.JIN_YU, new BeastFormModel(
                xuanhuang,
                xuanhuang::setupAnimFrom,
                JinyuXuanhuangModel.TEXTURE,
                BeastFormRenderRules.renderScale(BeastLineage.JIN_YU)));

        XuanyuanLongguiModel longgui = new XuanyuanLongguiModel(models.m_171103_(XuanyuanLongguiModel.LAYER_LOCATION));
        baked.put(BeastLineage.XUAN_YUAN, new BeastFormModel(
                longgui,
                longgui::setupAnimFrom,
                XuanyuanLongguiModel.TEXTURE,
                BeastFormRenderRules.renderScale(BeastLineage.XUAN_YUAN)));

        JiaorenMaleModel jiaorenMale = new JiaorenMaleModel(models.m_171103_(JiaorenMaleModel.LAYER_LOCATION));
        baked.put(BeastLineage.JIAO_REN, new BeastFormModel(
                jiaorenMale,
                jiaorenMale::setupAnimFrom,
                JiaorenMaleModel.TEXTURE,
                BeastFormRenderRules.renderScale(BeastLineage.JIAO_REN)));

        QingxiaoYulinModel yulin = new QingxiaoYulinModel(models.m_171103_(QingxiaoYulinModel.LAYER_LOCATION));
        baked.put(BeastLineage.QINGXIAO_YULIN, new BeastFormModel(
                yulin,
                yulin::setupAnimFrom,
                QingxiaoYulinModel.TEXTURE,
                BeastFormRenderRules.renderScale(BeastLineage.QINGXIAO_YULIN)));

        // Unlike the others, the fox model receives the whole model set and bakes what it needs
        // inside its constructor; the texture stored here is never returned, because the record's
        // texture accessor asks the fox instance on every call.
        QingqiuFormModel fox = new QingqiuFormModel(models);
        baked.put(BeastLineage.QINGQIU_FOX, new BeastFormModel(
                fox,
                fox::setupAnimFrom,
                fox.texture(),
                1.0F));

        // The weasel's texture is read once here and stored, so later changes on the instance do
        // not reach texture().
        HuangshulangModel weasel = new HuangshulangModel(models.m_171103_(HuangshulangModel.LAYER_LOCATION));
        baked.put(BeastLineage.HUANGSHULANG, new BeastFormModel(
                weasel,
                weasel::setupAnimFrom,
                weasel.texture(),
                1.0F));

        return baked;
    }

    /**
     * Baked 雌形 models keyed by lineage. Only lineages with a separate female mesh appear here; every
     * other lineage resolves through {@link #pick} to its single {@link #bake} model.
     */
    public static Map<BeastLineage, BeastFormModel> bakeFemaleVariants(EntityModelSet models) {
        Map<BeastLineage, BeastFormModel> baked = new EnumMap<>(BeastLineage.class);
        // When the rules report no female variant for 鲛人, the map stays empty, and pick then falls
        // back to the main model for every female entity.
        if (!BeastFormRenderRules.hasFemaleVariant(BeastLineage.JIAO_REN)) {
            return baked;
        }
        JiaorenFemaleModel jiaorenFemale = new JiaorenFemaleModel(models.m_171103_(JiaorenFemaleModel.LAYER_LOCATION));
        baked.put(BeastLineage.JIAO_REN, new BeastFormModel(
                jiaorenFemale,
                jiaorenFemale::setupAnimFrom,
                JiaorenFemaleModel.TEXTURE,
                BeastFormRenderRules.renderScale(BeastLineage.JIAO_REN)));
        return baked;
    }

    /** The baked 雌形 model for a lineage, or {@code null} when only the male-default exists. */
    @Nullable
    public static BeastFormModel femaleVariant(@Nullable Map<BeastLineage, BeastFormModel> variants,
            @Nullable BeastLineage lineage) {
        // A null map or a null lineage short-circuits to null, so callers must handle a missing
        // model rather than expect an exception.
        return variants == null || lineage == null ? null : variants.get(lineage);
    }

    /**
     * The render model for one entity: the dedicated 雌形 mesh when the lineage has one and the entity is
     * female, otherwise the single male-default.
     */
    @Nullable
    public static BeastFormModel pick(@Nullable Map<BeastLineage, BeastFormModel> baked,
            @Nullable Map<BeastLineage, BeastFormModel> variants, @Nullable BeastLineage lineage, boolean male) {
        // Example: a female 鲛人 with both maps present gets the female mesh, while a female of any
        // other lineage finds no variant entry and drops through to the main map, as every male
        // does.
        if (!male) {
            BeastFormModel female = femaleVariant(variants, lineage);
            if (female != null) {
                return female;
            }
        }
        return of(baked, lineage);
    }

    @Nullable
    public static BeastFormModel of(@Nullable Map<BeastLineage, BeastFormModel> baked, @Nullable BeastLineage lineage) {
        return baked == null || lineage == null ? null : baked.get(lineage);
    }
}
