/*
 * Two checks on the ice shell. One shells the player and uses a drink. The use must keep going
 * inside the shell, and once it ends both the restraint and the FROZEN effect are gone and the
 * shell breaks. The other suspends a dropped item, saves the shell to NBT, takes it out of the
 * level and loads a fresh shell from that tag. The item must stay in place until the loaded shell
 * is discarded, and then its gravity returns.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** An ice shell holds its prisoner's body but not its hands: milk can still be drunk inside it. */
class IceShellEntityTest {

    @Test
    void aShelledPlayerDrinksMilkToTheEndAndIsCuredOfTheFrost() {
        Launcher host = TestHost.get();
        Vec3 at = host.player.m_20182_();
        IceShellEntity shell = new IceShellEntity(host.level, host.player);
        try {
            // The player is moved before the shell spawns; one tick then applies the restraint and
            // the FROZEN effect checked next.
            host.player.m_6034_(118010.5D, 61.0D, 10.5D);
            host.level.m_7967_(shell);
            host.tick(1);
            assertTrue(IceShellRestraintHandler.isRestrained(host.player) && host.player.m_21023_(ModEffects.FROZEN.get()));
            host.use("minecraft:f_42455_");
            // Five ticks in, the item must still be in use, which shows the shell did not stop it;
            // 30 more ticks let the drink finish.
            host.tick(5);
            assertTrue(host.player.m_6117_(), "the drink starts and goes on inside the shell");
            host.tick(30);
            assertFalse(IceShellRestraintHandler.isRestrained(host.player) || host.player.m_21023_(ModEffects.FROZEN.get()),
                    "the finished drink cures the frost and the shell lets go");
            assertFalse(shell.m_6084_(), "the shell breaks with it");
        } finally {
            shell.m_146870_();
            host.player.m_5810_();
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        }
    }

    @Test
    void aReloadedSuspensionHoldsItsBodyWhereItWasAndADiscardLetsItFall() {
        Launcher host = TestHost.get();
        ItemEntity item = new ItemEntity(host.level, 118_100.5D, 80.0D, 10.5D, new ItemStack(Items.f_42415_));
        IceShellEntity shell = IceShellEntity.createGlacierSuspension(host.level, item, null);
        IceShellEntity loaded = ModEntities.ICE_SHELL.get().m_20615_(host.level);
        try {
            host.level.m_7967_(item);
            host.level.m_7967_(shell);
            host.tick(2);
            assertTrue(item.m_20068_(), "the suspended body hangs without gravity");
            // The saved tag is the only link between the old shell and the new one, so the reload
            // check rests on what it stores about the body and its position.
            CompoundTag saved = shell.m_20240_(new CompoundTag());
            // The shell is taken out of the entity list instead of discarded, since a discard
            // hands gravity back, as the last assertion checks.
            host.level.entities().remove(shell); // unloaded with its chunk
            loaded.m_20258_(saved);
            host.level.m_7967_(loaded);
            host.tick(2);
            // A squared distance under 1.0E-4 means within 0.01 blocks of 118100.5, 80, 10.5; the
            // message prints the actual spot to show a body pulled to the origin.
            assertTrue(item.m_20182_().m_82557_(new Vec3(118_100.5D, 80.0D, 10.5D)) < 1.0E-4D,
                    "the reloaded shell holds the body where it was, not at the origin: " + item.m_20182_());
            loaded.m_146870_();
            assertFalse(item.m_20068_(), "a discarded shell gives the body its own gravity back");
        } finally {
            // Discarding again in finally covers an assertion failing before the earlier discard.
            loaded.m_146870_();
            item.m_146870_();
        }
    }
}
