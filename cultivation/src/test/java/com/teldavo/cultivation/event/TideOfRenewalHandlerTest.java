/*
 * Exercises TideOfRenewalHandler from two kinds of caster. The player path uses asCaster to set up
 * data and a floor, sends a CastSpellPacket, and ticks until the tide leaves its active phase. It
 * then expects full health, the f_19614_ effect gone, and a finished tide not to block a new cast.
 * The maid path builds the Touhou Little Maid extension and spawns an EntityMaid given the
 * player's m_20148_ value. It calls castMaid directly and expects the maid to gain health. Both
 * paths finish the tide with TEST_CLEANUP, then restore the floor and the data; the maid path also
 * restores the previous provider.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.tlm.MaidCultivationExtension;
import com.teldavo.cultivation.compat.maid.tlm.TlmMaidBridge;
import com.teldavo.cultivation.entity.TideOfRenewalEntity;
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
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import org.junit.jupiter.api.Test;

/** The tide of renewal, cast by the player through the channel's cast request. */
class TideOfRenewalHandlerTest {
    /**
     * Centre of a 25 by 25 floor at y 63; casters stand on its centre block at y 64.
     */
    private static final BlockPos CENTER = new BlockPos(2200, 63, 100);

    /**
     * Fills offsets -12..12 in both x and z with flag 3; passing f_50016_ afterwards overwrites
     * the same square.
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
        // Health is saved because both tests change it; finally restores it with m_21153_.
        float health = host.player.m_21223_();
        floor(host, Blocks.f_50069_.m_49966_());
        try {
            host.player.m_6034_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            host.player.m_146926_(18.0F);
            host.player.m_146922_(-90.0F);
            // Learning, enabling, equipping into slot 0 and selecting slot 0 make the
            // argument-less CastSpellPacket resolve to this spell.
            data.learnSpell(spell);
            data.setSpellEnabled(spell, true);
            data.setEquippedSpellAt(0, spell.id());
            data.setSelectedSpellSlot(0);
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            data.setCurrentQi(qi);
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

    /**
     * The packet names no spell, so the server uses the selected slot that asCaster prepared.
     */
    private static void cast() {
        ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
    }

    @Test
    void aLoneCasterIsHealedAndCleansedOfOneHarmfulEffect() {
        asCaster(Spell.TIDE_OF_RENEWAL, 100L, (host, data) -> {
            // Health 5 and a 400-tick f_19614_ effect give the tide something to heal and
            // something to cleanse.
            host.player.m_21153_(5.0F);
            host.player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 400, 0));
            try {
                cast();
                TideOfRenewalEntity tide = TideOfRenewalHandler.activeEffect(host.player);
                assertNotNull(tide);
                // The cost is read right after the send, with no tick, so the cast is handled
                // before sendToServer returns.
                assertEquals(100L - Spell.TIDE_OF_RENEWAL.qiCost(), data.getCurrentQi());
                // The loop stops once isActivePhase turns false. The 40-tick cap makes a tide that
                // never ends fail the asserts instead of hanging.
                for (int tick = 0; tick < 40 && tide.isActivePhase(); tick++) {
                    host.tick(1);
                }
                // The 1.0E-4 margin below 20 allows for float rounding in the healed value.
                assertTrue(host.player.m_21223_() >= 20.0F - 1.0E-4F, "the caster is healed to full");
                assertFalse(host.player.m_21023_(MobEffects.f_19614_), "the poison is purified");
                cast();
                // The second cast comes after the phase has ended. A different activeEffect shows
                // it was accepted and did not return the old tide.
                assertTrue(TideOfRenewalHandler.activeEffect(host.player) != tide, "a finished tide may be cast again");
            } finally {
                host.player.m_21195_(MobEffects.f_19614_);
                // finish takes whatever activeEffect now returns, which after the recast is the
                // second tide.
                TideOfRenewalHandler.finish(TideOfRenewalHandler.activeEffect(host.player), TideOfRenewalEntity.ReleaseReason.TEST_CLEANUP);
            }
        });
    }

    @Test
    void aMaidCastsTheTideAndIsHealedByIt() {
        Launcher host = TestHost.get();
        // The provider in place before the extension is built is kept so finally can reinstall it.
        // Finally also unregisters TlmMaidBridge.INSTANCE.
        MaidCultivationAccess.Provider previous = MaidCultivationAccess.provider();
        new MaidCultivationExtension(); // as Touhou Little Maid loads the extension
        EntityMaid maid = new EntityMaid(host.level);
        floor(host, Blocks.f_50069_.m_49966_());
        try {
            maid.m_6034_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            maid.m_21816_(host.player.m_20148_());
            host.level.m_7967_(maid);
            // The maid gets one LivingTickEvent posted directly on the Forge bus after joining the
            // level, before its health is lowered and the cast is made.
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(maid));
            maid.m_21153_(5.0F);
            TideOfRenewalHandler.CastResult result = TideOfRenewalHandler.castMaid(maid);
            // The result's reason goes into the failure message, so a refused cast shows why.
            assertTrue(result.success(), "the maid's tide deploys: " + result.reason());
            for (int tick = 0; tick < 40 && result.tide().isActivePhase(); tick++) {
                host.tick(1);
            }
            // Only a rise above 5 is required, not full health.
            assertTrue(maid.m_21223_() > 5.0F, "the maid is healed by her own tide");
        } finally {
            TideOfRenewalHandler.finish(TideOfRenewalHandler.activeEffect(maid), TideOfRenewalEntity.ReleaseReason.TEST_CLEANUP);
            maid.m_146870_();
            // Besides m_146870_, the maid is removed from the level's entity list directly.
            host.level.entities().remove(maid);
            floor(host, Blocks.f_50016_.m_49966_());
            MinecraftForge.EVENT_BUS.unregister(TlmMaidBridge.INSTANCE);
            MaidCultivationAccess.install(previous);
        }
    }
}
