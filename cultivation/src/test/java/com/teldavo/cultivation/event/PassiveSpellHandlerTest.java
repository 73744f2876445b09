/*
 * Checks Item Attraction with qi as the measure of a pull. The player starts with exactly 100 qi.
 * An item the player throws must leave qi at 100 after four ticks. A loose item spawned 3 blocks
 * away must lower qi after four more ticks. Both items are discarded and the player's position
 * restored in finally.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import host.Launcher;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Item Attraction leaves alone what its caster throws away, and still pulls what lies about. */
class PassiveSpellHandlerTest {
    @Test
    void aThrownItemIsNotPulledBackButALooseOneIs() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        Vec3 savedPos = host.player.m_20182_();
        ItemEntity thrown = null;
        ItemEntity loose = null;
        try {
            // The player is placed high in a far region, so only the two items this test spawns
            // are within reach.
            host.player.m_6034_(114_300.5D, 80.0D, 300.5D);
            data.learnSpell(Spell.ITEM_ATTRACTION);
            data.setSpellEnabled(Spell.ITEM_ATTRACTION, true);
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            // Exactly 100 qi, so any pull shows up as a drop below 100.
            data.setCurrentQi(100L);
            // The throw call must return the spawned item entity; a null here would fail the test
            // before any ticks run.
            thrown = host.player.m_36176_(new ItemStack(Items.f_42415_), false);
            assertNotNull(thrown, "the throw spawns the item");
            host.tick(4);
            assertEquals(100L, data.getCurrentQi(), "the caster's own throw is not pulled back");
            // The loose item lies 3 blocks from the player along x and was not thrown by anyone.
            loose = new ItemEntity(host.level, 114_303.5D, 80.0D, 300.5D, new ItemStack(Items.f_42415_));
            host.level.m_7967_(loose);
            host.tick(4);
            assertTrue(data.getCurrentQi() < 100L, "an item lying about is pulled, for Qi");
        } finally {
            if (thrown != null) thrown.m_146870_();
            if (loose != null) loose.m_146870_();
            host.player.m_6034_(savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_);
        }
    }
}
