package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.CultivationFruitBlockEntity;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlock;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.SpiritVeinCoreTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.event.CultivationFruitGrowthHandler;
import com.teldavo.cultivation.item.CultivationFruitItem;
import com.teldavo.cultivation.network.DivineSenseScanPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the generated sect array, the fruit
 * lifecycle, the divine-sense packet and herbs that do not spread.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class WorldFixM3GameTests {
    // An empty structure, so the array scanners only see blocks the test creates.
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "worldFixM3Batch";

    // The array fixtures own distant, non-overlapping columns, so other
    // generated-array fixtures cannot satisfy or pollute this suite's sect
    // ledger queries.
    private static final int ARRAY_FIXTURE_CENTER_OFFSET_A = 4096;
    private static final int ARRAY_FIXTURE_CENTER_OFFSET_B = 8192;

    private WorldFixM3GameTests() {
    }

    /**
     * Guards the state the player reported: the generator leaves only two
     * immortal slots and two supreme cores where the layout needs cores and
     * flags, so only one flag is found and activation never runs. The repair
     * must fill the leftover slots itself so activation then succeeds.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 100)
    public static void generatedSectArrayRepairsPlaceholdersAndActivatesNamedCore(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos westSlot = corePos.m_122025_(3);
        BlockPos northSlot = corePos.m_122013_(3);
        BlockPos southSlot = corePos.m_122020_(3);
        BlockPos eastSlot = corePos.m_122030_(3);
        // 9x9 bounding box around the core; all four slots are inside it.
        BlockPos buildingOrigin = corePos.m_7918_(-4, 0, -4);

        // Each block stands on a stone support.
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, westSlot, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get().m_49966_());
        placeSupported(level, northSlot, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        // The two supreme placeholders left for the repair.
        placeSupported(level, southSlot, ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get().m_49966_());
        placeSupported(level, eastSlot, ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get().m_49966_());

        SectSavedData data = SectSavedData.get(level);
        // The protection flag's effect radius must equal this value, and the maze flag's radius
        // must be strictly below it.
        int plannedRadius = 72;
        // The sect centre sits 4096 blocks along z from the core, away from the test structure. A
        // and B use different offsets, so the two array tests never share a ledger record.
        BlockPos sectCenter = corePos.m_7918_(0, 0, ARRAY_FIXTURE_CENTER_OFFSET_A);
        // This must run before getOrCreateGeneratedSect. Otherwise a record left by an earlier run
        // at this centre could be returned with its old claims, and the one-flag precondition
        // below would not hold.
        clearArrayFixtureRecords(data, level, corePos);
        // The seeds differ between the two array tests, 80_951_825 here and 80_951_826 in the next
        // one.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 80_951_825L, sectCenter, true, plannedRadius);
        // Claim the two immortal slots, then register the building and the core.
        data.claimArrayReplacement(sect.id, westSlot);
        data.claimArrayReplacement(sect.id, northSlot);
        data.registerBuilding(sect.id, "sect_protection_array", buildingOrigin, 9, 9);
        data.registerCore(sect.id, corePos, plannedRadius);

        // Before the repair both supreme placeholders remain and only one flag
        // is recorded, which starves activation.
        helper.m_246336_(isSupremeSpiritCore(level, southSlot) && isSupremeSpiritCore(level, eastSlot),
                "Fixture must start from the reported symptom: two unconverted supreme placeholders");
        // Only northSlot was claimed as a flag, because westSlot is a core, so exactly one flag is
        // recorded at this point.
        helper.m_246336_(data.arrayFlagPositions(sect.id).size() == 1,
                "The broken state must expose only one flag, which is what starves activation");

        FormationCorePlateBlockEntity core = corePlate(helper, level, corePos);
        helper.m_246336_(!core.isActive(),
                "The generated core plate must start inactive, exactly as the player reported");

        // A single call repairs the array and then configures the core.
        boolean configured = data.configureGeneratedArrayCoreIfReady(level, core);
        helper.m_246336_(configured,
                "Repairing the leftover placeholders must let the very same call configure the core");

        // Every slot converges on the immortal layout.
        helper.m_246336_(isImmortalSpiritCore(level, westSlot) && isImmortalSpiritCore(level, eastSlot),
                "The repaired array must own exactly the two immortal spirit vein cores");
        helper.m_246336_(isImmortalFlag(level, northSlot, FormationType.SECT_PROTECTION),
                "The north slot must remain the immortal sect protection flag");
        helper.m_246336_(isImmortalFlag(level, southSlot, FormationType.MAZE),
                "The leftover placeholder must become the missing immortal maze flag");
        // countSlots checks only the block class and ignores tier. Together with the tier checks
        // above, it rules out a third core or a third flag on the slots.
        helper.m_246336_(countSlots(level, corePos, true) == 2,
                "The finished layout must contain exactly two spirit vein cores, never three");
        helper.m_246336_(countSlots(level, corePos, false) == 2,
                "The finished layout must contain exactly two flags: sect protection plus maze");
        helper.m_246336_(!isSupremeSpiritCore(level, southSlot) && !isSupremeSpiritCore(level, eastSlot),
                "No supreme placeholder may survive the repair");

        // Both flags are recorded for the sect.
        helper.m_246336_(data.arrayFlagPositions(sect.id).size() == SectSavedData.ArrayReplacement.flagCount(),
                "The ledger must record both flags after the repair");

        // Activation really ran, and the plate carries the sect name.
        helper.m_246336_(core.isActive(),
                "A naturally generated protection array must be active on arrival");
        helper.m_246336_(core.getCustomName().equals(sect.name),
                "The generated core plate must display its sect name; got '" + core.getCustomName() + "'");

        // The planned radius reaches the protection flag, and the maze sphere
        // stays inside the dome.
        helper.m_246336_(core.getFlagEffectRadius(northSlot) == plannedRadius,
                "The protection flag must inherit the sect radius planned from the generated buildings");
        helper.m_246336_(core.getFlagEffectRadius(southSlot) < plannedRadius,
                "The maze sphere must stay strictly inside the protection dome");

        succeed(helper, "generatedSectArrayRepairsPlaceholdersAndActivatesNamedCore");
    }

    /**
     * The repair touches only the four declared template slots. A third flag
     * must never be written anywhere, and a supreme core outside the template
     * footprint belongs to nobody and must be left alone.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 100)
    public static void generatedSectArrayRepairNeverExceedsFourSlots(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos buildingOrigin = corePos.m_7918_(-4, 0, -4);

        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        // Every slot starts as a supreme placeholder, so the repair has to choose both the flag
        // slots and the core slots on its own.
        for (BlockPos slot : List.of(corePos.m_122025_(3), corePos.m_122013_(3), corePos.m_122020_(3), corePos.m_122030_(3))) {
            placeSupported(level, slot, ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get().m_49966_());
        }
        // This block lies outside the four template slots and must stay untouched.
        BlockPos intruder = corePos.m_7918_(2, 0, 2);
        placeSupported(level, intruder, ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get().m_49966_());

        SectSavedData data = SectSavedData.get(level);
        BlockPos sectCenter = corePos.m_7918_(0, 0, ARRAY_FIXTURE_CENTER_OFFSET_B);
        clearArrayFixtureRecords(data, level, corePos);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 80_951_826L, sectCenter, true, 72);
        data.registerBuilding(sect.id, "sect_protection_array", buildingOrigin, 9, 9);
        data.registerCore(sect.id, corePos, 72);

        // The first pass must report work done, because all four slots needed converting.
        helper.m_246336_(data.repairGeneratedProtectionArray(level, sect.id),
                "The first repair pass must claim the four template placeholders");
        int flagsAfterFirst = data.arrayFlagPositions(sect.id).size();
        helper.m_246336_(flagsAfterFirst == SectSavedData.ArrayReplacement.flagCount(),
                "The first pass must produce exactly the two required flags; got " + flagsAfterFirst);

        // Saturation: repeating the call must report no further work rather than
        // re-binding or converting anything, so the repair cannot churn every tick.
        helper.m_246336_(!data.repairGeneratedProtectionArray(level, sect.id),
                "A saturated array must report no further work, so the repair cannot churn every tick");
        helper.m_246336_(isSupremeSpiritCore(level, intruder),
                "A block outside the four template slots must be left untouched");

        succeed(helper, "generatedSectArrayRepairNeverExceedsFourSlots");
    }

    /**
     * The cultivation fruit tree selection stays at a discoverable density.
     *
     * <p>Sampling the pure decision directly measures the rate without growing
     * a real forest inside the test structure.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 60)
    public static void cultivationFruitSelectionDensityStaysDiscoverable(GameTestHelper helper) {
        int denominator = 64;
        // The ceiling stops the rate drifting back towards the old 1/512 failure
        // mode; the selection must stay a power of two.
        helper.m_246336_(denominator <= 64 && Integer.bitCount(denominator) == 1,
                "Fruit selection must stay a power of two no rarer than 1/64; got 1/" + denominator);

        long auditSeed = 125528702701L;
        int dimensionHash = 610839776;
        int samples = 0x40000;
        int selected = 0;
        for (int sample = 0; sample < samples; sample++) {
            // Each sample maps to a distinct anchor: x takes the low 9 bits (0 to 511), y is 40
            // plus the next 6 bits (40 to 103), and z is the top 3 bits (0 to 7). 512 * 64 * 8 =
            // 262144 = samples, so no position is counted twice.
            BlockPos anchor = new BlockPos(sample & 0x1FF, 40 + (sample >>> 9 & 0x3F), sample >>> 15);
            if (CultivationFruitGrowthHandler.isSelectedTree(auditSeed, dimensionHash, anchor)) {
                selected++;
            }
        }

        // 262144 / 64 = 4096 expected selections, so the accepted window below is 3796 to 4396.
        int expected = samples / denominator;
        // Demand "about 1/N" with slack rather than an exact count, while still
        // rejecting the old 1/512 rate.
        helper.m_246336_(selected >= expected - 300 && selected <= expected + 300,
                "Fruit anchors should be selected at about 1/" + denominator + " (" + expected + "); got " + selected);
        // 262144 / 512 * 4 = 2048, half of the expected 4096, so this floor still fails if the
        // rate falls back to 1/512.
        helper.m_246336_(selected > samples / 512 * 4,
                "Fruit density must stay well above the old, undiscoverable 1/512 rate; got " + selected);

        succeed(helper, "cultivationFruitSelectionDensityStaysDiscoverable");
    }

    /**
     * A fruit item keeps its accumulated age when hung under a leaf, where it
     * lands beneath the clicked leaf and keeps aging.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 60)
    public static void cultivationFruitRehangsUnderLeavesAndKeepsAging(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos leafPos = helper.m_177449_(new BlockPos(4, 4, 4));
        BlockPos fruitPos = leafPos.m_7495_();

        // Persistent leaves with empty space beneath them.
        level.m_7731_(leafPos, Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true), 3);
        level.m_7731_(fruitPos, Blocks.f_50016_.m_49966_(), 3);

        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(
                        UUID.fromString("00000000-0000-0000-0000-000000004300"), "WorldFixM3Fruit"));
        // Survival mode, so placing consumes an item.
        player.m_150110_().f_35937_ = false;
        ItemStack stack = new ItemStack(ModItems.CULTIVATION_FRUIT.get(), 2);
        CultivationFruitItem.setYears(stack, 777L);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);

        // The player is looking up at the underside of the leaf.
        BlockHitResult hit = new BlockHitResult(
                Vec3.m_82512_(leafPos).m_82520_(0.0D, -0.5D, 0.0D),
                Direction.DOWN, leafPos, false);
        // The item's use method is called directly with a hit on the leaf's underside. The leaf
        // block's own interaction is never involved.
        InteractionResult result = stack.m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));

        helper.m_246336_(result.m_19077_(),
                "Right-clicking the underside of a leaf with a fruit must place it; got " + result);
        helper.m_246336_(level.m_8055_(fruitPos).m_60713_(ModBlocks.CULTIVATION_FRUIT.get()),
                "The fruit block must appear directly under the clicked leaf");
        // The stack starts at 2, so after one placement it still holds a fruit and reads 1.
        helper.m_246336_(stack.m_41613_() == 1,
                "Placing must consume exactly one fruit in survival; got " + stack.m_41613_());

        // The age travelled with the item: the entity carries it forward.
        helper.m_246336_(level.m_7702_(fruitPos) instanceof CultivationFruitBlockEntity,
                "The placed fruit must own its age block entity");
        CultivationFruitBlockEntity fruit = (CultivationFruitBlockEntity)level.m_7702_(fruitPos);
        helper.m_246336_(fruit != null && fruit.getYears() == 777L,
                "A re-hung fruit must keep the exact age it carried as an item");
        // This return protects the dereferences below if the assertion above does not end the
        // test.
        if (fruit == null) {
            return;
        }

        // Aging restarts from the day of re-hanging, so the days spent in the
        // inventory are not charged.
        long today = CultivationFruitBlockEntity.dayFromTime(level.m_46468_());
        // The first observeDay call anchors the fruit on today and must come before the +3 call.
        // Otherwise the three days would be measured from some other anchor.
        helper.m_246336_(fruit.observeDay(today) == 0L,
                "Re-hanging must anchor on today, never back-charge the days spent in the inventory");
        // 777 years plus 3 days at one year per day gives 780.
        helper.m_246336_(fruit.observeDay(today + 3L) == 3L && fruit.getYears() == 780L,
                "A re-hung fruit must keep gaining one year per day; got " + fruit.getYears());
        helper.m_246336_(CultivationFruitItem.tierForYears(fruit.getYears()) == ItemTier.HIGH,
                "780 years must still read as the 101-1000 upper tier");

        succeed(helper, "cultivationFruitRehangsUnderLeavesAndKeepsAging");
    }

    /**
     * The fruit position list survives the wire unchanged, and adding it does
     * not disturb the storage-block list.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 40)
    public static void divineSenseScanPacketCarriesFruitPositions(GameTestHelper helper) {
        // Negative and far coordinates, not just values near the origin.
        List<BlockPos> storage = List.of(new BlockPos(1, 2, 3), new BlockPos(-40, 70, 12));
        // The values include zero, negative and far coordinates, so more than the positive range
        // near the origin is checked.
        List<BlockPos> fruit = List.of(
                new BlockPos(9, 80, -9),
                new BlockPos(0, 64, 0),
                new BlockPos(1024, 100, -2048));

        DivineSenseScanPacket sent = new DivineSenseScanPacket(
                0.5D, 65.5D, -0.5D, 72.0D, 60, 600,
                List.of(11, 22), storage, fruit);

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        DivineSenseScanPacket.encode(sent, buf);
        DivineSenseScanPacket decoded = DivineSenseScanPacket.decode(buf);

        // The codec must consume every byte it wrote, or fields after it would be
        // read as garbage on the client.
        helper.m_246336_(buf.readableBytes() == 0,
                "The scan packet must consume every byte it wrote; " + buf.readableBytes() + " left");

        List<BlockPos> roundTripped = readFruitPositions(decoded);
        helper.m_246336_(roundTripped.equals(fruit),
                "Fruit positions must survive the wire unchanged; got " + roundTripped);
        helper.m_246336_(readStoragePositions(decoded).equals(storage),
                "The existing storage-block list must not be disturbed by the new fruit list");

        succeed(helper, "divineSenseScanPacketCarriesFruitPositions");
    }

    /**
     * Spirit herb does not grow or spread by itself, while world generation
     * can still place it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 60)
    public static void spiritHerbNoLongerSpreadsOverGrass(GameTestHelper helper) {
        // The runtime spread handler must be gone entirely.
        boolean handlerGone = false;
        try {
            // Any class with this exact name on the classpath fails the test, even if it does
            // nothing.
            Class.forName("com.teldavo.cultivation.event.HerbGrowthHandler");
        } catch (ClassNotFoundException expected) {
            handlerGone = true;
        }
        helper.m_246336_(handlerGone,
                "The player-tick herb spread handler must stay deleted; herbs may only be generated");

        // Defence in depth at the block layer itself: the herb must neither
        // random-tick nor offer bonemeal.
        BlockState herb = ModBlocks.HERB.get().m_49966_();
        helper.m_246336_(!herb.m_60823_(),
                "Wild spirit herb must not random-tick, so it can never grow or spread on its own");
        helper.m_246336_(!(ModBlocks.HERB.get() instanceof BonemealableBlock),
                "Wild spirit herb must not be bonemealable either");

        ServerLevel level = helper.m_177100_();
        // World generation must still be able to place herb on grass.
        BlockPos ground = helper.m_177449_(new BlockPos(6, 3, 6));
        // The grass is placed first and the space above is then cleared, so the survival check
        // sees grass directly under air.
        level.m_7731_(ground, Blocks.f_50440_.m_49966_(), 3);
        level.m_7731_(ground.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
        helper.m_246336_(herb.m_60710_(level, ground.m_7494_()),
                "World generation must still be able to place spirit herb on grass");

        // The spirit-field herb farming block keeps its random tick growth.
        helper.m_246336_(ModBlocks.HERB_CROP.get().m_49966_().m_60823_(),
                "Spirit-field herb farming must keep its random tick growth");

        // The herb world-generation features are registered.
        var registry = level.m_9598_();
        ResourceLocation patch = ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "herb_patch");
        // The same herb_patch id is looked up in two different registries, and both entries must
        // exist.
        helper.m_246336_(registry.m_175515_(Registries.f_256988_).m_7804_(patch),
                "The replacement spirit herb world-generation feature must be registered");
        helper.m_246336_(registry.m_175515_(Registries.f_256911_).m_7804_(patch),
                "The spirit herb configured feature must load without datapack errors");

        succeed(helper, "spiritHerbNoLongerSpreadsOverGrass");
    }

    // ---------------------------------------------------------------- helpers

    private static void succeed(GameTestHelper helper, String name) {
        TeldavoCultivationMod.LOGGER.info("[M3-GT] {} passed", name);
        helper.m_177412_();
    }

    private static String sectIdFor(ServerLevel level, BlockPos center) {
        // Only dimension, x and z form the id, so the core's y has no effect on which record is
        // removed.
        return level.m_46472_().m_135782_() + ":" + center.m_123341_() + "," + center.m_123343_();
    }

    /**
     * Removes the generated records at the fixtures' sect centres, so a re-run
     * starts from a fresh ledger.
     */
    private static void clearArrayFixtureRecords(SectSavedData data, ServerLevel level, BlockPos corePos) {
        // The first IllegalStateException ends the whole method, so the second centre is not tried
        // either.
        for (int offset : new int[] { ARRAY_FIXTURE_CENTER_OFFSET_A, ARRAY_FIXTURE_CENTER_OFFSET_B }) {
            try {
                data.removeGeneratedSectRecordForGameTest(
                        sectIdFor(level, corePos.m_7918_(0, 0, offset)));
            } catch (IllegalStateException notAGameTestServer) {
                // Not a game test server: there is nothing to clear.
                return;
            }
        }
    }

    /** Places a test block on a stone support. */
    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        // The stone support goes in before the block itself. Flag 2 sends the change to clients
        // without neighbour updates, so blocks already placed are not disturbed while the fixture
        // is built.
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    /**
     * The instanceof assertion comes before the cast, so a wrong block reports the position and
     * not a bare cast error.
     */
    private static FormationCorePlateBlockEntity corePlate(GameTestHelper helper, ServerLevel level, BlockPos pos) {
        helper.m_246336_(level.m_7702_(pos) instanceof FormationCorePlateBlockEntity,
                "Expected an immortal formation core plate block entity at " + pos);
        return (FormationCorePlateBlockEntity)level.m_7702_(pos);
    }

    private static boolean isSupremeSpiritCore(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60734_() instanceof SpiritVeinCoreBlock core
                && core.tier() == SpiritVeinCoreTier.SUPREME;
    }

    private static boolean isImmortalSpiritCore(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60734_() instanceof SpiritVeinCoreBlock core
                && core.tier() == SpiritVeinCoreTier.IMMORTAL;
    }

    private static boolean isImmortalFlag(ServerLevel level, BlockPos pos, FormationType type) {
        return level.m_8055_(pos).m_60734_() instanceof FormationFlagBlock flag
                && flag.flagTier() == ItemTier.IMMORTAL && flag.formationType() == type;
    }

    private static int countSlots(ServerLevel level, BlockPos corePos, boolean cores) {
        int count = 0;
        for (BlockPos slot : List.of(corePos.m_122025_(3), corePos.m_122013_(3), corePos.m_122020_(3), corePos.m_122030_(3))) {
            BlockState state = level.m_8055_(slot);
            if (cores ? state.m_60734_() instanceof SpiritVeinCoreBlock
                    : state.m_60734_() instanceof FormationFlagBlock) {
                count++;
            }
        }
        return count;
    }

    /** Reads back the fruit list by re-encoding the packet and skipping what precedes it. */
    private static List<BlockPos> readFruitPositions(DivineSenseScanPacket packet) {
        // The decoded packet is encoded again here, so an equal result proves both decode and a
        // second encode keep the list.
        return reencodeAndSkip(packet, true);
    }

    /** Reads back the storage list by re-encoding the packet and skipping what precedes it. */
    private static List<BlockPos> readStoragePositions(DivineSenseScanPacket packet) {
        return reencodeAndSkip(packet, false);
    }

    /**
     * The reads must follow the encoder's field order exactly: four doubles, two varints, a
     * counted list of entity id varints, then the storage list and then the fruit list. If encode
     * changes its layout, this helper must change with it.
     */
    private static List<BlockPos> reencodeAndSkip(DivineSenseScanPacket packet, boolean fruit) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        DivineSenseScanPacket.encode(packet, buf);
        // The four leading doubles.
        buf.readDouble();
        buf.readDouble();
        buf.readDouble();
        buf.readDouble();
        // The two leading varints.
        buf.m_130242_();
        buf.m_130242_();
        // Entity ids do not affect the block lists, so skip them by count.
        int entities = buf.m_130242_();
        for (int i = 0; i < entities; i++) {
            buf.m_130242_();
        }
        List<BlockPos> storage = readPositions(buf);
        List<BlockPos> fruitPositions = readPositions(buf);
        return fruit ? fruitPositions : storage;
    }

    private static List<BlockPos> readPositions(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        List<BlockPos> positions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            positions.add(buf.m_130135_());
        }
        return positions;
    }
}
