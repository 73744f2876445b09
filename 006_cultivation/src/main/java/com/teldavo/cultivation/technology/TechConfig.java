/*
 * Builds the Forge config spec in one static initializer: twelve root-level integer settings, then
 * five tier sections named low through immortal, each with a disk item capacity, a disk type count
 * and a reservoir qi capacity. SPEC is built only after every field is assigned, so any code that
 * reads through SPEC sees them all set.
 */
package com.teldavo.cultivation.technology;

import net.minecraftforge.common.ForgeConfigSpec;

public final class TechConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.IntValue GATHERING_RANGE, CORE_QI_PER_SECOND, NETWORK_NODES, NETWORK_STEPS,
            FURNACE_QI, FABRICATOR_QI, HOVER_QI_SECONDS, MACHINE_BUFFER, SUPPLY_BUFFER, PRODUCTION_BUFFER, TRANSFER_INTERVAL, FABRICATOR_TICKS;
    /**
     * Each of these arrays has one entry per tier section, so their length must match the five
     * names and the loop bound below.
     */
    public static final ForgeConfigSpec.LongValue[] DISK_ITEMS = new ForgeConfigSpec.LongValue[5],
            RESERVOIR_QI = new ForgeConfigSpec.LongValue[5];
    public static final ForgeConfigSpec.IntValue[] DISK_TYPES = new ForgeConfigSpec.IntValue[5];

    static {
        var b = new ForgeConfigSpec.Builder();
        GATHERING_RANGE = b.comment("Extra orb attraction range in blocks for a player meditating beside a powered gathering array.").defineInRange("gatheringRangeBonus", 6, 0, 32);
        CORE_QI_PER_SECOND = b.comment("Qi paid each second by an active Taichu core.").defineInRange("coreQiPerSecond", 1, 1, 100000);
        // Settings from here on carry no comment text in the generated config file.
        NETWORK_NODES = b.defineInRange("maxNodesPerNetwork", 4096, 16, 65536);
        NETWORK_STEPS = b.defineInRange("topologyStepsPerTick", 256, 16, 2048);
        FURNACE_QI = b.defineInRange("furnaceQiPerOperation", 2, 1, 100000);
        FABRICATOR_QI = b.defineInRange("fabricatorQiPerOperation", 2, 1, 100000);
        HOVER_QI_SECONDS = b.defineInRange("hoverSecondsPerQi", 60, 1, 3600);
        MACHINE_BUFFER = b.defineInRange("machineQiCapacity", 1000, 100, 1_000_000);
        SUPPLY_BUFFER = b.defineInRange("workingQiBuffer", 20, 1, 1_000_000);
        PRODUCTION_BUFFER = b.defineInRange("existingFurnaceQiBuffer", 10000, 100, 1_000_000);
        TRANSFER_INTERVAL = b.defineInRange("itemTransferIntervalTicks", 10, 1, 1200);
        FABRICATOR_TICKS = b.defineInRange("baseFabricationTicks", 200, 20, 24000);

        // Pushing a section per tier lets the same three keys repeat without clashing.
        String[] names = {"low", "mid", "high", "supreme", "immortal"};
        // The defaults grow each tier: items by 4x, types by 2x and qi by 10x. For example, the
        // immortal tier (index 4) gets 4096*256 = 1,048,576 items, 64*16 = 1024 types and
        // 1000*10^4 = 10,000,000 qi, all inside their ranges.
        long nodes = 4096, qi = 1000;
        int types = 64;
        for (int i = 0; i < 5; i++) {
            b.push(names[i]);
            DISK_ITEMS[i] = b.defineInRange("diskItems", nodes, 64L, 100_000_000L);
            DISK_TYPES[i] = b.defineInRange("diskTypes", types, 1, 4096);
            RESERVOIR_QI[i] = b.defineInRange("storedQi", qi, 100L, 100_000_000L);
            b.pop();
            nodes *= 4;
            types *= 2;
            qi *= 10;
        }
        SPEC = b.build();
    }

    private TechConfig() {}
}
