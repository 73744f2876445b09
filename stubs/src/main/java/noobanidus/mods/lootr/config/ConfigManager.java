// Stand-in for Lootr's ConfigManager: the switches that decide where containers may become Lootr ones.
package noobanidus.mods.lootr.config;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeConfigSpec;

public final class ConfigManager {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    /** Turns conversion off everywhere. */
    public static final ForgeConfigSpec.BooleanValue DISABLE = BUILDER.define("disable", false);
    /** Leaves containers outside the world border alone. */
    public static final ForgeConfigSpec.BooleanValue CHECK_WORLD_BORDER = BUILDER.define("check_world_border", false);
    private static final Set<ResourceKey<Level>> DIMENSION_BLACKLIST = new HashSet<>();
    private static final Set<ResourceLocation> LOOT_TABLE_BLACKLIST = new HashSet<>();

    private ConfigManager() {
    }

    public static boolean isDimensionBlocked(ResourceKey<Level> dimension) {
        return DIMENSION_BLACKLIST.contains(dimension);
    }

    public static boolean isBlacklisted(ResourceLocation table) {
        return LOOT_TABLE_BLACKLIST.contains(table);
    }
}
