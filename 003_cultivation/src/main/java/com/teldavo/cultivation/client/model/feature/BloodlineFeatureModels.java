package com.teldavo.cultivation.client.model.feature;

import com.teldavo.cultivation.client.model.qingqiu.QingqiuLayers;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraftforge.client.event.EntityRenderersEvent;

import org.jetbrains.annotations.Nullable;

/**
 * 现实兽形态: the registration table of per-lineage feature models, used for layer definitions,
 * baking and layer lookup. 青丘 is handled separately and reuses the qingqiu model.
 */
public final class BloodlineFeatureModels {
    /**
     * One lineage's wiring: its layer location, its layer definition builder, and the factory
     * that wraps the baked root.
     */
    private record Registration(ModelLayerLocation layer, Supplier<LayerDefinition> definition,
            Function<ModelPart, BloodlineFeatureModel> factory) {
    }

    /**
     * EnumMap iterates in BeastLineage declaration order, so registration and baking follow the
     * enum, not the put order below.
     */
    private static final Map<BeastLineage, Registration> TABLE = new EnumMap<>(BeastLineage.class);

    static {
        // Each location must be unique; its definition is registered by registerLayerDefinitions
        // and then looked up again in bake().
        TABLE.put(BeastLineage.HUANGSHULANG, new Registration(HuangshulangFeatureModel.LAYER_LOCATION,
                HuangshulangFeatureModel::createBodyLayer, HuangshulangFeatureModel::new));
        TABLE.put(BeastLineage.TAI_BEI, new Registration(TaiBeiFeatureModel.LAYER_LOCATION,
                TaiBeiFeatureModel::createBodyLayer, TaiBeiFeatureModel::new));
        TABLE.put(BeastLineage.SHUANG_YA, new Registration(ShuangYaFeatureModel.LAYER_LOCATION,
                ShuangYaFeatureModel::createBodyLayer, ShuangYaFeatureModel::new));
        TABLE.put(BeastLineage.XUAN_TING, new Registration(XuanTingFeatureModel.LAYER_LOCATION,
                XuanTingFeatureModel::createBodyLayer, XuanTingFeatureModel::new));
        TABLE.put(BeastLineage.XUAN_WU, new Registration(XuanWuFeatureModel.LAYER_LOCATION,
                XuanWuFeatureModel::createBodyLayer, XuanWuFeatureModel::new));
        TABLE.put(BeastLineage.JIN_YU, new Registration(JinYuFeatureModel.LAYER_LOCATION,
                JinYuFeatureModel::createBodyLayer, JinYuFeatureModel::new));
        TABLE.put(BeastLineage.XUAN_YUAN, new Registration(XuanYuanFeatureModel.LAYER_LOCATION,
                XuanYuanFeatureModel::createBodyLayer, XuanYuanFeatureModel::new));
        TABLE.put(BeastLineage.JIAO_REN, new Registration(JiaoRenFeatureModel.LAYER_LOCATION,
                JiaoRenFeatureModel::createBodyLayer, JiaoRenFeatureModel::new));
        TABLE.put(BeastLineage.QINGXIAO_YULIN, new Registration(QingxiaoYulinFeatureModel.LAYER_LOCATION,
                QingxiaoYulinFeatureModel::createBodyLayer, QingxiaoYulinFeatureModel::new));
    }

    private BloodlineFeatureModels() {
    }

    /**
     * Registers every per-lineage feature layer definition.
     */
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        for (Registration registration : TABLE.values()) {
            // QINGQIU_FOX has no entry here, so no definition is registered for it by this loop.
            event.registerLayerDefinition(registration.layer(), registration.definition());
        }
    }

    /**
     * Bakes every registered feature model, plus the 青丘 model.
     */
    public static Map<BeastLineage, BloodlineFeatureModel> bake(EntityModelSet entityModels) {
        Map<BeastLineage, BloodlineFeatureModel> models = new EnumMap<>(BeastLineage.class);
        for (Map.Entry<BeastLineage, Registration> entry : TABLE.entrySet()) {
            models.put(entry.getKey(),
                    entry.getValue().factory().apply(entityModels.m_171103_(entry.getValue().layer())));
        }
        // Put after the loop, so it replaces any table entry for QINGQIU_FOX.
        models.put(BeastLineage.QINGQIU_FOX, new QingqiuFeatureModel(entityModels));
        return models;
    }

    /**
     * The layer location a lineage bakes under, or null when it has none.
     */
    @Nullable
    public static ModelLayerLocation layerOf(@Nullable BeastLineage lineage) {
        // Checked before the null test and the table, since QINGQIU_FOX has no table entry but
        // still bakes from the qingqiu "player_1" layer.
        if (lineage == BeastLineage.QINGQIU_FOX) {
            return QingqiuLayers.location("player_1");
        }
        if (lineage == null) {
            return null;
        }
        Registration registration = TABLE.get(lineage);
        // Any other lineage without a table entry gets null.
        return registration == null ? null : registration.layer();
    }

    /** Number of lineages with a feature model. */
    public static int registeredLineages() {
        // The + 1 holds only while QINGQIU_FOX stays out of TABLE; adding it there would count it
        // twice.
        return TABLE.size() + 1; // + the 青丘 model added in bake()
    }
}
