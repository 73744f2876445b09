// Stand-in for Touhou Little Maid's AttackListData: which entity kinds a maid fights, by entity type id.
package com.github.tartaricacid.touhoulittlemaid.entity.data.inner;

import com.github.tartaricacid.touhoulittlemaid.entity.misc.MonsterType;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public record AttackListData(Map<ResourceLocation, MonsterType> attackGroups) {
}
