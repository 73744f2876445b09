/*
 * Runtime regression tests for how a rogue cave hermit's favor toward a player drops when that
 * player opens, loots or breaks things inside the hermit's cave. Most tests build a fixture from a
 * cave record registered in the per-level RogueCaveSavedData, an owner entity spawned inside the
 * test bounds and a survival-mode FakePlayer. They then drive MoralityEventHandler's right-click,
 * open and close hooks, or post break events on the Forge bus, and check favor, queued debits,
 * saboteur marks and the saved data's serialized form. Saved data and handler state outlive a
 * single test, so tests clear leftovers first and undo everything in a finally block through
 * cleanup. The cold-chunk tests work 300,000 blocks away and assert that neither lookup nor
 * settlement makes that chunk resident.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.MoralityEventHandler;
import com.teldavo.cultivation.event.RogueCaveOwnershipHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.RogueCaveLoot;
import com.teldavo.cultivation.worldgen.RogueCaveSavedData;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/** 散修洞府好感扣减的运行期批量回归。 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RogueCaveFavorGameTests {
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "rogueCaveBatch";
    /**
     * Marker passed to GameTestEntityIsolationHooks.markFixture for each spawned owner, so owners
     * from these tests carry one common tag.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:rogue_cave_fixture";
    /**
     * Structure id stored in every cave record these tests register.
     */
    private static final ResourceLocation CAVE_1 = new ResourceLocation("teldavo_cultivation", "rogue_cave/rogue_cultivator_cave_1");

    private RogueCaveFavorGameTests() {}

    /**
     * Bundles what cleanup needs to undo a cave: the saved data that holds the record, the record
     * whose caveKey is removed, and the owner entity that is despawned.
     */
    private record Fixture(RogueCaveSavedData data, RogueCaveSavedData.CaveRecord record, WanderingCultivatorEntity owner) {}

    /**
     * Cave box from relative (2,1,2) to (28,12,28), converted to absolute positions through the
     * helper. Every relative position the tests use, such as (8,2,8) or (20,2,20), lies inside it,
     * so those blocks count as inside the cave.
     */
    private static BoundingBox bounds(GameTestHelper helper) { return BoundingBox.m_162375_(helper.m_177449_(new BlockPos(2, 1, 2)), helper.m_177449_(new BlockPos(28, 12, 28))); }

    /**
     * Registers a non-ruined cave (the false argument; the ruined test passes true) over the
     * shared bounds with the given formation positions, then spawns and registers its living
     * owner. The first formation position also fills the record's separate single-position slot,
     * or null when none is given. Callers pass distinct cave keys, so parallel tests in the batch
     * do not share a record.
     */
    private static Fixture ownedCave(GameTestHelper helper, ServerLevel level, long caveKey, int morality, BlockPos... formation) {
        RogueCaveSavedData data = RogueCaveSavedData.get(level);
        // Drops any record a crashed earlier run left under this key, so the fresh record below is
        // the one that registerIfAbsent keeps.
        data.removeForGameTest(caveKey);
        RogueCaveSavedData.CaveRecord record = RogueCaveSavedData.CaveRecord.fresh(caveKey, level.m_46472_().m_135782_().toString(),
                bounds(helper), CAVE_1, false, null, formation.length > 0 ? formation[0] : null, List.of(formation));
        data.registerIfAbsent(record);

        WanderingCultivatorEntity owner = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        // The assertion reports a readable reason, and the throw keeps a null owner from reaching
        // the dereferences below.
        helper.m_246336_(owner != null, "owner fixture must be creatable");
        if (owner == null) throw new IllegalStateException("no owner");
        owner.makeEphemeralForGameTest();
        owner.m_21557_(true);
        owner.setRealmForGameTest(Realm.GOLDEN_CORE);
        // Places the owner at relative (20,2,20), inside the cave bounds, so the owner is standing
        // in its own cave.
        Vec3 center = Vec3.m_82539_(helper.m_177449_(new BlockPos(20, 2, 20)));
        owner.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, 0.0F, 0.0F);
        // Binds the entity to this cave key and to the same bounds the record uses; the
        // returned-owner fixture repeats this call.
        owner.configureRogueHermit(caveKey, bounds(helper), null);
        owner.setMorality(morality);
        GameTestEntityIsolationHooks.markFixture(helper, owner, FIXTURE_TAG);
        // Only after the entity joins the level is markSpawned called. That call stores the
        // owner's UUID and name in the record, and the cold-chunk tests show this is enough for
        // ownerAt to resolve the cave.
        helper.m_246336_(level.m_7967_(owner), "owner must enter the level");
        data.markSpawned(caveKey, owner.m_20148_(), owner.getCultivatorNameStorage());
        return new Fixture(data, record, owner);
    }

    /**
     * Builds the UUID from a fixed high half and a per-test low half, so each test's player has
     * its own identity in favor maps and debit tables. Survival mode gives it the ordinary player
     * game mode during the events.
     */
    private static FakePlayer player(ServerLevel level, String name, long suffix) {
        FakePlayer player = new FakePlayer(level, new GameProfile(new UUID(0x1510000000000000L, suffix), name));
        player.m_143403_(GameType.SURVIVAL);
        return player;
    }

    /**
     * Places a barrel and fills it through RogueCaveLoot with the ruin flag false, then asserts it
     * carries the generated marker without ruin provenance. This is the kind of container an owned
     * cave charges for.
     */
    private static Container barrel(GameTestHelper helper, ServerLevel level, BlockPos pos) {
        level.m_7731_(pos, Blocks.f_50618_.m_49966_(), 3);
        BlockEntity be = level.m_7702_(pos);
        helper.m_246336_(be instanceof RandomizableContainerBlockEntity, "barrel fixture must be a real container");
        RogueCaveLoot.fill((RandomizableContainerBlockEntity) be, pos.m_121878_(), false);
        helper.m_246336_(RogueCaveLoot.isGeneratedContainer(be), "generated barrel must carry the loot receipt");
        helper.m_246336_(!RogueCaveLoot.isRuinContainer(be), "owned cave fixture must not have ruin provenance");
        return (Container) be;
    }

    /**
     * Places a barrel and never fills it through RogueCaveLoot, so it lacks the generated marker;
     * it stands for a container a player placed inside the cave.
     */
    private static Container playerBarrel(GameTestHelper helper, ServerLevel level, BlockPos pos) {
        level.m_7731_(pos, Blocks.f_50618_.m_49966_(), 3);
        BlockEntity be = level.m_7702_(pos);
        helper.m_246336_(be instanceof Container && !RogueCaveLoot.isGeneratedContainer(be), "player barrel must not carry the loot receipt");
        return (Container) be;
    }

    /**
     * Plain session with nothing run between open and take.
     */
    private static void session(FakePlayer player, Container container, BlockPos pos, int containerId, int take) {
        session(player, container, pos, containerId, take, () -> {});
    }


    /**
     * Simulates one container session in the order a real interaction fires: a right-click on the
     * block, then the open event, then the optional hook, then taking items, then the close event.
     * The tests charge once per item taken; for example, take = 3 costs 3 favor on top of any open
     * penalty. Each caller passes a different containerId, so every session builds its own
     * ChestMenu.
     */
    private static void session(FakePlayer player, Container container, BlockPos pos, int containerId, int take, Runnable afterOpen) {
        Vec3 center = Vec3.m_82512_(pos);
        // Stands the player at the container's position for the events.
        player.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, 0.0F, 0.0F);
        ChestMenu menu = ChestMenu.m_39237_(containerId, player.m_150109_(), container);
        BlockHitResult hit = new BlockHitResult(center, Direction.UP, pos, false);
        MoralityEventHandler.onRightClickBlock(new PlayerInteractEvent.RightClickBlock(
                player, InteractionHand.MAIN_HAND, pos, hit));
        // Makes this chest menu the player's current menu while the open and close events fire;
        // the assignment after the close event switches it back.
        player.f_36096_ = menu;
        MoralityEventHandler.onContainerOpen(new PlayerContainerEvent.Open(player, menu));
        // Runs before any item is taken, so a change made here, such as a late ruin marker, is
        // already in place when the close event settles the session.
        afterOpen.run();
        if (take > 0) {
            // Removes up to take items from slot 0 and gives them to the player, which is the
            // looting the close event is expected to charge for.
            ItemStack taken = container.m_7407_(0, take);
            player.m_150109_().m_36054_(taken);
        }
        MoralityEventHandler.onContainerClose(new PlayerContainerEvent.Close(player, menu));
        player.f_36096_ = player.f_36095_;
    }

    /**
     * Undoes a test in any state; it accepts a null fixture or player because the try block may
     * fail before either exists. It despawns the owner, removes the cave record, resets the
     * player's menu and empties the inventory, replaces each listed block with the same state the
     * tests use to clear positions, and then clears MoralityEventHandler's runtime state.
     */
    private static void cleanup(ServerLevel level, @Nullable Fixture fixture, @Nullable FakePlayer player, BlockPos... blocks) {
        if (fixture != null) {
            fixture.owner().m_146870_();
            fixture.data().removeForGameTest(fixture.record().caveKey);
        }
        if (player != null) { player.f_36096_ = player.f_36095_; player.m_150109_().m_6211_(); }
        for (BlockPos pos : blocks) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        MoralityEventHandler.clearRuntimeStateForGameTest();
    }

    /**
     * Checks the open and take penalties, the open cooldown, exemptions for player-owned
     * containers, and the debit queue used when the owner is unloaded.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void openingAndLootingCaveContainersDeductsExpectedFavor(GameTestHelper helper) {
        // Removes leftover fixture entities and handler state before anything is built, so earlier
        // runs cannot change the favor readings.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        MoralityEventHandler.clearRuntimeStateForGameTest();
        ServerLevel level = helper.m_177100_();
        BlockPos pos = helper.m_177449_(new BlockPos(8, 2, 8));
        Fixture fixture = null; FakePlayer player = null;
        try {
            fixture = ownedCave(helper, level, 0x15100031L, 0);
            player = player(level, "RCOpen", 0x31L);
            CultivationData playerData = CultivationCapability.get(player).orElseThrow();
            playerData.setMorality(0);
            Container container = barrel(helper, level, pos);
            container.m_6836_(0, new ItemStack(Items.f_42406_, 8));
            WanderingCultivatorEntity owner = fixture.owner();

            // All later checks compare against this starting value instead of a fixed number.
            int start = owner.getFavorabilityToward(player);
            session(player, container, pos, 31, 0); // 只打开
            // The first open with nothing taken must cost exactly 2.
            helper.m_246336_(owner.getFavorabilityToward(player) == start - 2,
                    "opening without taking costs exactly the open penalty: " + (start - owner.getFavorabilityToward(player)));
            // A new session on the same barrel inside the cooldown window adds no further open
            // charge, so the total stays at start - 2.
            session(player, container, pos, 32, 0); // 冷却窗内再开
            helper.m_246336_(owner.getFavorabilityToward(player) == start - 2, "a second open inside the cooldown window is free");
            int beforeTake = owner.getFavorabilityToward(player);
            // Third session takes 3 items; the open is already charged in this window, so only the
            // 3 items are charged, ending at start - 5.
            session(player, container, pos, 33, 3); // 再开一次并拿三件
            helper.m_246336_(owner.getFavorabilityToward(player) == beforeTake - 3,
                    "taking three items costs exactly three (open already charged this window): " + (beforeTake - owner.getFavorabilityToward(player)));
            helper.m_246336_(playerData.getMorality() == 0, "an owned cave never touches the player's morality");
            // The owner is loaded, so the debit goes straight to its favor and nothing is queued
            // on the record.
            helper.m_246336_(fixture.record().pendingFavorDebits().isEmpty(), "a loaded owner takes the debit directly");

            // 开箱冷却：6000 tick 内同一容器只收一次。
            long now = level.m_46467_();
            // Offset three blocks from the barrel, so this position has no earlier open record and
            // its cooldown starts with the first call below.
            BlockPos probe = pos.m_7918_(3, 0, 0);
            helper.m_246336_(fixture.data().tryChargeOpen(fixture.record().caveKey, player.m_20148_(), probe, now, 6000L),
                    "first open of a container is charged");
            // The window is half-open: with a 6000-tick cooldown, a charge at now blocks now +
            // 5999 but allows now + 6000.
            helper.m_246336_(!fixture.data().tryChargeOpen(fixture.record().caveKey, player.m_20148_(), probe, now + 6000L - 1L, 6000L),
                    "throttle holds one tick before the cooldown ends");
            helper.m_246336_(fixture.data().tryChargeOpen(fixture.record().caveKey, player.m_20148_(), probe, now + 6000L, 6000L),
                    "after 6,000 ticks the open charge applies again");

            // 玩家自己的容器（非生成容器）开/拿/毁均不扣好感。
            BlockPos own = helper.m_177449_(new BlockPos(14, 2, 8));
            // A barrel without the generated marker, placed at relative (14,2,8), which is inside
            // the cave bounds.
            Container ownContainer = playerBarrel(helper, level, own);
            ownContainer.m_6836_(0, new ItemStack(Items.f_42406_, 8));
            int beforeOwn = owner.getFavorabilityToward(player);
            session(player, ownContainer, own, 34, 2);
            // Posting the break event does not remove the block; it only lets the listeners react.
            // The block is cleared by hand right after the check.
            MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, own, level.m_8055_(own), player));
            helper.m_246336_(owner.getFavorabilityToward(player) == beforeOwn && playerData.getMorality() == 0,
                    "a player's own container inside the cave bounds never charges the hermit's favor");
            level.m_7731_(own, Blocks.f_50016_.m_49966_(), 3);

            // 所有者卸载：欠账排队 → 主人回来后结算。
            java.util.UUID ownerId = fixture.record().ownerId;
            // The UUID is read before the despawn so the returned owner can be given the same
            // identity. With no loaded owner, applyDebit must queue the -3 on the record keyed by
            // the player's UUID.
            owner.m_146870_();
            RogueCaveOwnershipHandler.applyDebit(level, fixture.data(), fixture.record(), player, -3, null, false);
            helper.m_246336_(Integer.valueOf(-3).equals(fixture.record().pendingFavorDebits().get(player.m_20148_())),
                    "an unloaded owner queues the debit: " + fixture.record().pendingFavorDebits());
            // Requests 74 extra one-point debits under distinct UUIDs; with the player's row that
            // makes 75 requested rows, and the assertion expects only 64 to remain.
            for (int i = 0; i < 74; i++) {
                fixture.data().queuePendingDebit(fixture.record().caveKey, new UUID(0x1510DEB1L, i), -1);
            }
            helper.m_246336_(fixture.record().pendingFavorDebits().size() == 64,
                    "pending debits are bounded per cave");

            // Recreates the owner under the recorded UUID, at the despawned owner's coordinates
            // and with the same cave binding, so drain logic can match it to the record.
            WanderingCultivatorEntity returned = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(returned != null, "returned owner");
            returned.m_20084_(ownerId);
            returned.makeEphemeralForGameTest();
            returned.m_21557_(true);
            returned.m_7678_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), 0.0F, 0.0F);
            returned.configureRogueHermit(fixture.record().caveKey, bounds(helper), null);
            GameTestEntityIsolationHooks.markFixture(helper, returned, FIXTURE_TAG);
            helper.m_246336_(level.m_7967_(returned), "returned owner enters the level");
            // 重新排队会驱逐最旧的填充行，欠账表保持有界。
            fixture.data().queuePendingDebit(fixture.record().caveKey, player.m_20148_(), -3);
            helper.m_246336_(Integer.valueOf(-3).equals(fixture.record().pendingFavorDebits().get(player.m_20148_()))
                            && fixture.record().pendingFavorDebits().size() == 64,
                    "re-queuing evicts the oldest filler and keeps the table bounded");

            int beforeDrain = returned.getFavorabilityToward(player);
            // The drain must apply the queued -3 to the returned owner once and delete the row;
            // the second drain below finds no row and changes nothing.
            RogueCaveOwnershipHandler.drainPendingDebitForGameTest(fixture.data(), fixture.record(), returned, player);
            helper.m_246336_(returned.getFavorabilityToward(player) == beforeDrain - 3
                            && !fixture.record().pendingFavorDebits().containsKey(player.m_20148_()),
                    "the returned owner takes the queued debit exactly once and the row is removed");
            RogueCaveOwnershipHandler.drainPendingDebitForGameTest(fixture.data(), fixture.record(), returned, player);
            helper.m_246336_(returned.getFavorabilityToward(player) == beforeDrain - 3, "draining again is a no-op");
            // Despawned here because cleanup only knows the original owner entity.
            returned.m_146870_();
            helper.m_177412_();
        } finally { cleanup(level, fixture, player, pos); }
    }
    /**
     * Checks the per-block break penalties (flag 15, spirit vein core 25, container 5, core plate
     * 40) and that only the registered core plate marks a permanent saboteur.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void breakingCorePlateTurnsHermitPermanentlyHostile(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        MoralityEventHandler.clearRuntimeStateForGameTest();
        ServerLevel level = helper.m_177100_();
        BlockPos platePos = helper.m_177449_(new BlockPos(12, 2, 12));
        BlockPos flagPos = helper.m_177449_(new BlockPos(14, 2, 12));
        BlockPos corePos = helper.m_177449_(new BlockPos(16, 2, 12));
        BlockPos barrelPos = helper.m_177449_(new BlockPos(18, 2, 12));
        Fixture fixture = null; FakePlayer player = null;
        try {
            // Registers plate, flag and core as the cave's formation positions; the plate is first
            // and so also fills the record's single-position slot.
            fixture = ownedCave(helper, level, 0x15100032L, 0, platePos, flagPos, corePos);
            player = player(level, "RCSabotage", 0x32L);
            CultivationData playerData = CultivationCapability.get(player).orElseThrow();
            playerData.setMorality(0);
            WanderingCultivatorEntity owner = fixture.owner();
            // Fills the block below the plate and the flag before placing them; cleanup clears
            // these two positions as well.
            level.m_7731_(platePos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(flagPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(platePos, ModBlocks.HIGH_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            level.m_7731_(flagPos, ModBlocks.HIGH_SECT_PROTECTION_FLAG.get().m_49966_(), 3);
            level.m_7731_(corePos, ModBlocks.HIGH_SPIRIT_VEIN_CORE.get().m_49966_(), 3);
            // Generated barrel, so breaking it counts as breaking a cave container.
            barrel(helper, level, barrelPos);
            int start = owner.getFavorabilityToward(player);

            // 非注册核心板：不扣好感、不记仇。
            BlockPos ownPlate = helper.m_177449_(new BlockPos(20, 2, 12));
            level.m_7731_(ownPlate.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(ownPlate, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, ownPlate, level.m_8055_(ownPlate), player));
            helper.m_246336_(owner.getFavorabilityToward(player) == start && !fixture.data().isFormationSaboteur(fixture.record().caveKey, player.m_20148_()),
                    "breaking a plate the cave never registered costs nothing");
            level.m_7731_(ownPlate, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(ownPlate.m_7495_(), Blocks.f_50016_.m_49966_(), 3);

            // 旗 -15（只扣不记）。
            MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, flagPos, level.m_8055_(flagPos), player));
            helper.m_246336_(owner.getFavorabilityToward(player) == start - 15, "breaking a flag costs exactly the flag penalty");
            // 灵脉核心 -25。
            MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, corePos, level.m_8055_(corePos), player));
            helper.m_246336_(owner.getFavorabilityToward(player) == start - 15 - 25, "breaking the spirit vein core costs exactly the core penalty");
            helper.m_246336_(!fixture.data().isFormationSaboteur(fixture.record().caveKey, player.m_20148_()),
                    "flags and cores do not yet mark a permanent saboteur");
            // 容器 -5（只扣不记）。
            MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, barrelPos, level.m_8055_(barrelPos), player));
            int afterBarrel = owner.getFavorabilityToward(player);
            helper.m_246336_(afterBarrel == start - 15 - 25 - 5, "breaking a container costs exactly the container penalty");

            // 核心板：-40 + 永久仇恨。先把好感拉到 20，证明"从 20 跌到 -20 穿越 -10 阈值"。
            owner.setFavorabilityToward(player, 20);
            BlockEvent.BreakEvent plateBreak = new BlockEvent.BreakEvent(level, platePos, level.m_8055_(platePos), player);
            MinecraftForge.EVENT_BUS.post(plateBreak);
            // Favor and hostility are applied while the break itself goes ahead; the event must
            // stay uncancelled.
            helper.m_246336_(!plateBreak.isCanceled(), "the break itself is not cancelled (no sect protects this plate)");
            helper.m_246336_(owner.getFavorabilityToward(player) == -20 && owner.getFavorabilityToward(player) < -10,
                    "breaking the plate costs 40 and crosses the hostility threshold from 20");
            helper.m_246336_(fixture.data().isFormationSaboteur(fixture.record().caveKey, player.m_20148_()), "the plate breaker is recorded as a formation saboteur");
            helper.m_246336_(owner.isPersonallyHostileTo(player), "the hermit turns personally hostile");

            // 敌对后：拒绝交流并锁定目标，恢复好感也不能平抚。
            player.m_7678_(owner.m_20185_() + 1.5, owner.m_20186_(), owner.m_20189_(), 0.0F, 0.0F);
            // A hostile hermit must answer with CONSUME and set the saboteur as its target.
            InteractionResult interaction = owner.m_6071_(player, InteractionHand.MAIN_HAND);
            helper.m_246336_(interaction == InteractionResult.CONSUME && owner.m_5448_() == player,
                    "a hostile hermit refuses to talk and targets the saboteur: " + interaction + " target=" + owner.m_5448_());
            // Even at favor 100 the saboteur mark keeps the hermit hostile and not favor-pacified.
            owner.setFavorabilityToward(player, 100);
            helper.m_246336_(owner.isPersonallyHostileTo(player) && !owner.isFavorPacifiedToward(player),
                    "formation sabotage outranks restored favor and pacifism");
            helper.m_246336_(playerData.getMorality() == 0, "cave sabotage does not touch morality (D41 scope)");
            helper.m_177412_();
        } finally { cleanup(level, fixture, player, platePos, flagPos, corePos, barrelPos, platePos.m_7495_(), flagPos.m_7495_()); }
    }

    /**
     * Checks that a cave with no living owner records and charges nothing: first a cave registered
     * as ruined, then a normal cave whose owner is marked dead.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void ruinedOrDeadOwnerCaveChangesNothing(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        MoralityEventHandler.clearRuntimeStateForGameTest();
        ServerLevel level = helper.m_177100_();
        BlockPos barrelPos = helper.m_177449_(new BlockPos(8, 2, 8));
        BlockPos platePos = helper.m_177449_(new BlockPos(12, 2, 12));
        RogueCaveSavedData data = RogueCaveSavedData.get(level);
        long ruinedKey = 0x15100033L;
        Fixture dead = null; FakePlayer player = null;
        try {
            player = player(level, "RCRuin", 0x33L);
            CultivationData playerData = CultivationCapability.get(player).orElseThrow();
            playerData.setMorality(0);
            Container container = barrel(helper, level, barrelPos);
            container.m_6836_(0, new ItemStack(Items.f_42406_, 8));
            level.m_7731_(platePos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(platePos, ModBlocks.HIGH_FORMATION_CORE_PLATE.get().m_49966_(), 3);

            // 枯败洞府：已登记但无主，任何操作都不扣好感、不记账、不记仇。
            data.removeForGameTest(ruinedKey);
            // The true argument registers the cave as ruined, and no owner is marked spawned, so
            // ownerAt must return null even though the plate is registered.
            RogueCaveSavedData.CaveRecord ruined = RogueCaveSavedData.CaveRecord.fresh(ruinedKey,
                    level.m_46472_().m_135782_().toString(), bounds(helper), CAVE_1, true, null, platePos, List.of(platePos));
            data.registerIfAbsent(ruined);
            helper.m_246336_(data.caveAt(level, barrelPos) == ruined && data.ownerAt(level, barrelPos) == null,
                    "ruined cave is registered but has no owner");
            // Open, take two items, break the barrel and break the registered plate; each step
            // must leave morality, debits and saboteurs empty.
            session(player, container, barrelPos, 41, 2);
            MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, barrelPos, level.m_8055_(barrelPos), player));
            // 即便阵盘登记在案也不记仇。
            MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, platePos, level.m_8055_(platePos), player));
            helper.m_246336_(playerData.getMorality() == 0 && ruined.pendingFavorDebits().isEmpty() && ruined.formationSaboteurs().isEmpty(),
                    "a ruined cave deducts nothing, records nothing and marks nobody");
            // Removed before the next cave is registered over the same bounds, so caveAt below can
            // only return the dead-owner record.
            data.removeForGameTest(ruinedKey);

            // 主人已死：正常洞府登记后标死，好感冻结、欠账/仇恨不新增。
            dead = ownedCave(helper, level, 0x15100033L + 256L, 0, platePos);
            WanderingCultivatorEntity former = dead.owner();
            int favor = former.getFavorabilityToward(player);
            // After this call ownerAt must return null while caveAt still returns the record.
            data.markOwnerDead(dead.record().caveKey, level.m_46467_());
            helper.m_246336_(data.ownerAt(level, barrelPos) == null && data.caveAt(level, barrelPos) == dead.record(),
                    "a dead owner never resolves as the owner");
            // Restores slot 0 to 8 items, because the earlier session took two and the posted
            // break event left the barrel standing.
            container.m_6836_(0, new ItemStack(Items.f_42406_, 8));
            session(player, container, barrelPos, 42, 2);
            MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, barrelPos, level.m_8055_(barrelPos), player));
            MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, platePos, level.m_8055_(platePos), player));
            helper.m_246336_(former.getFavorabilityToward(player) == favor && playerData.getMorality() == 0
                            && dead.record().pendingFavorDebits().isEmpty() && dead.record().formationSaboteurs().isEmpty(),
                    "a dead owner's favor is frozen, nothing is queued for a corpse, and morality stays untouched");
            helper.m_246336_(!former.isPersonallyHostileTo(player), "the dead owner never turns hostile");
            helper.m_177412_();
        } finally { data.removeForGameTest(ruinedKey); cleanup(level, dead, player, barrelPos, platePos, platePos.m_7495_()); }
    }

    /**
     * Checks that ruin-marked containers inside a living owner's cave never charge, queue or
     * record anything, while ordinary generated containers beside them keep their exact penalties.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void ruinContainersInsideOwnedCavesNeverChargeFavorOrPendingDebits(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        MoralityEventHandler.clearRuntimeStateForGameTest();
        ServerLevel level = helper.m_177100_();
        BlockPos ruinPos = helper.m_177449_(new BlockPos(8, 2, 8));
        BlockPos cavePos = helper.m_177449_(new BlockPos(14, 2, 8));
        BlockPos latePos = helper.m_177449_(new BlockPos(18, 2, 8));
        // 先清掉可能残留的宗门领地，确保这些格子不属于任何宗门。
        SectSavedData claims = SectSavedData.get(level);
        for (BlockPos guarded : List.of(ruinPos, cavePos, latePos)) {
            claims.dropSectClaimsCoveringForGameTest(level, guarded);
        }
        helper.m_246336_(!claims.isGeneratedSectStoragePosition(level, ruinPos)
                && !claims.isGeneratedSectStoragePosition(level, cavePos)
                && !claims.isGeneratedSectStoragePosition(level, latePos),
                "the ruin/cave fixture cells must not sit inside anyone else's sect claim");
        Fixture fixture = null; FakePlayer player = null;
        try {
            fixture = ownedCave(helper, level, 0x15110035L, 0);
            player = player(level, "RCRuinOverlap", 0x151135L);
            CultivationData playerData = CultivationCapability.get(player).orElseThrow();
            playerData.setMorality(0);
            // Builds the ruin barrel by hand instead of through barrel(), because that helper
            // asserts the container has no ruin provenance.
            level.m_7731_(ruinPos, Blocks.f_50618_.m_49966_(), 3);
            BlockEntity be = level.m_7702_(ruinPos);
            helper.m_246336_(be instanceof RandomizableContainerBlockEntity, "ruin barrel must be a real block entity");
            RandomizableContainerBlockEntity ruin = (RandomizableContainerBlockEntity) be;
            // With the ruin flag true the container must carry both the generated marker and ruin
            // provenance, as the next assertion checks.
            RogueCaveLoot.fill(ruin, 0x1511L, true);
            ruin.m_6836_(0, new ItemStack(Items.f_42406_, 12));
            helper.m_246336_(RogueCaveLoot.isGeneratedContainer(ruin) && RogueCaveLoot.isRuinContainer(ruin),
                    "ruin provenance must coexist with the unchanged worldgen receipt");
            // Proves the overlap is real: the ruin lies inside the cave box and ownerAt resolves
            // it to this living-owner record.
            helper.m_246336_(fixture.record().bounds.m_71051_(ruinPos) && fixture.data().ownerAt(level, ruinPos) == fixture.record(),
                    "the ruin container must really overlap a living owner's cave bbox");

            WanderingCultivatorEntity owner = fixture.owner();
            int start = owner.getFavorabilityToward(player);
            // Serializes the whole saved data into a new tag. Comparing it with a later snapshot
            // shows whether any debit or open-cooldown entry was written in between.
            CompoundTag before = fixture.data().m_7176_(new CompoundTag());
            // 遗迹容器的结算、开、拿、毁都不影响重叠洞府的主人。
            RogueCaveOwnershipHandler.settleContainerSession(player, fixture.record().caveKey, ruinPos, 3);
            session(player, ruin, ruinPos, 51, 0);
            session(player, ruin, ruinPos, 52, 2);
            RogueCaveOwnershipHandler.onBlockBreak(new BlockEvent.BreakEvent(level, ruinPos, level.m_8055_(ruinPos), player));
            helper.m_246336_(owner.getFavorabilityToward(player) == start && playerData.getMorality() == 0,
                    "opening, taking and breaking a ruin container must not affect its overlapping cave owner");
            helper.m_246336_(before.equals(fixture.data().m_7176_(new CompoundTag())) && fixture.record().pendingFavorDebits().isEmpty(),
                    "ruin interaction must write neither pending debits nor open-charge cooldown receipts");

            // 普通洞府容器仍按原有扣分结算。
            Container ordinary = barrel(helper, level, cavePos);
            ordinary.m_6836_(0, new ItemStack(Items.f_42406_, 8));
            session(player, ordinary, cavePos, 53, 3);
            RogueCaveOwnershipHandler.onBlockBreak(new BlockEvent.BreakEvent(level, cavePos, level.m_8055_(cavePos), player));
            int expected = start - 2 - 3 - 5;
            helper.m_246336_(owner.getFavorabilityToward(player) == expected && playerData.getMorality() == 0,
                    "ordinary owned cave containers must retain their exact penalties");

            // 同位置但不在该格上的生成方块实体不能冒充被点击的容器。
            BarrelBlockEntity impostor = new BarrelBlockEntity(cavePos, Blocks.f_50618_.m_49966_());
            RogueCaveLoot.fill(impostor, 0x1510L, false);
            impostor.m_142339_(level);
            before = fixture.data().m_7176_(new CompoundTag());
            RogueCaveOwnershipHandler.settleContainerSession(player, fixture.record().caveKey, cavePos, 4, impostor);
            helper.m_246336_(owner.getFavorabilityToward(player) == expected
                            && before.equals(fixture.data().m_7176_(new CompoundTag())),
                    "a detached same-position generated BE cannot impersonate the resident clicked container");

            // 打开后才补上的遗迹标记同样在关闭时阻止扣分。
            RandomizableContainerBlockEntity lateRuin = (RandomizableContainerBlockEntity) barrel(helper, level, latePos);
            lateRuin.m_6836_(0, new ItemStack(Items.f_42406_, 8));
            before = fixture.data().m_7176_(new CompoundTag());
            session(player, lateRuin, latePos, 55, 2, () -> RogueCaveLoot.fill(lateRuin, 0x1511L, true));
            helper.m_246336_(RogueCaveLoot.isRuinContainer(lateRuin)
                            && owner.getFavorabilityToward(player) == expected
                            && before.equals(fixture.data().m_7176_(new CompoundTag())),
                    "a ruin marker added after the session opens must prevent both item and open charges at close");

            // 主人不在场时，遗迹容器也不产生欠账或开箱记录。
            owner.m_146870_();
            helper.m_246336_(fixture.record().hasLivingOwner() && RogueCaveOwnershipHandler.loadedOwner(level, fixture.record()) == null,
                    "the owner must be absent but still alive in the cave registry");
            before = fixture.data().m_7176_(new CompoundTag());
            RogueCaveOwnershipHandler.settleContainerSession(player, fixture.record().caveKey, ruinPos, 4);
            session(player, ruin, ruinPos, 54, 2);
            RogueCaveOwnershipHandler.onBlockBreak(new BlockEvent.BreakEvent(level, ruinPos, level.m_8055_(ruinPos), player));
            helper.m_246336_(before.equals(fixture.data().m_7176_(new CompoundTag()))
                            && fixture.record().pendingFavorDebits().isEmpty()
                            && playerData.getMorality() == 0,
                    "an absent cave owner must not receive queued debits or open receipts for a ruin container");
            helper.m_177412_();
        } finally { cleanup(level, fixture, player, ruinPos, cavePos, latePos); }
    }

    /**
     * Checks which container sources may settle against a cave whose chunk is not loaded, and that
     * none of these calls loads it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void caveContainerSettlementRequiresProvenanceAcrossColdChunks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        RogueCaveSavedData data = RogueCaveSavedData.get(level);
        long caveKey = 0x15110036L;
        long otherDimensionKey = caveKey + 256L;
        // Far from the test structure, so its chunk is not loaded.
        BlockPos far = helper.m_177449_(new BlockPos(0, 4, 0)).m_7918_(300000, 0, -300000);
        FakePlayer player = player(level, "RCColdSource", 0x151136L);
        try {
            data.removeForGameTest(caveKey);
            data.removeForGameTest(otherDimensionKey);
            // The box extends 10 blocks in x and z and from 2 below to 6 above the far position.
            BoundingBox farBounds = BoundingBox.m_162375_(
                    far.m_7918_(-10, -2, -10), far.m_7918_(10, 6, 10));
            RogueCaveSavedData.CaveRecord record = RogueCaveSavedData.CaveRecord.fresh(
                    caveKey, level.m_46472_().m_135782_().toString(), farBounds,
                    CAVE_1, false, null, null, List.of());
            data.registerIfAbsent(record);
            // Marks an owner that was never spawned, giving the cave a living owner that is absent
            // from the world.
            data.markSpawned(caveKey, new UUID(0x15110036L, 1L), "Cold cave owner");
            // Same bounds under the nether's dimension id, used to show that a record from another
            // dimension cannot settle a source from this level.
            RogueCaveSavedData.CaveRecord otherDimension =
                    RogueCaveSavedData.CaveRecord.fresh(
                            otherDimensionKey, Level.f_46429_.m_135782_().toString(),
                            farBounds, CAVE_1, false, null, null, List.of());
            data.registerIfAbsent(otherDimension);
            data.markSpawned(otherDimensionKey, new UUID(0x15110036L, 2L), "Other cave owner");
            helper.m_246336_(!ChunkResidency.isResident(level, far) && data.ownerAt(level, far) == record,
                    "the fixture cave must have a living absent owner and genuinely non-resident container chunk");

            CultivationData playerData = CultivationCapability.get(player).orElseThrow();
            playerData.setMorality(0);
            // The ordinary source is generated but not yet attached to any level, so the first
            // settlement with it counts as unplaced.
            BarrelBlockEntity ordinary = new BarrelBlockEntity(far, Blocks.f_50618_.m_49966_());
            RogueCaveLoot.fill(ordinary, 0x1510L, false);
            BarrelBlockEntity ruin = new BarrelBlockEntity(far, Blocks.f_50618_.m_49966_());
            RogueCaveLoot.fill(ruin, 0x1511L, true);
            ruin.m_142339_(level);
            BarrelBlockEntity ungenerated = new BarrelBlockEntity(far, Blocks.f_50618_.m_49966_());
            ungenerated.m_142339_(level);
            // 20 blocks east of far, outside the box, which reaches only 10 blocks.
            BlockPos outside = far.m_7918_(20, 0, 0);
            BarrelBlockEntity outsideSource = new BarrelBlockEntity(outside, Blocks.f_50618_.m_49966_());
            RogueCaveLoot.fill(outsideSource, 0x1510L, false);
            outsideSource.m_142339_(level);
            CompoundTag before = data.m_7176_(new CompoundTag());

            // Unknown, ruin, ungenerated and unplaced sources must all fail closed.
            RogueCaveOwnershipHandler.settleContainerSession(player, caveKey, far, 3);
            RogueCaveOwnershipHandler.settleContainerSession(player, caveKey, far, 3, null);
            RogueCaveOwnershipHandler.settleContainerSession(player, caveKey, far, 3, ruin);
            RogueCaveOwnershipHandler.settleContainerSession(player, caveKey, far, 3, ungenerated);
            RogueCaveOwnershipHandler.settleContainerSession(player, caveKey, far, 3, ordinary);
            // A source living in another dimension must not settle against this cave.
            ServerLevel nether = level.m_7654_().m_129880_(Level.f_46429_);
            helper.m_246336_(nether != null,
                    "the wrong-dimension source fixture needs the server's nether level");
            // Attached to the nether for one call, then back to this level for the wrong-position
            // and wrong-dimension calls that follow.
            ordinary.m_142339_(nether);
            RogueCaveOwnershipHandler.settleContainerSession(player, caveKey, far, 3, ordinary);
            ordinary.m_142339_(level);
            RogueCaveOwnershipHandler.settleContainerSession(
                    player, caveKey, far.m_122029_(), 3, ordinary);
            RogueCaveOwnershipHandler.settleContainerSession(
                    player, caveKey, outside, 3, outsideSource);
            // A cave registered in another dimension must not settle this source either.
            RogueCaveOwnershipHandler.settleContainerSession(
                    player, otherDimensionKey, far, 3, ordinary);
            // Every rejected call must leave the snapshot unchanged, queue nothing and keep both
            // chunks non-resident.
            helper.m_246336_(before.equals(data.m_7176_(new CompoundTag()))
                            && record.pendingFavorDebits().isEmpty()
                            && playerData.getMorality() == 0
                            && !ChunkResidency.isResident(level, far)
                            && !ChunkResidency.isResident(level, outside),
                    "unknown, ruin, ungenerated, wrong-position and wrong-dimension sources must fail closed without loading chunks");

            // Valid saved ordinary provenance still settles its exact debit while the chunk stays cold.
            ordinary.m_7651_();
            RogueCaveOwnershipHandler.settleContainerSession(player, caveKey, far, 3, ordinary);
            // The owner is absent, so the open penalty of 2 plus 3 items is queued as one -5 row
            // for the player.
            int expected = -(2 + 3);
            helper.m_246336_(Integer.valueOf(expected).equals(record.pendingFavorDebits().get(player.m_20148_()))
                            && !ChunkResidency.isResident(level, far),
                    "valid saved ordinary-cave provenance must still settle its exact debit while the chunk is cold");

            before = data.m_7176_(new CompoundTag());
            // A second settlement with no items inside the cooldown must leave the serialized data
            // unchanged.
            RogueCaveOwnershipHandler.settleContainerSession(player, caveKey, far, 0, ordinary);
            helper.m_246336_(before.equals(data.m_7176_(new CompoundTag())),
                    "the ordinary cold-source open cooldown remains idempotent");

            // A ruin marker added later to the same source blocks settlement, even after an ordinary session.
            ordinary.getPersistentData().m_128379_("teldavo_cultivation.worldgen_ruin_container", true);
            RogueCaveOwnershipHandler.settleContainerSession(player, caveKey, far, 4, ordinary);
            helper.m_246336_(before.equals(data.m_7176_(new CompoundTag())) && !ChunkResidency.isResident(level, far),
                    "late ruin provenance on the retained source must block cold settlement even after an ordinary session existed");
            helper.m_177412_();
        } finally {
            // Cleanup gets no fixture here, so both cave keys are removed by hand first.
            data.removeForGameTest(caveKey); data.removeForGameTest(otherDimensionKey); cleanup(level, null, player);
        }
    }

    /**
     * Checks that owner and cave lookups answer from registered bounds and the dimension string
     * without loading the chunk they ask about.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void caveOwnerLookupNeverLoadsChunks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        RogueCaveSavedData data = RogueCaveSavedData.get(level);
        long caveKey = 0x15100034L;
        // far from the test structure → its chunk is NOT resident in the empty template.
        BlockPos far = helper.m_177449_(new BlockPos(0, 4, 0)).m_7918_(300000, 0, -300000);
        try {
            data.removeForGameTest(caveKey);
            BoundingBox farBounds = BoundingBox.m_162375_(far.m_7918_(-10, -2, -10), far.m_7918_(10, 6, 10));
            RogueCaveSavedData.CaveRecord record = RogueCaveSavedData.CaveRecord.fresh(caveKey,
                    level.m_46472_().m_135782_().toString(), farBounds, CAVE_1, false, far, far.m_7918_(3, 0, 3), List.of(far.m_7918_(3, 0, 3)));
            data.registerIfAbsent(record);
            // the owner entity was never spawned: the API must still resolve the cave.
            data.markSpawned(caveKey, java.util.UUID.randomUUID(), "\u9060\u65b9\u6563\u4fee");
            helper.m_246336_(!ChunkResidency.isResident(level, far), "the far chunk must start non-resident");
            RogueCaveSavedData.CaveRecord found = data.ownerAt(level, far);
            // 11 blocks east is just past the box's 10-block reach, so this lookup must return
            // null.
            RogueCaveSavedData.CaveRecord miss = data.ownerAt(level, far.m_7918_(11, 0, 0));
            helper.m_246336_(found == record && miss == null, "ownerAt must resolve by AABB from the registry alone");
            // The same position under the nether's id must miss, so the lookup depends on both the
            // dimension string and the position.
            helper.m_246336_(data.caveAt(level.m_46472_().m_135782_().toString(), far) == record
                            && data.caveAt("minecraft:the_nether", far) == null,
                    "the dimension string is part of the lookup key (D53)");
            helper.m_246336_(!ChunkResidency.isResident(level, far), "ownerAt must never load the chunk it answers about");
            helper.m_177412_();
        } finally { data.removeForGameTest(caveKey); }
    }
}
