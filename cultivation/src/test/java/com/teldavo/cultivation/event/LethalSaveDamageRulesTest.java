/*
 * Tests the order in which a lethal-save rule is applied. A LivingDamageEvent of 20 damage is
 * posted straight to the Forge event bus, first for two damage sources the test treats as
 * unpreventable and then for an attacker's blow. The shared host player wears three set pieces and
 * is left at 5.0F through m_21153_. The save's readiness is read through EquipmentProcCooldowns
 * with the helm stack as the key item. Owner state in both equipment services is cleared before
 * and after the test, so it neither depends on nor leaks into other tests on the same host.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.EquipmentProcCooldowns;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.Test;

/** No lethal save stands against /kill or a fall out of the world: the Four Symbols save catches only the ordinary blow. */
class LethalSaveDamageRulesTest {
    @Test
    void theSetSaveLetsKillAndVoidDamageThroughAndCatchesAnOrdinaryLethalBlow() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity attacker = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // The helm is kept in a variable because the readiness checks below ask about this very
        // stack.
        ItemStack helm = new ItemStack(ModItems.armorItem("azure_dragon_helm", ItemTier.MID).get());
        try {
            // Clearing owner state first stops a save spent in an earlier test, or a cached set
            // bonus, from making the save look unready.
            EquipmentSetEffectService.clearOwnerForGameTest(host.player);
            EquipmentProcCooldowns.clearOwnerForGameTest(host.player);
            host.player.m_8061_(EquipmentSlot.HEAD, helm);
            host.player.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.armorItem("black_tortoise_armor", ItemTier.MID).get()));
            host.player.m_8061_(EquipmentSlot.LEGS, new ItemStack(ModItems.armorItem("white_tiger_leggings", ItemTier.MID).get()));
            host.player.m_21153_(5.0F);
            // For each source the event must stay uncancelled and the save must stay ready, so the
            // rule has to skip these sources before spending the save, not merely decline to
            // cancel.
            for (DamageSource unpreventable : new DamageSource[] {
                    host.level.m_269111_().m_287172_(), host.level.m_269111_().m_269341_()}) {
                LivingDamageEvent hit = new LivingDamageEvent(host.player, unpreventable, 20.0F);
                MinecraftForge.EVENT_BUS.post(hit);
                assertFalse(hit.isCanceled(), "nothing saves from " + unpreventable.m_19385_());
                assertTrue(EquipmentProcCooldowns.isSetLethalSaveReady(host.player, helm), "the save is not spent");
            }
            // The save was just asserted ready, so this attacker-sourced blow is the one that
            // spends it, cancelling the event and starting the cooldown.
            LivingDamageEvent blow = new LivingDamageEvent(host.player, host.level.m_269111_().m_269333_(attacker), 20.0F);
            MinecraftForge.EVENT_BUS.post(blow);
            assertTrue(blow.isCanceled(), "the set saves from an ordinary lethal blow");
            assertFalse(EquipmentProcCooldowns.isSetLethalSaveReady(host.player, helm), "and then cools down");
        } finally {
            // Equipment is emptied in finally so that a failed assertion still leaves the shared
            // player unarmoured for later tests.
            for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS}) {
                host.player.m_8061_(slot, ItemStack.f_41583_);
            }
            // Owner state is cleared again after unequipping, since equipping and the spent save
            // may both have recorded state for this player.
            EquipmentSetEffectService.clearOwnerForGameTest(host.player);
            EquipmentProcCooldowns.clearOwnerForGameTest(host.player);
            // The attacker exists only to build the damage source, and m_146870_ is called on it
            // so it does not outlive the test.
            attacker.m_146870_();
        }
    }
}
