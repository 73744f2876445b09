/*
 * Maps 21 layer ids to their layer factories: beast_1..9 and player_1..9, plus mistress, daughter
 * and foxfire. register hands every entry to Forge's layer-definition event, and bake later reads
 * the baked part back under the same location and wraps it in a QingqiuRig. Both methods derive
 * the location from the id alone, so a layer can only be baked under an id the table registers.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;

/** Registration and baking of the Qingqiu model layers. */
public final class QingqiuLayers {
    /**
     * Built once when the class loads; the LinkedHashMap keeps the table's order for registration,
     * and the wrapper blocks changes.
     */
    private static final Map<String, Supplier<LayerDefinition>> TABLE = createTable();
    /**
     * Static access only.
     */
    private QingqiuLayers() {}

    private static Map<String, Supplier<LayerDefinition>> createTable() {
        Map<String, Supplier<LayerDefinition>> table = new LinkedHashMap<>();
        table.put("beast_1", QingqiuBeast1Layer::create); table.put("player_1", QingqiuPlayer1Layer::create);
        table.put("beast_2", QingqiuBeast2Layer::create); table.put("player_2", QingqiuPlayer2Layer::create);
        table.put("beast_3", QingqiuBeast3Layer::create); table.put("player_3", QingqiuPlayer3Layer::create);
        table.put("beast_4", QingqiuBeast4Layer::create); table.put("player_4", QingqiuPlayer4Layer::create);
        table.put("beast_5", QingqiuBeast5Layer::create); table.put("player_5", QingqiuPlayer5Layer::create);
        table.put("beast_6", QingqiuBeast6Layer::create); table.put("player_6", QingqiuPlayer6Layer::create);
        table.put("beast_7", QingqiuBeast7Layer::create); table.put("player_7", QingqiuPlayer7Layer::create);
        table.put("beast_8", QingqiuBeast8Layer::create); table.put("player_8", QingqiuPlayer8Layer::create);
        table.put("beast_9", QingqiuBeast9Layer::create); table.put("player_9", QingqiuPlayer9Layer::create);
        table.put("mistress", QingqiuMistressLayer::create); table.put("daughter", QingqiuDaughterLayer::create);
        table.put("foxfire", QingqiuFoxfireLayer::create);
        return Collections.unmodifiableMap(table);
    }

    public static ModelLayerLocation location(String id) {
        // For example, "beast_3" becomes teldavo_cultivation:qingqiu/beast_3 with layer name
        // "main".
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "qingqiu/" + id), "main");
    }

    public static void register(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each factory is passed as a supplier, so creating the LayerDefinition is left to the
        // event's receiver.
        TABLE.forEach((id, factory) -> event.registerLayerDefinition(location(id), factory));
    }

    public static QingqiuRig bake(EntityModelSet models, String id) {
        // The same id picks the layer location and is passed on to the rig.
        return new QingqiuRig(models.m_171103_(location(id)), id);
    }
}
