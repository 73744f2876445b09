/*
 * Follows a fallen member's corpse loot through sect inheritance. The first collect only locks the
 * corpse, and loot moves on a later collect once the ledger row is saved. Delivery then shares the
 * stones between the living heirs and pays each grant once. Because saving finishes later, the
 * test polls through a helper that sleeps and ticks between attempts. The finally block removes
 * the generated sect record.
 */
package com.teldavo.cultivation.worldgen.floating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A fallen member's remains pass to the living members of the original floating sect, through a ledger saved first. */
class FloatingSectInheritanceTest {
    /**
     * Polls up to 300 times, checking before each 10 ms sleep and single host tick, and returns
     * false if the condition never holds.
     */
    private static boolean await(Launcher host, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (done.getAsBoolean()) return true;
            Thread.sleep(10);
            host.tick(1);
        }
        return false;
    }

    /**
     * Sums low spirit stone stack sizes over every slot, so split stacks count together.
     */
    private static int stones(Container inventory) {
        int count = 0;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            if (inventory.m_8020_(i).m_150930_(ModItems.LOW_SPIRIT_STONE.get())) count += inventory.m_8020_(i).m_41613_();
        }
        return count;
    }

    /**
     * Makes a member registered both in the sect saved data and on the entity, placed at the sect
     * centre.
     */
    private static WanderingCultivatorEntity member(Launcher host, SectSavedData data, SectSavedData.SectRecord sect) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_6034_(18_700.5, 80, 100.5);
        assertTrue(data.registerNpcMember(npc, sect.id, SectRole.OUTER_DISCIPLE, null, null, null, null));
        npc.assignSectMembershipForGameTest(sect.id, sect.name, SectRole.OUTER_DISCIPLE, null);
        // floorMod keeps the tick count in 0 to 19 even for a negative id; an id of 45 gives 5.
        npc.f_19797_ = Math.floorMod(npc.m_19879_(), 20); // its delivery tick
        return npc;
    }

    @Test
    void theRemainsAreSharedInTurnOnlyOnceTheLedgerIsSavedAndEachGrantIsPaidOnce() throws Exception {
        Launcher host = TestHost.get();
        SectSavedData data = SectSavedData.get(host.level);
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(host.level, 18_019L, new BlockPos(18_700, 80, 100), false, 1);
        try {
            sect.floatingIsland.m_128356_("Origin", new BlockPos(18_650, 40, 50).m_121878_());
            sect.floatingIsland.m_128359_("Rotation", "NONE");
            WanderingCultivatorEntity heirA = member(host, data, sect);
            WanderingCultivatorEntity heirB = member(host, data, sect);
            WanderingCultivatorEntity fallen = member(host, data, sect);
            CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(host.level);
            // Builds the corpse from the fallen member, who must then receive nothing.
            corpse.setupNpcCorpse(fallen);
            corpse.m_6034_(18_701.5, 80, 100.5);
            assertTrue(corpse.moveItemIntoLoot(new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 5)));

            // The first collect locks the corpse and returns false with the loot still in it.
            assertFalse(FloatingSectInheritance.collect(heirA, sect, corpse), "nothing moves before the ledger row is on disk");
            assertTrue(corpse.hasLoot());
            // The lock flag is kept in the corpse's persistent data under the LOCK key.
            assertTrue(corpse.getPersistentData().m_128471_(FloatingSectInheritance.LOCK));
            // Retries until a collect succeeds, after which the corpse holds no loot.
            assertTrue(await(host, () -> FloatingSectInheritance.collect(heirA, sect, corpse)));
            assertFalse(corpse.hasLoot());

            // Both heirs try delivery on each pass until all five stones are in their inventories.
            assertTrue(await(host, () -> {
                FloatingSectInheritance.deliver(heirA, sect);
                FloatingSectInheritance.deliver(heirB, sect);
                return stones(heirA.m_35311_()) + stones(heirB.m_35311_()) == 5;
            }), "the heirs receive the remains once the release is saved");
            int a = stones(heirA.m_35311_());
            // Five stones shared in turn between two heirs leaves one with 3 and the other with 2.
            assertTrue(a == 2 || a == 3, "five stones shared in turn between two heirs: " + a);
            FloatingSectInheritance.deliver(heirA, sect);
            // A further delivery to heir A adds nothing.
            assertEquals(a, stones(heirA.m_35311_()), "a grant is paid once");
            assertEquals(0, stones(fallen.m_35311_()), "the fallen member is not an heir");
        } finally {
            data.removeGeneratedSectRecordForGameTest(sect.id);
        }
    }
}
