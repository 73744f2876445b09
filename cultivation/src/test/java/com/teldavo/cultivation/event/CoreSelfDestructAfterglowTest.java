package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.CastSpellPacket;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** During the self-destruct afterglow the soul cannot leave the body, whichever cast entry asks. */
class CoreSelfDestructAfterglowTest {
    @Test
    void aCasterInTheAfterglowCannotProjectItsSoul() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        try {
            // high in the air of this test's region: the blast has nothing to carve
            host.player.m_6034_(152_100.5D, 100.0D, 100.5D);
            data.setRealm(Realm.NASCENT_SOUL);
            data.learnSpell(Spell.NASCENT_SOUL_OUT_OF_BODY);
            data.setCurrentQi(data.getMaxQi());
            assertTrue(CoreSelfDestructHandler.cast(host.player));
            assertTrue(CoreSelfDestructHandler.isAfterglowActive(host.player));
            // the entry the natal sword and the charged casts take, past the cast packet's own check
            CastSpellPacket.tryExecutePlayerActiveSpell(host.player, Spell.NASCENT_SOUL_OUT_OF_BODY, null);
            assertFalse(NascentSoulOutOfBodyHandler.isActive(host.player));
            assertFalse(NascentSoulOutOfBodyHandler.toggle(host.player));
            assertFalse(NascentSoulOutOfBodyHandler.isActive(host.player));
        } finally {
            NascentSoulOutOfBodyHandler.stopIfActive(host.player, false);
            CoreSelfDestructHandler.cancelPendingDeath(host.player);
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            data.deserializeNBT(saved);
        }
    }
}
