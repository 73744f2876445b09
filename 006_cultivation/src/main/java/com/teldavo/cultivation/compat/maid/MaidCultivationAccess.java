/*
 * Holds one replaceable Provider that supplies cultivation state, inventory, syncing and behaviour
 * for maid entities, plus a Hooks object for lifecycle events. The static methods forward to the
 * installed provider. While none is installed they return neutral results: null state, a zero-slot
 * inventory, an empty list, false, or nothing. Hooks is never null, because a no-op instance is
 * used by default and whenever null is passed in. find also binds the found state's world
 * cultivation data to the maid on each lookup, which calling provider().find directly skips.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SyncLifespanPacket;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class MaidCultivationAccess {
    private MaidCultivationAccess() {
    }

    /**
     * Pairs the entities a maid may fly with or toward, either of which may be null, with two
     * flags; the provider default has both entities null and both flags false.
     */
    public record FlightContext(@Nullable LivingEntity owner, @Nullable LivingEntity target,
                                boolean allowed, boolean follow) {
    }

    /**
     * Only find, inventory and sync have no default; every other method does nothing or returns
     * false unless a provider overrides it.
     */
    public interface Provider {
        @Nullable
        MaidCultivationState find(LivingEntity maid);

        default boolean rampageTask(LivingEntity maid) {
            return false;
        }

        IItemHandler inventory(LivingEntity maid);

        void sync(LivingEntity maid);

        default FlightContext flightContext(LivingEntity maid) {
            return new FlightContext(null, null, false, false);
        }

        default void haltGroundMovement(LivingEntity maid) {
        }

        /**
         * By default keeps only the entities in the area for which this provider's own find
         * returns a state.
         */
        default List<? extends LivingEntity> nearby(ServerLevel level, AABB area) {
            return level.m_6443_(LivingEntity.class, area, entity -> find(entity) != null);
        }

        /**
         * A maid always counts as friendly to itself; for any other candidate the answer comes
         * from the maid's m_7307_ check.
         */
        default boolean friendly(LivingEntity maid, LivingEntity candidate) {
            return maid == candidate || maid.m_7307_(candidate);
        }

        default void animate(LivingEntity maid, int animation, int ticks) {
        }

        default void trialTarget(LivingEntity maid, @Nullable LivingEntity demon) {
        }

        default void setMenuOpen(LivingEntity maid, boolean open) {
        }

        default boolean menuOpen(LivingEntity maid) {
            return false;
        }

        default boolean validOwner(LivingEntity maid, ServerPlayer viewer) {
            return false;
        }

        default void confirmAppearance(LivingEntity maid, ServerPlayer viewer, String nonce, boolean accept) {
        }

        default void cushionRemoved(ServerLevel level, BlockPos position) {
        }

        default boolean companionOrder(LivingEntity maid, ServerPlayer owner, String order) {
            return false;
        }

        default void releaseCompanionOrder(LivingEntity maid) {
        }

        default void companionNotice(LivingEntity maid, Component notice) {
        }

        default boolean command(LivingEntity maid, ServerPlayer owner, MaidCommands.Order order,
                                @Nullable LivingEntity target) {
            return false;
        }
    }

    /**
     * Every hook is a no-op or returns false by default; blocksMeditation falls back to busy, so
     * overriding busy alone also blocks meditation.
     */
    public interface Hooks {
        default void initialize(LivingEntity maid, MaidCultivationState state) {
        }

        default void tick(LivingEntity maid, MaidCultivationState state, boolean meditating) {
        }

        default void resetAppearance(LivingEntity maid, MaidCultivationState state,
                                     MaidCultivationState.Lineage previous) {
        }

        default boolean combat(LivingEntity maid, MaidCultivationState state, LivingEntity target) {
            return false;
        }

        default boolean busy(LivingEntity maid) {
            return false;
        }

        default boolean blocksMeditation(LivingEntity maid) {
            return busy(maid);
        }

        default void appearanceConfirmation(ServerPlayer owner, LivingEntity maid,
                                            String nonce, String appearance) {
        }

        default void openPanel(ServerPlayer owner, LivingEntity maid) {
        }
    }

    /**
     * Zero-slot handler returned by inventory while no provider is installed, so getSlots on the
     * result gives 0 instead of failing on null.
     */
    private static final IItemHandler EMPTY = new ItemStackHandler(0);
    /**
     * Null until install is called; each static wrapper below checks it before forwarding.
     */
    private static Provider provider;
    private static Hooks hooks = new Hooks() {
    };

    public static void install(Provider installed) {
        provider = installed;
    }

    @Nullable
    public static Provider provider() {
        return provider;
    }

    /**
     * Passing null installs a fresh no-op Hooks, so hooks() never returns null.
     */
    public static void hooks(Hooks installed) {
        hooks = installed == null ? new Hooks() {
        } : installed;
    }

    public static Hooks hooks() {
        return hooks;
    }

    @Nullable
    public static MaidCultivationState find(LivingEntity maid) {
        // The binding is repeated on every successful lookup, so the world cultivation data
        // follows whichever entity was last used to find it.
        MaidCultivationState state = provider == null ? null : provider.find(maid);
        if (state != null) {
            state.data().worldCultivation().bind(maid);
        }
        return state;
    }

    public static IItemHandler inventory(LivingEntity maid) {
        return provider == null ? EMPTY : provider.inventory(maid);
    }

    public static void cushionRemoved(ServerLevel level, BlockPos position) {
        if (provider != null) {
            provider.cushionRemoved(level, position);
        }
    }

    public static void sync(LivingEntity maid) {
        if (provider != null) {
            provider.sync(maid);
        }
    }

    public static void syncPeriodic(LivingEntity maid) {
        // Nothing is sent for a null maid, when the level's f_46443_ flag is set, or when the maid
        // has no state.
        if (maid == null || maid.m_9236_().f_46443_) {
            return;
        }
        MaidCultivationState state = find(maid);
        if (state == null) {
            return;
        }
        // Only the lifespan data is sent unless a full resync is required
        if (MaidPeriodicSync.needsFull(state)) {
            sync(maid);
        } else {
            // The lighter path sends lifespan data captured from the state to every player
            // tracking the maid, over the TAOTIE channel instead of the provider's own sync.
            ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> maid),
                    SyncLifespanPacket.capture(maid, state.data()));
        }
    }

    public static List<? extends LivingEntity> nearby(ServerLevel level, AABB area) {
        // Without a provider the result is an immutable empty list.
        return provider == null ? List.of() : provider.nearby(level, area);
    }

    public static boolean friendly(LivingEntity maid, LivingEntity candidate) {
        // With no provider this returns false even for a maid compared with itself, unlike the
        // Provider default.
        return provider != null && provider.friendly(maid, candidate);
    }

    public static boolean validOwner(LivingEntity maid, ServerPlayer viewer) {
        return provider != null && provider.validOwner(maid, viewer);
    }

    public static void animate(LivingEntity maid, int animation, int ticks) {
        if (provider != null) {
            provider.animate(maid, animation, ticks);
        }
    }

    public static void trialTarget(LivingEntity maid, @Nullable LivingEntity demon) {
        if (provider != null) {
            provider.trialTarget(maid, demon);
        }
    }

    public static boolean menuOpen(LivingEntity maid) {
        return provider != null && provider.menuOpen(maid);
    }

    public static void setMenuOpen(LivingEntity maid, boolean open) {
        if (provider != null) {
            provider.setMenuOpen(maid, open);
        }
    }

    public static void confirmAppearance(LivingEntity maid, ServerPlayer owner, String nonce, boolean accept) {
        if (provider != null) {
            provider.confirmAppearance(maid, owner, nonce, accept);
        }
    }
}
