package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * The nine-tailed beast form. No authored nine-tail mesh is held, so this stage shows the
 * eight-tail beast mesh (the highest authored beast stage).
 */
public final class QingqiuBeast9Layer {
    private QingqiuBeast9Layer() {}

    public static LayerDefinition create() {
        return QingqiuBeast8Layer.create();
    }
}
