package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.NaturalRespawnTicker;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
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
 * the Qingxiao Yulin.
 */
class BiomeSpawnModifiersTest {
    private static boolean lists(String biome, MobCategory category, EntityType<?> type, int weight) {
        Biome found = ForgeRegistry.of(Registries.f_256952_).getValue(new ResourceLocation(biome));
        return found != null && found.getMobSettings().getMobs(category).unwrap().stream()
                .anyMatch(d -> d.type == type && d.getWeight().asInt() == weight);
    }

    /**
     * Natural respawn attempts at columns 48 blocks east of the player (each on a stone block, as the stand-in world
     * has no ground of its own), chance 1, until one places a mob.
     */
    private static Entity respawn(Launcher host, double npcShare, List<BlockPos> ground) {
        Vec3 player = host.player.m_20182_();
        NaturalRespawnTicker.Settings settings = new NaturalRespawnTicker.Settings(1.0D, 6, 4, 0L, npcShare);
        for (int i = 0; i < 60; i++) {
            int x = (int) Math.floor(player.f_82479_) + 48 + (i % 8) * 2;
            int z = (int) Math.floor(player.f_82481_) + (i / 8) * 2;
            TestHost.keepLoaded(host.level, new BlockPos(x, 64, z), new BlockPos(x, 64, z));
            ground.add(new BlockPos(x, 63, z));
            host.level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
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
        List<BlockPos> ground = new ArrayList<>();
        try {
            Entity npc = respawn(host, 1.0D, ground);
            assertInstanceOf(WanderingCultivatorEntity.class, npc);
            assertNotSame(Realm.MORTAL, ((WanderingCultivatorEntity) npc).getRealm());
            npc.m_146870_();
            Entity beast = respawn(host, 0.0D, ground);
            assertSame(ModEntities.QINGXIAO_YULIN.get(), beast == null ? null : beast.m_6095_());
            beast.m_146870_();
        } finally {
            NaturalRespawnTicker.clearForGameTest();
            ground.forEach(pos -> host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3));
        }
    }
}
