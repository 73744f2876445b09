/*
 * Game tests for refining knowledge that members of a sect share: a fixture builds a generated
 * sect with a complete Refining Hall, a fake player member and an elder mentor NPC. The tests then
 * drive real entry points: scroll use on the mentor, the refining core's start method, and sect
 * join and leave. Each result is checked against the shared sect ledger. The first two tests wrap
 * their bodies in try/finally around createFixture and cleanupFixture, so sect records, blocks and
 * entities are removed even when a check throws. The third test checks that the Overworld and
 * Nether hand back one sect data object that still keeps equal coordinates apart by dimension.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.block.refining.RefiningFurnaceStructure;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.RefiningKnowledgeService;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.cultivation.sect.SectDepartmentType;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 炼器知识是宗门成员共享的认知。本测试验证通过 mentor NPC 学习配方、离开宗门后的撤销，
 * 以及炼器核心开始生产时的认知判定。
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RefiningKnowledgeGameTests {
    /**
     * Structure template shared by all three tests; every block and entity they need is placed at
     * positions relative to it.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag set on every fixture entity through the isolation hooks: the player and mentor from
     * createFixture, and the cross-dimension member.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:refining_knowledge_fixture";

    /**
     * Never instantiated; the class only holds static test methods and helpers.
     */
    private RefiningKnowledgeGameTests() {
    }

    /**
     * The steps run in a fixed order: rejection, then a success after department assignment, then
     * repeat, wrong sect, conflict, creative, reload and leave. Each step relies on the ledger
     * state left by the one before it.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177042_ = 80)
    public static void npcStudiesConsumableSectBlueprintAndLeaveRevokesAccess(GameTestHelper helper) {
        // assignRefining is false, so the mentor starts as an elder without a department, and the
        // first study attempt below must be refused.
        KnowledgeFixture fixture = createFixture(helper, 1, false);
        try {
            SectSavedData data = fixture.data();

            ItemStack scroll = new ItemStack(ModItems.WUSHUANG_REFINING_SCROLL.get());
            // The scroll goes into the main hand because the success check also expects the
            // main-hand slot to be empty afterwards. The interaction is invoked directly on the
            // item with the mentor as target.
            fixture.player().m_21008_(InteractionHand.MAIN_HAND, scroll);
            InteractionResult inactive = scroll.m_41720_().m_6880_(
                    scroll, fixture.player(), fixture.mentor(), InteractionHand.MAIN_HAND);
            // A refused study must still report through the interaction result, and the stack must
            // keep its count of 1.
            helper.m_246336_(inactive.m_19077_() && scroll.m_41613_() == 1,
                    "A non-refining mentor must reject study without consuming the scroll");
            helper.m_246336_(data.refiningKnowledgeMask(fixture.player()) == 0,
                    "Rejected study must leave the shared ledger unchanged");

            // Assigning the department is the only change between the refused attempt and the next
            // one, so a success proves that the department, not the elder role, grants teaching.
            helper.m_246336_(data.assignDepartmentForGameTest(
                            fixture.sect().id, fixture.mentor().m_20148_(), SectDepartmentType.REFINING),
                    "Fixture mentor must enter the active Refining Hall");
            InteractionResult interaction = scroll.m_41720_().m_6880_(
                    scroll, fixture.player(), fixture.mentor(), InteractionHand.MAIN_HAND);
            // Both the local stack and the main-hand stack are checked. A count-1 scroll that was
            // consumed leaves both empty.
            helper.m_246336_(interaction.m_19077_()
                            && scroll.m_41619_()
                            && fixture.player().m_21205_().m_41619_(),
                    "Successful study must consume exactly one non-creative scroll");
            // Knowledge is queried through the sect ledger for the player, not through the item or
            // the mentor.
            helper.m_246336_(data.hasRefiningKnowledge(
                            fixture.player(), RefiningKnowledgeService.WUSHUANG),
                    "Successful NPC study must unlock knowledge for the whole member authority");

            // A fresh Wushuang scroll for a recipe already known. Only the count is checked: it
            // must stay 1, whatever the interaction returns.
            ItemStack repeated = new ItemStack(ModItems.WUSHUANG_REFINING_SCROLL.get());
            fixture.player().m_21008_(InteractionHand.MAIN_HAND, repeated);
            repeated.m_41720_().m_6880_(repeated, fixture.player(), fixture.mentor(), InteractionHand.MAIN_HAND);
            helper.m_246336_(repeated.m_41613_() == 1,
                    "Already-known study must be idempotent and consume no scroll");

            // Duoling is still unknown at this point, so a wrongful success would show up both as
            // consumption and as new knowledge.
            ItemStack wrongSectScroll = new ItemStack(ModItems.DUOLING_REFINING_SCROLL.get());
            // 只替换当前宗门身份，保持炼器部门任命，证明其他宗门的导师不能授课。
            fixture.mentor().assignSectMembershipForGameTest(
                    "wrong_refining_sect", "Wrong Refining Sect",
                    SectRole.ELDER, fixture.mentor().m_20183_());
            // This stack was never put into the player's hand. The check relies only on its own
            // count and the ledger.
            wrongSectScroll.m_41720_().m_6880_(
                    wrongSectScroll, fixture.player(), fixture.mentor(), InteractionHand.MAIN_HAND);
            helper.m_246336_(wrongSectScroll.m_41613_() == 1
                            && !data.hasRefiningKnowledge(
                                    fixture.player(), RefiningKnowledgeService.DUOLING),
                    "A wrong-sect mentor must consume nothing and unlock nothing");
            // Restores the real membership so that the conflict and creative steps fail or succeed
            // for their own reason, not because the mentor is still in the wrong sect.
            fixture.mentor().assignSectMembershipForGameTest(
                    fixture.sect().id, fixture.sect().name, SectRole.ELDER,
                    fixture.mentor().m_20183_());

            // 冲突必须覆盖真实物品交互入口；只要无法证明当前授权，就必须 fail closed。
            data.setRefiningKnowledgeAuthorityConflictForGameTest(fixture.sect().id, true);
            // The mask is expected to read 0 even though Wushuang was learned earlier. Under a
            // conflict, existing knowledge is hidden as well as new study being blocked.
            ItemStack conflictScroll = new ItemStack(ModItems.DUOLING_REFINING_SCROLL.get());
            conflictScroll.m_41720_().m_6880_(
                    conflictScroll, fixture.player(), fixture.mentor(), InteractionHand.MAIN_HAND);
            helper.m_246336_(conflictScroll.m_41613_() == 1
                            && data.refiningKnowledgeMask(fixture.player()) == 0,
                    "An authority conflict must fail closed without consuming the scroll");
            // Cleared here so the creative step runs without the conflict; cleanupFixture clears
            // it again in case a check above threw.
            data.setRefiningKnowledgeAuthorityConflictForGameTest(fixture.sect().id, false);

            // Switches the player's abilities into the state the check below treats as creative.
            // It is switched back right after the single interaction, so the later steps run as a
            // normal player.
            fixture.player().m_150110_().f_35937_ = true;
            ItemStack creativeScroll = new ItemStack(ModItems.DUOLING_REFINING_SCROLL.get());
            fixture.player().m_21008_(InteractionHand.MAIN_HAND, creativeScroll);
            creativeScroll.m_41720_().m_6880_(
                    creativeScroll, fixture.player(), fixture.mentor(), InteractionHand.MAIN_HAND);
            fixture.player().m_150110_().f_35937_ = false;
            // The creative study must grant Duoling while the stack keeps its count of 1.
            helper.m_246336_(creativeScroll.m_41613_() == 1
                            && data.hasRefiningKnowledge(
                                    fixture.player(), RefiningKnowledgeService.DUOLING),
                    "Creative study must unlock the sect knowledge without consuming its scroll");

            // Serialises the live ledger and builds a second instance from the result. The check
            // reads Wushuang from the reloaded instance, not the live one.
            CompoundTag persisted = data.m_7176_(new CompoundTag());
            SectSavedData reloaded = SectSavedData.load(persisted.m_6426_());
            helper.m_246336_(reloaded.hasRefiningKnowledge(
                            fixture.player(), RefiningKnowledgeService.WUSHUANG),
                    "Sect-shared knowledge must survive SavedData reload");

            // Leaves through the real leave method. The mask must drop to 0 at once, with no tick
            // or save in between.
            SectSavedData.LeaveSectResult leave = data.leavePlayer(fixture.player(), fixture.sect().id);
            helper.m_246336_(leave.status() == SectSavedData.LeaveSectStatus.SUCCESS
                            && data.refiningKnowledgeMask(fixture.player()) == 0,
                    "Leaving the sect must revoke recipe authority immediately");
            // A screen snapshot built for the same player and mentor at the current game time. Its
            // knowledge list, read with element type 8 (string tags), must hold nothing after the
            // leave.
            CompoundTag postLeaveSnapshot = data.snapshotAtGameTimeForGameTest(
                    fixture.player(), fixture.mentor(), fixture.level().m_46467_());
            helper.m_246336_(postLeaveSnapshot.m_128437_("refiningKnowledge", 8).isEmpty(),
                    "A post-leave sect screen snapshot must not leak the old knowledge projection");
            helper.m_177412_();
        } finally {
            // Runs even when a check throws, so the sect, hall blocks and entities from this test
            // never outlive it.
            cleanupFixture(fixture);
        }
    }

    /**
     * Proves that the core's start method refuses unknown knowledge without touching Qi, inputs or
     * the tier supplier. The same request must then succeed and store its output in the saved tag.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177042_ = 80)
    public static void centralKnowledgeGateRejectsWithoutMutationThenFreezesPaidOutput(GameTestHelper helper) {
        // Discriminator 2 keeps the sect centre, hall and player UUID apart from the first test's
        // fixture. The mentor is assigned to refining so it can teach.
        KnowledgeFixture fixture = createFixture(helper, 2, true);
        // Relative (12, 3, 8) lies clear of this fixture's hall core at (6, 5, 8) and its sect
        // centre at (10, 3, 8).
        BlockPos corePos = helper.m_177449_(new BlockPos(12, 3, 8));
        try {
            RefiningRecipe recipe = RefiningRecipes.byId(fixture.level(), "impermanence_ring")
                    .orElseThrow(() -> new AssertionError("Missing impermanence_ring refining recipe"));
            fixture.level().m_7731_(corePos, ModBlocks.REFINING_CORE.get().m_49966_(), 3);
            helper.m_246336_(fixture.level().m_7702_(corePos) instanceof RefiningCoreBlockEntity,
                    "Fixture must create a refining core block entity");
            // Safe to cast after the instanceof check above, which fails the test first if the
            // block entity has a different type.
            RefiningCoreBlockEntity core = (RefiningCoreBlockEntity) fixture.level().m_7702_(corePos);
            // Qi is set to exactly one item's cost, so a successful start for quantity 1 leaves 0,
            // which the admission check relies on.
            core.setCurrentQi(recipe.qiCostPerItem());
            // Ingredient entries go into IO slots 0, 1, … in recipe order, one slot per entry with
            // that entry's full count.
            for (int index = 0; index < recipe.ingredientList().size(); index++) {
                RefiningRecipe.IngredientEntry ingredient = recipe.ingredientList().get(index);
                core.getIoContainer().m_6836_(index,
                        new ItemStack(ingredient.item(), ingredient.count()));
            }
            // Copies all six IO slots before any attempt, so the later comparison is not affected
            // by the core changing the live stacks.
            ItemStack[] before = snapshotInputs(core);
            long qiBefore = core.getCurrentQi();
            // Counts calls to the tier supplier; a refused start must never ask for a tier.
            AtomicInteger supplierCalls = new AtomicInteger();

            // 玩家尚未学习该知识，开始炼器必须被拒绝且不产生任何副作用。
            RefiningCoreBlockEntity.StartRefiningResult locked = core.tryStartRefining(
                    recipe, 1, () -> {
                        // Every call is counted, and the supplier always answers with the LOW
                        // tier's ordinal.
                        supplierCalls.incrementAndGet();
                        return ItemTier.LOW.ordinal();
                    }, fixture.player().m_20148_());
            helper.m_246336_(locked == RefiningCoreBlockEntity.StartRefiningResult.RECIPE_LOCKED,
                    "The sole production start entrypoint must reject unknown sect knowledge");
            helper.m_246336_(core.getCurrentQi() == qiBefore
                            && !core.isCrafting()
                            && supplierCalls.get() == 0,
                    "Knowledge rejection must spend no Qi, enter no job, and consume no RNG");
            // Compares each of the six slots with the snapshot, naming the slot that differs.
            assertInputs(helper, core, before, "Knowledge rejection must consume no material");

            // Study goes through the service directly, not through a scroll, so no item is
            // involved in unlocking.
            helper.m_246336_(RefiningKnowledgeService.study(
                            fixture.player(), fixture.mentor(), RefiningKnowledgeService.WUSHUANG)
                            == SectSavedData.RefiningKnowledgeStudyResult.SUCCESS,
                    "The qualified Refining Hall mentor must unlock Wushuang knowledge");
            // Same recipe, quantity 1, supplier shape and player UUID as the refused attempt. Only
            // the ledger's knowledge differs.
            RefiningCoreBlockEntity.StartRefiningResult admitted = core.tryStartRefining(
                    recipe, 1, () -> {
                        supplierCalls.incrementAndGet();
                        return ItemTier.LOW.ordinal();
                    }, fixture.player().m_20148_());
            helper.m_246336_(admitted == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS
                            && core.isCrafting()
                            && core.getCurrentQi() == 0L,
                    "The identical request must commit after authoritative study");
            // Reads the core's saved tag while crafting is in progress, then rebuilds the stored
            // output stack from it.
            CompoundTag inFlight = core.m_187480_();
            ItemStack frozen = ItemStack.m_41712_(inFlight.m_128469_("craftingOutputSnapshot"));
            // The tag must mark the output as frozen and hold exactly one impermanence ring.
            helper.m_246336_(inFlight.m_128471_("craftingOutputFrozen")
                            && frozen.m_150930_(ModItems.IMPERMANENCE_RING.get())
                            && frozen.m_41613_() == 1,
                    "Admission must persist the exact paid output independently of live recipes");
            helper.m_177412_();
        } finally {
            // Replaces the test core block before fixture cleanup, so nothing from this test stays
            // in the template area.
            fixture.level().m_7731_(corePos, Blocks.f_50016_.m_49966_(), 3);
            cleanupFixture(fixture);
        }
    }

    /**
     * Needs no fixture; it builds two generated sects at equal coordinates in two dimensions and
     * one fake member living in the Nether.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177042_ = 40)
    public static void sectSavedDataAuthorityIsSharedAcrossDimensions(GameTestHelper helper) {
        // Both dimensions are fetched from the same server as the test's level, whichever level
        // the test itself runs in.
        ServerLevel invocation = helper.m_177100_();
        ServerLevel overworld = invocation.m_7654_().m_129783_();
        ServerLevel nether = invocation.m_7654_().m_129880_(Level.f_46429_);
        helper.m_246336_(nether != null,
                "Cross-dimension authority test requires the server Nether level");
        // Compared by identity: both lookups must hand back the very same object.
        SectSavedData fromOverworld = SectSavedData.get(overworld);
        SectSavedData fromNether = SectSavedData.get(nether);
        helper.m_246336_(fromOverworld == fromNether,
                "Every dimension must delegate to one Overworld SectSavedData authority");

        BlockPos center = helper.m_177449_(new BlockPos(15, 3, 15));
        // 两个维度在相同坐标各有一个生成宗门记录，用于检验按维度隔离。
        SectSavedData.SectRecord overworldSect = fromOverworld.createFreshGeneratedSectForGameTest(
                overworld, 51905L, center, true, 1);
        SectSavedData.SectRecord netherSect = fromNether.createFreshGeneratedSectForGameTest(
                nether, 51906L, center, true, 1);
        // A fixed UUID, so that this member can be recognised and removed in the finally block.
        FakePlayer crossDimensionMember = new FakePlayer(nether, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000005199"),
                "CrossDimensionSectMember"));
        crossDimensionMember.m_6034_(center.m_123341_() + 0.5D, center.m_123342_() + 1.0D,
                center.m_123343_() + 0.5D);
        GameTestEntityIsolationHooks.markFixture(helper, crossDimensionMember, FIXTURE_TAG);
        nether.m_8834_(crossDimensionMember);
        try {
            // Created through the Overworld handle, then read through the Nether handle; the check
            // expects the same record object.
            helper.m_246336_(fromNether.byId(overworldSect.id).orElse(null) == overworldSect,
                    "A sect created through Overworld authority must be immediately visible in Nether");
            fromOverworld.registerCore(overworldSect.id, center, 32);
            fromNether.registerCore(netherSect.id, center, 32);
            // Lookups with a level must find each dimension's own sect. The lookup by position
            // alone must return null, because two sects share that position.
            helper.m_246336_(fromOverworld.findGeneratedSectByCore(overworld, center) == overworldSect
                            && fromNether.findGeneratedSectByCore(nether, center) == netherSect
                            && fromOverworld.findGeneratedSectByCore(center) == null,
                    "Shared authority must isolate equal block coordinates by dimension and make legacy dimensionless ambiguity fail closed");

            fromOverworld.recordJourneyPlayerPlacedBlock(
                    overworld, center, Blocks.f_50493_.m_49966_());
            fromNether.recordJourneyPlayerPlacedBlock(
                    nether, center, Blocks.f_50493_.m_49966_());
            // Saved keys take the form dimension id + "|" + packed position. Equal positions in
            // two dimensions therefore give two different strings.
            ListTag scopedBlocks = fromOverworld.m_7176_(new CompoundTag())
                    .m_128437_("journeyPlayerPlacedBlockKeys", 8);
            String packedSuffix = "|" + center.m_121878_();
            helper.m_246336_(listContains(scopedBlocks,
                            String.valueOf(overworld.m_46472_().m_135782_()) + packedSuffix)
                            && listContains(scopedBlocks,
                                    String.valueOf(nether.m_46472_().m_135782_()) + packedSuffix),
                    "Equal BlockPos values in two dimensions must persist as two distinct journey ownership proofs");

            // Joins the Overworld sect through the Overworld handle while the member sits in the
            // Nether.
            fromOverworld.joinPlayer(
                    crossDimensionMember, overworldSect.id, SectRole.OUTER_DISCIPLE);
            // The token must link to the core in the Overworld and not to the same coordinates in
            // the Nether.
            helper.m_246336_(fromOverworld.isRegisteredMember(crossDimensionMember)
                            && hasPersonalTokenForCore(
                                    crossDimensionMember, overworld, center)
                            && !hasPersonalTokenForCore(
                                    crossDimensionMember, nether, center),
                    "A Nether-resident member must receive a token linked to the sect's Overworld home, never the same Nether coordinates");

            // Leaving goes through the Nether handle, which the identity check above showed is the
            // same object.
            SectSavedData.LeaveSectResult leave =
                    fromNether.leavePlayer(crossDimensionMember, overworldSect.id);
            helper.m_246336_(leave.status() == SectSavedData.LeaveSectStatus.SUCCESS
                            && !hasPersonalTokenForCore(
                                    crossDimensionMember, overworld, center),
                    "Cross-dimension leave must revoke the home-dimension token exactly once");
            helper.m_177412_();
        } finally {
            // Forgets the block records in both dimensions, and leaves the sect only if the member
            // is still registered. The sect records are removed last, after the membership is
            // gone.
            fromOverworld.forgetJourneyPlayerPlacedBlock(overworld, center);
            fromOverworld.forgetJourneyPlayerPlacedBlock(nether, center);
            if (fromOverworld.isRegisteredMember(crossDimensionMember)) {
                fromOverworld.leavePlayer(crossDimensionMember, overworldSect.id);
            }
            GameTestEntityIsolationHooks.removeRegisteredOrQuarantineFakePlayer(
                    nether, crossDimensionMember);
            fromOverworld.removeGeneratedSectRecordForGameTest(overworldSect.id);
            fromOverworld.removeGeneratedSectRecordForGameTest(netherSect.id);
        }
    }

    /**
     * Builds the sect, then the Refining Hall, then the player, then the mentor. The discriminator
     * offsets positions, the numeric argument to sect creation and the UUID, so that two fixtures
     * do not collide.
     */
    static KnowledgeFixture createFixture(
            GameTestHelper helper, int discriminator, boolean assignRefining) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        // For discriminator 1 the centre is relative (9, 3, 8), and for 2 it is (10, 3, 8).
        BlockPos center = helper.m_177449_(new BlockPos(8 + discriminator, 3, 8));
        SectSavedData.SectRecord sect = data.createFreshGeneratedSectForGameTest(
                level, 61100L + discriminator, center, true, 8);

        // The hall core sits at relative (4 + discriminator, 5, 8), two blocks above the centre's
        // height.
        BlockPos refiningHallCore = helper.m_177449_(new BlockPos(4 + discriminator, 5, 8));
        BlockState refiningCoreState = ModBlocks.REFINING_CORE.get().m_49966_();
        level.m_7731_(refiningHallCore, refiningCoreState, 3);
        List<BlockPos> refiningHallBlocks = new ArrayList<>();
        // Each required furnace block is placed at its offset from the core and recorded, so
        // cleanup can clear exactly these positions.
        for (RefiningFurnaceStructure.RequiredBlock required :
                RefiningFurnaceStructure.requiredBlocks(refiningCoreState)) {
            BlockPos requiredPos = refiningHallCore.m_121955_(required.offset());
            level.m_7731_(requiredPos, required.block().m_49966_(), 3);
            refiningHallBlocks.add(requiredPos.m_7949_());
        }
        // The core is recorded as well, so cleanup removes the whole hall.
        refiningHallBlocks.add(refiningHallCore.m_7949_());
        // The hall must register as a complete refining workshop for the sect, or the mentor's
        // department assignment later has no hall to join.
        helper.m_246336_(data.reconcileLoadedWorkshopForGameTest(
                        level, sect.id, SectDepartmentType.REFINING, refiningHallCore),
                "Refining knowledge fixture must register one complete Refining Hall");

        // The discriminator is appended as the last character. A single digit keeps the final UUID
        // group at twelve characters.
        FakePlayer player = new FakePlayer(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-00000000510" + discriminator),
                "RefiningKnowledge" + discriminator));
        player.m_6034_(center.m_123341_() + 0.5D, center.m_123342_() + 1.0D, center.m_123343_() + 0.5D);
        // The player joins the sect before being added to the level.
        data.joinPlayer(player, sect.id, SectRole.OUTER_DISCIPLE);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        level.m_8834_(player);

        // Entity creation can return null, which is turned into a hard failure here.
        WanderingCultivatorEntity mentor = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (mentor == null) {
            throw new IllegalStateException("Could not create refining mentor");
        }
        mentor.m_6034_(center.m_123341_() + 1.5D, center.m_123342_() + 1.0D, center.m_123343_() + 0.5D);
        mentor.m_21557_(true);
        mentor.makeEphemeralForGameTest();
        // Membership is set on the entity itself and, through registerNpcMember, in the ledger.
        // The first test changes only the entity side to play a wrong-sect mentor.
        mentor.assignSectMembershipForGameTest(sect.id, sect.name, SectRole.ELDER, mentor.m_20183_());
        GameTestEntityIsolationHooks.markFixture(helper, mentor, FIXTURE_TAG);
        // Adding the mentor must report success, or the fixture fails here.
        helper.m_246336_(level.m_7967_(mentor), "Refining mentor must enter the fixture level");
        // 长老身份本身不足以授课，只有炼器部门任命才能让 mentor 传授炼器知识。
        data.registerNpcMember(mentor, sect.id, SectRole.ELDER, mentor.m_20183_(), null, null, null);
        // When false, the mentor stays an elder without a department, which is the first test's
        // starting state.
        if (assignRefining) {
            helper.m_246336_(data.assignDepartmentForGameTest(
                            sect.id, mentor.m_20148_(), SectDepartmentType.REFINING),
                    "Fixture mentor must enter the Refining Hall");
        }
        // The list of hall blocks is copied into an unmodifiable list.
        return new KnowledgeFixture(
                level, data, sect, player, mentor, List.copyOf(refiningHallBlocks));
    }

    /**
     * Always copies slots 0 to 5, the range that assertInputs later compares.
     */
    private static ItemStack[] snapshotInputs(RefiningCoreBlockEntity core) {
        ItemStack[] result = new ItemStack[6];
        for (int slot = 0; slot < result.length; slot++) {
            result[slot] = core.getIoContainer().m_8020_(slot).m_41777_();
        }
        return result;
    }

    /**
     * A stack counts only if it is not temporarily linked, is linked to the given core in the
     * given level, and is usable by this player.
     */
    private static boolean hasPersonalTokenForCore(
            ServerPlayer player, ServerLevel level, BlockPos corePos) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!SectTokenItem.isTemporaryLinked(stack)
                    && SectTokenItem.isLinkedToCore(stack, level, corePos)
                    && SectTokenItem.isUsableBy(stack, player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan that compares each entry read as a string; an empty list gives false.
     */
    private static boolean listContains(ListTag list, String expected) {
        for (int index = 0; index < list.size(); index++) {
            if (expected.equals(list.m_128778_(index))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks each slot separately with a message naming the slot index, so a failure points at one
     * slot.
     */
    private static void assertInputs(
            GameTestHelper helper, RefiningCoreBlockEntity core, ItemStack[] expected, String message) {
        for (int slot = 0; slot < expected.length; slot++) {
            helper.m_246336_(ItemStack.m_41728_(expected[slot], core.getIoContainer().m_8020_(slot)),
                    message + " at slot " + slot);
        }
    }

    /**
     * Accepts null and then does nothing. Otherwise it clears the conflict flag, leaves if still a
     * member, discards the mentor, removes the player, clears the hall blocks and finally drops
     * the sect record.
     */
    static void cleanupFixture(KnowledgeFixture fixture) {
        if (fixture == null) {
            return;
        }
        fixture.data.setRefiningKnowledgeAuthorityConflictForGameTest(fixture.sect.id, false);
        if (fixture.data.isRegisteredMember(fixture.player)) {
            fixture.data.leavePlayer(fixture.player, fixture.sect.id);
        }
        fixture.mentor.m_146870_();
        GameTestEntityIsolationHooks.removeRegisteredOrQuarantineFakePlayer(
                fixture.level, fixture.player);
        for (BlockPos pos : fixture.refiningHallBlocks) {
            fixture.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
        fixture.data.removeGeneratedSectRecordForGameTest(fixture.sect.id);
    }

    /**
     * Everything cleanupFixture needs to undo createFixture, passed from setup through the test
     * body to cleanup.
     */
    record KnowledgeFixture(
            ServerLevel level,
            SectSavedData data,
            SectSavedData.SectRecord sect,
            FakePlayer player,
            WanderingCultivatorEntity mentor,
            List<BlockPos> refiningHallBlocks) {
    }
}
