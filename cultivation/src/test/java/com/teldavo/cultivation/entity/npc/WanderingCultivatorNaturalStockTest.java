/*
 * Forces a natural Golden Core birth with a chosen UUID and a raised stock multiplier. It then
 * checks that the inventory holds every stack the stock rules roll for that UUID, plus the rolled
 * lifespan pill, the breakthrough pills and a Qi Spring stack within a range. The multiplier is
 * read first and written back in the finally block, so the raised value does not carry into other
 * tests.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.config.BreakthroughLootConfig;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.loot.LifespanPillLootRules;
import com.teldavo.cultivation.loot.NaturalLootNpcRules;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * A cultivator born in the wild carries the stock rules' goods of its UUID and realm: NaturalLootNpcRules' stock, its
 * lifespan pill, the breakthrough materials the server's npc stock chances give and its realm's Qi Spring stack.
 */
class WanderingCultivatorNaturalStockTest {
    @Test
    void aWildBirthCarriesTheStockRulesGoods() {
        Launcher host = TestHost.get();
        double multiplier = BreakthroughLootConfig.NPC_STOCK_MULTIPLIER.get();
        UUID id = null;
        // Tries UUIDs (1,7), (2,7) and so on, stopping at the first for which rollNpcPill gives a
        // Golden Core pill, so the single-pill check below has something to count.
        for (long i = 1; id == null; i++) {
            if (LifespanPillLootRules.rollNpcPill(new UUID(i, 7L), Realm.GOLDEN_CORE) != null) id = new UUID(i, 7L);
        }
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            // Every configured chance times 100: each material the realm admits is stocked.
            BreakthroughLootConfig.NPC_STOCK_MULTIPLIER.set(100.0D);
            // The UUID is set before the spawn call, so the birth rolls with the same identity the
            // assertions roll with.
            npc.m_20084_(id);
            npc.m_6034_(150_700.5D, 64.0D, 140.5D);
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("forcedRealmId", Realm.GOLDEN_CORE.id());
            npc.m_6518_(host.level, host.level.m_6436_(npc.m_20183_()), MobSpawnType.NATURAL, null, tag);
            List<Spell> known = npc.getSpellIds().stream().map(Spell::byId).toList();
            // rollStock is called with the same UUID, realm, race, bloodline and known spells the
            // NPC was born with, so every stack it returns must be in the inventory at no less
            // than its count.
            for (ItemStack stack : NaturalLootNpcRules.rollStock(id, Realm.GOLDEN_CORE, npc.race(), npc.bloodline(), known)) {
                assertTrue(count(npc, stack.m_41720_()) >= stack.m_41613_(), stack.m_41720_().toString());
            }
            // Exactly one copy of the pill rolled for this UUID must be present; the search loop
            // above guarantees the roll is not null.
            assertEquals(1, count(npc, LifespanPillLootRules.rollNpcPill(id, Realm.GOLDEN_CORE)));
            assertEquals(1, count(npc, ModItems.NASCENT_BREAKTHROUGH_PILL.get()));
            assertTrue(count(npc, ModItems.ZHUJI_DAN.get()) >= 2 && count(npc, ModItems.JIEDAN_PILL.get()) >= 2);
            int springs = count(npc, ModItems.PILL_QI_SPRING_MID.get());
            assertTrue(springs >= 32 && springs <= 64, "Golden Core's top pill tier is MID: " + springs);
        } finally {
            // Restoring the multiplier before removing the NPC keeps the config change from
            // outliving this test even if an assertion failed.
            BreakthroughLootConfig.NPC_STOCK_MULTIPLIER.set(multiplier);
            npc.m_146870_();
        }
    }

    private static int count(WanderingCultivatorEntity npc, Item item) {
        // Totals the item over the whole inventory through the container's own count.
        return npc.m_35311_().m_18947_(item);
    }
}
