/*
 * Checks that the Dharma Body Manifestation spell cannot be switched off through the
 * passive-disable list. It tries both the live setter and a disabled entry written into saved data
 * before loading. It also checks that the spell's tooltip carries its own cost row in place of the
 * shared one.
 */
package com.teldavo.cultivation.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import org.junit.jupiter.api.Test;

/** The Dharma Body is toggled by its cast: no passive-disable entry holds it, live or saved, and its tooltip shows its own cost row. */
class DharmaSpellToggleTest {
    /**
     * Shared by both tests so each one reads the same enum constant.
     */
    private static final Spell DHARMA = Spell.DHARMA_BODY_MANIFESTATION;

    @Test
    void passiveDisableResidueNeverSwitchesTheDharmaBodyOff() {
        // A fresh data object at Body Integration, so the realm's spells are granted before the
        // disable attempt.
        CultivationData data = new CultivationData();
        data.setRealm(Realm.BODY_INTEGRATION);
        data.ensureSpellsForRealm();
        // The disable request is ignored for this spell: it stays enabled and no id is added to
        // the disabled set.
        data.setSpellEnabled(DHARMA, false);
        assertTrue(data.isSpellEnabled(DHARMA));
        assertFalse(data.getDisabledSpells().contains(DHARMA.id()));

        // Write the spell's id straight into the saved list (type 8 is the string tag type), so
        // loading sees the disabled entry a player's old save could hold.
        CompoundTag saved = data.serializeNBT();
        ListTag disabled = saved.m_128437_("disabledSpells", 8);
        disabled.add(StringTag.m_129297_(DHARMA.id()));
        saved.m_128365_("disabledSpells", disabled);
        CultivationData loaded = new CultivationData();
        loaded.deserializeNBT(saved);
        // Loading drops the entry again, so the saved path keeps the same rule as the live setter.
        assertTrue(loaded.isSpellEnabled(DHARMA));
        assertFalse(loaded.getDisabledSpells().contains(DHARMA.id()));
    }

    @Test
    void theTooltipShowsTheDynamicCostRowInsteadOfTheStaticOne() {
        // Collects the translation key of each tooltip line built from translatable contents;
        // literal lines are filtered out.
        List<String> keys = DHARMA.tooltipLines(false).stream()
                .map(Component::m_214077_)
                .filter(c -> c instanceof TranslatableContents)
                .map(c -> ((TranslatableContents) c).m_237508_())
                .toList();
        // The spell's own cost key must appear exactly once, so a duplicated row fails as well as
        // a missing one.
        assertEquals(1, keys.stream().filter("spell.teldavo_cultivation.dharma_body_manifestation.cost"::equals).count());
        assertFalse(keys.contains("spell.teldavo_cultivation.cost"));
    }
}
