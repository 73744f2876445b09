/*
 * Spawns a maid and a qi orb a few blocks apart and gives the maid a cultivation state and an
 * equipped technique. It then ticks the server 100 times and checks that the orb is gone and that
 * her qi plus progress has grown. The player is moved far off so that only the maid can take the
 * orb. The finally block returns the player and removes both entities. It also unregisters the
 * bridge and reinstalls the earlier provider, because the host is shared between tests.
 */
package com.teldavo.cultivation.compat.maid;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.compat.maid.tlm.MaidCultivationExtension;
import com.teldavo.cultivation.compat.maid.tlm.TlmMaidBridge;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.QiOrbEntity;
import host.Launcher;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import org.junit.jupiter.api.Test;

/** A cultivating maid draws the qi orbs near her, as players and cultivators do. */
class MaidQiOrbTest {
    @Test
    void aMaidNearAQiOrbGainsItsQi() {
        Launcher host = TestHost.get();
        MaidCultivationAccess.Provider previous = MaidCultivationAccess.provider();
        new MaidCultivationExtension(); // as Touhou Little Maid loads the extension
        EntityMaid maid = new EntityMaid(host.level);
        Vec3 home = host.player.m_20182_();
        // The orb is built before the try so finally can always remove it. It sits three blocks
        // along x and one block up from where the maid stands.
        QiOrbEntity orb = new QiOrbEntity(host.level, 41_003.5, 71, 20.5, QiElement.PURE, 20);
        try {
            maid.m_6034_(41_000.5, 70, 20.5);
            maid.m_21816_(host.player.m_20148_());
            host.level.m_7967_(maid);
            host.player.m_6034_(41_400.5, 70, 20.5); // far away, so the orb is hers alone
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(maid));
            CultivationData data = MaidCultivationAccess.find(maid).data();
            data.setSpiritRoot(SpiritRoot.FIVE_ROOT);
            data.setRealm(Realm.QI_REFINING);
            // She learns the technique before equipping it, so she is cultivating when the orb
            // arrives.
            data.learnTechnique(Technique.FLOWING_WATER_INTRO.id());
            data.equipTechnique(Technique.FLOWING_WATER_INTRO.id());
            // Zeroing both qi and progress gives a baseline of 0. Any gain then shows in the sum,
            // whether the orb's qi lands in her pool or in her bar.
            data.setCurrentQi(0);
            data.setCultivationProgress(0L);
            long before = data.getCurrentQi() + data.getCultivationProgress();
            // The orb joins the level only now, after her state is set, so it cannot be spent
            // before the baseline is taken.
            host.level.m_7967_(orb);
            host.tick(100);
            assertTrue(orb.m_213877_(), "the orb flew to the maid and was spent");
            assertTrue(data.getCurrentQi() + data.getCultivationProgress() > before, "the maid took the orb's qi");
        } finally {
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            orb.m_146870_();
            maid.m_146870_();
            host.level.entities().remove(maid);
            MinecraftForge.EVENT_BUS.unregister(TlmMaidBridge.INSTANCE);
            MaidCultivationAccess.install(previous);
        }
    }
}
