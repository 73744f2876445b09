/*
 * Holds a Spell Reflection curtain through BeginChargeSpellPacket and lets it catch an arrow sent
 * back toward the player. Spirit Lock is then applied to check that it ends the channel. The field
 * moves to PROJECTILE_LOST, the arrow is gone, charging stops, no field remains and Qi is
 * unchanged. Player position, facing and cultivation data are saved first and put back in the
 * finally block.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.SpellReflectionFieldEntity;
import com.teldavo.cultivation.network.BeginChargeSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A held Spell Reflection curtain and Spirit Lock: the lock ends the channel, the held shot dissolving unpaid. */
class SpellReflectionChannelTest {
    @Test
    void spiritLockEndsAHeldCurtainAndDissolvesTheCaughtArrowWithoutPayment() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float yaw = host.player.m_146908_();
        float pitch = host.player.m_146909_();
        Cow shooter = EntityType.f_20557_.m_20615_(host.level);
        Arrow arrow = new Arrow(host.level, shooter);
        try {
            host.player.m_6034_(158_100.5D, 90.0D, 20.5D);
            host.player.m_146922_(-90.0F);
            host.player.m_146926_(0.0F);
            data.learnSpell(Spell.SPELL_REFLECTION);
            data.setSpellEnabled(Spell.SPELL_REFLECTION, true);
            data.setEquippedSpellAt(0, Spell.SPELL_REFLECTION.id());
            data.setSelectedSpellSlot(0);
            // The realm is raised after the spell is equipped and selected, and Qi is set to 100
            // so the charge has something to draw on.
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            data.setCurrentQi(100L);
            shooter.m_6034_(158_108.5D, 90.0D, 20.5D);
            host.level.m_7967_(shooter);
            // No tick follows the send, so the packet is handled at once and the field must exist
            // straight away.
            ModNetwork.CHANNEL.sendToServer(new BeginChargeSpellPacket());
            SpellReflectionFieldEntity field = SpellReflectionHandler.activeField(host.player);
            assertTrue(field != null && data.isCharging());
            Vec3 look = host.player.m_20154_().m_82541_();
            Vec3 from = host.player.m_146892_().m_82549_(look.m_82490_(4.1D));
            arrow.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
            arrow.m_20256_(look.m_82490_(-0.75D));
            arrow.m_20242_(true);
            host.level.m_7967_(arrow);
            // Ticks until the field leaves WINDOW, at most ten times, so a missed catch fails the
            // HOLDING assertion instead of looping.
            for (int tick = 0; tick < 10 && field.phase() == SpellReflectionFieldEntity.Phase.WINDOW; tick++) {
                host.tick(1);
            }
            assertEquals(SpellReflectionFieldEntity.Phase.HOLDING, field.phase());
            // Qi is read only once the curtain holds the arrow, so anything paid up to the catch
            // is excluded and the final check covers the lock alone.
            long qi = data.getCurrentQi();
            assertTrue(SpiritLockHandler.lockEntity(host.player));
            // One tick lets the lock take effect on the field.
            host.tick(1);
            assertEquals(SpellReflectionFieldEntity.Phase.PROJECTILE_LOST, field.phase());
            assertTrue(arrow.m_213877_(), "the caught arrow dissolves instead of flying");
            assertFalse(data.isCharging());
            assertNull(SpellReflectionHandler.activeField(host.player));
            assertEquals(qi, data.getCurrentQi(), "the lock takes no upkeep");
        } finally {
            // The lock is cleared before the channel is cancelled and the entities removed, and
            // cultivation data is restored last.
            SpiritLockHandler.clearEntityLock(host.player);
            SpellReflectionHandler.cancelPlayerChannel(host.player);
            shooter.m_146870_();
            arrow.m_146870_();
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_146922_(yaw);
            host.player.m_146926_(pitch);
            data.deserializeNBT(saved);
        }
    }
}
