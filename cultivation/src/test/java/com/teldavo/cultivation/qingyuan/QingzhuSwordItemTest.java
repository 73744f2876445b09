/*
 * Puts a Qingzhu sword holding 20 lightning charge in the player's hand and posts hurt events
 * against an NPC with morality -50. A sneak-use switches the lightning off, so a hit keeps its
 * plain amount and the charge stays 20; a second use switches it on, the next hit deals 1.2 times
 * plain and leaves 8, and 8 is then too little for another boosted hit. A second NPC holding a
 * sword with no charge and 5 qi gets one tick event and must gain one charge for one qi. The
 * player's held item and sneak flag are restored and both NPCs discarded.
 */
package com.teldavo.cultivation.qingyuan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

class QingzhuSwordItemTest {
    /**
     * Both NPCs get the same position and neither is added to the level.
     */
    private static WanderingCultivatorEntity npc(Launcher host) {
        WanderingCultivatorEntity npc = new WanderingCultivatorEntity(new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        npc.m_6034_(17300.5, 64, 10.5);
        return npc;
    }

    private static float hit(Launcher host, WanderingCultivatorEntity victim) {
        // The source is built from the player, so the listeners can find the sword in the player's
        // hand.
        LivingHurtEvent event = new LivingHurtEvent(victim, host.level.m_269111_().m_269075_(host.player), 10.0F);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getAmount();
    }

    @Test
    void aChargedBladeSpendsTwelveChargeForAFifthMoreDamageOnAnEvilFoe() {
        Launcher host = TestHost.get();
        // Saved so the finally block can put the original stack back in the main hand.
        ItemStack before = host.player.m_21205_().m_41777_();
        WanderingCultivatorEntity evil = npc(host), wielder = npc(host);
        try {
            ItemStack sword = new ItemStack(QingyuanContent.SWORD.get());
            // Charge is written straight into the stack's tag under QingzhuLightning.
            sword.m_41784_().m_128405_("QingzhuLightning", 20);
            host.player.m_21008_(InteractionHand.MAIN_HAND, sword);
            evil.setMorality(-50);
            // Sneaking stays on for both uses below.
            host.player.m_20260_(true);
            sword.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND);
            assertFalse(QingzhuSwordItem.enabled(sword), "sneak-use turns the lightning off");
            // With the lightning off this is the baseline hit, and it spends no charge.
            float plain = hit(host, evil);
            assertEquals(20, QingzhuSwordItem.charge(sword));
            // The second use turns the lightning back on, which the boosted hit that follows
            // relies on.
            sword.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND);
            assertEquals(plain * 1.2F, hit(host, evil), 1e-4);
            // 20 minus 12 leaves 8.
            assertEquals(8, QingzhuSwordItem.charge(sword));
            assertEquals(plain, hit(host, evil), 1e-4, "under twelve charge the blade strikes plainly");

            ItemStack held = new ItemStack(QingyuanContent.SWORD.get());
            wielder.m_21008_(InteractionHand.MAIN_HAND, held);
            // The wielder gets 5 qi to pay for recharging.
            wielder.setCombatQiForGameTest(5L, 100L);
            // Set to 40 before the single tick event is posted; the charge check below depends on
            // this count.
            wielder.f_19797_ = 40;
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(wielder));
            assertEquals(1, QingzhuSwordItem.charge(held), "a held blade recharges once a second");
            // 5 minus 1 leaves 4, one qi for one charge.
            assertEquals(4L, wielder.getCurrentQi(), "paid with the holder's qi");
        } finally {
            host.player.m_20260_(false);
            host.player.m_21008_(InteractionHand.MAIN_HAND, before);
            evil.m_146870_();
            wielder.m_146870_();
        }
    }
}
