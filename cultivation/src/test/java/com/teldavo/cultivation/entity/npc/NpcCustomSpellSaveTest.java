/*
 * Checks how a naturally spawned cultivator saves its custom spells. A fixed UUID and a forced
 * Golden Core realm make the generated spells reproducible, so the restored entity can be compared
 * with a fresh NpcCustomSpellRules.generate call. Deleting the custom-spell key then models an
 * older save. That entity loads with no custom spells and gains none even when its realm changes.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.MobSpawnType;
import org.junit.jupiter.api.Test;

/** A natural cultivator saves its custom spells and its stock latch under their own keys; a save without the spells' key loads with none and derives none. */
class NpcCustomSpellSaveTest {
    @Test
    void theCustomSpellKeyCarriesTheLibraryAndItsAbsenceMeansNone() {
        Launcher host = TestHost.get();
        // The UUID is set before spawn setup because generation is keyed on it together with the
        // realm.
        UUID id = new UUID(132_000L, 7L);
        WanderingCultivatorEntity natural = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        natural.m_20084_(id);
        CompoundTag forced = new CompoundTag();
        // The forcedRealmId entry pins the realm so that the expected spells can be derived from
        // Golden Core.
        forced.m_128359_("forcedRealmId", Realm.GOLDEN_CORE.id());
        natural.m_6518_(host.level, new DifficultyInstance(host.level.m_46791_(), 0L, 0L, 0F), MobSpawnType.NATURAL, null, forced);
        CompoundTag image = natural.m_20240_(new CompoundTag());
        // The natural spawn must have set the talisman-stock latch, which is saved under its own
        // key apart from the spells.
        assertTrue(image.m_128471_("NpcNaturalTalismanStockSeeded"));

        WanderingCultivatorEntity restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        restored.m_20258_(image);
        assertEquals(NpcCustomSpellRules.generate(id, Realm.GOLDEN_CORE), restored.getCustomSpellDefinitions());

        // Only NpcCustomSpells is removed and the latch stays, so this load differs from the first
        // only by the missing spells.
        image.m_128473_("NpcCustomSpells");
        WanderingCultivatorEntity older = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        older.m_20258_(image);
        assertTrue(older.getCustomSpellDefinitions().isEmpty());
        older.setRealmForGameTest(Realm.SOUL_FORMATION);
        assertTrue(older.getCustomSpellDefinitions().isEmpty(), "nor is any derived on a realm change");
    }
}
