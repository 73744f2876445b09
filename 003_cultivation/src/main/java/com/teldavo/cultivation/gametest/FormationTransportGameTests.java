/*
 * Runs game tests for the formation transport feature against a real server level, built on a
 * shared empty structure in one batch. The tests cover the TransportSavedData directory (links,
 * discovery, renames and their persistence), talisman plans bound to a destination, conflicts
 * between formation types, and TransportRuntime travel and lift on placed core plates. Each test
 * builds its own fixture, checks conditions through the helper, logs a PASS line and marks itself
 * passed. Most world tests get an active plate from activePlate, which goes through the same link
 * and activation calls as normal play, so any fault there shows up in each test that uses it.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanHasher;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.transport.TransportDestination;
import com.teldavo.cultivation.transport.TransportPortalBlock;
import com.teldavo.cultivation.transport.TransportRuntime;
import com.teldavo.cultivation.transport.TransportSavedData;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registers every test under the mod namespace; with prefixing turned off, the template name
 * "sect_cleanup_empty" is used as written rather than prefixed with the class name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class FormationTransportGameTests {
    /**
     * Each call makes a fresh random UUID, so two destinations never share an identity even at the
     * same height. Only y varies; the dimension, x, z and the empty name are fixed.
     */
    private static TransportDestination destination(int y) {
        return new TransportDestination(UUID.randomUUID(), new ResourceLocation("minecraft", "overworld"), new BlockPos(12, y, -20), "");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "formationTransportBatch")
    public static void reciprocalRelinkAndDestroyedIdentity(GameTestHelper helper) {
        // A standalone instance is not attached to any level, so these directory rules are checked
        // without world state.
        TransportSavedData data = new TransportSavedData();
        TransportDestination first = destination(20);
        TransportDestination second = destination(40);
        TransportDestination third = destination(60);
        data.remember(first);
        data.remember(second);
        data.remember(third);
        // Linking first to third after first to second must replace the old pair. The second
        // destination loses its partner and the third points back to first, so links stay
        // one-to-one and reciprocal.
        data.link(first.id(), second.id());
        data.link(first.id(), third.id());
        helper.m_246336_(data.linked(second.id()) == null && first.id().equals(data.linked(third.id())),
                "Relink must release old partner");
        UUID playerId = UUID.randomUUID();
        // Forgetting a destination after a player discovered it must also clear the back-link held
        // by its partner and the player's discovery entry.
        data.discover(playerId, first.id());
        data.forget(first.id());
        helper.m_246336_(data.linked(third.id()) == null && data.known(playerId).isEmpty(), "Removal clears links and exploration");
        TeldavoCultivationMod.LOGGER.info("FormationTransport PASS reciprocalRelinkAndDestroyedIdentity");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "formationTransportBatch")
    public static void sharedRenameSurvivesUnloadedSave(GameTestHelper helper) {
        TransportSavedData data = new TransportSavedData();
        TransportDestination destination = destination(30);
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        data.remember(destination);
        data.discover(first, destination.id());
        data.discover(second, destination.id());
        // The rename is a new record with the same id, dimension and position, so the directory
        // matches it by id and only the name changes.
        data.rename(new TransportDestination(destination.id(), destination.dimension(), destination.pos(), "Shared"));
        // Saves into a fresh tag and loads a new instance from it, so every later check sees only
        // what survived persistence.
        TransportSavedData loaded = TransportSavedData.load(data.m_7176_(new CompoundTag()));
        helper.m_246336_(loaded.known(first).equals(loaded.known(second)), "Both discoverers see the shared name");
        // The pending name is consumed on read: the first call returns "Shared" and the second
        // returns null, so a plate applies the rename once.
        helper.m_246336_("Shared".equals(loaded.takePendingName(destination.id())) && loaded.takePendingName(destination.id()) == null,
                "An unloaded plate applies its persisted rename once");
        // A random player who discovered nothing sees an empty set, even though the destination
        // exists.
        helper.m_246336_(loaded.known(UUID.randomUUID()).isEmpty(), "Undiscovered arrays are private to discovery sets");
        TeldavoCultivationMod.LOGGER.info("FormationTransport PASS sharedRenameSurvivesUnloadedSave");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "formationTransportBatch")
    public static void boundPlanIntegrityAndLegacyRoundtrip(GameTestHelper helper) {
        // The plain plan holds a single bound-teleport glyph. The bound plan copies its schema,
        // mode and glyphs and adds only a destination, so any hash difference comes from the
        // binding.
        TalismanPlan plain = TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.BOUND_TELEPORT));
        TalismanPlan bound = new TalismanPlan(plain.schemaVersion(), plain.useMode(), plain.glyphs(), destination(80));
        // Different hashes show that the destination is part of the canonical hashed form.
        helper.m_246336_(!TalismanPlanHasher.sha256Hex(plain).equals(TalismanPlanHasher.sha256Hex(bound)), "Binding is canonical");
        // A plan without a destination must decode to an equal plan, which keeps plans without a
        // binding readable.
        helper.m_246336_(TalismanPlanCodec.decode(TalismanPlanCodec.encode(plain)).plan().orElseThrow().equals(plain), "Old plans roundtrip");
        CompoundTag encoded = TalismanPlanCodec.encode(bound);
        helper.m_246336_(TalismanPlanCodec.decode(encoded).plan().orElseThrow().equals(bound), "Binding survives persistence");
        // Edits the Pos inside the nested destination tag of the encoded data in place and writes
        // the origin position there, so the stored hash no longer matches the content.
        encoded.m_128469_("TransportDestination").m_128356_("Pos", BlockPos.f_121853_.m_121878_());
        // Decoding must report failure instead of returning a plan with the altered destination.
        helper.m_246336_(!TalismanPlanCodec.decode(encoded).isSuccess(), "Tampered destination fails canonical hash");
        TeldavoCultivationMod.LOGGER.info("FormationTransport PASS boundPlanIntegrityAndLegacyRoundtrip");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "formationTransportBatch")
    public static void incompatibleFlagsAndAppendOnlyCards(GameTestHelper helper) {
        // Walks all nine ordered pairs of the three spatial types. Each type must conflict with
        // the other two and not with itself, and the relation must hold in both directions.
        for (FormationType left : List.of(FormationType.STORAGE, FormationType.LIFT, FormationType.TELEPORT)) {
            for (FormationType right : List.of(FormationType.STORAGE, FormationType.LIFT, FormationType.TELEPORT)) {
                helper.m_246336_(left.conflictsWith(right) == (left != right), "Spatial flags are mutually exclusive");
            }
        }
        // Pins both transport glyphs to fixed atlas indices, so adding cards cannot shift slots
        // that are already in use.
        helper.m_246336_(TalismanGlyphCatalog.find(TalismanGlyphCatalog.SELECT_TELEPORT).orElseThrow().atlasIndex() == 86
                && TalismanGlyphCatalog.find(TalismanGlyphCatalog.BOUND_TELEPORT).orElseThrow().atlasIndex() == 87,
                "New cards preserve all published atlas slots");
        TeldavoCultivationMod.LOGGER.info("FormationTransport PASS incompatibleFlagsAndAppendOnlyCards");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "formationTransportBatch")
    public static void blockedDestinationNeverMovesPlayer(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos pos = helper.m_177449_(new BlockPos(3, 2, 3));
        // Flag 3 updates neighbours and clients. The plate is placed but never linked or activated
        // here.
        level.m_7731_(pos, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 3);
        FormationCorePlateBlockEntity plate = (FormationCorePlateBlockEntity) level.m_7702_(pos);
        // Uses a fake player with a fixed profile, so no network connection is needed.
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001539"), "TransportSafety"));
        player.m_6034_(pos.m_123341_() + 3, pos.m_123342_() + 1, pos.m_123343_() + 3);
        // Snapshot of the position taken before the headroom is blocked; the check below compares
        // against it exactly.
        Vec3 before = player.m_20182_();
        // A solid block directly above the plate takes away the landing space.
        level.m_7731_(pos.m_7494_(), Blocks.f_50069_.m_49966_(), 3);
        // Travel must return false and leave the player at exactly the snapshot position, so the
        // failure happens before any move.
        helper.m_246336_(!TransportRuntime.travel(player, level, plate) && player.m_20182_().equals(before), "Solid headroom fails before moving the player");
        UUID identity = plate.transportId();
        // Reloads the plate in place from its own saved tag; the transport UUID must come back
        // unchanged rather than being regenerated.
        plate.m_142466_(plate.m_187480_());
        helper.m_246336_(identity.equals(plate.transportId()), "Save/load preserves exact destination identity");
        TeldavoCultivationMod.LOGGER.info("FormationTransport PASS blockedDestinationNeverMovesPlayer");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "formationTransportBatch")
    public static void liftUsesNearestColumnAndDebounces(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Three lift plates in one column, three blocks apart; the player starts on the lowest.
        FormationCorePlateBlockEntity source = activePlate(helper, new BlockPos(3, 2, 3), "lift");
        FormationCorePlateBlockEntity middle = activePlate(helper, new BlockPos(3, 5, 3), "lift");
        activePlate(helper, new BlockPos(3, 8, 3), "lift");
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), "TransportLift"));
        // Gives the player a packet listener over a bare serverbound connection, so runtime code
        // that goes through the player's connection has one.
        player.f_8906_ = new ServerGamePacketListenerImpl(level.m_7654_(), new Connection(PacketFlow.SERVERBOUND), player);
        helper.m_246336_(TransportRuntime.usable(player)
                && source.hasActiveFormation(FormationType.LIFT) && middle.hasActiveFormation(FormationType.LIFT),
                "Fixture must provide an eligible player and active lift plates");
        BlockPos base = source.m_58899_();
        // Puts the player at the plate's surface offset, the same .2075 offset the arrival check
        // expects.
        player.m_6034_(base.m_123341_() + .5D, base.m_123342_() + .2075D, base.m_123343_() + .5D);
        long departureQi = source.getCurrentQi();
        // One upward press must charge the departure plate exactly 20 qi. It must stop at the
        // middle plate, three blocks up, and skip the top plate.
        TransportRuntime.lift(player, 1);
        helper.m_246336_(source.getCurrentQi() == departureQi - 20L, "Player pays once on success");
        // The check passes when the player's y is within 0.01 of the middle plate's y plus the
        // surface offset.
        helper.m_246336_(Math.abs(player.m_20186_() - middle.m_58899_().m_123342_() - .2075D) < .01D,
                "One press arrives on the nearest plate surface; actual=" + player.m_20186_() + ", target=" + middle.m_58899_());
        double arrived = player.m_20186_();
        // A second press in the same tick must leave y unchanged, so repeated packets cannot carry
        // the player past the next floor.
        TransportRuntime.lift(player, 1);
        helper.m_246336_(player.m_20186_() == arrived, "Same-tick repeated packets cannot skip floors");
        TeldavoCultivationMod.LOGGER.info("FormationTransport PASS liftUsesNearestColumnAndDebounces");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "formationTransportBatch")
    public static void portalExitPrefersForwardAndAvoidsWallsAndDrops(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = activePlate(helper, new BlockPos(5, 3, 5), "teleport");
        BlockPos pos = plate.m_58899_();
        // For each horizontal neighbour of the plate, clears three blocks upward from plate height
        // and puts stone under it. This gives each side a supported exit with headroom.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.m_121945_(direction);
            for (int y = 0; y < 3; ++y) level.m_7471_(side.m_6630_(y), false);
            level.m_7731_(side.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        }
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), "TransportExit"));
        player.f_8906_ = new ServerGamePacketListenerImpl(level.m_7654_(), new Connection(PacketFlow.SERVERBOUND), player);
        // A fixed yaw of zero sets which neighbour counts as forward.
        player.m_146922_(0);
        // Starts the player centred three blocks above the plate.
        player.m_146884_(Vec3.m_82512_(pos.m_6630_(3)));
        // With every side open, the player must land in the neighbour the yaw faces.
        helper.m_246336_(TransportRuntime.travel(player, level, plate) && player.m_20183_().equals(pos.m_122019_()),
                "Open exit moves exactly one block forward");
        // Filling the forward exit with stone must send the player to a specific side neighbour
        // instead.
        level.m_7731_(pos.m_122019_(), Blocks.f_50069_.m_49966_(), 3);
        helper.m_246336_(TransportRuntime.travel(player, level, plate) && player.m_20183_().equals(pos.m_122024_()),
                "Blocked forward chooses a safe side");
        // Removing each side block and its floor leaves no supported exit, so travel must fall
        // back to the plate position itself.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            level.m_7471_(pos.m_121945_(direction), false);
            level.m_7471_(pos.m_121945_(direction).m_7495_(), false);
        }
        helper.m_246336_(TransportRuntime.travel(player, level, plate) && player.m_20183_().equals(pos),
                "Unsupported exits retain the safe plate landing");
        TeldavoCultivationMod.LOGGER.info("FormationTransport PASS portalExitPrefersForwardAndAvoidsWallsAndDrops");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "formationTransportBatch")
    public static void liftColumnSharesWithoutPersistentOrRecursiveLinks(GameTestHelper helper) {
        FormationCorePlateBlockEntity source = activePlate(helper, new BlockPos(3, 2, 3), "lift");
        ServerLevel level = helper.m_177100_();
        BlockPos upperPos = source.m_58899_().m_6630_(4);
        // Copies the active source's block state four blocks straight up. That gives a second
        // plate in the same column with no flag of its own.
        level.m_7731_(upperPos, source.m_58900_(), 3);
        FormationCorePlateBlockEntity upper = (FormationCorePlateBlockEntity) level.m_7702_(upperPos);
        // The upper plate must see exactly one flag view, taken from the column, while storing no
        // linked flag.
        helper.m_246336_(upper.getConnectedFlagViews().size() == 1 && !upper.hasStoredLinkedFlags(),
                "A new floor derives a single lift flag without storing a borrowed link");
        // A borrowed flag does not supply qi; activation must fail with NO_QI until the plate is
        // filled.
        helper.m_246336_(upper.tryActivate().kind() == FormationCorePlateBlockEntity.ActivationResultKind.NO_QI,
                "Shared flags do not bypass each plate's qi requirement");
        upper.addQi(upper.getMaxQi());
        helper.m_246336_(upper.tryActivate().kind() == FormationCorePlateBlockEntity.ActivationResultKind.SUCCESS,
                "Borrowing floor activates normally");
        // Maintaining the portal must place the lift vortex directly above the borrowing plate.
        TransportPortalBlock.maintain(upper);
        helper.m_246336_(level.m_8055_(upperPos.m_7494_()).m_60713_(ModBlocks.TRANSPORT_PORTAL.get()),
                "Borrowing floor creates its lift vortex");
        // After a reload from its own tag, the connection must be derived again, not stored.
        upper.m_142466_(upper.m_187480_());
        helper.m_246336_(upper.getConnectedFlagViews().size() == 1 && !upper.hasStoredLinkedFlags(),
                "Reload derives the connection again");
        // A plate one block to the side of the column must not inherit the flag.
        level.m_7731_(upperPos.m_122029_(), source.m_58900_(), 3);
        FormationCorePlateBlockEntity offset = (FormationCorePlateBlockEntity) level.m_7702_(upperPos.m_122029_());
        helper.m_246336_(offset.getConnectedFlagViews().isEmpty(),
                "Adjacent columns do not inherit");
        // Removing the source plate must leave the upper plate with no flag and no active lift. A
        // borrowed flag cannot keep itself alive through the plates that borrowed it.
        level.m_7471_(source.m_58899_(), false);
        helper.m_246336_(upper.getConnectedFlagViews().isEmpty() && !upper.hasActiveFormation(FormationType.LIFT),
                "Removing the real source breaks borrowing, without self-sustaining cycles");
        helper.m_177412_();
        TeldavoCultivationMod.LOGGER.info("FormationTransport PASS liftColumnSharesWithoutPersistentOrRecursiveLinks");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "formationTransportBatch")
    public static void liftColumnFallbackAndConflict(GameTestHelper helper) {
        // Column layout: lift plates at relative heights 2 and 10, a teleport plate at 14, and a
        // copied plate at 6.
        FormationCorePlateBlockEntity teleport = activePlate(helper, new BlockPos(3, 14, 3), "teleport");
        FormationCorePlateBlockEntity source = activePlate(helper, new BlockPos(3, 2, 3), "lift");
        FormationCorePlateBlockEntity second = activePlate(helper, new BlockPos(3, 10, 3), "lift");
        ServerLevel level = helper.m_177100_();
        BlockPos middlePos = source.m_58899_().m_6630_(4);
        level.m_7731_(middlePos, source.m_58900_(), 3);
        FormationCorePlateBlockEntity middle = (FormationCorePlateBlockEntity) level.m_7702_(middlePos);
        // With lift sources both below and above, the middle plate still reports a single flag
        // view.
        helper.m_246336_(middle.getConnectedFlagViews().size() == 1, "Multiple sources do not duplicate flags");
        // activePlate puts each flag two blocks to the side of its plate, so this removes only the
        // lower source's flag.
        level.m_7471_(source.m_58899_().m_122030_(2), false);
        // The single view must now point at the upper source's flag, showing the other real source
        // takes over.
        helper.m_246336_(middle.getConnectedFlagViews().size() == 1
                && middle.getConnectedFlagViews().get(0).pos().equals(second.m_58899_().m_122030_(2)),
                "Surviving real source takes over");
        // The teleport plate is in the same column but already runs its own formation, so no
        // borrowed lift view may appear there.
        helper.m_246336_(teleport.getConnectedFlagViews().stream().noneMatch(v -> v.type() == FormationType.LIFT),
                "Existing incompatible local formation excludes borrowed lift");
        // With both physical flags removed, the lower plate must end with no views at all, not
        // even one borrowed from another plate.
        level.m_7471_(second.m_58899_().m_122030_(2), false);
        helper.m_246336_(source.getConnectedFlagViews().isEmpty(), "Removing every physical flag leaves no inherited flag");
        helper.m_177412_();
        TeldavoCultivationMod.LOGGER.info("FormationTransport PASS liftColumnFallbackAndConflict");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "formationTransportBatch")
    public static void liftChargesOnlySuccessfulUse(GameTestHelper helper) {
        FormationCorePlateBlockEntity source = activePlate(helper, new BlockPos(3, 2, 3), "lift");
        FormationCorePlateBlockEntity target = activePlate(helper, new BlockPos(3, 6, 3), "lift");
        ServerLevel level = helper.m_177100_();
        long before = source.getCurrentQi();
        long destinationQi = target.getCurrentQi();
        // An idle lift must report zero drain, and 80 server ticks must leave its qi untouched.
        helper.m_246336_(source.getDrainPerSec() == 0D, "Idle lift has zero drain");
        for (int i = 0; i < 80; ++i) source.serverTick();
        helper.m_246336_(source.getCurrentQi() == before, "Idle ticks consume no qi");
        // Starts at Long.MAX_VALUE so the first tier only needs a positive cost. Each later tier,
        // in declaration order, must cost strictly less than the one before.
        long previous = Long.MAX_VALUE;
        for (ItemTier tier : ItemTier.values()) {
            long cost = FormationType.liftTravelCost(tier);
            helper.m_246336_(cost > 0L && cost < previous, "Higher tiers cost strictly less");
            previous = cost;
        }
        // A villager stands in for a non-player user; it starts on the source plate's surface like
        // the player fixture.
        Villager npc = EntityType.f_20492_.m_20615_(level);
        BlockPos base = source.m_58899_();
        npc.m_6034_(base.m_123341_() + .5D, base.m_123342_() + .2075D, base.m_123343_() + .5D);
        // Lifting from height 2 to the target at 6 must take exactly 20 qi from the source and
        // nothing from the target.
        helper.m_246336_(TransportRuntime.lift(npc, 1), "NPC uses paid lift");
        helper.m_246336_(source.getCurrentQi() == before - 20L && target.getCurrentQi() == destinationQi,
                "Only departure pays exactly once");
        // Once the villager is on the target, a downward request must fail and must not charge the
        // target.
        helper.m_246336_(!TransportRuntime.lift(npc, -1) && target.getCurrentQi() == destinationQi,
                "Duplicate input does not charge twice");
        Villager blocked = EntityType.f_20492_.m_20615_(level);
        blocked.m_6034_(base.m_123341_() + .5D, base.m_123342_() + .2075D, base.m_123343_() + .5D);
        // Stone over the target blocks arrival. The failed lift must leave the source at the
        // earlier balance, so the 20 qi taken for this attempt is fully returned.
        level.m_7731_(target.m_58899_().m_7494_(), Blocks.f_50069_.m_49966_(), 3);
        helper.m_246336_(!TransportRuntime.lift(blocked, 1) && source.getCurrentQi() == before - 20L,
                "Blocked arrival refunds reservation in full");
        level.m_7471_(target.m_58899_().m_7494_(), false);
        // Drains the source down to exactly 19, one below the 20 cost seen above.
        source.consumeQi(source.getCurrentQi() - 19L);
        Villager poor = EntityType.f_20492_.m_20615_(level);
        poor.m_6034_(base.m_123341_() + .5D, base.m_123342_() + .2075D, base.m_123343_() + .5D);
        // The lift must fail and the balance must stay at 19: no partial charge.
        helper.m_246336_(!TransportRuntime.lift(poor, 1) && source.getCurrentQi() == 19L,
                "Insufficient qi neither moves nor deducts");
        helper.m_177412_();
        TeldavoCultivationMod.LOGGER.info("FormationTransport PASS liftChargesOnlySuccessfulUse");
    }

    /**
     * Builds one active plate at the given relative position. It clears the spot, places the
     * plate, puts a flag two blocks to the side on a stone floor, fills the plate's qi, then links
     * and activates through the normal calls. Any type string other than "lift" gets a teleport
     * flag.
     */
    private static FormationCorePlateBlockEntity activePlate(GameTestHelper helper, BlockPos relative, String type) {
        ServerLevel level = helper.m_177100_();
        BlockPos pos = helper.m_177449_(relative);
        // Removing first clears any block or block entity left at the spot before the fresh plate
        // goes in.
        level.m_7471_(pos, false);
        level.m_7731_(pos, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 3);
        FormationCorePlateBlockEntity plate = (FormationCorePlateBlockEntity) level.m_7702_(pos);
        BlockPos flagPos = pos.m_122030_(2);
        level.m_7731_(flagPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        Block flag = type.equals("lift") ? ModBlocks.LOW_LIFT_FLAG.get() : ModBlocks.LOW_TELEPORT_FLAG.get();
        level.m_7731_(flagPos, flag.m_49966_(), 3);
        plate.addQi(plate.getMaxQi());
        // The cast assumes both flag blocks are FormationFlagBlock instances; linking must report
        // SUCCESS.
        helper.m_246336_(plate.linkFlag(flagPos, (FormationFlagBlock) flag) == FormationCorePlateBlockEntity.LinkFlagResult.SUCCESS,
                "Fixture flag must link through the normal authority");
        helper.m_246336_(plate.tryActivate().kind() == FormationCorePlateBlockEntity.ActivationResultKind.SUCCESS,
                "Fixture must activate through normal formation validation");
        return plate;
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "formationTransportBatch")
    public static void activePortalRegistersAndDeactivationClearsBothBlocks(GameTestHelper helper) {
        FormationCorePlateBlockEntity plate = activePlate(helper, new BlockPos(8, 2, 8), "teleport");
        ServerLevel level = helper.m_177100_();
        // One maintain call on an active teleport plate must put portal blocks in the two spaces
        // above it, with the upper one flagged UPPER.
        TransportPortalBlock.maintain(plate);
        BlockState lower = level.m_8055_(plate.m_58899_().m_7494_());
        BlockState upper = level.m_8055_(plate.m_58899_().m_6630_(2));
        helper.m_246336_(lower.m_60713_(ModBlocks.TRANSPORT_PORTAL.get())
                && upper.m_60713_(ModBlocks.TRANSPORT_PORTAL.get()) && upper.m_61143_(TransportPortalBlock.UPPER),
                "Activation creates the two-block interaction shell");
        // The plate's transport id must now be findable in the server-wide directory.
        helper.m_246336_(TransportSavedData.get(level.m_7654_()).find(plate.transportId()) != null,
                "A live portal registers its persisted identity");
        // After deactivation, a second maintain call must turn both portal spaces back to air.
        plate.deactivate();
        TransportPortalBlock.maintain(plate);
        helper.m_246336_(level.m_8055_(plate.m_58899_().m_7494_()).m_60795_()
                && level.m_8055_(plate.m_58899_().m_6630_(2)).m_60795_(),
                "Deactivation cleans both halves");
        // Removing the core plate block itself must drop its id from the directory.
        level.m_7471_(plate.m_58899_(), false);
        helper.m_246336_(TransportSavedData.get(level.m_7654_()).find(plate.transportId()) == null,
                "Removing a real core forgets its directory identity");
        TeldavoCultivationMod.LOGGER.info("FormationTransport PASS activePortalRegistersAndDeactivationClearsBothBlocks");
        helper.m_177412_();
    }

    /**
     * The timeout of 400 ticks gives the Nether chunk time to load before the retried checks give
     * up.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "formationTransportBatch", m_177042_ = 400)
    public static void crossDimensionArrivalUsesSafePlateAndDiscoversIt(GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        // The Nether level may be missing from the server, so the null check comes before any use.
        ServerLevel target = origin.m_7654_().m_129880_(Level.f_46429_);
        helper.m_246336_(target != null, "Nether must be available");
        BlockPos pos = new BlockPos(8, 100, 8);
        UUID ticketId = UUID.randomUUID();
        // A test-only ticket type with a 400-tick lifespan, keyed by UUID, keeps the target chunk
        // area loaded at radius 3.
        TicketType<UUID> ticket = TicketType.m_9465_("teldavo_cultivation:transport_test", UUID::compareTo, 400);
        target.m_7726_().m_8387_(ticket, new ChunkPos(pos), 3, ticketId);
        // Retried each tick until the target chunk is resident and every assertion passes
        helper.m_177361_(() -> {
            // Adds the ticket again on each retry so it does not run out while waiting.
            target.m_7726_().m_8387_(ticket, new ChunkPos(pos), 3, ticketId);
            // Fails this attempt until the chunk is resident; the player is only built afterwards,
            // so a waiting attempt creates nothing to clean up.
            helper.m_246336_(ChunkResidency.isResident(target, pos), "Wait for asynchronous target residency");
            ServerPlayer player = new ServerPlayer(origin.m_7654_(), origin, new GameProfile(UUID.randomUUID(), "TransportDimension"));
            player.f_8906_ = new ServerGamePacketListenerImpl(origin.m_7654_(), new Connection(PacketFlow.SERVERBOUND), player);
            player.m_146884_(Vec3.m_82512_(helper.m_177449_(new BlockPos(8, 2, 8))));
            try {
                // Clears four blocks from the plate position upward, so the landing has headroom
                // whatever the Nether generated there.
                for (int y = 0; y < 4; ++y) target.m_7731_(pos.m_6630_(y), Blocks.f_50016_.m_49966_(), 3);
                target.m_7731_(pos, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 3);
                FormationCorePlateBlockEntity plate = (FormationCorePlateBlockEntity) target.m_7702_(pos);
                // Activates the plate by writing the activation fields into its saved tag and
                // reloading it, with no flag block. Its state becomes active teleport at low tier,
                // radius 1, with 10000 qi.
                CompoundTag state = plate.m_187480_();
                state.m_128379_("activated", true);
                state.m_128356_("currentQi", 10_000L);
                state.m_128359_("activeFormation", "teleport");
                state.m_128359_("activeFlagTier", "low");
                state.m_128405_("activeRadius", 1);
                plate.m_142466_(state);
                helper.m_246336_(TransportRuntime.travel(player, target, plate), "A resident safe cross-dimension destination must accept travel");
                // Arrival must put the player in the target level at the plate position with fall
                // distance reset to zero.
                helper.m_246336_(player.m_284548_() == target && player.m_20183_().equals(pos) && player.f_19789_ == 0f,
                        "Cross-dimension movement arrives at the plate surface");
                // Discovery is read from the directory fetched through the server, which the
                // origin and target levels share.
                helper.m_246336_(TransportSavedData.get(origin.m_7654_()).knows(player.m_20148_(), plate.transportId()),
                        "Arrival records discovery in the shared overworld directory");
                TeldavoCultivationMod.LOGGER.info("FormationTransport PASS crossDimensionArrivalUsesSafePlateAndDiscoversIt");
            } finally {
                // Runs even when a check fails, removing the player, the plate and the ticket, so
                // the next retry starts from a clean state.
                player.m_284548_().m_143261_(player, Entity.RemovalReason.DISCARDED);
                target.m_7471_(pos, false);
                target.m_7726_().m_8438_(ticket, new ChunkPos(pos), 3, ticketId);
            }
        });
    }
}
