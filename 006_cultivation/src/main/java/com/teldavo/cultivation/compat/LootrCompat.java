/*
 * Decides whether containers placed during world generation are handed to Lootr. Lootr counts as
 * present when the "lootr" mod id is loaded, and each call into LootrIntegration comes after
 * loaded() returns true. prepare marks the container as natural loot, then either protects it as
 * shared storage or converts it with its profile's table. convertTable converts the container at a
 * position with an explicit table unless it is flagged as shared.
 */
package com.teldavo.cultivation.compat;

import com.teldavo.cultivation.loot.WorldNaturalLoot;
import com.teldavo.cultivation.worldgen.RogueCaveLoot;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraftforge.fml.ModList;

public final class LootrCompat {

    /**
     * Persistent-data flag for shared storage; containers carrying it are not converted by prepare
     * or convertTable.
     */
    public static final String SHARED =
            "teldavo_cultivation.shared_storage_0266";

    public static final String FIXED_ITEMS =
            "teldavo_cultivation.lootr_fixed_items_0266";

    public static final String CONVERTED =
            "teldavo_cultivation.lootr_0266";

    /**
     * Each profile names the loot table teldavo_cultivation:lootr_compat/<path>. For example,
     * ROGUE_CAVE maps to lootr_compat/rogue_cave.
     */
    public enum Profile {
        SECT("sect"),
        QINGQIU("qingqiu"),
        ROGUE_CAVE("rogue_cave"),
        FLOATING_CAVE("floating_cave"),
        FIXED("fixed"),
        ROGUE_RUIN("rogue_ruin");

        public final ResourceLocation table;

        Profile(String path) {
            table = new ResourceLocation(
                    "teldavo_cultivation",
                    "lootr_compat/" + path
            );
        }
    }

    private LootrCompat() {

    }

    public static boolean loaded() {
        return ModList.get().isLoaded("lootr");
    }

    public static boolean personal(
            BlockEntity blockEntity
    ) {
        return loaded()
                && LootrIntegration.personal(blockEntity);
    }

    public static boolean menuMatches(
            Container inventory,
            BlockEntity source
    ) {
        return loaded()
                && LootrIntegration.menuMatches(
                inventory,
                source
        );
    }

    /**
     * The shared flag is set even when Lootr is absent; the two calls with null arguments run only
     * when Lootr is loaded and the container is not already personal.
     */
    public static void protect(
            RandomizableContainerBlockEntity container
    ) {
        container.getPersistentData()
                .m_128379_(SHARED, true);

        if (
                loaded()
                        && !personal(container)
        ) {
            container.m_59640_(null);
            container.m_59626_(null, 0L);
        }

        container.m_6596_();
    }

    /**
     * Returns true only when the container is Lootr-personal at the end. A shared container is
     * protected first and then reports whether it is personal. Otherwise the result is false
     * without Lootr, true if the container is already personal, false for containers flagged
     * shared or generated by RogueCaveLoot, and otherwise whatever the conversion returns.
     */
    public static boolean prepare(
            WorldGenLevel level,
            RandomizableContainerBlockEntity container,
            Profile profile,
            long seed,
            boolean shared
    ) {
        // Marking happens before every branch, including when Lootr is absent.
        WorldNaturalLoot.mark(level, container);

        if (shared) {
            protect(container);

            return personal(container);
        }

        if (!loaded()) {
            return false;
        }

        if (personal(container)) {
            return true;
        }

                                if (container.getPersistentData()
                                                .m_128471_(SHARED)
                                                ||
                                        RogueCaveLoot
                                                .isGeneratedContainer(container)) {
                                        return false;
                                }

                                return LootrIntegration.convert(
                                level,
                                container,
                                profile,
                                seed
        );
    }

    public static void convertTable(
            WorldGenLevel level,
            BlockPos pos,
            ResourceLocation table,
            long seed
    ) {
        if (
                !loaded()
        ) {
            return;
        }

        // Positions without a randomizable container, or with one flagged as shared, are left
        // alone.
        if (
                !(level.m_7702_(pos)
                        instanceof RandomizableContainerBlockEntity box)
                        || box.getPersistentData()
                        .m_128471_(SHARED)
        ) {
            return;
        }

        LootrIntegration.convertTable(
                level,
                box,
                table,
                seed
        );
    }
}
