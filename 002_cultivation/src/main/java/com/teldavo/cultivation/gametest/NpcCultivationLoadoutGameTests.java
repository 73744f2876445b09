/*
 * Game tests that run the wandering-cultivator NPC through its real handlers to show that formal
 * cultivation equipment and ordinary container stock are kept as separate ownership domains. Each
 * test builds fixtures with the private helpers. Admitted entities are added to the level, while
 * detached ones are only constructed and positioned. Every stack gets its own string under
 * MARKER_KEY, so it can be followed through equipment slots, container, trade offers, NBT, corpses
 * and death receipts. Counts and markers are then checked after each step. The cases cover combat
 * and trade effects, save migration and malformed-save recovery, death transfer into corpses,
 * replay from the receipt journal, and Bone Remains rollback. Each test tears down its entities,
 * queue state and journal rows in a finally block, so nothing carries into the next test of the
 * shared batch.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.BoneRemainsBlockEntity;
import com.teldavo.cultivation.cultivation.equipment.AccessoryEffect;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSourceView;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.CultivatorTrades;
import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DifuDeathTransferQueue;
import com.teldavo.cultivation.event.EquipmentEffectHandler;
import com.teldavo.cultivation.event.SoulReaperOrderHandler;
import com.teldavo.cultivation.network.SyncCultivatorInventoryPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Production-adapter proof that NPC formal equipment and ordinary trade stock have separate authorities.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcCultivationLoadoutGameTests {
    /**
     * Structure template and batch shared by every test in the class, so all of them run against
     * the same empty layout as one group.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "npcCultivationLoadoutBatch";
    /**
     * Must match the NBT key the entity writes for its formal loadout. The migration test removes
     * it to fake a legacy save, and the malformed-save tests write hand-built rows under it.
     */
    private static final String LOADOUT_KEY = "NpcCultivationLoadout";
    /**
     * Removed together with LOADOUT_KEY in the migration test. Set to 1 next to the injected rows
     * in the malformed-save tests.
     */
    private static final String LOADOUT_VERSION_KEY = "NpcCultivationLoadoutVersion";
    /**
     * Read back from saved images to see which items are still waiting in pending recovery. An
     * absent key and an empty list both count as cleared.
     */
    private static final String RECOVERY_KEY = "NpcCultivationLoadoutRecovery";
    /**
     * Custom tag entry written by marked() and read by marker(). Distinct values make stacks of
     * the same item distinguishable, and let the checks count exact items in each place.
     */
    private static final String MARKER_KEY = "npcCultivationLoadoutTest";

    private NpcCultivationLoadoutGameTests() {
    }

    /**
     * Trade stock holding the same item types as the formal slots must have no combat or casting
     * effect. Once installed, the formal copies supply the passive guard and the active cast.
     * Installing a formal weapon then produces exactly one trade offer, whether or not an
     * identical copy also sits in the container.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 100, m_177047_ = 2L)
    public static void formalSourcesTriggerWhileTradeStockRemainsInertAndIsolated(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = admittedNpc(helper, level, new BlockPos(4, 3, 4));
        npc.setRealmForGameTest(Realm.QI_REFINING);
        Zombie target = admittedZombie(helper, level, new BlockPos(7, 3, 4));
        try {
            // Equal trade rows may exist before installation; neither side gains authority by tag identity.
            ItemStack tradeAccessory = marked(ModItems.BLACK_TORTOISE_HEART_MIRROR.get(), "trade-accessory");
            ItemStack tradeActive = marked(ModItems.MOUNTAIN_SUPPRESSING_SEAL.get(), "trade-active");
            npc.m_35311_().m_6836_(0, tradeAccessory.m_41777_());
            npc.m_35311_().m_6836_(1, tradeActive.m_41777_());
            npc.m_35311_().m_6596_();

            // With the mirror only in trade stock, a 20-point hit must leave the handler still at
            // 20, and findAccessory must return an empty stack.
            LivingHurtEvent tradeOnlyHit = new LivingHurtEvent(
                    npc, level.m_269111_().m_269333_(target), 20.0F);
            EquipmentEffectHandler.onLivingHurt(tradeOnlyHit);
            helper.m_246336_(close(tradeOnlyHit.getAmount(), 20.0F)
                            && EquipmentSourceView.findAccessory(
                            npc, AccessoryEffect.BLACK_TORTOISE_GUARD).m_41619_(),
                    "A trade-only accessory must neither resolve nor alter combat damage");
            helper.m_246336_(!NpcSpellCaster.hasCarriedActiveTreasure(npc)
                            && !NpcSpellCaster.castBestCarriedTreasure(npc, target).attempted(),
                    "A trade-only active treasure must not enter NPC combat admission or casting");

            ItemStack formalAccessory = marked(
                    ModItems.BLACK_TORTOISE_HEART_MIRROR.get(), "formal-accessory");
            ItemStack formalActive = marked(
                    ModItems.MOUNTAIN_SUPPRESSING_SEAL.get(), "formal-active");
            // Slot 4 is the first accessory slot and slot 0 the first treasure slot. This matches
            // equipEightMarked, which fills 0..3 with treasures and 4..7 with accessories. Both
            // calls run because the && only short-circuits when the first call fails.
            helper.m_246336_(npc.trySetCultivationEquipmentSlot(4, formalAccessory)
                            && npc.trySetCultivationEquipmentSlot(0, formalActive),
                    "Both formal NPC equipment fixtures must pass slot validation");

            LivingHurtEvent formalHit = new LivingHurtEvent(
                    npc, level.m_269111_().m_269333_(target), 20.0F);
            // The same 20-point hit now comes out at 15. The 5-point drop can only come from the
            // formal mirror, and findAccessory must return the stack marked "formal-accessory",
            // not the trade copy.
            EquipmentEffectHandler.onLivingHurt(formalHit);
            helper.m_246336_(close(formalHit.getAmount(), 15.0F)
                            && marker(EquipmentSourceView.findAccessory(
                            npc, AccessoryEffect.BLACK_TORTOISE_GUARD)).equals("formal-accessory"),
                    "The formal accessory must become the sole passive authority");

            // Combat qi and the attack target are set before casting, and canUseCombatTarget is
            // checked first, so a failed cast points at the treasure path and not at target or
            // resource setup.
            npc.setCombatQiForGameTest(1000L, 1000L);
            npc.m_6710_(target);
            helper.m_246336_(npc.canUseCombatTarget(target),
                    "The active-treasure fixture must be a legal sensed combat target");
            NpcSpellCaster.TreasureCastOutcome cast = NpcSpellCaster.castBestCarriedTreasure(npc, target);
            helper.m_246336_(cast.attempted() && cast.success() && NpcSpellCaster.hasCarriedActiveTreasure(npc),
                    "A formal active treasure must cast through the production NPC adapter");

            // Passive reduction and active casting ran against formal copies. The container rows
            // must still equal the untouched originals in both count and item.
            helper.m_246336_(sameStack(npc.m_35311_().m_8020_(0), tradeAccessory)
                            && sameStack(npc.m_35311_().m_8020_(1), tradeActive),
                    "Passive and active use must not mutate identical trade stock");

            // The formal source becomes finite-offer authority; the trade source may remain without duplication.
            ItemStack formalWeapon = marked(
                    ModItems.THUNDERSTRUCK_PEACH_SWORD.get(), "formal-finite-trade");
            // Overwrites formal slot 0, which held the seal, with the sword. The offer check then
            // sees the sword, and the sword must not show up in the container tag from
            // SyncCultivatorInventoryPacket.toTag.
            helper.m_246336_(npc.trySetCultivationEquipmentSlot(0, formalWeapon),
                    "A formal treasure weapon must equip for finite-trade coverage");
            helper.m_246336_(offersContainMarker(CultivatorTrades.generateOffers(npc), "formal-finite-trade")
                            && !serializedInventoryContainsMarker(
                            SyncCultivatorInventoryPacket.toTag(npc.m_35311_()), "formal-finite-trade"),
                    "Formal equipment must be offered without leaking into the inventory snapshot");
            // Puts an identical sword copy into container slot 2. Offers must still contain one
            // row with its marker, the sync tag now includes it, and formal slot 0 still holds the
            // formal copy.
            npc.m_35311_().m_6836_(2, formalWeapon.m_41777_());
            npc.m_35311_().m_6596_();
            MerchantOffers deduplicated = CultivatorTrades.generateOffers(npc);
            helper.m_246336_(countOffersWithMarker(deduplicated, "formal-finite-trade") == 1
                            && serializedInventoryContainsMarker(
                            SyncCultivatorInventoryPacket.toTag(npc.m_35311_()), "formal-finite-trade")
                            && marker(npc.getCultivationTreasureSlot(0)).equals(
                            "formal-finite-trade"),
                    "An identical inventory copy must sync but not create a duplicate offer row");
            helper.m_177412_();
        } finally {
            // Cleanup runs even when a check throws, so the NPC and zombie never outlive the test.
            npc.m_146870_();
            target.m_146870_();
        }
    }

    /**
     * Saves a legacy NPC that has five treasures and five accessories in its container. The load
     * must move the first four of each kind into formal slots in order and leave the fifth of each
     * as trade stock. A separate save that only has trade stock must still write an empty loadout
     * list, and reloading it must not migrate anything.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 100, m_177047_ = 2L)
    public static void legacyMigrationIsFirstFourStableAndEmptyKeyPreventsRemigration(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity legacy = detachedNpc(helper, level, helper.m_177449_(new BlockPos(4, 3, 4)));
        WanderingCultivatorEntity migrated = null;
        WanderingCultivatorEntity emptyKeySource = null;
        WanderingCultivatorEntity emptyKeyRestored = null;
        try {
            // Fills container slots 0..4 with seals "treasure-0".."treasure-4" and slots 5..9 with
            // pendants "accessory-0".."accessory-4", which is 10 items in total.
            for (int index = 0; index < 5; index++) {
                legacy.m_35311_().m_6836_(index, marked(
                        ModItems.MOUNTAIN_SUPPRESSING_SEAL.get(), "treasure-" + index));
                legacy.m_35311_().m_6836_(
                        5 + index,
                        marked(ModItems.CLEAR_HEART_PENDANT.get(), "accessory-" + index));
            }
            CompoundTag legacyTag = legacy.m_20240_(new CompoundTag());
            // Removing both loadout keys from the fresh save makes the following load treat the
            // tag as pre-loadout data and run migration.
            legacyTag.m_128473_(LOADOUT_KEY);
            legacyTag.m_128473_(LOADOUT_VERSION_KEY);
            migrated = detachedNpc(helper, level, helper.m_177449_(new BlockPos(5, 3, 4)));
            migrated.m_20258_(legacyTag);

            // Example: the seal in container slot 2 ("treasure-2") must end up in treasure slot 2,
            // and the pendant in container slot 7 ("accessory-2") in accessory slot 2.
            for (int index = 0; index < 4; index++) {
                helper.m_246336_(marker(migrated.getCultivationTreasureSlot(index)).equals("treasure-" + index)
                                && marker(migrated.getCultivationAccessorySlot(index))
                                .equals("accessory-" + index),
                        "Legacy migration must preserve stable first-four order at index " + index);
            }
            // The fifth rows stay where they were, at container slots 4 and 9. Container count
            // plus formal snapshot count must come to exactly 10, so no item is lost or
            // duplicated.
            helper.m_246336_(marker(migrated.m_35311_().m_8020_(4)).equals("treasure-4")
                            && marker(migrated.m_35311_().m_8020_(9)).equals("accessory-4")
                            && countStacks(migrated.m_35311_())
                            + countStacks(migrated.cultivationEquipmentSnapshot()) == 10,
                    "Fifth legacy rows must remain trade stock with exact total conservation");

            // Simultaneously prove the real trade handle and the empty loadout authority key.
            emptyKeySource = detachedNpc(helper, level, helper.m_177449_(new BlockPos(6, 3, 4)));
            ItemStack tradeOnly = marked(ModItems.MOUNTAIN_SUPPRESSING_SEAL.get(), "empty-key-trade-only");
            emptyKeySource.m_35311_().m_6836_(0, tradeOnly.m_41777_());
            CompoundTag emptyKeyTag = emptyKeySource.m_20240_(new CompoundTag());
            // 9 is the list tag type, 10 the compound tag type.
            helper.m_246336_(emptyKeyTag.m_128425_(LOADOUT_KEY, 9)
                            && emptyKeyTag.m_128437_(LOADOUT_KEY, 10).isEmpty(),
                    "A current empty loadout must still serialize the migration-authority key");
            emptyKeyRestored = detachedNpc(helper, level, helper.m_177449_(new BlockPos(7, 3, 4)));
            emptyKeyRestored.m_20258_(emptyKeyTag);
            // If migration had run, the seal would have left container slot 0 for treasure slot 0.
            // An empty snapshot and an unchanged slot 0 show that the empty list alone blocked it.
            helper.m_246336_(emptyKeyRestored.cultivationEquipmentSnapshot().isEmpty()
                            && sameStack(emptyKeyRestored.m_35311_().m_8020_(0), tradeOnly),
                    "Key existence, even with an empty list, must prevent a second migration");
            helper.m_177412_();
        } finally {
            legacy.m_146870_();
            if (migrated != null) {
                migrated.m_146870_();
            }
            if (emptyKeySource != null) {
                emptyKeySource.m_146870_();
            }
            if (emptyKeyRestored != null) {
                emptyKeyRestored.m_146870_();
            }
        }
    }

    /**
     * Injects four conflicting loadout rows into a save. Decoding the detached entity must keep
     * the first valid treasure and the first valid accessory, put every other item into recovery,
     * and spawn no item entities. Adding the entity to the level must then place all nine items
     * deterministically between formal slots and container, with no loose drops, and clear the
     * recovery rows.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 100, m_177047_ = 2L)
    public static void malformedRowsRecoverAfterAdmissionWithoutIoEntitySpawns(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos fixturePos = helper.m_177449_(new BlockPos(5, 3, 5));
        WanderingCultivatorEntity seed = detachedNpc(helper, level, fixturePos);
        WanderingCultivatorEntity restored = null;
        try {
            // The seed only provides a complete base tag to edit. It is never added to the level.
            CompoundTag malformed = seed.m_20240_(new CompoundTag());
            ListTag rows = new ListTag();
            // The rows hold 3 + 2 + 2 + 2 = 9 items. "duplicate" reuses slot 0, "wrong-column" is
            // a pendant in treasure slot 1, and "first-accessory" fills accessory slot 0 with a
            // count of 2.
            rows.add(loadoutRow(0, countedMarked(
                    ModItems.MOUNTAIN_SUPPRESSING_SEAL.get(), 3, "first-valid")));
            rows.add(loadoutRow(0, countedMarked(
                    ModItems.MOUNTAIN_SUPPRESSING_SEAL.get(), 2, "duplicate")));
            rows.add(loadoutRow(1, countedMarked(
                    ModItems.CLEAR_HEART_PENDANT.get(), 2, "wrong-column")));
            rows.add(loadoutRow(4, countedMarked(
                    ModItems.CLEAR_HEART_PENDANT.get(), 2, "first-accessory")));
            malformed.m_128365_(LOADOUT_KEY, rows);
            malformed.m_128405_(LOADOUT_VERSION_KEY, 1);

            // Item entities within 8 blocks are counted before decode, and the same count is
            // compared after decode and again after admission.
            AABB observation = new AABB(fixturePos).m_82400_(8.0D);
            int itemEntitiesBefore = level.m_45976_(ItemEntity.class, observation).size();
            restored = detachedNpc(helper, level, fixturePos);
            restored.m_20258_(malformed);
            helper.m_246336_(level.m_45976_(ItemEntity.class, observation).size() == itemEntitiesBefore,
                    "NBT decode must never spawn recovery ItemEntities from an IO-stage entity");

            // Before admission, recovery must hold 7: 2 spare "first-valid" + 2 "duplicate" + 2
            // "wrong-column" + 1 spare "first-accessory". Formal slots keep one of each winner,
            // which makes 9 in total. Every recovery stack must be non-empty and within its own
            // stack limit.
            CompoundTag beforeAdmission = restored.m_20240_(new CompoundTag());
            helper.m_246336_(countSerializedStacks(beforeAdmission.m_128437_(RECOVERY_KEY, 10)) == 7
                            && serializedStacksAreLegal(
                            beforeAdmission.m_128437_(RECOVERY_KEY, 10))
                            && marker(restored.getCultivationTreasureSlot(0)).equals("first-valid")
                            && marker(restored.getCultivationAccessorySlot(0)).equals("first-accessory"),
                    "First valid rows must win while duplicate, wrong-column and excess counts remain recovery-owned");

            // Set before adding to the level, in the same order admittedNpc uses.
            restored.makeEphemeralForGameTest();
            helper.m_246336_(level.m_7967_(restored),
                    "The malformed-save fixture must enter the level for admitted recovery");
            // After admission the 5 formal items are the "first-valid" treasure plus the four
            // accessory slots (first-accessory, wrong-column, wrong-column, first-accessory). The
            // remaining 4 seals, 2 spare "first-valid" and 2 "duplicate", are in the container, so
            // 5 + 4 = 9.
            helper.m_246336_(countStacks(restored.m_35311_()) == 4
                            && countStacks(restored.cultivationEquipmentSnapshot()) == 5
                            && countOwnedMarker(restored, "first-valid") == 3
                            && countOwnedMarker(restored, "duplicate") == 2
                            && countOwnedMarker(restored, "wrong-column") == 2
                            && countOwnedMarker(restored, "first-accessory") == 2
                            && marker(restored.getCultivationTreasureSlot(0)).equals("first-valid")
                            && marker(restored.getCultivationAccessorySlot(0)).equals("first-accessory")
                            && marker(restored.getCultivationAccessorySlot(1)).equals("wrong-column")
                            && marker(restored.getCultivationAccessorySlot(2)).equals("wrong-column")
                            && marker(restored.getCultivationAccessorySlot(3)).equals("first-accessory")
                            && level.m_45976_(ItemEntity.class, observation).size() == itemEntitiesBefore,
                    "Admission must conserve and deterministically place all nine owned items without loose entities");
            CompoundTag afterAdmission = restored.m_20240_(new CompoundTag());
            helper.m_246336_(!afterAdmission.m_128441_(RECOVERY_KEY)
                            || afterAdmission.m_128437_(RECOVERY_KEY, 10).isEmpty(),
                    "Successful admitted recovery must clear its durable pending rows");
            helper.m_177412_();
        } finally {
            seed.m_146870_();
            if (restored != null) {
                restored.m_146870_();
            }
        }
    }

    /**
     * A single loadout row with a seal count of 40 must decode into one formal item plus 39 items
     * in recovery stacks that respect the stack limit. On admission those 39 are split between the
     * container and real world drops, with nothing left pending.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 120, m_177047_ = 2L)
    public static void oversizedMalformedCountSplitsAcrossInventoryAndAdmittedDrops(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos fixturePos = helper.m_177449_(new BlockPos(5, 3, 5));
        WanderingCultivatorEntity seed = detachedNpc(helper, level, fixturePos);
        WanderingCultivatorEntity restored = null;
        try {
            CompoundTag malformed = seed.m_20240_(new CompoundTag());
            ListTag rows = new ListTag();
            rows.add(loadoutRow(0, countedMarked(
                    ModItems.MOUNTAIN_SUPPRESSING_SEAL.get(), 40, "oversized")));
            malformed.m_128365_(LOADOUT_KEY, rows);
            malformed.m_128405_(LOADOUT_VERSION_KEY, 1);

            restored = detachedNpc(helper, level, fixturePos);
            restored.m_20258_(malformed);
            CompoundTag detachedImage = restored.m_20240_(new CompoundTag());
            ListTag pending = detachedImage.m_128437_(RECOVERY_KEY, 10);
            helper.m_246336_(countSerializedStacks(pending) == 39 && serializedStacksAreLegal(pending),
                    "An oversized Count must become legal recovery stacks without losing excess");

            restored.makeEphemeralForGameTest();
            helper.m_246336_(level.m_7967_(restored),
                    "The oversized-count fixture must enter admitted recovery");
            // Only drops marked "oversized" within 4 blocks are counted, so unrelated items in the
            // area do not change worldCount.
            List<ItemEntity> drops = level.m_6443_(ItemEntity.class, new AABB(fixturePos).m_82400_(4.0D),
                    item -> marker(item.m_32055_()).equals("oversized"));
            int worldCount = drops.stream().mapToInt(item -> item.m_32055_().m_41613_()).sum();
            // Worked split: 1 in formal slot 0, 27 in the container and 12 in world drops, for 1 +
            // 27 + 12 = 40. Each drop must be in the world, resolvable by its UUID and within its
            // stack limit.
            helper.m_246336_(countStacks(restored.m_35311_()) == 27 && worldCount == 12
                            && drops.stream().allMatch(item -> item.isAddedToWorld()
                            && level.m_8791_(item.m_20148_()) == item
                            && item.m_32055_().m_41613_() <= item.m_32055_().m_41741_())
                            && countStacks(restored.cultivationEquipmentSnapshot()) == 1,
                    "All forty items must remain in one formal slot, inventory, or admitted drops");
            CompoundTag admittedImage = restored.m_20240_(new CompoundTag());
            helper.m_246336_(!admittedImage.m_128441_(RECOVERY_KEY)
                            || admittedImage.m_128437_(RECOVERY_KEY, 10).isEmpty(),
                    "Only admitted inventory/world destinations may retire recovery ownership");
            helper.m_177412_();
        } finally {
            seed.m_146870_();
            if (restored != null) {
                restored.m_146870_();
            }
            // Drops were spawned into the level, so they are found again by marker and removed
            // along with the entities.
            level.m_6443_(ItemEntity.class, new AABB(fixturePos).m_82400_(4.0D),
                    item -> marker(item.m_32055_()).equals("oversized")).forEach(Entity::m_146870_);
        }
    }

    /**
     * A death-loot move into a corpse that cannot take it must return false and leave the source,
     * the destination and the transferred latch as they were. A move into a roomy corpse must then
     * commit everything and empty the source. A stale NPC with the same UUID and identical
     * contents must be retired against the existing commit without adding loot.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 120, m_177047_ = 2L)
    public static void corpseCapacityRejectsWithoutLatchAndCommittedSnapshotIsIdempotent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = admittedNpc(helper, level, new BlockPos(4, 3, 5));
        CorpseEntity full = admittedCorpse(helper, level, npc, new BlockPos(5, 3, 5));
        CorpseEntity roomy = admittedCorpse(helper, level, npc, new BlockPos(6, 3, 5));
        WanderingCultivatorEntity stale = null;
        try {
            ItemStack formal = marked(ModItems.MOUNTAIN_SUPPRESSING_SEAL.get(), "atomic-formal");
            ItemStack trade = countedMarked(ModItems.HERB.get(), 3, "atomic-trade");
            helper.m_246336_(npc.trySetCultivationEquipmentSlot(0, formal),
                    "The atomic corpse fixture must accept its formal treasure");
            npc.m_35311_().m_6836_(0, trade.m_41777_());
            npc.m_35311_().m_6596_();
            // Fills 54 slots with 64-count stacks, and each insert must succeed, so the NPC's 1
            // formal + 3 trade items have no room left.
            for (int slot = 0; slot < 54; slot++) {
                helper.m_246336_(full.moveItemIntoLoot(new ItemStack(Items.f_41905_, 64)),
                        "The capacity fixture must fill corpse slot " + slot);
            }
            int fullCount = full.lootItemCount();
            // Every part of the failure is checked together: the move returns false, the latch
            // stays unset, formal slot 0 and container slot 0 are unchanged, and the corpse's item
            // count is the same as before.
            helper.m_246336_(!npc.moveDeathLootToCorpse(full) && !npc.hasTransferredDeathLootToCorpse()
                            && marker(npc.getCultivationTreasureSlot(0)).equals("atomic-formal")
                            && sameStack(npc.m_35311_().m_8020_(0), trade)
                            && full.lootItemCount() == fullCount,
                    "Capacity rejection must mutate neither source, destination nor latch");
            helper.m_246336_(npc.moveDeathLootToCorpse(roomy) && npc.hasTransferredDeathLootToCorpse()
                            && npc.cultivationEquipmentSnapshot().isEmpty() && npc.m_35311_().m_7983_(),
                    "A roomy corpse must commit the complete source before clearing it");
            int committedCount = roomy.lootItemCount();
            // The stale fixture is given the first NPC's UUID and rebuilt with the same formal
            // seal and 3 herbs, standing in for an older save of that NPC.
            stale = detachedNpc(helper, level, helper.m_177449_(new BlockPos(7, 3, 5)));
            stale.m_20084_(npc.m_20148_());
            helper.m_246336_(stale.trySetCultivationEquipmentSlot(0, formal.m_41777_()),
                    "The stale-save fixture must recreate the same formal snapshot");
            stale.m_35311_().m_6836_(0, trade.m_41777_());
            stale.m_35311_().m_6596_();
            // The move reports success and sets the latch for the stale copy, and empties its
            // formal slots and container. The corpse count stays at committedCount, so the earlier
            // commit is matched instead of appended again.
            helper.m_246336_(stale.moveDeathLootToCorpse(roomy)
                            && stale.hasTransferredDeathLootToCorpse()
                            && stale.cultivationEquipmentSnapshot().isEmpty() && stale.m_35311_().m_7983_()
                            && roomy.lootItemCount() == committedCount,
                    "A durable matching commit must retire a stale source without duplicating loot");
            helper.m_177412_();
        } finally {
            npc.m_146870_();
            if (stale != null) {
                stale.m_146870_();
            }
            full.m_146870_();
            roomy.m_146870_();
        }
    }

    /**
     * A corpse that cannot join the level must not take anything from the NPC. The cancelled death
     * leaves the NPC alive and not in soul state, with all its items. After the rejecting listener
     * is removed, a second death commits everything into one corpse and converts the NPC.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 120, m_177047_ = 2L)
    public static void rejectedCorpseAdmissionKeepsLivingBodyAndAllOwnership(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = admittedNpc(helper, level, new BlockPos(5, 3, 6));
        // Listener that cancels any join event for a corpse owned by this NPC and counts each
        // cancellation.
        RejectNpcCorpseAdmission reject = new RejectNpcCorpseAdmission(npc.m_20148_());
        boolean rejectRegistered = false;
        // The transfer queue is cleared before and after the test, so entries left by other tests
        // cannot affect this death.
        DifuDeathTransferQueue.clearForTest();
        try {
            equipEightMarked(npc, "rejected");
            npc.m_35311_().m_6836_(0, countedMarked(ModItems.HERB.get(), 3, "rejected-trade"));
            npc.m_35311_().m_6596_();
            // The snapshot count checked below is 10: eight formal items from equipEightMarked
            // plus this 2-item recovery stack. The container separately holds the 3 trade herbs.
            npc.addCultivationLoadoutRecoveryForGameTest(
                    countedMarked(ModItems.HERB.get(), 2, "rejected-recovery"));
            MinecraftForge.EVENT_BUS.register(reject);
            rejectRegistered = true;

            LivingDeathEvent rejectedDeath = new LivingDeathEvent(
                    npc, level.m_269111_().m_269264_());
            SoulReaperOrderHandler.onLivingDeath(rejectedDeath);
            // Exactly one rejection shows that a corpse was tried once and refused. After that the
            // NPC must still be alive with 3 + 10 items and no corpse in the level.
            helper.m_246336_(rejectedDeath.isCanceled()
                            && reject.rejections == 1
                            && !npc.isNpcSoulState() && !npc.hasTransferredDeathLootToCorpse()
                            && npc.m_6084_() && countStacks(npc.m_35311_()) == 3
                            && countStacks(npc.cultivationEquipmentSnapshot()) == 10
                            && corpsesFor(level, npc.m_20148_()).isEmpty(),
                    "A detached corpse body must not consume ownership or convert the NPC to soul");

            // Unregistered before the retry, so the next join goes through. The flag is cleared so
            // the finally block does not unregister it a second time.
            MinecraftForge.EVENT_BUS.unregister(reject);
            rejectRegistered = false;
            LivingDeathEvent retry = new LivingDeathEvent(
                    npc, level.m_269111_().m_269264_());
            SoulReaperOrderHandler.onLivingDeath(retry);
            helper.m_246336_(retry.isCanceled() && npc.isNpcSoulState()
                            && npc.hasTransferredDeathLootToCorpse() && npc.m_35311_().m_7983_()
                            && npc.cultivationEquipmentSnapshot().isEmpty()
                            && corpsesFor(level, npc.m_20148_()).size() == 1,
                    "A later admitted corpse must commit fully before soul conversion");
            helper.m_177412_();
        } finally {
            if (rejectRegistered) {
                MinecraftForge.EVENT_BUS.unregister(reject);
            }
            DifuDeathTransferQueue.clearForTest();
            npc.m_146870_();
            corpsesFor(level, npc.m_20148_()).forEach(Entity::m_146870_);
        }
    }

    /**
     * A normal death must move all 13 owned items into one corpse under an APPLIED receipt that
     * records them exactly once. The corpse must hand out the expected delivery, and a second
     * death event must add nothing. A void death must clear both ownership domains and leave no
     * corpse and no pending receipt.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 120, m_177047_ = 2L)
    public static void normalCorpseAndVoidDeathPathsConserveOrExplicitlyClearOwnership(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity normal = admittedNpc(helper, level, new BlockPos(4, 3, 7));
        WanderingCultivatorEntity voided = admittedNpc(helper, level, new BlockPos(8, 3, 7));
        DifuDeathTransferQueue.clearForTest();
        try {
            equipEightMarked(normal, "normal");
            ItemStack tradeStack = countedMarked(
                    ModItems.HERB.get(), 3, "normal-trade");
            normal.m_35311_().m_6836_(0, tradeStack.m_41777_());
            normal.m_35311_().m_6596_();
            normal.addCultivationLoadoutRecoveryForGameTest(
                    countedMarked(ModItems.HERB.get(), 2, "normal-recovery"));
            UUID normalId = normal.m_20148_();
            // Both snapshots are taken before death, because afterwards the NPC reports empty
            // ownership. Ownership is 8 formal + 3 trade + 2 recovery = 13.
            List<ItemStack> expectedOwnership = normal.currentDeathOwnershipSnapshot();
            List<ItemStack> expectedDelivery = normal.currentDeathLootSnapshot();
            helper.m_246336_(countStacks(expectedOwnership) == 13,
                    "The normal-death fixture must begin with exactly thirteen owned items");
            LivingDeathEvent normalDeath = new LivingDeathEvent(
                    normal, level.m_269111_().m_269264_());
            SoulReaperOrderHandler.onLivingDeath(normalDeath);
            // Without a corpse, the receipt lookup is skipped and receipt stays null, so the
            // checks fail on their messages instead of throwing.
            CorpseEntity corpse = corpseFor(level, normalId);
            NpcDeathReceiptSavedData.Receipt receipt = corpse == null ? null :
                    NpcDeathReceiptSavedData.get(level.m_7654_())
                            .find(corpse.getNpcDeathReceiptId());
            helper.m_246336_(normalDeath.isCanceled() && normal.isNpcSoulState()
                            && normal.hasTransferredDeathLootToCorpse()
                            && normal.m_35311_().m_7983_()
                            && normal.cultivationEquipmentSnapshot().isEmpty()
                            && normal.currentDeathOwnershipSnapshot().isEmpty()
                            && corpse != null,
                    "Normal NPC death must atomically move trade and formal ownership to one corpse");
            // markedStacks drops unmarked entries from the receipt's remaining loot before the
            // ordered comparison, so only fixture items are compared with expectedDelivery.
            helper.m_246336_(receipt != null
                            && receipt.state() == NpcDeathReceiptSavedData.State.APPLIED
                            && NpcDeathReceiptSavedData.sameOrderedStacks(
                            expectedOwnership, receipt.ownershipSnapshot())
                            && countStacks(receipt.ownershipSnapshot()) == 13
                            && receipt.lootSnapshot().isEmpty()
                            && corpse.matchesReceipt(receipt)
                            && corpse.matchesReceiptRemainder(receipt)
                            && NpcDeathReceiptSavedData.sameOrderedStacks(
                            expectedDelivery, markedStacks(receipt.remainingLoot())),
                    "The terminal receipt must own all thirteen source items exactly once, "
                            + "retire its original payload and match the corpse's frozen remainder");
            // Draws every marked stack out of the corpse. The total must equal the sum of counts
            // in expectedDelivery.
            helper.m_246336_(takeAllMarked(corpse) == countStacks(expectedDelivery),
                    "The corpse must expose exactly the selected formal gear plus five "
                            + "guaranteed trade and pending-recovery items");
            // A repeat death for the same NPC must leave one corpse, and the now-empty corpse must
            // give nothing further.
            SoulReaperOrderHandler.onLivingDeath(new LivingDeathEvent(
                    normal, level.m_269111_().m_269264_()));
            helper.m_246336_(corpsesFor(level, normalId).size() == 1 && takeAllMarked(corpse) == 0,
                    "Repeated death notification must not duplicate corpse-owned equipment");

            equipEightMarked(voided, "void");
            voided.m_35311_().m_6836_(0, countedMarked(ModItems.HERB.get(), 3, "void-trade"));
            voided.m_35311_().m_6596_();
            voided.addCultivationLoadoutRecoveryForGameTest(
                    countedMarked(ModItems.HERB.get(), 2, "void-recovery"));
            UUID voidId = voided.m_20148_();
            // Moves the NPC one unit below the value from level.m_141937_() and kills it with a
            // different damage source from the normal case, which sends the handler down the path
            // that creates no corpse.
            voided.m_6034_(voided.m_20185_(), level.m_141937_() - 1.0D, voided.m_20189_());
            LivingDeathEvent voidDeath = new LivingDeathEvent(
                    voided, level.m_269111_().m_269341_());
            SoulReaperOrderHandler.onLivingDeath(voidDeath);
            helper.m_246336_(voidDeath.isCanceled() && voided.isNpcSoulState()
                            && voided.hasTransferredDeathLootToCorpse() && voided.m_35311_().m_7983_()
                            && voided.cultivationEquipmentSnapshot().isEmpty()
                            && voided.currentDeathOwnershipSnapshot().isEmpty()
                            && voided.getPendingNpcDeathReceiptId() == null
                            && corpsesFor(level, voidId).isEmpty(),
                    "Void death must explicitly clear both ownership domains without a corpse");
            helper.m_177412_();
        } finally {
            DifuDeathTransferQueue.clearForTest();
            normal.m_146870_();
            voided.m_146870_();
            // Corpses are gathered from a 32-block box around the test origin instead of by owner,
            // so any body either death produced is removed.
            for (CorpseEntity corpse : level.m_45976_(CorpseEntity.class,
                    new AABB(helper.m_177449_(new BlockPos(0, 0, 0))).m_82400_(32.0D))) {
                corpse.m_146870_();
            }
        }
    }

    /**
     * A PREPARED receipt whose destination corpse does not exist must be replayed by
     * reconcilePendingDeathReceipt. The corpse is rebuilt under the recorded UUID with exactly the
     * receipt's items, the source is retired, and a second reconcile changes nothing.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 120, m_177047_ = 2L)
    public static void persistedPreparedReceiptRebuildsAbsentCorpseExactlyOnce(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = admittedNpc(helper, level, new BlockPos(4, 3, 8));
        NpcDeathReceiptSavedData journal = NpcDeathReceiptSavedData.get(level.m_7654_());
        NpcDeathReceiptSavedData.Receipt receipt = null;
        CorpseEntity rebuilt = null;
        DifuDeathTransferQueue.clearForTest();
        try {
            ItemStack formal = marked(ModItems.MOUNTAIN_SUPPRESSING_SEAL.get(), "prepared-formal");
            ItemStack stock = countedMarked(ModItems.HERB.get(), 3, "prepared-stock");
            helper.m_246336_(npc.trySetCultivationEquipmentSlot(0, formal),
                    "The PREPARED fixture must accept its formal item");
            npc.m_35311_().m_6836_(0, stock.m_41777_());
            npc.m_35311_().m_6596_();
            List<ItemStack> ownership = npc.currentDeathOwnershipSnapshot();
            UUID destinationId = UUID.randomUUID();
            // The same ownership list is passed for both stack arguments, and the destination UUID
            // is fresh, so no entity can already have that id.
            receipt = journal.prepareCorpse(level.m_7654_(), npc, destinationId,
                    level.m_46472_().m_135782_().toString(), ownership, ownership);

            helper.m_246336_(level.m_8791_(destinationId) == null
                            && SoulReaperOrderHandler.reconcilePendingDeathReceipt(level, npc),
                    "A durable PREPARED row with no destination must replay from the WAL");
            helper.m_246336_(level.m_8791_(destinationId) instanceof CorpseEntity,
                    "Replay must admit the exact destination UUID");
            rebuilt = (CorpseEntity) level.m_8791_(destinationId);
            // Four items are expected: 1 formal seal + 3 herbs. The NPC must show as transferred
            // with empty ownership.
            helper.m_246336_(rebuilt.matchesReceipt(receipt) && rebuilt.lootItemCount() == 4
                            && npc.hasTransferredDeathLootToCorpse()
                            && npc.currentDeathOwnershipSnapshot().isEmpty(),
                    "Replay must reconstruct one exact receipt and retire the exact source");

            // The second reconcile must still return true while the corpse count stays at one and
            // the loot stays at 4.
            helper.m_246336_(SoulReaperOrderHandler.reconcilePendingDeathReceipt(level, npc)
                            && corpsesFor(level, npc.m_20148_()).size() == 1
                            && rebuilt.lootItemCount() == 4,
                    "A second replay must be idempotent and may not append loot");
            helper.m_177412_();
        } finally {
            // The journal row is removed explicitly because it lives in server saved data, not on
            // the entities torn down below.
            if (receipt != null) {
                journal.removeForGameTest(receipt.receiptId());
            }
            DifuDeathTransferQueue.clearForTest();
            npc.m_146870_();
            if (rebuilt != null) {
                rebuilt.m_146870_();
            }
        }
    }

    /**
     * The NPC's existing corpse holds marked loot but has no receipt id, so its contents cannot be
     * matched to any commit. Death must then be cancelled with the NPC kept alive and unconverted,
     * its formal item in place, and no second corpse created.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 120, m_177047_ = 2L)
    public static void markerlessNonemptyCorpseFailsClosedWithoutSecondBody(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = admittedNpc(helper, level, new BlockPos(4, 3, 9));
        CorpseEntity legacy = admittedCorpse(helper, level, npc, new BlockPos(5, 3, 9));
        DifuDeathTransferQueue.clearForTest();
        try {
            ItemStack source = marked(ModItems.MOUNTAIN_SUPPRESSING_SEAL.get(), "legacy-conflict-source");
            // The loot is inserted directly with moveItemIntoLoot, so the corpse gains loot
            // without a receipt id, as the final check confirms.
            helper.m_246336_(npc.trySetCultivationEquipmentSlot(0, source)
                            && legacy.moveItemIntoLoot(
                            marked(ModItems.HERB.get(), "legacy-unknown")),
                    "The legacy conflict fixture must own ambiguous destination loot");

            LivingDeathEvent death = new LivingDeathEvent(
                    npc, level.m_269111_().m_269264_());
            SoulReaperOrderHandler.onLivingDeath(death);
            helper.m_246336_(death.isCanceled() && npc.m_6084_() && !npc.isNpcSoulState()
                            && !npc.hasTransferredDeathLootToCorpse()
                            && marker(npc.getCultivationTreasureSlot(0))
                            .equals("legacy-conflict-source")
                            && corpsesFor(level, npc.m_20148_()).size() == 1
                            && legacy.getNpcDeathReceiptId() == null,
                    "Markerless non-empty legacy loot must preserve source and forbid fallback");
            helper.m_177412_();
        } finally {
            DifuDeathTransferQueue.clearForTest();
            npc.m_146870_();
            legacy.m_146870_();
        }
    }

    /**
     * After a corpse's receipt-keyed loot is fully taken out, the receipt is EXTERNALIZED with an
     * empty remainder. A stale NPC loaded from a save made before the transfer must then be
     * retired by reconcile without any new corpse being built.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 120, m_177047_ = 2L)
    public static void externalizedEmptyReceiptNeverRebuildsLootFromStaleSource(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = admittedNpc(helper, level, new BlockPos(7, 3, 8));
        CorpseEntity corpse = admittedCorpse(helper, level, npc, new BlockPos(8, 3, 8));
        WanderingCultivatorEntity stale = null;
        UUID receiptId = null;
        DifuDeathTransferQueue.clearForTest();
        try {
            ItemStack formal = marked(ModItems.MOUNTAIN_SUPPRESSING_SEAL.get(), "externalized-formal");
            ItemStack stock = countedMarked(ModItems.HERB.get(), 2, "externalized-stock");
            helper.m_246336_(npc.trySetCultivationEquipmentSlot(0, formal),
                    "The externalization fixture must accept its source item");
            npc.m_35311_().m_6836_(0, stock.m_41777_());
            npc.m_35311_().m_6596_();
            // Saved before the transfer, so the image still holds the seal and 2 herbs that the
            // receipt has since accounted for.
            CompoundTag staleImage = npc.m_20240_(new CompoundTag());
            helper.m_246336_(npc.moveDeathLootToCorpse(corpse)
                            && corpse.getNpcDeathReceiptId() != null && corpse.hasLoot(),
                    "The corpse must first receive a receipt-keyed guaranteed payload");
            receiptId = corpse.getNpcDeathReceiptId();
            // Takes stacks until an empty one comes back, which leaves the corpse empty and puts
            // the receipt into its externalized state.
            while (!corpse.takeLootStack().m_41619_()) {
            }
            NpcDeathReceiptSavedData.Receipt externalized =
                    NpcDeathReceiptSavedData.get(level.m_7654_()).find(receiptId);
            helper.m_246336_(externalized != null
                            && externalized.state() == NpcDeathReceiptSavedData.State.EXTERNALIZED
                            && externalized.remainingLoot().isEmpty() && !corpse.hasLoot(),
                    "The fixture must prove an externalized empty remainder before replay");
            // Both live entities are removed, so the reload below and the receipt are the only
            // record of that NPC left.
            corpse.m_146870_();
            npc.m_146870_();

            stale = detachedNpc(helper, level, helper.m_177449_(new BlockPos(9, 3, 8)));
            stale.m_20258_(staleImage);
            // Reconcile must report success, empty the stale source, and find no corpse for its
            // UUID.
            helper.m_246336_(SoulReaperOrderHandler.reconcilePendingDeathReceipt(level, stale)
                            && stale.currentDeathOwnershipSnapshot().isEmpty()
                            && corpsesFor(level, stale.m_20148_()).isEmpty(),
                    "An empty externalized remainder must retire stale source without rebuilding");
            helper.m_177412_();
        } finally {
            if (receiptId != null) {
                NpcDeathReceiptSavedData.get(level.m_7654_()).removeForGameTest(receiptId);
            }
            DifuDeathTransferQueue.clearForTest();
            npc.m_146870_();
            corpse.m_146870_();
            if (stale != null) {
                stale.m_146870_();
            }
        }
    }

    /**
     * Bone Remains accepts a receipt-keyed 54-slot snapshot, and the journal is then set to fail
     * its next externalization write. A change to the remains' contents must be rolled back once
     * that write fails, so the slot and the receipt's remaining loot still agree.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 120, m_177047_ = 2L)
    public static void boneInPlaceMergeRollsBackWhenReceiptWriteFails(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = admittedNpc(helper, level, new BlockPos(10, 3, 8));
        NpcDeathReceiptSavedData journal = NpcDeathReceiptSavedData.get(level.m_7654_());
        NpcDeathReceiptSavedData.Receipt receipt = null;
        BlockPos remainsPos = helper.m_177449_(new BlockPos(11, 3, 8));
        try {
            ItemStack owned = marked(ModItems.HERB.get(), "bone-merge-owned");
            npc.m_35311_().m_6836_(0, owned.m_41777_());
            npc.m_35311_().m_6596_();
            List<ItemStack> ownership = npc.currentDeathOwnershipSnapshot();
            // The random destination UUID is never spawned. The receipt only has to exist so the
            // remains can refer to its id and owner.
            receipt = journal.prepareCorpse(level.m_7654_(), npc, UUID.randomUUID(),
                    level.m_46472_().m_135782_().toString(), ownership, ownership);
            // The bone block must be placed and must carry a BoneRemainsBlockEntity, otherwise the
            // cast below would throw.
            helper.m_246336_(level.m_7731_(remainsPos, ModBlocks.BONE_BLOCK.get().m_49966_(), 3)
                            && level.m_7702_(remainsPos) instanceof BoneRemainsBlockEntity,
                    "The merge rollback fixture must create Bone Remains");
            BoneRemainsBlockEntity remains =
                    (BoneRemainsBlockEntity) level.m_7702_(remainsPos);
            // Slot 0 holds a copy of the single owned herb and the other 53 slots are empty, which
            // matches the receipt's one-item ownership.
            List<ItemStack> snapshot = new ArrayList<>(54);
            for (int slot = 0; slot < 54; slot++) {
                snapshot.add(slot == 0 ? owned.m_41777_() : ItemStack.f_41583_);
            }
            helper.m_246336_(remains.acceptCorpseSnapshot(
                            snapshot, receipt.receiptId(), receipt.ownerUuid()),
                    "Bone Remains must first durably accept the receipt snapshot");
            // Armed immediately before the change, so the failure hits the write the change
            // triggers and no earlier write.
            journal.failNextExternalizationForGameTest();
            remains.m_8020_(0).m_41769_(1);
            remains.m_6596_();
            NpcDeathReceiptSavedData.Receipt after = journal.find(receipt.receiptId());
            // The check expects slot 0 back at count 1 and the receipt remainder still equal to
            // [owned], which shows the change did not stay after the failed write.
            helper.m_246336_(remains.m_8020_(0).m_41613_() == 1
                            && after != null
                            && NpcDeathReceiptSavedData.sameOrderedStacks(
                            after.remainingLoot(), List.of(owned)),
                    "A failed in-place merge receipt write must restore every Bone Remains slot");
            helper.m_177412_();
        } finally {
            if (receipt != null) {
                journal.removeForGameTest(receipt.receiptId());
            }
            level.m_7471_(remainsPos, false);
            npc.m_146870_();
        }
    }

    /**
     * Builds a detached NPC at a position relative to the test structure, applies the game-test
     * flags, and adds it to the level. A failed add is reported through the helper check, and the
     * NPC is still returned.
     */
    private static WanderingCultivatorEntity admittedNpc(
            GameTestHelper helper, ServerLevel level, BlockPos relativePos) {
        WanderingCultivatorEntity npc =
                detachedNpc(helper, level, helper.m_177449_(relativePos));
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        helper.m_246336_(level.m_7967_(npc), "The wandering-cultivator fixture must enter the test level");
        return npc;
    }

    /**
     * Creates an NPC from the registered entity type without adding it to the level. It is centred
     * on the block at the given absolute position, and its container is reset first so fixtures
     * start from a known state.
     */
    private static WanderingCultivatorEntity detachedNpc(
            GameTestHelper helper, ServerLevel level, BlockPos absolutePos) {
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "The wandering-cultivator fixture must be constructible");
        npc.m_35311_().m_6211_();
        npc.m_7678_(absolutePos.m_123341_() + 0.5D, absolutePos.m_123342_(),
                absolutePos.m_123343_() + 0.5D, 0.0F, 0.0F);
        return npc;
    }

    /**
     * Adds a zombie at the centre of the relative block. It is used as the combat target in the
     * first test.
     */
    private static Zombie admittedZombie(GameTestHelper helper, ServerLevel level, BlockPos relativePos) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(zombie != null, "The target fixture must be constructible");
        zombie.m_21557_(true);
        BlockPos pos = helper.m_177449_(relativePos);
        zombie.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        helper.m_246336_(level.m_7967_(zombie), "The target fixture must enter the test level");
        return zombie;
    }

    /**
     * Creates a corpse tied to the owner through setupNpcCorpse and adds it to the level. The
     * check also requires the server's UUID lookup to return this same instance, so the corpse is
     * fully admitted before tests hand it loot.
     */
    private static CorpseEntity admittedCorpse(
            GameTestHelper helper, ServerLevel level, WanderingCultivatorEntity owner, BlockPos relativePos) {
        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(level);
        helper.m_246336_(corpse != null, "The corpse fixture must be constructible");
        BlockPos pos = helper.m_177449_(relativePos);
        corpse.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        corpse.setupNpcCorpse(owner);
        helper.m_246336_(level.m_7967_(corpse) && corpse.isAddedToWorld()
                        && level.m_8791_(corpse.m_20148_()) == corpse,
                "The corpse fixture must pass exact server admission");
        return corpse;
    }

    /**
     * Each call returns a new single-item stack whose tag holds the marker string.
     */
    private static ItemStack marked(Item item, String marker) {
        ItemStack stack = new ItemStack(item);
        stack.m_41784_().m_128359_(MARKER_KEY, marker);
        return stack;
    }

    /**
     * Same as marked(), but the count is set afterwards. Tests use this for counts above the
     * normal limit, such as the 40 in the oversized test.
     */
    private static ItemStack countedMarked(Item item, int count, String marker) {
        ItemStack stack = marked(item, marker);
        stack.m_41764_(count);
        return stack;
    }

    /**
     * Serializes the stack and adds a byte "Slot" field, matching the row shape the loadout decode
     * reads. Slots above 127 would not fit the byte cast, but the tests only use 0, 1 and 4.
     */
    private static CompoundTag loadoutRow(int slot, ItemStack stack) {
        CompoundTag row = stack.m_41739_(new CompoundTag());
        row.m_128344_("Slot", (byte) slot);
        return row;
    }

    /**
     * Stacks with no tag give an empty string, so unmarked stacks never equal any fixture marker.
     */
    private static String marker(ItemStack stack) {
        return stack.m_41782_() ? stack.m_41783_().m_128461_(MARKER_KEY) : "";
    }

    /**
     * Counts must match, and ItemStack.m_150942_ must accept the pair, so a stack with the same
     * item but a different marker tag fails.
     */
    private static boolean sameStack(ItemStack actual, ItemStack expected) {
        return actual.m_41613_() == expected.m_41613_() && ItemStack.m_150942_(actual, expected);
    }

    /**
     * Uses a 0.0001 tolerance for float damage, so 15.00001 counts as 15 but 15.001 does not.
     */
    private static boolean close(float actual, float expected) {
        return Math.abs(actual - expected) < 0.0001F;
    }

    /**
     * Adds up item counts across every container slot. Empty slots add zero.
     */
    private static int countStacks(SimpleContainer inventory) {
        int count = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            count += inventory.m_8020_(slot).m_41613_();
        }
        return count;
    }

    /**
     * Adds up item counts in a snapshot list.
     */
    private static int countStacks(List<ItemStack> stacks) {
        return stacks.stream().mapToInt(ItemStack::m_41613_).sum();
    }

    /**
     * Counts items with the marker across both ownership domains, the formal snapshot and the
     * container. Items held in recovery or dropped in the world are not counted.
     */
    private static int countOwnedMarker(WanderingCultivatorEntity npc, String expectedMarker) {
        int count = 0;
        for (ItemStack stack : npc.cultivationEquipmentSnapshot()) {
            if (marker(stack).equals(expectedMarker)) {
                count += stack.m_41613_();
            }
        }
        SimpleContainer inventory = npc.m_35311_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (marker(stack).equals(expectedMarker)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Keeps copies of only the marked stacks, in their original order, so ordered comparisons skip
     * any unmarked entries.
     */
    private static List<ItemStack> markedStacks(List<ItemStack> stacks) {
        List<ItemStack> marked = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (!marker(stack).isEmpty()) {
                marked.add(stack.m_41777_());
            }
        }
        return marked;
    }

    /**
     * Decodes each compound in the list back into a stack and adds up the counts. The
     * malformed-save checks compare this sum with 7 or 39.
     */
    private static int countSerializedStacks(ListTag stacks) {
        int count = 0;
        for (int index = 0; index < stacks.size(); index++) {
            count += ItemStack.m_41712_(stacks.m_128728_(index)).m_41613_();
        }
        return count;
    }

    /**
     * Returns false on the first stack that decodes empty or whose count is above its own limit.
     * An empty list passes.
     */
    private static boolean serializedStacksAreLegal(ListTag stacks) {
        for (int index = 0; index < stacks.size(); index++) {
            ItemStack stack = ItemStack.m_41712_(stacks.m_128728_(index));
            if (stack.m_41619_() || stack.m_41613_() > stack.m_41741_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the stack from MerchantOffer.m_45368_ on each offer and stops at the first marker
     * match.
     */
    private static boolean offersContainMarker(MerchantOffers offers, String expectedMarker) {
        for (MerchantOffer offer : offers) {
            if (marker(offer.m_45368_()).equals(expectedMarker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks every offer, unlike offersContainMarker, so a duplicate row shows up as a count of 2.
     */
    private static int countOffersWithMarker(MerchantOffers offers, String expectedMarker) {
        int count = 0;
        for (MerchantOffer offer : offers) {
            if (marker(offer.m_45368_()).equals(expectedMarker)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Decodes each row of the inventory sync tag and reports whether any stack carries the marker.
     */
    private static boolean serializedInventoryContainsMarker(ListTag inventory, String expectedMarker) {
        for (int index = 0; index < inventory.size(); index++) {
            if (marker(ItemStack.m_41712_(inventory.m_128728_(index))).equals(expectedMarker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills treasure slots 0..3 with seals and accessory slots 4..7 with pendants, marked
     * "<prefix>-treasure-N" and "<prefix>-accessory-N". That gives 8 formal items. Any rejected
     * slot throws, which ends the test at once.
     */
    private static void equipEightMarked(WanderingCultivatorEntity npc, String prefix) {
        for (int slot = 0; slot < 4; slot++) {
            if (!npc.trySetCultivationEquipmentSlot(
                    slot,
                    marked(ModItems.MOUNTAIN_SUPPRESSING_SEAL.get(), prefix + "-treasure-" + slot))) {
                throw new AssertionError("Unable to equip formal treasure slot " + slot);
            }
        }
        for (int slot = 0; slot < 4; slot++) {
            if (!npc.trySetCultivationEquipmentSlot(
                    4 + slot,
                    marked(ModItems.CLEAR_HEART_PENDANT.get(), prefix + "-accessory-" + slot))) {
                throw new AssertionError("Unable to equip formal accessory slot " + slot);
            }
        }
    }

    /**
     * Scans every entity in the level, not a bounded box, so a corpse for the owner is found
     * wherever it spawned.
     */
    private static List<CorpseEntity> corpsesFor(ServerLevel level, UUID ownerId) {
        List<CorpseEntity> corpses = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof CorpseEntity corpse && ownerId.equals(corpse.getOwnerUuid())) {
                corpses.add(corpse);
            }
        }
        return corpses;
    }

    /**
     * Returns null when no corpse exists, otherwise the first one found. Callers that need exactly
     * one check corpsesFor separately.
     */
    private static CorpseEntity corpseFor(ServerLevel level, UUID ownerId) {
        List<CorpseEntity> corpses = corpsesFor(level, ownerId);
        return corpses.isEmpty() ? null : corpses.get(0);
    }

    /**
     * Takes only marked stacks until the corpse gives an empty one, and returns the total item
     * count. A null corpse gives 0, so a missing corpse fails the count check instead of throwing.
     */
    private static int takeAllMarked(CorpseEntity corpse) {
        if (corpse == null) {
            return 0;
        }
        int count = 0;
        ItemStack taken;
        while (!(taken = corpse.takeLootStack(stack -> !marker(stack).isEmpty())).m_41619_()) {
            count += taken.m_41613_();
        }
        return count;
    }

    /**
     * Forge event listener, registered only during the rejection test, that blocks every level
     * join of a corpse owned by the given UUID.
     */
    private static final class RejectNpcCorpseAdmission {
        private final UUID ownerId;
        /**
         * Incremented for each cancelled join. The test expects exactly one after a single death.
         */
        private int rejections;

        private RejectNpcCorpseAdmission(UUID ownerId) {
            this.ownerId = ownerId;
        }

        @SubscribeEvent
        public void onEntityJoin(EntityJoinLevelEvent event) {
            if (event.getEntity() instanceof CorpseEntity corpse && ownerId.equals(corpse.getOwnerUuid())) {
                rejections++;
                event.setCanceled(true);
            }
        }
    }
}
