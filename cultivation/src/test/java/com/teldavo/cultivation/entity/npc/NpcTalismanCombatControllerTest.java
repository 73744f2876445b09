/*
 * Checks that a Golden Core cultivator uses a fireball talisman from slot 0 of its m_35311_
 * container only after an opening window. The target gets m_21557_(true) and m_20331_(true), and
 * the cultivator carries three fireball talismans. The test counts that stack: it must still be 3
 * after 100 ticks, then 2 after another 25 ticks plus the delay NpcTalismanRules.combatDelayTicks
 * returns for this UUID and index 0.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A cultivator that cannot hurt its target uses a carried attack talisman, but not before the fight has run 100 combat ticks. */
class NpcTalismanCombatControllerTest {
    @Test
    void aStrugglingCultivatorThrowsACarriedTalismanOnlyAfterTheSampledWindow() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie target = EntityType.f_20501_.m_20615_(host.level);
        // The fixed UUID is the same value later passed to combatDelayTicks through m_20148_, so
        // the computed wait matches this cultivator.
        npc.m_20084_(new UUID(34_300L, 1L));
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        npc.m_7678_(34_300.5, 65, 10.5, -90F, 0F);
        target.m_7678_(34_306.5, 65, 10.5, 90F, 0F);
        target.m_21557_(true);
        target.m_20331_(true);
        ItemStack fireball = InscribedTalismanItem.create(TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.FIREBALL)));
        // Three papers, so a single use shows as a drop to 2.
        fireball.m_41764_(3);
        npc.m_35311_().m_6836_(0, fireball);
        try {
            host.level.m_7967_(npc);
            host.level.m_7967_(target);
            npc.m_6710_(target);
            // The first 100 ticks cover one full 60-tick window and 40 ticks of the second; the
            // next call's 25 ticks carry the run to 125, past the 120 mark where the second window
            // closes.
            host.tick(100);
            assertEquals(3, npc.m_35311_().m_8020_(0).m_41613_(), "no talisman before the first sample window closes");
            // Struggling is judged when the second 60-tick window closes; the use follows its scheduled delay.
            host.tick(25 + NpcTalismanRules.combatDelayTicks(npc.m_20148_(), 0));
            // Exactly one paper must be spent in that span; a second use would drop the count to
            // 1.
            assertEquals(2, npc.m_35311_().m_8020_(0).m_41613_(), "one paper per use, the next at least 20 ticks later");
        } finally {
            npc.m_146870_();
            target.m_146870_();
        }
    }
}
