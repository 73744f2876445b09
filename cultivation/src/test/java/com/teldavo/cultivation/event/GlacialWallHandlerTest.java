/*
 * Covers the glacial wall cast through the network packet and a talisman wall built by a direct
 * call. The asCaster helper lays the floor, selects the spell with a given Qi and restores place,
 * look, health and cultivation data in finally. The tests check the segment count and Qi cost, the
 * replacement of the oldest wall once more than MAX_WALLS_PER_CASTER are raised, and refusal with
 * no Qi spent when no ground is in reach or a spirit lock holds. A talisman wall takes its own
 * segment count about a chosen point. Each test discards the segments it raised.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.entity.GlacialWallSegmentEntity;
import java.util.List;
import java.util.UUID;
import net.minecraft.world.entity.Entity;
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

/** The glacial wall, cast by the player through the channel's cast request, and a talisman's wall. */
class GlacialWallHandlerTest {
    /**
     * This region's centre is set apart from the frost mirror armour test's floor at 2700.
     */
    private static final BlockPos CENTER = new BlockPos(2100, 63, 100);

    /**
     * Covers the 25 by 25 square, 625 blocks, one layer under the player's feet.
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
            // Pitch 18 tilts the look down onto the floor, which is what lets the wall find ground
            // ahead.
            host.player.m_146926_(18.0F);
            host.player.m_146922_(-90.0F);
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

    private static void cast() {
        ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
    }

    /**
     * Discards every active segment the player owns, then ticks once so the removals take effect.
     */
    private static void clear(Launcher host) {
        GlacialWallHandler.activeSegments(host.level, host.player.m_20148_()).forEach(Entity::m_146870_);
        host.tick(1);
    }

    @Test
    void aCastRaisesFiveSegmentsForItsQiAndAThirdWallReplacesTheOldest() {
        asCaster(Spell.GLACIAL_WALL, 100L, (host, data) -> {
            try {
                cast();
                List<GlacialWallSegmentEntity> first = GlacialWallHandler.activeSegments(host.level, host.player.m_20148_());
                assertEquals(GlacialWallHandler.SEGMENT_COUNT, first.size());
                assertEquals(100L - Spell.GLACIAL_WALL.qiCost(), data.getCurrentQi());
                // Only one wall exists at this point, so any segment's wall id is the first
                // wall's.
                UUID oldest = first.get(0).wallId();
                // Raises MAX_WALLS_PER_CASTER more walls, MAX + 1 in all. Each cast stands 5
                // blocks further along Z so the walls do not overlap, with two ticks between
                // casts.
                for (int wall = 1; wall <= GlacialWallHandler.MAX_WALLS_PER_CASTER; wall++) {
                    host.tick(2);
                    host.player.m_6034_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D + 5 * wall);
                    cast();
                }
                List<GlacialWallSegmentEntity> now = GlacialWallHandler.activeSegments(host.level, host.player.m_20148_());
                // Exactly MAX_WALLS_PER_CASTER full walls remain, so one whole wall was dropped
                // rather than single segments.
                assertEquals(GlacialWallHandler.MAX_WALLS_PER_CASTER * GlacialWallHandler.SEGMENT_COUNT, now.size());
                assertTrue(now.stream().noneMatch(segment -> segment.wallId().equals(oldest)));
            } finally {
                clear(host);
            }
        });
    }

    @Test
    void noGroundInReachOrASpiritLockRaisesNothingAndSpendsNoQi() {
        asCaster(Spell.GLACIAL_WALL, 64L, (host, data) -> {
            try {
                // Pitch -40 tilts the look upward, so no ground lies in reach.
                host.player.m_146926_(-40.0F);
                cast();
                assertTrue(GlacialWallHandler.activeSegments(host.level, host.player.m_20148_()).isEmpty());
                // Qi stays at 64, so the refused cast charged nothing.
                assertEquals(64L, data.getCurrentQi());
                // The look is set back to where ground is found, so only the lock can stop this
                // second cast.
                host.player.m_146926_(18.0F);
                assertTrue(SpiritLockHandler.lockEntity(host.player));
                cast();
                assertTrue(GlacialWallHandler.activeSegments(host.level, host.player.m_20148_()).isEmpty());
                assertEquals(64L, data.getCurrentQi());
            } finally {
                SpiritLockHandler.clearEntityLock(host.player);
                clear(host);
            }
        });
    }
    @Test
    void aTalismanWallTakesItsOwnOddSegmentCountCentredOnTheDesiredPoint() {
        // The caster holds no Qi, yet the talisman wall must still be raised.
        asCaster(Spell.GLACIAL_WALL, 0L, (host, data) -> {
            Vec3 desired = new Vec3(CENTER.m_123341_() + 4.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            // The wall faces positive X, with 3 segments asked for about the desired point.
            List<GlacialWallSegmentEntity> segments = GlacialWallHandler.castTalisman(host.player, desired,
                    new Vec3(1.0D, 0.0D, 0.0D), 3, 1).segments();
            try {
                assertEquals(3, segments.size());
                // The segments' mean Z must equal the desired Z within 1.0E-6, so they sit
                // balanced across the +X facing about that point.
                assertEquals(desired.f_82481_, segments.stream().mapToDouble(Entity::m_20189_).average().orElse(0.0D), 1.0E-6D);
            } finally {
                segments.forEach(Entity::m_146870_);
            }
        });
    }
}
