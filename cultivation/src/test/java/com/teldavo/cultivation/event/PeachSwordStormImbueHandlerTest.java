/*
 * Checks the storm imbue on the low peach sword. Using the item calls the storm in. A spell hit on
 * a zombie must then do more than its 4 base damage and apply paralysis at the sword's amplifier,
 * while non-spell damage gets no paralysis. After the imbue's expiry is set to the past, one
 * living tick posted on a sweep interval must strip the imbue stamp. The next spell hit must then
 * deal only the base plus the blade's exorcism share. The player's data and main-hand item are
 * restored at the end.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.item.weapon.PeachSwordItem;
import com.teldavo.cultivation.item.weapon.StormImbueState;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import org.junit.jupiter.api.Test;

/** A storm-imbued peach sword in hand adds a lightning rider and a short paralysis to its holder's spell hits, until the imbue runs out. */
class PeachSwordStormImbueHandlerTest {
    @Test
    void anImbuedBladeAddsTheStormToSpellHitsAndTheExpiredImbueIsSweptOff() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        Zombie victim = EntityType.f_20501_.m_20615_(host.level);
        try {
            // The identity and realm are set before the item use, which must leave an imbued sword
            // in the main hand.
            data.setIdentityId("farmer");
            data.setRealm(Realm.GOLDEN_CORE);
            data.setCurrentQi(data.getMaxQi());
            host.tick(1);
            host.use("teldavo_cultivation:peach_sword_low");
            // The main hand is read again after the use, since the checks below need the stack
            // held once the storm is called in.
            ItemStack sword = host.player.m_21120_(InteractionHand.MAIN_HAND);
            // The imbue is checked against the current game time, the same clock the expiry below
            // is set on.
            assertTrue(StormImbueState.isImbued(sword, host.level.m_46467_()), "the right click calls the storm in");
            victim.m_7678_(34_700.5, 90, 10.5, 0F, 0F);
            victim.m_21557_(true);
            host.level.m_7967_(victim);

            victim.m_6469_(SpellDamageSourceHelper.directSpell(host.player), 4.0F);
            // Over 4 health lost from a 4-damage spell hit shows the lightning rider added damage
            // on top.
            assertTrue(victim.m_21233_() - victim.m_21223_() > 4.0F, "the storm rides on the spell hit");
            MobEffectInstance paralysis = victim.m_21124_(MobEffects.f_19597_);
            assertEquals(PeachSwordItem.PARALYSIS_AMPLIFIER, paralysis.m_19564_());

            victim.m_21195_(MobEffects.f_19597_);
            // The victim is healed and the paralysis removed first, so the next hit's result
            // depends on that hit alone.
            victim.m_21153_(victim.m_21233_());
            victim.m_6469_(host.level.m_269111_().m_269425_(), 4.0F);
            assertNull(victim.m_21124_(MobEffects.f_19597_), "no rider on damage that is not a spell");

            // An expiry one tick behind the game time marks the imbue as spent, leaving the stamp
            // for the sweep to remove.
            PeachSwordItem.setImbueExpiry(sword, host.level.m_46467_() - 1);
            // The host does not tick its player; its living tick is posted as the game posts it, on a sweep tick.
            int age = host.player.f_19797_;
            host.player.f_19797_ = PeachSwordStormImbueHandler.EXPIRY_SWEEP_INTERVAL_TICKS;
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(host.player));
            // The age is put back right after posting the event, so the player's tick count is
            // unchanged for later code.
            host.player.f_19797_ = age;
            assertFalse(StormImbueState.hasImbueStamp(host.player.m_21120_(InteractionHand.MAIN_HAND)), "the sweep takes the spent imbue off");
            victim.m_21153_(victim.m_21233_());
            victim.m_6469_(SpellDamageSourceHelper.directSpell(host.player), 4.0F);
            // What is left is the held blade's own exorcism share on the undead zombie, 3 % of the hit.
            assertEquals(4.12F, victim.m_21233_() - victim.m_21223_(), 1.0E-4F);
        } finally {
            victim.m_146870_();
            host.player.m_36335_().m_41527_(host.player.m_21120_(InteractionHand.MAIN_HAND).m_41720_());
            data.deserializeNBT(saved);
            // The original main-hand stack is put back last, after the data restore.
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }
}
