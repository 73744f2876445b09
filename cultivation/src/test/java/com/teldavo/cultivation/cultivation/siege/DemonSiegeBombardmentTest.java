/*
 * Builds a formation core plate and a protection flag on support blocks and configures them as a
 * generated sect array. It places a raider unit about 12 blocks from the core, in a waves-phase
 * campaign whose target surrounds the core. The raider has qi for two and a half fireballs, and
 * ticking must show one cast per CAST_INTERVAL, the plate's qi unchanged at launch, and the core
 * recorded as the active breach in the target tag. The finally block cancels bombardment and
 * breach for the raider, removes unit and campaign, discards the raider, tells the plate it was
 * removed and clears the four blocks.
 */
package com.teldavo.cultivation.cultivation.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The siege bombardment: a raider that meets a sect's protection dome on its way fires its spells at the dome, one cast per interval, paying qi. */
class DemonSiegeBombardmentTest {
    @Test
    void aRaiderFacingADomeBombardsItAtTheCastInterval() {
        Launcher host = TestHost.get();
        DemonSiegeData data = DemonSiegeData.get(host.server);
        BlockPos core = new BlockPos(36200, 70, 50);
        BlockPos flag = new BlockPos(36200, 70, 52);
        DemonSiegeData.Campaign campaign = new DemonSiegeData.Campaign(UUID.randomUUID(), false);
        campaign.phase = DemonSiegeData.Phase.WAVES;
        campaign.camp = new BlockPos(36230, 70, 50);
        // The target is stored in the campaign as a saved tag, radius 20 around the core; the
        // breach check below reads from this same tag.
        campaign.target = new DemonSiegeTarget("sect:h4-bombardment", Component.Serializer.m_130703_(Component.m_237113_("H4")),
                "minecraft:overworld", core, 20, new AABB(core).m_82377_(20.0, 40.0, 20.0)).save();
        WanderingCultivatorEntity raider = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        FormationCorePlateBlockEntity plate = null;
        try {
            host.level.m_7731_(core.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            host.level.m_7731_(flag.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            host.level.m_7731_(core, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 2);
            host.level.m_7731_(flag, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_(), 2);
            plate = (FormationCorePlateBlockEntity) host.level.m_7702_(core);
            // The plate must accept the array with its one flag, or the raider has no dome to
            // face.
            assertTrue(plate.configureGeneratedSectArray("h4 bombardment", Map.of(flag, 4), 4));
            // At x 36212.5 the raider stands 12.5 blocks from the core along x, inside the target
            // radius of 20.
            raider.m_6034_(36212.5, 70.0, 50.5);
            raider.m_20242_(true);
            raider.forceLearnSpellForGameTest(Spell.FIREBALL);
            // The cost comes from the same caster logic the raider uses, so the qi checks hold
            // whatever a fireball costs.
            long cost = NpcSpellCaster.spellCostForCast(raider, Spell.FIREBALL);
            // Qi of cost * 2 + cost / 2 pays for exactly two casts; for example, with cost 40 it
            // is 100, then 60 after one cast and 20 after two, short of a third.
            raider.setCombatQiForGameTest(cost * 2 + cost / 2, 1_000L);
            host.level.m_7967_(raider);
            data.campaigns.put(campaign.leaderId, campaign);
            // The unit carries the campaign's leader and battle ids, which ties the raider to this
            // campaign.
            data.units.put(raider.m_20148_(), new DemonSiegeData.Unit(raider.m_20148_(), campaign.leaderId, campaign.battleId,
                    DemonSiegeData.Role.RAIDER, "minecraft:overworld", raider.m_20183_()));
            long domeQi = plate.getCurrentQi();
            // Two ticks are enough for the first cast to spend its qi.
            host.tick(2);
            assertEquals(cost + cost / 2, raider.getCurrentQi(), "one cast in the first interval");
            // Read right after launch, the dome's qi must still equal the value read before
            // ticking.
            assertEquals(domeQi, plate.getCurrentQi(), "the fireball is launched: the dome pays only when it arrives");
            assertEquals(core.m_121878_(), campaign.target.m_128469_("Breach").m_128454_("Active"), "the dome is the active breach");
            // One more full interval allows exactly one further cast.
            host.tick(DemonSiegeBombardment.CAST_INTERVAL);
            assertEquals(cost / 2, raider.getCurrentQi(), "and another once the interval has passed");
            // Two more intervals with only cost / 2 left bring no cast, so the qi stays where it
            // was.
            host.tick(DemonSiegeBombardment.CAST_INTERVAL * 2);
            assertEquals(cost / 2, raider.getCurrentQi(), "without the qi for a cast it fires nothing");
        } finally {
            // Cancelling here keeps a failed assertion from leaving the raider bombarding or
            // holding a breach into later tests.
            DemonSiegeBombardment.cancel(raider);
            DemonSiegeBreach.release(raider);
            data.units.remove(raider.m_20148_());
            data.campaigns.remove(campaign.leaderId);
            raider.m_146870_();
            if (plate != null) {
                plate.onBlockRemoved();
            }
            // Clears the core, the flag and both support positions; one last tick runs before the
            // next test uses the shared host.
            for (BlockPos pos : new BlockPos[] {core, flag, core.m_7495_(), flag.m_7495_()}) {
                host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
            host.tick(1);
        }
    }
}
