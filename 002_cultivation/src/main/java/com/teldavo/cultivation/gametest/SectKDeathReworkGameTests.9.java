package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.event.OfflineAuthHandler;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectKDeathReworkGameTests {
    /** Real chunk-unload fixture plus its deferred cleanup controller. */
    private static final class RealUnloadFixtureState {
        private final GameTestHelper helper;
        private final ServerLevel level;
        private final TestFakePlayer owner;
        private final CancelCorpseUnloadToss cancel;
        private final BlockPos bodyPos;
        private final BlockPos supportPos;
        private final ChunkPos chunk;
        private final long chunkKey;
        private BlockState originalBodyState;
        private BlockState originalSupportState;
        private CorpseEntity corpse;
        private UUID corpseId;
        private AbstractContainerMenu staleMenu;
        private String pendingFailure;
        private boolean controllerRegistered;
        private boolean tossListenerRegistered;
        private boolean preexistingTicket;
        private boolean ownsTicket;
        private boolean originalsCaptured;
        private boolean setupComplete;
        private boolean cleanupRequested;
        private boolean cleanupZeroVerifiedOnce;
        private boolean cleanupTargetSettled;
        private boolean cleanupComplete;
        private boolean successRequested;

        private RealUnloadFixtureState(GameTestHelper helper, ServerLevel level, TestFakePlayer owner,
                CancelCorpseUnloadToss cancel, BlockPos bodyPos, BlockPos supportPos, ChunkPos chunk) {
            this.helper = helper;
            this.level = level;
            this.owner = owner;
            this.cancel = cancel;
            this.bodyPos = bodyPos;
            this.supportPos = supportPos;
            this.chunk = chunk;
            this.chunkKey = chunk.m_45588_();
        }

        /**
         * Once cleanup is requested, no assertion is raised, so a retried wait cannot fail the
         * test mid-cleanup. The condition needs a natural UNLOADED_TO_CHUNK removal, the owner
         * back on the inventory menu, and the stale menu both invalid for the owner and holding an
         * empty cursor.
         */
        private void waitForNaturalUnload() {
            if (cleanupRequested) {
                return;
            }
            helper.m_246336_(setupComplete && corpse != null && staleMenu != null
                            && corpse.m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK
                            && owner.f_36096_ == owner.f_36095_ && !staleMenu.m_6875_(owner)
                            && staleMenu.m_142621_().m_41619_(),
                    "The entity manager must naturally reach UNLOADED_TO_CHUNK and finish "
                            + "the exact-menu settlement");
        }

        private void verifyUnloadAndReload() {
            // Exactly one cancelled toss must have happened. All 3 items must be pending, none in
            // the inventory and none on the ground.
            helper.m_246336_(cancel.cancelCount == 1
                            && countInventoryItem(owner, Items.f_42417_) == 0
                            && countWorldItem(level, bodyPos, Items.f_42417_) == 0
                            && PlayerItemReturn.pendingItemCountForGameTest(owner,
                                    stack -> stack.m_150930_(Items.f_42417_)) == 3,
                    "Full inventory plus cancelled Toss must move the whole cursor stack to durable "
                            + "pending");
            boolean acquired = false;
            // The finally records the real forced state even if the call throws, so cleanup knows
            // whether this fixture holds the ticket.
            try {
                acquired = level.m_8602_(chunk.f_45578_, chunk.f_45579_, true);
            } finally {
                ownsTicket = level.m_8902_().contains(chunkKey);
            }
            helper.m_246336_(acquired && ownsTicket,
                    "The exact unloaded chunk must accept the fixture's real reload ticket");
            level.m_46745_(bodyPos);
        }

        private void waitForReloadedCorpse() {
            if (cleanupRequested) {
                return;
            }
            // The identity check requires a new instance, which shows the corpse came back from
            // chunk storage and is not the object from before the unload.
            Entity restored = corpseId == null ? null : level.m_8791_(corpseId);
            helper.m_246336_(level.m_143319_(chunkKey) && restored instanceof CorpseEntity
                            && restored != corpse,
                    "The corpse must return as a persisted entity instance after real chunk reload");
        }

        private void verifyReloadAndRequestSuccess() {
            CorpseEntity restored = corpseId == null
                    ? null : (CorpseEntity) level.m_8791_(corpseId);
            // Six items in all, taken as 2 of one kind and 4 of the other. Each take removes them
            // from the corpse.
            helper.m_246336_(restored != null && restored.lootItemCount() == 6
                            && restored.takeLootStack(stack -> stack.m_150930_(Items.f_42415_))
                                    .m_41613_() == 2
                            && restored.takeLootStack(stack -> stack.m_150930_(Items.f_42616_))
                                    .m_41613_() == 4,
                    "Real unload/reload must preserve every committed corpse item exactly once");
            // Emptying slot 0 gives the inventory room, so exactly one pending entry replays, all
            // 3 items return, and nothing stays pending.
            owner.m_150109_().m_6836_(0, ItemStack.f_41583_);
            helper.m_246336_(PlayerItemReturn.retryPending(owner) == 1
                            && countInventoryItem(owner, Items.f_42417_) == 3
                            && countWorldItem(level, bodyPos, Items.f_42417_) == 0
                            && PlayerItemReturn.pendingItemCountForGameTest(owner,
                                    stack -> stack.m_150930_(Items.f_42417_)) == 0,
                    "The cancelled cursor return must replay once with no loss or duplicate");
            // Set before cleanup, so finishAfterCleanup can tell a completed flow apart from one
            // that reached cleanup some other way.
            successRequested = true;
            requestCleanup(null);
        }

        /**
         * Steps are skipped once cleanup is requested. A throw becomes a recorded failure plus a
         * cleanup request instead of escaping the tick.
         */
        private void guarded(String step, Runnable action) {
            if (cleanupRequested) {
                return;
            }
            try {
                action.run();
            } catch (RuntimeException | Error failure) {
                requestFailure("The real-unload " + step + " failed: " + describeFailure(failure));
            }
        }

        private void requestFailure(String message) {
            recordFailure(message);
            requestCleanup(message);
        }

        /**
         * Safe to call repeatedly. Only the first request resets the two-pass count, but every
         * call retries the listener release, the owner clear and the ticket.
         */
        private void requestCleanup(String failure) {
            if (failure != null) {
                recordFailure(failure);
            }
            boolean firstRequest = !cleanupRequested;
            cleanupRequested = true;
            if (firstRequest) {
                cleanupZeroVerifiedOnce = false;
            }
            releaseTossListener();
            clearOwnerState();
            ensureCleanupTicket();
        }

        @SubscribeEvent
        public void onLevelTick(TickEvent.LevelTickEvent event) {
            if (event.phase != TickEvent.Phase.END || event.level != level || !cleanupRequested
                    || cleanupComplete) {
                return;
            }
            try {
                pumpCleanup();
            } catch (RuntimeException | Error failure) {
                recordFailure("The deferred target-only cleanup tick failed: "
                        + describeFailure(failure));
                // A throw during cleanup also resets the two-pass count.
                cleanupZeroVerifiedOnce = false;
            }
        }

        private void pumpCleanup() {
            if (cleanupTargetSettled) {
                finishControllerCleanup();
                return;
            }
            boolean listenerReleased = releaseTossListener();
            boolean ownerCleared = clearOwnerState();
            // Corpse discard and recount need the chunk's entities loaded. Until the ticket is
            // held and the entities are ready, the pass waits for a later tick.
            if (!ensureCleanupTicket() || !level.m_143319_(chunkKey)) {
                return;
            }
            boolean targetSettled = true;
            try {
                discardReservedCorpses(level, chunk, owner.m_20148_());
            } catch (RuntimeException | Error failure) {
                recordFailure("Discarding reserved same-owner corpses failed: "
                        + describeFailure(failure));
                targetSettled = false;
            }
            try {
                if (countReservedCorpses(level, chunk, owner.m_20148_()) != 0) {
                    targetSettled = false;
                }
            } catch (RuntimeException | Error failure) {
                recordFailure("Rechecking reserved same-owner corpses failed: "
                        + describeFailure(failure));
                targetSettled = false;
            }
            if (!restoreAndVerifyBlocks()) {
                targetSettled = false;
            }
            // Any failed part of this pass resets the two-pass count, so after a failure two fresh
            // clean passes are needed.
            if (!targetSettled || !listenerReleased || !ownerCleared) {
                cleanupZeroVerifiedOnce = false;
                return;
            }
            // The ticket is released only after two consecutive clean passes.
            if (!cleanupZeroVerifiedOnce) {
                cleanupZeroVerifiedOnce = true;
                return;
            }
            // If the release fails, cleanupTargetSettled stays false and the next tick repeats the
            // whole pass, including the restores.
            if (!releaseAndVerifyOwnedTicket()) {
                return;
            }
            cleanupTargetSettled = true;
            finishControllerCleanup();
        }

        private boolean releaseTossListener() {
            if (!tossListenerRegistered) {
                return true;
            }
            try {
                MinecraftForge.EVENT_BUS.unregister(cancel);
                tossListenerRegistered = false;
                return true;
            } catch (RuntimeException | Error failure) {
                recordFailure("Unregistering the unload Toss listener failed: "
                        + describeFailure(failure));
                return false;
            }
        }

        /**
         * Each step has its own try, so one failure does not skip the rest. The result is false if
         * any step failed. The cursor is emptied before the open menu is closed, so nothing is
         * carried into the close.
         */
        private boolean clearOwnerState() {
            boolean settled = true;
            if (staleMenu != null) {
                try {
                    staleMenu.m_142503_(ItemStack.f_41583_);
                } catch (RuntimeException | Error failure) {
                    recordFailure("Clearing the stale corpse-menu cursor failed: "
                            + describeFailure(failure));
                    settled = false;
                }
            }
            try {
                if (owner.f_36096_ != owner.f_36095_) {
                    owner.f_36096_.m_142503_(ItemStack.f_41583_);
                    owner.m_6915_();
                }
            } catch (RuntimeException | Error failure) {
                recordFailure("Closing the exact owner menu failed: " + describeFailure(failure));
                settled = false;
            }
            try {
                owner.f_36096_.m_142503_(ItemStack.f_41583_);
                owner.f_36095_.m_142503_(ItemStack.f_41583_);
            } catch (RuntimeException | Error failure) {
                recordFailure("Clearing the owner menu cursor failed: " + describeFailure(failure));
                settled = false;
            }
            try {
                owner.m_150109_().m_6211_();
            } catch (RuntimeException | Error failure) {
                recordFailure("Clearing the owner inventory failed: " + describeFailure(failure));
                settled = false;
            }
            try {
                PlayerItemReturn.clearPendingForGameTest(owner);
            } catch (RuntimeException | Error failure) {
                recordFailure("Clearing the owner pending-return state failed: "
                        + describeFailure(failure));
                settled = false;
            }
            return settled;
        }

        /**
         * When the chunk was already forced before the fixture (preexistingTicket), the ticket is
         * never added here; the method only reports whether it is still forced. Otherwise
         * ownsTicket follows the forced set as observed after the call, even if the call throws.
         * An already-forced chunk without a preexisting ticket is treated as the fixture's own.
         */
        private boolean ensureCleanupTicket() {
            try {
                boolean forced = level.m_8902_().contains(chunkKey);
                if (preexistingTicket) {
                    level.m_46745_(bodyPos);
                    return forced;
                }
                if (!forced) {
                    boolean acquired = false;
                    try {
                        acquired = level.m_8602_(chunk.f_45578_, chunk.f_45579_, true);
                    } finally {
                        forced = level.m_8902_().contains(chunkKey);
                        ownsTicket = forced;
                    }
                    if (!acquired || !forced) {
                        recordFailure("The deferred cleanup could not reacquire its reserved "
                                + "forced-chunk ticket");
                        return false;
                    }
                } else {
                    ownsTicket = true;
                }
                level.m_46745_(bodyPos);
                return true;
            } catch (RuntimeException | Error failure) {
                recordFailure("Ensuring the deferred cleanup ticket failed: "
                        + describeFailure(failure));
                return false;
            }
        }

        /**
         * Does nothing if the original states were never captured. Both writes are tried even if
         * one throws, and the result is true only if both positions read back equal to the
         * originals.
         */
        private boolean restoreAndVerifyBlocks() {
            if (!originalsCaptured) {
                return true;
            }
            boolean restored = true;
            try {
                level.m_7731_(supportPos, originalSupportState, 3);
            } catch (RuntimeException | Error failure) {
                recordFailure("Restoring the unload support BlockState failed: "
                        + describeFailure(failure));
                restored = false;
            }
            try {
                level.m_7731_(bodyPos, originalBodyState, 3);
            } catch (RuntimeException | Error failure) {
                recordFailure("Restoring the unload body BlockState failed: "
                        + describeFailure(failure));
                restored = false;
            }
            try {
                restored &= level.m_8055_(bodyPos).equals(originalBodyState);
                restored &= level.m_8055_(supportPos).equals(originalSupportState);
            } catch (RuntimeException | Error failure) {
                recordFailure("Verifying the restored unload BlockStates failed: "
                        + describeFailure(failure));
                restored = false;
            }
            return restored;
        }

        /**
         * A preexisting ticket is never removed. The forced set is read again in finally so
         * ownsTicket stays accurate on a throw. A false return is only recorded. The step fails
         * only if the chunk is still forced afterwards.
         */
        private boolean releaseAndVerifyOwnedTicket() {
            if (preexistingTicket) {
                return true;
            }
            boolean forced = level.m_8902_().contains(chunkKey);
            if (!ownsTicket && !forced) {
                return true;
            }
            boolean released = false;
            try {
                released = level.m_8602_(chunk.f_45578_, chunk.f_45579_, false);
            } catch (RuntimeException | Error failure) {
                recordFailure("Removing the cleanup forced-chunk ticket failed: "
                        + describeFailure(failure));
                return false;
            } finally {
                forced = level.m_8902_().contains(chunkKey);
                if (!forced) {
                    ownsTicket = false;
                }
            }
            if (!released) {
                recordFailure("Removing the cleanup forced-chunk ticket returned false");
            }
            if (forced) {
                recordFailure("The cleanup forced-chunk ticket remained after removal");
                return false;
            }
            return true;
        }

        /**
         * The toss listener goes first, then this controller. cleanupComplete is set only when
         * both are unregistered, so otherwise the next tick retries.
         */
        private void finishControllerCleanup() {
            if (!releaseTossListener()) {
                return;
            }
            if (controllerRegistered) {
                try {
                    MinecraftForge.EVENT_BUS.unregister(this);
                    controllerRegistered = false;
                } catch (RuntimeException | Error failure) {
                    recordFailure("Unregistering the real-unload cleanup controller failed: "
                            + describeFailure(failure));
                    return;
                }
            }
            cleanupComplete = true;
        }

        /**
         * A recorded failure always wins over success.
         */
        private void finishAfterCleanup() {
            if (pendingFailure != null) {
                helper.m_177284_(pendingFailure);
            } else {
                helper.m_246336_(successRequested, "The real-unload flow reached cleanup without a "
                        + "success outcome");
            }
        }

        /**
         * Runs at HIGHEST priority and does a single best-effort pass, because later level ticks
         * may never come. Every step catches its own failure. The finally block always marks
         * cleanup settled and complete, so onLevelTick stops after this.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onServerStopping(ServerStoppingEvent event) {
            if (event.getServer() != level.m_7654_()) {
                return;
            }
            cleanupRequested = true;
            try {
                releaseTossListener();
                clearOwnerState();
                if (originalsCaptured) {
                    try {
                        level.m_46745_(bodyPos);
                    } catch (RuntimeException | Error failure) {
                        recordFailure("Server-stop block-chunk load failed: "
                                + describeFailure(failure));
                    } finally {
                        restoreAndVerifyBlocks();
                    }
                }
                boolean entitiesReady = false;
                try {
                    entitiesReady = level.m_143319_(chunkKey);
                } catch (RuntimeException | Error failure) {
                    recordFailure("Server-stop entity-readiness check failed: "
                            + describeFailure(failure));
                }
                if (entitiesReady) {
                    try {
                        discardReservedCorpses(level, chunk, owner.m_20148_());
                        if (countReservedCorpses(level, chunk, owner.m_20148_()) != 0) {
                            recordFailure("Server-stop reserved-corpse recheck was not zero");
                        }
                    } catch (RuntimeException | Error failure) {
                        recordFailure("Server-stop reserved-corpse cleanup failed: "
                                + describeFailure(failure));
                    }
                }
                try {
                    if (!preexistingTicket && (ownsTicket
                            || level.m_8902_().contains(chunkKey))) {
                        level.m_8602_(chunk.f_45578_, chunk.f_45579_, false);
                    }
                } catch (RuntimeException | Error failure) {
                    recordFailure("Server-stop forced-ticket cleanup failed: "
                            + describeFailure(failure));
                } finally {
                    try {
                        // ownsTicket is reread from the forced set after the removal attempt,
                        // whether that attempt succeeded or threw.
                        ownsTicket = level.m_8902_().contains(chunkKey);
                    } catch (RuntimeException | Error failure) {
                        recordFailure("Server-stop forced-ticket verification failed: "
                                + describeFailure(failure));
                    }
                }
            } finally {
                releaseTossListener();
                if (controllerRegistered) {
                    try {
                        MinecraftForge.EVENT_BUS.unregister(this);
                    } catch (RuntimeException | Error ignored) {
                    } finally {
                        // Cleared even if unregister throws, because shutdown will not retry.
                        controllerRegistered = false;
                    }
                }
                cleanupTargetSettled = true;
                cleanupComplete = true;
            }
        }

        /**
         * Snapshot for failure messages. A null corpse or staleMenu is handled and reported
         * instead of throwing.
         */
        private String diagnosticState() {
            return "reason=" + (corpse == null ? "not-created" : corpse.m_146911_())
                    + ", forced=" + level.m_8902_().contains(chunkKey)
                    + ", blockLoaded=" + level.m_7232_(chunk.f_45578_, chunk.f_45579_)
                    + ", entitiesLoaded=" + level.m_143319_(chunkKey)
                    + ", inventoryMenu=" + (owner.f_36096_ == owner.f_36095_)
                    + ", staleValid=" + (staleMenu != null && staleMenu.m_6875_(owner))
                    + ", carriedEmpty=" + (staleMenu == null
                            || staleMenu.m_142621_().m_41619_());
        }

        /**
         * Blank messages are ignored. The first failure is kept and later ones are appended unless
         * already present, so repeated ticks add nothing twice. For example, "A" then "B" gives "A
         * | cleanup: B".
         */
        private void recordFailure(String message) {
            if (message == null || message.isBlank()) {
                return;
            }
            if (pendingFailure == null) {
                pendingFailure = message;
            } else if (!pendingFailure.contains(message)) {
                pendingFailure = pendingFailure + " | cleanup: " + message;
            }
        }

        /**
         * An exception with a null or blank message yields just the simple class name, for example
         * "IllegalStateException".
         */
        private static String describeFailure(Throwable failure) {
            String message = failure.getMessage();
            return failure.getClass().getSimpleName()
                    + (message == null || message.isBlank() ? "" : ": " + message);
        }
    }

    /**
     * Records what the offline-auth return path looked like when the toss reached it, then cancels
     * the toss.
     */
    private static final class CancelSystemReturnAfterOfflineAuth {
        private final UUID playerId;
        private int cancelCount;
        private boolean systemReturnObserved;
        private boolean authAlreadyClearedObserved;
        private boolean canceledBeforeListener;

        private CancelSystemReturnAfterOfflineAuth(UUID playerId) {
            this.playerId = playerId;
        }

        /**
         * LOWEST priority with receiveCanceled means this sees the toss after the other listeners,
         * even if one has already cancelled it. canceledBeforeListener records that case.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void onToss(ItemTossEvent event) {
            if (!playerId.equals(event.getPlayer().m_20148_())) {
                return;
            }
            cancelCount++;
            systemReturnObserved |= PlayerItemReturn.isSystemReturnToss(event.getPlayer());
            authAlreadyClearedObserved |= event.getPlayer() instanceof ServerPlayer player
                    && !OfflineAuthHandler.isAuthenticated(player);
            canceledBeforeListener |= event.isCanceled();
            event.setCanceled(true);
        }
    }

    private static final class CancelCorpseUnloadToss {
        private final UUID playerId;
        private int cancelCount;

        private CancelCorpseUnloadToss(UUID playerId) {
            this.playerId = playerId;
        }

        /**
         * HIGHEST priority with receiveCanceled cancels every toss by the owner and counts each
         * one. verifyUnloadAndReload expects exactly one.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
        public void onToss(ItemTossEvent event) {
            if (playerId.equals(event.getPlayer().m_20148_())) {
                cancelCount++;
                event.setCanceled(true);
            }
        }
    }
}
