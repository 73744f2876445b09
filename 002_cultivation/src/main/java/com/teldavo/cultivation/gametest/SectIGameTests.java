/*
 * Exercises the sect systems end to end: generated settlement plans and array radius fitting,
 * guard posts, a treasury whose goods live only in SectSavedData and are shown through a paged
 * virtual menu, theft response, crisis recall and flight, and the task board quotas. Most tests
 * build a Fixture, which creates a fresh generated sect in the level's saved data, spawns NPC
 * members and fake players with deterministic UUIDs, and undoes all of it in cleanup from a
 * finally block. Treasury tests add an empty registered container prop and drive TreasuryMenu
 * clicks through clickVirtual, which maps a global slot onto a 54-slot page. Many checks write the
 * data to a tag and load it back, sometimes after editing the tag, to test migration and
 * idempotence.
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
import com.teldavo.cultivation.event.MoralityEventHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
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
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.vehicle.MinecartHopper;
import net.minecraft.world.inventory.ChestMenu;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectIGameTests {
    /**
     * Structure template named in every test's annotation; each test then places the blocks and
     * entities it needs in code on top of it.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag passed with every spawned NPC, corpse and hopper minecart to
     * GameTestEntityIsolationHooks.markFixture, alongside the purgeFixture calls at setup and
     * cleanup.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:sect_i_fixture";

    /**
     * Holds only static tests, helpers and nested types, so the private constructor keeps it from
     * being instantiated.
     */
    private SectIGameTests() {
    }

    /**
     * Audits plan digests for seeds counting up from 1 at a dome radius of 128. The loop reads
     * digest[0] as the array flag, [1] as the array scale, [2] as the gatehouse count, [3] as the
     * treasury count, and [4] and [5] as the low and high gatehouse distances compared with the
     * ring. It stops as soon as a no-array plan and all three scales have been seen, or at seed
     * 20,000; the final check then fails if coverage is still incomplete.
     */
    @GameTest(m_177043_ = "sectI1PlanBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 80)
    public static void planHasOneTreasuryAndScaleBoundGatehousesOnlyWithArray(GameTestHelper helper) {
        boolean sawNoArray = false;
        boolean[] sawScale = new boolean[3];
        int domeRadius = 128;
        // Runs while either coverage goal is unmet. For example, if seeds 1 to 3 already show
        // scales 0, 1 and 2 and seed 5 is the first plan without an array, the audit ends after
        // seed 5.
        for (long seed = 1L; seed <= 20_000L && (!sawNoArray || !all(sawScale)); seed++) {
            long[] digest = SectSettlementFeature.sectIPlanDigestForTest(seed, domeRadius);
            // The treasury count is checked for every seed, before the branch on the array flag,
            // so no-array plans must also hold exactly one pavilion.
            helper.m_246336_(digest[3] == 1L,
                    "Every generated sect plan must contain exactly one Treasury Pavilion");
            // A plan without an array never reads the scale or ring fields; its only rule is a
            // gatehouse count of zero, after which it skips to the next seed.
            if (digest[0] == 0L) {
                sawNoArray = true;
                helper.m_246336_(digest[2] == 0L,
                        "A plan without a protection array must never receive a Pillared Gatehouse");
                continue;
            }
            int scale = (int) digest[1];
            // The clamp serves only the coverage bookkeeping: a scale of 5 would mark index 2 and,
            // since min and max below fall to their last branch, be held to the 2-4 bounds.
            sawScale[Math.max(0, Math.min(2, scale))] = true;
            // min and max encode the scale table: scale 0 allows 0-1 gatehouses, scale 1 allows
            // 1-2 and any other scale 2-4. A scale-1 plan with three gatehouses fails this check.
            int min = scale == 0 ? 0 : scale == 1 ? 1 : 2;
            int max = scale == 0 ? 1 : scale == 1 ? 2 : 4;
            helper.m_246336_(digest[2] >= min && digest[2] <= max,
                    "Gatehouse count must respect the 0-1 / 1-2 / 2-4 scale table");
            // Ring bounds apply only when gatehouses exist, since a scale-0 plan may have none.
            // With R = 128 the low distance must be at least 136 and the high distance at most
            // 152.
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
     * Models a save from before the SECT-I fields: the live sect is written out, four keys are
     * removed from every sect row, and the edited tag is loaded into a separate SectSavedData.
     * That copy must ask for the missing treasury; after the test registers the pavilion, the
     * linked plate and the requested gatehouses, a second save and load must no longer list this
     * sect.
     */
    @GameTest(m_177043_ = "sectI1BackfillBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void oldSaveBackfillRequestsArePersistedAndIdempotent(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "i1-backfill", true, 48);
        try {
            // The tag returned here is what SectSavedData.load reads below, so edits to it shape
            // the reloaded copy while fixture.data keeps all of its fields.
            CompoundTag oldTag = fixture.data.m_7176_(new CompoundTag());
            // Reads the "sects" list of compound entries (NBT type 10); removing keys from each
            // row relies on the rows being the ones held inside oldTag.
            ListTag records = oldTag.m_128437_("sects", 10);
            for (int i = 0; i < records.size(); i++) {
                CompoundTag row = records.m_128728_(i);
                row.m_128473_("treasuryContainers");
                row.m_128473_("guardPosts");
                row.m_128473_("corpseRecoveries");
                row.m_128473_("crisisDeathsCounted");
            }
            SectSavedData reloaded = SectSavedData.load(oldTag);
            // Filters the level's pending requests down to this sect; null means the reloaded data
            // asked for nothing, which the following check rejects.
            SectSavedData.SectInfrastructureRequest request = reloaded.sectIBackfillRequests(fixture.level).stream()
                    .filter(candidate -> candidate.sectId().equals(fixture.sect.id))
                    .findFirst()
                    .orElse(null);
            helper.m_246336_(request != null && request.needsTreasury(),
                    "A pre-SECT-I record must request exactly the missing Treasury Pavilion");
            // Pavilion at the same offset and size that staffedTreasuryFixture uses, then the
            // linked storage plate one block up, covering the treasury part of the request.
            reloaded.registerBuilding(fixture.sect.id, "treasure_pavilion", fixture.center.m_7918_(-9, 0, -7), 19, 15);
            reloaded.setLinkedStoragePlateForGameTest(fixture.sect.id, fixture.center.m_7918_(0, 1, 2));
            // One gatehouse per missing slot, spaced 20 blocks apart on x from +60 (60, 80, 100
            // for three), so each registration has its own position.
            for (int i = 0; i < request.missingGatehouses(); i++) {
                reloaded.registerBuilding(fixture.sect.id, "pillared_gatehouse",
                        fixture.center.m_7918_(60 + i * 20, 0, 0), 9, 15);
            }
            // A second round trip proves the registrations were written to the tag and survive
            // load, and that a satisfied request is not raised again.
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
     * Three gatehouses and twelve guards; after one SECT-I tick each gatehouse must own one or two
     * posts and the treasury doors exactly two. A shared legacy anchor is then injected into every
     * guard to prove the roster retires it, and the first gate guard is removed to prove its post
     * stays empty during cooldown and is refilled later by a different guard.
     */
    @GameTest(m_177043_ = "sectI1GuardBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void gateAndTreasuryGuardPostsAnchorThenReplaceAfterCooldown(GameTestHelper helper) {
        Fixture fixture = staffedTreasuryFixture(helper, "i1-guards", true);
        try {
            // Gatehouses 58 blocks out along +x, -x and +z from the center, each registered with
            // the same 9 by 15 size.
            BlockPos gateA = fixture.center.m_7918_(58, 0, 0);
            BlockPos gateB = fixture.center.m_7918_(-58, 0, 0);
            BlockPos gateC = fixture.center.m_7918_(0, 0, 58);
            fixture.data.registerBuilding(fixture.sect.id, "pillared_gatehouse", gateA, 9, 15);
            fixture.data.registerBuilding(fixture.sect.id, "pillared_gatehouse", gateB, 9, 15);
            fixture.data.registerBuilding(fixture.sect.id, "pillared_gatehouse", gateC, 9, 15);
            // Twelve guards along helper z 11 at x 3 to 14. At most 3 × 2 gate posts plus 2 door
            // posts exist, so some guards must stay without a post; the extras check below needs
            // at least one.
            for (int i = 0; i < 12; i++) {
                fixture.npc(SectRole.GUARD_DISCIPLE, 3 + i, 11, "guard-" + i);
            }
            // Adds a master and an elder assigned to the ENFORCEMENT department before the tick,
            // the leadership the refill check later expects to supply the replacement guard.
            seedStableLeadership(fixture);
            fixture.data.tickSectISystemsForGameTest(fixture.level);
            // Gate posts are counted in total and per gatehouse with the flag false, and again in
            // total with the flag true; the check requires the per-gatehouse sum, the total and
            // the true-flag count to agree.
            int gatePosts = fixture.data.guardPostCountForGameTest(fixture.sect.id, "gatehouse", false);
            int gateACount = fixture.data.gatehouseGuardPostCountForGameTest(fixture.sect.id, gateA, false);
            int gateBCount = fixture.data.gatehouseGuardPostCountForGameTest(fixture.sect.id, gateB, false);
            int gateCCount = fixture.data.gatehouseGuardPostCountForGameTest(fixture.sect.id, gateC, false);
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
            // Counted before any anchor is injected: guards without a durable post are the extras
            // whose legacy anchor must also be cleared by reconciliation.
            long unassignedExtras = allGuards.stream()
                    .filter(npc -> !fixture.data.hasDurableGuardPost(fixture.sect.id, npc.m_20148_()))
                    .count();
            // Every guard receives the same legacy anchor at center +41, +41 and reconciles it at
            // once, so the check covers assigned and unassigned guards alike.
            for (WanderingCultivatorEntity guard : allGuards) {
                guard.injectLegacyReceptionGuardAnchorForGameTest(fixture.center.m_7918_(41, 0, 41));
                guard.reconcileLegacyReceptionGuardAnchorForGameTest();
            }
            helper.m_246336_(unassignedExtras > 0L
                            && allGuards.stream().noneMatch(WanderingCultivatorEntity::hasLegacyReceptionGuardAnchorForGameTest),
                    "A formal gatehouse roster must retire the shared legacy anchor for assigned and extra guards");
            // The first assigned gate guard is looked up in the fixture's own NPC list; the
            // explicit throw guarantees nothing below runs with a null guard.
            UUID first = fixture.data.firstAssignedGuardForGameTest(fixture.sect.id, "gatehouse");
            WanderingCultivatorEntity dead = fixture.find(first);
            helper.m_246336_(dead != null,
                    "The legacy-anchor migration fixture must resolve the first assigned gate guard");
            if (dead == null) {
                throw new IllegalStateException("Missing assigned gate guard");
            }
            // The duty is read after the anchor migration; it must be a GUARD_POST duty, showing
            // the durable post rather than the old anchor drives the guard.
            SectSavedData.SectDuty migratedDuty =
                    fixture.data.sectDuty(fixture.level, fixture.sect.id, dead.m_20148_());
            helper.m_246336_(!dead.hasLegacyReceptionGuardAnchorForGameTest()
                            && fixture.data.hasDurableGuardPost(fixture.sect.id, dead.m_20148_())
                            && migratedDuty != null
                            && migratedDuty.kind() == SectSavedData.SectDutyKind.GUARD_POST,
                    "A durable gatehouse post must permanently retire the old shared reception anchor");
            // The return value of removeNpcMember is part of the check, so a guard that is not
            // registered fails the test here.
            helper.m_246336_(fixture.data.removeNpcMember(dead),
                    "The replacement fixture must remove the currently assigned gate guard");
            // now is read once so both reconcile calls below measure from the same tick.
            long now = fixture.level.m_46467_();

            // At the removal tick the gatehouse's filled posts must be exactly one fewer than the
            // earlier total.
            fixture.data.reconcileGuardPostsForGameTest(fixture.level, fixture.sect.id, now);
            helper.m_246336_(fixture.data.guardPostCountForGameTest(fixture.sect.id, "gatehouse", true) == gatePosts - 1,
                    "A dead post must remain vacant during its replacement cooldown");

            // Reconciles 201 ticks later; the first assigned guard must now be a UUID other than
            // the removed one and the filled count must be back to the earlier total.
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
     * Stocks 8 and 5 of two items, projects the treasury and records the first virtual slot of
     * each. Adding 2 more of the first item must not move its slot, the physical prop must hold
     * neither item, and after a save and load the same slot must hold the merged 8 + 2 = 10.
     */
    @GameTest(m_177043_ = "sectI2VirtualViewBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 80)
    public static void physicalPropsStayEmptyAndVirtualSlotsRemainStable(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-virtual-view");
        try {
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 8));
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42616_, 5));
            // Projection runs with goods already in the warehouse, yet the check below still
            // requires zero of either item inside the prop.
            fixture.data.projectTreasury(fixture.level, fixture.sect.id);

            // firstVirtualSlot returns -1 when the item is absent; the check rejects negative
            // slots and requires the two items in different slots.
            int diamondSlot = firstVirtualSlot(fixture.data, fixture.sect.id, Items.f_42415_);
            int emeraldSlot = firstVirtualSlot(fixture.data, fixture.sect.id, Items.f_42616_);
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 2));
            int diamondAfter = firstVirtualSlot(fixture.data, fixture.sect.id, Items.f_42415_);
            SectSavedData reloaded = SectSavedData.load(fixture.data.m_7176_(new CompoundTag()));
            helper.m_246336_(count(fixture.container, Items.f_42415_) == 0
                            && count(fixture.container, Items.f_42616_) == 0
                            && diamondSlot >= 0 && emeraldSlot >= 0 && diamondSlot != emeraldSlot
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
     * An outer disciple works one menu (container id 201) opened at the prop. PICKUP on the item's
     * global slot must carry all 8, empty the warehouse and mark the player as a thief; PICKUP on
     * page slot 0 with the stack still carried must put all 8 back; CLONE with the ability flag
     * set must produce nothing.
     */
    @GameTest(m_177043_ = "sectI2VirtualMenuBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void virtualMenuWithdrawAndDepositMutateAuthorityDirectly(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-virtual-menu");
        try {
            ServerPlayer player = fixture.player(SectRole.OUTER_DISCIPLE, "actor");
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 8));
            TreasuryMenu menu = openTreasuryMenu(fixture, player, 201, fixture.containerPos);
            int globalSlot = menu.globalSlotForGameTest(Items.f_42415_);
            clickVirtual(menu, player, globalSlot, 0, ClickType.PICKUP);
            helper.m_246336_(menu.m_142621_().m_150930_(Items.f_42415_)
                            && menu.m_142621_().m_41613_() == 8
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 0
                            && fixture.data.isTreasuryThiefForGameTest(fixture.sect.id, player.m_20148_())
                            && count(fixture.container, Items.f_42415_) == 0,
                    "A menu withdrawal must debit authority once and attribute the exact actor");

            // Global slot 0 maps to page 0, slot 0, a display slot, clicked while the 8 items are
            // still carried; the warehouse must return to 8 and the prop stay empty.
            clickVirtual(menu, player, 0, 0, ClickType.PICKUP);
            helper.m_246336_(menu.m_142621_().m_41619_()
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 8
                            && count(fixture.container, Items.f_42415_) == 0,
                    "A menu deposit must credit authority without touching BlockEntity NBT");

            // Sets the ability flag that the creative QUICK_MOVE fixtures verify after switching
            // game mode, so the CLONE click runs down that branch.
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
     * One item per click type, each driven by its own MASTER player and menu (ids 511 to 517), so
     * every outcome is checked against a separate item count. THROW is checked for conservation,
     * and both PICKUP_ALL forms for never pulling from the warehouse.
     */
    @GameTest(m_177043_ = "sectI2ClickTypeMatrixBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 160)
    public static void everyClickTypeKeepsDisplaySlotsVirtualAndConservesItems(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-click-matrix");
        try {
            Item[] stock = {Items.f_42415_, Items.f_42616_, Items.f_42417_, Items.f_42416_, Items.f_42534_, Items.f_42451_, Items.f_42413_};
            // Seven items at 3 each, except 4 of the last, the one used for both PICKUP_ALL
            // checks.
            for (Item item : stock) {
                fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(item, item == Items.f_42413_ ? 4 : 3));
            }

            ServerPlayer pickup = fixture.player(SectRole.MASTER, "matrix-pickup");
            TreasuryMenu pickupMenu = openTreasuryMenu(fixture, pickup, 511, fixture.containerPos);
            clickVirtual(pickupMenu, pickup, pickupMenu.globalSlotForGameTest(Items.f_42415_), 0, ClickType.PICKUP);

            ServerPlayer quickMove = fixture.player(SectRole.MASTER, "matrix-quickmove");
            TreasuryMenu quickMoveMenu = openTreasuryMenu(fixture, quickMove, 512, fixture.containerPos);
            clickVirtual(quickMoveMenu, quickMove, quickMoveMenu.globalSlotForGameTest(Items.f_42616_), 0, ClickType.QUICK_MOVE);

            ServerPlayer swap = fixture.player(SectRole.MASTER, "matrix-swap");
            TreasuryMenu swapMenu = openTreasuryMenu(fixture, swap, 513, fixture.containerPos);
            // SWAP with button 0; the check expects all 3 of the item to land in inventory slot 0.
            clickVirtual(swapMenu, swap, swapMenu.globalSlotForGameTest(Items.f_42417_), 0, ClickType.SWAP);

            ServerPlayer throwing = fixture.player(SectRole.MASTER, "matrix-throw");
            TreasuryMenu throwMenu = openTreasuryMenu(fixture, throwing, 514, fixture.containerPos);
            // THROW may turn the withdrawal into a dropped item entity; the conservation sum below
            // counts every place those 3 could end up.
            clickVirtual(throwMenu, throwing, throwMenu.globalSlotForGameTest(Items.f_42416_), 0, ClickType.THROW);

            ServerPlayer clone = fixture.player(SectRole.MASTER, "matrix-clone");
            clone.m_150110_().f_35937_ = true;
            TreasuryMenu cloneMenu = openTreasuryMenu(fixture, clone, 515, fixture.containerPos);
            clickVirtual(cloneMenu, clone, cloneMenu.globalSlotForGameTest(Items.f_42534_), 2, ClickType.CLONE);

            ServerPlayer drag = fixture.player(SectRole.MASTER, "matrix-drag");
            TreasuryMenu dragMenu = openTreasuryMenu(fixture, drag, 516, fixture.containerPos);
            // A drag is sent as three QUICK_CRAFT calls with buttons 0, 1 and 2 on the same
            // display slot; none of them may withdraw.
            int redstoneSlot = dragMenu.globalSlotForGameTest(Items.f_42451_);
            clickVirtual(dragMenu, drag, redstoneSlot, 0, ClickType.QUICK_CRAFT);
            clickVirtual(dragMenu, drag, redstoneSlot, 1, ClickType.QUICK_CRAFT);
            clickVirtual(dragMenu, drag, redstoneSlot, 2, ClickType.QUICK_CRAFT);

            ServerPlayer collect = fixture.player(SectRole.MASTER, "matrix-collect");
            TreasuryMenu collectMenu = openTreasuryMenu(fixture, collect, 517, fixture.containerPos);
            int coalGlobal = collectMenu.globalSlotForGameTest(Items.f_42413_);
            // First PICKUP_ALL: started directly on the display slot with nothing carried.
            clickVirtual(collectMenu, collect, coalGlobal, 0, ClickType.PICKUP_ALL);

            // Second PICKUP_ALL: 1 of the item sits in inventory slot 9 and 1 is carried, then
            // PICKUP_ALL runs on menu index 55, past the 54 display slots of a page. The carried
            // stack must become 1 + 1 = 2 while the warehouse keeps all 4.
            collect.m_150109_().m_6836_(9, new ItemStack(Items.f_42413_, 1));
            collectMenu.m_142503_(new ItemStack(Items.f_42413_, 1));
            collectMenu.m_150399_(55, 0, ClickType.PICKUP_ALL, collect);

            // Sums warehouse, thrower's inventory, carried stack and item entities within 8 blocks
            // of the prop; the check requires exactly the original 3, whether or not a drop was
            // spawned.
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
            helper.m_246336_(collectMenu.m_142621_().m_150930_(Items.f_42413_)
                            && collectMenu.m_142621_().m_41613_() == 2
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42413_) == 4
                            && count(fixture.container, Items.f_42413_) == 0,
                    "Direct and player-slot-origin PICKUP_ALL must never scan an authority view");

            // Each menu is closed through closeTreasuryMenu, which also restores the player's own
            // inventory menu before cleanup runs.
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
     * Eight fake players, five in survival and three in creative, each with an inventory packed
     * with 64-stacks of one filler item and one tailored gap. QUICK_MOVE must either move the
     * whole amount into the main inventory or move nothing and leave the warehouse untouched;
     * empty armor and offhand slots do not count as room. Warehouse stock is 2 where 62 + 2 = 64
     * fits exactly and 3 where 62 + 3 = 65 overflows.
     */
    @GameTest(m_177043_ = "sectI2QuickMoveSurvivalSemanticsBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 160)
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
            for (ServerPlayer player : List.of(full, armorOnly, offhandOnly, merge, survivalOverflow)) {
                player.m_143403_(GameType.SURVIVAL);
            }
            for (ServerPlayer player : List.of(creativeFull, creativeOverflow, creativeMerge)) {
                player.m_143403_(GameType.CREATIVE);
                // Confirms the mode switch also set the ability flag checked as instabuild, so the
                // creative rows cannot quietly fall back to survival handling.
                helper.m_246336_(player.m_150110_().f_35937_,
                        "Creative QUICK_MOVE fixtures must exercise the real instabuild branch");
            }

            // Fills every slot up to the container size, which includes the armor and offhand
            // slots, so each player starts with no free space.
            fillInventory(full, 0, full.m_150109_().m_6643_(), Items.f_42594_, 64);

            fillInventory(armorOnly, 0, armorOnly.m_150109_().m_6643_(), Items.f_42594_, 64);
            // Slots 36 through 39 are emptied, leaving free space only in the armor slots.
            for (int slot = 36; slot <= 39; slot++) {
                armorOnly.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }

            fillInventory(offhandOnly, 0, offhandOnly.m_150109_().m_6643_(), Items.f_42594_, 64);
            // Only slot 40, the offhand, is emptied.
            offhandOnly.m_150109_().m_6836_(40, ItemStack.f_41583_);

            fillInventory(merge, 0, merge.m_150109_().m_6643_(), Items.f_42594_, 64);
            // 62 of an item in slot 10 with 2 in the warehouse: 62 + 2 = 64 fits exactly, so the
            // whole 2 must move and the warehouse reach 0.
            merge.m_150109_().m_6836_(10, new ItemStack(Items.f_42416_, 62));

            fillInventory(survivalOverflow, 0, survivalOverflow.m_150109_().m_6643_(), Items.f_42594_, 64);
            // 62 in slot 10 with 3 in the warehouse: 62 + 3 = 65 overflows a 64 stack, so the
            // whole withdrawal must be refused rather than moving 2 of the 3.
            survivalOverflow.m_150109_().m_6836_(10, new ItemStack(Items.f_42534_, 62));

            fillInventory(creativeFull, 0, creativeFull.m_150109_().m_6643_(), Items.f_42594_, 64);

            fillInventory(creativeOverflow, 0, creativeOverflow.m_150109_().m_6643_(), Items.f_42594_, 64);
            // The creative overflow case mirrors the survival one: 62 + 3 must move nothing and
            // keep 3 in the warehouse.
            creativeOverflow.m_150109_().m_6836_(10, new ItemStack(Items.f_42692_, 62));

            fillInventory(creativeMerge, 0, creativeMerge.m_150109_().m_6643_(), Items.f_42594_, 64);
            // The creative exact-fit case: 62 + 2 = 64 must deliver both and empty the warehouse
            // entry.
            creativeMerge.m_150109_().m_6836_(10, new ItemStack(Items.f_151052_, 62));

            // Warehouse stock matches each case above: 3 where the move must be refused and 2 for
            // the two exact fits.
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 3));
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42616_, 3));
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42417_, 3));
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42416_, 2));
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42534_, 3));
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42451_, 3));
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42692_, 3));
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_151052_, 2));

            // Menu ids 531 to 538 keep each player's menu distinct.
            TreasuryMenu fullMenu = openTreasuryMenu(fixture, full, 531, fixture.containerPos);
            TreasuryMenu armorMenu = openTreasuryMenu(fixture, armorOnly, 532, fixture.containerPos);
            TreasuryMenu offhandMenu = openTreasuryMenu(fixture, offhandOnly, 533, fixture.containerPos);
            TreasuryMenu mergeMenu = openTreasuryMenu(fixture, merge, 534, fixture.containerPos);
            TreasuryMenu survivalOverflowMenu = openTreasuryMenu(fixture, survivalOverflow, 535, fixture.containerPos);
            TreasuryMenu creativeFullMenu = openTreasuryMenu(fixture, creativeFull, 536, fixture.containerPos);
            TreasuryMenu creativeOverflowMenu = openTreasuryMenu(fixture, creativeOverflow, 537, fixture.containerPos);
            TreasuryMenu creativeMergeMenu = openTreasuryMenu(fixture, creativeMerge, 538, fixture.containerPos);

            // Each player QUICK_MOVEs only the item prepared for its own case, so the checks below
            // can read each case from one warehouse count.
            clickVirtual(fullMenu, full, fullMenu.globalSlotForGameTest(Items.f_42415_), 0, ClickType.QUICK_MOVE);
            clickVirtual(armorMenu, armorOnly, armorMenu.globalSlotForGameTest(Items.f_42616_), 0, ClickType.QUICK_MOVE);
            clickVirtual(offhandMenu, offhandOnly, offhandMenu.globalSlotForGameTest(Items.f_42417_), 0, ClickType.QUICK_MOVE);
            clickVirtual(mergeMenu, merge, mergeMenu.globalSlotForGameTest(Items.f_42416_), 0, ClickType.QUICK_MOVE);
            clickVirtual(survivalOverflowMenu, survivalOverflow, survivalOverflowMenu.globalSlotForGameTest(Items.f_42534_), 0, ClickType.QUICK_MOVE);
            clickVirtual(creativeFullMenu, creativeFull, creativeFullMenu.globalSlotForGameTest(Items.f_42451_), 0, ClickType.QUICK_MOVE);
            clickVirtual(creativeOverflowMenu, creativeOverflow, creativeOverflowMenu.globalSlotForGameTest(Items.f_42692_), 0, ClickType.QUICK_MOVE);
            clickVirtual(creativeMergeMenu, creativeMerge, creativeMergeMenu.globalSlotForGameTest(Items.f_151052_), 0, ClickType.QUICK_MOVE);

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
            // Across all eight cases the prop itself must stay empty.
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
     * Registers a listener that cancels this player's first ItemTossEvent, then THROWs the item.
     * The check requires the listener to have fired, the warehouse to keep 4, no matching item
     * entity within 8 blocks and no theft mark, so a refused drop must happen before any debit.
     */
    @GameTest(m_177043_ = "sectI2ThrowCancellationBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void cancelledThrowLeavesAuthorityAndTheftStateUntouched(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-throw-cancel");
        // Declared before the try so the finally block can unregister it even when setup or a
        // check fails.
        CancelTreasuryToss cancel = null;
        try {
            ServerPlayer player = fixture.player(SectRole.OUTER_DISCIPLE, "throw-cancel");
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 4));
            TreasuryMenu menu = openTreasuryMenu(fixture, player, 521, fixture.containerPos);
            cancel = new CancelTreasuryToss(player.m_20148_());
            MinecraftForge.EVENT_BUS.register(cancel);

            clickVirtual(menu, player, menu.globalSlotForGameTest(Items.f_42415_), 0, ClickType.THROW);
            helper.m_246336_(cancel.canceled
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 4
                            && countWorldItems(fixture.level, fixture.containerPos, Items.f_42415_, 8.0D) == 0
                            && !fixture.data.isTreasuryThiefForGameTest(fixture.sect.id, player.m_20148_()),
                    "A canceled ItemTossEvent/null drop must occur before authority debit");
            closeTreasuryMenu(player, menu);
            helper.m_177412_();
        } finally {
            // Unregistering keeps this listener off the global Forge bus once the test ends; the
            // null test covers failures before registration.
            if (cancel != null) {
                MinecraftForge.EVENT_BUS.unregister(cancel);
            }
            fixture.cleanup();
        }
    }

    /**
     * With 8 in the warehouse, the prop is probed three ways: the Forge item-handler capability
     * (extract 8 from slot 0, insert 3 of another item), a hopper block, and a hopper minecart one
     * block lower. Extraction must return empty, the insert must come back whole, neither hopper
     * may hold the item, and the warehouse keeps 8.
     */
    @GameTest(m_177043_ = "sectI2VirtualAutomationBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void hopperPipeAndMinecartHaveNoPhysicalInventoryToExtract(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-virtual-automation");
        MinecartHopper minecart = null;
        try {
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 8));
            fixture.data.projectTreasury(fixture.level, fixture.sect.id);
            BlockEntity prop = fixture.level.m_7702_(fixture.containerPos);
            ItemStack extracted = prop.getCapability(ForgeCapabilities.ITEM_HANDLER)
                    .map(handler -> handler.extractItem(0, 8, false))
                    .orElse(ItemStack.f_41583_);
            // An insert the handler refuses comes back unchanged, so the check expects all 3 of
            // the second item returned.
            ItemStack rejectedInsert = prop.getCapability(ForgeCapabilities.ITEM_HANDLER)
                    .map(handler -> handler.insertItem(0, new ItemStack(Items.f_42616_, 3), false))
                    .orElse(ItemStack.f_41583_);

            // The hopper block position is taken from the prop's position, and the block is placed
            // before the scrub runs.
            BlockPos hopperPos = fixture.containerPos.m_7495_();
            fixture.level.m_7731_(hopperPos, Blocks.f_50332_.m_49966_(), 3);
            BlockEntity hopperBlockEntity = fixture.level.m_7702_(hopperPos);
            // The explicit throw after the check guarantees the minecart is never positioned or
            // spawned as null.
            minecart = EntityType.f_20473_.m_20615_(fixture.level);
            helper.m_246336_(minecart != null, "Expected a real hopper minecart fixture");
            if (minecart == null) {
                throw new IllegalStateException("Missing hopper minecart entity type");
            }
            // Centered on the prop's x and z and one block lower than the prop.
            minecart.m_7678_(fixture.containerPos.m_123341_() + 0.5D, fixture.containerPos.m_123342_() - 1.0D,
                    fixture.containerPos.m_123343_() + 0.5D, 0.0F, 0.0F);
            GameTestEntityIsolationHooks.markFixture(helper, minecart, FIXTURE_TAG);
            helper.m_246336_(fixture.level.m_7967_(minecart),
                    "The hopper minecart must enter the real server level");
            // The production scrub runs before the minecart's single tick, so whatever the
            // minecart can see is the scrubbed prop.
            SectTreasuryHandler.rejectTreasuryAutomation(fixture.level, fixture.data);
            minecart.m_8119_();
            helper.m_246336_(extracted.m_41619_()
                            && rejectedInsert.m_150930_(Items.f_42616_) && rejectedInsert.m_41613_() == 3
                            && hopperBlockEntity instanceof HopperBlockEntity hopper && hopper.m_59409_()
                            && count(minecart, Items.f_42415_) == 0
                            && count(fixture.container, Items.f_42415_) == 0
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 8,
                    "Pipes, block hoppers and hopper minecarts must find only an empty prop");
            helper.m_177412_();
        } finally {
            // Discards the minecart only if it is still present, whether the test passed or
            // failed.
            if (minecart != null && !minecart.m_213877_()) {
                minecart.m_146870_();
            }
            fixture.cleanup();
        }
    }

    /**
     * Writes 3 of a second item straight into slot 0 of the prop and marks it changed, outside any
     * menu. After the scrub that item must be gone from the prop and must not appear in the
     * warehouse, while the separate 8 stay.
     */
    @GameTest(m_177043_ = "sectI2RawPropMutationBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 80)
    public static void unauthorizedRawBlockEntityMutationIsPurgedWithoutAuthorityCredit(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-raw-prop");
        try {
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 8));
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
     * Stocks 9, projects the treasury, then posts a BreakEvent from a master. The event must not
     * be cancelled, no item may sit in the prop or drop within 3 blocks, the warehouse keeps 9,
     * the prop is unregistered and exactly one TREASURY_CONTAINER_BROKEN event is logged.
     */
    @GameTest(m_177043_ = "sectI2PropBreakBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 80)
    public static void breakingEmptyPropLeavesWarehouseUntouchedAndLogsEvent(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-prop-break");
        try {
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42417_, 9));
            fixture.data.projectTreasury(fixture.level, fixture.sect.id);
            ServerPlayer breaker = fixture.player(SectRole.MASTER, "breaker");
            BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(fixture.level, fixture.containerPos,
                    fixture.level.m_8055_(fixture.containerPos), breaker);
            MinecraftForge.EVENT_BUS.post(event);
            helper.m_246336_(!event.isCanceled()
                            && count(fixture.container, Items.f_42417_) == 0
                            && countWorldItems(fixture.level, fixture.containerPos, Items.f_42417_, 3.0D) == 0
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42417_) == 9
                            && fixture.data.treasuryContainerPositions(fixture.sect.id).isEmpty()
                            && fixture.data.eventCountForGameTest(fixture.sect.id,
                            SectSavedData.SectEventType.TREASURY_CONTAINER_BROKEN) == 1,
                    "Breaking a prop must unregister/log it while authority stays unchanged");
            // Posting the event does not remove the block, so the test replaces it itself before
            // passing.
            fixture.level.m_7731_(fixture.containerPos, Blocks.f_50016_.m_49966_(), 3);
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Recovers items left in a prop by a legacy receipt. A full warehouse first refuses the import
     * and saves a retry marker. On the live data one free slot lets the chunk-load path queue one
     * recovery and import it only when drained. A reloaded copy then retries after freeing a slot,
     * and a further save and load must find nothing left to import.
     */
    @GameTest(m_177043_ = "sectI2UnreleasedDevRecoveryBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 260)
    public static void unreleasedDevPhysicalFallbackRetriesAndImportsExactlyOnce(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-unreleased-dev-recovery");
        try {
            // 324 fillers, each tagged with its own slot number so no two stacks merge; the check
            // requires 324 separate stack slots, the full warehouse the first attempt needs.
            for (int slot = 0; slot < 324; slot++) {
                ItemStack filler = new ItemStack(Items.f_41905_);
                filler.m_41784_().m_128405_("devRecoverySlot", slot);
                fixture.data.addWarehouseStackForGameTest(fixture.sect.id, filler);
            }
            helper.m_246336_(fixture.data.warehouseStackSlotsForGameTest(fixture.sect.id) == 324,
                    "The first recovery attempt needs a truly full authority warehouse");
            // physical holds the 4 items that exist only in the prop; copies are placed, so the
            // original stays intact for the receipt and pending rows.
            ItemStack physical = new ItemStack(Items.f_42415_, 4);
            fixture.container.m_6836_(0, physical.m_41777_());
            // Name-based UUID from the sect id: the same sect always yields the same receipt id,
            // so receipt, pending, finalized and committed rows all name one transaction.
            UUID receiptId = UUID.nameUUIDFromBytes(
                    ("sect-i:unreleased-dev-recovery:" + fixture.sect.id)
                            .getBytes(StandardCharsets.UTF_8));
            BlockEntity blockEntity = fixture.level.m_7702_(fixture.containerPos);
            // Receipt in state 3 stored in the prop's persistent data under the namespaced key the
            // later checks test for.
            putLegacyReceipt(blockEntity, fixture.sect.id, fixture.containerPos, receiptId, 3, physical);

            // Builds the old save by hand: quarantine flag, the pending deposit under both current
            // and legacy keys, the prop as a pending legacy container, a finalized removal
            // receipt, and the transaction as committed both in the record and at the root.
            CompoundTag oldSavedData = fixture.data.m_7176_(new CompoundTag());
            CompoundTag oldRecord = findSectTag(oldSavedData, fixture.sect.id);
            oldRecord.m_128379_("treasuryQuarantined", true);
            ListTag pending = new ListTag();
            pending.add(legacyPendingTag(receiptId, fixture.containerPos, physical, fixture.level.m_46467_()));
            oldRecord.m_128365_("treasuryPendingDeposits", pending);
            oldRecord.m_128365_("legacyTreasuryPendingDeposits", pending.m_6426_());
            oldRecord.m_128388_("legacyTreasuryContainersPending", new long[]{fixture.containerPos.m_121878_()});
            CompoundTag finalizedRow = legacyPendingTag(receiptId, fixture.containerPos, physical, fixture.level.m_46467_());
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

            // The first recovery runs on the reloaded copy, whose warehouse is still full: the 4
            // items must stay in the prop, the warehouse get none, the receipt remain and the
            // retry position list be saved.
            SectSavedData reloaded = SectSavedData.load(oldSavedData);
            reloaded.recoverUnreleasedTreasuryChunk(fixture.level,
                    fixture.level.m_46745_(fixture.containerPos));
            CompoundTag waiting = reloaded.m_7176_(new CompoundTag());
            CompoundTag waitingRecord = findSectTag(waiting, fixture.sect.id);
            helper.m_246336_(count(fixture.container, Items.f_42415_) == 4
                            && reloaded.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 0
                            && waitingRecord.m_128441_("treasuryUnreleasedDevRecoveryPositions")
                            && blockEntity.getPersistentData()
                            .m_128441_("teldavo_cultivation:treasury_receipt"),
                    "Capacity rejection must retain the physical payload and one retry marker");

            // From here the live fixture.data is used, not the reloaded copy; freeing exactly one
            // filler gives the import room before staging.
            helper.m_246336_(fixture.data.removeWarehouseItemsForGameTest(
                            fixture.sect.id, Items.f_41905_, 1) == 1,
                    "The live authority must expose one slot before the deferred-boundary probe");
            fixture.data.stageUnreleasedTreasuryRecoveryForGameTest(
                    fixture.sect.id, fixture.containerPos);
            // Clears the handler's static pending set so entries left by other tests cannot change
            // the count.
            SectTreasuryHandler.clearPendingChunkRecoveriesForGameTest();
            ChunkEvent.Load loadEvent = new ChunkEvent.Load(
                    fixture.level.m_46745_(fixture.containerPos), false);
            // The same load event arrives twice; the pending count must still be 1 and nothing may
            // move, since importing happens only when the queue drains.
            SectTreasuryHandler.onChunkLoad(loadEvent);
            SectTreasuryHandler.onChunkLoad(loadEvent);
            helper.m_246336_(SectTreasuryHandler.pendingChunkRecoveriesForGameTest() == 1
                            && count(fixture.container, Items.f_42415_) == 4
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 0,
                    "ChunkEvent.Load must only deduplicate one ChunkPos; it must not touch the BE");
            // Draining on the server performs the import: prop empty, 4 credited, receipt removed
            // and no unreleased fields in a fresh save.
            SectTreasuryHandler.drainPendingChunkRecoveriesForGameTest(fixture.level.m_7654_());
            CompoundTag deferredNormalized = fixture.data.m_7176_(new CompoundTag());
            helper.m_246336_(SectTreasuryHandler.pendingChunkRecoveriesForGameTest() == 0
                            && fixture.container.m_7983_()
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 4
                            && !blockEntity.getPersistentData()
                            .m_128441_("teldavo_cultivation:treasury_receipt")
                            && !hasUnreleasedTreasuryFields(deferredNormalized,
                            findSectTag(deferredNormalized, fixture.sect.id)),
                    "Only the loaded-only ServerTick consumer may import and clear recovery evidence");

            // Restores the payload and receipt for the reloaded copy, which still has its full
            // warehouse and its own retry marker; both data objects share the same level, prop and
            // block entity.
            fixture.container.m_6836_(0, physical.m_41777_());
            putLegacyReceipt(blockEntity, fixture.sect.id, fixture.containerPos, receiptId, 3, physical);
            helper.m_246336_(reloaded.removeWarehouseItemsForGameTest(
                            fixture.sect.id, Items.f_41905_, 1) == 1,
                    "The fixture must free exactly one authority slot for retry");
            reloaded.recoverUnreleasedTreasuryChunk(fixture.level,
                    fixture.level.m_46745_(fixture.containerPos));
            CompoundTag normalized = reloaded.m_7176_(new CompoundTag());
            CompoundTag normalizedRecord = findSectTag(normalized, fixture.sect.id);
            helper.m_246336_(fixture.container.m_7983_()
                            && reloaded.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 4
                            && !blockEntity.getPersistentData()
                            .m_128441_("teldavo_cultivation:treasury_receipt")
                            && !hasUnreleasedTreasuryFields(normalized, normalizedRecord),
                    "Successful recovery must atomically credit all physical items, then clear evidence");

            // Loads the normalized save and reruns recovery; with the prop already empty the count
            // must stay 4.
            SectSavedData roundTripped = SectSavedData.load(normalized);
            roundTripped.recoverUnreleasedTreasuryChunk(fixture.level,
                    fixture.level.m_46745_(fixture.containerPos));
            helper.m_246336_(roundTripped.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42415_) == 4
                            && fixture.container.m_7983_(),
                    "A save/load recovery rerun must naturally skip the already-empty source");
            helper.m_177412_();
        } finally {
            // Clears the static pending set again so a failure here cannot leave queued chunks for
            // later tests.
            SectTreasuryHandler.clearPendingChunkRecoveriesForGameTest();
            fixture.cleanup();
        }
    }

    /**
     * A fresh treasury fixture's save must carry schema version 3 and none of the fields
     * hasUnreleasedTreasuryFields looks for, both directly and after one load and save.
     */
    @GameTest(m_177043_ = "sectI2CleanVirtualSaveBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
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
     * Puts 8 items physically into the prop, lets prepareTreasuryPropSnapshot clean it, and takes
     * the block entity's NBT as the frozen state. After the prop is unregistered and its block
     * rebuilt, loading that NBT into the new block entity must yield none of the items while the
     * warehouse keeps its own 8.
     */
    @GameTest(m_177043_ = "sectI2TimeStasisPropBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void timeStasisSnapshotCanOnlyRestoreAnEmptyProp(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-time-stasis-prop");
        try {
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 8));
            // These 8 are separate from the warehouse's 8 and exist only to prove the snapshot
            // step empties the prop.
            fixture.container.m_6836_(0, new ItemStack(Items.f_42415_, 8));
            BlockEntity source = fixture.level.m_7702_(fixture.containerPos);
            helper.m_246336_(SectTreasuryHandler.prepareTreasuryPropSnapshot(
                            fixture.level, fixture.containerPos, source),
                    "Time Stasis must recognize and sanitize a registered Treasury prop");
            CompoundTag frozenNbt = source.m_187480_();

            helper.m_246336_(fixture.data.removeTreasuryContainer(
                            fixture.level, fixture.containerPos, "time_stasis_fixture"),
                    "The prop must unregister through the production removal seam");
            // Replaces the block and then places the prop's block type again, giving a brand-new
            // block entity at the same position.
            fixture.level.m_7731_(fixture.containerPos, Blocks.f_50016_.m_49966_(), 3);
            fixture.level.m_7731_(fixture.containerPos, Blocks.f_50618_.m_49966_(), 3);
            BlockEntity resurrected = fixture.level.m_7702_(fixture.containerPos);
            // Loads the frozen NBT into the new block entity and marks it changed before counting
            // its contents.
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
     * Adds a second prop of another block type 2 blocks away and runs the scrub. Two outer
     * disciples open menus at different props, and both click the same item on the same page in
     * one tick. The total must stay 8, the first click receives all 8, the second gets nothing,
     * and only the first player is marked as a thief.
     */
    @GameTest(m_177043_ = "sectI2ConcurrentVirtualMenusBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void twoPlayersAndTwoPropsCanWithdrawTheSameStockOnlyOnce(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-concurrent-virtual");
        try {
            BlockPos secondPos = fixture.containerPos.m_7918_(2, 0, 0);
            fixture.level.m_7731_(secondPos, Blocks.f_50087_.m_49966_(), 3);
            fixture.data.registerTreasuryContainer(fixture.sect.id, secondPos);
            SectTreasuryHandler.rejectTreasuryAutomation(fixture.level, fixture.data);
            ServerPlayer first = fixture.player(SectRole.OUTER_DISCIPLE, "first");
            ServerPlayer second = fixture.player(SectRole.OUTER_DISCIPLE, "second");
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 8));

            TreasuryMenu firstMenu = openTreasuryMenu(fixture, first, 301, fixture.containerPos);
            TreasuryMenu secondMenu = openTreasuryMenu(fixture, second, 302, secondPos);
            // Both menus switch to the page holding the item before either click, so the second
            // click acts on a view taken before the first withdrawal.
            int globalSlot = firstMenu.globalSlotForGameTest(Items.f_42415_);
            firstMenu.setPageForGameTest(globalSlot / 54);
            secondMenu.setPageForGameTest(globalSlot / 54);
            firstMenu.m_150399_(globalSlot % 54, 0, ClickType.PICKUP, first);
            secondMenu.m_150399_(globalSlot % 54, 0, ClickType.PICKUP, second);

            // Carried stacks, warehouse and first prop must total the original 8.
            int total = firstMenu.m_142621_().m_41613_() + secondMenu.m_142621_().m_41613_()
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
     * A master withdraws through the warehouse GUI while an outer disciple's treasury menu is open
     * on the same item. The menu's later click must find nothing, the master holds all 8, and the
     * total over inventory, carried stack, warehouse and prop stays 8.
     */
    @GameTest(m_177043_ = "sectI2GuiAndVirtualMenuBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void warehouseGuiAndOpenVirtualMenuShareOneWriterSeam(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-gui-virtual");
        try {
            ServerPlayer master = fixture.player(SectRole.MASTER, "master");
            ServerPlayer opener = fixture.player(SectRole.OUTER_DISCIPLE, "opener");
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 8));
            TreasuryMenu menu = openTreasuryMenu(fixture, opener, 401, fixture.containerPos);
            int globalSlot = menu.globalSlotForGameTest(Items.f_42415_);
            menu.setPageForGameTest(globalSlot / 54);
            // Takes warehouse stack index 0, where the only item added to the warehouse sits,
            // after the opener's menu already showed it.
            SectSavedData.WarehouseActionResult guiResult = fixture.data.withdrawWarehouseStack(
                    master, fixture.sect.id, 0);
            menu.m_150399_(globalSlot % 54, 0, ClickType.PICKUP, opener);
            int total = count(master.m_150109_(), Items.f_42415_) + menu.m_142621_().m_41613_()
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
     * Applies an issued key once for 3 items, retries it, saves and loads, and retries again; both
     * retries must be flagged as duplicates and withdraw nothing. A fresh menu transaction on the
     * reloaded copy then withdraws 2.
     */
    @GameTest(m_177043_ = "sectI2VirtualIdempotenceBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void persistedSectSequenceRejectsRelogReplayAndIssuesFreshKey(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "i2-virtual-idempotence");
        try {
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 8));
            SectSavedData.TreasuryTransactionKey key =
                    fixture.data.issueTreasuryTransactionForGameTest(fixture.sect.id);
            SectSavedData.TreasuryTransactionResult first =
                    fixture.data.applyIssuedTreasuryTransactionForGameTest(
                            fixture.level, fixture.sect.id, key,
                            List.of(new ItemStack(Items.f_42415_, 3)), List.of());
            SectSavedData.TreasuryTransactionResult retry =
                    fixture.data.applyIssuedTreasuryTransactionForGameTest(
                            fixture.level, fixture.sect.id, key,
                            List.of(new ItemStack(Items.f_42415_, 3)), List.of());

            SectSavedData reloaded = SectSavedData.load(
                    fixture.data.m_7176_(new CompoundTag()));
            SectSavedData.TreasuryTransactionResult reloadRetry =
                    reloaded.applyIssuedTreasuryTransactionForGameTest(
                            fixture.level, fixture.sect.id, key,
                            List.of(new ItemStack(Items.f_42415_, 3)), List.of());
            SectSavedData.TreasuryTransactionResult fresh =
                    reloaded.applyTreasuryMenuTransaction(
                            fixture.level, fixture.sect.id,
                            List.of(new ItemStack(Items.f_42415_, 2)), List.of());
            // Live data: 8 − 3 = 5. The reloaded copy also applied the fresh 2, so 8 − 3 − 2 = 3;
            // the two objects no longer share state after load.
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
     * An elder and two guards are added beside the pavilion; after one SECT-I tick the treasury
     * department must be active with this elder as its first member, holding a TREASURY_ELDER
     * duty, and both door posts filled.
     */
    @GameTest(m_177043_ = "sectI3HallBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void treasuryBuildingFoundersSixthHallElderAndTwoDoorGuards(GameTestHelper helper) {
        Fixture fixture = staffedTreasuryFixture(helper, "i3-hall", true);
        try {
            WanderingCultivatorEntity elder = fixture.npc(SectRole.ELDER, 5, 8, "elder");
            fixture.npc(SectRole.GUARD_DISCIPLE, 6, 10, "door-a");
            fixture.npc(SectRole.GUARD_DISCIPLE, 10, 10, "door-b");
            seedStableLeadership(fixture);
            fixture.data.tickSectISystemsForGameTest(fixture.level);
            UUID treasuryElder = fixture.data.firstDepartmentMemberForGameTest(
                    fixture.sect.id, SectDepartmentType.TREASURY, SectRole.ELDER);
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
     * Viewing alone must not mark anyone. A triggered theft by a player with no sect role must
     * mark them and make both guards and the elder report that player as their target. The Master,
     * Elder, Grand Elder and Ancestor ranks then trigger theft and must never be marked.
     */
    @GameTest(m_177043_ = "sectI3TheftBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void viewingIsSafeWithdrawalDispatchesThreeAndFourRanksAreExempt(GameTestHelper helper) {
        Fixture fixture = staffedTreasuryFixture(helper, "i3-theft", true);
        try {
            WanderingCultivatorEntity elder = fixture.npc(SectRole.ELDER, 8, 8, "elder");
            WanderingCultivatorEntity guardA = fixture.npc(SectRole.GUARD_DISCIPLE, 6, 11, "guard-a");
            WanderingCultivatorEntity guardB = fixture.npc(SectRole.GUARD_DISCIPLE, 10, 11, "guard-b");
            seedStableLeadership(fixture);
            fixture.data.tickSectISystemsForGameTest(fixture.level);
            // Role NONE, so Fixture.player does not join this player to the sect.
            ServerPlayer viewer = fixture.player(SectRole.NONE, "viewer");
            helper.m_246336_(!fixture.data.isTreasuryThiefForGameTest(fixture.sect.id, viewer.m_20148_()),
                    "Opening/viewing a Treasury container must not create a theft incident");
            fixture.data.triggerTreasuryTheft(fixture.level, fixture.sect.id, viewer);
            helper.m_246336_(fixture.data.isTreasuryThiefForGameTest(fixture.sect.id, viewer.m_20148_())
                            && guardA.m_5448_() == viewer && guardB.m_5448_() == viewer
                            && elder.m_5448_() == viewer,
                    "A non-exempt withdrawal must dispatch the two local guards and Treasury Elder only");

            // A fresh fake player per exempt rank, each joined to the target sect before
            // triggering.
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
     * After a theft, an attack by a treasury guard on the thief and the thief's death to the elder
     * go straight to SectCombatHandler. The attack must not be cancelled, and no defense incident,
     * enemy state or revenge record may appear for either responder.
     */
    @GameTest(m_177043_ = "sectI3IsolationBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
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
            LivingAttackEvent attack = new LivingAttackEvent(thief,
                    guardA.m_269291_().m_269333_(guardA), 1.0F);
            SectCombatHandler.onLivingAttack(attack);
            SectCombatHandler.onLivingDeath(new LivingDeathEvent(thief,
                    elder.m_269291_().m_269333_(elder)));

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
     * Dispatches three responders against a thief, adds more aggro state to each, moves the thief
     * away and ticks once. The theft mark must be cleared and all three responders must report
     * null for each of the three aggro reads the check makes.
     */
    @GameTest(m_177043_ = "sectI3ReleaseAggroBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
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
            // Each responder's aggro is set further by direct calls, so the release tick must
            // clear more than the dispatch target.
            for (WanderingCultivatorEntity responder : List.of(guardA, guardB, elder)) {
                responder.m_6703_(thief);
                responder.m_21561_(true);
            }
            // Center +40.5 on x and z puts the thief about 57 blocks from the center horizontally
            // (√(40.5² + 40.5²) ≈ 57.3), past the 24-block boundary named in the check.
            thief.m_7678_(fixture.center.m_123341_() + 40.5D, fixture.center.m_123342_(),
                    fixture.center.m_123343_() + 40.5D, 0.0F, 0.0F);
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
     * A thief with no role takes one item from the second half of a two-prop compound container
     * through the morality handlers. Both door guards and the elder standing at the center must
     * respond despite favor 100, the formal TREASURY elder and an unrelated bystander must not,
     * and a rival sect's elder gets no exemption.
     */
    @GameTest(m_177043_ = "treasuryGuardT1Batch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 140)
    public static void t1CompoundTreasuryTakeDispatchesAtFavorCapAndKeepsRanksScoped(GameTestHelper helper) {
        Fixture fixture = treasuryContainerFixture(helper, "t1-compound-take");
        // Clears the handler's static runtime state before and after the test so entries from
        // other tests cannot affect the results.
        MoralityEventHandler.clearRuntimeStateForGameTest();
        try {
            // The formal elder stands 12 blocks from the center on x and is assigned the TREASURY
            // department; the natural elder stands at the center.
            WanderingCultivatorEntity formalElder = fixture.npc(SectRole.ELDER, 20, 8, "formal-elder");
            fixture.data.assignDepartmentForGameTest(fixture.sect.id, formalElder.m_20148_(),
                    SectDepartmentType.TREASURY);
            WanderingCultivatorEntity naturalElder = fixture.npc(SectRole.ELDER, 8, 8, "natural-elder");
            WanderingCultivatorEntity guardA = fixture.npc(SectRole.GUARD_DISCIPLE, 6, 11, "guard-a");
            WanderingCultivatorEntity guardB = fixture.npc(SectRole.GUARD_DISCIPLE, 10, 11, "guard-b");
            WanderingCultivatorEntity bystander = fixture.npc(SectRole.OUTER_DISCIPLE, 20, 10, "bystander");
            fixture.npc(SectRole.MASTER, 20, 12, "master");
            fixture.data.tickSectISystemsForGameTest(fixture.level);
            // Assigns both door posts directly and requires both guards to be assignees; the
            // message carries the posts' debug string when it fails.
            helper.m_246336_(fixture.data.assignTreasuryDoorPostsForGameTest(
                            fixture.sect.id, guardA.m_20148_(), guardB.m_20148_())
                            && fixture.data.isTreasuryDoorPostAssigneeForGameTest(fixture.sect.id, guardA.m_20148_())
                            && fixture.data.isTreasuryDoorPostAssigneeForGameTest(fixture.sect.id, guardB.m_20148_()),
                    "T1 compound fixture must staff both treasury door posts before the theft ["
                            + fixture.data.treasuryDoorPostsDebugForGameTest(fixture.sect.id) + "]");

            // The second half is placed beside the first prop with the same block type and
            // registered with the sect.
            BlockPos secondPos = fixture.containerPos.m_122029_();
            fixture.level.m_7731_(secondPos, Blocks.f_50618_.m_49966_(), 3);
            BlockEntity secondBlockEntity = fixture.level.m_7702_(secondPos);
            helper.m_246336_(secondBlockEntity instanceof Container
                            && fixture.data.registerTreasuryContainer(fixture.sect.id, secondPos),
                    "T1 compound fixture must register both physical treasury halves");
            Container second = (Container) secondBlockEntity;
            // The fixture's prop is the first half and the new one the second; every take below
            // removes from the second.
            CompoundContainer compound = new CompoundContainer(fixture.container, second);

            ServerPlayer thief = fixture.player(SectRole.NONE, "compound-thief");
            // Favor 100 toward the thief for four NPCs, leaving out the formal elder, so dispatch
            // must override high favor.
            for (WanderingCultivatorEntity responder : List.of(naturalElder, guardA, guardB, bystander)) {
                responder.setFavorabilityToward(thief, 100);
            }
            second.m_6836_(0, new ItemStack(Items.f_42415_));
            // Each take uses a new container id (2101 to 2104) and a different item in slot 0.
            takeTreasuryItem(fixture, thief, compound, second, 0, 2101);
            // The bystander is handed the thief directly, and the check after it still requires a
            // null target.
            bystander.m_6710_(thief);
            helper.m_246336_(fixture.data.isTreasuryThiefForGameTest(fixture.sect.id, thief.m_20148_()),
                    "T1 metering must mark the thief from the second compound half");
            helper.m_246336_(guardA.m_5448_() == thief && guardB.m_5448_() == thief,
                    "T1 must dispatch both treasury door guards past the M2 favor gate [aTarget="
                            + guardA.m_5448_() + " bTarget=" + guardB.m_5448_()
                            + " aResponse=" + fixture.data.isTreasuryTheftResponse(guardA, thief)
                            + " bResponse=" + fixture.data.isTreasuryTheftResponse(guardB, thief)
                            + " aUse=" + guardA.canUseCombatTarget(thief)
                            + " bUse=" + guardB.canUseCombatTarget(thief) + "]");
            helper.m_246336_(naturalElder.m_5448_() == thief,
                    "T1 must dispatch the naturally housed pavilion Elder past the M2 favor gate");
            helper.m_246336_(formalElder.m_5448_() != thief,
                    "T1 must not dispatch the formal TREASURY Elder while a natural one exists");
            helper.m_246336_(bystander.m_5448_() == null,
                    "T1 must keep unrelated favor-capped NPCs pacified");

            // The same-sect Master and Elder each take a different item and must not be marked.
            ServerPlayer sameSectMaster = fixture.player(SectRole.MASTER, "same-master");
            second.m_6836_(0, new ItemStack(Items.f_42616_));
            takeTreasuryItem(fixture, sameSectMaster, compound, second, 0, 2102);
            helper.m_246336_(!fixture.data.isTreasuryThiefForGameTest(fixture.sect.id, sameSectMaster.m_20148_()),
                    "Only a high rank registered in the target sect may take without an incident");

            ServerPlayer sameSectElder = fixture.player(SectRole.ELDER, "same-elder");
            second.m_6836_(0, new ItemStack(Items.f_42534_));
            takeTreasuryItem(fixture, sameSectElder, compound, second, 0, 2103);
            helper.m_246336_(!fixture.data.isTreasuryThiefForGameTest(fixture.sect.id, sameSectElder.m_20148_()),
                    "A target-sect Elder must retain the same exact treasury exemption as its Master");

            // The rival sect is created 96 blocks out on x without an array and radius 24, and
            // this player joins it as ELDER, not the target sect.
            ServerPlayer rivalElder = fixture.player(SectRole.NONE, "rival-elder");
            SectSavedData.SectRecord rival = fixture.data.createFreshGeneratedSectForGameTest(
                    fixture.level, 6_066_720_647_977_978_956L, fixture.center.m_7918_(96, 0, 0), false, 24);
            fixture.data.joinPlayer(rivalElder, rival.id, SectRole.ELDER);
            second.m_6836_(0, new ItemStack(Items.f_42417_));
            takeTreasuryItem(fixture, rivalElder, compound, second, 0, 2104);
            helper.m_246336_(fixture.data.isTreasuryThiefForGameTest(fixture.sect.id, rivalElder.m_20148_()),
                    "A rival sect Elder must not inherit the target sect's treasury exemption");
            helper.m_177412_();
        } finally {
            MoralityEventHandler.clearRuntimeStateForGameTest();
            fixture.cleanup();
        }
    }

    /**
     * Only the pavilion is registered, with no linked storage plate. An elder at the center with
     * favor 100 must still respond to a triggered theft, while plate lookup at the center returns
     * null. Moving the thief about 57 blocks away and ticking must clear both the elder's target
     * and the theft mark.
     */
    @GameTest(m_177043_ = "treasuryGuardT1Batch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void t1NaturalPavilionElderRespondsWithoutLinkedStorage(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "t1-natural-elder", false, 32);
        try {
            fixture.data.registerBuilding(
                    fixture.sect.id, "treasure_pavilion", fixture.center.m_7918_(-9, 0, -7), 19, 15);
            WanderingCultivatorEntity elder = fixture.npc(SectRole.ELDER, 8, 8, "natural-elder");
            fixture.npc(SectRole.MASTER, 20, 12, "master");
            fixture.data.tickSectISystemsForGameTest(fixture.level);
            ServerPlayer thief = fixture.player(SectRole.NONE, "thief");
            elder.setFavorabilityToward(thief, 100);
            fixture.data.triggerTreasuryTheft(fixture.level, fixture.sect.id, thief);
            helper.m_246336_(elder.m_5448_() == thief
                            && fixture.data.isTreasuryTheftResponse(elder, thief)
                            && fixture.data.treasurySectIdForLinkedStoragePlate(
                            fixture.level, fixture.center) == null,
                    "A naturally housed pavilion Elder must respond without any storage link");

            thief.m_7678_(fixture.center.m_123341_() + 40.5D, fixture.center.m_123342_(),
                    fixture.center.m_123343_() + 40.5D, 0.0F, 0.0F);
            fixture.data.tickSectISystemsForGameTest(fixture.level);
            helper.m_246336_(elder.m_5448_() == null
                            && !fixture.data.isTreasuryThiefForGameTest(fixture.sect.id, thief.m_20148_()),
                    "T1 must preserve the existing 24-block treasury-response release semantics");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * With a protection dome around the sect center, attacks between the thief and a door guard
     * must pass Attack and Hurt in both directions without using qi, and so must aimed projectiles
     * from either side. An unrelated player attacking the guard across the shell must still be
     * cancelled and charged qi.
     */
    @GameTest(m_177043_ = "treasuryGuardT1Batch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void t1TreasuryPairBypassesDomeSymmetricallyWithoutQi(GameTestHelper helper) {
        Fixture fixture = staffedTreasuryFixture(helper, "t1-dome", true);
        FormationCorePlateBlockEntity core = null;
        Arrow arrow = null;
        try {
            // Clears active domes before and after so only the dome prepared here can affect the
            // events.
            SectProtectionDomeHandler.clearActiveDomesForGameTest(fixture.level);
            WanderingCultivatorEntity guard = fixture.npc(SectRole.GUARD_DISCIPLE, 6, 11, "guard-a");
            fixture.npc(SectRole.GUARD_DISCIPLE, 10, 11, "guard-b");
            fixture.npc(SectRole.ELDER, 8, 8, "elder");
            fixture.npc(SectRole.MASTER, 20, 12, "master");
            fixture.data.tickSectISystemsForGameTest(fixture.level);
            ServerPlayer thief = fixture.player(SectRole.NONE, "thief");
            fixture.data.triggerTreasuryTheft(fixture.level, fixture.sect.id, thief);

            // Helper-relative (8, 3, 8), the same spot Fixture uses as the sect center, so the
            // core sits at the center.
            BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
            core = FrostMirrorArmorGameTestFixtures.prepareProtectionDome(
                    helper, fixture.level, new BlockPos(8, 3, 8), new BlockPos(8, 3, 6), 4);
            // inside is taken next to the core and outside 7 blocks out on x and one up; the two
            // positions are swapped between the two directions.
            BlockPos inside = corePos.m_7494_();
            BlockPos outside = corePos.m_7918_(7, 1, 0);
            thief.m_7678_(inside.m_123341_() + 0.5D, inside.m_123342_(), inside.m_123343_() + 0.5D, 0.0F, 0.0F);
            guard.m_7678_(outside.m_123341_() + 0.5D, outside.m_123342_(), outside.m_123343_() + 0.5D, 0.0F, 0.0F);
            // Qi is read once; the pair checks require it unchanged and the control check requires
            // it lower.
            long qiBefore = core.getCurrentQi();
            LivingAttackEvent guardToThief = new LivingAttackEvent(
                    thief, guard.m_269291_().m_269333_(guard), 2.0F);
            SectProtectionDomeHandler.onLivingAttack(guardToThief);
            LivingHurtEvent guardToThiefHurt = new LivingHurtEvent(
                    thief, guard.m_269291_().m_269333_(guard), 2.0F);
            SectProtectionDomeHandler.onLivingHurt(guardToThiefHurt);

            // Swaps sides so the thief attacks from outside the shell toward the guard inside.
            guard.m_7678_(inside.m_123341_() + 0.5D, inside.m_123342_(), inside.m_123343_() + 0.5D, 0.0F, 0.0F);
            thief.m_7678_(outside.m_123341_() + 0.5D, outside.m_123342_(), outside.m_123343_() + 0.5D, 180.0F, 0.0F);
            LivingAttackEvent thiefToGuard = new LivingAttackEvent(
                    guard, thief.m_269291_().m_269075_(thief), 2.0F);
            SectProtectionDomeHandler.onLivingAttack(thiefToGuard);
            LivingHurtEvent thiefToGuardHurt = new LivingHurtEvent(
                    guard, thief.m_269291_().m_269075_(thief), 2.0F);
            SectProtectionDomeHandler.onLivingHurt(thiefToGuardHurt);
            arrow = EntityType.f_20548_.m_20615_(fixture.level);
            helper.m_246336_(arrow != null, "T1 projectile fixture must create a vanilla arrow");
            if (arrow == null) {
                throw new IllegalStateException("Missing T1 arrow fixture");
            }
            // Thief-owned arrow on a ray from outside's center to core +3, +1 on x.
            arrow.m_5602_(thief);
            Vec3 rayStart = Vec3.m_82512_(outside);
            Vec3 rayEnd = Vec3.m_82512_(corePos.m_7918_(3, 1, 0));
            boolean thiefProjectilePasses =
                    SectProtectionDomeHandler.treasuryProjectileEnforcementMayPassForGameTest(
                            fixture.level, arrow, rayStart, rayEnd, core);
            // The same arrow, now guard-owned, on the reverse ray from inside to outside.
            arrow.m_5602_(guard);
            boolean guardProjectilePasses =
                    SectProtectionDomeHandler.treasuryProjectileEnforcementMayPassForGameTest(
                            fixture.level, arrow, Vec3.m_82512_(inside), Vec3.m_82512_(outside), core);
            helper.m_246336_(!guardToThief.isCanceled() && !guardToThiefHurt.isCanceled()
                            && !thiefToGuard.isCanceled() && !thiefToGuardHurt.isCanceled()
                            && core.getCurrentQi() == qiBefore
                            && thiefProjectilePasses && guardProjectilePasses,
                    "Exact treasury pairs must pass Attack, Hurt, and aimed cross-shell projectiles in both directions without consuming dome qi");

            // Stands at the same outside position but was never marked as a thief, so the dome
            // rules apply to it in full.
            ServerPlayer outsider = fixture.player(SectRole.NONE, "outsider");
            outsider.m_7678_(outside.m_123341_() + 0.5D, outside.m_123342_(), outside.m_123343_() + 0.5D, 180.0F, 0.0F);
            LivingAttackEvent control = new LivingAttackEvent(
                    guard, outsider.m_269291_().m_269075_(outsider), 2.0F);
            SectProtectionDomeHandler.onLivingAttack(control);
            helper.m_246336_(control.isCanceled() && core.getCurrentQi() < qiBefore,
                    "An unrelated cross-shell attacker must still be blocked and charged normally");
            helper.m_177412_();
        } finally {
            // Removes the arrow and deactivates the core so neither persists after the test.
            if (arrow != null) {
                arrow.m_146870_();
            }
            if (core != null) {
                core.deactivate();
            }
            SectProtectionDomeHandler.clearActiveDomesForGameTest(fixture.level);
            fixture.cleanup();
        }
    }

    /**
     * A treasury member gets a corpse-recovery duty after another member dies. Moving the
     * collector to the death site and completing recovery must move the corpse's 5 items into the
     * warehouse, clear the recovery job and set a treasure-hall overhead bubble.
     */
    @GameTest(m_177043_ = "sectI3CorpseBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void treasuryMemberWalkTargetRecoversCorpseLootIntoWarehouse(GameTestHelper helper) {
        Fixture fixture = staffedTreasuryFixture(helper, "i3-corpse", true);
        try {
            fixture.npc(SectRole.ELDER, 8, 8, "elder");
            WanderingCultivatorEntity collector = fixture.npc(SectRole.OUTER_DISCIPLE, 7, 8, "collector");
            WanderingCultivatorEntity victim = fixture.npc(SectRole.OUTER_DISCIPLE, 11, 8, "victim");
            seedStableLeadership(fixture);
            fixture.data.tickSectISystemsForGameTest(fixture.level);
            // The collector joins TREASURY after the tick, and the death is recorded before the
            // corpse exists in the level.
            fixture.data.assignDepartmentForGameTest(fixture.sect.id, collector.m_20148_(), SectDepartmentType.TREASURY);
            fixture.data.recordSectDefenseMemberDeath(fixture.level, victim);
            CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(fixture.level);
            helper.m_246336_(corpse != null, "The corpse-recovery fixture must create a real corpse");
            if (corpse == null) {
                throw new IllegalStateException("Missing corpse entity type");
            }
            corpse.m_7678_(victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                    victim.m_146908_(), victim.m_146909_());
            // The corpse is set up from the victim and must accept 5 items as loot before it is
            // spawned.
            corpse.setupNpcCorpse(victim);
            helper.m_246336_(corpse.moveItemIntoLoot(new ItemStack(Items.f_42616_, 5)),
                    "The recovery loot must fit atomically in the corpse");
            GameTestEntityIsolationHooks.markFixture(helper, corpse, FIXTURE_TAG);
            fixture.level.m_7967_(corpse);
            // The duty's target must lie within 1.1 of the victim's block position.
            SectSavedData.SectDuty duty = fixture.data.sectDuty(fixture.level, fixture.sect.id, collector.m_20148_());
            helper.m_246336_(duty != null && duty.kind() == SectSavedData.SectDutyKind.CORPSE_RECOVERY
                            && duty.target().m_123314_(victim.m_20183_(), 1.1D),
                    "Treasury staff must receive a visible walk-to-death-site recovery duty");

            // Teleports the collector to the victim's position before completing recovery.
            collector.m_7678_(victim.m_20185_(), victim.m_20186_(), victim.m_20189_(), 0.0F, 0.0F);
            helper.m_246336_(fixture.data.completeCorpseRecovery(fixture.level, fixture.sect.id, collector.m_20148_())
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42616_) == 5
                            && fixture.data.corpseRecoveryCountForGameTest(fixture.sect.id) == 0
                            && SectNpcOverheadBubbleRules.lineMatchesContext(collector.getSectOverheadBubbleLineId(),
                            SectNpcOverheadBubbleRules.Context.TREASURE_HALL),
                    "Arrival must take real corpse loot, credit the warehouse, clear the job, and show feedback");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Five defense deaths in one day on an array sect must raise HIGH_THREAT, send an active
     * journey home and give the gate guard a withdrawal duty; work is then limited to the array
     * radius of 48. A no-array sect with radius 52 must use a fixed 32-block cap, and the next day
     * boundary must reset the count. The body runs only once both NPCs resolve by UUID.
     */
    @GameTest(m_177043_ = "sectI4HighBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 140)
    public static void fiveDailyDeathsRecallJourneysWithdrawGateAndConstrainBothRanges(GameTestHelper helper) {
        Fixture array = fixture(helper, "i4-high-array", true, 48);
        // A second sect at helper (72, 3, 8), 64 blocks from the first center on x, without an
        // array and radius 52.
        Fixture noArray = fixture(helper, "i4-high-no-array", false, 52,
                helper.m_177449_(new BlockPos(72, 3, 8)));
        WanderingCultivatorEntity guard;
        WanderingCultivatorEntity traveller;
        try {
            array.data.registerBuilding(array.sect.id, "pillared_gatehouse",
                    array.center.m_7918_(58, 0, 0), 9, 15);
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
        // One-element array so both lambdas can share and set the flag; whichever runs its body
        // first sets it and the other returns.
        boolean[] finished = new boolean[1];
        // Nested finally so the no-array fixture is cleaned even if the array cleanup throws.
        Runnable cleanup = () -> {
            try {
                array.cleanup();
            } finally {
                noArray.cleanup();
            }
        };
        // Returns early until the traveller and guard both resolve by UUID to these exact objects.
        helper.m_177423_(() -> {
            if (finished[0]
                    || array.data.findLoadedNpcMember(array.level, array.sect.id, traveller.m_20148_()) != traveller
                    || array.data.findLoadedNpcMember(array.level, array.sect.id, guard.m_20148_()) != guard) {
                return;
            }
            finished[0] = true;
            try {
                array.data.tickSectISystemsForGameTest(array.level);
                // Clears the crisis and this traveller's journey blockers, then requires an empty
                // blocker string so the control journey can begin.
                array.data.clearCrisisForGameTest(array.sect.id);
                array.data.clearJourneyBlockersForGameTest(array.sect.id, traveller.m_20148_());
                String blocker = array.data.journeyBlockerForGameTest(
                        array.level, array.sect.id, traveller.m_20148_());
                helper.m_246336_(blocker.isEmpty(), "The control journey precondition is not met: "
                        + blocker + " traveller[removed=" + traveller.m_213877_()
                        + ", alive=" + traveller.m_6084_()
                        + ", sameLevel=" + (traveller.m_9236_() == array.level)
                        + ", at=" + traveller.m_20183_()
                        + ", center=" + array.center
                        + ", npcsCreated=" + array.npcs.size() + "]");
                helper.m_246336_(array.data.beginJourneyForGameTest(array.level, array.sect.id, traveller.m_20148_(), SectSavedData.JourneyKind.GATHER, ItemStack.f_41583_),
                        "The control journey must begin before the high-threat threshold");
                long now = array.level.m_46467_();
                // Iterates a copy of the NPC list and records deaths until the count reaches 5. In
                // creation order guard and traveller are skipped, dead-0 to dead-4 give the five
                // deaths, and the leadership NPCs come after the count has stopped.
                for (WanderingCultivatorEntity npc : new ArrayList<>(array.npcs)) {
                    if (npc.getCultivatorName() != null
                            && npc != guard && npc != traveller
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
                // With radius 48 the check requires offset 47 on x to be allowed and 49 refused.
                helper.m_246336_(array.data.crisisWorkPositionAllowedForGameTest(
                                array.sect.id, array.center.m_7918_(47, 0, 0), now)
                                && !array.data.crisisWorkPositionAllowedForGameTest(
                                array.sect.id, array.center.m_7918_(49, 0, 0), now),
                        "Array sect work must be constrained by the real protection radius");

                // Five deaths on the no-array sect; 32 is allowed and 33 refused even though its
                // radius is 52.
                for (int i = 0; i < 5; i++) {
                    WanderingCultivatorEntity dead = noArray.npc(SectRole.OUTER_DISCIPLE, 72 + i, 12, "dead-" + i);
                    noArray.data.recordSectDefenseMemberDeath(noArray.level, dead);
                }
                helper.m_246336_(noArray.data.crisisWorkPositionAllowedForGameTest(
                                noArray.sect.id, noArray.center.m_7918_(32, 0, 0), now)
                                && !noArray.data.crisisWorkPositionAllowedForGameTest(
                                noArray.sect.id, noArray.center.m_7918_(33, 0, 0), now),
                        "No-array sect work must use the fixed 32-block emergency cap");

                // Start of the next 24,000-tick day: for now = 30,500, floorDiv gives 1 and
                // nextDay = 2 × 24,000 = 48,000.
                long nextDay = (Math.floorDiv(now, 24_000L) + 1L) * 24_000L;
                helper.m_246336_(array.data.crisisLevel(array.sect.id, nextDay) == SectCrisisLevel.NONE
                                && array.data.crisisDeathCount(array.sect.id, nextDay) == 0,
                        "At the next day boundary the rolling death count must downgrade automatically");
            } finally {
                // Cleanup runs before the success call, so both fixtures are gone whether the
                // checks pass or fail.
                cleanup.run();
            }
            helper.m_177412_();
        });
        // Fail the test if the traveller and guard are still not resolvable by UUID after 40 ticks.
        helper.m_177306_(40L, () -> {
            // Returns if the main lambda already ran, or if both NPCs now resolve, leaving the
            // main lambda to run.
            if (finished[0]) {
                return;
            }
            WanderingCultivatorEntity indexedTraveller = array.data.findLoadedNpcMember(
                    array.level, array.sect.id, traveller.m_20148_());
            WanderingCultivatorEntity indexedGuard = array.data.findLoadedNpcMember(
                    array.level, array.sect.id, guard.m_20148_());
            if (indexedTraveller == traveller && indexedGuard == guard) {
                return;
            }
            // Set before reporting failure so the main lambda never runs its body afterwards.
            finished[0] = true;
            String detail = "Fresh journey traveller never entered production UUID lookup within 40 ticks"
                    + " [lookup=" + (indexedTraveller == null ? "null" : indexedTraveller.m_20148_())
                    + ", travellerSameObject=" + (indexedTraveller == traveller)
                    + ", guardSameObject=" + (indexedGuard == guard)
                    + ", known=" + SectSavedData.isEntityUuidKnown(array.level, traveller.m_20148_())
                    + ", removed=" + traveller.m_213877_()
                    + ", alive=" + traveller.m_6084_()
                    + ", sameLevel=" + (traveller.m_9236_() == array.level)
                    + ", at=" + traveller.m_20183_() + "]";
            try {
                helper.m_177284_(detail);
            } finally {
                cleanup.run();
            }
        });
    }

    /**
     * A guard at a gatehouse that is fighting a hostile player when HIGH_THREAT starts must, after
     * one routine tick, hold a withdrawal duty whose target lies within 48 of the center, and must
     * report null for all three aggro reads the check makes.
     */
    @GameTest(m_177043_ = "sectI4EngagedRecallBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 140)
    public static void engagedGateGuardBreaksCombatForHighThreatWithdrawal(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "i4-engaged-recall", true, 48);
        try {
            fixture.data.registerBuilding(fixture.sect.id, "pillared_gatehouse", fixture.center.m_7918_(58, 0, 0), 9, 15);
            // Helper x 66 is 58 blocks from the center on x, beside the gatehouse registered at
            // +58.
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
            // The duty is read before the routine tick; the aggro reads are taken after it.
            SectSavedData.SectDuty duty = fixture.data.sectDuty(fixture.level, fixture.sect.id, guard.m_20148_());
            guard.tickSectRoutineForGameTest();
            // The distance bound is written as 48 × 48 = 2304.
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
     * A master and three elder-rank members die with no ancestor ever spawned. The crisis must
     * reach ANNIHILATION, and both an ordinary survivor and a second MASTER must get a flight duty
     * whose target lies at least 64 from the center (64 × 64 = 4096). The return time must be
     * exactly one day later, when the level is no longer ANNIHILATION.
     */
    @GameTest(m_177043_ = "sectI4AnnihilationBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 140)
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
            helper.m_246336_(fixture.data.crisisLevel(fixture.sect.id, now) == SectCrisisLevel.ANNIHILATION
                            && survivorDuty != null && replacementDuty != null
                            && survivorDuty.kind() == SectSavedData.SectDutyKind.ANNIHILATION_FLEE
                            && replacementDuty.kind() == SectSavedData.SectDutyKind.ANNIHILATION_FLEE
                            && survivorDuty.target().m_123331_(fixture.center) >= 64.0D * 64.0D,
                    "Master+ancestor absence+three elder deaths must make all survivors flee even with a replacement");
            // returnAt = now + 24,000, for example 10,000 → 34,000; crisis level is read at that
            // exact tick.
            helper.m_246336_(returnAt == now + 24_000L
                            && fixture.data.crisisLevel(fixture.sect.id, returnAt) != SectCrisisLevel.ANNIHILATION,
                    "Exactly one game day later the surviving roster must leave annihilation flight state");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks the publish limit for each of the nine roles listed: 3 for ancestor and master, 2 for
     * grand elder and elder, 1 for the four disciple roles and 0 for servant.
     */
    @GameTest(m_177043_ = "sectI5QuotaBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 40)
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
     * A servant's publication must be refused, an elder's accepted, and the servant must still be
     * able to accept the elder's task.
     */
    @GameTest(m_177043_ = "sectI5ServantBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void servantCannotPublishButCanAccept(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "i5-servant", false, 32);
        try {
            ServerPlayer elder = fixture.player(SectRole.ELDER, "elder");
            ServerPlayer servant = fixture.player(SectRole.SERVANT, "servant");
            // rewardSlot puts the reward in the first empty slot and returns that slot index for
            // postPlayerTask.
            int elderReward = rewardSlot(elder, Items.f_42415_, 2);
            int servantReward = rewardSlot(servant, Items.f_42616_, 1);
            helper.m_246336_(!fixture.data.postPlayerTask(servant, fixture.sect.id,
                            Items.f_42619_, 1, servantReward, 1, 3).changed(),
                    "Servants must be rejected by server publication authority");
            helper.m_246336_(fixture.data.postPlayerTask(elder, fixture.sect.id,
                            Items.f_42619_, 1, elderReward, 1, 3).changed(),
                    "An Elder must be allowed to publish the control task");
            // The task is found by its required item; a null id fails the check before acceptance
            // is tried.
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
     * A master fills all three slots and a fourth post is refused. A servant accepts and turns in
     * one task; the master's active count must fall to 2 and a new post must then succeed.
     */
    @GameTest(m_177043_ = "sectI5ReleaseBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void taskCompletionReleasesPublisherQuota(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "i5-release", false, 32);
        try {
            ServerPlayer master = fixture.player(SectRole.MASTER, "master");
            ServerPlayer worker = fixture.player(SectRole.SERVANT, "worker");
            // Every post names this same reward slot of 4 items.
            int reward = rewardSlot(master, Items.f_42415_, 4);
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
            // Gives the worker the one required item to turn in.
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
     * Three posts in one tick must all succeed. Cancelling the second task and posting again in
     * the same tick must also succeed, leaving the other two tasks intact, the repost present and
     * exactly one refund item pending in mail for the master.
     */
    @GameTest(m_177043_ = "sectI5SameTickIdentityBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void sameTickCancelAndRepostNeverOverwriteAnotherTask(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "i5-same-tick-id", false, 32);
        try {
            ServerPlayer master = fixture.player(SectRole.MASTER, "master");
            int reward = rewardSlot(master, Items.f_42415_, 4);
            helper.m_246336_(fixture.data.postPlayerTask(master, fixture.sect.id,
                            Items.f_42619_, 1, reward, 1, 3).changed()
                            && fixture.data.postPlayerTask(master, fixture.sect.id,
                            Items.f_42620_, 1, reward, 1, 3).changed()
                            && fixture.data.postPlayerTask(master, fixture.sect.id,
                            Items.f_42732_, 1, reward, 1, 3).changed(),
                    "Three same-tick publications must all receive independent identities");

            String potatoTask = fixture.data.firstTaskIdForRequiredItemForGameTest(
                    fixture.sect.id, Items.f_42620_);
            helper.m_246336_(potatoTask != null
                            && fixture.data.cancelPlayerTask(master, fixture.sect.id, potatoTask).changed()
                            && fixture.data.postPlayerTask(master, fixture.sect.id,
                            Items.f_42405_, 1, reward, 1, 3).changed(),
                    "Cancelling and reposting in the same tick must not reuse another live task id");
            // 3 = two untouched tasks plus the repost; one item each of the three live required
            // items.
            helper.m_246336_(fixture.data.playerPostTaskCountForGameTest(fixture.sect.id, master.m_20148_()) == 3
                            && fixture.data.taskRequiredItemCountForGameTest(fixture.sect.id, Items.f_42619_) == 1
                            && fixture.data.taskRequiredItemCountForGameTest(fixture.sect.id, Items.f_42732_) == 1
                            && fixture.data.taskRequiredItemCountForGameTest(fixture.sect.id, Items.f_42405_) == 1
                            && fixture.data.pendingMailItemCountForGameTest(
                            fixture.sect.id, master.m_20148_(), Items.f_42415_) == 1,
                    "Repost must preserve both untouched tasks and durably refund exactly one cancelled escrow");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Audits the first 32 seeds with arrays among seeds 1 to 20,000. The code reads audit[0] as
     * the array flag, requires [2] to be positive and equal to [3], and requires the radius [1] to
     * equal [6] + [7] with [7] equal to 5.
     */
    @GameTest(m_177043_ = "sectI6FitCoverageBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void generatedArrayFitCoversEveryRegisteredBuildingAabb(GameTestHelper helper) {
        int audited = 0;
        for (long seed = 1L; seed <= 20_000L && audited < 32; seed++) {
            long[] audit = SectSettlementFeature.sectRadiusAuditForTest(seed);
            if (audit[0] == 0L) {
                continue;
            }
            helper.m_246336_(audit[2] > 0 && audit[2] == audit[3],
                    "Every non-gatehouse building AABB must be fully inside the fitted array");
            // For example, with [6] = 43 and the fixed [7] = 5, the radius must be 48.
            helper.m_246336_(audit[1] == audit[6] + audit[7] && audit[7] == 5L,
                    "Generated radius must equal the farthest registered building corner plus five blocks");
            audited++;
        }
        helper.m_246336_(audited == 32,
                "I6 coverage audit must sample 32 naturally generated sects with arrays");
        helper.m_177412_();
    }

    /**
     * Scans up to 40,000 seeds, skipping sects without an array or without gatehouses. It requires
     * [4] to equal [5] for each sect and sums [4], so the goal of 32 counts gatehouses, not sects.
     */
    @GameTest(m_177043_ = "sectI6GatehouseOutsideBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void pillaredGatehouseAabbsRemainEntirelyOutsideFittedArray(GameTestHelper helper) {
        int auditedGatehouses = 0;
        for (long seed = 1L; seed <= 40_000L && auditedGatehouses < 32; seed++) {
            long[] audit = SectSettlementFeature.sectRadiusAuditForTest(seed);
            if (audit[0] == 0L || audit[4] == 0L) {
                continue;
            }
            helper.m_246336_(audit[4] == audit[5],
                    "Every Pillared Gatehouse block footprint must remain outside the fitted array");
            auditedGatehouses += (int) audit[4];
        }
        helper.m_246336_(auditedGatehouses >= 32,
                "I6 gatehouse audit must sample at least 32 generated outer-ring gatehouses");
        helper.m_177412_();
    }

    /**
     * Builds an immortal core with two spirit vein cores, a protection flag and a maze flag, and
     * fits the radius from two building footprints. The sect's saved data must configure the core
     * from that radius, the protection flag must use it and the maze flag must use it minus 2.
     */
    @GameTest(m_177043_ = "sectI6MazeRatioBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void mazeRadiusKeepsExistingOffsetAfterBuildingFit(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        // Each part stands three blocks from the core through a different offset call.
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeSupported(level, corePos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get());
        placeSupported(level, spiritCorePos, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get());
        placeSupported(level, mazeFlagPos, ModBlocks.IMMORTAL_MAZE_FLAG.get());
        placeSupported(level, secondSpiritCorePos, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get());
        // The array footprint starts 13 blocks before the core with size 27, so it spans −13 to
        // +13 around it; the main hall sits at +28, +24 with size 27 by 24.
        List<GeneratedSectArrayRadiusRules.BuildingBounds> buildings = List.of(
                new GeneratedSectArrayRadiusRules.BuildingBounds("sect_protection_array", corePos.m_7918_(-13, 0, -13), 27, 27),
                new GeneratedSectArrayRadiusRules.BuildingBounds("sect_main_hall", corePos.m_7918_(28, 0, 24), 27, 24));
        int fittedRadius = GeneratedSectArrayRadiusRules.fit(corePos, buildings).radius();
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.createFreshGeneratedSectForGameTest(
                level, 5794L, corePos, true, fittedRadius);
        // Every array block is claimed for the sect before the core is registered with the fitted
        // radius.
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
        // For a fitted radius of 60, the protection flag must report 60 and the maze flag 58.
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == fittedRadius
                        && core.getFlagEffectRadius(mazeFlagPos) == fittedRadius - 2,
                "Maze radius must preserve the existing two-block shrink from protection radius");
        helper.m_177412_();
    }

    /**
     * Saves two generated sects, removes their fit markers and resets their radius to 144 and 151.
     * The complete sect must shrink on first recalibration, stay put on the second, and grow once
     * when a building is added later. The sect with only its array registered must keep 151
     * through replayed worldgen calls and a guarded recalibration.
     */
    @GameTest(m_177043_ = "sectI6LegacyRecalibrationBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void legacyGeneratedRadiusRecalibratesOnceAndIncompleteGeometryStaysUnchanged(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);

        // The complete sect registers the array, main hall, pavilion, linked plate and a gatehouse
        // at +128 on x.
        BlockPos completeCenter = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord complete = data.createFreshGeneratedSectForGameTest(
                level, 5809L, completeCenter, true, 144);
        data.registerBuilding(complete.id, "sect_protection_array", completeCenter.m_7918_(-13, 0, -13), 27, 27);
        data.registerBuilding(complete.id, "sect_main_hall", completeCenter.m_7918_(34, 0, 26), 27, 24);
        data.registerBuilding(complete.id, "treasure_pavilion", completeCenter.m_7918_(-31, 0, 20), 19, 15);
        data.setLinkedStoragePlateForGameTest(complete.id, completeCenter.m_7918_(-22, 1, 29));
        data.registerBuilding(complete.id, "pillared_gatehouse", completeCenter.m_7918_(128, 0, 0), 9, 15);

        // The incomplete sect is 192 blocks away on x and registers only its array.
        BlockPos incompleteCenter = completeCenter.m_7918_(192, 0, 0);
        SectSavedData.SectRecord incomplete = data.createFreshGeneratedSectForGameTest(
                level, 5810L, incompleteCenter, true, 151);
        data.registerBuilding(incomplete.id, "sect_protection_array",
                incompleteCenter.m_7918_(-13, 0, -13), 27, 27);

        CompoundTag legacy = data.m_7176_(new CompoundTag());
        CompoundTag completeTag = findSectTag(legacy, complete.id);
        // Removing both fit markers makes these records look like saves without a radius fit, which
        // triggers recalibration.
        completeTag.m_128473_("generatedArrayRadiusFitVersion");
        completeTag.m_128473_("generatedArrayRadiusTracksRegisteredBuildings");
        // Radius values are written back at 144 and 151 so the reloaded records start from those
        // numbers.
        completeTag.m_128405_("radius", 144);
        CompoundTag incompleteTag = findSectTag(legacy, incomplete.id);
        incompleteTag.m_128473_("generatedArrayRadiusFitVersion");
        incompleteTag.m_128473_("generatedArrayRadiusTracksRegisteredBuildings");
        incompleteTag.m_128405_("radius", 151);

        // first must report a change, a sufficient fit and a radius below 144; second must be
        // unchanged with the same radius.
        SectSavedData loaded = SectSavedData.load(legacy);
        SectSavedData.GeneratedArrayRadiusRecalibration first =
                loaded.recalibrateGeneratedArrayRadiusForGameTest(level, complete.id);
        SectSavedData.GeneratedArrayRadiusRecalibration second =
                loaded.recalibrateGeneratedArrayRadiusForGameTest(level, complete.id);
        helper.m_246336_(first.changed() && first.sufficient() && first.radius() < 144,
                "A complete pre-I6 natural sect must shrink to its registered building fit");
        helper.m_246336_(!second.changed() && second.radius() == first.radius(),
                "Repeating I6 recalibration must be idempotent");

        // An added building at +92 on x with size 13 by 13, further out than the main hall (x +34
        // to about +61), so the fit must grow once.
        loaded.registerBuilding(complete.id, "old_alchemy_furnace",
                completeCenter.m_7918_(92, 0, 0), 13, 13);
        SectSavedData.GeneratedArrayRadiusRecalibration afterBackfill =
                loaded.recalibrateGeneratedArrayRadiusForGameTest(level, complete.id);
        helper.m_246336_(afterBackfill.changed() && afterBackfill.radius() > first.radius()
                        && !loaded.recalibrateGeneratedArrayRadiusForGameTest(level, complete.id).changed(),
                "A later registered building must invalidate the old fit exactly once");

        // Replays worldgen with radius 70 through getOrCreateGeneratedSect and registerCore; the
        // check requires the radius to stay 151.
        SectSavedData.SectRecord replayedIncomplete = loaded.getOrCreateGeneratedSect(
                level, 5810L, incompleteCenter, true, 70);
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
     * A player-built core with a linked protection flag set to radius 91 is placed beside a
     * natural sect that undergoes recalibration. The natural sect must change while the player
     * core keeps 91 and is not found as a generated sect core.
     */
    @GameTest(m_177043_ = "sectI6PlayerPlateIsolationBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void playerBuiltFormationPlateRadiusIsUnaffectedByNaturalSectRecalibration(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // Player core at helper (5, 3, 5), flag four blocks away; the natural sect is centered at
        // helper (80, 3, 8).
        BlockPos playerCorePos = helper.m_177449_(new BlockPos(5, 3, 5));
        BlockPos playerFlagPos = playerCorePos.m_122030_(4);
        placeSupported(level, playerCorePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get());
        placeSupported(level, playerFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get());
        BlockEntity blockEntity = level.m_7702_(playerCorePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Player formation fixture must place a core plate block entity");
        FormationCorePlateBlockEntity playerCore = (FormationCorePlateBlockEntity) blockEntity;
        helper.m_246336_(playerCore.linkFlag(playerFlagPos,
                        (FormationFlagBlock) ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get())
                        == FormationCorePlateBlockEntity.LinkFlagResult.SUCCESS
                        && playerCore.setFlagEffectRadius(playerFlagPos, 91),
                "Player fixture must establish an independently configured radius");

        SectSavedData data = SectSavedData.get(level);
        BlockPos naturalCenter = helper.m_177449_(new BlockPos(80, 3, 8));
        SectSavedData.SectRecord natural = data.createFreshGeneratedSectForGameTest(
                level, 5825L, naturalCenter, true, 140);
        data.registerBuilding(natural.id, "sect_protection_array",
                naturalCenter.m_7918_(-13, 0, -13), 27, 27);
        data.registerBuilding(natural.id, "sect_main_hall", naturalCenter.m_7918_(30, 0, 24), 27, 24);
        CompoundTag legacy = data.m_7176_(new CompoundTag());
        CompoundTag naturalTag = findSectTag(legacy, natural.id);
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
     * True only when every entry is true; an empty array returns true.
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
     * Places a block under pos first, then the requested block at pos.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos, Block block) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(pos, block.m_49966_(), 3);
    }

    /**
     * Default center is helper-relative (8, 3, 8), the same spot the dome and maze tests use for
     * their cores.
     */
    private static Fixture fixture(GameTestHelper helper, String salt, boolean array, int radius) {
        return fixture(helper, salt, array, radius, helper.m_177449_(new BlockPos(8, 3, 8)));
    }

    /**
     * Purges earlier fixture entities, then creates a fresh generated sect with the given array
     * flag and radius at center.
     */
    private static Fixture fixture(
            GameTestHelper helper, String salt, boolean array, int radius, BlockPos center) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        // Seed taken from the name UUID of "sect-i:" + salt, so the same salt always yields the
        // same seed and sect.
        long seed = UUID.nameUUIDFromBytes(("sect-i:" + salt).getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
        SectSavedData.SectRecord sect = data.createFreshGeneratedSectForGameTest(level, seed, center, array, radius);
        return new Fixture(helper, level, data, sect, center, salt);
    }

    /**
     * Array sects get radius 48 and others 32. Registers the pavilion 9 blocks before the center
     * on x and 7 on z with size 19 by 15, and the linked plate at center +0, +1, +2.
     */
    private static Fixture staffedTreasuryFixture(GameTestHelper helper, String salt, boolean array) {
        Fixture fixture = fixture(helper, salt, array, array ? 48 : 32);
        fixture.data.registerBuilding(fixture.sect.id, "treasure_pavilion",
                fixture.center.m_7918_(-9, 0, -7), 19, 15);
        fixture.data.setLinkedStoragePlateForGameTest(fixture.sect.id, fixture.center.m_7918_(0, 1, 2));
        return fixture;
    }

    /**
     * Adds a master at helper (2, 2) and an elder at (3, 2) assigned to ENFORCEMENT.
     */
    private static void seedStableLeadership(Fixture fixture) {
        fixture.npc(SectRole.MASTER, 2, 2, "stable-master");
        WanderingCultivatorEntity enforcementChief = fixture.npc(SectRole.ELDER, 3, 2, "stable-enforcement-chief");
        fixture.data.assignDepartmentForGameTest(fixture.sect.id,
                enforcementChief.m_20148_(), SectDepartmentType.ENFORCEMENT);
    }

    /**
     * Performs one treasury take the way a player would: a right-click on the prop, a ChestMenu
     * over menuContainer, the open event, removal of one item from the source slot, and the close
     * event, all through MoralityEventHandler. The inventory is cleared first so the single item
     * always fits; failure to take or insert throws.
     */
    private static void takeTreasuryItem(
            Fixture fixture, ServerPlayer player, Container menuContainer,
            Container source, int sourceSlot, int containerId) {
        player.m_150109_().m_6211_();
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(fixture.containerPos),
                Direction.UP, fixture.containerPos, false);
        MoralityEventHandler.onRightClickBlock(new PlayerInteractEvent.RightClickBlock(
                player, InteractionHand.MAIN_HAND, fixture.containerPos, hit));
        ChestMenu menu = ChestMenu.m_39246_(containerId, player.m_150109_(), menuContainer);
        // The player's open menu is set to the chest menu before the open event and reset to the
        // player's own menu after the close event.
        player.f_36096_ = menu;
        MoralityEventHandler.onContainerOpen(new PlayerContainerEvent.Open(player, menu));
        ItemStack taken = source.m_7407_(sourceSlot, 1);
        if (taken.m_41619_() || !player.m_150109_().m_36054_(taken)) {
            throw new IllegalStateException("T1 treasury fixture failed to transfer one item");
        }
        MoralityEventHandler.onContainerClose(new PlayerContainerEvent.Close(player, menu));
        player.f_36096_ = player.f_36095_;
    }

    /**
     * Builds a non-array staffed sect and puts a container block one above the center, registered
     * as the treasury prop. containerPos and container are set only here and stay null in other
     * fixtures.
     */
    private static Fixture treasuryContainerFixture(GameTestHelper helper, String salt) {
        Fixture fixture = staffedTreasuryFixture(helper, salt, false);
        BlockPos pos = fixture.center.m_7918_(0, 1, 0);
        fixture.level.m_7731_(pos, Blocks.f_50618_.m_49966_(), 3);
        BlockEntity blockEntity = fixture.level.m_7702_(pos);
        helper.m_246336_(blockEntity instanceof Container,
                "The Treasury fixture must contain a real server-side barrel container");
        fixture.data.registerTreasuryContainer(fixture.sect.id, pos);
        fixture.containerPos = pos;
        fixture.container = (Container) blockEntity;
        return fixture;
    }

    /**
     * Sets the player's open menu to the new TreasuryMenu and refreshes it from saved data before
     * returning.
     */
    private static TreasuryMenu openTreasuryMenu(Fixture fixture, ServerPlayer player, int containerId, BlockPos entryPos) {
        TreasuryMenu menu = new TreasuryMenu(containerId, player.m_150109_(), fixture.sect.id, entryPos);
        player.f_36096_ = menu;
        menu.refreshFromAuthority();
        return menu;
    }

    /**
     * Tolerates a null menu but always resets the player's open menu to its own.
     */
    private static void closeTreasuryMenu(ServerPlayer player, TreasuryMenu menu) {
        if (menu != null) {
            menu.m_6877_(player);
        }
        player.f_36096_ = player.f_36095_;
    }

    /**
     * Maps a global slot onto a 54-slot page: global 60 sets page 1 and clicks slot 6. A negative
     * slot, as firstVirtualSlot returns for a missing item, throws.
     */
    private static void clickVirtual(TreasuryMenu menu, ServerPlayer player, int globalSlot, int button, ClickType clickType) {
        if (globalSlot < 0) {
            throw new IllegalStateException("Missing virtual Treasury test slot");
        }
        menu.setPageForGameTest(globalSlot / 54);
        menu.m_150399_(globalSlot % 54, button, clickType, player);
    }

    /**
     * Index of the first virtual slot holding the item, or -1 when none does.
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
     * Event listener that cancels only the first ItemTossEvent from one player UUID and records
     * that it did.
     */
    private static final class CancelTreasuryToss {
        private final UUID playerId;
        private boolean canceled;

        private CancelTreasuryToss(UUID playerId) {
            this.playerId = playerId;
        }

        /**
         * Runs at HIGHEST priority and also receives events already cancelled.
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
     * Returns the sect row with a matching id, or a new empty tag when none matches; writes to
     * that empty tag do not reach root.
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
     * Reports leftover recovery state. At the root, a committed-transactions key or any key
     * starting with "legacyTreasury" counts. In the record, any key starting with "legacyTreasury"
     * counts, as does any "treasury" key outside the five current ones.
     */
    private static boolean hasUnreleasedTreasuryFields(CompoundTag root, CompoundTag record) {
        if (root.m_128441_("treasuryCommittedTransactions")
                || root.m_128431_().stream().anyMatch(
                treasuryKey -> treasuryKey.startsWith("legacyTreasury"))) {
            return true;
        }
        Set<String> current = Set.of(
                "treasuryContainers", "treasuryVirtualSchemaVersion",
                "treasuryIssuedTransactionSequence", "treasuryConsumedTransactionSequence",
                "treasuryThieves");
        for (String key : record.m_128431_()) {
            if (key.startsWith("legacyTreasury")) {
                return true;
            }
            if (key.startsWith("treasury") && !current.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a version-1 receipt with the transaction id, sect id, the position as a long, a game
     * time of 0, a fingerprint derived from the id, the given state and one stack, into the block
     * entity's persistent data; then marks the block entity changed.
     */
    private static void putLegacyReceipt(
            BlockEntity blockEntity, String sectId, BlockPos pos, UUID transactionId,
            int state, ItemStack stack) {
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
        blockEntity.getPersistentData().m_128365_(
                "teldavo_cultivation:treasury_receipt", receipt);
        blockEntity.m_6596_();
    }

    /**
     * Pending deposit row with the same fields as a receipt except version, sect id and state, and
     * with the given game time.
     */
    private static CompoundTag legacyPendingTag(
            UUID transactionId, BlockPos pos, ItemStack stack, long gameTime) {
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
     * Puts the stack into the first empty inventory slot and returns its index; throws when none
     * is empty.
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
     * Sums the counts of every stack of the item across all slots; used for props, player
     * inventories and the hopper minecart.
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
     * Overwrites each slot in the range with a new stack and marks the inventory changed once.
     */
    private static void fillInventory(ServerPlayer player, int fromInclusive, int toExclusive,
                                      Item item, int count) {
        for (int slot = fromInclusive; slot < toExclusive; slot++) {
            player.m_150109_().m_6836_(slot, new ItemStack(item, count));
        }
        player.m_150109_().m_6596_();
    }

    /**
     * Sums item entity counts of the item inside the box around the center block grown by radius.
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
     * Holds one test's sect and the NPCs and fake players it spawned, so cleanup can remove each
     * of them.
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
         * Spawns an NPC at helper-relative (x, 3, z), deterministic per salt and name, gives it
         * sect membership, tags it for isolation, adds it to the level and registers it in saved
         * data. A missing entity type throws after the check.
         */
        private WanderingCultivatorEntity npc(SectRole role, int x, int z, String name) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(npc != null, "Expected a SECT-I NPC fixture");
            if (npc == null) {
                throw new IllegalStateException("Missing wandering cultivator entity type");
            }
            // Name-based UUID, so the same salt and name always give the same NPC id.
            npc.m_20084_(UUID.nameUUIDFromBytes(("sect-i:npc:" + salt + ":" + name).getBytes(StandardCharsets.UTF_8)));
            BlockPos pos = helper.m_177449_(new BlockPos(x, 3, z));
            npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
            npc.m_21557_(true);
            npc.m_21530_();
            npc.assignSectMembershipForGameTest(sect.id, sect.name, role, center);
            GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
            helper.m_246336_(level.m_7967_(npc), "SECT-I NPC fixture must enter the level");
            data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
            npcs.add(npc);
            return npc;
        }

        /**
         * Fake player at the center with a name-based UUID and an emptied inventory; joined to the
         * sect only when the role is not NONE.
         */
        private ServerPlayer player(SectRole role, String name) {
            UUID id = UUID.nameUUIDFromBytes(("sect-i:player:" + salt + ":" + name).getBytes(StandardCharsets.UTF_8));
            // Profile name "SI" plus the absolute name hash, cut to at most 16 characters.
            String profileName = ("SI" + Math.abs(name.hashCode()))
                    .substring(0, Math.min(16, ("SI" + Math.abs(name.hashCode())).length()));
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
         * Looks the id up only among this fixture's NPCs; null id or no match returns null.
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
         * Removes every NPC from saved data and the level, clears each player's treasury session,
         * game mode, ability flag and inventory before quarantining it, then purges fixture
         * entities.
         */
        private void cleanup() {
            for (WanderingCultivatorEntity npc : npcs) {
                data.removeNpcMember(npc);
                if (!npc.m_213877_()) {
                    npc.m_146870_();
                }
            }
            for (ServerPlayer player : players) {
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
