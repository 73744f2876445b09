// Stand-in for Touhou Little Maid's ExtraMaidBrainManager: holds the extra maid brains extensions add.
package com.github.tartaricacid.touhoulittlemaid.entity.ai.brain;

import com.github.tartaricacid.touhoulittlemaid.api.entity.ai.IExtraMaidBrain;
import java.util.ArrayList;
import java.util.List;

public class ExtraMaidBrainManager {
    private final List<IExtraMaidBrain> brains = new ArrayList<>();

    public void addExtraMaidBrain(IExtraMaidBrain brain) {
        brains.add(brain);
    }

    public List<IExtraMaidBrain> getExtraMaidBrains() {
        return brains;
    }
}
