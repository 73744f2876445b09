/*
 * Routes cultivation code's requests about maids through one static provider that an integration
 * installs, and sends cultivation callbacks through one static hooks object. Each static wrapper
 * checks the provider first. With no provider installed it gives a neutral answer: null state, an
 * empty inventory, an empty list, false, or no action. Calls made before install, or after
 * install(null), see these neutral results. The Provider defaults build nearby on find and
 * friendly on identity or alliance, so an integration has to supply only find, inventory and sync.
 */
package com.teldavo.cultivation.compat.maid;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/** Bridge between cultivation and an optional maid integration: a provider for
 *  access to maids and hooks back into cultivation logic. */
public final class MaidCultivationAccess {
    private MaidCultivationAccess() {
    }

    /**
     * Zero-slot handler that inventory returns when no provider is installed, so callers can walk
     * the slots without a null check.
     */
    private static final IItemHandler EMPTY = new ItemStackHandler(0);
    /**
     * Null until install runs; install(null) returns it to that state.
     */
    private static Provider provider;

    public interface Provider {
        @Nullable
        MaidCultivationState find(LivingEntity maid);

        /** The maid's working inventory. */
        IItemHandler inventory(LivingEntity maid);

        void sync(LivingEntity maid);

        /** Entities within the bounds that have maid state. */
        default List<? extends LivingEntity> nearby(ServerLevel level, AABB bounds) {
            // An entity counts as a maid exactly when find returns state for it, so a provider's
            // find alone decides what nearby yields.
            return level.m_6443_(LivingEntity.class, bounds, entity -> find(entity) != null);
        }

        /** True for the maid herself or anything allied to her. */
        default boolean friendly(LivingEntity maid, LivingEntity entity) {
            // Identity is checked first, so the maid always counts as friendly to herself whatever
            // the alliance check says.
            return maid == entity || maid.m_7307_(entity);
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

        /** Whether the player is this maid's valid owner. */
        default boolean validOwner(LivingEntity maid, ServerPlayer player) {
            // With this default, a provider that doesn't override it makes validOwner false for
            // every player.
            return false;
        }

        default void confirmAppearance(LivingEntity maid, ServerPlayer player, String nonce, boolean accept) {
        }

        default void cushionRemoved(ServerLevel level, BlockPos pos) {
        }

        /** Carries an owner's order to the maid; target is null unless attacking.
         *  Returns whether she took it. */
        default boolean command(LivingEntity maid, ServerPlayer player, MaidCommands.Order order,
                                @Nullable LivingEntity target) {
            // With this default the order is refused, so MaidCommands.issue counts zero maids
            // unless a provider overrides it.
            return false;
        }
    }

    /** Callbacks into cultivation logic; the defaults do nothing. */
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

        /** True when something else already occupies her. */
        default boolean busy(LivingEntity maid) {
            return false;
        }

        /** True when she may not start meditating; follows busy by default. */
        default boolean blocksMeditation(LivingEntity maid) {
            // Overriding busy alone also changes this answer; overriding this one leaves busy
            // untouched.
            return busy(maid);
        }

        default void appearanceConfirmation(ServerPlayer owner, LivingEntity maid, String nonce,
                                            String appearance) {
        }

        default void openPanel(ServerPlayer owner, LivingEntity maid) {
        }
    }

    public static void install(Provider registered) {
        provider = registered;
    }

    @Nullable
    public static Provider provider() {
        // Null when no integration is installed; MaidCommands.issue checks this before it calls
        // command.
        return provider;
    }

    /**
     * Starts as an anonymous Hooks whose members all use their defaults, so hooks() never returns
     * null.
     */
    private static Hooks hooks = new Hooks() {
    };

    public static void hooks(Hooks installed) {
        // A null argument installs a fresh all-default Hooks rather than storing null, which keeps
        // hooks() non-null.
        hooks = installed == null ? new Hooks() {
        } : installed;
    }

    public static Hooks hooks() {
        return hooks;
    }

    @Nullable
    public static MaidCultivationState find(LivingEntity maid) {
        return provider == null ? null : provider.find(maid);
    }

    public static IItemHandler inventory(LivingEntity maid) {
        return provider == null ? EMPTY : provider.inventory(maid);
    }

    public static void cushionRemoved(ServerLevel level, BlockPos pos) {
        if (provider != null) provider.cushionRemoved(level, pos);
    }

    public static void sync(LivingEntity maid) {
        if (provider != null) provider.sync(maid);
    }

    public static List<? extends LivingEntity> nearby(ServerLevel level, AABB bounds) {
        // Without a provider this returns an empty list, so MaidCommands.owned finds no maids and
        // open sends an empty snapshot.
        return provider == null ? List.of() : provider.nearby(level, bounds);
    }

    public static boolean friendly(LivingEntity maid, LivingEntity entity) {
        // Without a provider nothing is friendly, not even the maid herself, unlike the provider
        // default.
        return provider != null && provider.friendly(maid, entity);
    }

    public static boolean validOwner(LivingEntity maid, ServerPlayer owner) {
        // Without a provider no player is accepted as owner.
        return provider != null && provider.validOwner(maid, owner);
    }

    public static void animate(LivingEntity maid, int animation, int ticks) {
        if (provider != null) provider.animate(maid, animation, ticks);
    }

    public static void trialTarget(LivingEntity maid, @Nullable LivingEntity demon) {
        if (provider != null) provider.trialTarget(maid, demon);
    }

    public static boolean menuOpen(LivingEntity maid) {
        // Without a provider the menu always reads as closed.
        return provider != null && provider.menuOpen(maid);
    }

    public static void setMenuOpen(LivingEntity maid, boolean open) {
        if (provider != null) provider.setMenuOpen(maid, open);
    }

    public static void confirmAppearance(LivingEntity maid, ServerPlayer owner, String nonce, boolean accept) {
        if (provider != null) provider.confirmAppearance(maid, owner, nonce, accept);
    }
}
