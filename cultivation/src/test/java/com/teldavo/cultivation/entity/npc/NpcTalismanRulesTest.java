/*
 * Checks how spawn reason drives a cultivator's talisman stock and custom spells. spawn finalizes
 * a cultivator with a fixed UUID and a tag forcing Golden Core. The test compares its talismans,
 * as tag-and-count strings, with NpcTalismanRules.rollNaturalStock for the same UUID and realm,
 * and its custom spells with NpcCustomSpellRules.generate. It then checks that a saved copy and a
 * second finalization keep the same stock, that a realm change re-derives the spells, and that a
 * COMMAND spawn gets neither.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A naturally spawned cultivator carries its realm's talisman stock and custom spells; other spawns carry none. */
class NpcTalismanRulesTest {
    /**
     * Calls m_6518_ with the given reason and a tag whose forcedRealmId is Golden Core's id; the
     * DifficultyInstance is built from the level's m_46791_ with 0L, 0L and 0F.
     */
    private static WanderingCultivatorEntity spawn(Launcher host, UUID id, MobSpawnType reason) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_20084_(id);
        CompoundTag forced = new CompoundTag();
        forced.m_128359_("forcedRealmId", Realm.GOLDEN_CORE.id());
        npc.m_6518_(host.level, new DifficultyInstance(host.level.m_46791_(), 0L, 0L, 0F), reason, null, forced);
        return npc;
    }

    /**
     * Collects each container slot that NpcTalismanRules.isTalisman accepts as "tag x count" from
     * m_41783_ and m_41613_, in slot order, so two lists are equal only with the same stacks in
     * the same order.
     */
    private static List<String> talismans(WanderingCultivatorEntity npc) {
        List<String> out = new ArrayList<>();
        for (int slot = 0; slot < npc.m_35311_().m_6643_(); slot++) {
            ItemStack stack = npc.m_35311_().m_8020_(slot);
            if (NpcTalismanRules.isTalisman(stack)) out.add(stack.m_41783_() + "x" + stack.m_41613_());
        }
        return out;
    }

    @Test
    void aNaturalSpawnRollsItsUuidStockAndRungSpellsOnceAndACommandSpawnGetsNeither() {
        Launcher host = TestHost.get();
        UUID id = new UUID(34_000L, 1L);
        // STRUCTURE is the reason for the first spawn; expected is rebuilt from rollNaturalStock
        // with the same UUID and realm, so a match shows the stock follows from those two.
        WanderingCultivatorEntity natural = spawn(host, id, MobSpawnType.STRUCTURE);
        List<String> expected = new ArrayList<>();
        for (NpcTalismanRules.StockEntry entry : NpcTalismanRules.rollNaturalStock(id, Realm.GOLDEN_CORE)) {
            ItemStack stack = entry.createStack();
            expected.add(stack.m_41783_() + "x" + stack.m_41613_());
        }
        // An empty roll would make the list comparison pass trivially, so it is ruled out first.
        assertFalse(expected.isEmpty());
        assertEquals(expected, talismans(natural));
        assertEquals(NpcCustomSpellRules.generate(id, Realm.GOLDEN_CORE), natural.getCustomSpellDefinitions());

        WanderingCultivatorEntity restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // The restored copy is loaded from the natural one's saved tag (m_20240_ into m_20258_)
        // before the second finalization, so it carries the first roll.
        restored.m_20258_(natural.m_20240_(new CompoundTag()));
        // Finalizing again, now as NATURAL with no tag, must not add a second stock.
        natural.m_6518_(host.level, new DifficultyInstance(host.level.m_46791_(), 0L, 0L, 0F), MobSpawnType.NATURAL, null, null);
        assertEquals(expected, talismans(natural), "the stock is rolled once");
        assertEquals(expected, talismans(restored));

        restored.setRealmForGameTest(Realm.SOUL_FORMATION);
        assertEquals(NpcCustomSpellRules.generate(id, Realm.SOUL_FORMATION), restored.getCustomSpellDefinitions(),
                "a realm change re-derives the natural spells");

        // A different UUID with COMMAND as reason: no talismans, and no custom spells even after a
        // realm change.
        WanderingCultivatorEntity command = spawn(host, new UUID(34_000L, 2L), MobSpawnType.COMMAND);
        assertTrue(talismans(command).isEmpty());
        command.setRealmForGameTest(Realm.SOUL_FORMATION);
        assertTrue(command.getCustomSpellDefinitions().isEmpty());
    }
}
