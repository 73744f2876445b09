package com.teldavo.cultivation.client.model;

import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * Geometry of the taotie queen (the king layer of {@link TaotieModel}): the Great Wall taotie's
 * bones at 1.2 times the size, crowned with two horns and a ridge along the spine.
 */
public final class TaotieQueenLayer {
    private TaotieQueenLayer() {
    }

    public static LayerDefinition create() {
        return TaotieGreatWallLayer.build(1.2F, true);
    }
}
