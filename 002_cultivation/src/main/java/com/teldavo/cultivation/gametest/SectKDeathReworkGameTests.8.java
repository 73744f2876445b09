/*
 * Game tests for a reworked death flow built around owner-tagged corpse entities, backed by static
 * helpers that connect and disconnect in-memory players, count items in inventories, containers
 * and ground drops, and find or discard corpses by owner UUID. Two event listeners let a test
 * block item tosses or fireball spawns for one owner and count how often they did so. A recording
 * network handler keeps only title packets and notes whether the owner sat in the death transfer
 * queue when the first one arrived. A fixture object runs a tick-by-tick sequence that forces a
 * chunk, opens a real corpse menu, releases the chunk so it unloads, and checks the corpse after
 * reload.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.event.DifuDeathTransferQueue;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import com.teldavo.cultivation.registry.ModEntities;

import io.netty.channel.embedded.EmbeddedChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * The test holder registers these tests under the mod's namespace, and turning the template prefix
 * off means template names are not prefixed with the class name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectKDeathReworkGameTests {

    /**
     * Event listener that cancels every item toss made by one player and counts the cancellations,
     * so a test can stop items from being dropped and then assert how many tosses were attempted.
     */
    private static final class CancelCorpseUnloadToss {

        private final UUID playerId;
        /**
         * Increases by one per cancelled toss; a test can read it to check that a toss happened
         * even though nothing reached the world.
         */
        private int cancelCount;

        private CancelCorpseUnloadToss(UUID playerId) {
            this.playerId = playerId;
        }

        /**
         * Highest priority and receiveCanceled together mean the listener sees the toss first and
         * still counts it if another handler has already cancelled it.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
        public void onToss(ItemTossEvent event) {
            // Matches on the tossing player's UUID, so tosses by any other player are left alone.
            if (playerId.equals(event.getPlayer().m_20148_())) {
                cancelCount++;
                event.setCanceled(true);
            }
        }
    }

    /**
     * Builds a ServerPlayer subclass with the given profile, attaches it to an in-memory
     * connection, hands it to the server's player list so it gets a game packet listener, and then
     * moves it to the centre of the given test-relative block.
     */
    private static TestRealPlayer connectRealPlayer(
            GameTestHelper helper, ServerLevel level, UUID ownerId, String name, int x, int y, int z) {
        TestRealPlayer player = new TestRealPlayer(level, new GameProfile(ownerId, name));
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Building the embedded channel installs the connection as its handler, which gives the
        // connection a live channel with no socket; the channel object itself does not need to be
        // kept.
        new EmbeddedChannel(connection);
        level.m_7654_().m_6846_().m_11261_(connection, player);
        // Converts test-relative coordinates to world coordinates; the +0.5 offsets on x and z put
        // the player at the block's horizontal centre.
        BlockPos spawn = helper.m_177449_(new BlockPos(x, y, z));
        player.m_7678_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, 0.0F, 0.0F);
        return player;
    }

    /**
     * Empties the inventory, the carried stack and pending item returns before disconnecting, so
     * nothing the test gave the player is left over. The disconnect is skipped when the player is
     * no longer in the server list, which makes a second call harmless.
     */
    private static void disconnectAndClearRealPlayer(TestRealPlayer player) {
        player.m_150109_().m_6211_();
        player.f_36096_.m_142503_(ItemStack.f_41583_);
        PlayerItemReturn.clearPendingForGameTest(player);
        if (player.m_20194_().m_6846_().m_11314_().contains(player)) {
            disconnectRealPlayer(player, "sect-k GameTest cleanup");
        }
    }

    private static void disconnectRealPlayer(TestRealPlayer player, String reason) {
        // Disconnects through the packet listener with the given reason, then closes the
        // underlying channel when one exists.
        player.f_8906_.m_7026_(Component.m_237113_(reason));
        if (player.f_8906_.f_9742_.channel() != null) {
            player.f_8906_.f_9742_.channel().close();
        }
    }

    /**
     * Unwraps the capability; when it is missing the test is failed and an exception is also
     * thrown, so callers never receive null.
     */
    private static CultivationData capability(GameTestHelper helper, ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("The SECT-K fake player must expose cultivation capability");
            throw new IllegalStateException("Missing cultivation capability");
        }
        return data;
    }

    private static CorpseEntity corpseFor(ServerLevel level, UUID ownerId) {
        // A box ±30,000,000 blocks wide horizontally and spanning the full build height covers
        // every loaded position in the level; only corpses whose owner UUID matches are returned.
        AABB bounds = new AABB(-30_000_000, level.m_141937_(), -30_000_000, 30_000_000, level.m_151558_(), 30_000_000);
        List<CorpseEntity> corpses = level.m_6443_(CorpseEntity.class, bounds,
                entity -> ownerId.equals(entity.getOwnerUuid()));
        // Returns the first match in the order the level reports them, or null when the owner has
        // no loaded corpse.
        return corpses.isEmpty() ? null : corpses.get(0);
    }

    private static int corpseCountFor(ServerLevel level, UUID ownerId) {
        AABB bounds = new AABB(-30_000_000, level.m_141937_(), -30_000_000, 30_000_000, level.m_151558_(), 30_000_000);
        return level.m_6443_(CorpseEntity.class, bounds,
                entity -> ownerId.equals(entity.getOwnerUuid())).size();
    }

    /**
     * Sums stack sizes over every slot the inventory container exposes, so stacks of every item
     * type are counted together.
     */
    private static int countInventory(ServerPlayer player) {
        int count = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            count += player.m_150109_().m_8020_(slot).m_41613_();
        }
        return count;
    }

    private static int countInventoryItem(ServerPlayer player, Item item) {
        int count = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Puts a full stack of 64 into each of the first 36 slots (hotbar plus main storage), which
     * leaves no room for normal insertion; any slots past 35 are left untouched.
     */
    private static void fillVanillaInsertableInventory(ServerPlayer player) {
        for (int slot = 0; slot < 36; slot++) {
            player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
        }
    }

    private static int countWorldItem(ServerLevel level, BlockPos anchor, Item item) {
        // Inflating the anchor block's box by 16 in every direction gives a 33-block cube around
        // it; the stack counts of matching drops in that cube are summed.
        return level.m_6443_(ItemEntity.class, new AABB(anchor).m_82400_(16.0D),
                drop -> drop.m_32055_().m_150930_(item)).stream()
                .mapToInt(drop -> drop.m_32055_().m_41613_())
                .sum();
    }

    private static int countWorldItemNear(ServerLevel level, BlockPos anchor, Item item) {
        // Same sum as countWorldItem, but inflated by only 4, so it covers a 9-block cube for
        // drops that must land close to the anchor.
        return level.m_6443_(ItemEntity.class, new AABB(anchor).m_82400_(4.0D),
                drop -> drop.m_32055_().m_150930_(item)).stream()
                .mapToInt(drop -> drop.m_32055_().m_41613_())
                .sum();
    }

    /**
     * Discards every loaded corpse of this owner anywhere in the level, whatever chunk it is in.
     */
    private static void discardCorpseFor(ServerLevel level, UUID ownerId) {
        AABB bounds = new AABB(-30_000_000, level.m_141937_(), -30_000_000, 30_000_000, level.m_151558_(), 30_000_000);
        level.m_6443_(CorpseEntity.class, bounds, entity -> ownerId.equals(entity.getOwnerUuid()))
                .forEach(Entity::m_146870_);
    }

    private static void discardReservedCorpses(ServerLevel level, ChunkPos chunk, UUID ownerId) {
        reservedCorpses(level, chunk, ownerId).forEach(Entity::m_146870_);
    }

    private static int countReservedCorpses(ServerLevel level, ChunkPos chunk, UUID ownerId) {
        return reservedCorpses(level, chunk, ownerId).size();
    }

    /**
     * Limits the search to one chunk column and then checks each corpse's block position as well.
     * The box edge at minX + 16 still intersects a corpse standing in the next chunk: for chunk
     * (-1, -1) the box spans x from -16 to 0, so a corpse at x = 0.0 is found but dropped because
     * it belongs to chunk 0.
     */
    private static List<CorpseEntity> reservedCorpses(ServerLevel level, ChunkPos chunk, UUID ownerId) {
        int minX = chunk.m_45604_();
        int minZ = chunk.m_45605_();
        AABB bounds = new AABB(minX, level.m_141937_(), minZ, minX + 16.0D, level.m_151558_(), minZ + 16.0D);
        return level.m_6443_(CorpseEntity.class, bounds,
                entity -> ownerId.equals(entity.getOwnerUuid())
                        && new ChunkPos(entity.m_20183_()).equals(chunk));
    }

    /**
     * Places a stone support under both positions and then clears both positions to air; flag 3
     * updates neighbours and sends the changes to clients.
     */
    private static void prepareBoneSite(ServerLevel level, BlockPos fenceBase, BlockPos bone) {
        level.m_7731_(fenceBase.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(bone.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(fenceBase, Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(bone, Blocks.f_50016_.m_49966_(), 3);
    }

    private static int countContainer(Container container, Item item) {
        int count = 0;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Counts only the ItemEntities in the list passed in, unlike countWorldItem, which queries the
     * level itself.
     */
    private static int countDrops(List<ItemEntity> drops, Item item) {
        int count = 0;
        for (ItemEntity drop : drops) {
            if (drop.m_32055_().m_150930_(item)) {
                count += drop.m_32055_().m_41613_();
            }
        }
        return count;
    }

    /**
     * Clears the death transfer queue first, then empties each player's inventory and carried
     * stack and removes each player still in the level. Last of all it discards every corpse in
     * the level, whoever owns it.
     */
    private static void cleanup(ServerLevel level, List<? extends ServerPlayer> players) {
        DifuDeathTransferQueue.clearForTest();
        for (ServerPlayer player : players) {
            player.m_150109_().m_6211_();
            player.f_36096_.m_142503_(ItemStack.f_41583_);
            if (level.m_6907_().contains(player)) {
                level.m_143261_(player, Entity.RemovalReason.DISCARDED);
            }
        }
        discardCorpses(level);
    }

    private static void discardCorpses(ServerLevel level) {
        AABB bounds = new AABB(-30_000_000, level.m_141937_(), -30_000_000, 30_000_000, level.m_151558_(), 30_000_000);
        // Discards corpses of every owner, not just the ones created by this test.
        level.m_45976_(CorpseEntity.class, bounds).forEach(Entity::m_146870_);
    }

    /**
     * Looks up each UUID in the level and skips entities that are missing or already removed, so
     * the method can run after some targets are gone.
     */
    private static void discardByUuid(ServerLevel level, List<UUID> ids) {
        for (UUID id : ids) {
            Entity entity = level.m_8791_(id);
            if (entity != null && !entity.m_213877_()) {
                entity.m_146870_();
            }
        }
    }

    /**
     * Event listener that refuses to let fireballs owned by a given UUID join the level. It counts
     * each refusal and keeps the fireball it refused.
     */
    private static final class FireballAdmissionRejector {

        private final UUID ownerId;
        private int cancelCount;
        private TeldavoFireballEntity rejectedBall;

        private FireballAdmissionRejector(UUID ownerId) {
            this.ownerId = ownerId;
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onEntityJoin(EntityJoinLevelEvent event) {
            // The owner is checked for null before its UUID is read, so fireballs without an owner
            // pass through.
            if (event.getEntity() instanceof TeldavoFireballEntity ball
                    && ball.m_19749_() != null
                    && ownerId.equals(ball.m_19749_().m_20148_())) {
                // Only the latest rejected fireball is kept; earlier ones are overwritten.
                rejectedBall = ball;
                cancelCount++;
                event.setCanceled(true);
            }
        }
    }

    /**
     * Fake player that is never invulnerable to any damage source, is always allowed to harm other
     * players, and moves in place when teleported, keeping its current yaw and pitch.
     */
    private static final class TestFakePlayer extends FakePlayer {

        private TestFakePlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        @Override
        public boolean m_6673_(DamageSource source) {
            return false;
        }

        @Override
        public boolean m_7099_(Player target) {
            return true;
        }

        @Override
        public void m_6021_(double x, double y, double z) {
            m_7678_(x, y, z, m_146908_(), m_146909_());
        }
    }

    /**
     * Network handler that records only title, subtitle and title-animation packets sent to one
     * player and drops every other packet. When the first title packet arrives it notes whether
     * that player was in the death transfer queue.
     */
    private static final class RecordingTitleNetHandler extends ServerGamePacketListenerImpl {

        private final UUID ownerId;
        private final List<Packet<?>> titlePackets = new ArrayList<>();
        private boolean queuePresentAtFirstTitle;

        private RecordingTitleNetHandler(MinecraftServer server, ServerPlayer player) {
            // The connection is built without a channel, so every send is intercepted by the
            // overrides below and never reaches a network.
            super(server, new Connection(PacketFlow.CLIENTBOUND), player);
            this.ownerId = player.m_20148_();
        }

        @Override
        public void m_9829_(Packet<?> packet) {
            record(packet);
        }

        /**
         * The two-argument send is routed to the same recorder, so title packets are captured
         * whichever send path the server uses.
         */
        public void m_243119_(Packet<?> packet, @Nullable PacketSendListener listener) {
            record(packet);
        }

        private void record(Packet<?> packet) {
            if (!(packet instanceof ClientboundSetTitlesAnimationPacket)
                    && !(packet instanceof ClientboundSetTitleTextPacket)
                    && !(packet instanceof ClientboundSetSubtitleTextPacket)) {
                return;
            }
            // The queue state is sampled only on the first title packet, so later titles cannot
            // overwrite the value seen at the moment the title first appeared.
            if (titlePackets.isEmpty()) {
                queuePresentAtFirstTitle = DifuDeathTransferQueue.isPlayerQueuedForTest(ownerId);
            }
            titlePackets.add(packet);
        }

        @Override
        public void m_9774_(double x, double y, double z, float yaw, float pitch) {
            // Teleports are ignored by the recording handler.
        }

        @Override
        public void m_9942_(Component reason) {
            // Disconnects are ignored by the recording handler.
        }

        /**
         * Returns the live list, so packets recorded after this call also appear in it.
         */
        private List<Packet<?>> titlePackets() {
            return titlePackets;
        }

        private boolean queuePresentAtFirstTitle() {
            return queuePresentAtFirstTitle;
        }
    }

    /**
     * Real ServerPlayer subclass that always reports itself as neither spectator nor creative,
     * whatever its game mode.
     */
    private static final class TestRealPlayer extends ServerPlayer {

        private TestRealPlayer(ServerLevel level, GameProfile profile) {
            super(level.m_7654_(), level, profile);
        }

        @Override
        public boolean m_5833_() {
            return false;
        }

        @Override
        public boolean m_7500_() {
            return false;
        }
    }

    /**
     * Drives the isolated real-unload corpse fixture through its staged lifecycle: forced-chunk
     * setup, an open corpse menu, the natural unload, the reload and the target-only cleanup.
     */
    private static final class RealUnloadFixtureState {
        private final GameTestHelper helper;
        private final ServerLevel level;
        private final TestFakePlayer owner;
        private final BlockPos bodyPos;
        private final BlockPos supportPos;
        private final ChunkPos chunk;
        /**
         * Packed chunk coordinate, used both for lookups in the forced-chunk set and for the
         * entity-section readiness check.
         */
        private final long chunkKey;
        /**
         * Toss canceller bound to the owner; it is built here but registered on the event bus only
         * during setup.
         */
        private final CancelCorpseUnloadToss cancel;
        /**
         * Block states at the body and support positions, captured before setup overwrites them;
         * originalsCaptured records that both were read.
         */
        private BlockState originalBodyState;
        private BlockState originalSupportState;
        private CorpseEntity corpse;
        private UUID corpseId;
        /**
         * The menu opened on the corpse before the unload, kept so it can still be used after the
         * corpse entity has left the level.
         */
        private AbstractContainerMenu staleMenu;
        private String pendingFailure;
        private boolean controllerRegistered;
        private boolean tossListenerRegistered;
        /**
         * preexistingTicket records whether the chunk was already forced before the fixture ran.
         * ownsTicket is re-read from the forced-chunk set after every force or release call rather
         * than taken from the call's return value.
         */
        private boolean preexistingTicket;
        private boolean ownsTicket;
        private boolean originalsCaptured;
        private boolean setupComplete;
        private boolean cleanupRequested;
        private boolean cleanupZeroVerifiedOnce;
        private boolean cleanupTargetSettled;
        private boolean cleanupComplete;
        private boolean successRequested;

        private RealUnloadFixtureState(
                GameTestHelper helper,
                ServerLevel level,
                TestFakePlayer owner,
                BlockPos bodyPos,
                ChunkPos chunk) {
            this.helper = helper;
            this.level = level;
            this.owner = owner;
            this.bodyPos = bodyPos;
            // The support block sits directly below the body position.
            this.supportPos = bodyPos.m_7495_();
            this.chunk = chunk;
            this.chunkKey = chunk.m_45588_();
            this.cancel = new CancelCorpseUnloadToss(owner.m_20148_());
        }

        /**
         * Registers the fixture itself on the Forge event bus. If registration fails, it tries to
         * unregister, fails the test and returns before forcing anything or scheduling the
         * sequence.
         */
        private void start() {
            try {
                MinecraftForge.EVENT_BUS.register(this);
                controllerRegistered = true;
            } catch (RuntimeException | Error failure) {
                try {
                    MinecraftForge.EVENT_BUS.unregister(this);
                } catch (RuntimeException | Error ignored) {
                    // Unregistering is best effort after a failed registration.
                }
                helper.m_177284_("The real-unload cleanup controller could not register: "
                        + describeFailure(failure));
                return;
            }
            try {
                // The chunk must not already be forced, because a ticket held by someone else
                // would keep the chunk loaded after the fixture releases its own.
                this.preexistingTicket = this.level.m_8902_().contains(this.chunkKey);
                this.helper.m_246336_(
                        !this.preexistingTicket,
                        "The reserved negative-quadrant unload chunk must start without another forced ticket");
                boolean acquired = false;
                try {
                    acquired = this.level.m_8602_(this.chunk.f_45578_, this.chunk.f_45579_, true);
                } finally {
                    // The finally block reads ownership back from the forced set, so ownsTicket
                    // matches the level even if the force call throws.
                    this.ownsTicket = this.level.m_8902_().contains(this.chunkKey);
                }
                this.helper.m_246336_(
                        acquired && this.ownsTicket,
                        "The isolated unload fixture must acquire its own vanilla forced-chunk ticket");
                // Loads the chunk at the body position right away, so the entity section can start
                // loading.
                this.level.m_46745_(this.bodyPos);
            } catch (RuntimeException | Error setupFailure) {
                // A setup failure is recorded instead of thrown, so the deadline and the sequence
                // below are still scheduled.
                requestFailure("The real-unload fixture could not start: " + describeFailure(setupFailure));
            }
            try {
                // Deadline of 1,100 ticks after start: unless cleanup has been requested or
                // completed by then, a failure is recorded together with the diagnostic state.
                this.helper.m_177306_(1_100L, () -> {
                    if (!this.cleanupRequested && !this.cleanupComplete) {
                        requestFailure(
                                "The isolated entity manager did not complete the exact-menu unload lifecycle before the operational deadline: "
                                        + diagnosticState());
                    }
                });
                // Wait steps are retried every tick until their assertion stops throwing, while
                // execute steps run once inside the guarded wrapper. The stages run in order:
                // entity section ready, setup, natural unload, unload check and reload, reloaded
                // corpse, conservation check and success request, cleanup settled, then finish.
                this.helper.m_177425_()
                        .m_177552_(this::waitForInitialEntitySection)
                        .m_177562_(() -> guarded("initial entity-ready setup", this::setupAfterEntitySectionLoad))
                        .m_177552_(this::waitForNaturalUnload)
                        .m_177562_(() -> guarded("unload settlement and reload request", this::verifyUnloadAndReload))
                        .m_177552_(this::waitForReloadedCorpse)
                        .m_177562_(() -> guarded("reloaded corpse conservation", this::verifyReloadAndRequestSuccess))
                        .m_177552_(() -> this.helper.m_246336_(
                        this.cleanupComplete,
                        "The target-only real-unload cleanup must settle before outcome"))
                        .m_177562_(this::finishAfterCleanup)
                        .m_177543_();
            } catch (RuntimeException | Error schedulingFailure) {
                requestFailure("Scheduling the real-unload state machine failed: "
                        + describeFailure(schedulingFailure));
            }
        }

        /**
         * Once cleanup has been requested the wait passes at once, so the sequence is not stuck
         * waiting for an entity section that may never load.
         */
        private void waitForInitialEntitySection() {
            if (this.cleanupRequested) {
                return;
            }
            this.helper.m_246336_(
                    this.level.m_143319_(this.chunkKey),
                    "The reserved fixture must wait for its entity section before purge or create");
        }

        /**
         * Re-checks readiness, so stale corpses are purged and the new one is created only once
         * the chunk's entities are loaded.
         */
        private void setupAfterEntitySectionLoad() {
            this.helper.m_246336_(
                    this.level.m_143319_(this.chunkKey),
                    "The setup guard must only run after the exact entity section is ready");
            this.originalBodyState = this.level.m_8055_(this.bodyPos);
            this.originalSupportState = this.level.m_8055_(this.supportPos);
            this.originalsCaptured = true;

            // Removes stale corpses left by this owner in the reserved chunk from earlier runs, so
            // the later checks see only the corpse created here.
            discardReservedCorpses(this.level, this.chunk, this.owner.m_20148_());
            this.helper.m_246336_(
                    countReservedCorpses(this.level, this.chunk, this.owner.m_20148_()) == 0,
                    "Entity-ready setup must remove every stale same-owner reserved corpse");

            // Pending item returns for the owner are cleared before the corpse is built, so old
            // returns cannot mix with this run's items.
            PlayerItemReturn.clearPendingForGameTest(this.owner);
            this.level.m_7731_(this.bodyPos, Blocks.f_50016_.m_49966_(), 3);
            this.level.m_7731_(this.supportPos, Blocks.f_50069_.m_49966_(), 3);
            this.helper.m_246336_(
                    this.level.m_8055_(this.bodyPos).m_60795_()
                            && this.level.m_8055_(this.supportPos).m_60713_(Blocks.f_50069_),
                    "The reserved unload fixture must establish its exact AIR/STONE geometry");

            // Creates the corpse through the registered entity type and fails the test if creation
            // returns null.
            CorpseEntity created = ModEntities.CORPSE.get().m_20615_(this.level);
            this.helper.m_246336_(created != null, "The unload-menu corpse fixture must be creatable");
            this.corpse = created;
            // Centres the corpse on the body block in x and z, with y at the bottom of the block.
            created.m_7678_(
                    Vec3.m_82512_(this.bodyPos).f_82479_,
                    this.bodyPos.m_123342_(),
                    Vec3.m_82512_(this.bodyPos).f_82481_,
                    0.0F,
                    0.0F);
            created.setupCorpse(this.owner);
            // The corpse's loot starts with two items, so the loot count is 2 before the deposit.
            created.moveItemIntoLoot(new ItemStack(Items.f_42415_, 2));
            this.helper.m_246336_(
                    this.level.m_7967_(created),
                    "The isolated unload-menu corpse must enter the real entity manager");

            // Four items go into inventory slot 9, the first main-storage slot after the hotbar,
            // ready to be moved into the corpse.
            this.owner.m_150109_().m_6836_(9, new ItemStack(Items.f_42616_, 4));
            // Interacting with the corpse with the main hand opens its menu for the owner; the
            // assertion below requires that menu to be a ChestMenu.
            created.m_6096_(this.owner, InteractionHand.MAIN_HAND);
            this.helper.m_246336_(
                    this.owner.f_36096_ instanceof ChestMenu,
                    "The unload fixture must start with a real open corpse menu");
            this.staleMenu = this.owner.f_36096_;
            // Quick-moving menu slot 54 moves the four items into the corpse; the returned stack
            // must show those four items, and the loot count must reach 2 + 4 = 6.
            ItemStack depositedDiamond = this.staleMenu.m_7648_(this.owner, 54);
            this.helper.m_246336_(
                    depositedDiamond.m_150930_(Items.f_42616_)
                            && depositedDiamond.m_41613_() == 4
                            && created.lootItemCount() == 6,
                    "The committed corpse slots must be authoritative before the unload race");

            // Fills the 36 main slots and then puts three items on the stale menu's carried stack;
            // with no free space those items cannot simply be inserted, and any toss by the owner
            // is cancelled by the listener registered next.
            fillVanillaInsertableInventory(this.owner);
            this.staleMenu.m_142503_(new ItemStack(Items.f_42417_, 3));
            try {
                MinecraftForge.EVENT_BUS.register(this.cancel);
            } finally {
                // The flag is set in a finally block, so it is true even when the register call
                // throws.
                this.tossListenerRegistered = true;
            }

            // The corpse's UUID is saved so the corpse can be found again after the chunk reloads.
            this.corpseId = created.m_20148_();
            boolean release = false;
            try {
                // Releases the fixture's ticket so the chunk can unload naturally, then reads
                // ownership back from the forced set and asserts the ticket is gone.
                release = this.level.m_8602_(this.chunk.f_45578_, this.chunk.f_45579_, false);
            } finally {
                this.ownsTicket = this.level.m_8902_().contains(this.chunkKey);
            }
            this.helper.m_246336_(
                    release && !this.ownsTicket,
                    "The production unload must remove the fixture's real forced-chunk ticket");
            // Reached only after every assertion above has passed; a failed assertion throws first
            // and leaves setupComplete false.
            this.setupComplete = true;
        }
    }
}
