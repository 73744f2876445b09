// Stand-in for Touhou Little Maid's InitTaskData: the task-data keys Touhou Little Maid itself registers.
package com.github.tartaricacid.touhoulittlemaid.init;

import com.github.tartaricacid.touhoulittlemaid.api.entity.data.TaskDataKey;
import com.github.tartaricacid.touhoulittlemaid.entity.data.inner.AttackListData;
import com.github.tartaricacid.touhoulittlemaid.entity.misc.MonsterType;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class InitTaskData {
    /** The maid's attack list: entity type id to how she treats it. */
    public static final TaskDataKey<AttackListData> ATTACK_LIST = new TaskDataKey<>() {
        @Override
        public ResourceLocation getKey() {
            return new ResourceLocation("touhou_little_maid", "attack_list");
        }

        @Override
        public CompoundTag writeSaveData(AttackListData data) {
            CompoundTag tag = new CompoundTag();
            data.attackGroups().forEach((id, type) -> tag.m_128359_(id.toString(), type.name()));
            return tag;
        }

        @Override
        public AttackListData readSaveData(CompoundTag tag) {
            Map<ResourceLocation, MonsterType> groups = new HashMap<>();
            for (String key : tag.m_128431_()) {
                groups.put(new ResourceLocation(key), MonsterType.valueOf(tag.m_128461_(key)));
            }
            return new AttackListData(groups);
        }
    };

    private InitTaskData() {
    }
}
