package com.teldavo.cultivation.client.model.bingyong;

import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;

/**
 * Layer registration and baking for the 冰翁 shells: the full body, the winged variant and the
 * ward. Each baked layer is wrapped in a {@link BingyongRig}.
 */
public final class BingyongLayers {
    /** The {@code main} layer location for a 冰翁 layer name. */
    public static ModelLayerLocation layer(String name) {
        // All three shells share the namespace and the "main" layer, so bake() must be given the
        // same name that register() used.
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", name), "main");
    }

    /** Registers the 冰翁 layer definitions. */
    public static void register(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(layer("xianjin_bingyong"), XianjinBingyongLayer::create);
        event.registerLayerDefinition(layer("xianjin_bingyong_winged"), XianjinBingyongWingedLayer::create);
        event.registerLayerDefinition(layer("xianjin_ward"), XianjinWardLayer::create);
    }

    /** Bakes one 冰翁 layer into its rig. */
    public static QingqiuRig bake(EntityModelSet set, String name) {
        // The name also becomes the rig's clip prefix, e.g. "xianjin_ward" looks up clips under
        // "bingyong/xianjin_ward".
        return new BingyongRig(set.m_171103_(layer(name)), name);
    }
}
