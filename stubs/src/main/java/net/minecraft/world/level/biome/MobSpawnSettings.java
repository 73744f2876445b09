// Stand-in for Minecraft's MobSpawnSettings: which mobs a biome spawns, per spawn category.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.util.random.Weight;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    /** EMPTY: no mobs in any category */
    public static final MobSpawnSettings f_48327_ = new MobSpawnSettings(new EnumMap<>(MobCategory.class));

    private final Map<MobCategory, WeightedRandomList<SpawnerData>> spawners;

    private MobSpawnSettings(Map<MobCategory, WeightedRandomList<SpawnerData>> spawners) {
        this.spawners = spawners;
    }

    /** getMobs (readable name): the entries of the category (none when the biome lists none) */
    public WeightedRandomList<SpawnerData> getMobs(MobCategory category) {
        return spawners.getOrDefault(category, WeightedRandomList.m_146332_());
    }

    /** One spawn entry: the type, its weight, and the group size. */
    public static class SpawnerData {
        /** type (readable name) */
        public final EntityType<?> type;
        /** minCount (readable name) */
        public final int minCount;
        /** maxCount (readable name) */
        public final int maxCount;
        private final Weight weight;

        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
            this.type = type;
            this.weight = Weight.m_146282_(weight);
            this.minCount = minCount;
            this.maxCount = maxCount;
        }

        /** getWeight (readable name) */
        public Weight getWeight() {
            return weight;
        }
    }

    /** Builds spawn settings entry by entry. */
    public static class Builder {
        private final Map<MobCategory, List<SpawnerData>> spawners = new EnumMap<>(MobCategory.class);

        /** addSpawn */
        public Builder m_48376_(MobCategory category, SpawnerData data) {
            spawners.computeIfAbsent(category, c -> new ArrayList<>()).add(data);
            return this;
        }

        /** build */
        public MobSpawnSettings m_48381_() {
            Map<MobCategory, WeightedRandomList<SpawnerData>> built = new EnumMap<>(MobCategory.class);
            spawners.forEach((category, list) -> built.put(category, WeightedRandomList.m_146328_(list)));
            return new MobSpawnSettings(built);
        }
    }
}
