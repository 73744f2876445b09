// Stand-in for Touhou Little Maid's IMaid: something drawn as a maid, giving access to its entity.
package com.github.tartaricacid.touhoulittlemaid.api.entity;

import net.minecraft.world.entity.Mob;

public interface IMaid {
    Mob asEntity();
}
