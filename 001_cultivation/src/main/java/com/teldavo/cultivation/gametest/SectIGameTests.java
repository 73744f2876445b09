/*
 * Runs game tests for generated sects: layout audits, backfilling of older saves, guard posts, the
 * virtual Treasury, theft response, crisis levels, task publishing quotas and array-radius
 * fitting. Most tests build a throwaway sect with fixture(), optionally add a pavilion and a
 * registered barrel prop, and spawn NPCs and fake players through the Fixture. They drive
 * SectSavedData, TreasuryMenu and the event handlers directly, and check world state, inventories
 * and saved NBT. The saved data is the only store of warehouse items, and props, menus and
 * save/load round trips are checked against it. Fixture tests end in a finally block that runs
 * Fixture.cleanup(), because every test shares one template arena.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.cultivation.sect.GeneratedSectArrayRadiusRules;
import com.teldavo.cultivation.cultivation.sect.SectCrisisLevel;
import com.teldavo.cultivation.cultivation.sect.SectDepartmentType;
import com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectTaskMarketRules;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectTreasuryHandler;
import com.teldavo.cultivation.inventory.TreasuryMenu;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.MinecartHopper;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Static holder for the tests. Template prefixing is turned off, so the plain TEMPLATE name is
 * used as given, not one derived from the class name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectIGameTests {
    /**
     * Every test names this one structure template, so all of them run in the same kind of arena.
     * That is why each fixture purges leftover tagged entities before it builds anything.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag given to markFixture for every spawned NPC, corpse and minecart, so
     * GameTestEntityIsolationHooks can find and purge them later.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:sect_i_fixture";

    private SectIGameTests() {
    }

    /**
     * Scans deterministic seeds through the plan digest without placing any blocks. Each plan must
     * have exactly one Treasury, no gatehouse unless it has an array, and a gatehouse count that
     * fits its scale. Gatehouses must also sit inside a fixed ring outside a 128-block dome.
     */
    @GameTest(
            m_177043_ = "sectI1PlanBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 80
    )
    public static void planHasOneTreasuryAndScaleBoundGatehousesOnlyWithArray(GameTestHelper helper) {
        // sawScale has one flag per array scale (0, 1, 2). Together with sawNoArray it shows the
        // seed range really covered every plan branch.
        boolean sawNoArray = false;
        boolean[] sawScale = new boolean[3];
        int domeRadius = 128;
        // The loop stops at the first seed by which a no-array plan and all three scales have been
        // seen, or after 20,000 seeds. The last check then fails if coverage was never reached.
        for (long seed = 1L; seed <= 20_000L && (!sawNoArray || !all(sawScale)); seed++) {
            long[] digest = SectSettlementFeature.sectIPlanDigestForTest(seed, domeRadius);
            // The test reads the digest as: index 0 is non-zero when the plan has an array, 1 is
            // the scale, 2 is the gatehouse count, 3 is the Treasury count, and 4 and 5 bound the
            // gatehouse distances.
            helper.m_246336_(digest[3] == 1L,
                    "Every generated sect plan must contain exactly one Treasury Pavilion");
            // A no-array plan must report zero gatehouses. continue skips the scale table, which
            // only covers plans with an array.
            if (digest[0] == 0L) {
                sawNoArray = true;
                helper.m_246336_(digest[2] == 0L,
                        "A plan without a protection array must never receive a Pillared Gatehouse");
                continue;
            }
            // The clamp maps any scale outside 0..2 onto the nearest end when marking coverage.
            // For example -1 marks slot 0 and 5 marks slot 2, while the min/max table below treats
            // every scale above 1 like scale 2.
            int scale = (int) digest[1];
            sawScale[Math.max(0, Math.min(2, scale))] = true;
            // Allowed gatehouse counts by scale: 0 gives 0..1, 1 gives 1..2, 2 or more gives 2..4.
            // A scale-1 plan with 3 gatehouses fails the check.
            int min = scale == 0 ? 0 : scale == 1 ? 1 : 2;
            int max = scale == 0 ? 1 : scale == 1 ? 2 : 4;
            helper.m_246336_(digest[2] >= min && digest[2] <= max,
                    "Gatehouse count must respect the 0-1 / 1-2 / 2-4 scale table");
            // The ring is only checked when gatehouses exist. With domeRadius 128, index 4 must be
            // at least 136 and index 5 at most 152.
            if (digest[2] > 0L) {
                helper.m_246336_(digest[4] >= domeRadius + 8L && digest[5] <= domeRadius + 24L,
                        "Every Pillared Gatehouse must stay on the R+8 through R+24 ring");
            }
        }
        helper.m_246336_(sawNoArray && all(sawScale),
                "The deterministic seed audit must cover no-array and all three array scales");
        helper.m_177412_();
    }

    /**
     * Emulates an older save by stripping the newer per-sect keys, then checks three things. The
     * reload must ask for a Treasury backfill. Registering the missing buildings must satisfy the
     * request. A second save/load round trip must not ask again.
     */
    @GameTest(
            m_177043_ = "sectI1BackfillBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 100
    )
    public static void oldSaveBackfillRequestsArePersistedAndIdempotent(GameTestHelper helper) {
        // A 48-block array sect, so the backfill request can also ask for gatehouses and not only
        // the Treasury.
        Fixture fixture = fixture(helper, "i1-backfill", true, 48);
        try {
            // Saves the live data to NBT, then removes four keys from every sect row. This
            // reproduces a record written before those fields existed.
            CompoundTag oldTag = fixture.data.m_7176_(new CompoundTag());
            ListTag records = oldTag.m_128437_("sects", 10);
            for (int i = 0; i < records.size(); i++) {
                CompoundTag row = records.m_128728_(i);
                row.m_128473_("treasuryContainers");
                row.m_128473_("guardPosts");
                row.m_128473_("corpseRecoveries");
                row.m_128473_("crisisDeathsCounted");
            }

            // Loading the stripped tag makes a separate SectSavedData. The live fixture.data keeps
            // its own state, and only the reloaded copy is checked and changed from here on.
            SectSavedData reloaded = SectSavedData.load(oldTag);
            SectSavedData.SectInfrastructureRequest request = reloaded.sectIBackfillRequests(fixture.level)
                    .stream()
                    .filter(candidate -> candidate.sectId().equals(fixture.sect.id))
                    .findFirst()
                    .orElse(null);
            helper.m_246336_(request != null && request.needsTreasury(),
                    "A pre-SECT-I record must request exactly the missing Treasury Pavilion");
            // Meets the request the way a backfill would: a 19x15 pavilion near the center, plus a
            // linked storage plate anchor one block up and two blocks south of the center.
            reloaded.registerBuilding(fixture.sect.id, "treasure_pavilion", fixture.center.m_7918_(-9, 0, -7), 19, 15);
            reloaded.setLinkedStoragePlateForGameTest(
                    fixture.sect.id,
                    fixture.center.m_7918_(0, 1, 2)
            );
            // Registers exactly as many gatehouses as the request lacks, spread 20 blocks apart
            // starting 60 blocks east: 60, 80, 100 and so on. No two share a footprint.
            for (int i = 0; i < request.missingGatehouses(); i++) {
                reloaded.registerBuilding(fixture.sect.id, "pillared_gatehouse",
                        fixture.center.m_7918_(60 + i * 20, 0, 0), 9, 15);
            }
            // A save and a fresh load prove the registered buildings persist. Checking only the
            // in-memory copy would not show that.
            CompoundTag once = reloaded.m_7176_(new CompoundTag());
            SectSavedData twice = SectSavedData.load(once);
            helper.m_246336_(twice.sectIBackfillRequests(fixture.level).stream()
                            .noneMatch(candidate -> candidate.sectId().equals(fixture.sect.id)),
                    "Registered backfill buildings must survive reload and never request duplicates");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks formal guard posts. Three registered gatehouses must each anchor one or two guards,
     * and the Treasury doors exactly two. Guards with formal posts and spare guards alike must
     * drop the shared legacy reception anchor. A dead post stays empty during its cooldown and is
     * later refilled by a different guard.
     */
    @GameTest(
            m_177043_ = "sectI1GuardBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 120
    )
    public static void gateAndTreasuryGuardPostsAnchorThenReplaceAfterCooldown(GameTestHelper helper) {
        // Uses a pavilion with an array, so the Treasury door posts exist alongside the gatehouse
        // posts.
        Fixture fixture = staffedTreasuryFixture(helper, "i1-guards", true);
        try {
            // Three gatehouses 58 blocks out, east, west and south of the center. Each one must
            // get its own roster.
            BlockPos gateA = fixture.center.m_7918_(58, 0, 0);
            BlockPos gateB = fixture.center.m_7918_(-58, 0, 0);
            BlockPos gateC = fixture.center.m_7918_(0, 0, 58);
            fixture.data.registerBuilding(fixture.sect.id, "pillared_gatehouse", gateA, 9, 15);
            fixture.data.registerBuilding(fixture.sect.id, "pillared_gatehouse", gateB, 9, 15);
            fixture.data.registerBuilding(fixture.sect.id, "pillared_gatehouse", gateC, 9, 15);
            // Twelve guards against at most 3 x 2 gate posts plus 2 door posts, which is 8. At
            // least four guards are left without a post, so the extras check below has a case to
            // cover.
            for (int i = 0; i < 12; i++) {
                fixture.npc(SectRole.GUARD_DISCIPLE, 3 + i, 11, "guard-" + i);
            }
            // Adds a master and an Enforcement elder before the tick. The tests call this before
            // every tick that assigns guards or Treasury staff.
            seedStableLeadership(fixture);
            fixture.data.tickSectISystemsForGameTest(fixture.level);

            int gatePosts = fixture.data.guardPostCountForGameTest(fixture.sect.id, "gatehouse", false);
            int gateACount = fixture.data.gatehouseGuardPostCountForGameTest(fixture.sect.id, gateA, false);
            int gateBCount = fixture.data.gatehouseGuardPostCountForGameTest(fixture.sect.id, gateB, false);
            int gateCCount = fixture.data.gatehouseGuardPostCountForGameTest(fixture.sect.id, gateC, false);
            // Each gate must hold 1..2 posts, and the gate total must equal the sum of the three.
            // The final flag on the post counts is passed as true in the last two checks, and the
            // gate total must be the same with it. Both door posts must be counted.
            helper.m_246336_(gateACount >= 1 && gateACount <= 2
                            && gateBCount >= 1 && gateBCount <= 2
                            && gateCCount >= 1 && gateCCount <= 2
                            && gatePosts == gateACount + gateBCount + gateCCount
                            && fixture.data.guardPostCountForGameTest(fixture.sect.id, "treasury_door", true) == 2
                            && fixture.data.guardPostCountForGameTest(fixture.sect.id, "gatehouse", true) == gatePosts,
                    "Every gatehouse must independently anchor 1-2 guards and every Treasury door exactly two");
            List<WanderingCultivatorEntity> allGuards = fixture.npcs.stream()
                    .filter(npc -> npc.getSectRole() == SectRole.GUARD_DISCIPLE)
                    .toList();
            // Guards with no durable post are the extras. The migration check below needs at least
            // one of them.
            long unassignedExtras = allGuards.stream()
                    .filter(npc -> !fixture.data.hasDurableGuardPost(fixture.sect.id, npc.m_20148_()))
                    .count();
            // Gives every guard the old shared anchor, then runs reconciliation. Every guard, with
            // a post or without, must come out with no legacy anchor.
            for (WanderingCultivatorEntity guard : allGuards) {
                guard.injectLegacyReceptionGuardAnchorForGameTest(fixture.center.m_7918_(41, 0, 41));
                guard.reconcileLegacyReceptionGuardAnchorForGameTest();
            }
            helper.m_246336_(unassignedExtras > 0L
                            && allGuards.stream().noneMatch(WanderingCultivatorEntity::hasLegacyReceptionGuardAnchorForGameTest),
                    "A formal gatehouse roster must retire the shared legacy anchor for assigned and extra guards");

            // Picks the first assigned gate guard as the one to kill. find() looks only through
            // NPCs this fixture spawned.
            UUID first = fixture.data.firstAssignedGuardForGameTest(fixture.sect.id, "gatehouse");
            WanderingCultivatorEntity dead = fixture.find(first);
            helper.m_246336_(dead != null,
                    "The legacy-anchor migration fixture must resolve the first assigned gate guard");
            // Throws after the failed check so the later dead.m_20148_() calls never run on null.
            if (dead == null) {
                throw new IllegalStateException("Missing assigned gate guard");
            }
            SectSavedData.SectDuty migratedDuty = fixture.data.sectDuty(
                    fixture.level,
                    fixture.sect.id,
                    dead.m_20148_()
            );
            helper.m_246336_(!dead.hasLegacyReceptionGuardAnchorForGameTest()
                            && fixture.data.hasDurableGuardPost(fixture.sect.id, dead.m_20148_())
                            && migratedDuty != null
                            && migratedDuty.kind() == SectSavedData.SectDutyKind.GUARD_POST,
                    "A durable gatehouse post must permanently retire the old shared reception anchor");
            // Removes the member from the saved roster only. The entity stays in the level until
            // cleanup.
            helper.m_246336_(fixture.data.removeNpcMember(dead),
                    "The replacement fixture must remove the currently assigned gate guard");
            // Reconciles at the current tick. The freed post must stay empty, so the count drops
            // by one.
            long now = fixture.level.m_46467_();
            fixture.data.reconcileGuardPostsForGameTest(fixture.level, fixture.sect.id, now);
            helper.m_246336_(fixture.data.guardPostCountForGameTest(fixture.sect.id, "gatehouse", true) == gatePosts - 1,
                    "A dead post must remain vacant during its replacement cooldown");
            // At now + 201 ticks the cooldown must have passed, so the post is refilled and the
            // count returns to its earlier value. The replacement must not be the removed guard.
            fixture.data.reconcileGuardPostsForGameTest(fixture.level, fixture.sect.id, now + 201L);
            UUID replacement = fixture.data.firstAssignedGuardForGameTest(fixture.sect.id, "gatehouse");
            helper.m_246336_(replacement != null && !replacement.equals(first)
                            && fixture.data.guardPostCountForGameTest(fixture.sect.id, "gatehouse", true) == gatePosts,
                    "After cooldown a distinct Enforcement Hall guard must visibly refill the post");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks that props hold no items, and that each stocked item keeps its virtual slot index
     * when counts change and across a save and load.
     */
    @GameTest(
            m_177043_ = "sectI2VirtualViewBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 80
    )
    public static void physicalPropsStayEmptyAndVirtualSlotsRemainStable(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-virtual-view");
        try {
            // Two separate stocks, 8 and 5, in the saved warehouse. Nothing is written into the
            // barrel.
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 8));
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42616_, 5));
            // Projection runs once so props and slots are in their published state before the slot
            // indexes are read.
            fixture.data.projectTreasury(fixture.level, fixture.sect.id);
            int diamondSlot = firstVirtualSlot(fixture.data, fixture.sect.id, Items.f_42415_);
            int emeraldSlot = firstVirtualSlot(fixture.data, fixture.sect.id, Items.f_42616_);

            // Adding 2 more of the first item must merge into its existing slot, making 8 + 2 =
            // 10, and the index must not move.
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 2));
            int diamondAfter = firstVirtualSlot(fixture.data, fixture.sect.id, Items.f_42415_);
            SectSavedData reloaded = SectSavedData.load(fixture.data.m_7176_(new CompoundTag()));
            // The barrel must hold none of either item. The two slots must be distinct and valid.
            // The reloaded copy must show the same index with count 10.
            helper.m_246336_(count(fixture.container, Items.f_42415_) == 0
                            && count(fixture.container, Items.f_42616_) == 0
                            && diamondSlot >= 0 && emeraldSlot >= 0
                            && diamondSlot != emeraldSlot
                            && diamondAfter == diamondSlot
                            && firstVirtualSlot(reloaded, fixture.sect.id, Items.f_42415_) == diamondSlot
                            && reloaded.treasuryVirtualSlots(fixture.sect.id).get(diamondSlot).m_41613_() == 10,
                    "SavedData must be the only inventory; virtual slots must remain stable across count changes and reload");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Runs a full menu round trip. PICKUP withdraws all 8 from the saved data and flags the actor
     * as a thief. PICKUP on slot 0 deposits them back. A creative CLONE click must not copy
     * anything.
     */
    @GameTest(
            m_177043_ = "sectI2VirtualMenuBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 100
    )
    public static void virtualMenuWithdrawAndDepositMutateAuthorityDirectly(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-virtual-menu");
        try {
            // An outer disciple is not exempt from theft, so a withdrawal must flag this player.
            ServerPlayer player = fixture.player(SectRole.OUTER_DISCIPLE, "actor");
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 8));
            // 201 is only a menu container id. Each open menu in these tests gets its own id.
            TreasuryMenu menu = openTreasuryMenu(fixture, player, 201, fixture.containerPos);
            int globalSlot = menu.globalSlotForGameTest(Items.f_42415_);
            // Button 0 PICKUP on the item's global slot moves the whole stack of 8 onto the
            // cursor.
            clickVirtual(menu, player, globalSlot, 0, ClickType.PICKUP);

            helper.m_246336_(menu.m_142621_().m_150930_(Items.f_42415_)
                            && menu.m_142621_().m_41613_() == 8
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 0
                            && fixture.data.isTreasuryThiefForGameTest(fixture.sect.id, player.m_20148_())
                            && count(fixture.container, Items.f_42415_) == 0,
                    "A menu withdrawal must debit authority once and attribute the exact actor");

            // With the 8 still carried, a PICKUP on global slot 0 (page 0, slot 0) must put them
            // back. The saved count returns to 8 and the barrel is untouched.
            clickVirtual(menu, player, 0, 0, ClickType.PICKUP);
            helper.m_246336_(menu.m_142621_().m_41619_()
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 8
                            && count(fixture.container, Items.f_42415_) == 0,
                    "A menu deposit must credit authority without touching BlockEntity NBT");

            // Sets the flag the creative CLONE path checks. Button 2 with CLONE is the
            // middle-click copy gesture, and the cursor must stay empty.
            player.m_150110_().f_35937_ = true;
            clickVirtual(menu, player, globalSlot, 2, ClickType.CLONE);
            helper.m_246336_(menu.m_142621_().m_41619_()
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 8,
                    "Creative CLONE must not manufacture a copy from an authority slot");
            closeTreasuryMenu(player, menu);
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Opens one menu per click type for separate fake players over the same seeded stock. Then it
     * checks that each type either withdraws through the saved data or does nothing. The barrel
     * must never hold items.
     */
    @GameTest(
            m_177043_ = "sectI2ClickTypeMatrixBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 160
    )
    public static void everyClickTypeKeepsDisplaySlotsVirtualAndConservesItems(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-click-matrix");
        try {
            // Seven distinct items. Each is stocked with 3, except the last (the one PICKUP_ALL
            // targets), which gets 4. That makes the collect results distinct from the other
            // items.
            Item[] stock = {
                    Items.f_42415_, Items.f_42616_, Items.f_42417_, Items.f_42416_,
                    Items.f_42534_, Items.f_42451_, Items.f_42413_
            };
            for (Item item : stock) {
                fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(item, item == Items.f_42413_ ? 4 : 3));
            }

            // Every actor is a MASTER, so theft handling does not change the conservation checks.
            // Each has its own menu id from 511 to 517.
            ServerPlayer pickup = fixture.player(SectRole.MASTER, "matrix-pickup");
            TreasuryMenu pickupMenu = openTreasuryMenu(fixture, pickup, 511, fixture.containerPos);
            clickVirtual(pickupMenu, pickup, pickupMenu.globalSlotForGameTest(Items.f_42415_), 0, ClickType.PICKUP);

            ServerPlayer quickMove = fixture.player(SectRole.MASTER, "matrix-quickmove");
            TreasuryMenu quickMoveMenu = openTreasuryMenu(fixture, quickMove, 512, fixture.containerPos);
            clickVirtual(quickMoveMenu, quickMove, quickMoveMenu.globalSlotForGameTest(Items.f_42616_), 0, ClickType.QUICK_MOVE);

            ServerPlayer swap = fixture.player(SectRole.MASTER, "matrix-swap");
            TreasuryMenu swapMenu = openTreasuryMenu(fixture, swap, 513, fixture.containerPos);
            clickVirtual(swapMenu, swap, swapMenu.globalSlotForGameTest(Items.f_42417_), 0, ClickType.SWAP);

            ServerPlayer throwing = fixture.player(SectRole.MASTER, "matrix-throw");
            TreasuryMenu throwMenu = openTreasuryMenu(fixture, throwing, 514, fixture.containerPos);
            // THROW can drop the withdrawn stack into the world. ironTotal below counts every
            // place those items can end up.
            clickVirtual(throwMenu, throwing, throwMenu.globalSlotForGameTest(Items.f_42416_), 0, ClickType.THROW);

            ServerPlayer clone = fixture.player(SectRole.MASTER, "matrix-clone");
            clone.m_150110_().f_35937_ = true;
            TreasuryMenu cloneMenu = openTreasuryMenu(fixture, clone, 515, fixture.containerPos);
            clickVirtual(cloneMenu, clone, cloneMenu.globalSlotForGameTest(Items.f_42534_), 2, ClickType.CLONE);

            ServerPlayer drag = fixture.player(SectRole.MASTER, "matrix-drag");
            TreasuryMenu dragMenu = openTreasuryMenu(fixture, drag, 516, fixture.containerPos);
            int redstoneSlot = dragMenu.globalSlotForGameTest(Items.f_42451_);
            // The three QUICK_CRAFT phases use buttons 0, 1 and 2, which are the start, add-slot
            // and end steps of a drag. All three are aimed at the virtual slot, and none may take
            // from it.
            clickVirtual(dragMenu, drag, redstoneSlot, 0, ClickType.QUICK_CRAFT);
            clickVirtual(dragMenu, drag, redstoneSlot, 1, ClickType.QUICK_CRAFT);
            clickVirtual(dragMenu, drag, redstoneSlot, 2, ClickType.QUICK_CRAFT);

            ServerPlayer collect = fixture.player(SectRole.MASTER, "matrix-collect");
            TreasuryMenu collectMenu = openTreasuryMenu(fixture, collect, 517, fixture.containerPos);
            int coalGlobal = collectMenu.globalSlotForGameTest(Items.f_42413_);
            // PICKUP_ALL aimed at a virtual slot with an empty cursor must gather nothing from the
            // saved data.
            clickVirtual(collectMenu, collect, coalGlobal, 0, ClickType.PICKUP_ALL);

            // Seed a carried stack and a matching player-inventory stack, then
            // collect from a player slot instead of a virtual one.
            collect.m_150109_().m_6836_(9, new ItemStack(Items.f_42413_, 1));
            // The cursor is given 1 item and inventory slot 9 holds 1 more. Index 55 lies past the
            // 0..53 range clickVirtual uses for virtual slots.
            collectMenu.m_142503_(new ItemStack(Items.f_42413_, 1));
            collectMenu.m_150399_(55, 0, ClickType.PICKUP_ALL, collect);

            // Sums the warehouse count, the thrower's inventory, the thrower's cursor and item
            // entities within 8 blocks of the prop. If THROW neither creates nor loses items, the
            // total equals the 3 that were stocked.
            int ironTotal = fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42416_)
                    + count(throwing.m_150109_(), Items.f_42416_)
                    + throwMenu.m_142621_().m_41613_()
                    + countWorldItems(fixture.level, fixture.containerPos, Items.f_42416_, 8.0D);
            helper.m_246336_(pickupMenu.m_142621_().m_150930_(Items.f_42415_)
                            && pickupMenu.m_142621_().m_41613_() == 3,
                    "PICKUP must withdraw through the authority seam");
            helper.m_246336_(count(quickMove.m_150109_(), Items.f_42616_) == 3,
                    "QUICK_MOVE must withdraw through the authority seam");
            helper.m_246336_(swap.m_150109_().m_8020_(0).m_150930_(Items.f_42417_)
                            && swap.m_150109_().m_8020_(0).m_41613_() == 3,
                    "SWAP must withdraw through the authority seam");
            helper.m_246336_(ironTotal == 3,
                    "THROW must conserve authority plus the admitted ItemEntity");
            helper.m_246336_(cloneMenu.m_142621_().m_41619_()
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42534_) == 3,
                    "CLONE must not materialize an authority view");
            helper.m_246336_(dragMenu.m_142621_().m_41619_()
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42451_) == 3,
                    "Every QUICK_CRAFT phase must ignore authority views");
            // The cursor must hold 2: its own 1 plus the 1 gathered from slot 9. The warehouse
            // must still hold all 4 of that item, and the barrel none.
            helper.m_246336_(collectMenu.m_142621_().m_150930_(Items.f_42413_)
                            && collectMenu.m_142621_().m_41613_() == 2
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42413_) == 4
                            && count(fixture.container, Items.f_42413_) == 0,
                    "Direct and player-slot-origin PICKUP_ALL must never scan an authority view");

            // Closes every menu before success so each player's menu field is put back and no
            // session outlives the test.
            closeTreasuryMenu(pickup, pickupMenu);
            closeTreasuryMenu(quickMove, quickMoveMenu);
            closeTreasuryMenu(swap, swapMenu);
            closeTreasuryMenu(throwing, throwMenu);
            closeTreasuryMenu(clone, cloneMenu);
            closeTreasuryMenu(drag, dragMenu);
            closeTreasuryMenu(collect, collectMenu);
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks that QUICK_MOVE out of the Treasury follows survival insertion rules in every game
     * mode. Either the whole stack fits into the general inventory or nothing is withdrawn. Armor,
     * offhand and creative instabuild must never add space.
     */
    @GameTest(
            m_177043_ = "sectI2QuickMoveSurvivalSemanticsBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 160
    )
    public static void quickMoveUsesSurvivalInsertionSemanticsForEveryGameMode(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-quickmove-inventory-matrix");
        try {
            ServerPlayer full = fixture.player(SectRole.MASTER, "quick-full");
            ServerPlayer armorOnly = fixture.player(SectRole.MASTER, "quick-armor-only");
            ServerPlayer offhandOnly = fixture.player(SectRole.MASTER, "quick-offhand-only");
            ServerPlayer merge = fixture.player(SectRole.MASTER, "quick-merge");
            ServerPlayer survivalOverflow = fixture.player(SectRole.MASTER, "quick-survival-overflow");
            ServerPlayer creativeFull = fixture.player(SectRole.MASTER, "quick-creative-full");
            ServerPlayer creativeOverflow = fixture.player(SectRole.MASTER, "quick-creative-overflow");
            ServerPlayer creativeMerge = fixture.player(SectRole.MASTER, "quick-creative-merge");
            // Five survival players and three creative ones. The creative check confirms that
            // setting creative mode really sets the flag the instabuild branch reads.
            for (ServerPlayer player : List.of(full, armorOnly, offhandOnly, merge, survivalOverflow)) {
                player.m_143403_(GameType.SURVIVAL);
            }
            for (ServerPlayer player : List.of(creativeFull, creativeOverflow, creativeMerge)) {
                player.m_143403_(GameType.CREATIVE);
                helper.m_246336_(player.m_150110_().f_35937_,
                        "Creative QUICK_MOVE fixtures must exercise the real instabuild branch");
            }

            // Filling from 0 to the container size covers every inventory slot, including armor
            // and offhand. The player starts with no free room at all.
            fillInventory(full, 0, full.m_150109_().m_6643_(), Items.f_42594_, 64);
            fillInventory(armorOnly, 0, armorOnly.m_150109_().m_6643_(), Items.f_42594_, 64);
            // Slots 36 to 39 are the armor slots of the player inventory. Only they are freed
            // here, so the only free room is armor.
            for (int slot = 36; slot <= 39; slot++) {
                armorOnly.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
            fillInventory(offhandOnly, 0, offhandOnly.m_150109_().m_6643_(), Items.f_42594_, 64);
            // Slot 40 is the offhand. Freeing only it leaves the offhand as the only free slot.
            offhandOnly.m_150109_().m_6836_(40, ItemStack.f_41583_);
            fillInventory(merge, 0, merge.m_150109_().m_6643_(), Items.f_42594_, 64);
            // A 62 stack plus the 2 stocked below is 64, an exact fit. The survival-overflow
            // player instead gets 62 against an incoming 3, which makes 65 and overflows.
            merge.m_150109_().m_6836_(10, new ItemStack(Items.f_42416_, 62));
            fillInventory(survivalOverflow, 0, survivalOverflow.m_150109_().m_6643_(), Items.f_42594_, 64);
            survivalOverflow.m_150109_().m_6836_(10, new ItemStack(Items.f_42534_, 62));

            fillInventory(creativeFull, 0, creativeFull.m_150109_().m_6643_(), Items.f_42594_, 64);
            fillInventory(creativeOverflow, 0, creativeOverflow.m_150109_().m_6643_(), Items.f_42594_, 64);
            // The creative players repeat the cases: creativeOverflow has 62 + 3, creativeMerge 62
            // + 2, and creativeFull has no room.
            creativeOverflow.m_150109_().m_6836_(10, new ItemStack(Items.f_42692_, 62));
            fillInventory(creativeMerge, 0, creativeMerge.m_150109_().m_6643_(), Items.f_42594_, 64);
            creativeMerge.m_150109_().m_6836_(10, new ItemStack(Items.f_151052_, 62));

            // Each player's target item is stocked separately, with 2 for the two exact-fit cases
            // and 3 for the others. The counts after the clicks show which withdrawals went
            // through.
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 3));
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42616_, 3));
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42417_, 3));
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42416_, 2));
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42534_, 3));
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42451_, 3));
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42692_, 3));
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_151052_, 2));

            TreasuryMenu fullMenu = openTreasuryMenu(fixture, full, 531, fixture.containerPos);
            TreasuryMenu armorMenu = openTreasuryMenu(fixture, armorOnly, 532, fixture.containerPos);
            TreasuryMenu offhandMenu = openTreasuryMenu(fixture, offhandOnly, 533, fixture.containerPos);
            TreasuryMenu mergeMenu = openTreasuryMenu(fixture, merge, 534, fixture.containerPos);
            TreasuryMenu survivalOverflowMenu = openTreasuryMenu(fixture, survivalOverflow, 535, fixture.containerPos);
            TreasuryMenu creativeFullMenu = openTreasuryMenu(fixture, creativeFull, 536, fixture.containerPos);
            TreasuryMenu creativeOverflowMenu = openTreasuryMenu(fixture, creativeOverflow, 537, fixture.containerPos);
            TreasuryMenu creativeMergeMenu = openTreasuryMenu(fixture, creativeMerge, 538, fixture.containerPos);

            clickVirtual(fullMenu, full, fullMenu.globalSlotForGameTest(Items.f_42415_), 0, ClickType.QUICK_MOVE);
            clickVirtual(armorMenu, armorOnly, armorMenu.globalSlotForGameTest(Items.f_42616_), 0, ClickType.QUICK_MOVE);
            clickVirtual(offhandMenu, offhandOnly, offhandMenu.globalSlotForGameTest(Items.f_42417_), 0, ClickType.QUICK_MOVE);
            clickVirtual(mergeMenu, merge, mergeMenu.globalSlotForGameTest(Items.f_42416_), 0, ClickType.QUICK_MOVE);
            clickVirtual(survivalOverflowMenu, survivalOverflow,
                    survivalOverflowMenu.globalSlotForGameTest(Items.f_42534_), 0, ClickType.QUICK_MOVE);
            clickVirtual(creativeFullMenu, creativeFull,
                    creativeFullMenu.globalSlotForGameTest(Items.f_42451_), 0, ClickType.QUICK_MOVE);
            clickVirtual(creativeOverflowMenu, creativeOverflow,
                    creativeOverflowMenu.globalSlotForGameTest(Items.f_42692_), 0, ClickType.QUICK_MOVE);
            clickVirtual(creativeMergeMenu, creativeMerge,
                    creativeMergeMenu.globalSlotForGameTest(Items.f_151052_), 0, ClickType.QUICK_MOVE);

            // Each rejected case must leave its stock in the saved data and put nothing in the
            // inventory. The two exact-fit cases must empty their stock and bring slot 10 to 64.
            helper.m_246336_(fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 3
                            && count(full.m_150109_(), Items.f_42415_) == 0,
                    "A completely full inventory must reject QUICK_MOVE without authority debit");
            helper.m_246336_(fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42616_) == 3
                            && count(armorOnly.m_150109_(), Items.f_42616_) == 0,
                    "Empty armor slots are not vanilla general-inventory insertion capacity");
            helper.m_246336_(fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42417_) == 3
                            && count(offhandOnly.m_150109_(), Items.f_42417_) == 0,
                    "An empty offhand is not a vanilla general-inventory insertion slot");
            helper.m_246336_(fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42416_) == 0
                            && merge.m_150109_().m_8020_(10).m_150930_(Items.f_42416_)
                            && merge.m_150109_().m_8020_(10).m_41613_() == 64,
                    "A real partial main-inventory stack must accept exactly the simulated amount");
            helper.m_246336_(fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42534_) == 3
                            && survivalOverflow.m_150109_().m_8020_(10).m_41613_() == 62,
                    "Survival 62/64 plus incoming 3 must reject the whole withdrawal");
            helper.m_246336_(fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42451_) == 3
                            && count(creativeFull.m_150109_(), Items.f_42451_) == 0,
                    "Creative instabuild must not void a fully rejected Treasury withdrawal");
            helper.m_246336_(fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42692_) == 3
                            && creativeOverflow.m_150109_().m_8020_(10).m_41613_() == 62,
                    "Creative 62/64 plus incoming 3 must not receive two while debiting three");
            helper.m_246336_(fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_151052_) == 0
                            && creativeMerge.m_150109_().m_8020_(10).m_41613_() == 64,
                    "Creative exact-fit QUICK_MOVE must deliver exactly the authority debit");
            // Beyond the per-item checks, the barrel must stay empty after all eight clicks.
            helper.m_246336_(fixture.container.m_7983_(),
                    "The QUICK_MOVE matrix must never materialize BlockEntity inventory");

            closeTreasuryMenu(full, fullMenu);
            closeTreasuryMenu(armorOnly, armorMenu);
            closeTreasuryMenu(offhandOnly, offhandMenu);
            closeTreasuryMenu(merge, mergeMenu);
            closeTreasuryMenu(survivalOverflow, survivalOverflowMenu);
            closeTreasuryMenu(creativeFull, creativeFullMenu);
            closeTreasuryMenu(creativeOverflow, creativeOverflowMenu);
            closeTreasuryMenu(creativeMerge, creativeMergeMenu);
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks that when a toss is cancelled the THROW click changes nothing. The withdrawal is
     * dropped and the player is not flagged, because the drop is attempted before the saved data
     * is debited.
     */
    @GameTest(
            m_177043_ = "sectI2ThrowCancellationBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 100
    )
    public static void cancelledThrowLeavesAuthorityAndTheftStateUntouched(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-throw-cancel");
        // Declared outside the try so the finally block can unregister it if anything between
        // creation and the end of the test throws.
        CancelTreasuryToss cancel = null;
        try {
            ServerPlayer player = fixture.player(SectRole.OUTER_DISCIPLE, "throw-cancel");
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 4));
            TreasuryMenu menu = openTreasuryMenu(fixture, player, 521, fixture.containerPos);
            // The listener cancels only this player's first ItemTossEvent. It sits on the global
            // Forge bus, so it must be removed afterwards.
            cancel = new CancelTreasuryToss(player.m_20148_());
            MinecraftForge.EVENT_BUS.register(cancel);
            clickVirtual(menu, player, menu.globalSlotForGameTest(Items.f_42415_), 0, ClickType.THROW);
            // Four stock must remain, no item entity may lie within 8 blocks, and the actor must
            // not be flagged as a thief.
            helper.m_246336_(cancel.canceled
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 4
                            && countWorldItems(fixture.level, fixture.containerPos, Items.f_42415_, 8.0D) == 0
                            && !fixture.data.isTreasuryThiefForGameTest(fixture.sect.id, player.m_20148_()),
                    "A canceled ItemTossEvent/null drop must occur before authority debit");
            closeTreasuryMenu(player, menu);
            helper.m_177412_();
        } finally {
            // Unregisters even on failure, so the listener never outlives this test on the shared
            // bus.
            if (cancel != null) {
                MinecraftForge.EVENT_BUS.unregister(cancel);
            }
            fixture.cleanup();
        }
    }

    /**
     * Checks automation against the prop. The item handler capability must yield nothing and
     * refuse inserts. A hopper block and a hopper minecart directly below must also end up empty
     * while the saved data keeps its 8.
     */
    @GameTest(
            m_177043_ = "sectI2VirtualAutomationBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 120
    )
    public static void hopperPipeAndMinecartHaveNoPhysicalInventoryToExtract(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-virtual-automation");
        MinecartHopper minecart = null;
        try {
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 8));
            fixture.data.projectTreasury(fixture.level, fixture.sect.id);
            BlockEntity prop = fixture.level.m_7702_(fixture.containerPos);
            // Extracting 8 from slot 0 must return an empty stack. orElse(empty) also covers a
            // block entity that has no handler.
            ItemStack extracted = prop.getCapability(ForgeCapabilities.ITEM_HANDLER)
                    .map(handler -> handler.extractItem(0, 8, false))
                    .orElse(ItemStack.f_41583_);
            // An insert returns the part that was not accepted. A fully rejected insert hands back
            // all 3.
            ItemStack rejectedInsert = prop.getCapability(ForgeCapabilities.ITEM_HANDLER)
                    .map(handler -> handler.insertItem(0, new ItemStack(Items.f_42616_, 3), false))
                    .orElse(ItemStack.f_41583_);

            // The hopper goes one block below the prop, and the minecart stands in that same
            // column, so both are placed under the prop.
            BlockPos hopperPos = fixture.containerPos.m_7495_();
            fixture.level.m_7731_(hopperPos, Blocks.f_50332_.m_49966_(), 3);
            BlockEntity hopperBlockEntity = fixture.level.m_7702_(hopperPos);
            minecart = EntityType.f_20473_.m_20615_(fixture.level);
            // Throws after the failed check so the minecart is never used while null.
            helper.m_246336_(minecart != null, "Expected a real hopper minecart fixture");
            if (minecart == null) {
                throw new IllegalStateException("Missing hopper minecart entity type");
            }
            minecart.m_7678_(fixture.containerPos.m_123341_() + 0.5D,
                    fixture.containerPos.m_123342_() - 1.0D,
                    fixture.containerPos.m_123343_() + 0.5D,
                    0.0F, 0.0F);
            // Tagged before spawning so the isolation purge can find the minecart even if the test
            // fails midway.
            GameTestEntityIsolationHooks.markFixture(helper, minecart, FIXTURE_TAG);
            helper.m_246336_(fixture.level.m_7967_(minecart),
                    "The hopper minecart must enter the real server level");
            // Scrub the prop once through the production seam, then let the
            // minecart tick against it.
            SectTreasuryHandler.rejectTreasuryAutomation(fixture.level, fixture.data);
            minecart.m_8119_();
            helper.m_246336_(extracted.m_41619_()
                            && rejectedInsert.m_150930_(Items.f_42616_)
                            && rejectedInsert.m_41613_() == 3
                            && hopperBlockEntity instanceof HopperBlockEntity hopper
                            && hopper.m_59409_()
                            && count(minecart, Items.f_42415_) == 0
                            && count(fixture.container, Items.f_42415_) == 0
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 8,
                    "Pipes, block hoppers and hopper minecarts must find only an empty prop");
            helper.m_177412_();
        } finally {
            // Discards the minecart unless it is already removed, so it never outlives this test.
            if (minecart != null && !minecart.m_213877_()) {
                minecart.m_146870_();
            }
            fixture.cleanup();
        }
    }

    /**
     * Writes items straight into the barrel behind the saved data's back. The scrub must delete
     * them without crediting the warehouse, and the existing 8 of the other item must stay.
     */
    @GameTest(
            m_177043_ = "sectI2RawPropMutationBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 80
    )
    public static void unauthorizedRawBlockEntityMutationIsPurgedWithoutAuthorityCredit(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-raw-prop");
        try {
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 8));
            // setItem followed by setChanged is a raw block-entity write. No Treasury method is
            // called.
            fixture.container.m_6836_(0, new ItemStack(Items.f_42616_, 3));
            fixture.container.m_6596_();
            SectTreasuryHandler.rejectTreasuryAutomation(fixture.level, fixture.data);
            helper.m_246336_(count(fixture.container, Items.f_42616_) == 0
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42616_) == 0
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 8,
                    "Unsupported raw BlockEntity writes must be scrubbed without altering authority");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Posts a break event for the registered prop. The break must go ahead, drop nothing, leave
     * the 9 stocked items alone, unregister the prop and log exactly one broken-container event.
     */
    @GameTest(
            m_177043_ = "sectI2PropBreakBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 80
    )
    public static void breakingEmptyPropLeavesWarehouseUntouchedAndLogsEvent(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-prop-break");
        try {
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42417_, 9));
            fixture.data.projectTreasury(fixture.level, fixture.sect.id);
            ServerPlayer breaker = fixture.player(SectRole.MASTER, "breaker");
            BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(
                    fixture.level,
                    fixture.containerPos,
                    fixture.level.m_8055_(fixture.containerPos),
                    breaker
            );
            // Posting the event runs the handlers but does not remove the block. Nothing is
            // dropped, and the world is left unchanged until the manual removal below.
            MinecraftForge.EVENT_BUS.post(event);
            helper.m_246336_(!event.isCanceled()
                            && count(fixture.container, Items.f_42417_) == 0
                            && countWorldItems(fixture.level, fixture.containerPos, Items.f_42417_, 3.0D) == 0
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42417_) == 9
                            && fixture.data.treasuryContainerPositions(fixture.sect.id).isEmpty()
                            && fixture.data.eventCountForGameTest(fixture.sect.id,
                            SectSavedData.SectEventType.TREASURY_CONTAINER_BROKEN) == 1,
                    "Breaking a prop must unregister/log it while authority stays unchanged");
            // Removes the barrel by hand, since only the event was posted.
            fixture.level.m_7731_(fixture.containerPos, Blocks.f_50016_.m_49966_(), 3);
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Builds an older save holding legacy Treasury fields and a receipt in the block entity, then
     * drives recovery in three stages. A full warehouse refuses the import and keeps its evidence.
     * The chunk-load path only queues a single recovery. A later import credits all items once and
     * clears every trace. A final reload must not import again.
     */
    @GameTest(
            m_177043_ = "sectI2UnreleasedDevRecoveryBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 260
    )
    public static void unreleasedDevPhysicalFallbackRetriesAndImportsExactlyOnce(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-unreleased-dev-recovery");
        try {
            // 324 singleton stacks, each with a distinct custom tag so none can merge. They fill
            // the warehouse to capacity for the first recovery attempt.
            for (int slot = 0; slot < 324; slot++) {
                ItemStack filler = new ItemStack(Items.f_41905_);
                filler.m_41784_().m_128405_("devRecoverySlot", slot);
                fixture.data.addWarehouseStackForGameTest(fixture.sect.id, filler);
            }
            helper.m_246336_(fixture.data.warehouseStackSlotsForGameTest(fixture.sect.id) == 324,
                    "The first recovery attempt needs a truly full authority warehouse");
            // A real stack of 4 in barrel slot 0, plus a block-entity receipt for the same stack
            // with state 3. Together they stand for items left in the prop.
            ItemStack physical = new ItemStack(Items.f_42415_, 4);
            fixture.container.m_6836_(0, physical.m_41777_());
            // A name-based UUID built from the sect id, so the same receipt id comes out every
            // time and the saved rows can refer to it.
            UUID receiptId = UUID.nameUUIDFromBytes(
                    ("sect-i:unreleased-dev-recovery:" + fixture.sect.id).getBytes(StandardCharsets.UTF_8));
            BlockEntity blockEntity = fixture.level.m_7702_(fixture.containerPos);
            putLegacyReceipt(blockEntity, fixture.sect.id, fixture.containerPos, receiptId, 3, physical);
            // Writes the live data to NBT, then adds the older fields to that tag. The record is
            // quarantined and given pending deposits, a legacy copy of them, the prop's packed
            // position in the pending-container list, a finalized receipt marked as a removal, and
            // committed ids both on the record and at the root.
            CompoundTag oldSavedData = fixture.data.m_7176_(new CompoundTag());
            CompoundTag oldRecord = findSectTag(oldSavedData, fixture.sect.id);
            oldRecord.m_128379_("treasuryQuarantined", true);
            ListTag pending = new ListTag();
            pending.add(legacyPendingTag(receiptId, fixture.containerPos, physical, fixture.level.m_46467_()));
            oldRecord.m_128365_("treasuryPendingDeposits", pending);
            // m_6426_ makes a copy, so the legacy list and the current list are separate tag
            // objects with the same rows.
            oldRecord.m_128365_("legacyTreasuryPendingDeposits", pending.m_6426_());
            oldRecord.m_128388_("legacyTreasuryContainersPending",
                    new long[]{fixture.containerPos.m_121878_()});
            CompoundTag finalizedRow = legacyPendingTag(receiptId, fixture.containerPos, physical,
                    fixture.level.m_46467_());
            finalizedRow.m_128379_("removal", true);
            ListTag finalized = new ListTag();
            finalized.add(finalizedRow);
            oldRecord.m_128365_("treasuryFinalizedReceipts", finalized);
            ListTag committed = new ListTag();
            CompoundTag committedRow = new CompoundTag();
            committedRow.m_128362_("id", receiptId);
            committed.add(committedRow);
            oldRecord.m_128365_("legacyTreasuryCommittedTransactions", committed.m_6426_());
            oldSavedData.m_128365_("treasuryCommittedTransactions", committed);

            // Recovery on the loaded copy hits the full 324-slot warehouse. It must keep the 4 in
            // the barrel, credit nothing, store a retry marker and leave the receipt in place.
            SectSavedData reloaded = SectSavedData.load(oldSavedData);
            reloaded.recoverUnreleasedTreasuryChunk(
                    fixture.level,
                    fixture.level.m_46745_(fixture.containerPos)
            );
            CompoundTag waiting = reloaded.m_7176_(new CompoundTag());
            CompoundTag waitingRecord = findSectTag(waiting, fixture.sect.id);
            helper.m_246336_(count(fixture.container, Items.f_42415_) == 4
                            && reloaded.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 0
                            && waitingRecord.m_128441_(
                            "treasuryUnreleasedDevRecoveryPositions")
                            && blockEntity.getPersistentData()
                            .m_128441_("teldavo_cultivation:treasury_receipt"),
                    "Capacity rejection must retain the physical payload and one retry marker");

            // This and the next stage work on the live fixture.data, not on the reloaded copy. One
            // filler is removed so the import has room.
            helper.m_246336_(fixture.data.removeWarehouseItemsForGameTest(
                            fixture.sect.id,
                            Items.f_41905_,
                            1
                    ) == 1,
                    "The live authority must expose one slot before the deferred-boundary probe");
            fixture.data.stageUnreleasedTreasuryRecoveryForGameTest(
                    fixture.sect.id,
                    fixture.containerPos
            );
            // The pending-recovery queue is static handler state, so it is cleared first.
            // Otherwise entries from other tests would change the count.
            SectTreasuryHandler.clearPendingChunkRecoveriesForGameTest();
            ChunkEvent.Load loadEvent = new ChunkEvent.Load(
                    fixture.level.m_46745_(fixture.containerPos),
                    false
            );
            // The same load event is fired twice. The queue must hold one entry for this chunk
            // position, and the load handler itself must not touch the block entity.
            SectTreasuryHandler.onChunkLoad(loadEvent);
            SectTreasuryHandler.onChunkLoad(loadEvent);
            helper.m_246336_(SectTreasuryHandler.pendingChunkRecoveriesForGameTest() == 1
                            && count(fixture.container, Items.f_42415_) == 4
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 0,
                    "ChunkEvent.Load must only deduplicate one ChunkPos; it must not touch the BE");
            // Draining with the server runs the queued recovery. Only this step may import the 4
            // and delete the receipt and all older fields.
            SectTreasuryHandler.drainPendingChunkRecoveriesForGameTest(
                    fixture.level.m_7654_()
            );
            CompoundTag deferredNormalized = fixture.data.m_7176_(new CompoundTag());
            helper.m_246336_(SectTreasuryHandler.pendingChunkRecoveriesForGameTest() == 0
                            && fixture.container.m_7983_()
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 4
                            && !blockEntity.getPersistentData()
                            .m_128441_("teldavo_cultivation:treasury_receipt")
                            && !hasUnreleasedTreasuryFields(
                            deferredNormalized,
                            findSectTag(deferredNormalized, fixture.sect.id)
                    ),
                    "Only the loaded-only ServerTick consumer may import and clear recovery evidence");

            // Put the physical payload and its receipt back, then retry the
            // recovery on the reloaded data once one slot is free.
            fixture.container.m_6836_(0, physical.m_41777_());
            // Puts the payload and receipt back so the reloaded copy, which still holds its retry
            // marker, has something to import.
            putLegacyReceipt(blockEntity, fixture.sect.id, fixture.containerPos, receiptId, 3, physical);
            helper.m_246336_(reloaded.removeWarehouseItemsForGameTest(
                            fixture.sect.id,
                            Items.f_41905_,
                            1
                    ) == 1,
                    "The fixture must free exactly one authority slot for retry");
            // With one slot now free in the reloaded copy, recovery must credit all 4 and remove
            // every unreleased field from its next save.
            reloaded.recoverUnreleasedTreasuryChunk(
                    fixture.level,
                    fixture.level.m_46745_(fixture.containerPos)
            );
            CompoundTag normalized = reloaded.m_7176_(new CompoundTag());
            CompoundTag normalizedRecord = findSectTag(normalized, fixture.sect.id);
            helper.m_246336_(fixture.container.m_7983_()
                            && reloaded.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 4
                            && !blockEntity.getPersistentData()
                            .m_128441_("teldavo_cultivation:treasury_receipt")
                            && !hasUnreleasedTreasuryFields(normalized, normalizedRecord),
                    "Successful recovery must atomically credit all physical items, then clear evidence");

            // Loads the cleaned save and runs recovery again. The barrel is empty, so the count
            // must stay at 4 and not reach 8.
            SectSavedData roundTripped = SectSavedData.load(normalized);
            roundTripped.recoverUnreleasedTreasuryChunk(
                    fixture.level,
                    fixture.level.m_46745_(fixture.containerPos)
            );
            helper.m_246336_(roundTripped.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 4
                            && fixture.container.m_7983_(),
                    "A save/load recovery rerun must naturally skip the already-empty source");
            helper.m_177412_();
        } finally {
            // The static queue is cleared again even on failure, so no later test sees a leftover
            // entry.
            SectTreasuryHandler.clearPendingChunkRecoveriesForGameTest();
            fixture.cleanup();
        }
    }

    /**
     * A freshly made virtual Treasury must save with schema version 3 and none of the receipt,
     * pending or legacy fields. A load and save must not add them either.
     */
    @GameTest(
            m_177043_ = "sectI2CleanVirtualSaveBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 100
    )
    public static void cleanVirtualTreasurySaveContainsNoUnreleasedFields(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-clean-virtual-save");
        try {
            CompoundTag first = fixture.data.m_7176_(new CompoundTag());
            CompoundTag firstRecord = findSectTag(first, fixture.sect.id);
            helper.m_246336_(firstRecord.m_128451_("treasuryVirtualSchemaVersion") == 3
                            && !hasUnreleasedTreasuryFields(first, firstRecord),
                    "A clean v0.1.1202 save must contain no receipt, pending, tombstone, or fallback field");
            CompoundTag second = SectSavedData.load(first).m_7176_(new CompoundTag());
            CompoundTag secondRecord = findSectTag(second, fixture.sect.id);
            helper.m_246336_(secondRecord.m_128451_("treasuryVirtualSchemaVersion") == 3
                            && !hasUnreleasedTreasuryFields(second, secondRecord),
                    "A clean save/load round trip must not invent legacy recovery state");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Snapshots a prop that holds items, removes and re-places it, and loads the snapshot into the
     * new block entity. Only an empty prop may come back, and the saved data keeps its 8.
     */
    @GameTest(
            m_177043_ = "sectI2TimeStasisPropBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 100
    )
    public static void timeStasisSnapshotCanOnlyRestoreAnEmptyProp(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-time-stasis-prop");
        try {
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 8));
            fixture.container.m_6836_(0, new ItemStack(Items.f_42415_, 8));
            BlockEntity source = fixture.level.m_7702_(fixture.containerPos);
            // prepareTreasuryPropSnapshot must recognise the registered prop and empty it before
            // the block entity is saved.
            helper.m_246336_(SectTreasuryHandler.prepareTreasuryPropSnapshot(fixture.level, fixture.containerPos, source),
                    "Time Stasis must recognize and sanitize a registered Treasury prop");
            // The saved NBT is taken after the clean-up, so it holds the empty state.
            CompoundTag frozenNbt = source.m_187480_();
            helper.m_246336_(fixture.data.removeTreasuryContainer(fixture.level, fixture.containerPos, "time_stasis_fixture"),
                    "The prop must unregister through the production removal seam");
            // Setting air and then the barrel again creates a new block entity in the same spot.
            // Loading a copy of the saved NBT into it simulates a restore.
            fixture.level.m_7731_(fixture.containerPos, Blocks.f_50016_.m_49966_(), 3);
            fixture.level.m_7731_(fixture.containerPos, Blocks.f_50618_.m_49966_(), 3);
            BlockEntity resurrected = fixture.level.m_7702_(fixture.containerPos);
            resurrected.m_142466_(frozenNbt.m_6426_());
            resurrected.m_6596_();
            helper.m_246336_(resurrected instanceof Container container
                            && count(container, Items.f_42415_) == 0
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 8,
                    "Time Stasis may resurrect only an empty prop, never warehouse goods");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Two players with menus open on two registered props click the same slot in the same tick.
     * The first takes all 8 and is flagged. The second gets nothing and is not flagged, and the
     * total stays 8.
     */
    @GameTest(
            m_177043_ = "sectI2ConcurrentVirtualMenusBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 120
    )
    public static void twoPlayersAndTwoPropsCanWithdrawTheSameStockOnlyOnce(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-concurrent-virtual");
        try {
            BlockPos secondPos = fixture.containerPos.m_7918_(2, 0, 0);
            fixture.level.m_7731_(secondPos, Blocks.f_50087_.m_49966_(), 3);
            fixture.data.registerTreasuryContainer(fixture.sect.id, secondPos);
            // Scrubs both props so neither holds anything before the menus open.
            SectTreasuryHandler.rejectTreasuryAutomation(fixture.level, fixture.data);
            ServerPlayer first = fixture.player(SectRole.OUTER_DISCIPLE, "first");
            ServerPlayer second = fixture.player(SectRole.OUTER_DISCIPLE, "second");
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 8));
            TreasuryMenu firstMenu = openTreasuryMenu(fixture, first, 301, fixture.containerPos);
            TreasuryMenu secondMenu = openTreasuryMenu(fixture, second, 302, secondPos);
            int globalSlot = firstMenu.globalSlotForGameTest(Items.f_42415_);
            // Both menus are set to the same page and local slot (global / 54 and global % 54).
            // The second click works on a view made before the first one ran.
            firstMenu.setPageForGameTest(globalSlot / 54);
            secondMenu.setPageForGameTest(globalSlot / 54);
            firstMenu.m_150399_(globalSlot % 54, 0, ClickType.PICKUP, first);
            secondMenu.m_150399_(globalSlot % 54, 0, ClickType.PICKUP, second);

            int total = firstMenu.m_142621_().m_41613_()
                    + secondMenu.m_142621_().m_41613_()
                    + fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_)
                    + count(fixture.container, Items.f_42415_);
            helper.m_246336_(total == 8
                            && firstMenu.m_142621_().m_150930_(Items.f_42415_)
                            && firstMenu.m_142621_().m_41613_() == 8
                            && secondMenu.m_142621_().m_41619_()
                            && fixture.data.isTreasuryThiefForGameTest(fixture.sect.id, first.m_20148_())
                            && !fixture.data.isTreasuryThiefForGameTest(fixture.sect.id, second.m_20148_()),
                    "Two same-tick openers must conserve eight and mark only the winner");
            closeTreasuryMenu(first, firstMenu);
            closeTreasuryMenu(second, secondMenu);
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * A GUI withdrawal by the master and a menu click by another player in the same tick must not
     * both get the 8. The GUI withdrawal refreshes the open menu, so the stale click finds
     * nothing.
     */
    @GameTest(
            m_177043_ = "sectI2GuiAndVirtualMenuBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 120
    )
    public static void warehouseGuiAndOpenVirtualMenuShareOneWriterSeam(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-gui-virtual");
        try {
            ServerPlayer master = fixture.player(SectRole.MASTER, "master");
            ServerPlayer opener = fixture.player(SectRole.OUTER_DISCIPLE, "opener");
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 8));
            TreasuryMenu menu = openTreasuryMenu(fixture, opener, 401, fixture.containerPos);
            int globalSlot = menu.globalSlotForGameTest(Items.f_42415_);
            menu.setPageForGameTest(globalSlot / 54);
            // withdrawWarehouseStack takes warehouse slot 0, which holds the single stocked item.
            SectSavedData.WarehouseActionResult guiResult = fixture.data.withdrawWarehouseStack(
                    master,
                    fixture.sect.id,
                    0
            );
            menu.m_150399_(globalSlot % 54, 0, ClickType.PICKUP, opener);

            int total = count(master.m_150109_(), Items.f_42415_)
                    + menu.m_142621_().m_41613_()
                    + fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_)
                    + count(fixture.container, Items.f_42415_);
            helper.m_246336_(guiResult == SectSavedData.WarehouseActionResult.SUCCESS
                            && count(master.m_150109_(), Items.f_42415_) == 8
                            && menu.m_142621_().m_41619_()
                            && total == 8,
                    "A GUI writer must refresh an open menu before its stale same-tick click");
            closeTreasuryMenu(opener, menu);
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Applies one issued transaction key three times: live, again live, and after a save/load.
     * Only the first withdraws. Then a freshly issued menu transaction must succeed.
     */
    @GameTest(
            m_177043_ = "sectI2VirtualIdempotenceBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 100
    )
    public static void persistedSectSequenceRejectsRelogReplayAndIssuesFreshKey(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-virtual-idempotence");
        try {
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 8));
            SectSavedData.TreasuryTransactionKey key = fixture.data.issueTreasuryTransactionForGameTest(fixture.sect.id);
            // The first apply takes 3 of 8, leaving 5 in fixture.data.
            SectSavedData.TreasuryTransactionResult first = fixture.data.applyIssuedTreasuryTransactionForGameTest(
                    fixture.level,
                    fixture.sect.id,
                    key,
                    List.of(new ItemStack(Items.f_42415_, 3)),
                    List.of()
            );
            SectSavedData.TreasuryTransactionResult retry = fixture.data.applyIssuedTreasuryTransactionForGameTest(
                    fixture.level,
                    fixture.sect.id,
                    key,
                    List.of(new ItemStack(Items.f_42415_, 3)),
                    List.of()
            );
            // Reloaded from the state with 5 left. The replay is still rejected, so the consumed
            // key must be stored in the save.
            SectSavedData reloaded = SectSavedData.load(fixture.data.m_7176_(new CompoundTag()));
            SectSavedData.TreasuryTransactionResult reloadRetry = reloaded.applyIssuedTreasuryTransactionForGameTest(
                    fixture.level,
                    fixture.sect.id,
                    key,
                    List.of(new ItemStack(Items.f_42415_, 3)),
                    List.of()
            );
            // A new menu transaction on the reloaded copy takes 2, leaving 3 there. fixture.data
            // is a separate object and stays at 5.
            SectSavedData.TreasuryTransactionResult fresh = reloaded.applyTreasuryMenuTransaction(
                    fixture.level,
                    fixture.sect.id,
                    List.of(new ItemStack(Items.f_42415_, 2)),
                    List.of()
            );
            helper.m_246336_(first.withdrawn() == 3 && !first.duplicate()
                            && retry.duplicate() && retry.withdrawn() == 0
                            && reloadRetry.duplicate() && reloadRetry.withdrawn() == 0
                            && fresh.withdrawn() == 2 && !fresh.duplicate()
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 5
                            && reloaded.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 3,
                    "A persisted sect sequence must explicitly reject the same key before/after relog while a newly issued key remains unique and succeeds");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * A registered pavilion must start the Treasury department, give the elder the Treasury-elder
     * duty, and fill both door posts from two guards standing nearby.
     */
    @GameTest(
            m_177043_ = "sectI3HallBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 100
    )
    public static void treasuryBuildingFoundersSixthHallElderAndTwoDoorGuards(GameTestHelper helper) {
        Fixture fixture = staffedTreasuryFixture(helper, "i3-hall", true);
        try {
            WanderingCultivatorEntity elder = fixture.npc(SectRole.ELDER, 5, 8, "elder");
            fixture.npc(SectRole.GUARD_DISCIPLE, 6, 10, "door-a");
            fixture.npc(SectRole.GUARD_DISCIPLE, 10, 10, "door-b");
            seedStableLeadership(fixture);
            fixture.data.tickSectISystemsForGameTest(fixture.level);

            UUID treasuryElder = fixture.data.firstDepartmentMemberForGameTest(fixture.sect.id,
                    SectDepartmentType.TREASURY, SectRole.ELDER);
            SectSavedData.SectDuty elderDuty = fixture.data.sectDuty(fixture.level, fixture.sect.id, elder.m_20148_());
            helper.m_246336_(fixture.data.departmentActiveForGameTest(fixture.sect.id, SectDepartmentType.TREASURY)
                            && elder.m_20148_().equals(treasuryElder)
                            && fixture.data.guardPostCountForGameTest(fixture.sect.id, "treasury_door", true) == 2
                            && elderDuty != null && elderDuty.kind() == SectSavedData.SectDutyKind.TREASURY_ELDER,
                    "A pavilion must found Treasury Hall, anchor one elder inside, and staff both doors");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * A player who only views the Treasury is not flagged. A theft trigger flags a roleless player
     * and sets both door guards and the Treasury elder on them. MASTER, ELDER, GRAND_ELDER and
     * ANCESTOR are exempt.
     */
    @GameTest(
            m_177043_ = "sectI3TheftBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 120
    )
    public static void viewingIsSafeWithdrawalDispatchesThreeAndFourRanksAreExempt(GameTestHelper helper) {
        Fixture fixture = staffedTreasuryFixture(helper, "i3-theft", true);
        try {
            WanderingCultivatorEntity elder = fixture.npc(SectRole.ELDER, 8, 8, "elder");
            WanderingCultivatorEntity guardA = fixture.npc(SectRole.GUARD_DISCIPLE, 6, 11, "guard-a");
            WanderingCultivatorEntity guardB = fixture.npc(SectRole.GUARD_DISCIPLE, 10, 11, "guard-b");
            seedStableLeadership(fixture);
            fixture.data.tickSectISystemsForGameTest(fixture.level);

            // SectRole.NONE makes player() skip joinPlayer, so this actor belongs to no sect.
            ServerPlayer viewer = fixture.player(SectRole.NONE, "viewer");
            helper.m_246336_(!fixture.data.isTreasuryThiefForGameTest(fixture.sect.id, viewer.m_20148_()),
                    "Opening/viewing a Treasury container must not create a theft incident");
            fixture.data.triggerTreasuryTheft(fixture.level, fixture.sect.id, viewer);
            helper.m_246336_(fixture.data.isTreasuryThiefForGameTest(fixture.sect.id, viewer.m_20148_())
                            && guardA.m_5448_() == viewer && guardB.m_5448_() == viewer
                            && elder.m_5448_() == viewer,
                    "A non-exempt withdrawal must dispatch the two local guards and Treasury Elder only");

            // A separate fake player for each exempt role, each triggering theft once. None may be
            // flagged.
            SectRole[] exempt = {SectRole.MASTER, SectRole.ELDER, SectRole.GRAND_ELDER, SectRole.ANCESTOR};
            for (int i = 0; i < exempt.length; i++) {
                ServerPlayer player = fixture.player(exempt[i], "exempt-" + i);
                fixture.data.triggerTreasuryTheft(fixture.level, fixture.sect.id, player);
                helper.m_246336_(!fixture.data.isTreasuryThiefForGameTest(fixture.sect.id, player.m_20148_()),
                        "Master, Elder, Grand Elder, and Ancestor withdrawals must be exempt");
            }
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * After a theft trigger, a guard attacking the thief and the elder killing the thief go
     * through the combat handlers. Neither may be cancelled, open a defense incident, mark the
     * responders as enemies or record revenge.
     */
    @GameTest(
            m_177043_ = "sectI3IsolationBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 120
    )
    public static void localTheftEnforcementNeverPollutesDefenseEnemyOrRevengeState(GameTestHelper helper) {
        Fixture fixture = staffedTreasuryFixture(helper, "i3-isolation", true);
        try {
            WanderingCultivatorEntity elder = fixture.npc(SectRole.ELDER, 8, 8, "elder");
            WanderingCultivatorEntity guardA = fixture.npc(SectRole.GUARD_DISCIPLE, 6, 11, "guard-a");
            fixture.npc(SectRole.GUARD_DISCIPLE, 10, 11, "guard-b");
            seedStableLeadership(fixture);
            fixture.data.tickSectISystemsForGameTest(fixture.level);
            ServerPlayer thief = fixture.player(SectRole.OUTER_DISCIPLE, "thief");
            fixture.data.triggerTreasuryTheft(fixture.level, fixture.sect.id, thief);

            // Calls the handlers directly with made-up events, so only their own logic runs and no
            // real damage is dealt.
            LivingAttackEvent attack = new LivingAttackEvent(
                    thief,
                    guardA.m_269291_().m_269333_(guardA),
                    1.0F
            );
            SectCombatHandler.onLivingAttack(attack);
            SectCombatHandler.onLivingDeath(new LivingDeathEvent(
                    thief,
                    elder.m_269291_().m_269333_(elder)
            ));
            helper.m_246336_(!attack.isCanceled()
                            && fixture.data.defenseIncidentCountForGameTest(fixture.sect.id) == 0
                            && !fixture.data.isEnemyOfSect(fixture.sect.id, guardA)
                            && !fixture.data.isEnemyOfSect(fixture.sect.id, elder)
                            && fixture.data.revengeCountForGameTest(fixture.sect.id, guardA.m_20148_()) == 0
                            && fixture.data.revengeCountForGameTest(fixture.sect.id, elder.m_20148_()) == 0,
                    "Local Treasury discipline must not create G3 incidents, enemy state, or revenge records");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * After a theft, the three responders are given the thief as attacker and set aggressive. The
     * thief is moved away and one tick must clear the thief flag, every target, every attacker and
     * the aggressive flags.
     */
    @GameTest(
            m_177043_ = "sectI3ReleaseAggroBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 120
    )
    public static void leavingTwentyFourBlocksClearsAllTreasuryResponderAggro(GameTestHelper helper) {
        Fixture fixture = staffedTreasuryFixture(helper, "i3-release-aggro", true);
        try {
            WanderingCultivatorEntity elder = fixture.npc(SectRole.ELDER, 8, 8, "elder");
            WanderingCultivatorEntity guardA = fixture.npc(SectRole.GUARD_DISCIPLE, 6, 11, "guard-a");
            WanderingCultivatorEntity guardB = fixture.npc(SectRole.GUARD_DISCIPLE, 10, 11, "guard-b");
            seedStableLeadership(fixture);
            fixture.data.tickSectISystemsForGameTest(fixture.level);
            ServerPlayer thief = fixture.player(SectRole.OUTER_DISCIPLE, "thief");
            fixture.data.triggerTreasuryTheft(fixture.level, fixture.sect.id, thief);
            for (WanderingCultivatorEntity responder : List.of(guardA, guardB, elder)) {
                responder.m_6703_(thief);
                responder.m_21561_(true);
            }
            // Moves the thief 40.5 blocks east and 40.5 south of the center, about 57 blocks
            // horizontally, well past the 24 in the message.
            thief.m_7678_(fixture.center.m_123341_() + 40.5D,
                    fixture.center.m_123342_(),
                    fixture.center.m_123343_() + 40.5D,
                    0.0F, 0.0F);
            fixture.data.tickSectISystemsForGameTest(fixture.level);
            helper.m_246336_(!fixture.data.isTreasuryThiefForGameTest(fixture.sect.id, thief.m_20148_())
                            && guardA.m_5448_() == null && guardB.m_5448_() == null && elder.m_5448_() == null
                            && guardA.m_21188_() == null && guardB.m_21188_() == null && elder.m_21188_() == null
                            && !guardA.m_5912_() && !guardB.m_5912_() && !elder.m_5912_(),
                    "Crossing the 24-block boundary must clear marker and all three responder aggro states");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * A Treasury member must get a corpse-recovery duty pointing at the death site. Arriving there
     * must move the corpse's 5 items into the warehouse, close the job and show a Treasure Hall
     * overhead line.
     */
    @GameTest(
            m_177043_ = "sectI3CorpseBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 100
    )
    public static void treasuryMemberWalkTargetRecoversCorpseLootIntoWarehouse(GameTestHelper helper) {
        Fixture fixture = staffedTreasuryFixture(helper, "i3-corpse", true);
        try {
            fixture.npc(SectRole.ELDER, 8, 8, "elder");
            WanderingCultivatorEntity collector = fixture.npc(SectRole.OUTER_DISCIPLE, 7, 8, "collector");
            WanderingCultivatorEntity victim = fixture.npc(SectRole.OUTER_DISCIPLE, 11, 8, "victim");
            seedStableLeadership(fixture);
            fixture.data.tickSectISystemsForGameTest(fixture.level);
            // The collector is assigned after the tick, so the department membership is set
            // directly rather than by the tick.
            fixture.data.assignDepartmentForGameTest(fixture.sect.id, collector.m_20148_(), SectDepartmentType.TREASURY);
            fixture.data.recordSectDefenseMemberDeath(fixture.level, victim);
            CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(fixture.level);
            helper.m_246336_(corpse != null, "The corpse-recovery fixture must create a real corpse");
            if (corpse == null) {
                throw new IllegalStateException("Missing corpse entity type");
            }
            // The corpse takes the victim's position and rotation. The duty target is checked
            // within 1.1 blocks of that spot.
            corpse.m_7678_(victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                    victim.m_146908_(), victim.m_146909_());
            corpse.setupNpcCorpse(victim);
            helper.m_246336_(corpse.moveItemIntoLoot(new ItemStack(Items.f_42616_, 5)),
                    "The recovery loot must fit atomically in the corpse");
            GameTestEntityIsolationHooks.markFixture(helper, corpse, FIXTURE_TAG);
            fixture.level.m_7967_(corpse);

            SectSavedData.SectDuty duty = fixture.data.sectDuty(fixture.level, fixture.sect.id, collector.m_20148_());
            helper.m_246336_(duty != null && duty.kind() == SectSavedData.SectDutyKind.CORPSE_RECOVERY
                            && duty.target().m_123314_(victim.m_20183_(), 1.1D),
                    "Treasury staff must receive a visible walk-to-death-site recovery duty");
            // Placing the collector on the corpse stands in for the walk, so
            // completeCorpseRecovery sees an arrival.
            collector.m_7678_(victim.m_20185_(), victim.m_20186_(), victim.m_20189_(), 0.0F, 0.0F);
            helper.m_246336_(fixture.data.completeCorpseRecovery(fixture.level, fixture.sect.id, collector.m_20148_())
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42616_) == 5
                            && fixture.data.corpseRecoveryCountForGameTest(fixture.sect.id) == 0
                            && SectNpcOverheadBubbleRules.lineMatchesContext(
                            collector.getSectOverheadBubbleLineId(),
                            SectNpcOverheadBubbleRules.Context.TREASURE_HALL),
                    "Arrival must take real corpse loot, credit the warehouse, clear the job, and show feedback");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * With an array, the fifth defense death in a day must put the sect into high threat, recall a
     * running journey and pull the gate guard inside. Work limits follow the array radius, or a
     * fixed cap of 32 without an array. At the next day boundary the count resets to zero.
     */
    @GameTest(
            m_177043_ = "sectI4HighBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 140
    )
    public static void fiveDailyDeathsRecallJourneysWithdrawGateAndConstrainBothRanges(GameTestHelper helper) {
        Fixture array = fixture(helper, "i4-high-array", true, 48);
        // The no-array sect is centered 64 blocks east of the other one, so the two fixtures do
        // not overlap.
        Fixture noArray = fixture(helper, "i4-high-no-array", false, 52,
                helper.m_177449_(new BlockPos(72, 3, 8)));
        WanderingCultivatorEntity guard;
        WanderingCultivatorEntity traveller;
        try {
            array.data.registerBuilding(array.sect.id, "pillared_gatehouse", array.center.m_7918_(58, 0, 0), 9, 15);
            guard = array.npc(SectRole.GUARD_DISCIPLE, 7, 8, "guard");
            traveller = array.npc(SectRole.OUTER_DISCIPLE, 8, 8, "traveller");
            for (int i = 0; i < 5; i++) {
                array.npc(SectRole.OUTER_DISCIPLE, 3 + i, 12, "dead-" + i);
            }
            seedStableLeadership(array);
        } catch (RuntimeException | Error setupFailure) {
            array.cleanup();
            noArray.cleanup();
            throw setupFailure;
        }
        // Wait until both NPCs resolve through the production UUID lookup
        // before starting the journey.
        boolean[] finished = {false};
        // Cleans the array fixture, and then the no-array fixture in a finally, so one failing
        // cleanup does not skip the other.
        Runnable cleanup = () -> {
            try {
                array.cleanup();
            } finally {
                noArray.cleanup();
            }
        };
        // This callback is passed to helper.m_177423_. It returns without acting until both NPCs
        // come back from findLoadedNpcMember as the same objects, then sets the flag and runs the
        // body once.
        helper.m_177423_(() -> {
            if (finished[0]
                    || array.data.findLoadedNpcMember(array.level, array.sect.id, traveller.m_20148_()) != traveller
                    || array.data.findLoadedNpcMember(array.level, array.sect.id, guard.m_20148_()) != guard) {
                return;
            }
            finished[0] = true;
            try {
                array.data.tickSectISystemsForGameTest(array.level);
                // Clear crisis state and journey blockers so only the control
                // journey is measured.
                array.data.clearCrisisForGameTest(array.sect.id);
                // Clears blockers, then reads them back. A non-empty result fails the check with a
                // dump of the traveller's state.
                array.data.clearJourneyBlockersForGameTest(
                        array.sect.id,
                        traveller.m_20148_()
                );
                String blocker = array.data.journeyBlockerForGameTest(
                        array.level,
                        array.sect.id,
                        traveller.m_20148_()
                );
                helper.m_246336_(blocker.isEmpty(),
                        "The control journey precondition is not met: " + blocker
                                + " traveller[removed=" + traveller.m_213877_()
                                + ", alive=" + traveller.m_6084_()
                                + ", sameLevel=" + (traveller.m_9236_() == array.level)
                                + ", at=" + traveller.m_20183_()
                                + ", center=" + array.center
                                + ", npcsCreated=" + array.npcs.size() + "]");
                // The journey starts before any deaths, so a later return phase can only come from
                // the crisis recall.
                helper.m_246336_(array.data.beginJourneyForGameTest(
                                array.level,
                                array.sect.id,
                                traveller.m_20148_(),
                                SectSavedData.JourneyKind.GATHER,
                                ItemStack.f_41583_
                        ),
                        "The control journey must begin before the high-threat threshold");

                long now = array.level.m_46467_();
                // Iterates a copy, so the loop does not depend on array.npcs staying the same
                // while deaths are recorded. It records deaths for every named NPC except the
                // guard and traveller until the rolling count reaches 5.
                for (WanderingCultivatorEntity npc : new ArrayList<>(array.npcs)) {
                    if (npc.getCultivatorName() != null
                            && npc != guard
                            && npc != traveller
                            && array.data.crisisDeathCount(array.sect.id, now) < 5) {
                        array.data.recordSectDefenseMemberDeath(array.level, npc);
                    }
                }
                SectSavedData.SectDuty guardDuty = array.data.sectDuty(array.level, array.sect.id, guard.m_20148_());
                helper.m_246336_(array.data.crisisLevel(array.sect.id, now) == SectCrisisLevel.HIGH_THREAT
                                && "returning".equals(array.data.journeyPhaseForGameTest(array.sect.id, traveller.m_20148_()))
                                && guardDuty != null
                                && guardDuty.kind() == SectSavedData.SectDutyKind.HIGH_THREAT_WITHDRAWAL,
                        "The fifth death must recall journeys and withdraw gate guards inside the array");
                // With the array radius at 48, a work spot 47 blocks out is allowed and one 49
                // blocks out is refused.
                helper.m_246336_(array.data.crisisWorkPositionAllowedForGameTest(array.sect.id, array.center.m_7918_(47, 0, 0), now)
                                && !array.data.crisisWorkPositionAllowedForGameTest(array.sect.id, array.center.m_7918_(49, 0, 0), now),
                        "Array sect work must be constrained by the real protection radius");
                // Five deaths on the no-array sect, so its crisis limit applies. 32 blocks out is
                // allowed and 33 refused.
                for (int i = 0; i < 5; i++) {
                    WanderingCultivatorEntity dead = noArray.npc(SectRole.OUTER_DISCIPLE, 72 + i, 12, "dead-" + i);
                    noArray.data.recordSectDefenseMemberDeath(noArray.level, dead);
                }
                helper.m_246336_(noArray.data.crisisWorkPositionAllowedForGameTest(noArray.sect.id, noArray.center.m_7918_(32, 0, 0), now)
                                && !noArray.data.crisisWorkPositionAllowedForGameTest(noArray.sect.id, noArray.center.m_7918_(33, 0, 0), now),
                        "No-array sect work must use the fixed 32-block emergency cap");
                // Rounds now up to the next multiple of 24,000. For example, now = 30,500 gives
                // floorDiv 1 and a boundary of 48,000. Death counts from the earlier day must not
                // count there.
                long nextDay = (Math.floorDiv(now, 24_000L) + 1L) * 24_000L;
                helper.m_246336_(array.data.crisisLevel(array.sect.id, nextDay) == SectCrisisLevel.NONE
                                && array.data.crisisDeathCount(array.sect.id, nextDay) == 0,
                        "At the next day boundary the rolling death count must downgrade automatically");
            } finally {
                cleanup.run();
            }
            helper.m_177412_();
        });
        // The fallback scheduled for tick 40. If the main body has not run and the NPCs still do
        // not resolve, it records a failure with lookup details and cleans up.
        helper.m_177306_(40L, () -> {
            if (finished[0]) {
                return;
            }
            WanderingCultivatorEntity indexedTraveller = array.data.findLoadedNpcMember(
                    array.level,
                    array.sect.id,
                    traveller.m_20148_()
            );
            WanderingCultivatorEntity indexedGuard = array.data.findLoadedNpcMember(
                    array.level,
                    array.sect.id,
                    guard.m_20148_()
            );
            // Both NPCs resolve, so the main callback will run on its next check. The fallback
            // leaves it to that path.
            if (indexedTraveller == traveller && indexedGuard == guard) {
                return;
            }
            finished[0] = true;
            String detail = "Fresh journey traveller never entered production UUID lookup within 40 ticks"
                    + " [lookup=" + (indexedTraveller == null ? "null" : indexedTraveller.m_20148_())
                    + ", travellerSameObject=" + (indexedTraveller == traveller)
                    + ", guardSameObject=" + (indexedGuard == guard)
                    + ", known=" + SectSavedData.isEntityUuidKnown(
                    array.level,
                    traveller.m_20148_()
            )
                    + ", removed=" + traveller.m_213877_()
                    + ", alive=" + traveller.m_6084_()
                    + ", sameLevel=" + (traveller.m_9236_() == array.level)
                    + ", at=" + traveller.m_20183_() + "]";
            // Reports the failure and runs cleanup in a finally, so both fixtures are removed even
            // though the helper call ends the test.
            try {
                helper.m_177284_(detail);
            } finally {
                cleanup.run();
            }
        });
    }

    /**
     * A gate guard standing outside the array with a live hostile target must, after five deaths
     * and one routine tick, drop its target, attacker and aggressive flag. Its withdrawal duty
     * must point inside the 48-block array.
     */
    @GameTest(
            m_177043_ = "sectI4EngagedRecallBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 140
    )
    public static void engagedGateGuardBreaksCombatForHighThreatWithdrawal(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "i4-engaged-recall", true, 48);
        try {
            fixture.data.registerBuilding(fixture.sect.id, "pillared_gatehouse", fixture.center.m_7918_(58, 0, 0), 9, 15);
            // The guard stands 66 blocks out, past the gatehouse at 58 and outside the 48-block
            // radius, so the withdrawal really moves it inward.
            WanderingCultivatorEntity guard = fixture.npc(SectRole.GUARD_DISCIPLE, 66, 8, "guard");
            ServerPlayer hostile = fixture.player(SectRole.NONE, "hostile");
            seedStableLeadership(fixture);
            fixture.data.tickSectISystemsForGameTest(fixture.level);
            for (int i = 0; i < 5; i++) {
                WanderingCultivatorEntity dead = fixture.npc(SectRole.OUTER_DISCIPLE, 3 + i, 12, "dead-" + i);
                fixture.data.recordSectDefenseMemberDeath(fixture.level, dead);
            }
            fixture.data.tickSectISystemsForGameTest(fixture.level);
            guard.m_6710_(hostile);
            guard.m_6703_(hostile);
            guard.m_21561_(true);
            SectSavedData.SectDuty duty = fixture.data.sectDuty(fixture.level, fixture.sect.id, guard.m_20148_());
            guard.tickSectRoutineForGameTest();
            // The target check compares squared distance against 48 * 48 = 2304.
            helper.m_246336_(duty != null
                            && duty.kind() == SectSavedData.SectDutyKind.HIGH_THREAT_WITHDRAWAL
                            && duty.target().m_123331_(fixture.center) <= 48.0D * 48.0D
                            && guard.m_5448_() == null && guard.m_21188_() == null && !guard.m_5912_(),
                    "High threat must override a live combat target and recall the gate guard inside the array");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Recording deaths for the master and three elders (one a grand elder) must put the sect into
     * annihilation, even though a second master is still alive. Every survivor, the replacement
     * included, flees at least 64 blocks. Return is set for exactly one game day later.
     */
    @GameTest(
            m_177043_ = "sectI4AnnihilationBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 140
    )
    public static void annihilationMakesEverySurvivorFleeDespiteReplacementThenReturnsAfterDay(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "i4-annihilation", true, 48);
        try {
            WanderingCultivatorEntity master = fixture.npc(SectRole.MASTER, 8, 8, "master-dead");
            WanderingCultivatorEntity replacement = fixture.npc(SectRole.MASTER, 9, 8, "master-replacement");
            WanderingCultivatorEntity survivor = fixture.npc(SectRole.OUTER_DISCIPLE, 10, 8, "survivor");
            List<WanderingCultivatorEntity> elders = List.of(
                    fixture.npc(SectRole.ELDER, 5, 8, "elder-a"),
                    fixture.npc(SectRole.ELDER, 6, 8, "elder-b"),
                    fixture.npc(SectRole.GRAND_ELDER, 7, 8, "elder-c"));
            fixture.data.recordSectDefenseMemberDeath(fixture.level, master);
            for (WanderingCultivatorEntity elder : elders) {
                fixture.data.recordSectDefenseMemberDeath(fixture.level, elder);
            }
            long now = fixture.level.m_46467_();
            SectSavedData.SectDuty survivorDuty = fixture.data.sectDuty(fixture.level, fixture.sect.id, survivor.m_20148_());
            SectSavedData.SectDuty replacementDuty = fixture.data.sectDuty(fixture.level, fixture.sect.id, replacement.m_20148_());
            long returnAt = fixture.data.annihilationReturnGameTimeForGameTest(fixture.sect.id);
            // The flee target check compares squared distance against 64 * 64 = 4096.
            helper.m_246336_(fixture.data.crisisLevel(fixture.sect.id, now) == SectCrisisLevel.ANNIHILATION
                            && survivorDuty != null && replacementDuty != null
                            && survivorDuty.kind() == SectSavedData.SectDutyKind.ANNIHILATION_FLEE
                            && replacementDuty.kind() == SectSavedData.SectDutyKind.ANNIHILATION_FLEE
                            && survivorDuty.target().m_123331_(fixture.center) >= 64.0D * 64.0D,
                    "Master+ancestor absence+three elder deaths must make all survivors flee even with a replacement");
            // returnAt must be exactly now + 24,000, and the crisis level asked for at that tick
            // must no longer be annihilation.
            helper.m_246336_(returnAt == now + 24_000L
                            && fixture.data.crisisLevel(fixture.sect.id, returnAt) != SectCrisisLevel.ANNIHILATION,
                    "Exactly one game day later the surviving roster must leave annihilation flight state");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks the active publish limit for each role directly: 3 for ancestor and master, 2 for
     * grand elder and elder, 1 for the four disciple roles, 0 for servant.
     */
    @GameTest(
            m_177043_ = "sectI5QuotaBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 40
    )
    public static void everyRoleUsesThePublishedQuotaTable(GameTestHelper helper) {
        helper.m_246336_(SectTaskMarketRules.activePublishLimit(SectRole.ANCESTOR) == 3
                        && SectTaskMarketRules.activePublishLimit(SectRole.MASTER) == 3
                        && SectTaskMarketRules.activePublishLimit(SectRole.GRAND_ELDER) == 2
                        && SectTaskMarketRules.activePublishLimit(SectRole.ELDER) == 2
                        && SectTaskMarketRules.activePublishLimit(SectRole.DIRECT_DISCIPLE) == 1
                        && SectTaskMarketRules.activePublishLimit(SectRole.INNER_DISCIPLE) == 1
                        && SectTaskMarketRules.activePublishLimit(SectRole.OUTER_DISCIPLE) == 1
                        && SectTaskMarketRules.activePublishLimit(SectRole.GUARD_DISCIPLE) == 1
                        && SectTaskMarketRules.activePublishLimit(SectRole.SERVANT) == 0,
                "Ancestor/master=3, grand/elder=2, four disciple roles=1, servant=0");
        helper.m_177412_();
    }

    /**
     * A servant's zero publish limit must block posting a task but still allow accepting one
     * posted by an elder.
     */
    @GameTest(
            m_177043_ = "sectI5ServantBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 100
    )
    public static void servantCannotPublishButCanAccept(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "i5-servant", false, 32);
        try {
            ServerPlayer elder = fixture.player(SectRole.ELDER, "elder");
            ServerPlayer servant = fixture.player(SectRole.SERVANT, "servant");
            // rewardSlot places each player's reward stack in their first empty slot and returns
            // that index for postPlayerTask.
            int elderReward = rewardSlot(elder, Items.f_42415_, 2);
            int servantReward = rewardSlot(servant, Items.f_42616_, 1);
            helper.m_246336_(!fixture.data.postPlayerTask(servant, fixture.sect.id,
                            Items.f_42619_, 1, servantReward, 1, 3).changed(),
                    "Servants must be rejected by server publication authority");
            helper.m_246336_(fixture.data.postPlayerTask(elder, fixture.sect.id,
                            Items.f_42619_, 1, elderReward, 1, 3).changed(),
                    "An Elder must be allowed to publish the control task");
            String taskId = fixture.data.firstTaskIdForRequiredItemForGameTest(fixture.sect.id, Items.f_42619_);
            helper.m_246336_(taskId != null
                            && fixture.data.acceptTask(servant, null, taskId).changed(),
                    "The zero publish quota must never reduce a servant's task acceptance authority");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Fills the master's three publish slots and checks a fourth is refused. A servant then
     * accepts and turns in one task, which must drop the active count to 2 and let the fourth post
     * go through.
     */
    @GameTest(
            m_177043_ = "sectI5ReleaseBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 120
    )
    public static void taskCompletionReleasesPublisherQuota(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "i5-release", false, 32);
        try {
            ServerPlayer master = fixture.player(SectRole.MASTER, "master");
            ServerPlayer worker = fixture.player(SectRole.SERVANT, "worker");
            int reward = rewardSlot(master, Items.f_42415_, 4);
            // Three different required items, so firstTaskIdForRequiredItemForGameTest can pick
            // out one task.
            Item[] required = {Items.f_42619_, Items.f_42620_, Items.f_42732_};
            for (Item item : required) {
                helper.m_246336_(fixture.data.postPlayerTask(master, fixture.sect.id,
                                item, 1, reward, 1, 3).changed(),
                        "The Master must fill all three publication slots");
            }
            helper.m_246336_(fixture.data.activePublishedTaskCountForGameTest(fixture.sect.id, master.m_20148_()) == 3
                            && !fixture.data.postPlayerTask(master, fixture.sect.id,
                            Items.f_42405_, 1, reward, 1, 3).changed(),
                    "A fourth active Master publication must be rejected");

            String taskId = fixture.data.firstTaskIdForRequiredItemForGameTest(fixture.sect.id, Items.f_42619_);
            // Gives the worker the 1 required item, so the turn-in can complete.
            rewardSlot(worker, Items.f_42619_, 1);
            fixture.data.acceptTask(worker, null, taskId);
            helper.m_246336_(fixture.data.turnInTask(worker, null, taskId).changed()
                            && fixture.data.activePublishedTaskCountForGameTest(fixture.sect.id, master.m_20148_()) == 2
                            && fixture.data.postPlayerTask(master, fixture.sect.id,
                            Items.f_42405_, 1, reward, 1, 3).changed(),
                    "Completion must remove the active task and immediately release one publisher slot");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Audits 32 seeds that produce arrays. Every non-gatehouse building box must lie inside the
     * fitted circle, and the radius must equal the farthest registered corner plus a margin of 5.
     */
    @GameTest(
            m_177043_ = "sectI6FitCoverageBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 100
    )
    public static void generatedArrayFitCoversEveryRegisteredBuildingAabb(GameTestHelper helper) {
        int audited = 0;
        for (long seed = 1L; seed <= 20_000L && audited < 32; seed++) {
            // The test reads the audit as: index 0 non-zero means an array, 1 is the radius, 2 and
            // 3 must match and be non-zero, and 6 plus 7 must equal the radius with 7 fixed at 5.
            // A farthest corner of 43 would therefore give a radius of 48.
            long[] audit = SectSettlementFeature.sectRadiusAuditForTest(seed);
            if (audit[0] == 0L) {
                continue;
            }
            helper.m_246336_(audit[2] > 0L && audit[2] == audit[3],
                    "Every non-gatehouse building AABB must be fully inside the fitted array");
            helper.m_246336_(audit[1] == audit[6] + audit[7] && audit[7] == 5L,
                    "Generated radius must equal the farthest registered building corner plus five blocks");
            audited++;
        }
        helper.m_246336_(audited == 32,
                "I6 coverage audit must sample 32 naturally generated sects with arrays");
        helper.m_177412_();
    }

    /**
     * Scans up to 40,000 seeds until at least 32 gatehouses have been seen. For each seed index 5
     * must equal index 4, meaning every gatehouse footprint counts as outside the fitted array.
     */
    @GameTest(
            m_177043_ = "sectI6GatehouseOutsideBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 100
    )
    public static void pillaredGatehouseAabbsRemainEntirelyOutsideFittedArray(GameTestHelper helper) {
        int auditedGatehouses = 0;
        for (long seed = 1L; seed <= 40_000L && auditedGatehouses < 32; seed++) {
            long[] audit = SectSettlementFeature.sectRadiusAuditForTest(seed);
            if (audit[0] == 0L || audit[4] == 0L) {
                continue;
            }
            helper.m_246336_(audit[4] == audit[5],
                    "Every Pillared Gatehouse block footprint must remain outside the fitted array");
            // Counts gatehouses, not seeds, so one seed with four gatehouses adds 4 to the 32
            // needed.
            auditedGatehouses += (int) audit[4];
        }
        helper.m_246336_(auditedGatehouses >= 32,
                "I6 gatehouse audit must sample at least 32 generated outer-ring gatehouses");
        helper.m_177412_();
    }

    /**
     * Places a real core plate with two spirit-vein cores, a protection flag and a maze flag, each
     * three blocks from the core. It fits a radius from two building boxes, makes a sect with that
     * radius and configures the core. The protection flag must get the fitted radius and the maze
     * flag two less.
     */
    @GameTest(
            m_177043_ = "sectI6MazeRatioBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 100
    )
    public static void mazeRadiusKeepsExistingOffsetAfterBuildingFit(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get());
        placeSupported(level, spiritCorePos, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get());
        placeSupported(level, mazeFlagPos, ModBlocks.IMMORTAL_MAZE_FLAG.get());
        placeSupported(level, secondSpiritCorePos, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get());

        List<GeneratedSectArrayRadiusRules.BuildingBounds> buildings = List.of(
                new GeneratedSectArrayRadiusRules.BuildingBounds(
                        "sect_protection_array",
                        corePos.m_7918_(-13, 0, -13),
                        27,
                        27
                ),
                new GeneratedSectArrayRadiusRules.BuildingBounds(
                        "sect_main_hall",
                        corePos.m_7918_(28, 0, 24),
                        27,
                        24
                )
        );
        // Fits the radius from the same building boxes the sect is registered with, so configure
        // reads the same number from the saved data.
        int fittedRadius = GeneratedSectArrayRadiusRules.fit(corePos, buildings).radius();
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.createFreshGeneratedSectForGameTest(
                level,
                5_794L,
                corePos,
                true,
                fittedRadius
        );
        // Claims each placed array block for the sect, then registers the core with the fitted
        // radius. Both are done before configureGeneratedArrayCoreIfReady is called.
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, fittedRadius);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "I6 maze fixture must place an immortal formation core");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        helper.m_246336_(data.configureGeneratedArrayCoreIfReady(level, core),
                "A fitted generated array must configure from the same SavedData radius");
        // With a fitted radius of, say, 60, the protection flag must report 60 and the maze flag
        // 58.
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == fittedRadius
                        && core.getFlagEffectRadius(mazeFlagPos) == fittedRadius - 2,
                "Maze radius must preserve the existing two-block shrink from protection radius");
        helper.m_177412_();
    }

    /**
     * Makes two saved sects look like older data by removing the radius-fit keys. The complete one
     * has a pavilion, a storage plate and a gatehouse, and must shrink from 144 once and then stay
     * put. A building added later must raise it once more. The incomplete one, with only its array
     * box, must keep 151 even when worldgen replays it with 70.
     */
    @GameTest(
            m_177043_ = "sectI6LegacyRecalibrationBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 100
    )
    public static void legacyGeneratedRadiusRecalibratesOnceAndIncompleteGeometryStaysUnchanged(
            GameTestHelper helper
    ) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos completeCenter = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord complete = data.createFreshGeneratedSectForGameTest(
                level,
                5_809L,
                completeCenter,
                true,
                144
        );
        data.registerBuilding(complete.id, "sect_protection_array",
                completeCenter.m_7918_(-13, 0, -13), 27, 27);
        data.registerBuilding(complete.id, "sect_main_hall",
                completeCenter.m_7918_(34, 0, 26), 27, 24);
        data.registerBuilding(complete.id, "treasure_pavilion",
                completeCenter.m_7918_(-31, 0, 20), 19, 15);
        data.setLinkedStoragePlateForGameTest(complete.id, completeCenter.m_7918_(-22, 1, 29));
        data.registerBuilding(complete.id, "pillared_gatehouse",
                completeCenter.m_7918_(128, 0, 0), 9, 15);

        // The incomplete sect sits 192 blocks east so its buildings do not overlap the complete
        // one.
        BlockPos incompleteCenter = completeCenter.m_7918_(192, 0, 0);
        SectSavedData.SectRecord incomplete = data.createFreshGeneratedSectForGameTest(
                level,
                5_810L,
                incompleteCenter,
                true,
                151
        );
        data.registerBuilding(incomplete.id, "sect_protection_array",
                incompleteCenter.m_7918_(-13, 0, -13), 27, 27);

        // Removes the fit-version and tracking keys and writes the old radius back, so the loaded
        // records look like they were never fitted.
        CompoundTag legacy = data.m_7176_(new CompoundTag());
        CompoundTag completeTag = findSectTag(legacy, complete.id);
        completeTag.m_128473_("generatedArrayRadiusFitVersion");
        completeTag.m_128473_("generatedArrayRadiusTracksRegisteredBuildings");
        completeTag.m_128405_("radius", 144);
        CompoundTag incompleteTag = findSectTag(legacy, incomplete.id);
        incompleteTag.m_128473_("generatedArrayRadiusFitVersion");
        incompleteTag.m_128473_("generatedArrayRadiusTracksRegisteredBuildings");
        incompleteTag.m_128405_("radius", 151);

        SectSavedData loaded = SectSavedData.load(legacy);
        SectSavedData.GeneratedArrayRadiusRecalibration first =
                loaded.recalibrateGeneratedArrayRadiusForGameTest(level, complete.id);
        SectSavedData.GeneratedArrayRadiusRecalibration second =
                loaded.recalibrateGeneratedArrayRadiusForGameTest(level, complete.id);
        helper.m_246336_(first.changed()
                        && first.sufficient()
                        && first.radius() < 144,
                "A complete pre-I6 natural sect must shrink to its registered building fit");
        // A second call must report no change and the same radius.
        helper.m_246336_(!second.changed() && second.radius() == first.radius(),
                "Repeating I6 recalibration must be idempotent");

        // An extra 13x13 building 92 blocks east pushes the farthest corner outward, so the next
        // call must raise the radius once. The call after that must again report no change.
        loaded.registerBuilding(complete.id, "old_alchemy_furnace",
                completeCenter.m_7918_(92, 0, 0), 13, 13);
        SectSavedData.GeneratedArrayRadiusRecalibration afterBackfill =
                loaded.recalibrateGeneratedArrayRadiusForGameTest(level, complete.id);
        helper.m_246336_(afterBackfill.changed()
                        && afterBackfill.radius() > first.radius()
                        && !loaded.recalibrateGeneratedArrayRadiusForGameTest(level, complete.id).changed(),
                "A later registered building must invalidate the old fit exactly once");

        // Replays worldgen creation and core registration for the incomplete sect with radius 70.
        // The stored 151 must win over both.
        SectSavedData.SectRecord replayedIncomplete = loaded.getOrCreateGeneratedSect(
                level,
                5_810L,
                incompleteCenter,
                true,
                70
        );
        loaded.registerCore(incomplete.id, incompleteCenter, 70);
        helper.m_246336_(replayedIncomplete.radius == 151,
                "Worldgen record/core replay must not bypass the incomplete-geometry legacy guard");
        SectSavedData.GeneratedArrayRadiusRecalibration guarded =
                loaded.recalibrateGeneratedArrayRadiusForGameTest(level, incomplete.id);
        helper.m_246336_(!guarded.changed() && !guarded.sufficient() && guarded.radius() == 151,
                "Incomplete legacy building geometry must retain its original radius");
        helper.m_177412_();
    }

    /**
     * A player-built core plate with a protection flag manually set to 91 must keep that value
     * after a natural sect's radius migration runs. The plate must also not be found as a
     * generated sect's core.
     */
    @GameTest(
            m_177043_ = "sectI6PlayerPlateIsolationBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2,
            m_177042_ = 100
    )
    public static void playerBuiltFormationPlateRadiusIsUnaffectedByNaturalSectRecalibration(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos playerCorePos = helper.m_177449_(new BlockPos(5, 3, 5));
        BlockPos playerFlagPos = playerCorePos.m_122030_(4);
        placeSupported(level, playerCorePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get());
        placeSupported(level, playerFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get());
        BlockEntity blockEntity = level.m_7702_(playerCorePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Player formation fixture must place a core plate block entity");
        FormationCorePlateBlockEntity playerCore = (FormationCorePlateBlockEntity) blockEntity;
        // linkFlag must report SUCCESS and setFlagEffectRadius must accept 91 before the
        // migration, so a later 91 can only mean the value was left alone.
        helper.m_246336_(playerCore.linkFlag(playerFlagPos,
                                (FormationFlagBlock) ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get())
                        == FormationCorePlateBlockEntity.LinkFlagResult.SUCCESS
                        && playerCore.setFlagEffectRadius(playerFlagPos, 91),
                "Player fixture must establish an independently configured radius");

        SectSavedData data = SectSavedData.get(level);
        BlockPos naturalCenter = helper.m_177449_(new BlockPos(80, 3, 8));
        SectSavedData.SectRecord natural = data.createFreshGeneratedSectForGameTest(
                level,
                5_825L,
                naturalCenter,
                true,
                140
        );
        data.registerBuilding(natural.id, "sect_protection_array",
                naturalCenter.m_7918_(-13, 0, -13), 27, 27);
        data.registerBuilding(natural.id, "sect_main_hall",
                naturalCenter.m_7918_(30, 0, 24), 27, 24);
        CompoundTag legacy = data.m_7176_(new CompoundTag());
        CompoundTag naturalTag = findSectTag(legacy, natural.id);
        // Only the fit keys are removed here and the 140 radius stays. The check requires the
        // migration to report a change, so the path really runs.
        naturalTag.m_128473_("generatedArrayRadiusFitVersion");
        naturalTag.m_128473_("generatedArrayRadiusTracksRegisteredBuildings");
        SectSavedData loaded = SectSavedData.load(legacy);
        helper.m_246336_(loaded.recalibrateGeneratedArrayRadiusForGameTest(level, natural.id).changed(),
                "Natural generated sect setup must exercise the I6 migration path");
        helper.m_246336_(playerCore.getFlagEffectRadius(playerFlagPos) == 91
                        && loaded.findGeneratedSectByCore(playerCorePos) == null,
                "I6 must not attach to or rewrite any player-built formation plate");
        helper.m_177412_();
    }

    /**
     * True only when every flag is set. An empty array returns true.
     */
    private static boolean all(boolean[] values) {
        for (boolean value : values) {
            if (!value) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts a support block directly below pos, then the requested block at pos. Flag 3 sends a
     * block update and notifies clients for both.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos, Block block) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(pos, block.m_49966_(), 3);
    }

    /**
     * Centers the sect at relative (8, 3, 8) in the test arena.
     */
    private static Fixture fixture(GameTestHelper helper, String salt, boolean array, int radius) {
        return fixture(helper, salt, array, radius, helper.m_177449_(new BlockPos(8, 3, 8)));
    }

    /**
     * Purges tagged leftovers, then makes a fresh generated sect at center. Its seed comes from
     * the salt, so each test gets a stable, distinct sect.
     */
    private static Fixture fixture(GameTestHelper helper, String salt, boolean array, int radius, BlockPos center) {
        // Clear leftover fixture entities before building the sect.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        // UUID.nameUUIDFromBytes hashes the salted string the same way every time, and its upper
        // 64 bits become the worldgen seed. Different salts give different seeds.
        long seed = UUID.nameUUIDFromBytes(("sect-i:" + salt).getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
        SectSavedData.SectRecord sect = data.createFreshGeneratedSectForGameTest(level, seed, center, array, radius);
        return new Fixture(helper, level, data, sect, center, salt);
    }

    /**
     * Adds a 19x15 pavilion and a storage-plate anchor to a new sect. The radius is 48 with an
     * array and 32 without.
     */
    private static Fixture staffedTreasuryFixture(GameTestHelper helper, String salt, boolean array) {
        Fixture fixture = fixture(helper, salt, array, array ? 48 : 32);
        fixture.data.registerBuilding(fixture.sect.id, "treasure_pavilion", fixture.center.m_7918_(-9, 0, -7), 19, 15);
        // Give the synthetic pavilion an explicit storage-plate anchor.
        fixture.data.setLinkedStoragePlateForGameTest(
                fixture.sect.id,
                fixture.center.m_7918_(0, 1, 2)
        );
        return fixture;
    }

    /**
     * Spawns a master and an elder and puts the elder in the Enforcement department. The
     * guard-post and Treasury tests call this before ticking, and the guard test expects its
     * replacement guard to come from the Enforcement Hall.
     */
    private static void seedStableLeadership(Fixture fixture) {
        fixture.npc(SectRole.MASTER, 2, 2, "stable-master");
        WanderingCultivatorEntity enforcementChief = fixture.npc(SectRole.ELDER, 3, 2,
                "stable-enforcement-chief");
        fixture.data.assignDepartmentForGameTest(fixture.sect.id,
                enforcementChief.m_20148_(), SectDepartmentType.ENFORCEMENT);
    }

    /**
     * Adds a barrel one block above the center of a staffed no-array sect and registers it as a
     * Treasury container. Its position and container are stored on the Fixture for the tests.
     */
    private static Fixture treasuryContainerFixture(GameTestHelper helper, String salt) {
        Fixture fixture = staffedTreasuryFixture(helper, salt, false);
        BlockPos pos = fixture.center.m_7918_(0, 1, 0);
        fixture.level.m_7731_(pos, Blocks.f_50618_.m_49966_(), 3);
        BlockEntity blockEntity = fixture.level.m_7702_(pos);
        // Cast further down without a guard, so a failed check here is what makes a non-container
        // position visible.
        helper.m_246336_(blockEntity instanceof Container,
                "The Treasury fixture must contain a real server-side barrel container");
        fixture.data.registerTreasuryContainer(fixture.sect.id, pos);
        fixture.containerPos = pos;
        fixture.container = (Container) blockEntity;
        return fixture;
    }

    /**
     * Builds a TreasuryMenu for the sect on entryPos with the given container id, installs it on
     * the player, then refreshes it from the saved data so its slots show current stock before any
     * click.
     */
    private static TreasuryMenu openTreasuryMenu(Fixture fixture, ServerPlayer player, int containerId, BlockPos entryPos) {
        TreasuryMenu menu = new TreasuryMenu(
                containerId,
                player.m_150109_(),
                fixture.sect.id,
                entryPos
        );
        // Clicks handled by the player go to the menu stored in f_36096_, so the menu is placed
        // there.
        player.f_36096_ = menu;
        menu.refreshFromAuthority();
        return menu;
    }

    /**
     * Calls the menu's close hook when there is a menu, then puts the f_36095_ value back into the
     * player's menu field. That way no Treasury menu stays attached after the test.
     */
    private static void closeTreasuryMenu(ServerPlayer player, TreasuryMenu menu) {
        if (menu != null) {
            menu.m_6877_(player);
        }
        player.f_36096_ = player.f_36095_;
    }

    /**
     * Turns a global virtual slot into a page and a local index, 54 per page. For example, global
     * 130 sets page 2 and clicks local slot 22. A negative index (item not found) throws instead
     * of clicking.
     */
    private static void clickVirtual(TreasuryMenu menu, ServerPlayer player,
            int globalSlot, int button, ClickType clickType) {
        if (globalSlot < 0) {
            throw new IllegalStateException("Missing virtual Treasury test slot");
        }
        menu.setPageForGameTest(globalSlot / 54);
        menu.m_150399_(globalSlot % 54, button, clickType, player);
    }

    /**
     * Returns the index of the first virtual slot holding the item, or -1 if none does.
     * clickVirtual treats -1 as an error.
     */
    private static int firstVirtualSlot(SectSavedData data, String sectId, Item item) {
        List<ItemStack> slots = data.treasuryVirtualSlots(sectId);
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i).m_150930_(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds a sect's row in the saved "sects" list (10 is the compound tag type) by its id string.
     * When there is none it returns a new empty tag, and writes to that tag do not reach root.
     */
    private static CompoundTag findSectTag(CompoundTag root, String sectId) {
        ListTag records = root.m_128437_("sects", 10);
        for (int i = 0; i < records.size(); i++) {
            CompoundTag row = records.m_128728_(i);
            if (sectId.equals(row.m_128461_("id"))) {
                return row;
            }
        }
        return new CompoundTag();
    }

    /**
     * True when a save holds older or unreleased Treasury state. That means a
     * committed-transaction list or any legacyTreasury key at the root, or on the record any
     * legacyTreasury key or any treasury key outside the five current ones. For example,
     * treasuryPendingDeposits returns true and treasuryThieves does not.
     */
    private static boolean hasUnreleasedTreasuryFields(CompoundTag root, CompoundTag record) {
        if (root.m_128441_("treasuryCommittedTransactions")
                || root.m_128431_().stream().anyMatch(key -> key.startsWith("legacyTreasury"))) {
            return true;
        }
        Set<String> current = Set.of(
                "treasuryContainers",
                "treasuryVirtualSchemaVersion",
                "treasuryIssuedTransactionSequence",
                "treasuryConsumedTransactionSequence",
                "treasuryThieves"
        );
        for (String key : record.m_128431_()) {
            if (key.startsWith("legacyTreasury")) {
                return true;
            }
            if (key.startsWith("treasury")
                    && !current.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums the counts of every stack of the item across all slots. It works for barrels, player
     * inventories and the hopper minecart, since each is a Container.
     */
    private static int count(Container container, Item item) {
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
     * Sums dropped stacks of the item in the block's box grown by radius on every side. For
     * example, 8.0 covers a 17-block cube around the prop.
     */
    private static int countWorldItems(ServerLevel level, BlockPos center, Item item, double radius) {
        int count = 0;
        AABB area = new AABB(center).m_82400_(radius);
        for (ItemEntity entity : level.m_45976_(ItemEntity.class, area)) {
            if (entity.m_32055_().m_150930_(item)) {
                count += entity.m_32055_().m_41613_();
            }
        }
        return count;
    }

    /**
     * Puts a fresh stack in every slot from fromInclusive up to but not including toExclusive,
     * replacing what was there, then marks the inventory changed once.
     */
    private static void fillInventory(ServerPlayer player, int fromInclusive,
            int toExclusive, Item item, int count) {
        for (int slot = fromInclusive; slot < toExclusive; slot++) {
            player.m_150109_().m_6836_(slot, new ItemStack(item, count));
        }
        player.m_150109_().m_6596_();
    }

    /**
     * Writes a version-1 receipt into the block entity's persistent data: transaction id, sect id,
     * packed source position, a fixed game time of 0, a fingerprint made from the id, the state
     * and one saved stack. It then marks the block entity changed so the tag is saved.
     */
    private static void putLegacyReceipt(
            BlockEntity blockEntity,
            String sectId,
            BlockPos pos,
            UUID transactionId,
            int state,
            ItemStack stack
    ) {
        CompoundTag receipt = new CompoundTag();
        receipt.m_128405_("version", 1);
        receipt.m_128362_("transactionId", transactionId);
        receipt.m_128359_("sectId", sectId);
        receipt.m_128356_("sourcePos", pos.m_121878_());
        receipt.m_128356_("observedGameTime", 0L);
        receipt.m_128359_("fingerprint", "legacy-matrix-" + transactionId);
        receipt.m_128405_("state", state);
        ListTag stacks = new ListTag();
        stacks.add(stack.m_41739_(new CompoundTag()));
        receipt.m_128365_("stacks", stacks);
        blockEntity.getPersistentData().m_128365_("teldavo_cultivation:treasury_receipt", receipt);
        blockEntity.m_6596_();
    }

    /**
     * Builds a pending-deposit row with the same transaction id, position, fingerprint and stack
     * as putLegacyReceipt, but with the given game time and without version, sect id or state.
     */
    private static CompoundTag legacyPendingTag(
            UUID transactionId,
            BlockPos pos,
            ItemStack stack,
            long gameTime
    ) {
        CompoundTag pending = new CompoundTag();
        pending.m_128362_("transactionId", transactionId);
        pending.m_128356_("sourcePos", pos.m_121878_());
        pending.m_128356_("observedGameTime", gameTime);
        pending.m_128359_("fingerprint", "legacy-matrix-" + transactionId);
        ListTag stacks = new ListTag();
        stacks.add(stack.m_41739_(new CompoundTag()));
        pending.m_128365_("stacks", stacks);
        return pending;
    }

    /**
     * Puts a stack of count items in the first empty inventory slot and returns its index. If
     * every slot is full it throws.
     */
    private static int rewardSlot(ServerPlayer player, Item item, int count) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (player.m_150109_().m_8020_(slot).m_41619_()) {
                player.m_150109_().m_6836_(slot, new ItemStack(item, count));
                return slot;
            }
        }
        throw new IllegalStateException("No free fake-player reward slot");
    }

    /**
     * One-shot listener that cancels the first ItemTossEvent from one player. The canceled flag
     * records that it fired, and the throw test checks it.
     */
    private static final class CancelTreasuryToss {
        private final UUID playerId;
        private boolean canceled;

        private CancelTreasuryToss(UUID playerId) {
            this.playerId = playerId;
        }

        /**
         * Highest priority runs it before other listeners, and receiveCanceled lets it see events
         * already cancelled. After the first match it passes every later toss through.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
        public void onToss(ItemTossEvent event) {
            if (!canceled && playerId.equals(event.getPlayer().m_20148_())) {
                canceled = true;
                event.setCanceled(true);
            }
        }
    }

    /**
     * Per-test state: the arena's level and shared saved data, the new sect, its center and the
     * salt used for ids. It also tracks every spawned NPC and fake player so cleanup() can remove
     * them all.
     */
    private static final class Fixture {
        private final GameTestHelper helper;
        private final ServerLevel level;
        private final SectSavedData data;
        private final SectSavedData.SectRecord sect;
        private final BlockPos center;
        private final String salt;
        private final List<WanderingCultivatorEntity> npcs = new ArrayList<>();
        private final List<ServerPlayer> players = new ArrayList<>();
        /**
         * Set only by treasuryContainerFixture. Other fixtures leave these two null.
         */
        private BlockPos containerPos;
        private Container container;

        private Fixture(GameTestHelper helper, ServerLevel level, SectSavedData data,
                        SectSavedData.SectRecord sect, BlockPos center, String salt) {
            this.helper = helper;
            this.level = level;
            this.data = data;
            this.sect = sect;
            this.center = center;
            this.salt = salt;
        }

        /**
         * Spawns a cultivator with a UUID derived from the salt and name, so it is the same on
         * every run and different between tests. It is placed on the block center at relative (x,
         * 3, z), given sect membership, tagged, added to the level and registered as a member at
         * that block.
         */
        private WanderingCultivatorEntity npc(SectRole role, int x, int z, String name) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(npc != null, "Expected a SECT-I NPC fixture");
            if (npc == null) {
                throw new IllegalStateException("Missing wandering cultivator entity type");
            }
            npc.m_20084_(UUID.nameUUIDFromBytes(
                    ("sect-i:npc:" + salt + ":" + name).getBytes(StandardCharsets.UTF_8)));
            BlockPos pos = helper.m_177449_(new BlockPos(x, 3, z));
            npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
            npc.m_21557_(true);
            npc.m_21530_();
            npc.assignSectMembershipForGameTest(sect.id, sect.name, role, center);
            GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
            helper.m_246336_(level.m_7967_(npc), "SECT-I NPC fixture must enter the level");
            // The registration uses the block position of the spawn, not the fixture center.
            data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
            npcs.add(npc);
            return npc;
        }

        /**
         * Gets a fake player with a UUID derived from the salt and name, places it at the sect
         * center and joins it to the sect unless the role is NONE.
         */
        private ServerPlayer player(SectRole role, String name) {
            UUID id = UUID.nameUUIDFromBytes(
                    ("sect-i:player:" + salt + ":" + name).getBytes(StandardCharsets.UTF_8));
            // The profile name is "SI" plus the hash's digits, trimmed to at most 16 characters,
            // the cap for profile names.
            String profileName = ("SI" + Math.abs(name.hashCode())).substring(
                    0,
                    Math.min(16, ("SI" + Math.abs(name.hashCode())).length())
            );
            // FakePlayerFactory can return a cached player for the same profile, so the inventory
            // is cleared before each use.
            ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(id, profileName));
            player.m_150109_().m_6211_();
            player.m_7678_(center.m_123341_() + 0.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
            if (role != SectRole.NONE) {
                data.joinPlayer(player, sect.id, role);
            }
            players.add(player);
            return player;
        }

        /**
         * Looks up a spawned NPC by UUID through a linear scan of this fixture's list. It returns
         * null for a null id or an unknown one.
         */
        private WanderingCultivatorEntity find(UUID id) {
            if (id == null) {
                return null;
            }
            for (WanderingCultivatorEntity npc : npcs) {
                if (id.equals(npc.m_20148_())) {
                    return npc;
                }
            }
            return null;
        }

        /**
         * Removes each NPC from the saved roster and discards it unless it is already removed.
         * Each fake player's Treasury session, game mode, instabuild flag and inventory are reset
         * before it is quarantined, and then tagged entities are purged. Reusing a cached player
         * without this reset would carry state into later tests.
         */
        private void cleanup() {
            for (WanderingCultivatorEntity npc : npcs) {
                data.removeNpcMember(npc);
                if (!npc.m_213877_()) {
                    npc.m_146870_();
                }
            }
            for (ServerPlayer player : players) {
                // Clears the handler's per-player Treasury session so a later test using the same
                // profile starts without it.
                SectTreasuryHandler.clearSessionForGameTest(player);
                player.m_143403_(GameType.SURVIVAL);
                player.m_150110_().f_35937_ = false;
                player.m_150109_().m_6211_();
                GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }
}
