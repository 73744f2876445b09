/*
 * Game tests that build small fixtures in an empty template and check five mod behaviours:
 * repairing and activating a generated sect protection array, how often fruit anchors are
 * selected, re-hanging a fruit item under a leaf, the fruit list in the divine-sense scan packet,
 * and spirit herb not spreading on its own. The two array-repair tests share assertArrayRepair. It
 * places the parts around a core plate, registers a generated sect in SectSavedData, and can
 * round-trip that data through NBT before asking it to configure the core. The helpers at the
 * bottom place blocks, classify slots, and read position lists back out of an encoded packet.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.CultivationFruitBlockEntity;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlock;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.SpiritVeinCoreTier;
import com.teldavo.cultivation.cultivation.qi.formation.CoreTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.event.CultivationFruitGrowthHandler;
import com.teldavo.cultivation.item.CultivationFruitItem;
import com.teldavo.cultivation.network.DivineSenseScanPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.worldgen.WorldNaturalTierProcessor;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the repair and activation of generated sect protection arrays,
 * cultivation fruit anchor density, re-hanging a picked fruit under leaves, fruit positions in the
 * divine-sense scan packet, and wild spirit herb not spreading on its own.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class WorldFixM3GameTests {
    /**
     * Every test runs in this one structure template.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * All tests in this class share one batch name.
     */
    private static final String BATCH = "worldFixM3Batch";
    // Offsets of the fixture sect centres from the core plate, one per array fixture.
    private static final int ARRAY_FIXTURE_CENTER_OFFSET_A = 4096;
    /**
     * Each array fixture centres its sect at a different offset from the core plate, so the two
     * array fixtures get distinct sect ids, since sectIdFor builds the id from the centre's x and
     * z.
     */
    private static final int ARRAY_FIXTURE_CENTER_OFFSET_B = 8192;

    /**
     * The class only holds static tests, so it is never instantiated.
     */
    private WorldFixM3GameTests() {
    }

    /**
     * Capped variant: parts pass through the natural-tier processor and the sect data keeps its
     * birth-array decision.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void generatedSectArrayRepairsPlaceholdersAndActivatesNamedCore(GameTestHelper helper) {
        // Passing true makes placeNaturalArrayPart run every part through the worldgen processor,
        // and keeps the birth-array key in the saved snapshot.
        assertArrayRepair(helper, true);
        succeed(helper, "generatedSectArrayRepairsPlaceholdersAndActivatesNamedCore");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void legacySectArrayRepairRetainsSavedImmortalTiers(GameTestHelper helper) {
        // Passing false places the raw immortal and supreme blocks and strips the birth-array key,
        // so the data reloads the way an older save would.
        assertArrayRepair(helper, false);
        succeed(helper, "legacySectArrayRepairRetainsSavedImmortalTiers");
    }

    /**
     * With capped true the parts are processed at placement and the expected tiers are HIGH. With
     * false they are placed raw and the expected tiers are IMMORTAL. Either way the fixture starts
     * with one flag and two spirit-core placeholders, and the repair must end with exactly two
     * cores and two flags.
     */
    private static void assertArrayRepair(GameTestHelper helper, boolean capped) {
        ServerLevel level = helper.m_177100_();
        // The four slots sit three blocks from the core along each horizontal direction, and the
        // building origin is four blocks back on x and z, so the registered 9 by 9 footprint
        // covers core and slots.
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos westSlot = corePos.m_122025_(3);
        BlockPos northSlot = corePos.m_122013_(3);
        BlockPos southSlot = corePos.m_122020_(3);
        BlockPos eastSlot = corePos.m_122030_(3);
        BlockPos buildingOrigin = corePos.m_7918_(-4, 0, -4);

        // The core, one spirit core and one flag are the parts already converted. The two supreme
        // cores are the leftover placeholders the repair has to deal with.
        placeNaturalArrayPart(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), capped);
        placeNaturalArrayPart(level, westSlot, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get().m_49966_(), capped);
        placeNaturalArrayPart(level, northSlot, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_(), capped);
        placeNaturalArrayPart(level, southSlot, ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get().m_49966_(), capped);
        placeNaturalArrayPart(level, eastSlot, ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get().m_49966_(), capped);
        SectSavedData data = SectSavedData.get(level);
        // The same radius is passed to sect creation and to registerCore, and later it is expected
        // back as the protection flag's radius.
        int plannedRadius = 72;
        BlockPos sectCenter = corePos.m_7918_(0, 0, ARRAY_FIXTURE_CENTER_OFFSET_A);
        // Drop sect records left at the fixture centres by earlier runs.
        clearArrayFixtureRecords(data, level, corePos);
        // The two claims below tie the west core and north flag to this sect, and registerBuilding
        // plus registerCore give the sect its array footprint and core position.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(
                level, 80951825L, sectCenter, true, plannedRadius);
        data.claimArrayReplacement(sect.id, westSlot);
        data.claimArrayReplacement(sect.id, northSlot);
        data.registerBuilding(sect.id, "sect_protection_array", buildingOrigin, 9, 9);
        data.registerCore(sect.id, corePos, plannedRadius);

        // Saving into a fresh tag and loading it back makes the later checks run against data
        // restored from NBT rather than the live instance.
        CompoundTag snapshot = data.m_7176_(new CompoundTag());
        // Type id 10 selects the compound entries of the "sects" list, one per sect record.
        ListTag rows = snapshot.m_128437_("sects", 10);
        for (int i = 0; i < rows.size(); i++) {
            // Legacy saves carry the two claims but no birth-array decision; removing it makes the
            // reloaded snapshot look like an old world.
            if (!capped) rows.m_128728_(i).m_128473_("birthArrayHigh277");
        }
        // From here on every data call goes to the reloaded instance, not to the one the level
        // returned.
        data = SectSavedData.load(snapshot);

        // Checks the starting state before any repair. Capped placeholders must already be HIGH
        // cores with the natural-placeholder marker, and uncapped ones must still be raw supreme
        // cores.
        helper.m_246336_(capped
                        ? isSpiritCore(level, southSlot, SpiritVeinCoreTier.HIGH)
                        && isSpiritCore(level, eastSlot, SpiritVeinCoreTier.HIGH)
                        && SectSavedData.markedNaturalPlaceholder(level, southSlot)
                        && SectSavedData.markedNaturalPlaceholder(level, eastSlot)
                        : isSupremeSpiritCore(level, southSlot) && isSupremeSpiritCore(level, eastSlot),
                "Fixture must start from the reported symptom: two unconverted supreme placeholders");
        // Only the north flag is claimed at this point, so the ledger lists a single flag.
        helper.m_246336_(data.arrayFlagPositions(sect.id).size() == 1,
                "The broken state must expose only one flag, which is what starves activation");

        // Also asserts that a core plate block entity is at the position before casting.
        FormationCorePlateBlockEntity core = corePlate(helper, level, corePos);
        helper.m_246336_(!core.isActive(),
                "The generated core plate must start inactive, exactly as the player reported");
        // A single call has to both repair the leftovers and configure the core, and it must
        // return true.
        boolean configured = data.configureGeneratedArrayCoreIfReady(level, core);
        helper.m_246336_(configured,
                "Repairing the leftover placeholders must let the very same call configure the core");

        // The west core keeps its slot and the east placeholder becomes the second core, both at
        // the tier for the variant.
        helper.m_246336_(isSpiritCore(level, westSlot,
                        capped ? SpiritVeinCoreTier.HIGH : SpiritVeinCoreTier.IMMORTAL)
                && isSpiritCore(level, eastSlot,
                        capped ? SpiritVeinCoreTier.HIGH : SpiritVeinCoreTier.IMMORTAL),
                "The repaired array must own exactly two cores at the birth-policy tier");
        helper.m_246336_(isFlag(level, northSlot, FormationType.SECT_PROTECTION,
                        capped ? ItemTier.HIGH : ItemTier.IMMORTAL),
                "The north slot must remain the birth-policy sect protection flag");
        helper.m_246336_(isFlag(level, southSlot, FormationType.MAZE,
                        capped ? ItemTier.HIGH : ItemTier.IMMORTAL),
                "The leftover placeholder must become the missing maze flag at the birth-policy tier");
        // countSlots only looks at the four axis slots, so two cores plus two flags accounts for
        // every slot.
        helper.m_246336_(countSlots(level, corePos, true) == 2,
                "The finished layout must contain exactly two spirit vein cores, never three");
        helper.m_246336_(countSlots(level, corePos, false) == 2,
                "The finished layout must contain exactly two flags: sect protection plus maze");
        helper.m_246336_(!isSupremeSpiritCore(level, southSlot) && !isSupremeSpiritCore(level, eastSlot),
                "No supreme placeholder may survive the repair");
        // The ledger's flag count must now equal the number of flags an array replacement needs.
        helper.m_246336_(data.arrayFlagPositions(sect.id).size() == SectSavedData.ArrayReplacement.flagCount(),
                "The ledger must record both flags after the repair");

        helper.m_246336_(core.isActive(),
                "A naturally generated protection array must be active on arrival");
        // The core's display name must match the generated sect's name.
        helper.m_246336_(core.getCustomName().equals(sect.name),
                "The generated core plate must display its sect name; got '" + core.getCustomName() + "'");
        // Worked example: the protection flag must report 72, the radius given at sect creation,
        // while the maze flag must report less than 72.
        helper.m_246336_(core.getFlagEffectRadius(northSlot) == plannedRadius,
                "The protection flag must inherit the sect radius planned from the generated buildings");
        helper.m_246336_(core.getFlagEffectRadius(southSlot) < plannedRadius,
                "The maze sphere must stay strictly inside the protection dome");
        // Only capped parts carry the processor's ForgeData, so only they are checked for immortal
        // capacity and supply despite their HIGH blocks.
        if (capped) {
            // The east slot holds one of the repaired cores, so its block entity is cast to read
            // qi capacity and supply.
            SpiritVeinCoreBlockEntity supply = (SpiritVeinCoreBlockEntity) level.m_7702_(eastSlot);
            helper.m_246336_(core.getMaxQi() == CoreTier.IMMORTAL.maxQi()
                            && supply.getMaxQi() == SpiritVeinCoreTier.IMMORTAL.maxQi()
                            && supply.getSupplyPerSecond() == SpiritVeinCoreTier.IMMORTAL.supplyPerSecond(),
                    "HIGH portable blocks retain the authored natural site's capacity and supply at these coordinates");
        }
    }

    /**
     * Places supreme cores in all four slots plus one more off-axis, then runs the repair directly
     * twice to show it claims only template slots and stops once saturated.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void generatedSectArrayRepairNeverExceedsFourSlots(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos buildingOrigin = corePos.m_7918_(-4, 0, -4);
        // No processor is used here; every part is a raw supreme core on a stone base.
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        for (BlockPos slot : List.of(corePos.m_122025_(3),
                corePos.m_122013_(3),
                corePos.m_122020_(3),
                corePos.m_122030_(3))) {
            placeSupported(level, slot, ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get().m_49966_());
        }
        // The diagonal offset (2, 0, 2) is on none of the four axis slots, so any repair limited
        // to template slots must leave it alone.
        BlockPos intruder = corePos.m_7918_(2, 0, 2);
        placeSupported(level, intruder, ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get().m_49966_());

        SectSavedData data = SectSavedData.get(level);
        BlockPos sectCenter = corePos.m_7918_(0, 0, ARRAY_FIXTURE_CENTER_OFFSET_B);
        // Clears both fixture centres first, so an earlier run's record at this centre cannot be
        // reused by getOrCreateGeneratedSect.
        clearArrayFixtureRecords(data, level, corePos);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(
                level, 80951826L, sectCenter, true, 72);
        data.registerBuilding(sect.id, "sect_protection_array", buildingOrigin, 9, 9);
        data.registerCore(sect.id, corePos, 72);

        // The first call must return true, meaning it changed something.
        helper.m_246336_(data.repairGeneratedProtectionArray(level, sect.id),
                "The first repair pass must claim the four template placeholders");
        int flagsAfterFirst = data.arrayFlagPositions(sect.id).size();
        helper.m_246336_(flagsAfterFirst == SectSavedData.ArrayReplacement.flagCount(),
                "The first pass must produce exactly the two required flags; got " + flagsAfterFirst);
        // The second call must return false, since nothing is left to repair.
        helper.m_246336_(!data.repairGeneratedProtectionArray(level, sect.id),
                "A saturated array must report no further work, so the repair cannot churn every tick");
        helper.m_246336_(isSupremeSpiritCore(level, intruder),
                "A block outside the four template slots must be left untouched");

        succeed(helper, "generatedSectArrayRepairNeverExceedsFourSlots");
    }

    // --- 仙果锚点密度: 不低于 1/64 ----------

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 60)
    public static void cultivationFruitSelectionDensityStaysDiscoverable(GameTestHelper helper) {
        // Checks that the denominator is a power of two no rarer than 1/64, then samples the real
        // selection function and compares the hit count with samples / denominator.
        int denominator = 64;
        // For 64, bitCount is 1 and 64 <= 64 holds, so this passes. A value such as 48 or 128
        // would fail.
        helper.m_246336_(denominator <= 64 && Integer.bitCount(denominator) == 1,
                "Fruit selection must stay a power of two no rarer than 1/64; got 1/" + denominator);

        // 在互不重叠的锚点上抽样，期望命中数为 samples/denominator，容差 ±300。
        long auditSeed = 125528702701L;
        int dimensionHash = 610839776;
        // 1 << 18 = 262144 samples.
        int samples = 1 << 18;
        int selected = 0;
        for (int sample = 0; sample < samples; sample++) {
            // Low 9 bits give x in 0..511, the next 6 bits give y in 40..103, and the top bits
            // give z in 0..7. Since 512 * 64 * 8 = 262144, each sample maps to a distinct anchor.
            BlockPos anchor = new BlockPos(sample & 0x1FF, 40 + ((sample >>> 9) & 0x3F), sample >>> 15);
            if (CultivationFruitGrowthHandler.isSelectedTree(auditSeed, dimensionHash, anchor)) {
                selected++;
            }
        }
        // Worked example: 262144 / 64 = 4096, so the count must lie between 3796 and 4396.
        int expected = samples / denominator;
        helper.m_246336_(selected >= expected - 300 && selected <= expected + 300,
                "Fruit anchors should be selected at about 1/" + denominator + " (" + expected
                        + "); got " + selected);
        // 命中数至少须是旧的 1/512 密度的 4 倍。
        helper.m_246336_(selected > (samples / 512) * 4,
                "Fruit density must stay well above the old, undiscoverable 1/512 rate; got " + selected);

        succeed(helper, "cultivationFruitSelectionDensityStaysDiscoverable");
    }

    // --- 仙果重挂: 保留年份并继续增长 ------------------------

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 60)
    public static void cultivationFruitRehangsUnderLeavesAndKeepsAging(GameTestHelper helper) {
        // Puts a leaves block at one position and resets the position below it, then uses a
        // two-fruit stack on the leaf's underside. Afterwards it checks placement, consumption,
        // the stored age and how the fruit ages after placement.
        ServerLevel level = helper.m_177100_();
        BlockPos leafPos = helper.m_177449_(new BlockPos(4, 4, 4));
        BlockPos fruitPos = leafPos.m_7495_();
        // The boolean leaves property is set true on the leaf state, and the block below is set so
        // the fruit has a target spot.
        level.m_7731_(leafPos, Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true), 3);
        level.m_7731_(fruitPos, Blocks.f_50016_.m_49966_(), 3);

        // 生存模式的假玩家手持两颗 777 年的仙果。
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000004300"), "WorldFixM3Fruit"));
        // Turning off this ability flag makes the fake player act as a survival player, which the
        // one-item consumption check depends on.
        player.m_150110_().f_35937_ = false;
        ItemStack stack = new ItemStack(ModItems.CULTIVATION_FRUIT.get(), 2);
        // Every fruit in the stack carries 777 years, which the placed block must inherit.
        CultivationFruitItem.setYears(stack, 777L);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        // 点击树叶的下表面，即把果重新挂回叶子下面的手势。
        BlockHitResult hit = new BlockHitResult(
                Vec3.m_82512_(leafPos).m_82520_(0, -0.5, 0),
                Direction.DOWN, leafPos, false);
        // Calls the item's use-on-block handler directly with the constructed context, so no real
        // click is simulated.
        InteractionResult result = stack.m_41720_().m_6225_(new UseOnContext(
                player, InteractionHand.MAIN_HAND, hit));
        helper.m_246336_(result.m_19077_(), "Right-clicking the underside of a leaf with a fruit must place it; got " + result);
        helper.m_246336_(level.m_8055_(fruitPos).m_60713_(ModBlocks.CULTIVATION_FRUIT.get()),
                "The fruit block must appear directly under the clicked leaf");
        // Starting from 2, exactly one fruit must be consumed, leaving a count of 1.
        helper.m_246336_(stack.m_41613_() == 1, "Placing must consume exactly one fruit in survival; got " + stack.m_41613_());

        helper.m_246336_(level.m_7702_(fruitPos) instanceof CultivationFruitBlockEntity,
                "The placed fruit must own its age block entity");
        CultivationFruitBlockEntity fruit = (CultivationFruitBlockEntity) level.m_7702_(fruitPos);
        helper.m_246336_(fruit != null && fruit.getYears() == 777L,
                "A re-hung fruit must keep the exact age it carried as an item");
        // Guards the dereferences below when no block entity was found.
        if (fruit == null) {
            return; // 上面的断言已记录失败。
        }

        // 重挂以今天为起点，不追算在物品栏里度过的天数。
        long today = CultivationFruitBlockEntity.dayFromTime(level.m_46468_());
        // The first observation on the placement day must report zero elapsed days.
        helper.m_246336_(fruit.observeDay(today) == 0L,
                "Re-hanging must anchor on today, never back-charge the days spent in the inventory");
        // Worked example: three days later observeDay must report 3 and the age must reach 777 + 3
        // = 780.
        helper.m_246336_(fruit.observeDay(today + 3L) == 3L && fruit.getYears() == 780L,
                "A re-hung fruit must keep gaining one year per day; got " + fruit.getYears());
        helper.m_246336_(CultivationFruitItem.tierForYears(fruit.getYears()) == ItemTier.HIGH,
                "780 years must still read as the 101-1000 upper tier");

        succeed(helper, "cultivationFruitRehangsUnderLeavesAndKeepsAging");
    }

    // --- 神识扫描包: 携带仙果坐标 --------------------------------

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void divineSenseScanPacketCarriesFruitPositions(GameTestHelper helper) {
        // The positions include negative and four-digit coordinates, so the round trip covers
        // signed and large values.
        List<BlockPos> storage = List.of(new BlockPos(1, 2, 3), new BlockPos(-40, 70, 12));
        List<BlockPos> fruit = List.of(new BlockPos(9, 80, -9), new BlockPos(0, 64, 0), new BlockPos(1024, 100, -2048));

        // Two storage positions and three fruit positions are passed as the last two lists, after
        // the six numeric fields and an int list of 11 and 22.
        DivineSenseScanPacket sent = new DivineSenseScanPacket(0.5, 65.5, -0.5, 72, 60, 600,
                List.of(11, 22), storage, fruit);

        // 往返: 编码后解码，仓储与仙果坐标列表都必须逐个复原。
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        DivineSenseScanPacket.encode(sent, buf);
        DivineSenseScanPacket decoded = DivineSenseScanPacket.decode(buf);

        // Zero bytes left means decode read exactly what encode wrote.
        helper.m_246336_(buf.readableBytes() == 0,
                "The scan packet must consume every byte it wrote; " + buf.readableBytes() + " left");

        // The helpers re-encode the decoded packet, so this compares what decode reconstructed,
        // not what was sent.
        List<BlockPos> roundTripped = readFruitPositions(decoded);
        helper.m_246336_(roundTripped.equals(fruit),
                "Fruit positions must survive the wire unchanged; got " + roundTripped);
        // The storage list is encoded right before the fruit list, so it must also come back
        // unchanged.
        helper.m_246336_(readStoragePositions(decoded).equals(storage),
                "The existing storage-block list must not be disturbed by the new fruit list");
        succeed(helper, "divineSenseScanPacketCarriesFruitPositions");
    }

    // --- 野生灵草: 不自行生长或扩散 ----------------------

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 60)
    public static void spiritHerbNoLongerSpreadsOverGrass(GameTestHelper helper) {
        // HerbGrowthHandler 仍存在时不会抛出异常。
        boolean handlerGone = false;
        // The check passes only when loading that class by name fails with ClassNotFoundException.
        try {
            Class.forName("com.teldavo.cultivation.event.HerbGrowthHandler");
        } catch (ClassNotFoundException expected) {
            handlerGone = true;
        }
        helper.m_246336_(handlerGone,
                "The player-tick herb spread handler must stay deleted; herbs may only be generated");

        // 野生灵草不得接受随机刻。
        BlockState herb = ModBlocks.HERB.get().m_49966_();
        // The default herb state must not random-tick, and the herb block must not be
        // bonemealable.
        helper.m_246336_(!herb.m_60823_(),
                "Wild spirit herb must not random-tick, so it can never grow or spread on its own");
        // 也不能被骨粉催熟。
        helper.m_246336_(!(ModBlocks.HERB.get() instanceof BonemealableBlock),
                "Wild spirit herb must not be bonemealable either");

        // 世界生成仍须能把灵草放在草方块上。
        ServerLevel level = helper.m_177100_();
        BlockPos ground = helper.m_177449_(new BlockPos(6, 3, 6));
        // A grass block is placed with the space above reset, then canSurvive is asked for the
        // herb at that spot.
        level.m_7731_(ground, Blocks.f_50440_.m_49966_(), 3);
        level.m_7731_(ground.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
        helper.m_246336_(herb.m_60710_(level, ground.m_7494_()),
                "World generation must still be able to place spirit herb on grass");

        // 灵田种植的灵草须保留随机刻生长。
        helper.m_246336_(ModBlocks.HERB_CROP.get().m_49966_().m_60823_(),
                "Spirit-field herb farming must keep its random tick growth");

        // 生成特性与配置特性都须已注册。
        ResourceLocation patch = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "herb_patch");
        // The same herb_patch id must exist in two registries from the level's registry access,
        // one for each message.
        helper.m_246336_(level.m_9598_().m_175515_(Registries.f_256988_).m_7804_(patch),
                "The replacement spirit herb world-generation feature must be registered");
        helper.m_246336_(level.m_9598_().m_175515_(Registries.f_256911_).m_7804_(patch),
                "The spirit herb configured feature must load without datapack errors");
        succeed(helper, "spiritHerbNoLongerSpreadsOverGrass");
    }

    /**
     * Logs the passing test's name and then marks the test as passed.
     */
    private static void succeed(GameTestHelper helper, String name) {
        TeldavoCultivationMod.LOGGER.info("[M3-GT] {} passed", name);
        helper.m_177412_();
    }

    /**
     * Builds the id from the dimension's resource location and the centre's x and z only. Worked
     * example: a centre at x 8, z 4104 gives "<dimension>:8,4104".
     */
    private static String sectIdFor(ServerLevel level, BlockPos center) {
        return level.m_46472_().m_135782_() + ":" + center.m_123341_() + "," + center.m_123343_();
    }

    /**
     * Removes the records at both fixture centres, so each array test starts without records from
     * either test. The first refusal ends the loop and leaves any later record in place.
     */
    private static void clearArrayFixtureRecords(
            SectSavedData data, ServerLevel level, BlockPos corePos) {
        for (int offset : new int[]{ARRAY_FIXTURE_CENTER_OFFSET_A, ARRAY_FIXTURE_CENTER_OFFSET_B}) {
            try {
                data.removeGeneratedSectRecordForGameTest(
                        sectIdFor(level, corePos.m_7918_(0, 0, offset)));
            } catch (IllegalStateException notAGameTestServer) {
                // Removal is refused outside a game-test server; stop clearing.
                return;
            }
        }
    }

    /**
     * Puts a base block directly below and then the state itself. Flag 2 sends the changes to
     * clients without neighbour updates.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    /**
     * Asserts the block entity type before casting, so the failure message names the position.
     */
    private static FormationCorePlateBlockEntity corePlate(
            GameTestHelper helper, ServerLevel level, BlockPos pos) {
        helper.m_246336_(level.m_7702_(pos) instanceof FormationCorePlateBlockEntity,
                "Expected an immortal formation core plate block entity at " + pos);
        return (FormationCorePlateBlockEntity) level.m_7702_(pos);
    }

    /**
     * True only for a spirit vein core block whose tier is SUPREME.
     */
    private static boolean isSupremeSpiritCore(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60734_() instanceof SpiritVeinCoreBlock core
                && core.tier() == SpiritVeinCoreTier.SUPREME;
    }

    /**
     * Uncapped parts are placed as given. Capped parts are first passed through the natural-tier
     * processor, as structure placement would.
     */
    private static void placeNaturalArrayPart(
            ServerLevel level, BlockPos pos, BlockState original, boolean capped) {
        if (!capped) {
            placeSupported(level, pos, original);
            return;
        }
        // Run the part through the natural-tier worldgen processor, place the result and copy the
        // processor's ForgeData onto the placed block entity.
        StructureTemplate.StructureBlockInfo raw =
                new StructureTemplate.StructureBlockInfo(pos, original, null);
        // Both offset and pivot are the zero position, and the same raw info is passed as both the
        // original and the current input.
        StructureTemplate.StructureBlockInfo placed = WorldNaturalTierProcessor.INSTANCE
                .m_7382_(level, BlockPos.f_121853_, BlockPos.f_121853_, raw, raw,
                        new StructurePlaceSettings());
        // Places the block state the processor returned, which can differ from the original.
        placeSupported(level, pos, placed.f_74676_());
        // The ForgeData compound from the processor's NBT is merged into the block entity's
        // persistent data. It is skipped when the result has no NBT or the placed block has no
        // block entity.
        if (placed.f_74677_() != null && level.m_7702_(pos) != null) {
            level.m_7702_(pos).getPersistentData().m_128391_(placed
                    .f_74677_().m_128469_("ForgeData"));
        }
    }

    /**
     * True only when the block is a spirit vein core of exactly the given tier.
     */
    private static boolean isSpiritCore(ServerLevel level, BlockPos pos, SpiritVeinCoreTier tier) {
        return level.m_8055_(pos).m_60734_() instanceof SpiritVeinCoreBlock core
                && core.tier() == tier;
    }

    /**
     * Both the flag tier and the formation type must match.
     */
    private static boolean isFlag(ServerLevel level, BlockPos pos, FormationType type, ItemTier tier) {
        return level.m_8055_(pos).m_60734_() instanceof FormationFlagBlock flag
                && flag.flagTier() == tier && flag.formationType() == type;
    }

    /**
     * Counts spirit vein cores (cores true) or formation flags (cores false) on the four axis
     * slots only, so the result is between 0 and 4.
     */
    private static int countSlots(ServerLevel level, BlockPos corePos, boolean cores) {
        int count = 0;
        for (BlockPos slot : List.of(corePos.m_122025_(3), corePos.m_122013_(3),
                corePos.m_122020_(3), corePos.m_122030_(3))) {
            BlockState state = level.m_8055_(slot);
            if (cores ? state.m_60734_() instanceof SpiritVeinCoreBlock
                    : state.m_60734_() instanceof FormationFlagBlock) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reads the fruit list from a fresh encoding of the packet.
     */
    private static List<BlockPos> readFruitPositions(DivineSenseScanPacket packet) {
        return reencodeAndSkip(packet, true);
    }

    /**
     * Reads the storage list from a fresh encoding of the packet.
     */
    private static List<BlockPos> readStoragePositions(DivineSenseScanPacket packet) {
        return reencodeAndSkip(packet, false);
    }

    /**
     * 把包重新编码到独立缓冲，跳过前面的字段后读回仓储与仙果两份坐标表。
     */
    private static List<BlockPos> reencodeAndSkip(DivineSenseScanPacket packet, boolean fruit) {
        // Reads in the order encode writes. The skips must match that layout exactly, or the two
        // position lists are read from the wrong offsets.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        DivineSenseScanPacket.encode(packet, buf);
        // Skips four doubles, then two var-ints.
        buf.readDouble();
        buf.readDouble();
        buf.readDouble();
        buf.readDouble();
        buf.m_130242_();
        buf.m_130242_();
        // Skips a count-prefixed list of var-ints. For the packet under test that is a count of 2
        // followed by two values.
        int entities = buf.m_130242_();
        for (int i = 0; i < entities; i++) {
            buf.m_130242_();
        }
        // Both lists are read either way because the fruit list sits right after the storage list.
        List<BlockPos> storage = readPositions(buf);
        List<BlockPos> fruitPositions = readPositions(buf);
        return fruit ? fruitPositions : storage;
    }

    /**
     * Reads a var-int count followed by that many block positions. A count of zero gives an empty
     * list.
     */
    private static List<BlockPos> readPositions(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        List<BlockPos> positions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            positions.add(buf.m_130135_());
        }
        return positions;
    }
}
