/*
 * Holds a static table that maps each lineage to a model layer location, a geometry supplier and a
 * model factory, and uses it in two steps. First, registerLayerDefinitions registers every table
 * layer plus the shared Mowu layer with the layer-definition event. Later, bake looks up each
 * location in the EntityModelSet and builds a lineage-to-model map, adding the fox model and the
 * Mowu model for each lineage in the Mowu family. layerOf reports which layer location a lineage
 * draws from, following the same rules as bake.
 */
package com.teldavo.cultivation.client.model.feature;

import com.teldavo.cultivation.client.model.maoyao.LingyuMaoyaoFeaturesLayer;
import com.teldavo.cultivation.client.model.maoyao.MaoyaoFeatureModel;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuLayers;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.MowuRules;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Per-lineage feature layer registrations and the models baked from them.
 */
public final class BloodlineFeatureModels {

    /**
     * Links a model layer location to the supplier that defines its geometry and the factory that
     * wraps the baked part. The same location is used at registration and at baking.
     */
    private record Registration(ModelLayerLocation layer,
                                Supplier<LayerDefinition> definition,
                                Function<ModelPart, BloodlineFeatureModel> factory) {
    }

    /**
     * An EnumMap iterates in lineage declaration order, so registration and baking walk the
     * entries in the same order.
     */
    private static final Map<BeastLineage, Registration> TABLE =
            new EnumMap<>(BeastLineage.class);

    static {
        // QINGLONG builds its location inline rather than taking it from a model constant; layerOf
        // reads it back from this record.
        TABLE.put(BeastLineage.QINGLONG,
                new Registration(new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath(
                        "teldavo_cultivation", "dongfang_long_human"), "main"),
                        DongfangLongFeatureModel::createLayer, DongfangLongFeatureModel::new));
        TABLE.put(BeastLineage.MAOYAO,
                new Registration(MaoyaoFeatureModel.LAYER_LOCATION,
                        LingyuMaoyaoFeaturesLayer::create, MaoyaoFeatureModel::new));
        TABLE.put(BeastLineage.HUANGSHULANG,
                new Registration(HuangshulangFeatureModel.LAYER_LOCATION,
                        HuangshulangFeatureModel::createBodyLayer, HuangshulangFeatureModel::new));
        TABLE.put(BeastLineage.TAI_BEI,
                new Registration(TaiBeiFeatureModel.LAYER_LOCATION,
                        TaiBeiFeatureModel::createBodyLayer, TaiBeiFeatureModel::new));
        TABLE.put(BeastLineage.SHUANG_YA,
                new Registration(ShuangYaFeatureModel.LAYER_LOCATION,
                        ShuangYaFeatureModel::createBodyLayer, ShuangYaFeatureModel::new));
        TABLE.put(BeastLineage.XUAN_TING,
                new Registration(XuanTingFeatureModel.LAYER_LOCATION,
                        XuanTingFeatureModel::createBodyLayer, XuanTingFeatureModel::new));
        TABLE.put(BeastLineage.XUAN_WU,
                new Registration(XuanWuFeatureModel.LAYER_LOCATION,
                        XuanWuFeatureModel::createBodyLayer, XuanWuFeatureModel::new));
        TABLE.put(BeastLineage.JIN_YU,
                new Registration(JinYuFeatureModel.LAYER_LOCATION,
                        JinYuFeatureModel::createBodyLayer, JinYuFeatureModel::new));
        TABLE.put(BeastLineage.XUAN_YUAN,
                new Registration(XuanYuanFeatureModel.LAYER_LOCATION,
                        XuanYuanFeatureModel::createBodyLayer, XuanYuanFeatureModel::new));
        TABLE.put(BeastLineage.JIAO_REN,
                new Registration(JiaoRenFeatureModel.LAYER_LOCATION,
                        JiaoRenFeatureModel::createBodyLayer, JiaoRenFeatureModel::new));
        TABLE.put(BeastLineage.QINGXIAO_YULIN,
                new Registration(QingxiaoYulinFeatureModel.LAYER_LOCATION,
                        QingxiaoYulinFeatureModel::createBodyLayer, QingxiaoYulinFeatureModel::new));
    }

    private BloodlineFeatureModels() {
    }

    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Registered outside the table because one Mowu model serves every lineage in the Mowu
        // family.
        event.registerLayerDefinition(MowuFeatureModel.LAYER_LOCATION,
                MowuFeatureModel::createBodyLayer);
        for (Registration registration : TABLE.values()) {
            event.registerLayerDefinition(registration.layer(), registration.definition());
        }
    }

    public static Map<BeastLineage, BloodlineFeatureModel> bake(EntityModelSet models) {
        Map<BeastLineage, BloodlineFeatureModel> baked = new EnumMap<>(BeastLineage.class);
        for (Map.Entry<BeastLineage, Registration> entry : TABLE.entrySet()) {
            baked.put(entry.getKey(), entry.getValue().factory().apply(
                    models.m_171103_(entry.getValue().layer())));
        }
        // The fox model is built from the whole model set instead of one baked part. It therefore
        // has no table entry, and layerOf handles it separately.
        baked.put(BeastLineage.QINGQIU_FOX, new QingqiuFeatureModel(models));
        MowuFeatureModel magic = new MowuFeatureModel(
                models.m_171103_(MowuFeatureModel.LAYER_LOCATION));
        // Runs after the table loop, so a lineage that is both in the table and in the Mowu family
        // ends up with the shared Mowu instance. All family members share that one object,
        // including any state set by setup.
        for (BeastLineage lineage : BeastLineage.values()) {
            if (MowuRules.family(lineage)) {
                baked.put(lineage, magic);
            }
        }
        return baked;
    }

    public static @Nullable ModelLayerLocation layerOf(@Nullable BeastLineage lineage) {
        // Checks run in the same order of precedence as bake: the fox first, then the Mowu family,
        // then the table. For example, QINGQIU_FOX returns the "player_1" fox layer.
        if (lineage == BeastLineage.QINGQIU_FOX) {
            return QingqiuLayers.location("player_1");
        }
        if (MowuRules.family(lineage)) {
            return MowuFeatureModel.LAYER_LOCATION;
        }
        if (lineage == null) {
            return null;
        }
        // A lineage found in none of the three sources returns null.
        Registration registration = TABLE.get(lineage);
        return registration == null ? null : registration.layer();
    }

    public static int registeredLineages() {
        // Adds a fixed 11 to the number of table entries rather than using the baked map's size;
        // with the eleven entries above, this returns 22.
        return TABLE.size() + 11;
    }
}
