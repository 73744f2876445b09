/*
 * Posts Forge entity-interact events for the shared player straight onto the event bus and reads
 * the outcome from the player's vehicle. A plain use of the owned beast is not cancelled and
 * mounts nothing. While sneaking, a use of the unclaimed beast still mounts nothing, while a use
 * of the owned one is cancelled with SUCCESS and seats the player. Sneaking, position, riding, the
 * pact and both beasts are undone in finally.
 */
package com.teldavo.cultivation.cultivation.yuling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.HuangshulangEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** Sneak and use on one's own tamed beast mounts it; a wild beast or a plain use does not. */
class BeastRidingTest {
    @Test
    void theOwnerMountsItsBeastBySneakUseAndNobodyRidesAWildOne() {
        Launcher host = TestHost.get();
        Vec3 home = host.player.m_20182_();
        HuangshulangEntity pet = ModEntities.HUANGSHULANG.get().m_20615_(host.level);
        HuangshulangEntity wild = ModEntities.HUANGSHULANG.get().m_20615_(host.level);
        pet.m_6034_(11_500, 80, 500);
        wild.m_6034_(11_501, 80, 500);
        host.player.m_6034_(11_500, 80, 501);
        try {
            assertTrue(BeastPacts.get(host.level).claim(host.player, pet, Realm.NASCENT_SOUL));
            // A false return means no listener cancelled the plain use.
            assertFalse(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(host.player, InteractionHand.MAIN_HAND, pet)), "a plain use");
            assertNull(host.player.m_20202_());

            host.player.m_20260_(true);
            // The wild beast has no pact, so sneaking alone does not let the player ride it.
            PlayerInteractEvent.EntityInteract wildUse = new PlayerInteractEvent.EntityInteract(host.player, InteractionHand.MAIN_HAND, wild);
            MinecraftForge.EVENT_BUS.post(wildUse);
            assertNull(host.player.m_20202_(), "not the rider's beast");

            PlayerInteractEvent.EntityInteract use = new PlayerInteractEvent.EntityInteract(host.player, InteractionHand.MAIN_HAND, pet);
            // A true return means the handler cancelled the event and set SUCCESS as its result,
            // the way Forge reports a handled interaction.
            assertTrue(MinecraftForge.EVENT_BUS.post(use));
            assertEquals(InteractionResult.SUCCESS, use.getCancellationResult());
            assertSame(pet, host.player.m_20202_());
            // BeastRiding.mounted confirms the ride from the beast's side.
            assertTrue(BeastRiding.mounted(pet));
        } finally {
            host.player.m_8127_();
            host.player.m_20260_(false);
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            BeastPacts.get(host.level).remove(pet.m_20148_());
            pet.m_146870_();
            wild.m_146870_();
        }
    }
}
