package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * The player's five-tail form. No authored five-tail player mesh is held, so this stage shows the
 * four-tail player mesh (the nearest authored stage below it).
 */
public final class QingqiuPlayer5Layer {
    private QingqiuPlayer5Layer() {}

    public static LayerDefinition create() {
        return QingqiuPlayer4Layer.create();
    }
}
