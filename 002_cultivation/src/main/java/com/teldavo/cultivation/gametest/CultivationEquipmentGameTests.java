/*
 * Runs server gametests for the eight-slot cultivation equipment store and for the code that reads
 * it: NBT loading, the equip menu, EquipmentSlotActionService, corpse death handling, sword flight
 * and sect-token passage checks. Each test that needs a player gets a reused fake player from
 * player(), which wipes its inventory, cursor, pending returns, flight state and slots, and ends
 * in a finally block that calls cleanup the same way. Conservation is checked by comparing
 * loadoutItemCounts maps before and after an action, and rejected actions are also compared
 * against the full serialized snapshot from exactLoadoutState. Token tests clear
 * SectTokenAccessCache around each run because cached answers outlive a single test.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.event.CorpseDeathHandler;
import com.teldavo.cultivation.event.SwordFlightHandler;
import com.teldavo.cultivation.inventory.CultivationEquipMenu;
import com.teldavo.cultivation.inventory.EquipmentSlotActionService;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import com.teldavo.cultivation.inventory.TreasureItemPredicate;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SectTokenAccessCache;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gametests for the equipment slots: four treasure slots (0–3) and four accessory slots (4–7).
 *
 * <p>Coverage: persistence through NBT and {@code copyFrom}, routing through the real menu,
 * the atomic equipment action authority, death handling with and without a corpse, the
 * sword-flight source, and sect-token passage through accessory slots and carried containers.</p>
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CultivationEquipmentGameTests {
    /**
     * Every test uses this one structure template; positions inside it are reached only through
     * the helper's relative-to-absolute conversion, in player() and in isolatedCore().
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * The batch strings group the tests by subject: data, menu, death, flight, token and token
     * cache tests each share one name. Tests that change level state, such as the keepInventory
     * rule in the death tests, are grouped with tests of the same kind.
     */
    private static final String DATA_BATCH = "cultivationEquipDataBatch";
    private static final String MENU_BATCH = "cultivationEquipMenuBatch";
    private static final String DEATH_BATCH = "cultivationEquipDeathBatch";
    private static final String FLIGHT_BATCH = "cultivationEquipFlightBatch";
    private static final String TOKEN_BATCH = "cultivationEquipTokenBatch";
    private static final String CACHE_BATCH = "cultivationEquipTokenCacheBatch";

    /**
     * Holds static test methods and helpers only and is never instantiated.
     */
    private CultivationEquipmentGameTests() {
    }

    /**
     * All eight stacks survive NBT, {@code copyFrom} deep-copies them, and corrupt or
     * out-of-range input fails closed.
     *
     * <p>Self-verifiable: {@code serializeNBT()} → {@code deserializeNBT()} must reproduce every
     * slot item-for-item; {@code copyFrom} must both carry the slots across and break the
     * reference so mutating a clone never mutates its source; {@code isEquipmentEmpty} must
     * distinguish a fresh profile from a loaded one; reading or writing an out-of-range index
     * must fail closed.</p>
     */
    @GameTest(m_177043_ = DATA_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void equipmentSlotsSurviveNbtRoundTripAndCopyFromDeepCopies(GameTestHelper helper) {
        CultivationData source = new CultivationData();
        // Four different items go into treasure slots 0 to 3, so a loader that shifted or
        // reordered rows would put a different item in at least one slot and fail the
        // item-for-item match below.
        Item[] payload = {
                Items.f_42383_,
                Items.f_42390_,
                Items.f_42396_,
                Items.f_42431_
        };
        for (int i = 0; i < 4; i++) {
            source.setEquipmentSlot(i, new ItemStack(payload[i]));
        }
        for (int i = 0; i < 4; i++) {
            // Distinct accessory stacks, not one reference four times: a loader that deduplicates
            // by identity would pass a single shared ItemStack and hide the defect.
            ItemStack token = new ItemStack(ModItems.SECT_TOKEN.get());
            // The per-slot marker gives each of the four tokens different NBT, so equipmentMatches
            // fails if two accessory rows come back swapped, even though all four share one item
            // id.
            token.m_41784_().m_128359_("gametestMarker", "slot" + i);
            source.setEquipmentSlot(4 + i, token);
        }

        // serializeNBT into a tag, then deserializeNBT into a fresh object. equipmentMatches walks
        // all equipmentSlotCount() slots comparing count and then item with tags, so the markers
        // on slots 4 to 7 must come back as well as the items.
        CompoundTag tag = source.serializeNBT();
        CultivationData reloaded = new CultivationData();
        reloaded.deserializeNBT(tag);
        helper.m_246336_(equipmentMatches(source, reloaded),
                "Equipment slots must survive a full NBT round trip item-for-item");

        CultivationData clone = new CultivationData();
        // copyFrom is checked three ways in a row: the contents are equal, no slot returns the
        // same object, and a tag written into the clone leaves the source's serialized form
        // unchanged.
        clone.copyFrom(source);
        helper.m_246336_(equipmentMatches(source, clone),
                "copyFrom must carry every equipment slot to the replacement data");
        // Reference comparison with ==, not equality: the loop flags only a slot where both
        // profiles hand back the very same ItemStack object, which equal contents alone would not
        // do.
        boolean sharedInstance = false;
        for (int i = 0; i < CultivationData.equipmentSlotCount(); i++) {
            if (clone.getEquipmentSlot(i) == source.getEquipmentSlot(i)) {
                sharedInstance = true;
            }
        }
        helper.m_246336_(!sharedInstance,
                "copyFrom must deep-copy every slot; a shared ItemStack instance would dupe on respawn");
        // Sharpen the previous assertion from object identity to mutation independence: writing
        // into a cloned slot must not reach back into the source.
        CompoundTag sourceStackBeforeCloneMutation =
                source.getEquipmentSlot(0).m_41739_(new CompoundTag());
        // A marker is written into the clone's slot 0 tag after the source slot was serialized;
        // the source is then serialized again and must equal the earlier snapshot, while the clone
        // must read the marker back.
        clone.getEquipmentSlot(0).m_41784_().m_128359_("cloneOnly", "deep-copy-proof");
        helper.m_246336_(sourceStackBeforeCloneMutation.equals(source.getEquipmentSlot(0).m_41739_(new CompoundTag()))
                        && "deep-copy-proof".equals(clone.getEquipmentSlot(0).m_41783_().m_128461_("cloneOnly")),
                "Mutating clone NBT must not reach back into the original equipment slot");

        // A profile built with no writes must report empty, and the filled source must not, so
        // isEquipmentEmpty cannot simply return a constant.
        CultivationData empty = new CultivationData();
        helper.m_246336_(empty.isEquipmentEmpty() && !source.isEquipmentEmpty(),
                "isEquipmentEmpty must distinguish a fresh profile from a loaded one");

        // Without the "equipmentSlots" list a payload must come out empty rather than keeping
        // whatever the object held before.
        CultivationData legacy = new CultivationData();
        // Starts from a complete payload and removes only the equipmentSlots key. legacy receives
        // a stack in slot 0 before loading, so a loader that skipped the absent list and left the
        // slots as they were would fail the emptiness check.
        CompoundTag withoutEquipment = source.serializeNBT();
        withoutEquipment.m_128473_("equipmentSlots");
        legacy.setEquipmentSlot(0, new ItemStack(Items.f_42425_));
        legacy.deserializeNBT(withoutEquipment);
        helper.m_246336_(legacy.isEquipmentEmpty(),
                "A payload without the equipment list must clear the slots, not keep stale content");

        // Out-of-range writes must not touch the saved NBT and out-of-range reads must be empty.
        CompoundTag beforeInvalidWrite = source.serializeNBT();
        // Two writes, at -1 and at equipmentSlotCount(), one past the last index; the serialized
        // form taken just before must equal the form after, and reading those indices must give an
        // empty stack.
        source.setEquipmentSlot(-1, new ItemStack(Items.f_42388_));
        source.setEquipmentSlot(CultivationData.equipmentSlotCount(), new ItemStack(Items.f_42388_));
        helper.m_246336_(beforeInvalidWrite.equals(source.serializeNBT())
                        && source.getEquipmentSlot(-1).m_41619_()
                        && source.getEquipmentSlot(CultivationData.equipmentSlotCount()).m_41619_(),
                "Out-of-range equipment writes and reads must fail closed without touching NBT");
        // The same two indices go to TreasureItemPredicate with an item the treasure column
        // accepts in the menu test, so a refusal here can only come from the index, not from the
        // item.
        helper.m_246336_(!TreasureItemPredicate.mayPlaceInEquipmentSlot(-1, new ItemStack(Items.f_42383_))
                        && !TreasureItemPredicate.mayPlaceInEquipmentSlot(
                        CultivationData.equipmentSlotCount(), new ItemStack(Items.f_42383_)),
                "The shared equipment predicate must reject every out-of-range slot index");

        // Corrupt rows: one without its Slot byte, items in the wrong column, an oversize stack,
        // and duplicate rows for the same slot.
        CompoundTag corruptPayload = new CultivationData().serializeNBT();
        // Expected outcome per row: the row with no Slot byte is dropped, the token at 3 and the
        // treasure item at 4 are dropped, slot 5 keeps its marker at count 1, slot 1 keeps the
        // first of two legal rows, and slot 2 skips its illegal token row and takes the legal row
        // after it.
        ListTag corruptEquipment = new ListTag();
        CompoundTag missingSlotRow = new CompoundTag();
        // The stack's fields are saved into a compound with no Slot byte added, unlike
        // equipmentRow. The item is one the treasure column accepts in later checks, so only the
        // missing byte can keep it out of slot 0.
        marked(Items.f_42430_, "missing-slot-byte").m_41739_(missingSlotRow);
        corruptEquipment.add(missingSlotRow);
        corruptEquipment.add(equipmentRow(3, new ItemStack(ModItems.SECT_TOKEN.get())));
        corruptEquipment.add(equipmentRow(4, new ItemStack(Items.f_42383_)));
        // Sixty-four tokens with a marker in one row: the loader is expected to cut the count to 1
        // while keeping the marker, which the comparison with a count-1 copy further down checks.
        ItemStack count64Token = new ItemStack(ModItems.SECT_TOKEN.get(), 64);
        count64Token.m_41784_().m_128359_("gametestMarker", "normalize-count");
        corruptEquipment.add(equipmentRow(5, count64Token));
        // Slot 1 receives two legal rows with different items and different markers; sameStack
        // against both expected stacks shows which of the two the loader kept.
        ItemStack firstValid = marked(Items.f_42383_, "first-valid-row");
        ItemStack laterOverwrite = marked(Items.f_42388_, "later-duplicate-row");
        corruptEquipment.add(equipmentRow(1, firstValid));
        corruptEquipment.add(equipmentRow(1, laterOverwrite));
        // Slot 2 first receives an illegal token row, then a legal marked row. A loader that
        // counted slot 2 as taken after the first row, legal or not, would leave it empty and
        // fail.
        ItemStack validAfterInvalid = marked(Items.f_42396_, "valid-after-invalid-row");
        corruptEquipment.add(equipmentRow(2, new ItemStack(ModItems.SECT_TOKEN.get())));
        corruptEquipment.add(equipmentRow(2, validAfterInvalid));
        corruptPayload.m_128365_("equipmentSlots", corruptEquipment);

        CultivationData normalized = new CultivationData();
        normalized.deserializeNBT(corruptPayload);
        helper.m_246336_(normalized.getEquipmentSlot(0).m_41619_(),
                "A legal stack row missing its Slot byte must not default into equipment slot 0");
        helper.m_246336_(normalized.getEquipmentSlot(3).m_41619_()
                        && normalized.getEquipmentSlot(4).m_41619_(),
                "NBT load must discard accessories in treasure slots and treasures in accessory slots");
        // Expected value for slot 5: a copy of the 64-count stack with its count set to 1.
        // sameStack passes only if the marker survived and the count went from 64 to exactly 1.
        ItemStack normalizedToken = count64Token.m_41777_();
        normalizedToken.m_41764_(1);
        helper.m_246336_(sameStack(normalized.getEquipmentSlot(5), normalizedToken),
                "NBT load must preserve legal accessory NBT while normalizing count 64 to one");
        helper.m_246336_(sameStack(normalized.getEquipmentSlot(1), firstValid)
                        && !sameStack(normalized.getEquipmentSlot(1), laterOverwrite),
                "A later duplicate row must never overwrite the first legal row for a slot");
        helper.m_246336_(sameStack(normalized.getEquipmentSlot(2), validAfterInvalid),
                "An invalid duplicate row must not block the first later row that is actually legal");
        // Second round trip from the normalized object. The loop then requires every slot to be
        // empty or hold exactly one item that the predicate accepts at that index, so for example
        // a token may sit at 5 but never at 3.
        CultivationData canonicalReload = new CultivationData();
        canonicalReload.deserializeNBT(normalized.serializeNBT());
        boolean canonicalSlots = equipmentMatches(normalized, canonicalReload);
        for (int slot = 0; slot < CultivationData.equipmentSlotCount(); slot++) {
            ItemStack loaded = canonicalReload.getEquipmentSlot(slot);
            canonicalSlots &= loaded.m_41619_()
                    || (loaded.m_41613_() == 1
                    && TreasureItemPredicate.mayPlaceInEquipmentSlot(slot, loaded));
        }
        helper.m_246336_(canonicalSlots,
                "Normalized equipment must remain cap-one and column-compatible after re-save/reload");

        helper.m_177412_();
    }

    /**
     * Treasure slots take weapons and tools, accessory slots take sect tokens, and neither takes
     * general items; the menu writes straight through to {@link CultivationData}.
     */
    @GameTest(m_177043_ = MENU_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void equipMenuTreasureSlotRejectsTokenAndAccessoryRejectsSword(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "predicate");
        try {
            // Menu id 910601 differs from the ids used in the other menu tests. The menu is built
            // over this player's inventory and reads its equipment from the player's
            // CultivationData, as the write-through check further down confirms.
            CultivationEquipMenu menu = new CultivationEquipMenu(910601, player.m_150109_());
            // Menu slot indices 0 to 3 are the treasure column and 4 to 7 the accessory column,
            // matching the CultivationData equipment indices, so treasure 0 and accessory 4 are
            // the first slot of each column.
            int treasure = 0;
            int accessory = 4;

            // These checks go through the menu's own slot objects rather than calling
            // TreasureItemPredicate, so they cover the predicate the menu actually installs on
            // each slot.
            helper.m_246336_(!menu.f_38839_.get(treasure).m_5857_(linkedToken(helper, level, player)),
                    "A treasure slot must reject a sect token");
            helper.m_246336_(!menu.f_38839_.get(accessory).m_5857_(new ItemStack(Items.f_42383_)),
                    "An accessory slot must reject a sword");

            // Active weapons enter the treasure column whether or not they are swords, while only
            // a real sword counts as a flight source. An accessory slot rejects every weapon.
            helper.m_246336_(menu.f_38839_.get(treasure).m_5857_(new ItemStack(Items.f_42383_))
                            && menu.f_38839_.get(treasure).m_5857_(new ItemStack(Items.f_42390_)),
                    "A treasure slot must accept both weapons and tools");
            // Two mod items: the message treats the first as a sword and the second as a non-sword
            // weapon. Both must fit the treasure column and neither the accessory column, and only
            // the first may count as a flight source.
            ItemStack activeSword = new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get());
            ItemStack activeNonSword = new ItemStack(ModItems.UNBREAKABLE_SHIELD.get());
            helper.m_246336_(menu.f_38839_.get(treasure).m_5857_(activeSword)
                            && menu.f_38839_.get(treasure).m_5857_(activeNonSword)
                            && !menu.f_38839_.get(accessory).m_5857_(activeSword)
                            && !menu.f_38839_.get(accessory).m_5857_(activeNonSword),
                    "Active sword and non-sword weapon markers must enter only treasure slots");
            helper.m_246336_(TreasureItemPredicate.isFlightSword(activeSword)
                            && !TreasureItemPredicate.isFlightSword(activeNonSword),
                    "Only the real SwordItem may become a sword-flight source");
            helper.m_246336_(menu.f_38839_.get(accessory).m_5857_(linkedToken(helper, level, player)),
                    "An accessory slot must accept a sect token");

            // An item neither column accepts; the same item reappears in the quick-move test,
            // where a three-count stack of it must stay in the inventory.
            helper.m_246336_(!menu.f_38839_.get(treasure).m_5857_(new ItemStack(Items.f_42415_))
                            && !menu.f_38839_.get(accessory).m_5857_(new ItemStack(Items.f_42415_)),
                    "Neither equipment column may become a general storage slot");

            // Driving the real slot path must behave the same as calling the predicate — a menu
            // subclass can forget to forward mayPlace, and then the predicate is dead code.
            menu.m_142503_(new ItemStack(Items.f_42383_));
            // The cursor holds a stack the accessory slot refuses. The PICKUP click with button 0
            // must change nothing, so the same cursor stack is still there for the accepted
            // placement that follows.
            menu.m_150399_(accessory, 0, ClickType.PICKUP, player);
            helper.m_246336_(menu.m_142621_().m_150930_(Items.f_42383_)
                            && menu.f_38839_.get(accessory).m_7993_().m_41619_(),
                    "A rejected placement must leave both the cursor and the slot untouched");

            // The same cursor stack is now clicked onto treasure slot 0: the cursor must end empty
            // and the slot must hold that item.
            menu.m_150399_(treasure, 0, ClickType.PICKUP, player);
            helper.m_246336_(menu.m_142621_().m_41619_()
                            && menu.f_38839_.get(treasure).m_7993_().m_150930_(Items.f_42383_),
                    "An accepted placement must move the exact cursor stack into the treasure slot");

            // Read from the capability, not from the menu. A menu that kept its own copy of the
            // slots would pass the clicks above but fail here.
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            helper.m_246336_(data.getTreasureSlot(0).m_150930_(Items.f_42383_),
                    "The menu must write straight through to the CultivationData authority");

            // An occupied slot in the same column swaps with the cursor instead of refusing, and
            // the displaced stack keeps its NBT.
            ItemStack replacementSword = marked(Items.f_42388_, "replacement-sword");
            // A copy goes on the cursor so replacementSword stays untouched as the expected value;
            // sameStack compares its marker against whatever ends up in the slot.
            menu.m_142503_(replacementSword.m_41777_());
            menu.m_150399_(treasure, 0, ClickType.PICKUP, player);
            helper.m_246336_(sameStack(data.getTreasureSlot(0), replacementSword)
                            && menu.m_142621_().m_150930_(Items.f_42383_),
                    "Replacing an occupied treasure slot must atomically exchange slot and cursor");
            // The displaced stack is now on the cursor; dropping it on treasure slot 1, which is
            // empty, must place it and leave the cursor empty.
            menu.m_150399_(treasure + 1, 0, ClickType.PICKUP, player);
            helper.m_246336_(data.getTreasureSlot(1).m_150930_(Items.f_42383_)
                            && menu.m_142621_().m_41619_(),
                    "The displaced treasure must remain available and place into another slot");
            // Three clicks trace a full swap. Before them slot 0 holds the marked replacement and
            // slot 1 the first item; click one picks up the replacement, click two trades it for
            // the item in slot 1, click three drops that item into slot 0, leaving the two stacks
            // exchanged and the cursor empty.
            menu.m_150399_(treasure, 0, ClickType.PICKUP, player);
            menu.m_150399_(treasure + 1, 0, ClickType.PICKUP, player);
            menu.m_150399_(treasure, 0, ClickType.PICKUP, player);
            helper.m_246336_(data.getTreasureSlot(0).m_150930_(Items.f_42383_)
                            && sameStack(data.getTreasureSlot(1), replacementSword)
                            && menu.m_142621_().m_41619_(),
                    "A completed treasure-slot swap must conserve both exact stacks and clear the cursor");

            // The first player slot of the menu is inventory slot 9; the unequipped stack and its
            // NBT must survive unchanged.
            menu.m_150399_(treasure + 1, 0, ClickType.PICKUP, player);
            // Menu index equipSlotCount() is the first player slot. The click just before picked
            // the marked replacement up from treasure slot 1, so this drop must put it into the
            // inventory with its marker intact.
            menu.m_150399_(CultivationEquipMenu.equipSlotCount(), 0, ClickType.PICKUP, player);
            helper.m_246336_(data.getTreasureSlot(1).m_41619_()
                            && sameStack(player.m_150109_().m_8020_(9), replacementSword)
                            && menu.m_142621_().m_41619_(),
                    "Unequipping to a player slot must preserve the exact item and its NBT");

            // Two tokens of the same item linked to different cores (salts 2 and 3) and different
            // names, so they differ only in NBT. Placing the second over the first must swap them
            // and keep both.
            ItemStack firstToken = SectTokenItem.createLinked(level, isolatedCore(helper, level, 2),
                    "First Core", player.m_36316_().getName(), false, 1);
            ItemStack secondToken = SectTokenItem.createLinked(level, isolatedCore(helper, level, 3),
                    "Second Core", player.m_36316_().getName(), false, 1);
            menu.m_142503_(firstToken.m_41777_());
            menu.m_150399_(accessory, 0, ClickType.PICKUP, player);
            menu.m_142503_(secondToken.m_41777_());
            menu.m_150399_(accessory, 0, ClickType.PICKUP, player);
            helper.m_246336_(sameStack(data.getAccessorySlot(0), secondToken)
                            && sameStack(menu.m_142621_(), firstToken),
                    "Replacing same-item accessories must conserve their distinct linked NBT");
            // The first token, now on the cursor, goes to the next accessory slot; sameStack shows
            // its own NBT came back rather than a copy of the second token's.
            menu.m_150399_(accessory + 1, 0, ClickType.PICKUP, player);
            helper.m_246336_(sameStack(data.getAccessorySlot(1), firstToken)
                            && menu.m_142621_().m_41619_(),
                    "A replacement must not delete the displaced accessory or deduplicate equal item ids");

            // Same-column replacement is accepted, but an incompatible destination is not a
            // best-effort swap: both stacks stay where they were.
            menu.m_150399_(treasure, 0, ClickType.PICKUP, player);
            // The click before picked up the treasure item from slot 0. Clicking the occupied
            // accessory slot with it must be refused, so the token stays and the cursor keeps the
            // treasure item; the next click puts it back in treasure slot 0.
            menu.m_150399_(accessory, 0, ClickType.PICKUP, player);
            helper.m_246336_(data.getAccessorySlot(0).m_41720_() == ModItems.SECT_TOKEN.get()
                            && menu.m_142621_().m_150930_(Items.f_42383_),
                    "An incompatible occupied target must keep both its item and the carried source");
            menu.m_150399_(treasure, 0, ClickType.PICKUP, player);
            helper.m_246336_(data.getTreasureSlot(0).m_150930_(Items.f_42383_)
                            && menu.m_142621_().m_41619_(),
                    "Cancelling an incompatible move must return the source without duplication");

            // Service-level checks reuse this player and profile. Each block in that helper resets
            // inventory, cursor and slots before its own setup, so the menu state left here does
            // not feed into it.
            assertAtomicEquipmentSlotActions(helper, level, player, data);

            helper.m_177412_();
        } finally {
            // Runs on every exit from the try block, so the reused fake player does not carry
            // slots, inventory or cursor contents into a later test.
            cleanup(level, player);
        }
    }

    /**
     * Live shift-click through the real menu: treasure → first free treasure slot, accessory →
     * first free accessory slot, and every return direction — with nothing lost.
     */
    @GameTest(m_177043_ = MENU_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void equipMenuQuickMoveMovesItemsBothWaysWithoutLoss(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "quickmove");
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            CultivationEquipMenu menu = new CultivationEquipMenu(910602, player.m_150109_());
            // The first player slot in the menu maps to inventory slot 9, so firstPlayerSlot,
            // firstPlayerSlot + 1 and firstPlayerSlot + 2 address inventory slots 9, 10 and 11
            // filled just below.
            int firstPlayerSlot = CultivationEquipMenu.equipSlotCount();

            // Inventory → equipment.
            player.m_150109_().m_6836_(9, new ItemStack(Items.f_42383_));
            player.m_150109_().m_6836_(10, linkedToken(helper, level, player));
            player.m_150109_().m_6836_(11, new ItemStack(Items.f_42415_, 3));

            // Quick move from inventory slot 9: the stack must reach treasure slot 0, the first
            // free treasure slot, and leave slot 9 empty.
            menu.m_7648_(player, firstPlayerSlot);
            helper.m_246336_(data.getTreasureSlot(0).m_150930_(Items.f_42383_)
                            && player.m_150109_().m_8020_(9).m_41619_(),
                    "Shift-clicking a sword must route it into the first free treasure slot");

            menu.m_7648_(player, firstPlayerSlot + 1);
            helper.m_246336_(data.getAccessorySlot(0).m_41720_() == ModItems.SECT_TOKEN.get()
                            && player.m_150109_().m_8020_(10).m_41619_(),
                    "Shift-clicking a token must route it into the first free accessory slot");

            // Slot 11 holds three of an item neither column accepts. The count must still be 3,
            // and treasure slot 1 staying empty shows the stack was not pushed into the next free
            // treasure slot.
            menu.m_7648_(player, firstPlayerSlot + 2);
            helper.m_246336_(player.m_150109_().m_8020_(11).m_41613_() == 3
                            && data.getTreasureSlot(1).m_41619_(),
                    "An item neither column accepts must stay exactly where it was");

            // Equipment → inventory.
            menu.m_7648_(player, 0);
            // The reverse quick moves use menu indices 0 and 4. countInventory sums the whole
            // inventory, so any landing slot passes; only a total of exactly one matters.
            helper.m_246336_(data.getTreasureSlot(0).m_41619_()
                            && countInventory(player, Items.f_42383_) == 1,
                    "Shift-clicking a treasure slot must return the sword to the player inventory");
            menu.m_7648_(player, 4);
            helper.m_246336_(data.getAccessorySlot(0).m_41619_()
                            && countInventory(player, ModItems.SECT_TOKEN.get()) == 1,
                    "Shift-clicking an accessory slot must return the token to the player inventory");

            helper.m_177412_();
        } finally {
            cleanup(level, player);
        }
    }

    /**
     * Number-key swap works against the rendered hotbar slots and still honours the slot
     * predicate; the off-hand and armour buttons are not rendered by this menu and are refused.
     */
    @GameTest(m_177043_ = MENU_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void equipMenuBlocksOffhandSwapButKeepsHotbarSwap(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "swap");
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            CultivationEquipMenu menu = new CultivationEquipMenu(910603, player.m_150109_());

            // Written straight into the profile; the swap clicks below act on the same object, so
            // the menu needs no refresh to see this stack.
            data.setEquipmentSlot(0, new ItemStack(Items.f_42383_));
            // Button 40 is the off-hand slot of the player inventory.
            player.m_150109_().m_6836_(40, new ItemStack(Items.f_42430_));
            // SWAP click on menu slot 0 with button 40: both the treasure item and the inventory
            // item at index 40 must stay exactly where they were.
            menu.m_150399_(0, 40, ClickType.SWAP, player);
            helper.m_246336_(data.getTreasureSlot(0).m_150930_(Items.f_42383_)
                            && player.m_150109_().m_8020_(40).m_150930_(Items.f_42430_),
                    "Off-hand swap is not rendered by this menu and must be refused outright");

            player.m_150109_().m_6836_(3, new ItemStack(Items.f_42425_));
            // Button 3 addresses hotbar slot 3: the two stacks trade places, which is the accepted
            // case the off-hand and armour refusals are measured against.
            menu.m_150399_(0, 3, ClickType.SWAP, player);
            helper.m_246336_(data.getTreasureSlot(0).m_150930_(Items.f_42425_)
                            && player.m_150109_().m_8020_(3).m_150930_(Items.f_42383_),
                    "Number-key swap against a rendered hotbar slot must still work");

            // A token on the hotbar must not be swapped into a treasure slot.
            player.m_150109_().m_6836_(4, linkedToken(helper, level, player));
            // Treasure slot 0 now holds the stack swapped in from hotbar 3; a token on hotbar 4
            // must not replace it, and the token must stay on hotbar 4.
            menu.m_150399_(0, 4, ClickType.SWAP, player);
            helper.m_246336_(data.getTreasureSlot(0).m_150930_(Items.f_42425_)
                            && player.m_150109_().m_8020_(4).m_41720_() == ModItems.SECT_TOKEN.get(),
                    "Number-key swap must still honour the treasure-slot predicate");

            // Buttons 36..39 are the armour slots, which this menu does not render either.
            for (int armorButton = 36; armorButton <= 39; armorButton++) {
                // The armour slot is emptied first, so each swap would be a one-way move out of
                // treasure slot 0. It must be refused too, leaving the treasure slot full and the
                // armour slot empty.
                player.m_150109_().m_6836_(armorButton, ItemStack.f_41583_);
                menu.m_150399_(0, armorButton, ClickType.SWAP, player);
                helper.m_246336_(data.getTreasureSlot(0).m_150930_(Items.f_42425_)
                                && player.m_150109_().m_8020_(armorButton).m_41619_(),
                        "Armor-slot swap (button " + armorButton + ") is not rendered by this menu "
                                + "and must be refused exactly like the off-hand");
            }

            helper.m_177412_();
        } finally {
            cleanup(level, player);
        }
    }

    /**
     * An equipment slot holds at most one item, whether the stack arrives by shift-click,
     * number-key swap, cursor drop or drag-split.
     */
    @GameTest(m_177043_ = MENU_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void equipSlotsHoldAtMostOneItemEach(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "stack-cap");
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            CultivationEquipMenu menu = new CultivationEquipMenu(910605, player.m_150109_());
            int accessory = 4;

            // One 64-count linked token serves as the template for every sub-case below; each
            // sub-case places a copy, so the template keeps its count of 64.
            ItemStack stack64 = SectTokenItem.createLinked(level, isolatedCore(helper, level, 1),
                    "Predicate Core", player.m_36316_().getName(), false, 64);
            player.m_150109_().m_6836_(9, stack64.m_41777_());

            // Quick move of the 64-stack from inventory slot 9, the first player slot: exactly one
            // goes to accessory 0 and 63 remain in the inventory.
            menu.m_7648_(player, CultivationEquipMenu.equipSlotCount());
            helper.m_246336_(data.getAccessorySlot(0).m_41613_() == 1
                            && countInventory(player, ModItems.SECT_TOKEN.get()) == 63,
                    "A shift-clicked 64-stack may deposit exactly one item; the surplus stays in the backpack");
            for (int i = 1; i < 4; i++) {
                helper.m_246336_(data.getAccessorySlot(i).m_41619_(),
                        "Accessory slot " + i + " must stay untouched by a single shift-click");
            }

            // A second quick move of the remaining 63: accessory 0 is already full at 1, so one
            // goes to accessory 1 and 62 remain.
            menu.m_7648_(player, CultivationEquipMenu.equipSlotCount());
            helper.m_246336_(data.getAccessorySlot(0).m_41613_() == 1
                            && data.getAccessorySlot(1).m_41613_() == 1
                            && countInventory(player, ModItems.SECT_TOKEN.get()) == 62,
                    "The merge branch must never grow a full cap-1 slot: 「4 格」means 4 items");

            // Each sub-case clears the accessory slots and the inventory first, so its counts
            // start again from one fresh 64-stack.
            clearAccessorySlots(data);
            player.m_150109_().m_6211_();
            player.m_150109_().m_6836_(3, stack64.m_41777_());
            // SWAP from menu slot 4 with button 3: the slot gets one token and hotbar slot 3 keeps
            // the other 63.
            menu.m_150399_(accessory, 3, ClickType.SWAP, player);
            helper.m_246336_(data.getAccessorySlot(0).m_41613_() == 1
                            && player.m_150109_().m_8020_(3).m_41613_() == 63,
                    "Number-key swap of a 64-stack must split off exactly one item");

            clearAccessorySlots(data);
            player.m_150109_().m_6211_();
            menu.m_142503_(stack64.m_41777_());
            // A cursor drop of 64 onto an empty accessory slot: one goes in and 63 stay on the
            // cursor.
            menu.m_150399_(accessory, 0, ClickType.PICKUP, player);
            helper.m_246336_(data.getAccessorySlot(0).m_41613_() == 1
                            && menu.m_142621_().m_41613_() == 63,
                    "A cursor stack dropped on an equipment slot must leave the surplus on the cursor "
                            + "instead of turning the slot into a 64-deep locker");

            // A full cap-1 slot must also refuse the cursor outright.
            menu.m_150399_(accessory, 0, ClickType.PICKUP, player);
            // The second click carries 63 tokens with the same item and tags as the one in the
            // slot, the case where a normal slot would merge; here the slot must stay at 1 and the
            // cursor at 63.
            helper.m_246336_(data.getAccessorySlot(0).m_41613_() == 1
                            && menu.m_142621_().m_41613_() == 63,
                    "A full cap-1 slot must refuse every further item from the cursor");

            clearAccessorySlots(data);
            player.m_150109_().m_6211_();
            menu.m_142503_(stack64.m_41777_());
            // QUICK_CRAFT drag-split over the wrong column (treasure slot 0) and all four
            // accessory slots: the rejected candidate must not take any of the carried stack.
            menu.m_150399_(-999, AbstractContainerMenu.m_38930_(0, 0), ClickType.QUICK_CRAFT, player);
            // Slot 0, a treasure slot, is offered first and must not take a token; slots 4 to 7
            // then each take one, giving 64 - 4 = 60 left on the cursor when the drag is closed
            // with slot -999.
            menu.m_150399_(0, AbstractContainerMenu.m_38930_(1, 0), ClickType.QUICK_CRAFT, player);
            for (int i = 0; i < 4; i++) {
                menu.m_150399_(4 + i, AbstractContainerMenu.m_38930_(1, 0), ClickType.QUICK_CRAFT, player);
            }
            menu.m_150399_(-999, AbstractContainerMenu.m_38930_(2, 0), ClickType.QUICK_CRAFT, player);
            // Sum over the four accessory slots. With each capped at 1 the total must be 4, which
            // together with the 60 on the cursor accounts for all 64 tokens.
            int equippedTokens = 0;
            for (int i = 0; i < 4; i++) {
                equippedTokens += data.getAccessorySlot(i).m_41613_();
                helper.m_246336_(data.getAccessorySlot(i).m_41613_() == 1,
                        "QUICK_CRAFT must cap accessory slot " + i + " at exactly one item");
            }
            helper.m_246336_(data.getTreasureSlot(0).m_41619_()
                            && equippedTokens == 4
                            && menu.m_142621_().m_41613_() == 60,
                    "QUICK_CRAFT must reject the wrong column and conserve all 64 tokens");

            // Both max-size queries on the slot, with no argument and with the 64-stack as
            // argument, must return 1.
            helper.m_246336_(menu.f_38839_.get(accessory).m_6641_() == 1
                            && menu.f_38839_.get(accessory).m_5866_(stack64) == 1,
                    "Both getMaxStackSize overloads must cap at one, not just today's click paths");

            helper.m_177412_();
        } finally {
            // This test deliberately leaves cloned items on the cursor.
            player.f_36096_.m_142503_(ItemStack.f_41583_);
            cleanup(level, player);
        }
    }

    /**
     * An equipment write only marks the menu dirty; {@code broadcastChanges} flushes it once,
     * and the write drops the owner's cached nested-scan answer.
     */
    @GameTest(m_177043_ = MENU_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void equipMenuDefersSyncToBroadcastAndDropsTheTokenCache(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "menu-flush");
        // Core at salt 15, apart from every other core position used in this file.
        BlockPos corePos = isolatedCore(helper, level, 15);
        try {
            // Start from an empty cache for this player.
            SectTokenAccessCache.invalidatePlayer(player);
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            CultivationEquipMenu menu = new CultivationEquipMenu(910606, player.m_150109_());

            // Prime a positive nested-scan answer from a bag in the inventory.
            ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
            // Bag contents are loaded into a container, edited and written back with the
            // two-argument saveContainer, the form this test expects to leave the cache alone.
            SimpleContainer contents = StorageBagItem.loadContainer(bag, ItemTier.LOW);
            contents.m_6836_(0, SectTokenItem.createLinked(level, corePos, "Flush Core",
                    player.m_36316_().getName(), false, 1));
            StorageBagItem.saveContainer(bag, contents);
            player.m_150109_().m_6836_(9, bag);
            // The first query scans the bag in inventory slot 9, finds the linked token and
            // records a positive answer for this player.
            helper.m_246336_(SectTokenItem.playerHasTokenForCore(player, level, corePos),
                    "Fixture must have a cached positive nested-scan answer before the menu write");

            // Empty the bag without notifying the cache: the stale positive stays.
            contents.m_6836_(0, ItemStack.f_41583_);
            // The token is removed and saved without the player argument, unlike the owner-aware
            // form used in the seam test, so the cached positive stays.
            StorageBagItem.saveContainer(bag, contents);
            helper.m_246336_(SectTokenItem.playerHasTokenForCore(player, level, corePos),
                    "An un-notified bag edit is expected to keep the cached answer within the TTL");

            helper.m_246336_(!menu.hasPendingEquipmentSyncForGameTest(),
                    "A freshly built menu has nothing to flush");

            // A real slot write, through the real handler.
            menu.m_142503_(new ItemStack(Items.f_42383_));
            // A PICKUP click on treasure slot 0 with a stack on the cursor is the real write path;
            // it must set the pending flag and drop this player's cached answer.
            menu.m_150399_(0, 0, ClickType.PICKUP, player);
            helper.m_246336_(data.getTreasureSlot(0).m_150930_(Items.f_42383_)
                            && menu.hasPendingEquipmentSyncForGameTest(),
                    "An equipment write must only mark the menu dirty; the full-NBT sync is "
                            + "deliberately deferred to broadcastChanges");

            // The bag has been empty since the silent edit, so a fresh scan after invalidation
            // returns false; a surviving cached entry would still return true.
            helper.m_246336_(!SectTokenItem.playerHasTokenForCore(player, level, corePos),
                    "The equipment write seam must drop this player's cached nested-scan answer");

            // Exactly one flush, then silence.
            menu.m_38946_();
            helper.m_246336_(!menu.hasPendingEquipmentSyncForGameTest(),
                    "broadcastChanges must flush the accumulated change exactly once");
            // After the first broadcast the flag is clear; a second broadcast with no click in
            // between must keep it clear.
            menu.m_38946_();
            helper.m_246336_(!menu.hasPendingEquipmentSyncForGameTest(),
                    "A second broadcast with no interaction must not re-send the whole profile");

            helper.m_177412_();
        } finally {
            // Clears this player's cache entries on every exit path, so later token tests do not
            // see the answer primed here.
            SectTokenAccessCache.invalidatePlayer(player);
            player.f_36096_.m_142503_(ItemStack.f_41583_);
            cleanup(level, player);
        }
    }

    /**
     * Equipment is persistent storage: closing the menu must not return anything to the
     * inventory, and {@code stillValid} holds only for the owner.
     */
    @GameTest(m_177043_ = MENU_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void equipMenuKeepsContentsAfterCloseUnlikeTemporaryMenus(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "close");
        // A second fake player. player() places both at the same spot in the template, so a
        // distance check would accept the stranger and only an identity check can refuse it.
        ServerPlayer stranger = player(helper, level, "close-stranger");
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            CultivationEquipMenu menu = new CultivationEquipMenu(910604, player.m_150109_());

            // Both columns are filled directly in the profile before the close, one treasure item
            // and one token.
            data.setEquipmentSlot(0, new ItemStack(Items.f_42383_));
            data.setEquipmentSlot(4, linkedToken(helper, level, player));

            helper.m_246336_(menu.m_6875_(player),
                    "The owner must keep this menu valid");
            helper.m_246336_(!menu.m_6875_(stranger),
                    "stillValid must be an identity check, not a distance check");

            // Closed by the owner; afterwards both slots must still hold their stacks and the
            // inventory must contain none of the treasure item.
            menu.m_6877_(player);

            helper.m_246336_(data.getTreasureSlot(0).m_150930_(Items.f_42383_)
                            && data.getAccessorySlot(0).m_41720_() == ModItems.SECT_TOKEN.get()
                            && countInventory(player, Items.f_42383_) == 0,
                    "Equipment slots are persistent storage: closing must not return their contents");

            helper.m_177412_();
        } finally {
            cleanup(level, stranger);
            cleanup(level, player);
        }
    }

    /**
     * A death without {@code keepInventory} moves the equipped stacks into the corpse and clears
     * them at source; with {@code keepInventory} the equipment stays untouched.
     */
    @GameTest(m_177043_ = DEATH_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void corpseDeathMovesEquipmentIntoLootAndKeepInventoryPreservesIt(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The keepInventory rule object is read once. Its value is saved and put back in finally,
        // since the rule belongs to the level and other tests read it.
        GameRules.BooleanValue keepRule = level.m_46469_().m_46170_(GameRules.f_46133_);
        boolean originalKeep = keepRule.m_46223_();
        ServerPlayer dropper = player(helper, level, "death-drop");
        ServerPlayer keeper = player(helper, level, "death-keep");
        CorpseEntity droppedCorpse = null;
        CorpseEntity keptCorpse = null;
        try {
            // Set to false for the first player; the second half of this test sets it to true
            // before its own death.
            keepRule.m_46246_(false, level.m_7654_());

            CultivationData dropperData = CultivationCapability.get(dropper).orElseThrow();
            dropperData.setEquipmentSlot(0, new ItemStack(Items.f_42383_));
            dropperData.setEquipmentSlot(1, new ItemStack(Items.f_42390_));
            // Equipment totals four items: one in slot 0, one in slot 1 and a two-count token in
            // slot 4. With five backpack items this gives the nine loot items checked below.
            dropperData.setEquipmentSlot(4, new ItemStack(ModItems.SECT_TOKEN.get(), 2));
            // A backpack stack goes into the corpse along with the equipment.
            dropper.m_150109_().m_6836_(0, new ItemStack(Items.f_42406_, 5));

            // spawnForPlayerDeath is called directly and the player is not killed, so only what
            // this handler does to the inventory and profile is checked.
            droppedCorpse = CorpseDeathHandler.spawnForPlayerDeath(dropper);
            helper.m_246336_(droppedCorpse != null && droppedCorpse.lootItemCount() == 9,
                    "A lethal non-keepInventory death must move all 5 bread + 4 equipped items "
                            + "into the corpse");
            helper.m_246336_(dropperData.isEquipmentEmpty(),
                    "Equipment moved into the corpse must be cleared at source or it duplicates");

            // keepInventory true: the handler must still return a corpse, with zero loot items,
            // and the treasure slot must keep its stack.
            keepRule.m_46246_(true, level.m_7654_());
            CultivationData keeperData = CultivationCapability.get(keeper).orElseThrow();
            keeperData.setEquipmentSlot(0, new ItemStack(Items.f_42393_));
            keptCorpse = CorpseDeathHandler.spawnForPlayerDeath(keeper);
            helper.m_246336_(keptCorpse != null && keptCorpse.lootItemCount() == 0
                            && keeperData.getTreasureSlot(0).m_150930_(Items.f_42393_),
                    "keepInventory=true must leave the equipment columns completely untouched");

            helper.m_177412_();
        } finally {
            keepRule.m_46246_(originalKeep, level.m_7654_());
            // Corpses are entities in the shared level; discarding any not already removed keeps
            // them out of later tests.
            if (droppedCorpse != null && !droppedCorpse.m_213877_()) {
                droppedCorpse.m_146870_();
            }
            if (keptCorpse != null && !keptCorpse.m_213877_()) {
                keptCorpse.m_146870_();
            }
            cleanup(level, dropper);
            cleanup(level, keeper);
        }
    }

    /**
     * A death below the world's minimum build height spawns no corpse; the equipment is cleared
     * together with the inventory.
     */
    @GameTest(m_177043_ = DEATH_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void voidDeathClearsEquipmentJustLikeTheVanillaInventory(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        GameRules.BooleanValue keepRule = level.m_46469_().m_46170_(GameRules.f_46133_);
        boolean originalKeep = keepRule.m_46223_();
        ServerPlayer player = player(helper, level, "death-void");
        try {
            keepRule.m_46246_(false, level.m_7654_());

            CultivationData data = CultivationCapability.get(player).orElseThrow();
            data.setEquipmentSlot(0, new ItemStack(Items.f_42393_));
            data.setEquipmentSlot(4, new ItemStack(ModItems.SECT_TOKEN.get()));
            player.m_150109_().m_6836_(0, new ItemStack(Items.f_42418_));

            // Moves the player 0.01 below the level's minimum build height, keeping x and z, which
            // is the void case where no corpse is spawned.
            player.m_7678_(player.m_20185_(), level.m_141937_() - 0.01, player.m_20189_(), 0.0F, 0.0F);

            // With no corpse, the equipment and inventory slot 0 must both end empty rather than
            // moving anywhere else.
            CorpseEntity corpse = CorpseDeathHandler.spawnForPlayerDeath(player);
            helper.m_246336_(corpse == null
                            && data.isEquipmentEmpty()
                            && player.m_150109_().m_8020_(0).m_41619_(),
                    "A void death has no corpse to hold anything: equipment must vanish with the "
                            + "inventory instead of surviving as a free respawn kit");

            helper.m_177412_();
        } finally {
            keepRule.m_46246_(originalKeep, level.m_7654_());
            cleanup(level, player);
        }
    }

    /**
     * Dying mid-flight lands the airborne sword before the corpse sweep, so it ends up as loot
     * and is not handed back afterwards.
     */
    @GameTest(m_177043_ = DEATH_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void deathDuringSwordFlightPutsTheAirborneSwordIntoTheCorpse(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        GameRules.BooleanValue keepRule = level.m_46469_().m_46170_(GameRules.f_46133_);
        boolean originalKeep = keepRule.m_46223_();
        ServerPlayer player = player(helper, level, "death-in-flight");
        CorpseEntity corpse = null;
        try {
            keepRule.m_46246_(false, level.m_7654_());

            CultivationData data = CultivationCapability.get(player).orElseThrow();
            // start is expected to take the stack out of treasure slot 0 while flying, so the slot
            // is already empty at the moment of death.
            data.setEquipmentSlot(0, new ItemStack(Items.f_42388_));
            helper.m_246336_(SwordFlightHandler.start(player)
                            && data.isSwordFlightActive()
                            && data.getTreasureSlot(0).m_41619_(),
                    "Fixture must be airborne on the treasure sword before dying");

            // The inventory and slots are otherwise empty, so a loot count of exactly 1 can only
            // be the airborne sword.
            corpse = CorpseDeathHandler.spawnForPlayerDeath(player);
            helper.m_246336_(corpse != null && corpse.lootItemCount() == 1,
                    "The airborne sword must land before the corpse sweep and end up as loot");
            // Three places the sword could reappear are checked: the flight state, the inventory,
            // and the pending return queue counted by PlayerItemReturn.
            helper.m_246336_(!data.isSwordFlightActive()
                            && data.isEquipmentEmpty()
                            && countInventory(player, Items.f_42388_) == 0
                            && PlayerItemReturn.pendingItemCountForGameTest(
                            player, stack -> stack.m_150930_(Items.f_42388_)) == 0,
                    "Dying mid-flight must not hand the sword back: no free respawn kit, no "
                            + "leftover pending return");

            helper.m_177412_();
        } finally {
            keepRule.m_46246_(originalKeep, level.m_7654_());
            if (corpse != null && !corpse.m_213877_()) {
                corpse.m_146870_();
            }
            cleanup(level, player);
        }
    }

    /**
     * A void death mid-flight: no corpse, and the airborne sword vanishes with the rest instead
     * of being put back into the treasure slot.
     */
    @GameTest(m_177043_ = DEATH_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void voidDeathDuringSwordFlightEvaporatesTheAirborneSword(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        GameRules.BooleanValue keepRule = level.m_46469_().m_46170_(GameRules.f_46133_);
        boolean originalKeep = keepRule.m_46223_();
        ServerPlayer player = player(helper, level, "void-in-flight");
        try {
            keepRule.m_46246_(false, level.m_7654_());

            CultivationData data = CultivationCapability.get(player).orElseThrow();
            data.setEquipmentSlot(0, new ItemStack(Items.f_42393_));
            helper.m_246336_(SwordFlightHandler.start(player) && data.isSwordFlightActive(),
                    "Fixture must be airborne before falling out of the world");

            // Same void position as the plain void-death test, but with the sword airborne.
            player.m_7678_(player.m_20185_(), level.m_141937_() - 0.01, player.m_20189_(), 0.0F, 0.0F);

            CorpseEntity corpse = CorpseDeathHandler.spawnForPlayerDeath(player);
            helper.m_246336_(corpse == null
                            && !data.isSwordFlightActive()
                            && data.isEquipmentEmpty()
                            && countInventory(player, Items.f_42393_) == 0
                            && PlayerItemReturn.pendingItemCountForGameTest(
                            player, stack -> stack.m_150930_(Items.f_42393_)) == 0,
                    "A void death has no corpse to hold anything: the airborne sword must vanish "
                            + "with the rest instead of being replanted into the treasure slot");

            helper.m_177412_();
        } finally {
            keepRule.m_46246_(originalKeep, level.m_7654_());
            cleanup(level, player);
        }
    }

    /**
     * Sword flight takes the first sword in the treasure column, leaves the held item alone,
     * and lands the sword back into its own treasure slot.
     */
    @GameTest(m_177043_ = FLIGHT_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void swordFlightPrefersTreasureSlotAndReturnsThere(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "flight-treasure");
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();

            // A tool sits in slot 0 and the sword in slot 1: the tool must be skipped.
            data.setEquipmentSlot(0, new ItemStack(Items.f_42390_));
            data.setEquipmentSlot(1, new ItemStack(Items.f_42383_));
            // Hotbar slot 0 is selected and holds another item; flight must leave it in the hand
            // and take the treasure sword instead.
            player.m_150109_().f_35977_ = 0;
            player.m_150109_().m_6836_(0, new ItemStack(Items.f_42430_));

            // firstFlightSwordTreasureIndex must return 1, the first treasure slot holding a
            // sword, with the tool in slot 0 not counted.
            helper.m_246336_(SwordFlightHandler.firstFlightSwordTreasureIndex(data) == 1,
                    "Only the sword counts: a pickaxe in slot 0 must not be taken for flight");

            helper.m_246336_(SwordFlightHandler.start(player),
                    "Sword flight must start from the treasure column");
            helper.m_246336_(data.isSwordFlightActive()
                            && data.getSwordFlightStack().m_150930_(Items.f_42383_)
                            && data.getTreasureSlot(1).m_41619_()
                            && player.m_150109_().m_8020_(0).m_150930_(Items.f_42430_),
                    "The treasure sword must leave its slot while the held weapon stays put");
            // The stored origin is an encoded value that decodeTreasureSlot turns back into
            // treasure index 1. In the main-hand fallback test the stored origin is the raw hotbar
            // index 2 instead.
            helper.m_246336_(SwordFlightHandler.decodeTreasureSlot(data.getSwordFlightOriginalSlot()) == 1,
                    "The origin must be encoded as treasure slot 1, not an inventory index");

            // Landing returns to the encoded treasure slot and leaves slot 0 alone.
            SwordFlightHandler.stopIfActive(player, data);
            // After landing, slot 1 has the sword back and slot 0 still has the tool; an inventory
            // count of 0 shows the sword did not go to the backpack.
            helper.m_246336_(!data.isSwordFlightActive()
                            && data.getTreasureSlot(1).m_150930_(Items.f_42383_)
                            && data.getTreasureSlot(0).m_150930_(Items.f_42390_)
                            && countInventory(player, Items.f_42383_) == 0,
                    "Landing must put the sword back into its own treasure slot, not the backpack");
            helper.m_177412_();
        } finally {
            cleanup(level, player);
        }
    }

    /**
     * Without a treasure sword, flight falls back to the main-hand sword and returns it to its
     * original hotbar slot.
     */
    @GameTest(m_177043_ = FLIGHT_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void swordFlightFallsBackToMainHandWhenNoTreasureSwordExists(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "flight-hand");
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            data.setEquipmentSlot(0, new ItemStack(Items.f_42390_));
            // Hotbar slot 2 is selected and holds the sword, while treasure slot 0 holds only a
            // tool.
            player.m_150109_().f_35977_ = 2;
            player.m_150109_().m_6836_(2, new ItemStack(Items.f_42430_));

            helper.m_246336_(SwordFlightHandler.firstFlightSwordTreasureIndex(data) == -1,
                    "A tools-only treasure column must not report a flight sword");
            // Here the stored origin equals the hotbar index 2 with no encoding, and that hotbar
            // slot is empty while flying.
            helper.m_246336_(SwordFlightHandler.start(player)
                            && data.getSwordFlightStack().m_150930_(Items.f_42430_)
                            && data.getSwordFlightOriginalSlot() == 2
                            && player.m_150109_().m_8020_(2).m_41619_(),
                    "Without a treasure sword the pre-v0.1.1306 main-hand path must still run");

            SwordFlightHandler.stopIfActive(player, data);
            helper.m_246336_(!data.isSwordFlightActive()
                            && player.m_150109_().m_8020_(2).m_150930_(Items.f_42430_)
                            && data.getTreasureSlot(0).m_150930_(Items.f_42390_),
                    "The main-hand path must return to its original hotbar slot and touch nothing else");
            helper.m_177412_();
        } finally {
            cleanup(level, player);
        }
    }

    /**
     * {@code stopIfActive} only returns the sword to its origin while that cell is empty; if the
     * slot was refilled during flight, the sword goes to the backpack instead.
     */
    @GameTest(m_177043_ = FLIGHT_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void swordFlightReturnFallsBackWhenTreasureSlotWasRefilled(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "flight-refilled");
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            data.setEquipmentSlot(0, new ItemStack(Items.f_42383_));
            helper.m_246336_(SwordFlightHandler.start(player) && data.isSwordFlightActive(),
                    "Fixture must be airborne on the treasure sword before the slot is refilled");

            // The origin slot is refilled through the profile while the sword is airborne, so on
            // landing it is already occupied.
            data.setEquipmentSlot(0, new ItemStack(Items.f_42396_));
            SwordFlightHandler.stopIfActive(player, data);
            helper.m_246336_(!data.isSwordFlightActive()
                            && data.getTreasureSlot(0).m_150930_(Items.f_42396_),
                    "An occupied origin slot must never be overwritten by the returning sword");
            // An inventory count of 1 with no pending rows: the sword went straight into the
            // backpack rather than waiting in PlayerItemReturn's queue.
            helper.m_246336_(countInventory(player, Items.f_42383_) == 1
                            && PlayerItemReturn.pendingItemCountForGameTest(
                            player, stack -> stack.m_150930_(Items.f_42383_)) == 0,
                    "The displaced sword must land in the backpack through the conservation seam");

            helper.m_177412_();
        } finally {
            cleanup(level, player);
        }
    }

    /**
     * The cast gate {@code hasFlightSword} accepts a sword in the treasure column or in the main
     * hand, and nothing else.
     */
    @GameTest(m_177043_ = FLIGHT_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void castGateSharesTheFlightSwordPredicateWithTheGuiPath(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "flight-gate");
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            // Hotbar slot 0 is selected and empty, so the main hand stays empty until a stack is
            // placed there further down.
            player.m_150109_().f_35977_ = 0;

            helper.m_246336_(!SwordFlightHandler.hasFlightSword(player, data),
                    "No sword anywhere must fail the cast gate");

            data.setEquipmentSlot(0, new ItemStack(Items.f_42390_));
            helper.m_246336_(!SwordFlightHandler.hasFlightSword(player, data),
                    "A tool in the treasure column is not a flight sword");
            // Replaces the tool in slot 0 with the active non-sword weapon, which must not pass
            // either.
            data.setEquipmentSlot(0, new ItemStack(ModItems.UNBREAKABLE_SHIELD.get()));
            helper.m_246336_(!SwordFlightHandler.hasFlightSword(player, data),
                    "A tiered active non-sword weapon must never satisfy the sword-flight gate");
            data.setEquipmentSlot(1, new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get()));
            helper.m_246336_(SwordFlightHandler.hasFlightSword(player, data)
                            && player.m_21205_().m_41619_(),
                    "A treasure-slot sword must satisfy the cast gate with an empty main hand "
                            + "— this is exactly the case a main-hand-only gate would reject");
            // Clears slot 1 again; slot 0 still holds the non-sword weapon, so the next pass can
            // only come from the main hand.
            data.setEquipmentSlot(1, ItemStack.f_41583_);

            // Hotbar slot 0 is the selected slot, so this puts the sword in the main hand; the
            // null-profile check after it relies on this same sword.
            player.m_150109_().m_6836_(0, new ItemStack(Items.f_42430_));
            helper.m_246336_(SwordFlightHandler.hasFlightSword(player, data),
                    "The pre-v0.1.1306 main-hand path must still pass the same gate");

            // A null profile must fall back rather than throw.
            helper.m_246336_(SwordFlightHandler.hasFlightSword(player, null),
                    "A null profile must fall back to the main hand instead of throwing");

            helper.m_177412_();
        } finally {
            cleanup(level, player);
        }
    }

    /**
     * A sect token in an accessory slot grants core passage immediately and stops granting the
     * moment it is removed.
     */
    @GameTest(m_177043_ = TOKEN_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void accessorySlotTokenGrantsCorePassageWithoutBeingHeld(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "token-accessory");
        // Core at salt 11; the token below is linked to this position.
        BlockPos corePos = isolatedCore(helper, level, 11);
        try {
            // Clears this player's cache first, so the opening negative comes from a fresh scan.
            SectTokenAccessCache.invalidatePlayer(player);
            CultivationData data = CultivationCapability.get(player).orElseThrow();

            helper.m_246336_(!SectTokenItem.playerHasTokenForCore(player, level, corePos),
                    "A player with no token anywhere must not hold passage authority");

            // The token is written straight into accessory slot 4 through the profile, with no
            // menu or service involved, and still must take effect on the very next query.
            data.setEquipmentSlot(4,
                    SectTokenItem.createLinked(level, corePos, "Equip Slot Core",
                            player.m_36316_().getName(), false, 1));
            helper.m_246336_(SectTokenItem.playerHasTokenForCore(player, level, corePos),
                    "An accessory-slot token must grant passage immediately, with no TTL delay");

            data.setEquipmentSlot(4, ItemStack.f_41583_);
            helper.m_246336_(!SectTokenItem.playerHasTokenForCore(player, level, corePos),
                    "Removing the accessory token must revoke passage in the same tick");
            helper.m_177412_();
        } finally {
            SectTokenAccessCache.invalidatePlayer(player);
            cleanup(level, player);
        }
    }

    /**
     * A token inside a carried storage bag grants passage; a bag inside a bag is not scanned.
     */
    @GameTest(m_177043_ = TOKEN_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void storageBagTokenGrantsCorePassageAndNestedBagsAreNotScanned(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "token-bag");
        BlockPos corePos = isolatedCore(helper, level, 12);
        try {
            SectTokenAccessCache.invalidatePlayer(player);
            ItemStack token = SectTokenItem.createLinked(level, corePos, "Bag Core",
                    player.m_36316_().getName(), false, 1);

            ItemStack outerBag = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
            SimpleContainer outerContents = StorageBagItem.loadContainer(outerBag, ItemTier.LOW);
            // Three filler items in slot 0 make the bag non-empty without any token.
            outerContents.m_6836_(0, new ItemStack(Items.f_42406_, 3));
            StorageBagItem.saveContainer(outerBag, outerContents);
            player.m_150109_().m_6836_(9, outerBag);
            helper.m_246336_(!SectTokenItem.playerHasTokenForCore(player, level, corePos),
                    "A bag without a token must not grant passage");

            // The previous query cached a negative, so it is dropped before the token goes in;
            // otherwise the positive check would read the old answer.
            SectTokenAccessCache.invalidatePlayer(player);
            outerContents.m_6836_(1, token.m_41777_());
            StorageBagItem.saveContainer(outerBag, outerContents);
            helper.m_246336_(SectTokenItem.playerHasTokenForCore(player, level, corePos),
                    "A token stored inside a carried storage bag must grant passage");

            // Nesting is scanned to exactly one level.
            SectTokenAccessCache.invalidatePlayer(player);
            // The inner bag holds the token and the host bag holds the inner bag; the host
            // replaces the outer bag in slot 9, putting the token two levels deep.
            ItemStack innerBag = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
            SimpleContainer innerContents = StorageBagItem.loadContainer(innerBag, ItemTier.LOW);
            innerContents.m_6836_(0, token.m_41777_());
            StorageBagItem.saveContainer(innerBag, innerContents);
            ItemStack nestedHost = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
            SimpleContainer nestedContents = StorageBagItem.loadContainer(nestedHost, ItemTier.LOW);
            nestedContents.m_6836_(0, innerBag);
            StorageBagItem.saveContainer(nestedHost, nestedContents);
            player.m_150109_().m_6836_(9, nestedHost);
            helper.m_246336_(!SectTokenItem.playerHasTokenForCore(player, level, corePos),
                    "Depth is deliberately capped at one: a bag inside a bag must not be scanned");
            helper.m_177412_();
        } finally {
            SectTokenAccessCache.invalidatePlayer(player);
            cleanup(level, player);
        }
    }

    /**
     * Checks that a token held in an ITEM_HANDLER capability of a plain registry item counts at
     * depth one. CapabilityBackpackFixture is registered on the Forge event bus: with an empty
     * handler no passage may be granted; after it is swapped for a fixture holding the token and a
     * new stack of the marker item is created, passage must be granted. The fixture is
     * unregistered on every exit path.
     */
    @GameTest(m_177043_ = TOKEN_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void capabilityBackpackTokenGrantsCorePassageAtDepthOne(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "token-cap");
        BlockPos corePos = isolatedCore(helper, level, 13);
        CapabilityBackpackFixture fixture = null;
        try {
            SectTokenAccessCache.invalidatePlayer(player);
            ItemStack token = SectTokenItem.createLinked(level, corePos, "Cap Core",
                    player.m_36316_().getName(), false, 1);
            // The first fixture attaches an empty one-slot handler to every stack of the marker
            // item built while it is registered, including the stack on the next line.
            fixture = new CapabilityBackpackFixture(Items.f_151058_, ItemStack.f_41583_);
            MinecraftForge.EVENT_BUS.register(fixture);
            ItemStack emptyBackpack = new ItemStack(Items.f_151058_);

            // The fixture is a real ICapabilityProvider. If this precondition ever stops
            // passing, the test below is exercising nothing at all.
            helper.m_246336_(emptyBackpack.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent(),
                    "Fixture backpack must actually expose an ITEM_HANDLER capability");
            player.m_150109_().m_6836_(9, emptyBackpack);
            helper.m_246336_(!SectTokenItem.playerHasTokenForCore(player, level, corePos),
                    "An empty capability backpack must not grant passage");

            // The old listener goes first, so new stacks get only the handler holding the token;
            // both fixtures attach under the same capability ID.
            MinecraftForge.EVENT_BUS.unregister(fixture);
            fixture = new CapabilityBackpackFixture(Items.f_151058_, token);
            MinecraftForge.EVENT_BUS.register(fixture);

            // Drop the negative cached by the empty-backpack check.
            SectTokenAccessCache.invalidatePlayer(player);
            // A new stack is built after the swap because capabilities are attached when a stack
            // is created; the stack already in slot 9 would keep its empty handler.
            player.m_150109_().m_6836_(9, new ItemStack(Items.f_151058_));
            helper.m_246336_(SectTokenItem.playerHasTokenForCore(player, level, corePos),
                    "A token inside another mod's ITEM_HANDLER backpack must grant passage");
            helper.m_177412_();
        } finally {
            // Left registered, the listener would keep attaching the handler to every later stack
            // of that item on this server, including stacks in other tests.
            if (fixture != null) {
                MinecraftForge.EVENT_BUS.unregister(fixture);
            }
            SectTokenAccessCache.invalidatePlayer(player);
            cleanup(level, player);
        }
    }

    /**
     * Bag write seams drop the nested-scan cache, and a bag held on the cursor still counts as
     * carried.
     *
     * <p>Self-verifiable: a token inserted through {@link StorageBagItem#insertIntoBag} must grant
     * immediately — the insert evicted the negative cache that a pre-insert scan planted.
     * Dragging the owner's own bag onto the cursor must keep granting, because "picked up" is not
     * "gone".</p>
     */
    @GameTest(m_177043_ = TOKEN_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void bagWriteSeamsAndCursorBagsStayVisibleToTheNestedScan(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "token-seam");
        BlockPos corePos = isolatedCore(helper, level, 16);
        try {
            SectTokenAccessCache.invalidatePlayer(player);
            ItemStack token = SectTokenItem.createLinked(level, corePos, "Seam Core",
                    player.m_36316_().getName(), false, 1);
            ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
            player.m_150109_().m_6836_(9, bag);
            // The bag starts empty and this query records a negative, which insertIntoBag must
            // then drop.
            helper.m_246336_(!SectTokenItem.playerHasTokenForCore(player, level, corePos),
                    "An empty bag must cache a negative answer first");

            // insertIntoBag returns what did not fit; an empty remainder means the whole token
            // went into the bag.
            ItemStack rest = StorageBagItem.insertIntoBag(player, bag, ItemTier.LOW, token.m_41777_());
            helper.m_246336_(rest.m_41619_()
                            && SectTokenItem.playerHasTokenForCore(player, level, corePos),
                    "insertIntoBag must invalidate the nested-scan cache, or the player stays locked out "
                            + "of his own barrier for up to a full TTL");

            // And the reverse: a token removed through the shared saver must stop granting in the
            // same tick, not one TTL later.
            SimpleContainer contents = StorageBagItem.loadContainer(bag, ItemTier.LOW);
            // contents is loaded after the insert, so it holds the token in slot 0; clearing that
            // slot and saving with the player passed in is the owner-aware path.
            contents.m_6836_(0, ItemStack.f_41583_);
            StorageBagItem.saveContainer(bag, contents, player);
            helper.m_246336_(!SectTokenItem.playerHasTokenForCore(player, level, corePos),
                    "The shared owner-aware saveContainer seam must drop the stale positive");

            // A bag on the cursor is still carried.
            contents.m_6836_(0, token.m_41777_());
            StorageBagItem.saveContainer(bag, contents, player);
            // The bag leaves the inventory and goes on the cursor of f_36096_, and the cache is
            // cleared so the answer comes from a scan that must include the cursor.
            player.m_150109_().m_6836_(9, ItemStack.f_41583_);
            player.f_36096_.m_142503_(bag);
            SectTokenAccessCache.invalidatePlayer(player);
            helper.m_246336_(SectTokenItem.playerHasTokenForCore(player, level, corePos),
                    "A bag held on the cursor counts as carried: dragging it must not turn the "
                            + "owner into an intruder in his own formation");
            helper.m_177412_();
        } finally {
            player.f_36096_.m_142503_(ItemStack.f_41583_);
            SectTokenAccessCache.invalidatePlayer(player);
            cleanup(level, player);
        }
    }

    /**
     * The nested-container stage caches its answer; {@code invalidatePlayer} and
     * {@code invalidateAll} drop cached entries, and the accessory stage is not shadowed by a
     * cached negative.
     */
    @GameTest(m_177043_ = CACHE_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void nestedScanCachesResultsAndInvalidationSeamClearsThem(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "token-cache");
        BlockPos corePos = isolatedCore(helper, level, 14);
        try {
            // clearForGameTest empties the whole cache, so the entry count of 1 below belongs to
            // this query alone.
            SectTokenAccessCache.clearForGameTest();
            ItemStack token = SectTokenItem.createLinked(level, corePos, "Cache Core",
                    player.m_36316_().getName(), false, 1);
            ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
            SimpleContainer contents = StorageBagItem.loadContainer(bag, ItemTier.LOW);
            contents.m_6836_(0, token.m_41777_());
            StorageBagItem.saveContainer(bag, contents);
            player.m_150109_().m_6836_(9, bag);
            helper.m_246336_(SectTokenItem.playerHasTokenForCore(player, level, corePos)
                            && SectTokenAccessCache.serverEntryCountForGameTest() == 1,
                    "The nested-container stage must record exactly one cached decision");

            // A silent edit like the one in the menu test: within the TTL the cached positive must
            // hold.
            contents.m_6836_(0, ItemStack.f_41583_);
            StorageBagItem.saveContainer(bag, contents);
            helper.m_246336_(SectTokenItem.playerHasTokenForCore(player, level, corePos),
                    "Within the TTL an un-notified bag edit is expected to keep the cached answer");

            SectTokenAccessCache.invalidatePlayer(player);
            helper.m_246336_(SectTokenAccessCache.serverEntryCountForGameTest() == 0,
                    "invalidatePlayer must actually drop that player's cached decisions");
            helper.m_246336_(!SectTokenItem.playerHasTokenForCore(player, level, corePos),
                    "After the invalidation seam fires the emptied bag must stop granting passage");

            CultivationData data = CultivationCapability.get(player).orElseThrow();
            // Written right after a fresh negative scan of the emptied bag; the test expects the
            // accessory slot to be seen regardless of that cached answer.
            data.setEquipmentSlot(4, token.m_41777_());
            helper.m_246336_(SectTokenItem.playerHasTokenForCore(player, level, corePos),
                    "The accessory stage bypasses the cache, so a fresh negative must not shadow it");

            data.setEquipmentSlot(4, ItemStack.f_41583_);
            // The result is ignored; the call only ensures at least one cached entry exists for
            // invalidateAll to remove.
            SectTokenItem.playerHasTokenForCore(player, level, corePos);
            helper.m_246336_(SectTokenAccessCache.serverEntryCountForGameTest() >= 1,
                    "Fixture must hold at least one cached decision before the lifecycle sweep");
            SectTokenAccessCache.invalidateAll(false);
            helper.m_246336_(SectTokenAccessCache.serverEntryCountForGameTest() == 0,
                    "invalidateAll is the level-unload / server-stop / disconnect seam: the static map must never survive into another world");
            helper.m_177412_();
        } finally {
            SectTokenAccessCache.clearForGameTest();
            cleanup(level, player);
        }
    }

    /**
     * Accessory slots are equipment indices 4 to 7; treasure slots are left as they are.
     */
    private static void clearAccessorySlots(CultivationData data) {
        for (int i = 0; i < 4; i++) {
            data.setEquipmentSlot(4 + i, ItemStack.f_41583_);
        }
    }

    /**
     * Returns false at the first slot whose count differs or whose item or tags differ; count is
     * compared on its own, separately from the item-and-tag comparison.
     */
    private static boolean equipmentMatches(CultivationData left, CultivationData right) {
        for (int i = 0; i < CultivationData.equipmentSlotCount(); i++) {
            ItemStack a = left.getEquipmentSlot(i);
            ItemStack b = right.getEquipmentSlot(i);
            if (a.m_41613_() != b.m_41613_() || !ItemStack.m_150942_(a, b)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a gametestMarker string tag so two stacks of one item can be told apart by sameStack
     * and by the loadoutItemCounts keys.
     */
    private static ItemStack marked(Item item, String marker) {
        ItemStack stack = new ItemStack(item);
        stack.m_41784_().m_128359_("gametestMarker", marker);
        return stack;
    }

    /**
     * Builds one equipmentSlots list row: a Slot byte, then the stack's own fields in the same
     * compound. Slot values 0 to 7 fit the byte cast unchanged.
     */
    private static CompoundTag equipmentRow(int slot, ItemStack stack) {
        CompoundTag row = new CompoundTag();
        row.m_128344_("Slot", (byte) slot);
        stack.m_41739_(row);
        return row;
    }

    /**
     * True only when counts match and item and tags match, so a marked stack and an unmarked stack
     * of the same item are different.
     */
    private static boolean sameStack(ItemStack actual, ItemStack expected) {
        return actual.m_41613_() == expected.m_41613_() && ItemStack.m_150942_(actual, expected);
    }

    /**
     * Drives {@link EquipmentSlotActionService} directly and checks every action for its result
     * code and for exact conservation of count and NBT.
     */
    private static void assertAtomicEquipmentSlotActions(GameTestHelper helper, ServerLevel level,
                                                         ServerPlayer player, CultivationData data) {
        int accessory = 4;
        // Each block below starts from resetEquipmentActionFixture, so flight, slots, inventory,
        // cursor and open menu are back to empty before its own setup.
        resetEquipmentActionFixture(player, data);
        // Equal item ids with distinct NBT: an item-id snapshot could substitute the wrong copy.
        ItemStack stackedToken = SectTokenItem.createLinked(level, isolatedCore(helper, level, 31),
                "Stacked Source", player.m_36316_().getName(), false, 3);
        ItemStack displacedToken = SectTokenItem.createLinked(level, isolatedCore(helper, level, 32),
                "Displaced Target", player.m_36316_().getName(), false, 1);
        // Source: three linked tokens in inventory slot 5. Target: a token linked to another core
        // already in accessory slot 4.
        player.m_150109_().m_6836_(5, stackedToken.m_41777_());
        data.setEquipmentSlotCopy(accessory, displacedToken);
        // Counts before the action, keyed by item and tags at count 1: 3 for the stacked token and
        // 1 for the displaced one; after a correct action the map must be identical.
        Map<CompoundTag, Integer> beforeReplace = loadoutItemCounts(player, data);

        // A request as a client would send it: the action, source inventory index 5, target
        // equipment index 4, and a snapshot of the source stack that the service compares with the
        // real slot.
        EquipmentSlotActionService.Result replace = EquipmentSlotActionService.apply(player,
                EquipmentSlotActionService.Action.EQUIP_FROM_INVENTORY,
                5, accessory, stackedToken.m_41777_());
        // Expected result: one unit of the stacked token in the slot, a remainder of 2 in slot 5
        // (3 - 1), and the displaced token somewhere in the inventory.
        ItemStack equippedUnit = stackedToken.m_41777_();
        equippedUnit.m_41764_(1);
        ItemStack sourceRemainder = stackedToken.m_41777_();
        sourceRemainder.m_41764_(2);
        helper.m_246336_(replace == EquipmentSlotActionService.Result.APPLIED
                        && sameStack(data.getEquipmentSlot(accessory), equippedUnit)
                        && sameStack(player.m_150109_().m_8020_(5), sourceRemainder)
                        && inventoryContainsExact(player, displacedToken),
                "Atomic equip must take one stacked accessory and preserve the displaced NBT item");
        assertLoadoutConserved(helper, player, data, beforeReplace,
                "Occupied equipment replacement with backpack space must conserve count and NBT");
        // A save round trip straight after the action; the slot must already hold the equipped
        // unit without any further sync call.
        CultivationData persistedReplace = new CultivationData();
        persistedReplace.deserializeNBT(data.serializeNBT());
        helper.m_246336_(sameStack(persistedReplace.getEquipmentSlot(accessory), equippedUnit),
                "An authority-applied equipment change must already be present in save NBT");

        resetEquipmentActionFixture(player, data);
        ItemStack fullSource = SectTokenItem.createLinked(level, isolatedCore(helper, level, 33),
                "Full Source", player.m_36316_().getName(), false, 2);
        ItemStack fullTarget = SectTokenItem.createLinked(level, isolatedCore(helper, level, 34),
                "Full Target", player.m_36316_().getName(), false, 1);
        player.m_150109_().m_6836_(0, fullSource.m_41777_());
        // Slots 1 to 35 are filled with full stacks of another item. Equipping one of the 2 source
        // tokens leaves 1 in slot 0, so no slot is freed and the displaced target has nowhere to
        // go.
        for (int slot = 1; slot < 36; slot++) {
            player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
        }
        data.setEquipmentSlotCopy(accessory, fullTarget);
        // Full serialized snapshot plus count map; NO_SPACE must leave both unchanged, so even a
        // partial take of the source unit would be caught.
        CompoundTag beforeNoSpace = exactLoadoutState(player, data);
        Map<CompoundTag, Integer> beforeNoSpaceCounts = loadoutItemCounts(player, data);
        EquipmentSlotActionService.Result noSpace = EquipmentSlotActionService.apply(player,
                EquipmentSlotActionService.Action.EQUIP_FROM_INVENTORY,
                0, accessory, fullSource.m_41777_());
        helper.m_246336_(noSpace == EquipmentSlotActionService.Result.NO_SPACE
                        && beforeNoSpace.equals(exactLoadoutState(player, data)),
                "A full-backpack replacement must fail atomically without consuming either item");
        assertLoadoutConserved(helper, player, data, beforeNoSpaceCounts,
                "Rejected full-backpack replacement must conserve count and NBT");

        resetEquipmentActionFixture(player, data);
        // Two copies with the same marker, so they are equal stacks; each must go to its own
        // treasure slot, and the count map must show 2 for that key before and after.
        ItemStack identicalSword = marked(Items.f_42388_, "identical-pair");
        player.m_150109_().m_6836_(0, identicalSword.m_41777_());
        player.m_150109_().m_6836_(1, identicalSword.m_41777_());
        Map<CompoundTag, Integer> beforeIdenticalPair = loadoutItemCounts(player, data);
        EquipmentSlotActionService.Result equipFirst = EquipmentSlotActionService.apply(player,
                EquipmentSlotActionService.Action.EQUIP_FROM_INVENTORY,
                0, 0, identicalSword.m_41777_());
        EquipmentSlotActionService.Result equipSecond = EquipmentSlotActionService.apply(player,
                EquipmentSlotActionService.Action.EQUIP_FROM_INVENTORY,
                1, 1, identicalSword.m_41777_());
        helper.m_246336_(equipFirst == EquipmentSlotActionService.Result.APPLIED
                        && equipSecond == EquipmentSlotActionService.Result.APPLIED
                        && sameStack(data.getEquipmentSlot(0), identicalSword)
                        && sameStack(data.getEquipmentSlot(1), identicalSword)
                        && player.m_150109_().m_8020_(0).m_41619_()
                        && player.m_150109_().m_8020_(1).m_41619_(),
                "Two legitimately owned identical items must equip into separate slots");
        assertLoadoutConserved(helper, player, data, beforeIdenticalPair,
                "Equipping an identical pair must conserve two physical items, not deduplicate them");

        resetEquipmentActionFixture(player, data);
        ItemStack movingSword = marked(Items.f_42383_, "move-source");
        data.setEquipmentSlotCopy(0, movingSword);
        Map<CompoundTag, Integer> beforeMove = loadoutItemCounts(player, data);
        // For MOVE_OR_SWAP both indices address equipment slots: here from 0 to the empty slot 1.
        EquipmentSlotActionService.Result move = EquipmentSlotActionService.apply(player,
                EquipmentSlotActionService.Action.MOVE_OR_SWAP,
                0, 1, movingSword.m_41777_());
        helper.m_246336_(move == EquipmentSlotActionService.Result.APPLIED
                        && data.getEquipmentSlot(0).m_41619_()
                        && sameStack(data.getEquipmentSlot(1), movingSword),
                "MOVE_OR_SWAP must move an equipped stack into an empty compatible slot");
        assertLoadoutConserved(helper, player, data, beforeMove,
                "Equipment move must conserve count and NBT");

        ItemStack swapTarget = marked(Items.f_42388_, "swap-target");
        data.setEquipmentSlotCopy(0, swapTarget);
        Map<CompoundTag, Integer> beforeSwap = loadoutItemCounts(player, data);
        // Slot 0 now holds swapTarget and slot 1 holds movingSword; moving from 1 to 0 must
        // exchange them.
        EquipmentSlotActionService.Result swap = EquipmentSlotActionService.apply(player,
                EquipmentSlotActionService.Action.MOVE_OR_SWAP,
                1, 0, movingSword.m_41777_());
        helper.m_246336_(swap == EquipmentSlotActionService.Result.APPLIED
                        && sameStack(data.getEquipmentSlot(0), movingSword)
                        && sameStack(data.getEquipmentSlot(1), swapTarget),
                "MOVE_OR_SWAP must atomically exchange two occupied compatible slots");
        assertLoadoutConserved(helper, player, data, beforeSwap,
                "Equipment swap must conserve both marked NBT stacks");

        CompoundTag beforeNoChange = exactLoadoutState(player, data);
        // Source and target are both 0 and the snapshot matches slot 0, so the result must be
        // NO_CHANGE rather than a stale or invalid code.
        helper.m_246336_(EquipmentSlotActionService.apply(player,
                        EquipmentSlotActionService.Action.MOVE_OR_SWAP, 0, 0, movingSword.m_41777_())
                        == EquipmentSlotActionService.Result.NO_CHANGE
                        && beforeNoChange.equals(exactLoadoutState(player, data)),
                "Dropping back onto the same equipment slot must be a mutation-free no-op");

        resetEquipmentActionFixture(player, data);
        ItemStack exactUnequip = marked(Items.f_42396_, "exact-unequip");
        data.setEquipmentSlotCopy(2, exactUnequip);
        Map<CompoundTag, Integer> beforeUnequip = loadoutItemCounts(player, data);
        // Target 17 is an explicit inventory index; slot 0 staying empty shows the service did not
        // pick the first free slot instead.
        EquipmentSlotActionService.Result unequip = EquipmentSlotActionService.apply(player,
                EquipmentSlotActionService.Action.UNEQUIP_TO_INVENTORY,
                2, 17, exactUnequip.m_41777_());
        helper.m_246336_(unequip == EquipmentSlotActionService.Result.APPLIED
                        && data.getEquipmentSlot(2).m_41619_()
                        && sameStack(player.m_150109_().m_8020_(17), exactUnequip)
                        && player.m_150109_().m_8020_(0).m_41619_(),
                "UNEQUIP_TO_INVENTORY must honour the exact requested inventory target");
        assertLoadoutConserved(helper, player, data, beforeUnequip,
                "Exact-target unequip must conserve count and NBT");

        ItemStack automaticUnequip = marked(Items.f_42390_, "automatic-unequip");
        data.setEquipmentSlotCopy(3, automaticUnequip);
        Map<CompoundTag, Integer> beforeAutomaticUnequip =
                loadoutItemCounts(player, data);
        // Target -1 asks for automatic placement; with slot 17 taken by the previous unequip, the
        // first empty slot is 0.
        EquipmentSlotActionService.Result automatic = EquipmentSlotActionService.apply(player,
                EquipmentSlotActionService.Action.UNEQUIP_TO_INVENTORY,
                3, -1, automaticUnequip.m_41777_());
        helper.m_246336_(automatic == EquipmentSlotActionService.Result.APPLIED
                        && data.getEquipmentSlot(3).m_41619_()
                        && sameStack(player.m_150109_().m_8020_(0), automaticUnequip),
                "UNEQUIP_TO_INVENTORY target -1 must choose the first available inventory slot");
        assertLoadoutConserved(helper, player, data, beforeAutomaticUnequip,
                "Automatic-target unequip must conserve count and NBT");

        resetEquipmentActionFixture(player, data);
        ItemStack actualInventorySword = marked(Items.f_42388_, "actual-source");
        ItemStack staleInventorySword = marked(Items.f_42388_, "stale-source");
        ItemStack equippedSword = marked(Items.f_42383_, "cross-column-source");
        ItemStack equippedAccessory = SectTokenItem.createLinked(level, isolatedCore(helper, level, 35),
                "Cross Column Target", player.m_36316_().getName(), false, 1);
        // Inventory slot 7 holds actualInventorySword; the stale snapshot has the same item with a
        // different marker.
        player.m_150109_().m_6836_(7, actualInventorySword.m_41777_());
        data.setEquipmentSlotCopy(0, equippedSword);
        data.setEquipmentSlotCopy(accessory, equippedAccessory);
        CompoundTag beforeRejected = exactLoadoutState(player, data);
        Map<CompoundTag, Integer> beforeRejectedCounts = loadoutItemCounts(player, data);

        helper.m_246336_(EquipmentSlotActionService.apply(player,
                        EquipmentSlotActionService.Action.EQUIP_FROM_INVENTORY,
                        7, 1, staleInventorySword.m_41777_())
                        == EquipmentSlotActionService.Result.STALE_SOURCE,
                "A client source snapshot with different NBT must be rejected as stale");
        // Index cases: source -1, equipment target equipmentSlotCount() (8, one past the last),
        // and inventory target 36, past the 36 main slots that the full-backpack case filled
        // through index 35.
        helper.m_246336_(EquipmentSlotActionService.apply(player,
                        EquipmentSlotActionService.Action.EQUIP_FROM_INVENTORY,
                        -1, 1, actualInventorySword.m_41777_())
                        == EquipmentSlotActionService.Result.INVALID_SOURCE
                        && EquipmentSlotActionService.apply(player,
                        EquipmentSlotActionService.Action.EQUIP_FROM_INVENTORY,
                        7, CultivationData.equipmentSlotCount(), actualInventorySword.m_41777_())
                        == EquipmentSlotActionService.Result.INVALID_TARGET
                        && EquipmentSlotActionService.apply(player,
                        EquipmentSlotActionService.Action.UNEQUIP_TO_INVENTORY,
                        0, 36, equippedSword.m_41777_())
                        == EquipmentSlotActionService.Result.INVALID_TARGET,
                "Out-of-range source and target indices must fail closed at the authority seam");
        // Column cases: the inventory sword into accessory slot 4, and the equipped treasure sword
        // moved from 0 to 4; both must return INCOMPATIBLE.
        helper.m_246336_(EquipmentSlotActionService.apply(player,
                        EquipmentSlotActionService.Action.EQUIP_FROM_INVENTORY,
                        7, accessory, actualInventorySword.m_41777_())
                        == EquipmentSlotActionService.Result.INCOMPATIBLE
                        && EquipmentSlotActionService.apply(player,
                        EquipmentSlotActionService.Action.MOVE_OR_SWAP,
                        0, accessory, equippedSword.m_41777_())
                        == EquipmentSlotActionService.Result.INCOMPATIBLE,
                "Inventory equip and equipped-slot move must both reject the wrong item column");
        // One snapshot covers all six rejected calls above, so any one of them changing state
        // fails this check.
        helper.m_246336_(beforeRejected.equals(exactLoadoutState(player, data)),
                "Every stale, illegal-index, and incompatible action must leave all slots untouched");
        assertLoadoutConserved(helper, player, data, beforeRejectedCounts,
                "Rejected authority actions must never duplicate or swallow an item");

        resetEquipmentActionFixture(player, data);
        ItemStack invalidStateSword = marked(Items.f_42430_, "invalid-state");
        player.m_150109_().m_6836_(3, invalidStateSword.m_41777_());
        CompoundTag beforeInvalidState = exactLoadoutState(player, data);
        EquipmentSlotActionService.Result invalidState;
        try {
            // Another container is open while the action arrives.
            player.f_36096_ =
                    new CultivationEquipMenu(910699, player.m_150109_());
            invalidState = EquipmentSlotActionService.apply(player,
                    EquipmentSlotActionService.Action.EQUIP_FROM_INVENTORY,
                    3, 0, invalidStateSword.m_41777_());
        } finally {
            // Restored in finally so the replaced menu never stays open on the shared fake player,
            // even if apply throws.
            player.f_36096_ = player.f_36095_;
        }
        helper.m_246336_(invalidState == EquipmentSlotActionService.Result.INVALID_STATE
                        && beforeInvalidState.equals(exactLoadoutState(player, data)),
                "An action received while another container is active must not mutate the loadout");

        resetEquipmentActionFixture(player, data);
        // Flight sword in treasure 0, a tool in treasure 1 and another in inventory slot 4;
        // starting flight empties slot 0 and reserves it.
        ItemStack flightSword = marked(Items.f_42393_, "airborne-reservation");
        ItemStack adjacentTool = marked(Items.f_42390_, "move-into-reserved");
        ItemStack inventoryTool = marked(Items.f_42396_, "equip-into-reserved");
        data.setEquipmentSlotCopy(0, flightSword);
        data.setEquipmentSlotCopy(1, adjacentTool);
        player.m_150109_().m_6836_(4, inventoryTool.m_41777_());
        helper.m_246336_(SwordFlightHandler.start(player)
                        && data.isSwordFlightActive()
                        && SwordFlightHandler.decodeTreasureSlot(data.getSwordFlightOriginalSlot()) == 0,
                "Fixture must reserve treasure slot 0 with its sword airborne");
        CompoundTag beforeReserved = exactLoadoutState(player, data);
        Map<CompoundTag, Integer> beforeReservedCounts = loadoutItemCounts(player, data);
        // Both routes into slot 0, equip from inventory and move from slot 1, must return
        // RESERVED_FOR_SWORD_FLIGHT with the serialized state unchanged, flight stack included.
        helper.m_246336_(EquipmentSlotActionService.apply(player,
                        EquipmentSlotActionService.Action.EQUIP_FROM_INVENTORY,
                        4, 0, inventoryTool.m_41777_())
                        == EquipmentSlotActionService.Result.RESERVED_FOR_SWORD_FLIGHT
                        && EquipmentSlotActionService.apply(player,
                        EquipmentSlotActionService.Action.MOVE_OR_SWAP,
                        1, 0, adjacentTool.m_41777_())
                        == EquipmentSlotActionService.Result.RESERVED_FOR_SWORD_FLIGHT
                        && beforeReserved.equals(exactLoadoutState(player, data)),
                "No action may fill the reserved origin while its sword is airborne");
        assertLoadoutConserved(helper, player, data, beforeReservedCounts,
                "Rejected reserved-slot actions must preserve inventory, equipment, and flight NBT");
        // Landing after the rejections must put the exact marked flight sword back into slot 0.
        SwordFlightHandler.stopIfActive(player, data);
        helper.m_246336_(sameStack(data.getEquipmentSlot(0), flightSword),
                "After reserved-slot rejection, landing must still restore the exact sword");

        // Further groups of checks on the same player; each helper resets the fixture itself
        // before its setup.
        assertTreasureWheelActions(helper, player, data);
        assertEquipmentActionPlayerIsolation(helper, level, player, data);
        assertEquipmentActionCacheInvalidation(helper, level, player, data);
    }

    private static void assertTreasureWheelActions(GameTestHelper helper, ServerPlayer player,
                                                   CultivationData data) {
        resetEquipmentActionFixture(player, data);
        // Hotbar slot 2 is selected and empty; TREASURE_WHEEL_TO_MAIN_HAND is sent with target -1
        // and must deliver into that selected slot.
        player.m_150109_().f_35977_ = 2;
        ItemStack emptyHandSource = marked(Items.f_42388_, "wheel-empty-hand-source");
        data.setEquipmentSlotCopy(0, emptyHandSource);
        Map<CompoundTag, Integer> beforeEmptyHand = loadoutItemCounts(player, data);
        EquipmentSlotActionService.Result emptyHand =
                EquipmentSlotActionService.apply(player,
                        EquipmentSlotActionService.Action.TREASURE_WHEEL_TO_MAIN_HAND,
                        0, -1, emptyHandSource.m_41777_());
        helper.m_246336_(emptyHand == EquipmentSlotActionService.Result.APPLIED
                        && sameStack(player.m_21205_(), emptyHandSource)
                        && data.getEquipmentSlot(0).m_41619_(),
                "Treasure wheel must take an exact source into an empty selected main hand");
        assertLoadoutConserved(helper, player, data, beforeEmptyHand,
                "Empty-hand wheel take must conserve count and NBT");

        resetEquipmentActionFixture(player, data);
        // Selected slot 4 holds a stack the treasure column accepts; the wheel must put it into
        // treasure slot 1 in exchange for swapSource.
        player.m_150109_().f_35977_ = 4;
        ItemStack swapSource = marked(Items.f_42383_, "wheel-swap-source");
        ItemStack heldTreasure = marked(Items.f_42396_, "wheel-held-treasure");
        data.setEquipmentSlotCopy(1, swapSource);
        player.m_150109_().m_6836_(4, heldTreasure.m_41777_());
        Map<CompoundTag, Integer> beforeSwap = loadoutItemCounts(player, data);
        EquipmentSlotActionService.Result swapped =
                EquipmentSlotActionService.apply(player,
                        EquipmentSlotActionService.Action.TREASURE_WHEEL_TO_MAIN_HAND,
                        1, -1, swapSource.m_41777_());
        helper.m_246336_(swapped == EquipmentSlotActionService.Result.APPLIED
                        && sameStack(player.m_21205_(), swapSource)
                        && sameStack(data.getEquipmentSlot(1), heldTreasure),
                "A single legal held treasure must atomically swap with the chosen treasure slot");
        assertLoadoutConserved(helper, player, data, beforeSwap,
                "Treasure-to-treasure wheel swap must conserve both marked NBT stacks");
        // Save round trip: the stack returned into the treasure slot must persist with its marker.
        CultivationData persistedSwap = new CultivationData();
        persistedSwap.deserializeNBT(data.serializeNBT());
        helper.m_246336_(sameStack(persistedSwap.getEquipmentSlot(1), heldTreasure),
                "The held treasure returned by a wheel swap must survive save/reload with NBT");

        resetEquipmentActionFixture(player, data);
        player.m_150109_().f_35977_ = 5;
        // Selected slot 5 holds 37 of a marked item and slot 10 holds 40 of the same marked item.
        // The held stack cannot enter the treasure slot, so all 37 must move elsewhere in the
        // inventory; the total stays 37 + 40 = 77 however it is split.
        ItemStack displacedStack = marked(Items.f_42594_, "wheel-displaced-stack");
        displacedStack.m_41764_(37);
        ItemStack partialMerge = displacedStack.m_41777_();
        partialMerge.m_41764_(40);
        ItemStack stackedSource = marked(Items.f_42390_, "wheel-stack-source");
        player.m_150109_().m_6836_(5, displacedStack.m_41777_());
        player.m_150109_().m_6836_(10, partialMerge);
        data.setEquipmentSlotCopy(2, stackedSource);
        Map<CompoundTag, Integer> beforeStackMove = loadoutItemCounts(player, data);
        EquipmentSlotActionService.Result stackMove =
                EquipmentSlotActionService.apply(player,
                        EquipmentSlotActionService.Action.TREASURE_WHEEL_TO_MAIN_HAND,
                        2, -1, stackedSource.m_41777_());
        helper.m_246336_(stackMove == EquipmentSlotActionService.Result.APPLIED
                        && sameStack(player.m_21205_(), stackedSource)
                        && data.getEquipmentSlot(2).m_41619_()
                        && countInventory(player, Items.f_42594_) == 77,
                "An incompatible held stack must move completely into other inventory slots");
        assertLoadoutConserved(helper, player, data, beforeStackMove,
                "Whole-stack wheel displacement must conserve count and marked NBT");

        resetEquipmentActionFixture(player, data);
        player.m_150109_().f_35977_ = 0;
        ItemStack fullHand = marked(Items.f_42594_, "wheel-full-hand");
        fullHand.m_41764_(64);
        ItemStack fullSource = marked(Items.f_42430_, "wheel-full-source");
        player.m_150109_().m_6836_(0, fullHand.m_41777_());
        // Slots 1 to 35 are full of a different item, so the 64 held in selected slot 0 can
        // neither merge nor move, and the wheel must return NO_SPACE.
        for (int slot = 1; slot < 36; slot++) {
            player.m_150109_().m_6836_(slot, new ItemStack(Items.f_41905_, 64));
        }
        data.setEquipmentSlotCopy(0, fullSource);
        CompoundTag beforeFull = exactLoadoutState(player, data);
        Map<CompoundTag, Integer> beforeFullCounts = loadoutItemCounts(player, data);
        EquipmentSlotActionService.Result full =
                EquipmentSlotActionService.apply(player,
                        EquipmentSlotActionService.Action.TREASURE_WHEEL_TO_MAIN_HAND,
                        0, -1, fullSource.m_41777_());
        // Zero pending rows shows the service did not park the displaced stack in
        // PlayerItemReturn's queue to make room.
        helper.m_246336_(full == EquipmentSlotActionService.Result.NO_SPACE
                        && beforeFull.equals(exactLoadoutState(player, data))
                        && PlayerItemReturn.pendingRowCountForGameTest(player) == 0,
                "A full backpack must roll the complete wheel transaction back without fallback");
        assertLoadoutConserved(helper, player, data, beforeFullCounts,
                "Rejected full-backpack wheel action must conserve every item and NBT tag");

        resetEquipmentActionFixture(player, data);
        player.m_150109_().f_35977_ = 1;
        // Same item, two markers: the snapshot names the stale one while slot 3 holds the actual
        // one.
        ItemStack actualSource = marked(Items.f_42395_, "wheel-actual-source");
        ItemStack staleSource = marked(Items.f_42395_, "wheel-stale-source");
        data.setEquipmentSlotCopy(3, actualSource);
        CompoundTag beforeStale = exactLoadoutState(player, data);
        helper.m_246336_(EquipmentSlotActionService.apply(player,
                        EquipmentSlotActionService.Action.TREASURE_WHEEL_TO_MAIN_HAND,
                        3, -1, staleSource.m_41777_())
                        == EquipmentSlotActionService.Result.STALE_SOURCE
                        && beforeStale.equals(exactLoadoutState(player, data)),
                "A stale wheel source snapshot must fail without trusting the packet payload");

        resetEquipmentActionFixture(player, data);
        ItemStack airborne = marked(Items.f_42393_, "wheel-airborne-source");
        // Flight starts from treasure slot 0, so that slot becomes the reserved origin the wheel
        // must not take from.
        data.setEquipmentSlotCopy(0, airborne);
        helper.m_246336_(SwordFlightHandler.start(player),
                "Wheel reserved-slot fixture must start from treasure slot 0");
        CompoundTag beforeTreasureReservation = exactLoadoutState(player, data);
        helper.m_246336_(EquipmentSlotActionService.apply(player,
                        EquipmentSlotActionService.Action.TREASURE_WHEEL_TO_MAIN_HAND,
                        0, -1, airborne.m_41777_())
                        == EquipmentSlotActionService.Result.RESERVED_FOR_SWORD_FLIGHT
                        && beforeTreasureReservation.equals(exactLoadoutState(player, data)),
                "The airborne sword's encoded treasure origin must reject wheel use");
        SwordFlightHandler.stopIfActive(player, data);

        resetEquipmentActionFixture(player, data);
        player.m_150109_().f_35977_ = 0;
        // Selected hotbar slot 0 holds the flight sword and no treasure slot holds a sword, so
        // flight uses the main hand and stores origin 0, the raw hotbar index.
        ItemStack handFlightSword = marked(Items.f_42430_, "wheel-hand-flight-source");
        ItemStack otherTreasure = marked(Items.f_42390_, "wheel-other-treasure");
        player.m_150109_().m_6836_(0, handFlightSword.m_41777_());
        data.setEquipmentSlotCopy(1, otherTreasure);
        helper.m_246336_(SwordFlightHandler.start(player)
                        && data.getSwordFlightOriginalSlot() == 0,
                "Wheel inventory reservation fixture must start from selected hotbar slot 0");
        CompoundTag beforeInventoryReservation = exactLoadoutState(player, data);
        // The wheel would put otherTreasure into selected slot 0, the empty origin of the airborne
        // sword, so it must be refused with the state unchanged.
        helper.m_246336_(EquipmentSlotActionService.apply(player,
                        EquipmentSlotActionService.Action.TREASURE_WHEEL_TO_MAIN_HAND,
                        1, -1, otherTreasure.m_41777_())
                        == EquipmentSlotActionService.Result.RESERVED_FOR_SWORD_FLIGHT
                        && beforeInventoryReservation.equals(exactLoadoutState(player, data)),
                "Wheel must not occupy the hotbar slot reserved for an airborne hand sword");

        // Select another hotbar cell and fill the rest of the backpack: the only free slot left
        // is the airborne sword's origin, so the displaced stack has nowhere to go.
        player.m_150109_().f_35977_ = 1;
        // Selected slot 1 holds 64 of a marked item, slots 2 to 35 are full, and slot 0 is the
        // empty reserved origin; moving the 64 into slot 0 is the only placement left, and it is
        // barred.
        ItemStack displacedDuringFlight = marked(Items.f_42594_, "wheel-flight-reserved-displacement");
        displacedDuringFlight.m_41764_(64);
        player.m_150109_().m_6836_(1, displacedDuringFlight.m_41777_());
        for (int slot = 2; slot < 36; slot++) {
            player.m_150109_().m_6836_(slot, new ItemStack(Items.f_41905_, 64));
        }
        CompoundTag beforeIndirectReservation = exactLoadoutState(player, data);
        Map<CompoundTag, Integer> beforeIndirectCounts = loadoutItemCounts(player, data);
        EquipmentSlotActionService.Result indirectReservation =
                EquipmentSlotActionService.apply(player,
                        EquipmentSlotActionService.Action.TREASURE_WHEEL_TO_MAIN_HAND,
                        1, -1, otherTreasure.m_41777_());
        // Slot 0 must still be empty afterwards and no pending row may appear, so neither the
        // reserved slot nor the return queue absorbed the stack.
        helper.m_246336_(indirectReservation == EquipmentSlotActionService.Result.NO_SPACE
                        && player.m_150109_().m_8020_(0).m_41619_()
                        && beforeIndirectReservation.equals(exactLoadoutState(player, data))
                        && PlayerItemReturn.pendingRowCountForGameTest(player) == 0,
                "Wheel displacement must reserve an airborne hand sword's original slot even after the player selects another hotbar cell");
        assertLoadoutConserved(helper, player, data, beforeIndirectCounts,
                "Indirect flight-origin rejection must conserve all visible item stacks and NBT");
        SwordFlightHandler.stopIfActive(player, data);
        // Landing must restore the exact marked sword to hotbar slot 0, which the rejected action
        // left free.
        helper.m_246336_(sameStack(player.m_150109_().m_8020_(0), handFlightSword),
                "Landing after a rejected wheel displacement must restore the exact sword to its original inventory slot");
    }

    private static void assertEquipmentActionPlayerIsolation(GameTestHelper helper, ServerLevel level,
                                                             ServerPlayer first,
                                                             CultivationData firstData) {
        // A second fake player for the isolation checks, quarantined in finally so it does not
        // outlive this helper.
        ServerPlayer second = player(helper, level, "authority-isolation-b");
        try {
            CultivationData secondData =
                    CultivationCapability.get(second).orElseThrow();
            resetEquipmentActionFixture(first, firstData);
            resetEquipmentActionFixture(second, secondData);
            ItemStack firstSword = marked(Items.f_42383_, "player-a-owned");
            ItemStack secondSword = marked(Items.f_42388_, "player-b-owned");
            // Each player gets a differently marked item in inventory slot 0, so a cross-over
            // would show as a wrong marker in the other player's data.
            first.m_150109_().m_6836_(0, firstSword.m_41777_());
            second.m_150109_().m_6836_(0, secondSword.m_41777_());
            Map<CompoundTag, Integer> firstCounts = loadoutItemCounts(first, firstData);
            Map<CompoundTag, Integer> secondCounts =
                    loadoutItemCounts(second, secondData);
            // Snapshot of B before A acts; A's APPLIED result must leave it equal.
            CompoundTag secondBeforeFirstAction = exactLoadoutState(second, secondData);

            EquipmentSlotActionService.Result firstResult = EquipmentSlotActionService.apply(first,
                    EquipmentSlotActionService.Action.EQUIP_FROM_INVENTORY,
                    0, 0, firstSword.m_41777_());
            helper.m_246336_(firstResult == EquipmentSlotActionService.Result.APPLIED
                            && secondBeforeFirstAction.equals(
                            exactLoadoutState(second, secondData)),
                    "Player A's authority action must not mutate player B inventory, equipment, or flight state");

            CompoundTag firstBeforeSecondAction = exactLoadoutState(first, firstData);
            // B then equips into treasure slot 1 while A's slot 0 still holds A's sword; A's
            // snapshot must be unchanged.
            EquipmentSlotActionService.Result secondResult = EquipmentSlotActionService.apply(second,
                    EquipmentSlotActionService.Action.EQUIP_FROM_INVENTORY,
                    0, 1, secondSword.m_41777_());
            helper.m_246336_(secondResult == EquipmentSlotActionService.Result.APPLIED
                            && firstBeforeSecondAction.equals(
                            exactLoadoutState(first, firstData))
                            && sameStack(firstData.getEquipmentSlot(0), firstSword)
                            && sameStack(secondData.getEquipmentSlot(1), secondSword)
                            && first.m_150109_().m_8020_(0).m_41619_()
                            && second.m_150109_().m_8020_(0).m_41619_(),
                    "Interleaved A/B actions must commit only to each request's sender authority");
            assertLoadoutConserved(helper, first, firstData, firstCounts,
                    "Player A's isolated action must conserve A's count and NBT");
            assertLoadoutConserved(helper, second, secondData, secondCounts,
                    "Player B's isolated action must conserve B's count and NBT");

            resetEquipmentActionFixture(first, firstData);
            resetEquipmentActionFixture(second, secondData);
            // Different selected hotbar slots, 2 for A and 6 for B, so a wheel action applied to
            // the wrong player would land in a different slot.
            first.m_150109_().f_35977_ = 2;
            second.m_150109_().f_35977_ = 6;
            ItemStack firstWheel = marked(Items.f_42393_, "wheel-player-a-owned");
            ItemStack secondWheel = marked(Items.f_42395_, "wheel-player-b-owned");
            firstData.setEquipmentSlotCopy(0, firstWheel);
            secondData.setEquipmentSlotCopy(0, secondWheel);
            Map<CompoundTag, Integer> firstWheelCounts =
                    loadoutItemCounts(first, firstData);
            Map<CompoundTag, Integer> secondWheelCounts =
                    loadoutItemCounts(second, secondData);
            CompoundTag secondBeforeWheel = exactLoadoutState(second, secondData);
            EquipmentSlotActionService.Result firstWheelResult =
                    EquipmentSlotActionService.apply(first,
                            EquipmentSlotActionService.Action.TREASURE_WHEEL_TO_MAIN_HAND,
                            0, -1, firstWheel.m_41777_());
            helper.m_246336_(firstWheelResult == EquipmentSlotActionService.Result.APPLIED
                            && sameStack(first.m_21205_(), firstWheel)
                            && secondBeforeWheel.equals(
                            exactLoadoutState(second, secondData)),
                    "Player A's wheel action must not mutate player B's selected hand or loadout");
            assertLoadoutConserved(helper, first, firstData, firstWheelCounts,
                    "Player A wheel action must conserve A's exact NBT inventory");
            assertLoadoutConserved(helper, second, secondData, secondWheelCounts,
                    "Player A wheel action must leave B's exact NBT inventory conserved");
        } finally {
            cleanup(level, second);
        }
    }

    /**
     * Cache invalidation is a sender-local side effect of an equipment action: the observer's
     * independent stale-positive nested-token cache must survive the sender's action.
     */
    private static void assertEquipmentActionCacheInvalidation(GameTestHelper helper, ServerLevel level,
                                                               ServerPlayer sender,
                                                               CultivationData senderData) {
        ServerPlayer observer = player(helper, level, "authority-cache-observer");
        try {
            CultivationData observerData =
                    CultivationCapability.get(observer).orElseThrow();
            // Both players start from an empty fixture; salts 51 to 55 give this helper its own
            // cores.
            resetEquipmentActionFixture(sender, senderData);
            resetEquipmentActionFixture(observer, observerData);
            int accessory = 4;

            ItemStack equipToken = SectTokenItem.createLinked(level, isolatedCore(helper, level, 51),
                    "Authority Equip", sender.m_36316_().getName(), false, 1);
            // The token to equip sits in the sender's inventory slot 0; each watched core is a
            // separate position that only the bag tokens link to.
            sender.m_150109_().m_6836_(0, equipToken.m_41777_());
            BlockPos equipWatch = isolatedCore(helper, level, 52);
            // Leaves both players with a cached positive for the watched core while their bags are
            // in fact empty.
            primeStalePositiveTokenCaches(helper, level, sender, observer, equipWatch);
            EquipmentSlotActionService.Result equipResult = EquipmentSlotActionService.apply(sender,
                    EquipmentSlotActionService.Action.EQUIP_FROM_INVENTORY,
                    0, accessory, equipToken.m_41777_());
            helper.m_246336_(equipResult == EquipmentSlotActionService.Result.APPLIED
                            && sameStack(senderData.getEquipmentSlot(accessory), equipToken),
                    "Token equip must succeed through the atomic equipment authority");
            // After the action the sender's query must rescan and find the empty bag, while the
            // observer's stale positive must remain.
            assertOnlySenderTokenCacheInvalidated(helper, level, sender, observer,
                    equipWatch, "Token equip");

            // A second token at salt 53 replaces the equipped one from inventory slot 1; the
            // displaced first token must come back to the inventory intact.
            ItemStack replacementToken = SectTokenItem.createLinked(level,
                    isolatedCore(helper, level, 53), "Authority Replace",
                    sender.m_36316_().getName(), false, 1);
            sender.m_150109_().m_6836_(1, replacementToken.m_41777_());
            BlockPos replaceWatch = isolatedCore(helper, level, 54);
            primeStalePositiveTokenCaches(helper, level, sender, observer, replaceWatch);
            EquipmentSlotActionService.Result replaceResult = EquipmentSlotActionService.apply(sender,
                    EquipmentSlotActionService.Action.EQUIP_FROM_INVENTORY,
                    1, accessory, replacementToken.m_41777_());
            helper.m_246336_(replaceResult == EquipmentSlotActionService.Result.APPLIED
                            && sameStack(senderData.getEquipmentSlot(accessory), replacementToken)
                            && inventoryContainsExact(sender, equipToken),
                    "Token replacement must preserve the displaced token through the authority");
            assertOnlySenderTokenCacheInvalidated(helper, level, sender, observer,
                    replaceWatch, "Token replacement");

            // Unequip of the replacement token to inventory slot 5, with its own watched core at
            // salt 55.
            BlockPos unequipWatch = isolatedCore(helper, level, 55);
            primeStalePositiveTokenCaches(helper, level, sender, observer, unequipWatch);
            EquipmentSlotActionService.Result unequipResult = EquipmentSlotActionService.apply(sender,
                    EquipmentSlotActionService.Action.UNEQUIP_TO_INVENTORY,
                    accessory, 5, replacementToken.m_41777_());
            helper.m_246336_(unequipResult == EquipmentSlotActionService.Result.APPLIED
                            && senderData.getEquipmentSlot(accessory).m_41619_()
                            && sameStack(sender.m_150109_().m_8020_(5), replacementToken),
                    "Token unequip must honour its exact inventory target through the authority");
            assertOnlySenderTokenCacheInvalidated(helper, level, sender, observer,
                    unequipWatch, "Token unequip");
        } finally {
            // Clears both players' cache entries, since the last check leaves the observer holding
            // a stale positive.
            SectTokenAccessCache.invalidatePlayer(sender);
            SectTokenAccessCache.invalidatePlayer(observer);
            cleanup(level, observer);
        }
    }

    private static void primeStalePositiveTokenCaches(GameTestHelper helper, ServerLevel level,
                                                      ServerPlayer sender, ServerPlayer observer,
                                                      BlockPos watchedCore) {
        // Each player carries a bag in inventory slot 20 with a token linked to the watched core.
        ItemStack senderBag = nestedTokenBag(level, sender, watchedCore, "Sender Cache");
        ItemStack observerBag = nestedTokenBag(level, observer, watchedCore, "Observer Cache");
        sender.m_150109_().m_6836_(20, senderBag);
        observer.m_150109_().m_6836_(20, observerBag);
        // Invalidated first, so the two positives come from fresh scans and give one entry per
        // player.
        SectTokenAccessCache.invalidatePlayer(sender);
        SectTokenAccessCache.invalidatePlayer(observer);
        helper.m_246336_(SectTokenItem.playerHasTokenForCore(sender, level, watchedCore)
                        && SectTokenItem.playerHasTokenForCore(observer, level, watchedCore),
                "Both players must prime independent positive nested-token cache entries");

        // Both bags are emptied and saved with the two-argument saveContainer, which leaves the
        // cache alone; the queries must still return true from the cached entries.
        SimpleContainer senderContents = StorageBagItem.loadContainer(senderBag, ItemTier.LOW);
        SimpleContainer observerContents = StorageBagItem.loadContainer(observerBag, ItemTier.LOW);
        senderContents.m_6211_();
        observerContents.m_6211_();
        StorageBagItem.saveContainer(senderBag, senderContents);
        StorageBagItem.saveContainer(observerBag, observerContents);
        helper.m_246336_(SectTokenItem.playerHasTokenForCore(sender, level, watchedCore)
                        && SectTokenItem.playerHasTokenForCore(observer, level, watchedCore),
                "Unannounced bag edits must leave both primed entries stale before the action");
    }

    private static ItemStack nestedTokenBag(ServerLevel level, ServerPlayer owner,
                                            BlockPos watchedCore, String coreName) {
        // Builds a low-tier storage bag whose slot 0 holds one token linked to the watched core
        // and named for the owner.
        ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
        SimpleContainer contents = StorageBagItem.loadContainer(bag, ItemTier.LOW);
        contents.m_6836_(0, SectTokenItem.createLinked(level, watchedCore, coreName,
                owner.m_36316_().getName(), false, 1));
        StorageBagItem.saveContainer(bag, contents);
        return bag;
    }

    private static void assertOnlySenderTokenCacheInvalidated(GameTestHelper helper, ServerLevel level,
                                                              ServerPlayer sender, ServerPlayer observer,
                                                              BlockPos watchedCore, String actionName) {
        // Sender false and observer true together show the invalidation reached only the sender.
        helper.m_246336_(!SectTokenItem.playerHasTokenForCore(sender, level, watchedCore)
                        && SectTokenItem.playerHasTokenForCore(observer, level, watchedCore),
                actionName + " must rescan the sender's emptied bag without invalidating the observer's "
                        + "independent stale-positive cache");
    }

    private static void resetEquipmentActionFixture(ServerPlayer player, CultivationData data) {
        // Clears flight, all eight slots, the inventory and the carried stack of f_36095_, then
        // points f_36096_ back at f_36095_, which also undoes the menu swap made for the
        // INVALID_STATE case.
        data.clearSwordFlight();
        for (int slot = 0; slot < CultivationData.equipmentSlotCount(); slot++) {
            data.setEquipmentSlot(slot, ItemStack.f_41583_);
        }
        player.m_150109_().m_6211_();
        player.f_36095_.m_142503_(ItemStack.f_41583_);
        player.f_36096_ = player.f_36095_;
    }

    private static CompoundTag exactLoadoutState(ServerPlayer player, CultivationData data) {
        CompoundTag result = new CompoundTag();
        CompoundTag inventory = new CompoundTag();
        // Every inventory index, empty ones included, is saved under its own key, so equality also
        // detects a stack moved to another slot, which loadoutItemCounts cannot.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            inventory.m_128365_("slot" + slot,
                    player.m_150109_().m_8020_(slot).m_41739_(new CompoundTag()));
        }
        result.m_128365_("inventory", inventory);
        // The carried stack and the whole cultivation NBT complete the snapshot, so flight state
        // and equipment are compared too.
        result.m_128365_("carried",
                player.f_36095_.m_142621_().m_41739_(new CompoundTag()));
        result.m_128365_("cultivation", data.serializeNBT());
        return result;
    }

    /**
     * Item counts per item+NBT key across the inventory, the cursor, the equipment slots and the
     * airborne sword.
     */
    private static Map<CompoundTag, Integer> loadoutItemCounts(ServerPlayer player,
                                                               CultivationData data) {
        // Counts ignore position: moving a stack between slots leaves the map unchanged, while
        // losing, adding or retagging an item changes it.
        Map<CompoundTag, Integer> counts = new HashMap<>();
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            addStackCount(counts, player.m_150109_().m_8020_(slot));
        }
        addStackCount(counts, player.f_36095_.m_142621_());
        for (int slot = 0; slot < CultivationData.equipmentSlotCount(); slot++) {
            addStackCount(counts, data.getEquipmentSlot(slot));
        }
        addStackCount(counts, data.getSwordFlightStack());
        return counts;
    }

    private static void addStackCount(Map<CompoundTag, Integer> counts, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        // The key is a count-1 copy saved to NBT, so stacks differing only in count share a key
        // and add up; for example 37 and 40 of one marked item give 77.
        ItemStack unit = stack.m_41777_();
        int count = unit.m_41613_();
        unit.m_41764_(1);
        counts.merge(unit.m_41739_(new CompoundTag()), count, Integer::sum);
    }

    private static void assertLoadoutConserved(GameTestHelper helper, ServerPlayer player,
                                               CultivationData data,
                                               Map<CompoundTag, Integer> expected,
                                               String message) {
        // Equal maps require the same item-and-tag keys with the same totals; a missing or extra
        // key fails.
        helper.m_246336_(expected.equals(loadoutItemCounts(player, data)), message);
    }

    /**
     * Scans every inventory slot for a stack equal in count, item and tags, and stops at the first
     * match.
     */
    private static boolean inventoryContainsExact(ServerPlayer player, ItemStack expected) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (sameStack(player.m_150109_().m_8020_(slot), expected)) {
                return true;
            }
        }
        return false;
    }

    private static ServerPlayer player(GameTestHelper helper, ServerLevel level, String name) {
        // The id is derived from the name, so the same name always gives the same profile id and
        // so the same fake player.
        UUID id = UUID.nameUUIDFromBytes(
                ("equip:player:" + name).getBytes(StandardCharsets.UTF_8));
        // The profile name is EQ plus the absolute name hash, capped at 16 characters.
        String raw = "EQ" + Math.abs(name.hashCode());
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(id, raw.substring(0, Math.min(16, raw.length()))));
        // Fake players are reused between tests: start from an empty inventory, cursor and loadout.
        player.m_150109_().m_6211_();
        player.f_36096_.m_142503_(ItemStack.f_41583_);
        PlayerItemReturn.clearPendingForGameTest(player);
        // ifPresent rather than orElseThrow: when the capability is absent the reset is skipped
        // instead of failing here.
        CultivationCapability.get(player).ifPresent(data -> {
            data.clearSwordFlight();
            for (int i = 0; i < CultivationData.equipmentSlotCount(); i++) {
                data.setEquipmentSlot(i, ItemStack.f_41583_);
            }
        });
        // Places the player at the centre of relative block (8, 3, 8) in the test structure; every
        // player from this method starts on that same spot.
        BlockPos pos = helper.m_177449_(new BlockPos(8, 3, 8));
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        return player;
    }

    private static void cleanup(ServerLevel level, ServerPlayer player) {
        // Same reset as player(), done in a different order;
        // GameTestEntityIsolationHooks.quarantineFakePlayer is called last, after the data and
        // inventory are empty.
        CultivationCapability.get(player).ifPresent(data -> {
            data.clearSwordFlight();
            for (int i = 0; i < CultivationData.equipmentSlotCount(); i++) {
                data.setEquipmentSlot(i, ItemStack.f_41583_);
            }
        });
        player.m_150109_().m_6211_();
        player.f_36096_.m_142503_(ItemStack.f_41583_);
        PlayerItemReturn.clearPendingForGameTest(player);
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
    }

    /** Disjoint core position per salt. */
    private static BlockPos isolatedCore(GameTestHelper helper, ServerLevel level, int salt) {
        // Offset 24576 + salt * 512 on both x and z from relative block (8, 3, 8): salt 1 gives
        // 25088 and salt 2 gives 25600, so consecutive salts sit 512 blocks apart on each axis and
        // distinct salts never share a position.
        return helper.m_177449_(new BlockPos(8, 3, 8)).m_7918_(
                24576 + salt * 512, 0, 24576 + salt * 512);
    }

    /**
     * Always salt 1 and the same core name, so every token built here for one player carries the
     * same NBT.
     */
    private static ItemStack linkedToken(GameTestHelper helper, ServerLevel level, ServerPlayer player) {
        return SectTokenItem.createLinked(level, isolatedCore(helper, level, 1),
                "Predicate Core", player.m_36316_().getName(), false, 1);
    }

    /**
     * Sums the counts of the item over every slot of the inventory container, not only the main
     * 36.
     */
    private static int countInventory(ServerPlayer player, Item item) {
        int total = 0;
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_150930_(item)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * Stands in for another mod's backpack: attaches an ITEM_HANDLER capability holding one
     * stack to every stack of the marker item.
     */
    private static final class CapabilityBackpackFixture {
        /**
         * Capability key under this mod's namespace; both fixture instances attach under it.
         */
        private static final ResourceLocation ID =
                new ResourceLocation("teldavo_cultivation", "gametest_capability_backpack");
        private final Item marker;
        /**
         * Stack copied into each new handler; an empty payload leaves the handler's single slot
         * empty.
         */
        private final ItemStack payload;

        private CapabilityBackpackFixture(Item marker, ItemStack payload) {
            this.marker = marker;
            this.payload = payload;
        }

        /**
         * Runs for every ItemStack whose capabilities are being attached while this fixture is
         * registered on the event bus.
         */
        @SubscribeEvent
        public void onAttachItemStackCapabilities(AttachCapabilitiesEvent<ItemStack> event) {
            // Only stacks of the marker item get the handler; every other stack passes through
            // untouched.
            if (event.getObject().m_41720_() != marker) {
                return;
            }
            // A new one-slot handler per stack, holding its own copy of the payload, so stacks do
            // not share contents.
            ItemStackHandler handler = new ItemStackHandler(1);
            if (!payload.m_41619_()) {
                handler.setStackInSlot(0, payload.m_41777_());
            }
            event.addCapability(ID, new SingleHandlerProvider(handler));
        }
    }

    /**
     * Exposes its one handler for ITEM_HANDLER on any side and nothing for any other capability;
     * orEmpty makes that choice.
     */
    private record SingleHandlerProvider(IItemHandler handler) implements ICapabilityProvider {
        @NotNull
        @Override
        public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability,
                                                 @Nullable Direction side) {
            return ForgeCapabilities.ITEM_HANDLER.orEmpty(capability, LazyOptional.of(() -> handler));
        }
    }

}
