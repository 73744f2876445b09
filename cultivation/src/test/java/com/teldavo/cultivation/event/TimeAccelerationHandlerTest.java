/*
 * Seats the player on a cushion through a SeatEntity and places a living body 3 blocks away along
 * x. Acceleration is measured by how far the body's f_19596_ effect ages in one host tick. At
 * multiplier 100, a Foundation Building player makes it age 100, while a Mortal player or a
 * multiplier of 1 gives only the ordinary 1. A configured cap of one extra tick limits a Cow to 2.
 * Each test saves data and position; finally dismounts, discards entities, clears the cushion and
 * restores the data, and the second test also resets the cap override to null.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SetTimeAccelerationPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A seated player asks for accelerated time by packet; each server tick then grants nearby bodies multiplier - 1 extra ticks. */
class TimeAccelerationHandlerTest {
    /** Ticks the game once and tells how far the body's speed effect aged. */
    private static int aged(Launcher host, LivingEntity npc) {
        // The effect must already be on the body, since m_21124_ is read without a null check. An
        // ordinary tick lowers m_19557_ by 1, so a result of 100 means 99 extra ticks ran.
        int before = npc.m_21124_(MobEffects.f_19596_).m_19557_();
        host.tick(1);
        return before - npc.m_21124_(MobEffects.f_19596_).m_19557_();
    }

    @Test
    void aSeatedFoundationSourceGrantsItsMultiplierAndAMortalOrAStopGrantsNothing() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        BlockPos cushion = new BlockPos(74_010, 70, 20);
        host.level.m_7731_(cushion, ModBlocks.CUSHION.get().m_49966_(), 3);
        SeatEntity seat = new SeatEntity(host.level, cushion);
        // The test body is the mod's wandering cultivator, unlike the vanilla Cow in the cap test.
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            host.player.m_6034_(cushion.m_123341_() + 0.5D, cushion.m_123342_(), cushion.m_123343_() + 0.5D);
            host.level.m_7967_(seat);
            host.player.m_7998_(seat, true);
            npc.m_6034_(cushion.m_123341_() + 3.5D, cushion.m_123342_(), cushion.m_123343_() + 0.5D);
            host.level.m_7967_(npc);
            // 5000 ticks of effect easily cover the 1 + 100 + 1 ticks consumed below, so the
            // effect never runs out mid-test.
            npc.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 5_000));
            data.setRealm(Realm.MORTAL);
            // The realm is set before each packet, because the request is judged against the
            // sender's realm when it arrives.
            ModNetwork.CHANNEL.sendToServer(new SetTimeAccelerationPacket(100));
            assertEquals(1, aged(host, npc), "a mortal's request is refused");

            data.setRealm(Realm.FOUNDATION_BUILDING);
            ModNetwork.CHANNEL.sendToServer(new SetTimeAccelerationPacket(100));
            assertEquals(100, aged(host, npc), "one ordinary tick and 99 accelerated ones");
            // The elapsed counter reads 100 after one tick at multiplier 100: the ordinary tick
            // plus 99 extra.
            assertEquals(100L, data.getTimeAccelerationElapsedTicks());

            ModNetwork.CHANNEL.sendToServer(new SetTimeAccelerationPacket(1));
            // Multiplier 1 means zero extra ticks, giving the same ageing of 1 as the refused
            // mortal request.
            assertEquals(1, aged(host, npc), "a multiplier of 1 stops it");
        } finally {
            // The player is dismounted before the seat is discarded.
            host.player.m_8127_();
            seat.m_146870_();
            npc.m_146870_();
            host.level.m_7731_(cushion, Blocks.f_50016_.m_49966_(), 3);
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            data.deserializeNBT(saved);
        }
    }

    @Test
    void aVanillaBodyTakesTheConfiguredExtraTickCap() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        BlockPos cushion = new BlockPos(196_010, 70, 20);
        host.level.m_7731_(cushion, ModBlocks.CUSHION.get().m_49966_(), 3);
        SeatEntity seat = new SeatEntity(host.level, cushion);
        Cow cow = EntityType.f_20557_.m_20615_(host.level);
        try {
            host.player.m_6034_(cushion.m_123341_() + 0.5D, cushion.m_123342_(), cushion.m_123343_() + 0.5D);
            host.level.m_7967_(seat);
            host.player.m_7998_(seat, true);
            cow.m_6034_(cushion.m_123341_() + 3.5D, cushion.m_123342_(), cushion.m_123343_() + 0.5D);
            host.level.m_7967_(cow);
            cow.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 5_000));
            // With the cap at 1, multiplier 100 would otherwise age the Cow by 100 as in the first
            // test. A result of 2 shows the cap applies to this body.
            ModCommonConfig.overrideForGameTest(ModCommonConfig.TIME_ACCELERATION_ENTITY_EXTRA_TICK_CAP, 1);
            data.setRealm(Realm.FOUNDATION_BUILDING);
            ModNetwork.CHANNEL.sendToServer(new SetTimeAccelerationPacket(100));
            assertEquals(2, aged(host, cow), "one ordinary tick and the one extra the config allows");
        } finally {
            // Passing null clears the override so later tests see the configured value.
            ModCommonConfig.overrideForGameTest(ModCommonConfig.TIME_ACCELERATION_ENTITY_EXTRA_TICK_CAP, null);
            host.player.m_8127_();
            seat.m_146870_();
            cow.m_146870_();
            host.level.m_7731_(cushion, Blocks.f_50016_.m_49966_(), 3);
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            data.deserializeNBT(saved);
        }
    }
}
