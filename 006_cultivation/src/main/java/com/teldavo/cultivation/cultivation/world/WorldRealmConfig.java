/*
 * Builds the mod's Forge config spec once, in a static block: a world_pressure section with the
 * lifespan years charged per second and per cast, and a generation section with the Lingjie share
 * of new ruin cores. On each Loading event for this spec, values still at earlier defaults are
 * rewritten to the current ones and saved.
 */
package com.teldavo.cultivation.cultivation.world;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class WorldRealmConfig
{
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.DoubleValue YEARS_PER_SECOND;
    public static final ForgeConfigSpec.DoubleValue YEARS_PER_CAST;
    public static final ForgeConfigSpec.IntValue LINGJIE_ORIGIN_PERCENT;

    static
    {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("world_pressure");
        // Zero charges nothing, since WorldRealmPressure.spend returns early for non-positive
        // years.
        YEARS_PER_SECOND = b.comment("Player-only remaining lifespan lost per loaded second at or above this world's " +
                        "ceiling (default: 0.2 years). Players in the Overworld (any realm) and non-player bodies " +
                        "pay no periodic cost; the Nether, End, Lingjie and Mojie still charge it.")
                .defineInRange("yearsPerSecond", 0.2D, 0.0D, 1_000.0D);
        YEARS_PER_CAST = b.comment("Player-only lifespan cost per explicitly initiated spell with a positive Qi " +
                        "payment (default: 4 years); passive, automatic, free and failed casts pay nothing.")
                .defineInRange("yearsPerSuccessfulCast", 4.0D, 0.0D, 10_000.0D);
        b.pop();
        b.push("generation");
        LINGJIE_ORIGIN_PERCENT = b.comment("Lingjie percent in newly generated ruin cores (0-50); Mojie receives " +
                        "50 minus this value. Existing cores are unchanged.")
                .defineInRange("lingjieOriginPercent", 20, 0, 50);
        b.pop();
        SPEC = b.build();
    }

    @SubscribeEvent
    public static void onConfigLoading(ModConfigEvent.Loading event)
    {
        // Comparing the spec by identity ignores Loading events for any other config of the mod;
        // the returned flag is not used here.
        if (event.getConfig().getSpec() == SPEC)
            migrateLegacyLifespanDefaults();
    }

    /**
     * Rewrites values still at an old default to the current default and saves them.
     * Returns whether anything changed.
     */
    public static boolean migrateLegacyLifespanDefaults()
    {
        boolean changed = false;
        // Exact equality: any stored 1.0, whether left as the old default or entered by hand,
        // becomes 0.2.
        if (YEARS_PER_SECOND.get() == 1.0D)
        {
            YEARS_PER_SECOND.set(0.2D);
            // Saving writes the new value back to the config file, so the next load no longer sees
            // the old default.
            YEARS_PER_SECOND.save();
            changed = true;
        }
        if (YEARS_PER_CAST.get() == 10.0D)
        {
            YEARS_PER_CAST.set(4.0D);
            YEARS_PER_CAST.save();
            changed = true;
        }
        // Only the exact old default is migrated; other values stay intact.
        if (LINGJIE_ORIGIN_PERCENT.get() == 3)
        {
            LINGJIE_ORIGIN_PERCENT.set(20);
            LINGJIE_ORIGIN_PERCENT.save();
            changed = true;
        }
        return changed;
    }

    private WorldRealmConfig()
    {
    }
}
