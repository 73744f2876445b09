package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.NaturalRespawnTicker;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistry;
import org.junit.jupiter.api.Test;

/**
 * The spawn biome modifiers (forge:add_spawns) fill the named biomes' spawn lists when the data loads, and the
 * natural respawn finds its candidates there: in the host world's plains it places the wandering cultivator and
 * the Qingxiao Yulin, on its own as the server ticks.
 */
class BiomeSpawnModifiersTest {
    private static boolean lists(String biome, MobCategory category, EntityType<?> type, int weight) {
        Biome found = ForgeRegistry.of(Registries.f_256952_).getValue(new ResourceLocation(biome));
        return found != null && found.getMobSettings().getMobs(category).unwrap().stream()
                .anyMatch(d -> d.type == type && d.getWeight().asInt() == weight);
    }

    /**
     * Natural respawn attempts at columns 48 blocks east of the player (on the ground the host world's generator
     * laid), chance 1, until one places a mob.
     */
    private static Entity respawn(Launcher host, double npcShare) {
        Vec3 player = host.player.m_20182_();
        NaturalRespawnTicker.Settings settings = new NaturalRespawnTicker.Settings(1.0D, 6, 4, 0L, npcShare);
        for (int i = 0; i < 60; i++) {
            int x = (int) Math.floor(player.f_82479_) + 48 + (i % 8) * 2;
            int z = (int) Math.floor(player.f_82481_) + (i / 8) * 2;
            if (NaturalRespawnTicker.attemptAtColumn(host.level, host.level.m_7726_().m_7131_(x >> 4, z >> 4), x, z,
                    host.level.m_213780_(), settings, List.of(player))) {
                return NaturalRespawnTicker.lastSpawnedForGameTest();
            }
        }
        return null;
    }

    @Test
    void theModifiersFillTheirBiomesAndTheRespawnPlacesTheirMobs() {
        Launcher host = TestHost.get();
        assertTrue(lists("minecraft:swamp", MobCategory.CREATURE, ModEntities.XUAN_GUI.get(), 2));
        assertTrue(lists("minecraft:ocean", MobCategory.WATER_CREATURE, ModEntities.JIAOREN.get(), 5));
        host.tick(1); // the player's view makes the chunks around it
        try {
            Entity npc = respawn(host, 1.0D);
            assertInstanceOf(WanderingCultivatorEntity.class, npc);
            assertNotSame(Realm.MORTAL, ((WanderingCultivatorEntity) npc).getRealm());
            npc.m_146870_();
            Entity beast = respawn(host, 0.0D);
            assertSame(ModEntities.QINGXIAO_YULIN.get(), beast == null ? null : beast.m_6095_());
            beast.m_146870_();
        } finally {
            NaturalRespawnTicker.clearForGameTest();
        }
    }

    /**
     * Server ticks alone bring a plains mob onto the world's own ground around the player: at each hundredth tick the
     * respawn (off in the other tests) samples a chunk, here each sample passing its chance, and places a mob where
     * its rules allow. The ticks run in whole hundreds, so the mob is seen where it was placed.
     */
    @Test
    void serverTicksBringAPlainsMobOntoTheGroundAroundThePlayer() {
        Launcher host = TestHost.get();
        double chance = ModCommonConfig.NATURAL_RESPAWN_CHANCE_PER_SAMPLE.get();
        NaturalRespawnTicker.clearForGameTest();
        try {
            ModCommonConfig.NATURAL_RESPAWN_ENABLED.set(true);
            ModCommonConfig.NATURAL_RESPAWN_CHANCE_PER_SAMPLE.set(1.0D);
            host.tick((int) ((100 - host.level.m_46467_() % 100) % 100));
            for (int i = 0; i < 40 && NaturalRespawnTicker.spawnedForGameTest() == 0; i++) {
                host.run("tick 100");
            }
            Entity mob = NaturalRespawnTicker.lastSpawnedForGameTest();
            assertTrue(mob instanceof WanderingCultivatorEntity || mob.m_6095_() == ModEntities.QINGXIAO_YULIN.get(), String.valueOf(mob));
            Vec3 player = host.player.m_20182_();
            assertTrue(Math.hypot(mob.m_20185_() - player.f_82479_, mob.m_20189_() - player.f_82481_) >= 32.0D, "32 blocks or more from the player");
            assertEquals(64.0D, mob.m_20186_(), "on the ground");
            assertSame(Blocks.f_50440_, host.level.m_8055_(mob.m_20183_().m_7495_()).m_60734_(), "the world's own ground");
            mob.m_146870_();
        } finally {
            ModCommonConfig.NATURAL_RESPAWN_CHANCE_PER_SAMPLE.set(chance);
            ModCommonConfig.NATURAL_RESPAWN_ENABLED.set(false);
            NaturalRespawnTicker.clearForGameTest();
        }
    }
}
