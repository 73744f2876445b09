/*
 * Game tests that load each packaged rogue cultivator cave template, build its placement plan and
 * ruin plan for a fixed rotation and seed, and check the ruin plan against the template's own
 * blocks. load is the single path every test uses: it fetches the template, derives placement
 * settings, and returns the entries, plan, decay plan and seed together. The checks cover
 * determinism under shuffled input and a changed seed, and that removed positions are disjoint
 * from converted and decorated ones. They also check for no new floating blocks, untouched
 * containers, natural shell and door/bed pairs, removed flags, no falling blocks in the
 * conversions, an unperforated shell for cave 6, and surviving lanterns. Each failure goes through
 * the helper check m_246336_, which takes a condition and a message, and each test finishes with
 * one helper call after all its checks.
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
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Ruin plans verified against the real shipped templates. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RogueCaveDecayGameTests {
    /**
     * Every test runs inside this structure; the ruin data itself comes from TEMPLATE_NAMES,
     * loaded separately.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "rogueCaveBatch";
    private static final String[] TEMPLATE_NAMES = {
            "rogue_cultivator_cave_1", "rogue_cultivator_cave_2",
            "rogue_cultivator_cave_3", "rogue_cultivator_cave_4",
            "rogue_cultivator_cave_5", "rogue_cultivator_cave_6"};

    private RogueCaveDecayGameTests() {
    }

    /** One loaded template with its placement plan and ruin plan. */
    private record Loaded(ResourceLocation id, List<RogueCaveTemplateBlocks.Entry> entries,
            RogueCavePlan plan, RogueCaveDecay.DecayPlan decay, long seed) {
    }

    /**
     * Fetches the template for id rogue_cave/<name> from the server's template manager and fails
     * the test with a message if it is absent. The pivot is half of the template's x and z extents
     * with y 0, using integer division: a 13-wide, 11-deep template gets pivot (6, 0, 5). The
     * origin is fixed, so a result depends only on name, rotation and seed.
     */
    private static Loaded load(GameTestHelper helper, String name, Rotation rotation, long seed) {
        ResourceLocation id = new ResourceLocation("teldavo_cultivation", "rogue_cave/" + name);
        var template = helper.m_177100_().m_215082_().m_230407_(id); // m_230407_ = Optional get(ResourceLocation)
        helper.m_246336_(template.isPresent(), "Template must be packaged: " + name);
        // Runs only after the presence check above, so a missing template reports the named
        // message first.
        StructureTemplate loaded = template.orElseThrow();
        StructurePlaceSettings settings = RogueCavePiece.makeSettings(
                rotation, new BlockPos(loaded.m_163801_().m_123341_() / 2, 0,
                        loaded.m_163801_().m_123343_() / 2));
        BlockPos origin = new BlockPos(200, 70, -300);
        RogueCavePlan plan = RogueCavePlan.of(id, rotation, seed, true, origin, loaded, settings);
        // The decay plan is computed from the plan's own template blocks, with the same rotation
        // and seed and the ruin profile chosen for this id.
        RogueCaveDecay.DecayPlan decay = RogueCaveDecay.plan(plan.templateBlocks(), rotation,
                seed, RogueCaveDecay.RuinProfile.forTemplate(id));
        // entries is the same list the decay plan was computed from, so the tests compare against
        // exactly the blocks the ruin saw.
        return new Loaded(id, plan.templateBlocks(), plan, decay, seed);
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 400)
    public static void ruinPlanIsOrderIndependentAndDeterministic(GameTestHelper helper) {
        Loaded base = load(helper, "rogue_cultivator_cave_3", Rotation.CLOCKWISE_90, 912559L);
        // Guards against a vacuous pass: the equality checks below would also hold for two empty
        // plans.
        helper.m_246336_(!base.decay().removed().isEmpty() && !base.decay().converted().isEmpty(),
                "A ruined plan must actually remove and convert something: removed="
                        + base.decay().removed().size() + " converted="
                        + base.decay().converted().size());

        // Per-chunk replay streams entries in arbitrary order; shuffling
        // the input must never change the plan.
        List<RogueCaveTemplateBlocks.Entry> shuffled = new ArrayList<>(base.entries());
        // The fixed Random seed 7 keeps the shuffled order the same on every run.
        Collections.shuffle(shuffled, new Random(7L));
        RogueCaveDecay.DecayPlan again = RogueCaveDecay.plan(shuffled, Rotation.CLOCKWISE_90,
                base.seed(), RogueCaveDecay.RuinProfile.forTemplate(base.id()));
        helper.m_246336_(again.removed().equals(base.decay().removed())
                        && again.converted().equals(base.decay().converted())
                        && again.decorations().equals(base.decay().decorations()),
                "Shuffling the entry order must not change the plan (per-chunk replay "
                        + "order is arbitrary)");

        // The seed is per-piece: another cave with identical content must
        // not decay identically.
        RogueCaveDecay.DecayPlan other = RogueCaveDecay.plan(base.entries(), Rotation.CLOCKWISE_90,
                base.seed() + 1L, RogueCaveDecay.RuinProfile.forTemplate(base.id()));
        // Only the removed sets are compared; a seed one higher must change at least which blocks
        // are removed.
        helper.m_246336_(!other.removed().equals(base.decay().removed()),
                "A different piece seed must yield a different ruin");

        // Removed positions must be neither converted nor decorated.
        for (BlockPos pos : base.decay().removed()) {
            helper.m_246336_(!base.decay().converted().containsKey(pos)
                            && !base.decay().decorations().containsKey(pos),
                    "removed/converted/decorations must be disjoint at " + pos);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 400)
    public static void ruinLeavesNoNewFloatingBlocks(GameTestHelper helper) {
        for (String name : TEMPLATE_NAMES) {
            Loaded loaded = load(helper, name, Rotation.NONE, 987303L);

            // grid maps each template position, packed into a long, to its state. solids holds the
            // packed positions that RogueCaveDecay counts as solid, and minY is the lowest
            // template y; orphans receives all three.
            Long2ObjectOpenHashMap<BlockState> grid = new Long2ObjectOpenHashMap<>();
            LongOpenHashSet solids = new LongOpenHashSet();
            int minY = Integer.MAX_VALUE;
            for (RogueCaveTemplateBlocks.Entry entry : loaded.entries()) {
                grid.put(entry.pos().m_121878_(), entry.state());
                minY = Math.min(minY, entry.pos().m_123342_());
                if (RogueCaveDecay.isSolid(entry.state())) {
                    solids.add(entry.pos().m_121878_());
                }
            }
            LongOpenHashSet removed = new LongOpenHashSet();
            for (BlockPos pos : loaded.decay().removed()) {
                removed.add(pos.m_121878_());
            }

            // Every block floating after the decay must already have been
            // floating in the intact template.
            LongOpenHashSet before = RogueCaveDecay.orphans(grid, solids, new LongOpenHashSet(), minY);
            LongOpenHashSet after = RogueCaveDecay.orphans(grid, solids, removed, minY);
            for (long orphan : after) {
                helper.m_246336_(before.contains(orphan),
                        name + ": decay created a new floating block at "
                                + BlockPos.m_122022_(orphan));
            }

            // Every surviving solid must still have its support once the
            // removed blocks are gone.
            Predicate<BlockPos> solidSurvives = pos -> {
                var support = grid.get(pos.m_121878_());
                return support != null && !support.m_60795_() && !removed.contains(pos.m_121878_());
            };
            for (RogueCaveTemplateBlocks.Entry entry : loaded.entries()) {
                // Only surviving solids need support, so non-solid and removed entries are
                // skipped.
                if (!RogueCaveDecay.isSolid(entry.state())
                        || removed.contains(entry.pos().m_121878_())) {
                    continue;
                }
                helper.m_246336_(
                        RogueCaveDecay.supportSurvives(entry.state(), entry.pos(), solidSurvives),
                        name + ": surviving " + entry.state().m_60734_() + " at " + entry.pos()
                                + " lost its support");
            }
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 400)
    public static void ruinPreservesContainersProtectedBlocksAndNaturalShell(GameTestHelper helper) {
        for (String name : TEMPLATE_NAMES) {
            Loaded loaded = load(helper, name, Rotation.CLOCKWISE_180, 23294L);
            // Copied into a HashSet so the per-entry lookups below are hash lookups.
            Set<BlockPos> containers = new HashSet<>(loaded.plan().containers());
            helper.m_246336_(!containers.isEmpty(), name + " must have containers");
            for (RogueCaveTemplateBlocks.Entry entry : loaded.entries()) {
                var state = entry.state();
                BlockPos pos = entry.pos();
                boolean removed = loaded.decay().removed().contains(pos);
                boolean converted = loaded.decay().converted().containsKey(pos);
                if (containers.contains(pos)) {
                    helper.m_246336_(!removed && !converted,
                            name + ": container touched at " + pos);
                }
                if (RogueCaveDecay.isNaturalShell(state)) {
                    helper.m_246336_(!removed && !converted,
                            name + ": natural shell touched at " + pos);
                }
                // A protected block may appear in the removed set only if it is a formation flag
                // or a herb crop; any other removed protected block fails the test.
                if (RogueCaveDecay.isProtected(state) && removed) {
                    helper.m_246336_(state.m_60734_() instanceof FormationFlagBlock
                                    || state.m_60734_() instanceof HerbCropBlock,
                            name + ": protected block removed at " + pos + " (" + state + ")");
                }
            }
            // Plates, spirit vein cores and cushions survive; flags are
            // always removed.
            for (BlockPos plate : loaded.plan().plates()) {
                // Plates must be neither removed nor converted. Cores and cushions below are
                // checked only against removal, so a conversion of them passes.
                helper.m_246336_(!loaded.decay().removed().contains(plate)
                        && !loaded.decay().converted().containsKey(plate),
                        name + ": formation plate must survive the ruin at " + plate);
            }
            for (BlockPos core : loaded.plan().spiritVeinCores()) {
                helper.m_246336_(!loaded.decay().removed().contains(core),
                        name + ": spirit vein core must survive at " + core);
            }
            for (BlockPos flag : loaded.plan().flags()) {
                // Each flag position in the plan must be in the removed set, which agrees with the
                // flag exemption in the protected check above.
                helper.m_246336_(loaded.decay().removed().contains(flag),
                        name + ": ruined caves lose their flags at " + flag);
            }
            for (BlockPos cushion : loaded.plan().cushions()) {
                helper.m_246336_(!loaded.decay().removed().contains(cushion),
                        name + ": cushion must survive at " + cushion);
            }
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 400)
    public static void ruinKeepsDoorAndBedPairsIntact(GameTestHelper helper) {
        // Counts examined pairs so the final check fails if no template had a door or bed at all.
        int pairsChecked = 0;
        for (String name : TEMPLATE_NAMES) {
            Loaded loaded = load(helper, name, Rotation.NONE, 53261L);
            Set<BlockPos> all = new HashSet<>();
            for (RogueCaveTemplateBlocks.Entry entry : loaded.entries()) {
                all.add(entry.pos());
            }
            for (RogueCaveTemplateBlocks.Entry entry : loaded.entries()) {
                var state = entry.state();
                BlockPos pos = entry.pos();
                BlockPos partner = null;
                if (state.m_60734_() instanceof DoorBlock) {
                    // A door's lower half pairs with the position above it, and its upper half
                    // with the one below. A bed's partner is its neighbour along the facing, on
                    // the side selected by whether the block is the foot or the head.
                    partner = state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
                            ? pos.m_7494_() : pos.m_7495_();
                } else if (state.m_60734_() instanceof BedBlock) {
                    Direction facing = state.m_61143_(BedBlock.f_54117_);
                    partner = state.m_61143_(BedBlock.f_49440_) == BedPart.FOOT
                            ? pos.m_121945_(facing) : pos.m_121945_(facing.m_122424_());
                }
                if (partner == null) {
                    continue;
                }
                // The partner is paired by position only and is not looked up among the template
                // entries.
                pairsChecked++;
                // Neither half of a pair may be removed or converted.
                helper.m_246336_(!loaded.decay().removed().contains(pos)
                                && !loaded.decay().removed().contains(partner),
                        name + ": door/bed pair broken at " + pos);
                helper.m_246336_(!loaded.decay().converted().containsKey(pos)
                                && !loaded.decay().converted().containsKey(partner),
                        name + ": door/bed pair converted at " + pos);
                // The block under a door's lower half must stay.
                if (state.m_60734_() instanceof DoorBlock
                        && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER) {
                    // Only the support of the lower half is checked; an upper half needs no
                    // separate check because its partner is the lower half.
                    helper.m_246336_(!loaded.decay().removed().contains(pos.m_7495_()),
                            name + ": support below a door removed at " + pos.m_7495_());
                }
            }
        }
        helper.m_246336_(pairsChecked > 0, "The templates contain doors or beds to protect");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 400)
    public static void ruinIntroducesNoGravityBlocks(GameTestHelper helper) {
        for (String name : TEMPLATE_NAMES) {
            Loaded loaded = load(helper, name, Rotation.COUNTERCLOCKWISE_90, 27262L);
            // Neither the replacement palette nor the decorations may contain a FallingBlock,
            // since those could drop after placement.
            for (var state : loaded.decay().converted().values()) {
                helper.m_246336_(!(state.m_60734_() instanceof FallingBlock),
                        name + ": gravity block in palette: " + state);
            }
            for (var state : loaded.decay().decorations().values()) {
                helper.m_246336_(!(state.m_60734_() instanceof FallingBlock),
                        name + ": gravity decoration: " + state);
            }
            for (var entry : loaded.decay().converted().entrySet()) {
                // A conversion at a position with no template state yields null, which fails the
                // first check.
                var original = loaded.plan().templateStateAt(entry.getKey());
                helper.m_246336_(original != null && !original.equals(entry.getValue()),
                        name + ": conversion must change the state at " + entry.getKey());
                // Only wild spirit plants may keep their block when converted
                // (aged down); everything else must become another block.
                boolean ageOnly = original != null && original.m_60734_() == entry.getValue().m_60734_();
                helper.m_246336_(!ageOnly || original.m_60734_() instanceof SpiritPlantCropBlock,
                        name + ": only wild spirit plants may keep their block (age-down) at "
                                + entry.getKey());
                // Properties shared with the original, other than age, must
                // carry over unchanged.
                for (var property : original.m_61147_()) {
                    if (entry.getValue().m_61138_(property)
                            && !property.m_61708_().equals("age")) {
                        helper.m_246336_(original.m_61143_(property)
                                        .equals(entry.getValue().m_61143_(property)),
                                name + ": property " + property.m_61708_()
                                        + " lost at " + entry.getKey());
                    }
                }
            }
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 400)
    public static void ruinCave6ShellHasNoPerforation(GameTestHelper helper) {
        Loaded loaded = load(helper, "rogue_cultivator_cave_6", Rotation.NONE, 51822L);
        // recorded holds every template position, and air holds the positions whose state has
        // m_60795_ true; any unrecorded position counts as exterior.
        Set<BlockPos> recorded = new HashSet<>();
        Set<BlockPos> air = new HashSet<>();
        for (RogueCaveTemplateBlocks.Entry entry : loaded.entries()) {
            recorded.add(entry.pos());
            if (entry.state().m_60795_()) {
                air.add(entry.pos());
            }
        }
        // A removed block may never be a seam between inside air and the
        // exterior: one such block perforates the shell.
        int perforations = 0;
        // A removed position counts as one perforation when at least one of its six neighbours is
        // outside the recorded set and another is recorded air. For example, a wall block with the
        // exterior on one side and room air on the other would open the cave.
        for (BlockPos removed : loaded.decay().removed()) {
            boolean touchesOutside = false;
            boolean touchesInsideAir = false;
            for (Direction direction : Direction.values()) {
                BlockPos neighbour = removed.m_121945_(direction);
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
        // And the cave is still deeply ruined — the guard must not buy
        // safety by not ruining anything.
        helper.m_246336_(RogueCaveDecay.RuinProfile.forTemplate(loaded.id()).removalRate() > 0.25,
                "cave 6 uses the higher hillside removal rate (D14)");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 400)
    public static void ruinKeepsMinimumLightSources(GameTestHelper helper) {
        int templatesWithLanterns = 0;
        for (String name : TEMPLATE_NAMES) {
            // Tries seeds 40503, 81006 and so on up to 243018 for each template, so a single lucky
            // seed cannot pass the test.
            for (long seed = 1L; seed <= 6L; seed += 1L) {
                Loaded loaded = load(helper, name, Rotation.NONE, seed * 40503L);
                int lanterns = 0;
                int survivors = 0;
                for (RogueCaveTemplateBlocks.Entry entry : loaded.entries()) {
                    if (!(entry.state().m_60734_() instanceof LanternBlock)) {
                        continue;
                    }
                    lanterns++;
                    if (!loaded.decay().removed().contains(entry.pos())) {
                        survivors++;
                    }
                }
                // A template and seed with no lanterns adds nothing to the test and is skipped.
                if (lanterns == 0) {
                    continue;
                }
                // Counted only on the first seed, so each template adds at most one to the total.
                if (seed == 1L) {
                    templatesWithLanterns++;
                }
                // At least one lantern must survive for every template and seed that has lanterns.
                helper.m_246336_(survivors >= 1,
                        name + " seed " + seed + ": every lantern was removed");
            }
        }
        // Fails if no template had lanterns on seed 1, so the per-seed checks cannot all have been
        // skipped.
        helper.m_246336_(templatesWithLanterns > 0, "At least one template carries lanterns");
        helper.m_177412_();
    }
}
