/*
 * Casts Frost Mirror Armor through the network packet from the same floor setup the other spell
 * tests use. asCaster lays the floor, selects the spell with a given Qi and runs the test body
 * inside try. The floor, look, place, health and cultivation data are always put back in finally.
 * The one test checks the Qi cost, the movement speed modifier, a rival's hit soaked from the
 * pool, and slowness refused. Finishing the effect must remove the modifier.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.entity.FrostMirrorArmorEntity;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The frost mirror armour, cast by the player through the channel's cast request. */
class FrostMirrorArmorHandlerTest {
    /**
     * This region's centre is set apart from the glacial wall test's floor at 2100.
     */
    private static final BlockPos CENTER = new BlockPos(2700, 63, 100);

    /**
     * Covers the 25 by 25 square (dx and dz -12..12), 625 blocks, one layer under the player's
     * feet.
     */
    private static void floor(Launcher host, BlockState state) {
        for (int dx = -12; dx <= 12; dx++) {
            for (int dz = -12; dz <= 12; dz++) {
                host.level.m_7731_(CENTER.m_7918_(dx, 0, dz), state, 3);
            }
        }
    }

    /** The player stands on a stone floor in this test's region with the spell selected; all is put back after. */
    private static void asCaster(Spell spell, long qi, BiConsumer<Launcher, CultivationData> body) {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_();
        float yaw = host.player.m_146908_();
        float health = host.player.m_21223_();
        floor(host, Blocks.f_50069_.m_49966_());
        try {
            host.player.m_6034_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            // Pitch 18 tilts the look down, and yaw -90 faces positive X.
            host.player.m_146926_(18.0F);
            host.player.m_146922_(-90.0F);
            data.learnSpell(spell);
            data.setSpellEnabled(spell, true);
            data.setEquippedSpellAt(0, spell.id());
            data.setSelectedSpellSlot(0);
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            data.setCurrentQi(qi);
            // The body runs inside the try, so the finally block restores everything even when an
            // assertion fails.
            body.accept(host, data);
        } finally {
            floor(host, Blocks.f_50016_.m_49966_());
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_146926_(pitch);
            host.player.m_146922_(yaw);
            host.player.m_21153_(health);
            data.deserializeNBT(saved);
        }
    }

    private static void cast() {
        ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
    }

    @Test
    void theArmourSoaksHitsFromItsPoolSlowsItsWearerAndKeepsSlownessOff() {
        asCaster(Spell.FROST_MIRROR_ARMOR, 100L, (host, data) -> {
            // A newcomer without an origin is shielded from attacks; the player here has chosen one,
            // and has no personal spirit shield to take the hit first.
            data.setIdentityId(Identity.LONE_CULTIVATOR.id());
            data.setSpellEnabled(Spell.PERSONAL_SPIRIT_SHIELD, false);
            data.setSpellEnabled(Spell.QI_SHIELD, false); // nor the Qi Shield its realm teaches
            data.setBodyDefenseEnabled(false); // nor a body defense to soak it
            host.tick(1);
            // A second server player with a random UUID stands 3 blocks along positive X and is
            // given the caster's realm, as the source of a spell hit.
            ServerPlayer rival = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Rival"));
            rival.m_6034_(CENTER.m_123341_() + 3.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            CultivationCapability.get(rival).ifPresent(d -> d.setRealm(data.getRealm()));
            try {
                cast();
                assertTrue(FrostMirrorArmorHandler.isActive(host.player));
                // The cast must charge exactly the spell's Qi cost: 100 minus qiCost.
                assertEquals(100L - Spell.FROST_MIRROR_ARMOR.qiCost(), data.getCurrentQi());
                assertTrue(FrostMirrorArmorHandler.hasMovementSpeedModifier(host.player));
                float health = host.player.m_21223_();
                // A 10-point spell hit from the rival must leave health untouched and lower the
                // pool by exactly 10.
                host.player.m_6469_(SpellDamageSourceHelper.directSpell(rival), 10.0F);
                assertEquals(health, host.player.m_21223_(), 1.0E-4F);
                assertEquals(FrostMirrorArmorHandler.ABSORPTION_POOL - 10.0F, FrostMirrorArmorHandler.remainingAbsorption(host.player), 1.0E-3F);
                // Adding the effect returns false when it is refused.
                assertFalse(host.player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 0)), "slowness is refused");
                FrostMirrorArmorHandler.finish(FrostMirrorArmorHandler.activeEffect(host.player), FrostMirrorArmorEntity.ReleaseReason.TEST_CLEANUP, null);
                assertFalse(FrostMirrorArmorHandler.hasMovementSpeedModifier(host.player));
            } finally {
                // Removes any slowness that got through and finishes the effect again, in case an
                // assertion stopped the body before its own finish.
                host.player.m_21195_(MobEffects.f_19597_);
                FrostMirrorArmorHandler.finish(FrostMirrorArmorHandler.activeEffect(host.player), FrostMirrorArmorEntity.ReleaseReason.TEST_CLEANUP, null);
            }
        });
    }
}
