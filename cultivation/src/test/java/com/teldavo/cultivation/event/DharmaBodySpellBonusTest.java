/*
 * Casts Ice Lance twice through the packets a client sends, once plainly and once with the Dharma
 * Body manifested, and compares the Qi each cast spent and the damage its projectile carries. The
 * finally block restores the position, cultivation data and persistent NBT, clears the body and
 * shield, and discards any leftover projectiles.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.EquipSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SelectSpellSlotPacket;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** While the Dharma Body stands, the caster's spells cost less Qi and strike harder. */
class DharmaBodySpellBonusTest {
    /**
     * Returns {Qi spent, damage}, with the Qi measured as the drop from a full pool: a cast that
     * leaves 460 of 500 gives 40. The projectile is discarded after reading, so the next call
     * finds only its own.
     */
    private static float[] castIceLance(Launcher host, CultivationData data) {
        long qi = data.getMaxQi();
        data.setCurrentQi(qi);
        ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
        AABB around = host.player.m_20191_().m_82400_(6.0D);
        // Only projectiles not yet removed are counted, so a lance discarded by an earlier call is
        // not picked up again.
        List<IceSwordProjectileEntity> shot = host.level.m_6443_(IceSwordProjectileEntity.class, around, e -> !e.m_213877_());
        assertEquals(1, shot.size(), "one lance is cast");
        float damage = shot.get(0).damage();
        shot.get(0).m_146870_();
        return new float[] {qi - data.getCurrentQi(), damage};
    }

    @Test
    void theBodyLowersTheCostAndRaisesTheDamageOfACast() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        CompoundTag persistent = host.player.getPersistentData().m_6426_();
        // Holds the original spot, because the test moves the player out to a separate area.
        Vec3 home = host.player.m_20182_();
        try {
            host.player.m_6034_(137_500.5, 90, 400.5);
            data.copyFrom(new CultivationData());
            data.setRealm(Realm.BODY_INTEGRATION);
            data.learnSpell(Spell.ICE_LANCE);
            // Equips and selects slot 0 of the current wheel page through the same packets a
            // client would send, so the bare cast packet fires Ice Lance.
            ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(data.getSpellWheelPage(), 0, Spell.ICE_LANCE.id()));
            ModNetwork.CHANNEL.sendToServer(new SelectSpellSlotPacket(data.getSpellWheelPage(), 0));
            float[] plain = castIceLance(host, data);
            // Refilling lets the toggle pay its activation cost; castIceLance refills again before
            // its own cast, so both casts start from a full pool.
            data.setCurrentQi(data.getMaxQi());
            assertTrue(DharmaBodyManifestationHandler.toggle(host.player));
            float[] dharma = castIceLance(host, data);
            // The comparisons are strict: an equal cost or equal damage fails the test.
            assertTrue(dharma[0] < plain[0], "the cast costs less: " + dharma[0] + " < " + plain[0]);
            assertTrue(dharma[1] > plain[1], "and strikes harder: " + dharma[1] + " > " + plain[1]);
        } finally {
            DharmaBodyManifestationHandler.deactivate(host.player, false);
            for (String key : List.copyOf(host.player.getPersistentData().m_128431_())) host.player.getPersistentData().m_128473_(key);
            host.player.getPersistentData().m_128391_(persistent);
            data.deserializeNBT(saved);
            PersonalSpiritShieldHandler.clearShieldForTest(host.player);
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            for (Entity e : List.copyOf(host.level.entities())) if (e instanceof IceSwordProjectileEntity) e.m_146870_();
        }
    }
}
