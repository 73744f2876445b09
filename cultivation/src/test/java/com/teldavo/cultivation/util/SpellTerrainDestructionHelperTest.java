/*
 * Exercises SpellTerrainDestructionHelper with the terrain-destruction config switched on in each
 * test and restored in finally. One test builds a high formation core plate with a sect protection
 * flag and registers a wandering cultivator as commander of a demon siege on that core. It checks
 * that the fighter's write is refused until the plate is deactivated. The other tests check that
 * the personal spirit shield barrier state is refused, that a cell near an unloaded chunk is left
 * alone without loading that chunk, and that a bedrock cell cannot be broken yet may be replaced
 * by one specific state.
 */
package com.teldavo.cultivation.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeBattle;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeTarget;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** A demon siege's fighter writes no terrain with its spells while its target's protection dome stands. */
class SpellTerrainDestructionHelperTest {
    @Test
    void aSiegeFighterLeavesTheTerrainAloneUntilTheDomeFalls() {
        Launcher host = TestHost.get();
        BlockPos core = new BlockPos(116_400, 80, 20);
        BlockPos flag = core.m_122030_(3);
        BlockPos spot = core.m_122020_(12);
        TestHost.keepLoaded(host.level, core, spot);
        DemonSiegeData data = DemonSiegeData.get(host.server);
        WanderingCultivatorEntity fighter = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // The config value is read before any change so that finally can restore whatever the
        // shared host had.
        boolean terrain = ModCommonConfig.spellTerrainDestructionEnabled();
        DemonSiegeData.Campaign campaign = new DemonSiegeData.Campaign(fighter.m_20148_(), false);
        try {
            ModCommonConfig.setSpellTerrainDestructionEnabled(true);
            fighter.m_6034_(spot.m_123341_() + 0.5, 80, spot.m_123343_() + 0.5);
            host.level.m_7967_(fighter);
            level(host, core, flag);
            FormationCorePlateBlockEntity plate = (FormationCorePlateBlockEntity) host.level.m_7702_(core);
            // The array is configured with the single flag; a false result would leave no dome to
            // test against.
            assertTrue(plate.configureGeneratedSectArray("siege terrain", Map.of(flag, 4), 4));
            campaign.phase = DemonSiegeData.Phase.WAVES;
            // The target is saved to a tag so that a "Breach" compound holding the core's packed
            // position can be added to it next.
            campaign.target = new DemonSiegeTarget("sect:" + UUID.randomUUID(), "\"Fixture\"", host.level.m_46472_().m_135782_().toString(),
                    core, 10, new AABB(core).m_82400_(20.0D)).save();
            CompoundTag breach = new CompoundTag();
            breach.m_128356_("Active", core.m_121878_());
            campaign.target.m_128365_("Breach", breach);
            // The campaign is stored under its leaderId and removed by the same key in finally.
            data.campaigns.put(campaign.leaderId, campaign);
            DemonSiegeBattle.register(data, campaign, fighter, DemonSiegeData.Role.COMMANDER);

            assertFalse(SpellTerrainDestructionHelper.setBlock(host.level, spot, Blocks.f_50069_.m_49966_(), 3, fighter), "the dome stands");
            // Deactivating the plate brings the dome down, after which the identical write goes
            // through.
            plate.deactivate();
            assertTrue(SpellTerrainDestructionHelper.setBlock(host.level, spot, Blocks.f_50069_.m_49966_(), 3, fighter), "the dome fell");
        } finally {
            // The fighter leaves both siege maps before it is discarded, so the shared
            // DemonSiegeData is left as it was.
            data.units.remove(fighter.m_20148_());
            data.campaigns.remove(campaign.leaderId);
            fighter.m_146870_();
            ModCommonConfig.setSpellTerrainDestructionEnabled(terrain);
            host.level.m_46961_(core, false);
            // Walks the box between the core offset by (-6, -6, -6) and by (6, 6, 13), which
            // covers the plate, the flag and the fighter's spot. Only cells that are not already
            // cleared get written.
            for (BlockPos pos : BlockPos.m_121940_(core.m_7918_(-6, -6, -6), core.m_7918_(6, 6, 13))) {
                if (!host.level.m_8055_(pos).m_60795_()) host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
            host.tick(1);
        }
    }

    /**
     * Builds the sect array: first a block in a neighbouring cell of both the core and the flag,
     * then the high formation core plate and the high sect protection flag themselves.
     */
    private static void level(Launcher host, BlockPos core, BlockPos flag) {
        host.level.m_7731_(core.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        host.level.m_7731_(flag.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        host.level.m_7731_(core, ModBlocks.HIGH_FORMATION_CORE_PLATE.get().m_49966_(), 2);
        host.level.m_7731_(flag, ModBlocks.HIGH_SECT_PROTECTION_FLAG.get().m_49966_(), 2);
    }

    @Test
    void noSpellWritesAPersonalShieldBarrier() {
        Launcher host = TestHost.get();
        BlockPos spot = new BlockPos(215_020, 70, 10);
        boolean terrain = ModCommonConfig.spellTerrainDestructionEnabled();
        try {
            ModCommonConfig.setSpellTerrainDestructionEnabled(true);
            assertFalse(SpellTerrainDestructionHelper.setBlock(host.level, spot, ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_(), 18));
            assertTrue(host.level.m_8055_(spot).m_60795_());
        } finally {
            ModCommonConfig.setSpellTerrainDestructionEnabled(terrain);
            host.level.m_7731_(spot, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aSpellLeavesACellWithinTwoBlocksOfAnUnloadedChunkAlone() {
        Launcher host = TestHost.get();
        // 250014 >> 4 = 15625, and that chunk's last column is 250015. The next chunk, 15626,
        // starts at 250016, two blocks away, and must still be unloaded at the end. The inner
        // cell, 250008, sits eight blocks from that border.
        BlockPos edge = new BlockPos(250_014, 70, 10);
        BlockPos inner = new BlockPos(250_008, 70, 10);
        boolean terrain = ModCommonConfig.spellTerrainDestructionEnabled();
        try {
            ModCommonConfig.setSpellTerrainDestructionEnabled(true);
            host.level.m_7731_(edge, Blocks.f_50069_.m_49966_(), 3);
            assertFalse(SpellTerrainDestructionHelper.canBreakTerrainBlock(host.level, edge), "the chunk east of it is not loaded");
            assertFalse(SpellTerrainDestructionHelper.setBlock(host.level, edge, Blocks.f_50016_.m_49966_(), 3, null));
            // The inner write succeeds under the same config, so the refusals at the edge come
            // from its distance to the unloaded chunk.
            assertTrue(SpellTerrainDestructionHelper.setBlock(host.level, inner, Blocks.f_50069_.m_49966_(), 3, null));
            assertFalse(host.level.m_7726_().m_5563_(250_016 >> 4, 10 >> 4), "no write loaded the chunk east of it");
        } finally {
            ModCommonConfig.setSpellTerrainDestructionEnabled(terrain);
            host.level.m_7731_(edge, Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(inner, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aSpellFreezeMayStandInForBedrockWhichStaysUnbreakable() {
        Launcher host = TestHost.get();
        BlockPos spot = new BlockPos(230_300, 70, 10);
        boolean terrain = ModCommonConfig.spellTerrainDestructionEnabled();
        try {
            ModCommonConfig.setSpellTerrainDestructionEnabled(true);
            host.level.m_7731_(spot, Blocks.f_50752_.m_49966_(), 3);
            assertFalse(SpellTerrainDestructionHelper.canBreakTerrainBlock(host.level, spot));
            // canBreakTerrainBlock says no, yet setBlock still accepts this one replacement state,
            // so the two checks decide separately.
            assertTrue(SpellTerrainDestructionHelper.setBlock(host.level, spot, Blocks.f_50126_.m_49966_(), 3, null));
            assertTrue(host.level.m_8055_(spot).m_60713_(Blocks.f_50126_));
        } finally {
            ModCommonConfig.setSpellTerrainDestructionEnabled(terrain);
            host.level.m_7731_(spot, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
