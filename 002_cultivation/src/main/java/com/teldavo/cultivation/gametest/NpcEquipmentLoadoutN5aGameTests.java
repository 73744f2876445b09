/*
 * Game tests that fix the NPC natural-equipment probability tables in place, measure the seeded
 * rolls against them, and check that equipping, gifting and death-drop sampling keep every stack
 * accounted for. Each of the three test methods runs a chain of private helpers against
 * NpcEquipmentRules and WanderingCultivatorEntity, then calls m_177412_ once every check has run.
 * All rate checks go through assertRate, which allows six standard deviations plus a fixed margin.
 * Ownership checks compare sorted NBT string images of the formal slots plus the backpack, so
 * items may move between positions but none may appear or vanish. Entities created inside a test
 * have m_146870_ called on them in finally blocks, so this runs whether or not a check ends the
 * method early.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import com.teldavo.cultivation.entity.npc.NpcEquipmentRules;
import com.teldavo.cultivation.entity.npc.NpcSectLoadoutRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.weapon.SoulHookItem;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Static-only holder of game tests; every test uses the same template and batch, and each method
 * has a timeout value of 100.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcEquipmentLoadoutN5aGameTests {
    /**
     * Batch name shared by all three tests.
     */
    private static final String BATCH = "npcGrandBatchN5aBatch";
    /**
     * Structure template the tests run in; the fixtures use only its level and relative positions.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Number of seeded draws behind each measured rate. The per-tier drop test also expects
     * exactly this many rolls, because it passes one piece per draw.
     */
    private static final int SAMPLES = 100_000;
    /**
     * Fixed slack added to every statistical tolerance. When the expected rate is 0.0, sigma is 0,
     * so this margin alone allows up to 50 hits in 100,000 draws.
     */
    private static final double RATE_MARGIN = 0.0005D;

    /**
     * Expected weapon chance per realm, indexed by Realm.ordinal(). Each realm table therefore
     * follows the realm declaration order, and assertFrozenProfilesAndMonotonicity requires that
     * no value falls from one realm to the next.
     */
    private static final double[] WEAPON_CHANCES = {
            0.12D, 0.30D, 0.40D, 0.50D, 0.58D, 0.66D,
            0.72D, 0.78D, 0.83D, 0.87D, 0.90D, 0.92D
    };
    /**
     * Expected chance for each single armor piece. assertRealmRates measures each of the four
     * armor positions separately against the same value.
     */
    private static final double[] ARMOR_CHANCES = {
            0.03D, 0.10D, 0.18D, 0.27D, 0.35D, 0.43D,
            0.50D, 0.57D, 0.64D, 0.70D, 0.75D, 0.78D
    };
    /**
     * Expected chance for each single accessory slot. The first realm's value is 0.0, so its
     * measured rate is held inside RATE_MARGIN alone.
     */
    private static final double[] ACCESSORY_CHANCES = {
            0.00D, 0.05D, 0.08D, 0.12D, 0.16D, 0.20D,
            0.24D, 0.28D, 0.32D, 0.36D, 0.40D, 0.44D
    };
    /**
     * Expected share of rolled pieces that land exactly on the realm's cap tier, pooled over
     * weapon, armor and accessories. It is 1.00 for the three realms capped at LOW.
     */
    private static final double[] MAXIMUM_TIER_CHANCES = {
            1.00D, 1.00D, 1.00D, 0.55D, 0.72D, 0.55D,
            0.72D, 0.50D, 0.65D, 0.80D, 0.60D, 0.75D
    };
    /**
     * Highest tier a realm may roll. The spawn round trip and assertRealmRolls reject any rolled
     * piece whose tier ordinal exceeds this one.
     */
    private static final ItemTier[] MAXIMUM_TIERS = {
            ItemTier.LOW, ItemTier.LOW, ItemTier.LOW, ItemTier.MID,
            ItemTier.MID, ItemTier.HIGH, ItemTier.HIGH, ItemTier.SUPREME,
            ItemTier.SUPREME, ItemTier.SUPREME, ItemTier.IMMORTAL, ItemTier.IMMORTAL
    };
    /**
     * Expected death-drop chance per ItemTier ordinal, applied once to each physical piece. The
     * order must match ItemTier's declaration order, because assertPerTierDropRates indexes this
     * table by tier.ordinal().
     */
    private static final double[] DROP_CHANCES = {
            0.080D, 0.065D, 0.050D, 0.040D, 0.030D
    };

    private NpcEquipmentLoadoutN5aGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 100)
    public static void naturalEquipmentRatesAreBoundedAndSpawnLoadoutRoundTrips(GameTestHelper helper) {
        // The fixed tables are checked before any sampling, so a changed profile is reported as
        // drift rather than as a statistical miss.
        assertFrozenProfilesAndMonotonicity(helper);
        for (Realm realm : Realm.values()) {
            assertRealmRolls(helper, realm);
        }
        // Runs after the per-realm sampling and checks that a real NATURAL spawn produces exactly
        // the roll that the rules compute.
        assertNaturalSpawnRoundTrip(helper);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 100)
    public static void inventoryReconciliationStrictlyImprovesWithoutLosingOwnership(GameTestHelper helper) {
        // Every NPC spawned by the helpers is added here, so the finally block can call m_146870_
        // on each one even when a later helper throws.
        List<WanderingCultivatorEntity> fixtures = new ArrayList<>();
        try {
            assertNineEmptySlotsAndTierUpgrades(helper, fixtures);
            assertSameTierUpgradeAndStableRejections(helper, fixtures);
            assertSwordCultivatorRejectsNonSword(helper, fixtures);
            assertFullInventoryDirectGiftBoundaries(helper, fixtures);
            helper.m_177412_();
        } finally {
            fixtures.forEach(Entity::m_146870_);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 100)
    public static void equipmentDropsUseTierRatesIndependentRollsAndOneSnapshot(GameTestHelper helper) {
        // Drop chances are checked per tier, then for two pieces at once, then for an entity's
        // stored snapshot, then for ordinary slot payloads.
        assertPerTierDropRates(helper);
        assertIndependentMultiplePieceDrops(helper);
        assertEntityDropSnapshotRoundTrip(helper);
        assertOrdinaryEquipmentSlotPayloadUsesGuaranteedDelivery(helper);
        helper.m_177412_();
    }

    /**
     * Compares each realm's NaturalProfile with the fixed arrays to within 1e-12. It then compares
     * the profile with the previous realm's, so the three chances and the tier cap never decrease
     * as the ordinal rises.
     */
    private static void assertFrozenProfilesAndMonotonicity(GameTestHelper helper) {
        // Null for the first realm, which skips the progression comparison because there is
        // nothing earlier to compare with.
        NpcEquipmentRules.NaturalProfile previous = null;
        for (Realm realm : Realm.values()) {
            int index = realm.ordinal();
            NpcEquipmentRules.NaturalProfile profile = NpcEquipmentRules.naturalProfile(realm);
            helper.m_246336_(close(profile.weaponChance(), WEAPON_CHANCES[index])
                            && close(profile.armorPieceChance(), ARMOR_CHANCES[index])
                            && close(profile.accessorySlotChance(), ACCESSORY_CHANCES[index]),
                    realm.id() + " natural-equipment probability profile drifted");
            helper.m_246336_(profile.maximumTier() == MAXIMUM_TIERS[index]
                            && close(profile.maximumTierChance(), MAXIMUM_TIER_CHANCES[index]),
                    realm.id() + " natural-equipment quality profile drifted");
            if (previous != null) {
                helper.m_246336_(profile.weaponChance() >= previous.weaponChance()
                                && profile.armorPieceChance() >= previous.armorPieceChance()
                                && profile.accessorySlotChance() >= previous.accessorySlotChance()
                                && profile.maximumTier().ordinal() >= previous.maximumTier().ordinal(),
                        realm.id() + " natural-equipment progression must be monotone");
            }
            previous = profile;
        }
    }

    /**
     * Draws SAMPLES natural rolls for one realm and counts the weapon hit, each armor slot hit and
     * each accessory slot hit separately. It also pools every rolled piece to measure the cap-tier
     * share and to check that no piece exceeds the cap.
     */
    private static void assertRealmRolls(GameTestHelper helper, Realm realm) {
        long weaponHits = 0L;
        long[] armorHits = new long[4];
        long[] accessoryHits = new long[4];
        // Counts every non-null piece in all nine positions and is the denominator of the cap-tier
        // rate. For example, a roll with a weapon and two armor pieces adds 3 here.
        long qualityRolls = 0L;
        long maximumTierHits = 0L;
        // AND-accumulated over every rolled piece, so a single piece above the cap anywhere in the
        // run fails the final check.
        boolean tierCapHeld = true;
        // The seed is XORed with the realm ordinal, so each realm gets its own stream and every
        // run reproduces the same counts.
        RandomSource random = RandomSource.m_216335_(0x4E35_414E_4154_5552L ^ realm.ordinal());
        ItemTier maximumTier = MAXIMUM_TIERS[realm.ordinal()];
        for (int sample = 0; sample < SAMPLES; sample++) {
            NpcEquipmentRules.NaturalRoll roll =
                    NpcEquipmentRules.rollNaturalEquipment(realm, random);
            ItemTier weapon = roll.weaponTier();
            if (weapon != null) {
                weaponHits++;
                qualityRolls++;
                if (weapon == maximumTier) {
                    maximumTierHits++;
                }
                // Only the ordinal is compared, so the tier cap relies on ItemTier being declared
                // from lowest to highest.
                tierCapHeld &= weapon.ordinal() <= maximumTier.ordinal();
            }
            for (int slot = 0; slot < 4; slot++) {
                ItemTier armor = roll.armorTier(slot);
                ItemTier accessory = roll.accessoryTier(slot);
                if (armor != null) {
                    armorHits[slot]++;
                    qualityRolls++;
                    if (armor == maximumTier) {
                        maximumTierHits++;
                    }
                    tierCapHeld &= armor.ordinal() <= maximumTier.ordinal();
                }
                if (accessory != null) {
                    accessoryHits[slot]++;
                    qualityRolls++;
                    if (accessory == maximumTier) {
                        maximumTierHits++;
                    }
                    tierCapHeld &= accessory.ordinal() <= maximumTier.ordinal();
                }
            }
        }
        assertRealmRates(helper, realm, weaponHits, armorHits, accessoryHits);
        // The denominator is the pooled piece count, not SAMPLES, because the cap-tier chance
        // applies to each piece that was actually rolled.
        assertRate(helper, realm.id() + " maximum-tier quality", maximumTierHits, qualityRolls,
                MAXIMUM_TIER_CHANCES[realm.ordinal()]);
        helper.m_246336_(tierCapHeld, realm.id() + " rolled equipment above its realm tier cap");
    }

    /**
     * Checks the weapon against SAMPLES draws. Each of the four armor slots and four accessory
     * slots is checked alone against the same per-slot chance, so a single skewed slot cannot be
     * hidden by the others.
     */
    private static void assertRealmRates(
            GameTestHelper helper,
            Realm realm,
            long weaponHits,
            long[] armorHits,
            long[] accessoryHits
    ) {
        int index = realm.ordinal();
        assertRate(helper, realm.id() + " weapon", weaponHits, SAMPLES, WEAPON_CHANCES[index]);
        for (int slot = 0; slot < 4; slot++) {
            assertRate(helper, realm.id() + " armor " + slot, armorHits[slot], SAMPLES,
                    ARMOR_CHANCES[index]);
            assertRate(helper, realm.id() + " accessory " + slot, accessoryHits[slot], SAMPLES,
                    ACCESSORY_CHANCES[index]);
        }
    }

    /**
     * First checks which spawn types count as natural. It then spawns a TRUE_IMMORTAL NPC with a
     * preselected UUID and compares the equipped piece count with a roll recomputed from
     * naturalSpawnRandom(npcId, realm). Finally it writes the entity to NBT and reads it into a
     * fresh entity, expecting identical slots.
     */
    private static void assertNaturalSpawnRoundTrip(GameTestHelper helper) {
        helper.m_246336_(NpcEquipmentRules.isNaturalEquipmentSpawnReason(MobSpawnType.NATURAL)
                        && NpcEquipmentRules.isNaturalEquipmentSpawnReason(MobSpawnType.CHUNK_GENERATION)
                        && NpcEquipmentRules.isNaturalEquipmentSpawnReason(MobSpawnType.STRUCTURE)
                        && !NpcEquipmentRules.isNaturalEquipmentSpawnReason(MobSpawnType.COMMAND),
                "Natural equipment spawn reasons must include world-generation NPCs only");

        ServerLevel level = helper.m_177100_();
        Realm realm = Realm.TRUE_IMMORTAL;
        // The chosen UUID rolls at least five pieces, so an empty loadout cannot make the count
        // and reload comparisons pass trivially.
        UUID npcId = findNaturalEquipmentUuid(realm);
        WanderingCultivatorEntity source =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity restored = null;
        helper.m_246336_(source != null, "Expected a production natural-spawn fixture");
        try {
            // The UUID is set before m_6518_ so that the expected roll, recomputed below from
            // npcId, can match what spawning produced.
            source.m_20084_(npcId);
            // Passed as the spawn-data tag so the spawned realm matches the realm used for the
            // expected roll.
            CompoundTag forcedRealm = new CompoundTag();
            forcedRealm.m_128359_("forcedRealmId", realm.id());
            source.m_6518_(
                    level,
                    level.m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                    MobSpawnType.NATURAL,
                    null,
                    forcedRealm
            );
            List<ItemStack> before = formalEquipmentSnapshot(source);
            NpcEquipmentRules.NaturalRoll expected =
                    NpcEquipmentRules.rollNaturalEquipment(
                            realm,
                            NpcEquipmentRules.naturalSpawnRandom(npcId, realm)
                    );
            // Only the number of filled slots is compared with the roll; the tiers of those slots
            // are bounded separately by assertFormalTiersAtMost.
            helper.m_246336_(nonEmptyCount(before) == procCount(expected),
                    "NATURAL finalizeSpawn must realize its exact UUID-derived 1+4+4 roll");
            assertFormalTiersAtMost(helper, before, MAXIMUM_TIERS[realm.ordinal()]);

            // The image written from source is read into a second fresh entity. Equal slots show
            // the reload kept the equipment instead of rolling it again.
            CompoundTag image = source.m_20240_(new CompoundTag());
            restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(restored != null, "Expected a natural-equipment NBT target");
            restored.m_20258_(image);
            helper.m_246336_(sameSlots(before, formalEquipmentSnapshot(restored)),
                    "Entity NBT reload must preserve natural equipment without rerolling");
        } finally {
            source.m_146870_();
            if (restored != null) {
                restored.m_146870_();
            }
        }
    }

    /**
     * Stages nine LOW pieces into backpack slots 0-8 on an NPC with empty formal slots and expects
     * nine equips with ownership conserved. It then stages nine MID pieces the same way and
     * expects nine replacements.
     */
    private static void assertNineEmptySlotsAndTierUpgrades(
            GameTestHelper helper,
            List<WanderingCultivatorEntity> fixtures
    ) {
        WanderingCultivatorEntity npc = spawnLiveNpc(helper, fixtures, 1);
        List<ItemStack> low = exactNinePieceLoadout(helper, ItemTier.LOW);
        stageInventory(npc.m_35311_(), low);
        // Taken after staging but before reconciling. The multiset of stacks across formal slots
        // and backpack must be identical afterwards; only their positions may differ.
        List<String> beforeEmptyFill = ownershipImage(npc);
        helper.m_246336_(npc.reconcileEquipmentFromInventory() == 9,
                "All nine empty formal slots must equip from ordinary inventory");
        helper.m_246336_(sameSlots(low, formalEquipmentSnapshot(npc)),
                "Formal weapon, armor and accessory slots must show actual equipped stacks");
        helper.m_246336_(beforeEmptyFill.equals(ownershipImage(npc)),
                "Empty-slot auto-equipping must conserve exact stack ownership");

        // stageInventory clears the backpack first, so the LOW pieces remain only in the formal
        // slots before this upgrade pass.
        List<ItemStack> mid = exactNinePieceLoadout(helper, ItemTier.MID);
        stageInventory(npc.m_35311_(), mid);
        List<String> beforeUpgrade = ownershipImage(npc);
        helper.m_246336_(npc.reconcileEquipmentFromInventory() == 9,
                "Higher-tier candidates must replace all nine lower-tier pieces");
        helper.m_246336_(sameSlots(mid, formalEquipmentSnapshot(npc)),
                "Every higher-tier candidate must reach its compatible formal slot");
        // Each displaced LOW piece is expected in the same backpack slot its MID replacement came
        // from; for example, the LOW weapon goes back to slot 0.
        for (int slot = 0; slot < low.size(); slot++) {
            helper.m_246336_(sameExact(low.get(slot), npc.m_35311_().m_8020_(slot)),
                    "Replaced gear must return to its exact source inventory slot " + slot);
        }
        helper.m_246336_(beforeUpgrade.equals(ownershipImage(npc)),
                "Nine simultaneous replacements must conserve exact stack ownership");
    }

    /**
     * Covers three cases in order. A stronger same-tier weapon replaces a weaker one, a MID weapon
     * beats any LOW value, and a lower-tier candidate or an exact duplicate of the equipped item
     * causes no change.
     */
    private static void assertSameTierUpgradeAndStableRejections(
            GameTestHelper helper,
            List<WanderingCultivatorEntity> fixtures
    ) {
        WanderingCultivatorEntity npc = spawnLiveNpc(helper, fixtures, 2);
        UpgradePair pair = strictSameTierWeaponPair(helper);
        // Starting state: the weaker weapon is in the main hand and the stronger one is in
        // backpack slot 0. The swap should put the weaker weapon back into slot 0.
        npc.m_8061_(EquipmentSlot.MAINHAND, pair.weaker().m_41777_());
        npc.m_35311_().m_6836_(0, pair.stronger().m_41777_());
        List<String> beforeNumericUpgrade = ownershipImage(npc);
        helper.m_246336_(npc.reconcileEquipmentFromInventory() == 1
                        && sameExact(pair.stronger(), npc.m_21205_())
                        && sameExact(pair.weaker(), npc.m_35311_().m_8020_(0)),
                "A same-tier numerical upgrade must equip and return the old item to source");
        helper.m_246336_(beforeNumericUpgrade.equals(ownershipImage(npc)),
                "Same-tier replacement must conserve exact ownership");

        // A MID sword placed in slot 1 must win over the equipped LOW weapon even without a
        // numeric comparison, so exactly one change is expected.
        ItemStack mid = swordWeapon(helper, ItemTier.MID);
        npc.m_35311_().m_6836_(1, mid.m_41777_());
        helper.m_246336_(npc.reconcileEquipmentFromInventory() == 1,
                "Tier rank must take priority over lower-tier numerical values");

        // Copies the now-equipped MID sword. Slot 2 receives the stronger LOW weapon, which is a
        // lower tier, and slot 3 receives an exact tie; neither may trigger a swap.
        ItemStack current = npc.m_21205_().m_41777_();
        npc.m_35311_().m_6836_(2, pair.stronger().m_41777_());
        npc.m_35311_().m_6836_(3, current.m_41777_());
        List<String> beforeRejections = ownershipImage(npc);
        helper.m_246336_(npc.reconcileEquipmentFromInventory() == 0,
                "Lower-tier and exact-tie candidates must not churn equipment");
        helper.m_246336_(beforeRejections.equals(ownershipImage(npc)),
                "Rejected lower-tier and tie candidates must remain byte-stable");
    }

    /**
     * After forceLearnSpellForGameTest(Spell.ICE_LANCE), a LOW non-sword weapon must stay in slot
     * 0 with the main hand left empty. A LOW sword added to slot 1 must then be equipped while the
     * non-sword stays where it was.
     */
    private static void assertSwordCultivatorRejectsNonSword(
            GameTestHelper helper,
            List<WanderingCultivatorEntity> fixtures
    ) {
        WanderingCultivatorEntity npc = spawnLiveNpc(helper, fixtures, 3);
        npc.forceLearnSpellForGameTest(Spell.ICE_LANCE);
        ItemStack nonSword = nonSwordWeapon(helper, ItemTier.LOW);
        ItemStack sword = swordWeapon(helper, ItemTier.LOW);
        npc.m_35311_().m_6836_(0, nonSword.m_41777_());
        helper.m_246336_(npc.reconcileEquipmentFromInventory() == 0
                        && npc.m_21205_().m_41619_()
                        && sameExact(nonSword, npc.m_35311_().m_8020_(0)),
                "A sword-spell NPC must reject a non-sword weapon without consuming it");
        npc.m_35311_().m_6836_(1, sword.m_41777_());
        helper.m_246336_(npc.reconcileEquipmentFromInventory() == 1
                        && sameExact(sword, npc.m_21205_())
                        && sameExact(nonSword, npc.m_35311_().m_8020_(0)),
                "The same sword-spell NPC must still equip a compatible sword");
    }

    /**
     * Fills every backpack slot with a 64-count vanilla stack. A gift into the empty main hand
     * must then succeed without touching the backpack, and a higher-tier gift must be refused
     * because the displaced weapon would have no free slot to go to.
     */
    private static void assertFullInventoryDirectGiftBoundaries(
            GameTestHelper helper,
            List<WanderingCultivatorEntity> fixtures
    ) {
        WanderingCultivatorEntity npc = spawnLiveNpc(helper, fixtures, 4);
        for (int slot = 0; slot < npc.m_35311_().m_6643_(); slot++) {
            npc.m_35311_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
        }

        ItemStack low = swordWeapon(helper, ItemTier.LOW);
        List<ItemStack> expectedOwnership = ownershipStacks(npc);
        // The expected ownership is the state before the gift plus one copy of the gift. An equal
        // image therefore proves the gift was neither duplicated nor lost.
        expectedOwnership.add(low.m_41777_());
        List<String> expectedImage = stackImage(expectedOwnership);
        List<ItemStack> fullInventory = containerSnapshot(npc.m_35311_());
        helper.m_246336_(npc.canAcceptEquipmentGift(low) && npc.acceptEquipmentGift(low),
                "A full backpack must accept a direct gift into an empty formal slot");
        helper.m_246336_(sameSlots(fullInventory, containerSnapshot(npc.m_35311_()))
                        && expectedImage.equals(ownershipImage(npc)),
                "Direct empty-slot gifting must not disturb a full backpack or lose ownership");

        ItemStack mid = swordWeapon(helper, ItemTier.MID);
        List<String> beforeRejectedGift = ownershipImage(npc);
        // Both canAcceptEquipmentGift and acceptEquipmentGift must refuse. The later checks
        // confirm the refused call changed nothing and the LOW sword is still in the main hand.
        helper.m_246336_(!npc.canAcceptEquipmentGift(mid) && !npc.acceptEquipmentGift(mid),
                "A full backpack must reject replacement when the old item has no destination");
        helper.m_246336_(beforeRejectedGift.equals(ownershipImage(npc))
                        && sameExact(low, npc.m_21205_()),
                "Rejected direct replacement must leave formal and inventory ownership unchanged");
    }

    /**
     * For each tier, checks the drop chance reported by equipmentDropChance against the table. It
     * then calls collectEquipmentDrops once per sample with a single piece, expecting exactly one
     * roll per call and a drop rate matching the chance.
     */
    private static void assertPerTierDropRates(GameTestHelper helper) {
        for (ItemTier tier : ItemTier.values()) {
            ItemStack source = swordWeapon(helper, tier);
            double expected = DROP_CHANCES[tier.ordinal()];
            helper.m_246336_(close(NpcEquipmentRules.equipmentDropChance(source), expected),
                    tier.id() + " equipment drop authority drifted");
            RandomSource random = RandomSource.m_216335_(5635482270418554880L + tier.ordinal());
            long rolls = 0L;
            long drops = 0L;
            for (int sample = 0; sample < SAMPLES; sample++) {
                // A one-element array lets the lambda increment a count that the enclosing loop
                // can read.
                int[] selected = {0};
                rolls += NpcEquipmentRules.collectEquipmentDrops(
                        source, random, candidate -> selected[0]++);
                drops += selected[0];
            }
            helper.m_246336_(rolls == SAMPLES,
                    tier.id() + " must consume one roll per physical equipment piece");
            assertRate(helper, tier.id() + " equipment death drop", drops, rolls, expected);
        }

        // The Soul Hook must be excluded from death loot, must not count as death-rolled
        // equipment, and must consume no rolls.
        ItemStack soulHook = new ItemStack(ModItems.SOUL_HOOK.get());
        helper.m_246336_(NpcEquipmentRules.isDeathLootExcluded(soulHook)
                        && !NpcEquipmentRules.isDeathRolledEquipment(soulHook)
                        && NpcEquipmentRules.collectEquipmentDrops(
                                soulHook, RandomSource.m_216335_(1L), slot -> { }) == 0,
                "Soul Hook must never enter natural equipment death delivery");
        WanderingCultivatorEntity excludedFixture =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(excludedFixture != null,
                "Expected a vanilla equipment-drop suppression fixture");
        try {
            excludedFixture.m_8061_(EquipmentSlot.MAINHAND, soulHook.m_41777_());
            // A nonzero value is set on the main hand before the suppression call, so reading back
            // 0.0F shows the suppression call changed it.
            excludedFixture.m_21409_(EquipmentSlot.MAINHAND, 2.0F);
            excludedFixture.suppressVanillaEquipmentDropsForGameTest();
            helper.m_246336_(excludedFixture.equipmentDropChanceForGameTest(EquipmentSlot.MAINHAND)
                            == 0.0F,
                    "Soul Hook must not escape through vanilla main-hand drop chance");
        } finally {
            excludedFixture.m_146870_();
        }
    }

    /**
     * Passes two identical LOW swords to appendEquipmentDrops per simulated death. Each death must
     * cost two rolls and never select more than two pieces. Both drop together at 0.08 × 0.08 =
     * 0.0064; at 100,000 deaths the tolerance is 6 × 0.000252 + 0.0005 ≈ 0.0020.
     */
    private static void assertIndependentMultiplePieceDrops(GameTestHelper helper) {
        ItemStack low = swordWeapon(helper, ItemTier.LOW);
        List<ItemStack> twoPieces = List.of(low.m_41777_(), low.m_41777_());
        RandomSource random = RandomSource.m_216335_(5635482309123396681L);
        long rolls = 0L;
        long bothDropped = 0L;
        boolean atMostTwo = true;
        for (int death = 0; death < SAMPLES; death++) {
            int[] selected = {0};
            rolls += WanderingCultivatorEntity.appendEquipmentDrops(
                    twoPieces, random, candidate -> selected[0]++);
            if (selected[0] == 2) {
                bothDropped++;
            }
            atMostTwo &= selected[0] <= 2;
        }
        helper.m_246336_(rolls == 2L * SAMPLES && atMostTwo,
                "Two physical pieces must consume exactly two bounded independent rolls");
        assertRate(helper, "two independent low-tier pieces both dropping", bothDropped,
                SAMPLES, DROP_CHANCES[ItemTier.LOW.ordinal()]
                        * DROP_CHANCES[ItemTier.LOW.ordinal()]);
    }

    /**
     * Installs a nine-piece LOW loadout and applies a seed known to drop at least one piece. Two
     * snapshot reads must return the same stacks with only one sampling pass. After an NBT reload
     * the pass count must still be 1, both before and after the restored entity's snapshot is
     * read.
     */
    private static void assertEntityDropSnapshotRoundTrip(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity source =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity restored = null;
        helper.m_246336_(source != null, "Expected an entity equipment-drop fixture");
        try {
            installFormalLoadout(helper, source, exactNinePieceLoadout(helper, ItemTier.LOW));
            List<ItemStack> sources = formalEquipmentSnapshot(source);
            // The seed comes from findSeedWithEquipmentDrop, so the first snapshot is not empty
            // and the reuse check compares real content.
            source.m_217043_().m_188584_(findSeedWithEquipmentDrop(sources));
            List<ItemStack> first = source.currentDeathEquipmentLootSnapshot();
            List<ItemStack> retry = source.currentDeathEquipmentLootSnapshot();
            helper.m_246336_(!first.isEmpty()
                            && source.deathEquipmentLootSamplingPassesForGameTest() == 1
                            && NpcDeathReceiptSavedData.sameOrderedStacks(first, retry),
                    "One real entity death must reuse one sampled equipment payload");

            CompoundTag image = source.m_20240_(new CompoundTag());
            restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(restored != null, "Expected an equipment snapshot NBT target");
            restored.m_20258_(image);
            helper.m_246336_(restored.deathEquipmentLootSamplingPassesForGameTest() == 1
                            && NpcDeathReceiptSavedData.sameOrderedStacks(
                                    first, restored.currentDeathEquipmentLootSnapshot())
                            && restored.deathEquipmentLootSamplingPassesForGameTest() == 1,
                    "NBT reload must preserve the sampled equipment payload without rerolling");
        } finally {
            source.m_146870_();
            if (restored != null) {
                restored.m_146870_();
            }
        }
    }

    /**
     * Puts two of a vanilla item in the main hand and a Soul Hook in the off hand. The loot
     * snapshot must hold only the vanilla stack. The ownership snapshot must total 3 items, the 2
     * vanilla items plus the Soul Hook, because countStacks sums stack counts.
     */
    private static void assertOrdinaryEquipmentSlotPayloadUsesGuaranteedDelivery(
            GameTestHelper helper
    ) {
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(npc != null, "Expected an ordinary equipment-slot delivery fixture");
        try {
            ItemStack ordinary = new ItemStack(Items.f_42415_, 2);
            npc.m_8061_(EquipmentSlot.MAINHAND, ordinary.m_41777_());
            npc.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(ModItems.SOUL_HOOK.get()));
            helper.m_246336_(
                    NpcDeathReceiptSavedData.sameOrderedStacks(
                            List.of(ordinary), npc.currentDeathLootSnapshot())
                            && countStacks(npc.currentDeathOwnershipSnapshot()) == 3,
                    "Ordinary equipment-slot payloads must reach corpse delivery exactly once "
                            + "while excluded gear remains ownership-only");
        } finally {
            npc.m_146870_();
        }
    }

    /**
     * Creates a TRUE_IMMORTAL NPC at template-relative block (2 + offset, 2, 2), centred on the
     * block. Each test passes a different offset, so the fixtures stand apart. The NPC is recorded
     * in fixtures before it is returned.
     */
    private static WanderingCultivatorEntity spawnLiveNpc(
            GameTestHelper helper,
            List<WanderingCultivatorEntity> fixtures,
            int offset
    ) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected a live equipment reconciliation fixture");
        npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
        BlockPos position = helper.m_177449_(new BlockPos(2 + offset, 2, 2));
        npc.m_7678_(position.m_123341_() + 0.5D,
                position.m_123342_(),
                position.m_123343_() + 0.5D,
                0.0F,
                0.0F);
        // The result of m_7967_ is checked so that a fixture that never joined the level fails
        // here instead of in a later check.
        helper.m_246336_(level.m_7967_(npc),
                "Equipment reconciliation fixture must enter the server level");
        fixtures.add(npc);
        return npc;
    }

    /**
     * Builds one weapon, four armor pieces in armorOrder and four accessories. This is the same
     * nine-position order formalEquipmentSnapshot uses, so sameSlots can compare the two lists
     * position by position.
     */
    private static List<ItemStack> exactNinePieceLoadout(GameTestHelper helper, ItemTier tier) {
        List<ItemStack> result = new ArrayList<>(9);
        result.add(swordWeapon(helper, tier));
        for (EquipmentSlot slot : NpcEquipmentRules.armorOrder()) {
            result.add(armorPiece(helper, tier, slot));
        }
        // Takes the first four items of the tier's accessory pool, so the pool must hold at least
        // four.
        List<Item> accessories = CultivationRandomPools.accessoryItemsForTier(tier);
        helper.m_246336_(accessories.size() >= 4,
                tier.id() + " must provide four distinct accessory fixtures");
        for (int slot = 0; slot < 4; slot++) {
            result.add(new ItemStack(accessories.get(slot)));
        }
        return result;
    }

    /**
     * Loadout index 0 goes to the main hand and indexes 1-4 go to the armor slots in armorOrder.
     * Indexes 5-8 go through trySetCultivationEquipmentSlot at slots 4-7, so the loadout index is
     * always one more than the slot index.
     */
    private static void installFormalLoadout(
            GameTestHelper helper,
            WanderingCultivatorEntity npc,
            List<ItemStack> loadout
    ) {
        npc.m_8061_(EquipmentSlot.MAINHAND, loadout.get(0).m_41777_());
        for (int slot = 0; slot < 4; slot++) {
            npc.m_8061_(NpcEquipmentRules.armorOrder().get(slot),
                    loadout.get(1 + slot).m_41777_());
            helper.m_246336_(npc.trySetCultivationEquipmentSlot(
                            4 + slot, loadout.get(5 + slot).m_41777_()),
                    "Expected a valid formal accessory fixture at slot " + slot);
        }
    }

    /**
     * Clears the container and places a copy of stack i in slot i, so the caller's list still
     * reflects what was staged. m_6596_ runs once after all slots are written.
     */
    private static void stageInventory(SimpleContainer inventory, List<ItemStack> stacks) {
        inventory.m_6211_();
        for (int slot = 0; slot < stacks.size(); slot++) {
            inventory.m_6836_(slot, stacks.get(slot).m_41777_());
        }
        inventory.m_6596_();
    }

    /**
     * Returns the first non-Soul-Hook sword from the tier's pool, so which item is picked depends
     * on the pool's order.
     */
    private static ItemStack swordWeapon(GameTestHelper helper, ItemTier tier) {
        List<Item> candidates = CultivationRandomPools.swordWeaponsForTier(tier).stream()
                .filter(item -> !(item instanceof SoulHookItem))
                .toList();
        helper.m_246336_(!candidates.isEmpty(), tier.id() + " must provide a sword fixture");
        return new ItemStack(candidates.get(0));
    }

    private static ItemStack nonSwordWeapon(GameTestHelper helper, ItemTier tier) {
        List<Item> candidates = CultivationRandomPools.nonSwordWeaponsForTier(tier).stream()
                .filter(item -> !(item instanceof SoulHookItem))
                .toList();
        helper.m_246336_(!candidates.isEmpty(),
                tier.id() + " must provide a non-sword fixture");
        return new ItemStack(candidates.get(0));
    }

    /**
     * Keeps only the pool items that armorSlot maps to the requested slot, then takes the first.
     */
    private static ItemStack armorPiece(
            GameTestHelper helper,
            ItemTier tier,
            EquipmentSlot equipmentSlot
    ) {
        List<Item> candidates = CultivationRandomPools.armorItemsForTier(tier).stream()
                .filter(item -> NpcEquipmentRules.armorSlot(new ItemStack(item)) == equipmentSlot)
                .toList();
        helper.m_246336_(!candidates.isEmpty(),
                tier.id() + " must provide armor for " + equipmentSlot.m_20751_());
        return new ItemStack(candidates.get(0));
    }

    /**
     * Searches every ordered pair of LOW TieredWeapons, excluding the Soul Hook, and returns the
     * first pair where compare(first, second) > 0, with first as the stronger item. If no such
     * pair exists, the check fails and empty stacks are returned so the method still returns a
     * value.
     */
    private static UpgradePair strictSameTierWeaponPair(GameTestHelper helper) {
        List<ItemStack> candidates = CultivationRandomPools.weaponsForTier(ItemTier.LOW).stream()
                .filter(item -> item instanceof TieredWeapon
                        && !(item instanceof SoulHookItem))
                .map(ItemStack::new)
                .toList();
        for (ItemStack first : candidates) {
            for (ItemStack second : candidates) {
                int comparison = NpcEquipmentRules.compare(first, second);
                if (comparison > 0) {
                    return new UpgradePair(second.m_41777_(), first.m_41777_());
                }
            }
        }
        helper.m_246336_(false,
                "LOW weapon pool must expose a same-tier numerical upgrade pair");
        return new UpgradePair(ItemStack.f_41583_, ItemStack.f_41583_);
    }

    /**
     * Copies the nine formal slots in the order weapon, four armor, four accessories. Entries are
     * copies, so later changes to the NPC do not alter an earlier snapshot.
     */
    private static List<ItemStack> formalEquipmentSnapshot(
            WanderingCultivatorEntity npc
    ) {
        List<ItemStack> result = new ArrayList<>(9);
        result.add(npc.m_21205_().m_41777_());
        for (EquipmentSlot slot : NpcEquipmentRules.armorOrder()) {
            result.add(npc.m_6844_(slot).m_41777_());
        }
        for (int slot = 0; slot < 4; slot++) {
            result.add(npc.getCultivationAccessorySlot(slot).m_41777_());
        }
        return result;
    }

    /**
     * Appends every backpack slot, empty ones included, after the nine formal slots.
     */
    private static List<ItemStack> ownershipStacks(WanderingCultivatorEntity npc) {
        List<ItemStack> result = formalEquipmentSnapshot(npc);
        for (int slot = 0; slot < npc.m_35311_().m_6643_(); slot++) {
            result.add(npc.m_35311_().m_8020_(slot).m_41777_());
        }
        return result;
    }

    private static List<String> ownershipImage(WanderingCultivatorEntity npc) {
        return stackImage(ownershipStacks(npc));
    }

    /**
     * Drops null and empty stacks, writes each remaining stack to an NBT string and sorts the
     * strings. Equality therefore ignores position but still counts duplicates: two identical
     * stacks give two equal strings.
     */
    private static List<String> stackImage(List<ItemStack> stacks) {
        return stacks.stream()
                .filter(stack -> stack != null && !stack.m_41619_())
                .map(stack -> stack.m_41739_(new CompoundTag()).toString())
                .sorted(Comparator.naturalOrder())
                .toList();
    }

    private static List<ItemStack> containerSnapshot(SimpleContainer inventory) {
        List<ItemStack> result = new ArrayList<>(inventory.m_6643_());
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            result.add(inventory.m_8020_(slot).m_41777_());
        }
        return result;
    }

    /**
     * A size mismatch fails immediately; otherwise each index must satisfy sameExact.
     */
    private static boolean sameSlots(List<ItemStack> expected, List<ItemStack> actual) {
        if (expected.size() != actual.size()) {
            return false;
        }
        for (int slot = 0; slot < expected.size(); slot++) {
            if (!sameExact(expected.get(slot), actual.get(slot))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null and empty are treated as equal to each other. Non-empty stacks must match in count and
     * then pass ItemStack.m_150942_.
     */
    private static boolean sameExact(ItemStack expected, ItemStack actual) {
        if (expected == null || expected.m_41619_()) {
            return actual == null || actual.m_41619_();
        }
        return actual != null
                && !actual.m_41619_()
                && expected.m_41613_() == actual.m_41613_()
                && ItemStack.m_150942_(expected, actual);
    }

    /**
     * Skips empty slots. A stack that equipmentTier cannot classify fails just like one above the
     * cap.
     */
    private static void assertFormalTiersAtMost(
            GameTestHelper helper,
            List<ItemStack> stacks,
            ItemTier maximum
    ) {
        for (ItemStack stack : stacks) {
            if (stack.m_41619_()) {
                continue;
            }
            ItemTier actual = NpcEquipmentRules.equipmentTier(stack);
            helper.m_246336_(actual != null && actual.ordinal() <= maximum.ordinal(),
                    "Natural formal equipment exceeded the realm tier cap");
        }
    }

    /**
     * Scans suffixes 1 to 10,000 under a fixed high half and returns the first UUID that rolls at
     * least five pieces and for which rollsFourSymbolsWanderer is false. The result is the same on
     * every run; if no suffix qualifies, it throws.
     */
    private static UUID findNaturalEquipmentUuid(Realm realm) {
        for (long suffix = 1L; suffix <= 10_000L; suffix++) {
            UUID candidate = new UUID(5635482313083344210L, suffix);
            NpcEquipmentRules.NaturalRoll roll =
                    NpcEquipmentRules.rollNaturalEquipment(
                            realm, NpcEquipmentRules.naturalSpawnRandom(candidate, realm));
            boolean fourSymbols = NpcSectLoadoutRules.rollsFourSymbolsWanderer(
                    realm,
                    MobSpawnType.NATURAL,
                    NpcSectLoadoutRules.fourSymbolsRandom(candidate, realm));
            if (procCount(roll) >= 5 && !fourSymbols) {
                return candidate;
            }
        }
        throw new IllegalStateException("Unable to find a deterministic natural equipment UUID");
    }

    /**
     * Counts the rolled pieces from 0 to 9: one for the weapon, plus up to four armor and four
     * accessory slots.
     */
    private static int procCount(NpcEquipmentRules.NaturalRoll roll) {
        int count = roll.weaponTier() == null ? 0 : 1;
        for (int slot = 0; slot < 4; slot++) {
            if (roll.armorTier(slot) != null) {
                count++;
            }
            if (roll.accessoryTier(slot) != null) {
                count++;
            }
        }
        return count;
    }

    private static int nonEmptyCount(List<ItemStack> stacks) {
        int count = 0;
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first seed from 1 to 10,000 whose appendEquipmentDrops call selects at least one
     * of the given pieces, and throws if none does.
     */
    private static long findSeedWithEquipmentDrop(List<ItemStack> sources) {
        for (long seed = 1L; seed <= 10_000L; seed++) {
            List<ItemStack> selected = new ArrayList<>();
            WanderingCultivatorEntity.appendEquipmentDrops(
                    sources, RandomSource.m_216335_(seed), selected::add);
            if (!selected.isEmpty()) {
                return seed;
            }
        }
        throw new IllegalStateException("Unable to find a deterministic equipment-drop seed");
    }

    /**
     * Sums item counts rather than counting stacks, so one stack of 2 plus one stack of 1 gives 3.
     */
    private static int countStacks(List<ItemStack> stacks) {
        return stacks.stream().mapToInt(ItemStack::m_41613_).sum();
    }

    /**
     * Accepts a measured rate within 6σ + 0.0005 of the expected rate, with σ = sqrt(p(1 − p)/n).
     * For p = 0.12 and n = 100,000, σ ≈ 0.00103, giving a tolerance of ≈ 0.0067, so observed rates
     * from 0.1133 to 0.1267 pass.
     */
    private static void assertRate(
            GameTestHelper helper,
            String label,
            long hits,
            long trials,
            double expected
    ) {
        helper.m_246336_(trials > 0L, label + " requires at least one statistical trial");
        double observed = (double) hits / trials;
        double sigma = Math.sqrt(expected * (1.0D - expected) / trials);
        double tolerance = 6.0D * sigma + RATE_MARGIN;
        helper.m_246336_(Math.abs(observed - expected) <= tolerance,
                label + " exceeded 6 sigma plus 0.0005: expected=" + expected
                        + ", observed=" + observed + ", tolerance=" + tolerance);
    }

    /**
     * Absolute tolerance of 1e-12, used to compare profile values with the fixed table literals.
     */
    private static boolean close(double first, double second) {
        return Math.abs(first - second) <= 1.0E-12D;
    }

    /**
     * A same-tier weapon pair for which NpcEquipmentRules.compare ranks stronger above weaker.
     */
    private record UpgradePair(ItemStack weaker, ItemStack stronger) {
    }
}
