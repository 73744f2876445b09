/*
 * Checks that a soul whose Dharma Body is manifested refuses a soul hook, and that the same soul
 * can be hooked once the body is deactivated. The player's cultivation data is snapshotted as NBT
 * before anything changes. It is restored in the finally block together with the hook and Dharma
 * Body runtime and the caster's removal, so later tests see the player as it was.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/** A soul with its Dharma Body manifested cannot be hooked; once the body is dismissed it can. */
class SoulHookDharmaTest {
    @Test
    void aManifestedDharmaBodyRefusesANewSoulHook() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Mob caster = new Mob(new EntityType<Mob>(), host.level) {
        };
        caster.m_6034_(host.player.m_20185_() + 3.0D, host.player.m_20186_(), host.player.m_20189_());
        host.level.m_7967_(caster);
        try {
            data.setRealm(Realm.BODY_INTEGRATION);
            data.ensureSpellsForRealm();
            data.setCurrentQi(data.getMaxQi());
            // The Dharma Body is activated while the player is still living, at BODY_INTEGRATION
            // with full Qi. Only then is the soul state set, so the refusal below comes from the
            // manifested body and not from a missing soul.
            assertTrue(DharmaBodyManifestationHandler.activate(host.player));
            data.setSoulState(true);
            assertFalse(SoulHookHandler.start(caster, host.player, false));
            assertFalse(SoulHookHandler.isActionLocked(host.player));
            assertTrue(DharmaBodyManifestationHandler.deactivate(host.player, false));
            assertTrue(SoulHookHandler.start(caster, host.player, false));
        } finally {
            SoulHookHandler.clearEntityRuntime(host.player);
            DharmaBodyManifestationHandler.clearForGameTest(host.player);
            data.deserializeNBT(saved);
            caster.m_146870_();
        }
    }
}
