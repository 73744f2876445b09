/*
 * Builds a small sect site, a high formation core plate configured with one protection flag, and
 * spawns a wandering cultivator assigned to that sect with the core as its home. It then registers
 * a siege campaign in the WAVES phase whose target names the sect. After one entity tick the
 * member must suppress its home routine and hold a DemonSiegeDefense goal. The campaign is added
 * only after the first check, so the same member is seen both before and during the siege.
 */
package com.teldavo.cultivation.siege;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeDefense;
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

/** A member of a besieged sect leaves its home routine and takes the siege's shelter duty while its dome stands. */
class DemonSiegeDefenseTest {
    @Test
    void aBesiegedSectsMemberShelters() {
        Launcher host = TestHost.get();
        BlockPos core = new BlockPos(116_500, 80, 20);
        BlockPos flag = core.m_122030_(3);
        // A random sect id, so the target key "sect:" + id matches no other sect.
        String sect = UUID.randomUUID().toString();
        DemonSiegeData data = DemonSiegeData.get(host.server);
        DemonSiegeData.Campaign campaign = new DemonSiegeData.Campaign(UUID.randomUUID(), false);
        WanderingCultivatorEntity member = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            // Each of the core and the flag gets a stone block at its m_7495_ position before the
            // plate and flag are set.
            for (BlockPos pos : new BlockPos[] {core, flag}) host.level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            host.level.m_7731_(core, ModBlocks.HIGH_FORMATION_CORE_PLATE.get().m_49966_(), 2);
            host.level.m_7731_(flag, ModBlocks.HIGH_SECT_PROTECTION_FLAG.get().m_49966_(), 2);
            // The sect array must be configured successfully, with the flag given 4, before the
            // member is assigned.
            assertTrue(((FormationCorePlateBlockEntity) host.level.m_7702_(core)).configureGeneratedSectArray("besieged", Map.of(flag, 4), 4));
            // Ten blocks from the core along x, inside the 20.0 box the target is built with.
            member.m_6034_(core.m_123341_() + 10.5, 80, core.m_123343_() + 0.5);
            member.assignSectMembership(sect, "Besieged", SectRole.GUARD_DISCIPLE, member.m_20183_(), null, null, core, false);
            host.level.m_7967_(member);
            // Checked before any campaign exists, so the later true result comes from the siege.
            assertFalse(member.isSiegeHomeRoutineSuppressed(), "no siege yet");
            campaign.phase = DemonSiegeData.Phase.WAVES;
            // Saved as a tag holding the sect key, the quoted name, this level's dimension id, the
            // core, 10, and a box made from the core with m_82400_(20.0D).
            campaign.target = new DemonSiegeTarget("sect:" + sect, "\"Besieged\"", host.level.m_46472_().m_135782_().toString(),
                    core, 10, new AABB(core).m_82400_(20.0D)).save();
            CompoundTag breach = new CompoundTag();
            // The breach's Active entry stores the core's position as a long.
            breach.m_128356_("Active", core.m_121878_());
            campaign.target.m_128365_("Breach", breach);
            // Putting the campaign under its leader id makes it visible through DemonSiegeData.
            data.campaigns.put(campaign.leaderId, campaign);
            // One tick lets the member re-evaluate now that the campaign is present.
            member.m_8119_();
            assertTrue(member.isSiegeHomeRoutineSuppressed(), "the besieged member's home routine yields");
            assertTrue(member.f_21345_.m_25386_().anyMatch(goal -> goal.m_26015_() instanceof DemonSiegeDefense),
                    "the member takes the shelter duty");
        } finally {
            // The campaign is removed first, then the member and the blocks, so later tests don't
            // see this siege.
            data.campaigns.remove(campaign.leaderId);
            member.m_146870_();
            host.level.m_46961_(core, false);
            // Sets every non-air block in the box from core offset (-6, -6, -6) to (11, 6, 6) to
            // air, which covers the member's spawn 10 blocks along x.
            for (BlockPos pos : BlockPos.m_121940_(core.m_7918_(-6, -6, -6), core.m_7918_(11, 6, 6))) {
                if (!host.level.m_8055_(pos).m_60795_()) host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
            host.tick(1);
        }
    }
}
