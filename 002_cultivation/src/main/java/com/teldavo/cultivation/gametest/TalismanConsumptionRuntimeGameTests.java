/*
 * Runs two game tests on a fixture player that has a fixed UUID and can take damage and die. The
 * first test arms an explosion talisman and opens a drawing menu on a real table that holds
 * materials and a three-count cursor stack. A listener then kills the caster from inside the
 * detonation event, and the test checks where every item ended up. The second test fills the
 * inventory, cancels the player's tosses, closes a drawing menu twice and checks that only the
 * cursor enters the pending return queue. Each test registers its listener just before the action
 * and undoes everything it touched in a finally block.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.TalismanTableBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * End-to-end GameTests for talisman consumption and drawing menu settlement.
 *
 * <p>The self-lethal test kills the caster from inside the explosion callback of
 * the actual compiled item while a drawing menu with materials and a cursor is
 * open, then checks that the consumed talisman is not restored anywhere and that
 * only the cursor joins the corpse loot.
 *
 * <p>The close test fills the inventory and cancels tosses. It must queue only
 * the cursor, while paper/cinnabar/brush remain in the table block entity.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanConsumptionRuntimeGameTests {

    /**
     * Fixed owner UUID. corpsesFor uses it to find and discard corpses left by an earlier run
     * before a new fixture player is built, so soleCorpse sees only this run's corpse.
     */
    private static final UUID PLAYER_ID =
            UUID.fromString("00000000-0000-0000-0000-0000007a1101");
    /**
     * Reflected ServerPlayer field, looked up once when the class loads. setSpawnInvulnerability
     * writes to it to clear the fixture's spawn protection, as its error message states.
     */
    private static final Field SPAWN_INVULNERABLE_TIME = ObfuscationReflectionHelper.findField(
            ServerPlayer.class, "f_8921_");

    /**
     * Holds only static test methods and is never instantiated.
     */
    private TalismanConsumptionRuntimeGameTests() {
    }

    /**
     * The lethal damage is dealt synchronously during the explosion, so the
     * death and corpse sweep complete before item use returns.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 160)
    public static void selfLethalExplosionConsumesBeforeCorpseSweepWhileTableMaterialsStayStored(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // The rule's current value is saved here and restored in finally, because the test forces
        // it false for its whole run and the setting outlives the test.
        GameRules.BooleanValue keepInventory =
                level.m_46469_().m_46170_(GameRules.f_46133_);
        boolean originalKeepInventory = keepInventory.m_46223_();
        DamageableFakePlayer player = registeredPlayer(helper, level);
        SelfLethalTalismanExplosionProbe probe = new SelfLethalTalismanExplosionProbe(player);
        try {
            // With the rule false, the corpse is expected to hold the slot-1 stack and the cursor;
            // the corpse counts asserted later depend on this.
            keepInventory.m_46246_(false, level.m_7654_());
            ItemStack talisman = explosionTalisman(helper);
            // Copy taken before use, since the talisman stack in hand is expected to be emptied;
            // the predicate compares against this copy so it can still recognise the talisman
            // wherever it might reappear.
            ItemStack expectedTalisman = talisman.m_41777_();
            Predicate<ItemStack> exactTalisman =
                    stack -> ItemStack.m_150942_(stack, expectedTalisman);
            player.m_150109_().f_35977_ = 0;
            player.m_21008_(InteractionHand.MAIN_HAND, talisman);
            // One-count control stack in slot 1. The corpse must hold exactly one of it, which
            // shows the death sweep actually ran.
            player.m_150109_().m_6836_(1, new ItemStack(Items.f_42415_));

            // Opened after the hand and slot are set. It leaves 1 paper, 7 cinnabar and a brush in
            // the table and a three-count cursor on the menu, all of which assertDeathMenuLoot
            // checks afterwards.
            TalismanDrawingMenu deathMenu = openDeathDrawingMenu(player);
            player.m_21153_(1.0F);

            // Registered right before use so the probe sees only this call's detonation; it is
            // unregistered first in finally.
            MinecraftForge.EVENT_BUS.register(probe);
            // Called directly on the item. The probe's lethal hit runs inside this call, so by the
            // time it returns the player is dead and the corpse exists.
            InteractionResultHolder<ItemStack> result =
                    ((InscribedTalismanItem) talisman.m_41720_()).m_7203_(level, player, InteractionHand.MAIN_HAND);
            // Null when there is no corpse or more than one. The second assertion below then fails
            // on corpse != null before it counts any loot, thanks to the short-circuit.
            CorpseEntity corpse = soleCorpse(level, player.m_20148_());
            // All three probe flags must hold: the detonation was seen, the main hand was already
            // empty at that moment, and the lethal damage call returned true.
            helper.m_246336_(
                    probe.explosionObserved && probe.handDebitedBeforeDeath && probe.lethalDamageAccepted,
                    "The synchronous explosion callback must observe consumption before death");
            helper.m_246336_(!player.m_6084_() && corpse != null
                            && countCorpseItems(corpse, stack -> stack.m_150930_(Items.f_42415_)) == 1,
                    "The immediate explosion must synchronously kill the caster and run the corpse inventory sweep "
                            + "before item use returns");
            assertDeathMenuLoot(helper, player, deathMenu, corpse);
            // Even though the caster died during use, the result must still report consumption.
            helper.m_246336_(result.m_19089_().m_19077_(),
                    "A successfully executed self-lethal talisman must still report consumption");
            // Sums matches in the inventory, the corpse, nearby item entities and the pending
            // queue; the total must be 0.
            assertNoTalismanAuthority(helper, level, player, corpse, exactTalisman);
            helper.m_177412_();
        } finally {
            // Every cleanup step runs even when an assertion throws. Later tests therefore start
            // without the listener and with the rule restored, and with none of this run's table
            // materials, pending rows, corpses or player.
            MinecraftForge.EVENT_BUS.unregister(probe);
            keepInventory.m_46246_(originalKeepInventory, level.m_7654_());
            clearDrawingTableMaterials(player);
            PlayerItemReturn.clearPendingForGameTest(player);
            // Corpses are discarded here as well as at the start of registeredPlayer, so a failed
            // run leaves none behind.
            corpsesFor(level, player.m_20148_()).forEach(Entity::m_146870_);
            GameTestEntityIsolationHooks.removeRegisteredOrQuarantineFakePlayer(level, player);
        }
    }

    /**
     * Full inventory plus canceled toss makes every inventory/world/pending
     * destination observable: only the cursor may be queued.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 160)
    public static void drawingMenuCloseQueuesOnlyCursorAndPreservesTableMaterials(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        DamageableFakePlayer player = registeredPlayer(helper, level);
        // The inventory is filled before the menu exists, so nothing the close hands back can fit.
        TalismanDrawingMenu menu = drawingMenuWithFullInventory(player);
        // tableEntityAt throws if the placed block has no table entity, which fails the fixture
        // early.
        TalismanTableBlockEntity table = tableEntityAt(player, menu.tablePos());
        // Each stack carries a distinct marker, so the exact predicates below match only these
        // stacks and not the 64-count filler stacks.
        ItemStack paper = marked(new ItemStack(ModItems.TALISMAN_PAPER.get(), 9), "paper");
        ItemStack cinnabar = marked(new ItemStack(ModItems.CINNABAR.get(), 13), "cinnabar");
        ItemStack brush = marked(new ItemStack(ModItems.TALISMAN_BRUSH_LOW.get()), "brush");
        ItemStack cursor = marked(new ItemStack(Items.f_42417_, 5), "cursor");
        // The predicates hold snapshots taken now, before any stack is handed to the table or the
        // menu.
        Predicate<ItemStack> exactPaper = exact(paper);
        Predicate<ItemStack> exactCinnabar = exact(cinnabar);
        Predicate<ItemStack> exactBrush = exact(brush);
        Predicate<ItemStack> exactCursor = exact(cursor);
        // Counts and cancels tosses by this player only, so the cursor cannot land in the world.
        CancelTalismanMenuToss cancel = new CancelTalismanMenuToss(player.m_20148_());
        try {
            // Copies are deposited so the originals stay intact as the expected values for
            // hasExactTableMaterials.
            ItemStack paperInput = paper.m_41777_();
            ItemStack cinnabarInput = cinnabar.m_41777_();
            // Each deposit must report its full count (9 paper, 13 cinnabar) and leave its input
            // stack empty; otherwise the fixture failed to fill the table.
            helper.m_246336_(table.depositPaper(paperInput) == paper.m_41613_()
                            && table.depositCinnabar(cinnabarInput) == cinnabar.m_41613_()
                            && paperInput.m_41619_() && cinnabarInput.m_41619_(),
                    "The close fixture must populate the real bulk-storage authority");
            // The brush goes straight into slot 0 of the table's brush container rather than
            // through a deposit method.
            table.getBrushContainer().m_6836_(0, brush.m_41777_());
            menu.m_38946_();
            // Five-count marked cursor; it is the only player-owned stack the close is expected to
            // return.
            menu.m_142503_(cursor);

            // Registered only after setup, so no toss during setup is counted.
            MinecraftForge.EVENT_BUS.register(cancel);
            // Closed twice to prove settlement happens once. The first close's toss is canceled
            // and the cursor queued; the second close must find an empty cursor and toss nothing.
            menu.m_6877_(player);
            menu.m_6877_(player);

            // A cancelCount of exactly 1 confirms a single toss attempt across both closes. The
            // table must still hold the original 9 paper, 13 cinnabar and the brush, with equal
            // counts.
            helper.m_246336_(cancel.cancelCount == 1 && menu.m_142621_().m_41619_()
                            && hasExactTableMaterials(table, paper, cinnabar, brush),
                    "Closing twice must settle only the cursor once and leave all three shared material slots "
                            + "in the table block entity");
            assertQueuedCursorOnly(helper, level, player, exactPaper, exactCinnabar, exactBrush, exactCursor);

            // Emptying slot 0 opens room for one stack. retryPending must then report one replayed
            // row, the five-count cursor must be in the inventory, and the queue must end with no
            // rows.
            player.m_150109_().m_6836_(0, ItemStack.f_41583_);
            helper.m_246336_(PlayerItemReturn.retryPending(player) == 1
                            && countInventoryItems(player, exactPaper) == 0
                            && countInventoryItems(player, exactCinnabar) == 0
                            && countInventoryItems(player, exactBrush) == 0
                            && countInventoryItems(player, exactCursor) == 5
                            && hasExactTableMaterials(table, paper, cinnabar, brush)
                            && PlayerItemReturn.pendingRowCountForGameTest(player) == 0,
                    "Only the pending cursor may replay when space opens; table materials must remain exclusively "
                            + "in the persistent block entity");
            helper.m_177412_();
        } finally {
            // The listener is unregistered first. Then the cursor, table, inventory and pending
            // queue are cleared before the player is removed, even when an assertion failed.
            MinecraftForge.EVENT_BUS.unregister(cancel);
            menu.m_142503_(ItemStack.f_41583_);
            table.clearMaterialsForTest();
            player.m_150109_().m_6211_();
            PlayerItemReturn.clearPendingForGameTest(player);
            GameTestEntityIsolationHooks.removeRegisteredOrQuarantineFakePlayer(level, player);
        }
    }

    /**
     * Builds the fixture player at helper-relative block (8, 3, 8) with no protection, cultivation
     * reset, and no pending returns or spirit shield. It then adds the player to the level and
     * asserts it is found both in the player list and by entity id.
     */
    private static DamageableFakePlayer registeredPlayer(GameTestHelper helper, ServerLevel level) {
        // Old corpses for the fixed UUID are discarded first, because soleCorpse would otherwise
        // find more than one.
        corpsesFor(level, PLAYER_ID).forEach(Entity::m_146870_);
        DamageableFakePlayer player = new DamageableFakePlayer(
                level, new GameProfile(PLAYER_ID, "TalismanTxn"));
        BlockPos pos = helper.m_177449_(new BlockPos(8, 3, 8));
        // The 0.5 offsets put the player at the centre of the block column.
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        player.m_150109_().m_6211_();
        player.f_36096_.m_142503_(ItemStack.f_41583_);
        player.m_20331_(false);

        // Strip every protection so the fixture player can actually die.
        player.m_150110_().f_35934_ = false;
        player.m_150110_().f_35937_ = false;
        // Clears the same counter the probe resets before its lethal hit.
        player.f_19802_ = 0;
        // Zero ticks, written through reflection.
        setSpawnInvulnerability(player, 0);
        AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
        // The attribute can be absent, in which case there is nothing to zero.
        if (armor != null) {
            armor.m_22100_(0.0D);
        }

        prepareCultivation(player);
        PlayerItemReturn.clearPendingForGameTest(player);
        PersonalSpiritShieldHandler.clearShieldForTest(player);
        TalismanRuntimeGameTestSupport.mark(helper, player);
        // Added only after every reset above, so the player enters the level in its final fixture
        // state.
        level.m_8834_(player);
        helper.m_246336_(level.m_6907_().contains(player)
                        && level.m_6815_(player.m_19879_()) == player,
                "Talisman transaction fixture must enter the authoritative entity index");
        return player;
    }

    /**
     * Resets cultivation to a fixed baseline so results do not depend on state left by other
     * tests. orElseThrow fails fast if the player has no cultivation capability.
     */
    private static void prepareCultivation(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.setRealm(Realm.MORTAL);
        data.setIdentityId(Identity.FARMER.id());
        data.setSoulState(false);
        data.setEquippedTechniqueId("");
        data.setBodyDefenseEnabled(false);
        data.setCurrentQi(0L);
    }

    /**
     * Builds an active-mode plan with a single explosion glyph. An empty result means it failed to
     * compile, which the assertion reports.
     */
    private static ItemStack explosionTalisman(GameTestHelper helper) {
        ItemStack stack = InscribedTalismanItem.create(TalismanPlan.current(
                TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.EXPLOSION)));
        helper.m_246336_(!stack.m_41619_(), "The active explosion talisman must compile");
        return stack;
    }

    /**
     * Fills slots 0 through 35 with 64-count stacks so a close cannot return the cursor into the
     * inventory, then opens a menu on a freshly placed table.
     */
    private static TalismanDrawingMenu drawingMenuWithFullInventory(DamageableFakePlayer player) {
        for (int slot = 0; slot < 36; slot++) {
            player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
        }
        BlockPos tablePos = ensureDrawingTable(player);
        return new TalismanDrawingMenu(741101, player.m_150109_(),
                ContainerLevelAccess.m_39289_(player.m_9236_(), tablePos), tablePos, 1L);
    }

    /**
     * Leaves the table with 1 paper, 7 cinnabar and a brush and the menu with a three-count
     * cursor, then installs the menu on the player.
     */
    private static TalismanDrawingMenu openDeathDrawingMenu(DamageableFakePlayer player) {
        BlockPos tablePos = ensureDrawingTable(player);
        TalismanDrawingMenu menu = new TalismanDrawingMenu(741102, player.m_150109_(),
                ContainerLevelAccess.m_39289_(player.m_9236_(), tablePos), tablePos, 2L);
        TalismanTableBlockEntity table = tableEntityAt(player, tablePos);
        table.depositPaper(new ItemStack(ModItems.TALISMAN_PAPER.get()));
        table.depositCinnabar(new ItemStack(ModItems.CINNABAR.get(), 7));
        table.getBrushContainer().m_6836_(0, new ItemStack(ModItems.TALISMAN_BRUSH_LOW.get()));
        menu.m_38946_();
        menu.m_142503_(new ItemStack(Items.f_42616_, 3));
        // Setting this field makes this menu the one the player has open when death handling runs.
        player.f_36096_ = menu;
        return menu;
    }

    /**
     * Places a table block at offset (2, 0, 0) from the player's position, with flag value 3, on
     * every call. clearDrawingTableMaterials relies on the same offset.
     */
    private static BlockPos ensureDrawingTable(ServerPlayer player) {
        BlockPos tablePos = player.m_20183_().m_7918_(2, 0, 0);
        player.m_9236_().m_7731_(tablePos, ModBlocks.TALISMAN_TABLE.get().m_49966_(), 3);
        return tablePos;
    }

    /**
     * Throws IllegalStateException instead of returning null, so a missing table stops the test at
     * setup.
     */
    private static TalismanTableBlockEntity tableEntityAt(ServerPlayer player, BlockPos tablePos) {
        if (player.m_9236_().m_7702_(tablePos) instanceof TalismanTableBlockEntity tableEntity) {
            return tableEntity;
        }
        throw new IllegalStateException("Missing talisman table block entity at " + tablePos);
    }

    /**
     * Recomputes the offset used by ensureDrawingTable and skips quietly when no table entity is
     * there, so cleanup in finally never throws.
     */
    private static void clearDrawingTableMaterials(ServerPlayer player) {
        BlockPos tablePos = player.m_20183_().m_7918_(2, 0, 0);
        if (player.m_9236_().m_7702_(tablePos) instanceof TalismanTableBlockEntity tableEntity) {
            tableEntity.clearMaterialsForTest();
        }
    }

    /**
     * Checks that death emptied the menu's cursor and left the table's counts untouched. It then
     * checks that the corpse holds the 3 cursor items and none of the table materials.
     */
    private static void assertDeathMenuLoot(
            GameTestHelper helper,
            ServerPlayer player,
            TalismanDrawingMenu deathMenu,
            CorpseEntity corpse) {
        TalismanTableBlockEntity table = tableEntityAt(player, deathMenu.tablePos());
        // The first comparison requires the player's open-menu field to equal its other menu field
        // again, which the message treats as the drawing menu being closed.
        helper.m_246336_(player.f_36096_ == player.f_36095_
                        && deathMenu.m_142621_().m_41619_()
                        && table.peekPaper().m_150930_(ModItems.TALISMAN_PAPER.get())
                        && table.paperCount() == 1L
                        && table.peekCinnabar().m_150930_(ModItems.CINNABAR.get())
                        && table.cinnabarCount() == 7L
                        && table.getBrushStack().m_150930_(ModItems.TALISMAN_BRUSH_LOW.get()),
                "Death must settle the cursor and close the drawing menu while all table-owned materials remain "
                        + "in the exact workstation block entity");
        // A lootItemCount of 4 is the one-count slot-1 stack plus the three cursor items. A
        // pending row count of 0 shows that death put nothing into the return queue.
        helper.m_246336_(countCorpseItems(corpse, stack -> stack.m_150930_(Items.f_42616_)) == 3
                        && countCorpseItems(corpse, stack -> stack.m_150930_(ModItems.CINNABAR.get())) == 0
                        && countCorpseItems(corpse, stack -> stack.m_150930_(ModItems.TALISMAN_BRUSH_LOW.get())) == 0
                        && countCorpseItems(corpse, stack -> stack.m_150930_(ModItems.TALISMAN_PAPER.get())) == 0
                        && corpse.lootItemCount() == 4
                        && PlayerItemReturn.pendingRowCountForGameTest(player) == 0,
                "Only the three-item cursor may join the diamond in the corpse; paper, cinnabar, and brush must "
                        + "never migrate into player death ownership");
    }

    /**
     * Writes the marker under the key talismanMenuCloseTest in the stack's tag and returns the
     * same stack, so it can wrap constructors inline.
     */
    private static ItemStack marked(ItemStack stack, String marker) {
        stack.m_41784_().m_128359_("talismanMenuCloseTest", marker);
        return stack;
    }

    /**
     * Takes a snapshot of the expected stack at creation, so later changes to the original do not
     * move the target.
     */
    private static Predicate<ItemStack> exact(ItemStack expected) {
        ItemStack snapshot = expected.m_41777_();
        return stack -> ItemStack.m_150942_(stack, snapshot);
    }

    /**
     * Adds an explicit count check to the comparison used by exact, so a stack with the same
     * marker but a different size fails.
     */
    private static boolean exactStack(ItemStack actual, ItemStack expected) {
        return actual.m_41613_() == expected.m_41613_()
                && ItemStack.m_150942_(actual, expected);
    }

    /**
     * Passes only when each of the table's three material views matches its expected stack in data
     * and count, e.g. 9 paper and 13 cinnabar after the close test's deposits.
     */
    private static boolean hasExactTableMaterials(
            TalismanTableBlockEntity table,
            ItemStack paper,
            ItemStack cinnabar,
            ItemStack brush) {
        return exactStack(table.peekPaper(), paper)
                && exactStack(table.peekCinnabar(), cinnabar)
                && exactStack(table.getBrushStack(), brush);
    }

    /**
     * Sums the counts of matching item entities in a search box built from the player's box with
     * 12.0. It then requires zero matches in the inventory and the world, a pending queue holding
     * only the 5 cursor items, and exactly one pending row.
     */
    private static void assertQueuedCursorOnly(
            GameTestHelper helper,
            ServerLevel level,
            ServerPlayer player,
            Predicate<ItemStack> paper,
            Predicate<ItemStack> cinnabar,
            Predicate<ItemStack> brush,
            Predicate<ItemStack> cursor) {
        int world = level.m_6443_(ItemEntity.class, player.m_20191_().m_82400_(12.0), item ->
                        paper.test(item.m_32055_()) || cinnabar.test(item.m_32055_())
                                || brush.test(item.m_32055_()) || cursor.test(item.m_32055_()))
                .stream()
                .mapToInt(item -> item.m_32055_().m_41613_())
                .sum();
        helper.m_246336_(countInventoryItems(player, paper) == 0
                        && countInventoryItems(player, cinnabar) == 0
                        && countInventoryItems(player, brush) == 0
                        && countInventoryItems(player, cursor) == 0
                        && world == 0
                        && PlayerItemReturn.pendingItemCountForGameTest(player, paper) == 0
                        && PlayerItemReturn.pendingItemCountForGameTest(player, cinnabar) == 0
                        && PlayerItemReturn.pendingItemCountForGameTest(player, brush) == 0
                        && PlayerItemReturn.pendingItemCountForGameTest(player, cursor) == 5
                        && PlayerItemReturn.pendingRowCountForGameTest(player) == 1,
                "A full inventory plus canceled toss must queue only the player-owned cursor; shared table "
                        + "materials must gain no inventory/world/pending authority");
    }

    /**
     * Counts the exact talisman in four places; any non-zero sum means the consumed talisman came
     * back somewhere.
     */
    private static void assertNoTalismanAuthority(
            GameTestHelper helper,
            ServerLevel level,
            ServerPlayer player,
            CorpseEntity corpse,
            Predicate<ItemStack> exactTalisman) {
        int inventory = countInventoryItems(player, exactTalisman);
        int corpseLoot = countCorpseItems(corpse, exactTalisman);
        int world = level.m_6443_(ItemEntity.class, player.m_20191_().m_82400_(12.0),
                        item -> exactTalisman.test(item.m_32055_())).stream()
                .mapToInt(item -> item.m_32055_().m_41613_())
                .sum();
        int pending = PlayerItemReturn.pendingItemCountForGameTest(player, exactTalisman);
        helper.m_246336_(inventory + corpseLoot + world + pending == 0,
                "The consumed talisman must not be restored after its synchronous explosion kills the caster; "
                        + "inventory/corpse/world/pending must all remain empty");
    }

    /**
     * Sums stack counts rather than stacks, so one five-count cursor yields 5.
     */
    private static int countInventoryItems(ServerPlayer player, Predicate<ItemStack> predicate) {
        int count = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (predicate.test(stack)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Tallies matching stack counts through the corpse's recovery callback. A one-element array
     * holds the total because a lambda cannot assign a local variable, and the callback returns
     * false without taking any stack.
     */
    private static int countCorpseItems(CorpseEntity corpse, Predicate<ItemStack> predicate) {
        int[] count = {0};
        corpse.transferLootForRecovery(stacks -> {
            for (ItemStack stack : stacks) {
                if (predicate.test(stack)) {
                    count[0] += stack.m_41613_();
                }
            }
            return false;
        });
        return count[0];
    }

    /**
     * Returns null for zero corpses or several, so callers treat ambiguity as a failure rather
     * than picking one.
     */
    private static CorpseEntity soleCorpse(ServerLevel level, UUID ownerId) {
        List<CorpseEntity> corpses = corpsesFor(level, ownerId);
        return corpses.size() == 1 ? corpses.get(0) : null;
    }

    /**
     * Searches a box reaching 30,000,000 blocks in each horizontal direction and bounded
     * vertically by two level values, so a corpse is found wherever it spawned. Only corpses whose
     * owner UUID equals the given one are kept.
     */
    private static List<CorpseEntity> corpsesFor(ServerLevel level, UUID ownerId) {
        AABB world = new AABB(-30_000_000.0D, level.m_141937_(), -30_000_000.0D,
                30_000_000.0D, level.m_151558_(), 30_000_000.0D);
        return level.m_6443_(CorpseEntity.class, world,
                corpse -> ownerId.equals(corpse.getOwnerUuid()));
    }

    /**
     * Wraps the reflective write so the checked IllegalAccessException becomes an unchecked
     * IllegalStateException that fails the test.
     */
    private static void setSpawnInvulnerability(ServerPlayer player, int ticks) {
        try {
            SPAWN_INVULNERABLE_TIME.setInt(player, ticks);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(
                    "Could not clear talisman transaction fixture spawn protection", exception);
        }
    }

    /**
     * Listener that cancels and counts every toss event from one player. It registers at highest
     * priority with receiveCanceled, so it also sees tosses another listener already canceled.
     */
    private static final class CancelTalismanMenuToss {
        private final UUID playerId;
        private int cancelCount;

        private CancelTalismanMenuToss(UUID playerId) {
            this.playerId = playerId;
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
        public void onToss(ItemTossEvent event) {
            // Events from other players are left alone and not counted, so cancelCount reflects
            // only the fixture's tosses.
            if (!playerId.equals(event.getPlayer().m_20148_())) {
                return;
            }
            cancelCount++;
            event.setCanceled(true);
        }
    }

    /**
     * Listener that acts on the first detonation whose explosion yields the fixture player from
     * m_253049_. It records whether the main hand was already empty, then deals Float.MAX_VALUE
     * damage and stores whether that damage was accepted.
     */
    private static final class SelfLethalTalismanExplosionProbe {
        private final ServerPlayer player;
        private boolean explosionObserved;
        private boolean handDebitedBeforeDeath;
        private boolean lethalDamageAccepted;

        private SelfLethalTalismanExplosionProbe(ServerPlayer player) {
            this.player = player;
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onDetonate(ExplosionEvent.Detonate event) {
            // explosionObserved makes the listener act once; a later detonation, or one not tied
            // to this player, is ignored.
            if (explosionObserved || event.getExplosion() == null
                    || event.getExplosion().m_253049_() != player) {
                return;
            }
            explosionObserved = true;
            // An empty hand here means the talisman was debited before any damage, which the test
            // requires.
            handDebitedBeforeDeath = player.m_21120_(InteractionHand.MAIN_HAND).m_41619_();
            // Reset the hurt cooldown so the lethal hit is not ignored.
            player.f_19802_ = 0;
            // Float.MAX_VALUE makes the hit lethal whatever health remains. Because it runs inside
            // the explosion, death completes before item use returns.
            lethalDamageAccepted = player.m_6469_(player.m_269291_().m_287172_(), Float.MAX_VALUE);
        }
    }

    /**
     * FakePlayer subclass the fixture can kill. m_6673_ always returns false, m_7099_ always
     * returns true, and m_6667_ only hands death to ForgeHooks.onLivingDeath instead of running
     * the superclass logic.
     */
    private static final class DamageableFakePlayer extends FakePlayer {
        private DamageableFakePlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        @Override
        public boolean m_6673_(DamageSource source) {
            return false;
        }

        @Override
        public boolean m_7099_(Player other) {
            return true;
        }

        @Override
        public void m_6667_(DamageSource source) {
            ForgeHooks.onLivingDeath(this, source);
        }
    }
}
