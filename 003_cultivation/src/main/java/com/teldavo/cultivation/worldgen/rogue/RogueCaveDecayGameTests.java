/*
 * Game tests for the ruin (decay) planning of the six rogue cave templates, run in one batch
 * against an empty test structure. Each test loads a template through load, which builds a
 * RogueCavePlan at a fixed origin and a DecayPlan from that template's RuinProfile. The tests then
 * check properties over the plan's entries. These cover: determinism and order independence, no
 * new unsupported blocks, untouched containers and shell, intact door and bed pairs, no
 * falling-block conversions, no holes through the cave 6 shell, and at least one surviving
 * lantern. Rotations and seeds are fixed per test, so a failure reproduces exactly.
 */
package com.teldavo.cultivation.worldgen.rogue;

import com.teldavo.cultivation.block.HerbCropBlock;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 洞府破损计划的端到端测试：对六个模板在不同旋转与种子下检查破损结果。
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RogueCaveDecayGameTests {
    /**
     * Every test names this same structure as its game-test template; the caves themselves are
     * only planned in memory, never placed into the test area.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "rogueCaveBatch";

    /**
     * Iterated by most tests so each decay property is checked against all six packaged templates.
     */
    private static final String[] TEMPLATE_NAMES = {
            "rogue_cultivator_cave_1", "rogue_cultivator_cave_2", "rogue_cultivator_cave_3",
            "rogue_cultivator_cave_4", "rogue_cultivator_cave_5", "rogue_cultivator_cave_6"
    };

    private RogueCaveDecayGameTests() {
    }

    /**
     * Bundles one loaded template's id, block entries, plan, decay plan and seed so tests can
     * re-plan with changed inputs.
     */
    private static final class Loaded {
        final ResourceLocation id;
        final List<RogueCaveTemplateBlocks.Entry> entries;
        final RogueCavePlan plan;
        final RogueCaveDecay.DecayPlan decay;
        final long seed;

        Loaded(ResourceLocation id, List<RogueCaveTemplateBlocks.Entry> entries, RogueCavePlan plan,
               RogueCaveDecay.DecayPlan decay, long seed) {
            this.id = id;
            this.entries = entries;
            this.plan = plan;
            this.decay = decay;
            this.seed = seed;
        }
    }

    /**
     * Asserts the template is packaged before orElseThrow, so a missing file fails with the
     * template name instead of a bare exception.
     */
    private static Loaded load(GameTestHelper helper, String name, Rotation rotation, long seed) {
        ResourceLocation id = new ResourceLocation("teldavo_cultivation", "rogue_cave/" + name);
        Optional<StructureTemplate> template = helper.m_177100_().m_215082_().m_230407_(id);
        helper.m_246336_(template.isPresent(), "Template must be packaged: " + name);
        StructureTemplate loaded = template.orElseThrow();
        // The pivot is half the template's x and z extent from m_163801_, at y 0.
        StructurePlaceSettings settings = RogueCavePiece.makeSettings(rotation, new BlockPos(
                loaded.m_163801_().m_123341_() / 2, 0, loaded.m_163801_().m_123343_() / 2));
        // A fixed origin keeps every plan position reproducible across runs.
        BlockPos origin = new BlockPos(200, 70, -300);
        RogueCavePlan plan = RogueCavePlan.of(id, rotation, seed, true, origin, loaded, settings);
        RogueCaveDecay.DecayPlan decay =
                RogueCaveDecay.plan(plan.templateBlocks(), rotation, seed, RogueCaveDecay.RuinProfile.forTemplate(id));
        // entries is the plan's own templateBlocks list, so tests compare decay output against
        // exactly the blocks the plan recorded.
        return new Loaded(id, plan.templateBlocks(), plan, decay, seed);
    }

    /**
     * Checks that a ruin plan does real work and depends only on the entry set and seed. The entry
     * order must not matter, a new seed must change the result, and the three output sets must not
     * overlap.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 400)
    public static void ruinPlanIsOrderIndependentAndDeterministic(GameTestHelper helper) {
        Loaded base = load(helper, "rogue_cultivator_cave_3", Rotation.CLOCKWISE_90, 912559L);
        helper.m_246336_(!base.decay.removed().isEmpty() && !base.decay.converted().isEmpty(),
                "A ruined plan must actually remove and convert something: removed="
                        + base.decay.removed().size() + " converted=" + base.decay.converted().size());

        List<RogueCaveTemplateBlocks.Entry> shuffled = new ArrayList<>(base.entries);
        // The fixed Random(7) makes the shuffle, and so any failure, reproducible.
        Collections.shuffle(shuffled, new Random(7L));
        RogueCaveDecay.DecayPlan again = RogueCaveDecay.plan(shuffled, Rotation.CLOCKWISE_90,
                base.seed, RogueCaveDecay.RuinProfile.forTemplate(base.id));
        helper.m_246336_(again.removed().equals(base.decay.removed())
                        && again.converted().equals(base.decay.converted())
                        && again.decorations().equals(base.decay.decorations()),
                "Shuffling the entry order must not change the plan (per-chunk replay order is arbitrary)");

        // Only the seed differs by one, so any change in removed comes from seeding alone.
        RogueCaveDecay.DecayPlan other = RogueCaveDecay.plan(base.entries, Rotation.CLOCKWISE_90,
                base.seed + 1L, RogueCaveDecay.RuinProfile.forTemplate(base.id));
        helper.m_246336_(!other.removed().equals(base.decay.removed()),
                "A different piece seed must yield a different ruin");

        // Disjointness is checked from each removed position against the converted and decoration
        // keys.
        for (BlockPos pos : base.decay.removed()) {
            helper.m_246336_(!base.decay.converted().containsKey(pos) && !base.decay.decorations().containsKey(pos),
                    "removed/converted/decorations must be disjoint at " + pos);
        }
        helper.m_177412_();
    }

    /**
     * For every template, checks that removal neither strands a solid block that was still
     * connected nor takes away the support a surviving solid block needs.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 400)
    public static void ruinLeavesNoNewFloatingBlocks(GameTestHelper helper) {
        for (String name : TEMPLATE_NAMES) {
            Loaded loaded = load(helper, name, Rotation.NONE, 987303L);
            // Positions are stored as long keys so orphans can be computed over primitive sets;
            // m_122022_ turns them back into BlockPos for messages.
            Long2ObjectOpenHashMap<BlockState> grid = new Long2ObjectOpenHashMap<>();
            LongOpenHashSet solids = new LongOpenHashSet();
            // The lowest recorded y is handed to orphans as the floor level for every template.
            int minY = Integer.MAX_VALUE;
            for (RogueCaveTemplateBlocks.Entry entry : loaded.entries) {
                grid.put(entry.pos().m_121878_(), entry.state());
                minY = Math.min(minY, entry.pos().m_123342_());
                if (RogueCaveDecay.isSolid(entry.state())) {
                    solids.add(entry.pos().m_121878_());
                }
            }
            LongOpenHashSet removed = new LongOpenHashSet();
            for (BlockPos pos : loaded.decay.removed()) {
                removed.add(pos.m_121878_());
            }
            // Orphans already present with nothing removed are tolerated; only orphans that appear
            // after removal fail the test.
            LongOpenHashSet before = RogueCaveDecay.orphans(grid, solids, new LongOpenHashSet(), minY);
            LongOpenHashSet after = RogueCaveDecay.orphans(grid, solids, removed, minY);
            for (long orphan : after) {
                helper.m_246336_(before.contains(orphan),
                        name + ": decay created a new floating block at " + BlockPos.m_122022_(orphan));
            }
            // A candidate support counts only if it is recorded in the grid, is not an m_60795_
            // state and was not removed.
            Predicate<BlockPos> solidSurvives = candidate -> {
                BlockState support = grid.get(candidate.m_121878_());
                return support != null && !support.m_60795_() && !removed.contains(candidate.m_121878_());
            };
            for (RogueCaveTemplateBlocks.Entry entry : loaded.entries) {
                if (RogueCaveDecay.isSolid(entry.state()) && !removed.contains(entry.pos().m_121878_())) {
                    helper.m_246336_(RogueCaveDecay.supportSurvives(entry.state(), entry.pos(), solidSurvives),
                            name + ": surviving " + entry.state().m_60734_() + " at " + entry.pos() + " lost its support");
                }
            }
        }
        helper.m_177412_();
    }

    /**
     * For each template at 180°, checks the rules below. Containers and natural shell blocks are
     * neither removed nor converted. Protected blocks may be removed only if they are formation
     * flags or herb crops. Plates stay untouched, vein cores and cushions stay in place, and every
     * flag is removed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 400)
    public static void ruinPreservesContainersProtectedBlocksAndNaturalShell(GameTestHelper helper) {
        for (String name : TEMPLATE_NAMES) {
            Loaded loaded = load(helper, name, Rotation.CLOCKWISE_180, 23294L);
            Set<BlockPos> containers = new HashSet<>(loaded.plan.containers());
            // A template without containers would make the container check pass vacuously, so the
            // test requires at least one.
            helper.m_246336_(!containers.isEmpty(), name + " must have containers");

            for (RogueCaveTemplateBlocks.Entry entry : loaded.entries) {
                BlockState state = entry.state();
                BlockPos pos = entry.pos();
                boolean removed = loaded.decay.removed().contains(pos);
                boolean converted = loaded.decay.converted().containsKey(pos);
                if (containers.contains(pos)) {
                    helper.m_246336_(!removed && !converted,
                            name + ": container touched at " + pos);
                }
                if (RogueCaveDecay.isNaturalShell(state)) {
                    helper.m_246336_(!removed && !converted,
                            name + ": natural shell touched at " + pos);
                }
                if (RogueCaveDecay.isProtected(state) && removed) {
                    helper.m_246336_(state.m_60734_() instanceof FormationFlagBlock
                            || state.m_60734_() instanceof HerbCropBlock,
                            name + ": protected block removed at " + pos + " (" + state + ")");
                }
            }
            for (BlockPos plate : loaded.plan.plates()) {
                helper.m_246336_(!loaded.decay.removed().contains(plate) && !loaded.decay.converted().containsKey(plate),
                        name + ": formation plate must survive the ruin at " + plate);
            }
            // Cores are only checked against removal; conversion of a core is not asserted here.
            for (BlockPos core : loaded.plan.spiritVeinCores()) {
                helper.m_246336_(!loaded.decay.removed().contains(core),
                        name + ": spirit vein core must survive at " + core);
            }
            for (BlockPos flag : loaded.plan.flags()) {
                helper.m_246336_(loaded.decay.removed().contains(flag),
                        name + ": ruined caves lose their flags at " + flag);
            }
            for (BlockPos cushion : loaded.plan.cushions()) {
                helper.m_246336_(!loaded.decay.removed().contains(cushion),
                        name + ": cushion must survive at " + cushion);
            }
        }
        helper.m_177412_();
    }

    /**
     * Every door or bed half must keep itself and its partner half unremoved and unconverted, and
     * the block under a lower door half must not be removed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 400)
    public static void ruinKeepsDoorAndBedPairsIntact(GameTestHelper helper) {
        int pairsChecked = 0;
        for (String name : TEMPLATE_NAMES) {
            Loaded loaded = load(helper, name, Rotation.NONE, 53261L);
            Set<BlockPos> all = new HashSet<>();
            for (RogueCaveTemplateBlocks.Entry entry : loaded.entries) {
                all.add(entry.pos());
            }
            for (RogueCaveTemplateBlocks.Entry entry : loaded.entries) {
                BlockState state = entry.state();
                BlockPos pos = entry.pos();
                // partner stays null for any other block, and the loop then skips to the next
                // entry.
                BlockPos partner = null;
                if (state.m_60734_() instanceof DoorBlock) {
                    // A lower door half pairs with m_7494_ of its position and an upper half with
                    // m_7495_.
                    partner = state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
                            ? pos.m_7494_() : pos.m_7495_();
                } else if (state.m_60734_() instanceof BedBlock) {
                    Direction facing = state.m_61143_(BedBlock.f_54117_);
                    // A foot pairs with the cell one step along its facing; a head uses m_122424_
                    // of that facing.
                    partner = state.m_61143_(BedBlock.f_49440_) == BedPart.FOOT
                            ? pos.m_121945_(facing) : pos.m_121945_(facing.m_122424_());
                }
                if (partner == null) {
                    continue;
                }
                // Each half is counted on its own, so one whole door or bed adds two to
                // pairsChecked.
                pairsChecked++;
                helper.m_246336_(!loaded.decay.removed().contains(pos) && !loaded.decay.removed().contains(partner),
                        name + ": door/bed pair broken at " + pos);
                helper.m_246336_(!loaded.decay.converted().containsKey(pos) && !loaded.decay.converted().containsKey(partner),
                        name + ": door/bed pair converted at " + pos);
                if (state.m_60734_() instanceof DoorBlock
                        && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER) {
                    helper.m_246336_(!loaded.decay.removed().contains(pos.m_7495_()),
                            name + ": support below a door removed at " + pos.m_7495_());
                }
            }
        }
        // Guards against the test passing only because no template held a door or bed.
        helper.m_246336_(pairsChecked > 0, "The templates contain doors or beds to protect");
        helper.m_177412_();
    }

    /**
     * Converted and decoration states must never be falling blocks. Each conversion must change
     * the template state, and keeping the same block is allowed only for spirit plant crops. Every
     * shared property except "age" must carry over unchanged.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 400)
    public static void ruinIntroducesNoGravityBlocks(GameTestHelper helper) {
        for (String name : TEMPLATE_NAMES) {
            Loaded loaded = load(helper, name, Rotation.COUNTERCLOCKWISE_90, 27262L);
            for (BlockState state : loaded.decay.converted().values()) {
                helper.m_246336_(!(state.m_60734_() instanceof FallingBlock),
                        name + ": gravity block in palette: " + state);
            }
            for (BlockState state : loaded.decay.decorations().values()) {
                helper.m_246336_(!(state.m_60734_() instanceof FallingBlock), name + ": gravity decoration: " + state);
            }
            for (Map.Entry<BlockPos, BlockState> entry : loaded.decay.converted().entrySet()) {
                BlockState original = loaded.plan.templateStateAt(entry.getKey());
                helper.m_246336_(original != null && !original.equals(entry.getValue()),
                        name + ": conversion must change the state at " + entry.getKey());
                // A conversion to the same block can only differ in properties, which the test
                // permits solely for spirit plant crops.
                boolean ageOnly = original != null && original.m_60734_() == entry.getValue().m_60734_();
                helper.m_246336_(!ageOnly || original.m_60734_() instanceof SpiritPlantCropBlock,
                        name + ": only wild spirit plants may keep their block (age-down) at " + entry.getKey());
                for (Property<?> property : original.m_61147_()) {
                    // Properties missing from the new state, and "age", are skipped because a
                    // block swap or an age-down may legitimately change them.
                    if (!entry.getValue().m_61138_(property) || property.m_61708_().equals("age")) {
                        continue;
                    }
                    helper.m_246336_(original.m_61143_(property).equals(entry.getValue().m_61143_(property)),
                            name + ": property " + property.m_61708_() + " lost at " + entry.getKey());
                }
            }
        }
        helper.m_177412_();
    }

    /**
     * Counts removed blocks that border both unrecorded space and recorded air. The count must be
     * zero, and the cave 6 profile must use a removal rate above 0.25.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 400)
    public static void ruinCave6ShellHasNoPerforation(GameTestHelper helper) {
        Loaded loaded = load(helper, "rogue_cultivator_cave_6", Rotation.NONE, 51822L);
        // A removed block that touches both the outside and interior air opens a hole in the shell.
        Set<BlockPos> recorded = new HashSet<>();
        Set<BlockPos> air = new HashSet<>();
        for (RogueCaveTemplateBlocks.Entry entry : loaded.entries) {
            recorded.add(entry.pos());
            if (entry.state().m_60795_()) {
                air.add(entry.pos());
            }
        }
        int perforations = 0;
        for (BlockPos removed : loaded.decay.removed()) {
            boolean touchesOutside = false;
            boolean touchesInsideAir = false;
            for (Direction direction : Direction.values()) {
                BlockPos neighbour = removed.m_121945_(direction);
                // A neighbour outside the recorded set counts as outside; a recorded m_60795_
                // neighbour counts as interior air.
                if (!recorded.contains(neighbour)) {
                    touchesOutside = true;
                } else if (air.contains(neighbour)) {
                    touchesInsideAir = true;
                }
            }
            if (touchesOutside && touchesInsideAir) {
                perforations++;
            }
        }
        helper.m_246336_(perforations == 0,
                "cave 6 ruin perforated its shell " + perforations + " time(s)");
        helper.m_246336_(RogueCaveDecay.RuinProfile.forTemplate(loaded.id).removalRate() > 0.25,
                "cave 6 uses the higher hillside removal rate (D14)");
        helper.m_177412_();
    }

    /**
     * Runs each template with six seeds, 40503 through 243018 in steps of 40503. For every run
     * whose template has lanterns, at least one lantern must survive.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 400)
    public static void ruinKeepsMinimumLightSources(GameTestHelper helper) {
        int templatesWithLanterns = 0;
        for (String name : TEMPLATE_NAMES) {
            for (long seed = 1L; seed <= 6L; seed++) {
                Loaded loaded = load(helper, name, Rotation.NONE, seed * 40503L);
                int lanterns = 0;
                int survivors = 0;
                for (RogueCaveTemplateBlocks.Entry entry : loaded.entries) {
                    if (!(entry.state().m_60734_() instanceof LanternBlock)) {
                        continue;
                    }
                    lanterns++;
                    if (!loaded.decay.removed().contains(entry.pos())) {
                        survivors++;
                    }
                }
                if (lanterns == 0) {
                    continue;
                }
                // Counting only at seed 1 adds each lantern-bearing template once, not once per
                // seed.
                if (seed == 1L) {
                    templatesWithLanterns++;
                }
                helper.m_246336_(survivors >= 1,
                        name + " seed " + seed + ": every lantern was removed");
            }
        }
        // Guards against the lantern check passing only because no template contained a lantern.
        helper.m_246336_(templatesWithLanterns > 0, "At least one template carries lanterns");
        helper.m_177412_();
    }
}
