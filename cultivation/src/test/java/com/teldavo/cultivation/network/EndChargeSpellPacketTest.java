/*
 * Covers spells held on the cast key, sent as a begin-charge request and then an end-charge
 * request on ModNetwork.CHANNEL. asCaster sets the shared player up as the caster and spawns a
 * cow, runs the test body, and then undoes all of it in finally. Each body sends the press, checks
 * the data's charging spell id, sends the release, and checks that the spell hit the cow or the
 * player. Because the host, its player and its level are shared, the cleanup cancels handler state
 * and removes spawned entities as well as restoring the NBT snapshot.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.ShockwaveEntity;
import com.teldavo.cultivation.event.CoreSelfDestructHandler;
import com.teldavo.cultivation.event.LifeBalanceHandler;
import host.Launcher;
import java.util.function.BiConsumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A spell held on the cast key: the press begins its charge, the release ends it and the spell goes off. */
class EndChargeSpellPacketTest {
    /** The player, high in this test's region looking along +x at a cow six blocks off, with the spell selected. */
    private static void asCaster(Spell spell, BiConsumer<CultivationData, Cow> body) {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        // Position and both view angles are saved before the caster is moved, so finally can put
        // the player back exactly.
        Vec3 at = host.player.m_20182_();
        float yaw = host.player.m_146908_();
        float pitch = host.player.m_146909_();
        // The cow is created before try, so finally can always reach it to clear its life-balance
        // state and discard it.
        Cow cow = EntityType.f_20557_.m_20615_(host.level);
        try {
            // The player at x 66000.5 and the cow at 66006.5 share y 100 and z 10.5, so with the
            // yaw of -90 and pitch 0 the cow lies six blocks straight ahead.
            host.player.m_6034_(66000.5D, 100.0D, 10.5D);
            host.player.m_146922_(-90.0F);
            host.player.m_146926_(0.0F);
            cow.m_6034_(66006.5D, 100.0D, 10.5D);
            host.level.m_7967_(cow);
            data.learnSpell(spell);
            data.setSpellEnabled(spell, true);
            // The spell is both equipped and selected in slot 0, so the begin-charge request,
            // which names no spell, picks it up.
            data.setEquippedSpellAt(0, spell.id());
            data.setSelectedSpellSlot(0);
            // Both bodies rely on this realm and 1000 qi being enough to start the charge; the
            // first assertion in each body checks that it started.
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            data.setCurrentQi(1000L);
            body.accept(data, cow);
        } finally {
            // Runs whichever test was used: it cancels any death the self-destruct left pending on
            // the shared player and ends any life-balance channel, so neither carries into later
            // tests.
            CoreSelfDestructHandler.cancelPendingDeath(host.player);
            LifeBalanceHandler.clearEntityRuntime(cow);
            LifeBalanceHandler.cancelChannel(host.player, data);
            // Every ShockwaveEntity found in the box built around the cow is discarded, along with
            // the cow just after, so the blast leaves nothing in the shared level.
            host.level.m_6443_(ShockwaveEntity.class, cow.m_20191_().m_82400_(16.0D), e -> true).forEach(e -> e.m_146870_());
            cow.m_146870_();
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_146922_(yaw);
            host.player.m_146926_(pitch);
            data.deserializeNBT(saved);
        }
    }

    @Test
    void coreSelfDestructRefusedAsAPlainCastGoesOffWhenItsHeldChargeIsLetGo() {
        asCaster(Spell.CORE_SELF_DESTRUCT, (data, cow) -> {
            // The press alone must record the charging spell; only the release sets it off.
            ModNetwork.CHANNEL.sendToServer(new BeginChargeSpellPacket());
            assertEquals(Spell.CORE_SELF_DESTRUCT.id(), data.getChargingSpellId(), "the press begins the charge");
            ModNetwork.CHANNEL.sendToServer(new EndChargeSpellPacket());
            assertFalse(data.isCharging());
            assertTrue(CoreSelfDestructHandler.isAfterglowActive(TestHost.get().player), "the core goes off");
            // The cow losing health while six blocks away shows the blast reaches beyond the
            // caster.
            assertTrue(cow.m_21223_() < cow.m_21233_(), "and the blast strikes what stands around");
        });
    }

    @Test
    void taishangLifeBalanceHeldOnTheKeyMarksTheTargetOnRelease() {
        asCaster(Spell.TAISHANG_LIFE_BALANCE, (data, cow) -> {
            ModNetwork.CHANNEL.sendToServer(new BeginChargeSpellPacket());
            assertEquals(Spell.TAISHANG_LIFE_BALANCE.id(), data.getChargingSpellId(), "the press begins the channel");
            ModNetwork.CHANNEL.sendToServer(new EndChargeSpellPacket());
            assertFalse(data.isCharging());
            // The target is marked on the cow because it is the entity straight along the caster's
            // view.
            assertTrue(LifeBalanceHandler.hasTargetControl(cow), "letting go marks the looked-at target");
        });
    }
}
