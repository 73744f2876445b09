/*
 * Stores a fruit's age in years and adds one year for each in-game day that passes, counting
 * 24,000 ticks of day time as one day. serverTick first breaks an unsupported block, then gives an
 * uninitialized fruit a random starting age, and after that observes the day once every 20 ticks.
 * Each fruit's tick within those 20 depends on its position. observeDay adds the days since the
 * last observation, stopping at Long.MAX_VALUE, and when the day moves backwards it only resets
 * the marker. Age changes are saved and sent to clients, and the tag stores the age, the last day
 * and the initialized flag.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.event.CultivationFruitGrowthHandler;
import com.teldavo.cultivation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public final class CultivationFruitBlockEntity extends BlockEntity {
    public static final long TICKS_PER_DAY = 24_000L;

    private static final String TAG_LAST_OBSERVED_DAY = "LastObservedDay";
    private static final String TAG_INITIALIZED = "AgeInitialized";
    /**
     * This marker means the fruit has never been observed, so observeDay records the day and adds
     * no years.
     */
    private static final long UNOBSERVED_DAY = Long.MIN_VALUE;

    private long years = 1L;
    private long lastObservedDay = UNOBSERVED_DAY;
    private boolean initialized;

    public CultivationFruitBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CULTIVATION_FRUIT.get(), pos, state);
    }

    public long getYears() {
        return years;
    }

    public void initializeRandom(RandomSource random, long dayTime) {
        // Does nothing once initialized, so a loaded fruit or one already set keeps its age.
        if (initialized) return;
        years = CultivationFruitGrowthHandler.randomInitialYears(random);
        lastObservedDay = dayFromTime(dayTime);
        initialized = true;
        m_6596_();
        syncToClients();
    }

    public void initialize(long initialYears, long observedDay) {
        // Ages below 1 become 1. Unlike initializeRandom, this overwrites a fruit even if it is
        // already initialized.
        years = Math.max(1L, initialYears);
        lastObservedDay = observedDay;
        initialized = true;
        m_6596_();
        syncToClients();
    }

    private void syncToClients() {
        // Does nothing when there is no level or the level is a client level.
        if (this.f_58857_ == null || this.f_58857_.f_46443_) return;
        // flag 3: notify neighbours and send the update to clients
        this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
    }

    @Override
    public @NotNull CompoundTag m_5995_() {
        return m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    public long observeDay(long currentDay) {
        // The first observation only records the day, with no growth.
        if (!initialized || lastObservedDay == UNOBSERVED_DAY) {
            initialized = true;
            lastObservedDay = currentDay;
            m_6596_();
            return 0L;
        }
        // If time goes backwards, say from day 10 to day 3, the marker moves to 3 and years stay
        // the same, so growth starts again from day 3.
        if (currentDay <= lastObservedDay) {
            if (currentDay < lastObservedDay) {
                lastObservedDay = currentDay;
                m_6596_();
            }
            return 0L;
        }
        long elapsed;
        // A gap too large to subtract counts as Long.MAX_VALUE days, and saturatingAdd caps the
        // result.
        try {
            elapsed = Math.subtractExact(currentDay, lastObservedDay);
        } catch (ArithmeticException overflow) {
            elapsed = Long.MAX_VALUE;
        }
        long before = years;
        years = saturatingAdd(years, elapsed);
        lastObservedDay = currentDay;
        m_6596_();
        // Clients are updated only when years changed. Once years reach the maximum, more days
        // change nothing.
        if (years != before) syncToClients();
        // Returns the years actually gained: going from 5 to 8 returns 3.
        return years - before;
    }

    public static long dayFromTime(long dayTime) {
        // floorDiv keeps negative times in the lower day, so -1 gives day -1, not 0.
        return Math.floorDiv(dayTime, TICKS_PER_DAY);
    }

    private static long saturatingAdd(long value, long increment) {
        if (increment <= 0L) return value;
        // Written this way so the check itself cannot overflow: with value at Long.MAX_VALUE, any
        // positive increment saturates.
        if (Long.MAX_VALUE - value < increment) return Long.MAX_VALUE;
        return value + increment;
    }

    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state,
            CultivationFruitBlockEntity fruit) {
        if (!state.m_60710_(level, pos)) {
            level.m_46961_(pos, true);
            return;
        }
        // The tick that initializes does nothing else, and growth checks start on later ticks.
        if (!fruit.initialized) {
            fruit.initializeRandom(level.f_46441_, level.m_46468_());
            return;
        }
        // Each fruit observes on one of 20 tick slots chosen by floorMod of its packed position,
        // which stays between 0 and 19 even for negative positions.
        if ((level.m_46467_() % 20L) != Math.floorMod(pos.m_121878_(), 20L)) return;
        fruit.observeDay(dayFromTime(level.m_46468_()));
    }

    @Override
    protected void m_183515_(@NotNull CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_("CultivationYears", years);
        tag.m_128356_(TAG_LAST_OBSERVED_DAY, lastObservedDay);
        tag.m_128379_(TAG_INITIALIZED, initialized);
    }

    @Override
    public void m_142466_(@NotNull CompoundTag tag) {
        super.m_142466_(tag);
        // 99: any numeric tag type, 1: byte tag type
        years = tag.m_128425_("CultivationYears", 99)
                ? Math.max(1L, tag.m_128454_("CultivationYears")) : 1L;
        lastObservedDay = tag.m_128425_(TAG_LAST_OBSERVED_DAY, 99)
                ? tag.m_128454_(TAG_LAST_OBSERVED_DAY) : UNOBSERVED_DAY;
        // A tag with years but no flag counts as initialized, so the fruit keeps its stored age
        // instead of getting a random one.
        initialized = tag.m_128425_(TAG_INITIALIZED, 1)
                ? tag.m_128471_(TAG_INITIALIZED)
                : tag.m_128425_("CultivationYears", 99);
    }
}
