/*
 * On the shared test host's player, loads default cultivation data and sets Golden Core. It then
 * uses the Natal Sword Art book and checks that exactly two spells were gained. The finally block
 * restores the saved data and the held stack, so later tests on the same host see the player as
 * before.
 */
package com.teldavo.cultivation.cultivation.technique;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class NatalSwordTechniqueTest {
    @Test
    void learningTheArtFromItsBookGrantsExactlyJinghongAndCommand() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // Both the data and the main-hand stack are captured before the try, so finally can put
        // them back even if an assertion fails.
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND).m_41777_();
        try {
            // Loads a fresh CultivationData's tag so the test starts from default data rather than
            // whatever earlier tests left.
            data.deserializeNBT(new CultivationData().serializeNBT());
            data.setRealm(Realm.GOLDEN_CORE);
            List<Spell> before = new ArrayList<>(List.of(Spell.values()));
            // before holds the spells known before the book is used. gained keeps only spells
            // known afterwards and absent from before, and Set.copyOf makes the comparison ignore
            // enum order.
            before.removeIf(s -> !data.hasSpell(s));
            host.use(ModItems.TECHNIQUE_BOOKS.get(Technique.NATAL_SWORD_ART).getId().toString());
            assertTrue(data.getLearnedTechniques().contains(Technique.NATAL_SWORD_ART.id()));
            List<Spell> gained = new ArrayList<>(List.of(Spell.values()));
            gained.removeIf(s -> !data.hasSpell(s) || before.contains(s));
            assertEquals(Set.of(Spell.NATAL_SWORD_JINGHONG, Spell.NATAL_SWORD_COMMAND), Set.copyOf(gained));
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }
}
