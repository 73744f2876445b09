/*
 * Casts Fireball only through requests. The spell is equipped into slot 0 of the current wheel
 * page, that slot is selected, and CastSpellPacket is sent with full qi. The test then finds the
 * TeldavoFireballEntity inside a box holding the player and a zombie ten blocks along +x, and
 * ticks the host. It checks that the ball moved along x, the zombie lost health with the player as
 * its attacker, and the ball was spent. finally discards every entity in the box except the
 * player, and restores position, angles and the NBT snapshot.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The player's Fireball, cast with the cast key: the ball flies from the player across the gap and burns the foe it meets. */
class FireballSpellCastTest {
    @Test
    void aCastFireballFliesToTheFoeAndBurnsIt() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float yaw = host.player.m_146908_();
        float pitch = host.player.m_146909_();
        Zombie foe = EntityType.f_20501_.m_20615_(host.level);
        // Spans x 124000 to 124040, y 50 to 90 and z 90 to 110, enclosing the player at x
        // 124000.5, the foe at 124010.5 and the ball's path between them.
        AABB area = new AABB(124_000, 50, 90, 124_040, 90, 110);
        try {
            host.player.m_6034_(124_000.5, 70, 100.5);
            host.player.m_146922_(-90.0F);
            host.player.m_146926_(0.0F);
            foe.m_21557_(true);
            foe.m_20242_(true);
            foe.m_6034_(124_010.5, 70, 100.5);
            host.level.m_7967_(foe);
            // Health is read once the foe is in the level; later it must be lower than this.
            float health = foe.m_21223_();
            data.setRealm(Realm.GOLDEN_CORE);
            data.learnSpell(Spell.FIREBALL);
            ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(data.getSpellWheelPage(), 0, Spell.FIREBALL.id()));
            ModNetwork.CHANNEL.sendToServer(new SelectSpellSlotPacket(data.getSpellWheelPage(), 0));
            // Qi is filled after the realm is set, because a realm change also leaves current qi
            // at half the maximum.
            data.setCurrentQi(data.getMaxQi());
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            // Searches only the test's box, so exactly one ball there means the cast made one.
            List<TeldavoFireballEntity> shot = host.level.m_45976_(TeldavoFireballEntity.class, area);
            assertEquals(1, shot.size(), "one ball is cast");
            double start = shot.get(0).m_20185_();
            // Three ticks are enough to see movement along the look; the twenty that follow give
            // the ball time to cover the ten-block gap.
            host.tick(3);
            assertTrue(shot.get(0).m_20185_() > start, "it flies along the look: " + shot.get(0).m_20182_());
            host.tick(20);
            assertTrue(foe.m_21223_() < health, "it reaches the foe and burns it: " + foe.m_21223_());
            assertSame(host.player, foe.m_21188_(), "the caster is the one who hurt it");
            assertTrue(shot.get(0).m_213877_(), "the ball is spent");
        } finally {
            // Removes anything the cast left in the box, such as the ball, while keeping the
            // player.
            host.level.m_45976_(Entity.class, area).stream().filter(e -> e != host.player).forEach(Entity::m_146870_);
            foe.m_146870_();
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_146922_(yaw);
            host.player.m_146926_(pitch);
            data.deserializeNBT(saved);
        }
    }
}
