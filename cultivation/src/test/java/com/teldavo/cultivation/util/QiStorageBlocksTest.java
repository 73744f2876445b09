/*
 * Places a refining core, gives the test player the NASCENT_SOUL realm with Spirit Lock and Spirit
 * Unlock learned and enabled, and points the player at the core. It then casts each spell through
 * the network packet. After the lock, SpiritLockHandler reports the core locked and
 * QiStorageBlocks stops treating it as an unlocked storage target. After the unlock, both checks
 * return to their starting values. The cultivation data, the player's position, the ward and the
 * block are all restored in finally.
 */
package com.teldavo.cultivation.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Spirit Lock cast at a refining core seals its qi: it leaves the qi network until Spirit Unlock frees it. */
class QiStorageBlocksTest {
    /**
     * Puts the spell in slot 0, selects that slot and sets qi to 1000 before sending. The packet
     * carries no arguments, so which spell is cast depends on the slot set here, and neither cast
     * starts short of qi.
     */
    private static void cast(CultivationData data, Spell spell) {
        data.setEquippedSpellAt(0, spell.id());
        data.setSelectedSpellSlot(0);
        data.setCurrentQi(1000L);
        ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
    }

    @Test
    void aSpiritLockCastAtACoreTakesItOutOfTheQiNetworkUntilItIsUnlocked() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        // The serialized copy is taken before any change and fed back in finally, which undoes the
        // realm, spell, slot and qi changes.
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        BlockPos core = new BlockPos(88040, 64, 20);
        host.level.m_7731_(core, ModBlocks.REFINING_CORE.get().m_49966_(), 3);
        try {
            data.setRealm(Realm.NASCENT_SOUL);
            for (Spell spell : new Spell[] {Spell.SPIRIT_LOCK, Spell.SPIRIT_UNLOCK}) {
                data.learnSpell(spell);
                data.setSpellEnabled(spell, true);
            }
            host.player.m_6034_(core.m_123341_() + 0.5D, core.m_123342_(), core.m_123343_() - 3.5D);
            // The player stands 3.5 blocks from the core's centre along z and looks at that
            // centre, which puts the core in sight for both casts.
            host.player.m_7618_(EntityAnchorArgument.Anchor.EYES, Vec3.m_82512_(core));
            assertTrue(QiStorageBlocks.isUnlockedStorageTarget(host.level.m_7702_(core)));

            cast(data, Spell.SPIRIT_LOCK);
            assertTrue(SpiritLockHandler.isBlockLocked(host.level, core), "the core in sight is sealed");
            assertFalse(QiStorageBlocks.isUnlockedStorageTarget(host.level.m_7702_(core)), "a sealed core takes no qi");

            cast(data, Spell.SPIRIT_UNLOCK);
            assertFalse(SpiritLockHandler.isBlockLocked(host.level, core), "Spirit Unlock breaks the seal");
            assertTrue(QiStorageBlocks.isUnlockedStorageTarget(host.level.m_7702_(core)));
        } finally {
            SpiritUnbindingHandler.clearWard(host.player);
            host.level.m_7731_(core, Blocks.f_50016_.m_49966_(), 3);
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            data.deserializeNBT(saved);
        }
    }
}
