/*
 * Checks how the world config migrates old defaults. Three values are set, config-loading events
 * are posted on the mod event bus, and the values are read back. A loading event for the common
 * config leaves them alone. One for the world config moves 1.0 years per second to 0.2 and origin
 * percent 3 to 20, but keeps the chosen 7.0 per cast. All three values are restored in finally.
 */
package com.teldavo.cultivation.cultivation.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.config.ModCommonConfig;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.junit.jupiter.api.Test;

/** Loading the world config moves values still at their old defaults to the new ones and leaves chosen values alone. */
class WorldRealmConfigTest {
    @Test
    void loadingTheWorldConfigMigratesOnlyTheOldDefaults() {
        TestHost.get();
        double perSecond = WorldRealmConfig.YEARS_PER_SECOND.get();
        double perCast = WorldRealmConfig.YEARS_PER_CAST.get();
        int origin = WorldRealmConfig.LINGJIE_ORIGIN_PERCENT.get();
        try {
            WorldRealmConfig.YEARS_PER_SECOND.set(1.0D);
            WorldRealmConfig.YEARS_PER_CAST.set(7.0D);
            WorldRealmConfig.LINGJIE_ORIGIN_PERCENT.set(3);
            FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Loading(new ModConfig(ModConfig.Type.COMMON, ModCommonConfig.SPEC)));
            assertEquals(1.0D, WorldRealmConfig.YEARS_PER_SECOND.get(), "another config's loading changes nothing here");

            // Only this event carries WorldRealmConfig.SPEC, so it is the one that triggers the
            // migration.
            FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Loading(new ModConfig(ModConfig.Type.COMMON, WorldRealmConfig.SPEC)));
            assertEquals(0.2D, WorldRealmConfig.YEARS_PER_SECOND.get());
            assertEquals(7.0D, WorldRealmConfig.YEARS_PER_CAST.get(), "a chosen value stays");
            assertEquals(20, WorldRealmConfig.LINGJIE_ORIGIN_PERCENT.get());
        } finally {
            WorldRealmConfig.YEARS_PER_SECOND.set(perSecond);
            WorldRealmConfig.YEARS_PER_CAST.set(perCast);
            WorldRealmConfig.LINGJIE_ORIGIN_PERCENT.set(origin);
        }
    }
}
