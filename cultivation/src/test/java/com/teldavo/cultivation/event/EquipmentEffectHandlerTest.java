/*
 * Posts hurt events and effect additions against wandering cultivator NPCs to check two
 * accessories in cultivation equipment slot 4. The Black Tortoise Heart Mirror cuts a 20-point hit
 * to 15 and then waits out a cooldown. The Clear Heart Pendant accepts FROZEN but refuses a later
 * slowness. Each NPC is placed at its own x and discarded in finally.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.equipment.AccessoryEffect;
import com.teldavo.cultivation.cultivation.equipment.EquipmentProcCooldowns;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

/** Accessories worn in the cultivation equipment slots react to a hit as the hurt event passes. */
class EquipmentEffectHandlerTest {
    /**
     * Builds a hit-test NPC; offset separates the victim and the attacker along x.
     * makeEphemeralForGameTest is called before the entity is added to the level.
     */
    private static WanderingCultivatorEntity npc(Launcher host, int offset) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.makeEphemeralForGameTest();
        npc.m_35311_().m_6211_();
        npc.m_21557_(true);
        npc.m_7678_(4040.5D + offset, 70.0D, 50.5D, 0.0F, 0.0F);
        host.level.m_7967_(npc);
        return npc;
    }

    @Test
    void theTortoiseMirrorCutsADirectHitThenWaitsForItsCooldown() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity victim = npc(host, 0);
        WanderingCultivatorEntity attacker = npc(host, 2);
        try {
            ItemStack mirror = new ItemStack(ModItems.BLACK_TORTOISE_HEART_MIRROR.get());
            assertTrue(victim.trySetCultivationEquipmentSlot(4, mirror));
            // The source names the attacker as the cause, which is the direct hit the mirror
            // reacts to.
            LivingHurtEvent hit = new LivingHurtEvent(victim, host.level.m_269111_().m_269333_(attacker), 20.0F);
            MinecraftForge.EVENT_BUS.post(hit);
            // 20 in, 15 out: the mirror takes a quarter off this hit.
            assertEquals(15.0F, hit.getAmount(), 1.0E-4F);
            // The cooldown is looked up per wearer, stack and effect, so the check passes the same
            // stack that was equipped.
            assertFalse(EquipmentProcCooldowns.isReady(victim, victim.getCultivationEquipmentSlot(4), AccessoryEffect.BLACK_TORTOISE_GUARD));

            LivingHurtEvent second = new LivingHurtEvent(victim, host.level.m_269111_().m_269333_(attacker), 20.0F);
            MinecraftForge.EVENT_BUS.post(second);
            // The identical second hit keeps its full 20 because the mirror is no longer ready.
            assertEquals(20.0F, second.getAmount(), 1.0E-4F, "the mirror guards once per cooldown");
        } finally {
            victim.m_146870_();
            attacker.m_146870_();
        }
    }

    @Test
    void theClearHeartPendantSpendsItsProcOnADebuffNotOnTheFrozenMirror() {
        Launcher host = TestHost.get();
        // This wearer skips the npc helper's extra setup and sits at its own x, far from the other
        // test's NPCs.
        WanderingCultivatorEntity wearer = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        wearer.makeEphemeralForGameTest();
        wearer.m_7678_(200040.5D, 70.0D, 50.5D, 0.0F, 0.0F);
        host.level.m_7967_(wearer);
        try {
            assertTrue(wearer.trySetCultivationEquipmentSlot(4, new ItemStack(ModItems.CLEAR_HEART_PENDANT.get())));
            // FROZEN is accepted, returning true, so the pendant's proc is not spent on it and
            // remains for the debuff that follows.
            assertTrue(wearer.m_7292_(new MobEffectInstance(ModEffects.FROZEN.get(), 30)), "the FROZEN mirror shows");
            // A false return shows the slowness was refused, meaning the proc fired on the debuff.
            assertFalse(wearer.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60)), "the proc cleanses the slowness");
        } finally {
            wearer.m_146870_();
        }
    }
}
