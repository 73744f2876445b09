/*
 * Casts Lightning Arc and then Flame Dash from the live player onto zombies standing on a
 * temporary floor. Each zombie's health loss is compared with SpellScalingHelper.scaledDamageFloat
 * for that spell's base. Both spells go through the packets a client would send: CastSpellPacket
 * for the arc, and a press then a release of the BACK escape input for the dash. The finally block
 * removes the dash effects, zombies and floor and restores the pose and data.
 */
package com.teldavo.cultivation.cultivation.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.FlameDashHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.EscapeTechniqueInputPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.util.SpellScalingHelper;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A cast Lightning Arc strikes its first target for its 15 base and a Flame Dash burns what its route crosses for its 20 base, both scaled by the caster. */
class SpellStrikeDamageTest {
    /**
     * Sets a 31 by 7 area at y 69, x 92_100 to 92_130 and z 40 to 46, to one state with flag 2; it
     * lays the floor and later clears it.
     */
    private static void floor(Launcher host, BlockState state) {
        for (int x = 0; x <= 30; x++) for (int z = 0; z <= 6; z++) host.level.m_7731_(new BlockPos(92_100 + x, 69, 40 + z), state, 2);
    }

    @Test
    void theArcAndTheDashHitForTheirBaseDamageScaledByTheCaster() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float yaw = host.player.m_146908_();
        float pitch = host.player.m_146909_();
        // The floor is laid just below y 70, where the player and both zombies stand.
        floor(host, Blocks.f_50069_.m_49966_());
        Zombie arcTarget = EntityType.f_20501_.m_20615_(host.level);
        Zombie routeTarget = EntityType.f_20501_.m_20615_(host.level);
        try {
            // Both zombies get 200 max and current health, so each loss is read as 200 minus what
            // remains.
            for (Zombie zombie : new Zombie[] {arcTarget, routeTarget}) {
                zombie.m_21051_(Attributes.f_22276_).m_22100_(200.0D);
                zombie.m_21153_(200.0F);
                zombie.m_21557_(true);
            }
            // The player faces +x with yaw -90, and the arc target stands seven blocks along +x at
            // the same height.
            host.player.m_7678_(92_105.5, 70, 43.5, -90.0F, 0.0F);
            arcTarget.m_7678_(92_112.5, 70, 43.5, 0.0F, 0.0F);
            host.level.m_7967_(arcTarget);
            data.learnSpell(Spell.LIGHTNING_ARC);
            data.setSpellEnabled(Spell.LIGHTNING_ARC, true);
            data.setEquippedSpellAt(0, Spell.LIGHTNING_ARC.id());
            data.setSelectedSpellSlot(0);
            // The expected value is scaledDamageFloat for a base of 15, computed for the same
            // player at TRIBULATION_TRANSCENDENCE after the cast, within 0.025.
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            data.setCurrentQi(200L);
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertEquals(SpellScalingHelper.scaledDamageFloat(host.player, Spell.LIGHTNING_ARC, 15.0F), 200.0F - arcTarget.m_21223_(), 0.025F);
            // The arc target is removed before the dash, so only the route target stands near it.
            arcTarget.m_146870_();

            // Facing west, the dash goes back east along the route through the second target.
            host.player.m_7678_(92_105.5, 70, 43.5, 90.0F, 0.0F);
            // The route target is five blocks east of the player, who now faces yaw 90, away from
            // it.
            routeTarget.m_7678_(92_110.5, 70, 43.5, 0.0F, 0.0F);
            host.level.m_7967_(routeTarget);
            data.learnSpell(Spell.FLAME_DASH);
            data.setSpellEnabled(Spell.FLAME_DASH, true);
            // Flame Dash is equipped as the escape technique rather than in a spell slot, and it
            // is started by pressing and then releasing BACK.
            data.setEquippedEscapeTechniqueId(Spell.FLAME_DASH.id());
            byte back = (byte) EscapeTechniqueInput.BACK;
            ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.PRESS, back));
            ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.RELEASE, back));
            // Fifteen ticks let the dash cross the route before the loss is compared with the
            // scaled 20 base.
            host.tick(15);
            assertEquals(SpellScalingHelper.scaledDamageFloat(host.player, Spell.FLAME_DASH, 20.0F), 200.0F - routeTarget.m_21223_(), 0.025F);
        } finally {
            // Flame Dash effects owned by the player are cleared first, before the zombies and the
            // floor are removed.
            FlameDashHandler.removeEffectsForOwnerForGameTest(host.level, host.player.m_20148_());
            arcTarget.m_146870_();
            routeTarget.m_146870_();
            // The same area is then filled with f_50016_ to take the floor away.
            floor(host, Blocks.f_50016_.m_49966_());
            host.player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, pitch);
            data.deserializeNBT(saved);
        }
    }
}
