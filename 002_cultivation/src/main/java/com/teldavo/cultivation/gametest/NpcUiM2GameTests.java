/*
 * Game tests for wandering-cultivator NPC behaviour: attack penalties on favorability, the
 * pacifism threshold, batch gifting through issued quotes, technique-book learning and loadout
 * reconciliation, and the per-category bonus strength slider. Each test purges the shared fixture
 * area, builds its own fake player and NPCs through the private factories near the end of the
 * class, runs its checks, and reports success only after every check has passed. Removal of NPCs
 * and reset of the fake player happen in finally blocks, so the batch's other tests start without
 * leftover entities or an open menu. Only the slider test uses no level; it works on bare
 * CultivationData objects.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.NpcFavorabilityHelper;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutRules;
import com.teldavo.cultivation.entity.npc.CultivatorInteractionService;
import com.teldavo.cultivation.entity.npc.NpcFavorabilityEconomy;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.network.GiftCultivatorItemPacket;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcUiM2GameTests {
    /**
     * Batch name shared by every test here, so they are grouped into one batch run.
     */
    private static final String BATCH = "npcUiM2Batch";
    /**
     * Structure template name used by every test; with the prefix flag disabled on the holder,
     * this name is used as given.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag put on sect NPCs through the isolation hooks, which lets the hooks recognise them as
     * fixtures of this class.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:m2_fixture";

    private NpcUiM2GameTests() {}

    /**
     * Checks the attack-penalty formula and the pacifism gate. The second and third arguments of
     * applyAttackPenalty act as the percent cut for positive standing and the flat cut for
     * non-positive standing: penalty uses 20 and 10, so 100 gives 80 and 0 gives -10, while the
     * mentor case uses 50 and 20, so 100 gives 50 and 0 gives -20.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void attackPenaltyCurveAndPacifismRemainExact(GameTestHelper helper) {
        // Clears leftovers from earlier tests in the batch before any fixture is created.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        FakePlayer player = player(level, "M2Pacifist", 0x201L);
        WanderingCultivatorEntity npc = npc(helper, level, Realm.GOLDEN_CORE);
        try {
            // 1 drops to 0, so a cut of 20% on even a one-point standing still loses a point and
            // does not round back to 1; 80 gives 64, which shows the cut is taken from the current
            // value and not from a fixed base.
            helper.m_246336_(penalty(100) == 80 && penalty(80) == 64 && penalty(1) == 0,
                    "Positive favorability must decay by exactly 20% and always lose a point");
            helper.m_246336_(penalty(0) == -10 && penalty(-10) == -20,
                    "Non-positive favorability must fall by a flat ten points");
            helper.m_246336_(NpcFavorabilityHelper.applyAttackPenalty(100, 50, 20) == 50
                            && NpcFavorabilityHelper.applyAttackPenalty(0, 50, 20) == -20,
                    "打師父 must cost 50% of a positive standing or twenty flat points");

            npc.setFavorabilityToward(player, 100);
            helper.m_246336_(npc.isFavorPacifiedToward(player) && !npc.canUseCombatTarget(player),
                    "A player at the pacifist threshold must never be a legal combat target");
            // The targeting call runs through the NPC's own target policy, so after it the current
            // target must still be empty.
            npc.m_6710_(player);
            helper.m_246336_(npc.m_5448_() == null,
                    "setTarget must refuse a pacified player through the central policy gate");
            // Simulates a recorded damage source; both the current target and the last attacker
            // must stay empty for a pacified player.
            npc.rememberDamageThreat(player);
            helper.m_246336_(npc.m_5448_() == null && npc.m_21188_() == null,
                    "A verified hit must not aggro an NPC that likes the attacker enough");

            npc.setFavorabilityToward(player, 99);
            helper.m_246336_(!npc.isFavorPacifiedToward(player),
                    "One point below the threshold must restore ordinary retaliation");
            // Success is reported only once, after every check; the finally block still removes
            // the NPC and resets the player if a check throws.
            helper.m_177412_();
        } finally {
            npc.m_146870_();
            clearPlayer(player);
        }
    }

    /**
     * Checks that one verified hit on a sect member changes standing with the victim, a fellow
     * elder and the victim's direct disciple. Starting at 200, the victim and peer each lose 20%
     * (200 to 160) and the disciple loses 50% (200 to 100); starting at 0, the flat costs give
     * -10, -10 and -20.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void sectAttackPenaltySpreadsToPeersAndDisciples(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // The sect and its members are recorded in level-wide saved data, so the sect is created
        // as an isolated generated sect at the structure's relative (1,2,1) and not shared with
        // other tests.
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(1, 2, 1));
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
                level, 0x4D320001L, center, false, 24);
        // Exempts this sect from the generated cultivation floor so the fixture NPCs keep the
        // realm set by the factory.
        SectSavedData.exemptGeneratedCultivationFloorForGameTest(sect.id);
        FakePlayer player = player(level, "M2SectHit", 0x202L);
        // All three members sit on adjacent blocks along x inside the structure; the victim and
        // peer are elders and the disciple is a direct disciple.
        WanderingCultivatorEntity victim = sectNpc(helper, level, data, sect, SectRole.ELDER, new BlockPos(1, 2, 1));
        WanderingCultivatorEntity peer = sectNpc(helper, level, data, sect, SectRole.ELDER, new BlockPos(2, 2, 1));
        WanderingCultivatorEntity disciple = sectNpc(helper, level, data, sect, SectRole.DIRECT_DISCIPLE, new BlockPos(3, 2, 1));
        try {
            // Mentor links decide who counts as the victim's disciple: the peer gets no mentor and
            // the disciple gets the victim, so only the disciple takes the 50% mentor cost.
            pinMentors(data, sect, victim, peer, disciple);
            victim.setFavorabilityToward(player, 200);
            peer.setFavorabilityToward(player, 200);
            disciple.setFavorabilityToward(player, 200);
            // Refills the victim from its maximum health before the hit, so each round starts from
            // the same health state.
            victim.m_21153_(victim.m_21233_());

            // The boolean result shows the handler accepted the hit; the following checks read
            // each NPC's standing toward the same player.
            helper.m_246336_(SectCombatHandler.handleVerifiedNpcAttack(victim, player, true),
                    "One verified player hit on a sect member must be accepted");
            helper.m_246336_(victim.getFavorabilityToward(player) == 160,
                    "打本人 must cost exactly 20%, got " + victim.getFavorabilityToward(player));
            helper.m_246336_(peer.getFavorabilityToward(player) == 160,
                    "打同門 must cost the same 20%, got " + peer.getFavorabilityToward(player));
            helper.m_246336_(disciple.getFavorabilityToward(player) == 100,
                    "打師父 must cost the disciple 50%, got " + disciple.getFavorabilityToward(player));

            // Links and standings are set again before the second hit so the non-positive round
            // does not depend on what the first hit changed.
            pinMentors(data, sect, victim, peer, disciple);
            victim.setFavorabilityToward(player, 0);
            peer.setFavorabilityToward(player, 0);
            disciple.setFavorabilityToward(player, 0);
            victim.m_21153_(victim.m_21233_());
            SectCombatHandler.handleVerifiedNpcAttack(victim, player, true);
            helper.m_246336_(victim.getFavorabilityToward(player) == -10
                            && peer.getFavorabilityToward(player) == -10
                            && disciple.getFavorabilityToward(player) == -20,
                    "The non-positive branch must use the flat 10/10/20 point costs");
            helper.m_177412_();
        } finally {
            victim.m_146870_();
            peer.m_146870_();
            disciple.m_146870_();
            clearPlayer(player);
        }
    }

    /**
     * Checks that one confirmed batch gift of six units charges every unit through the diminishing
     * schedule, moves all six out of the inventory and writes the same standing to the NPC and to
     * the open menu. It then shows that a later attack does not reset the schedule, so attacking
     * and gifting again still leaves a net loss.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void batchGiftChargesEveryUnitThroughTheDiminishingLedger(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        FakePlayer player = player(level, "M2Batch", 0x203L);
        WanderingCultivatorEntity npc = npc(helper, level, Realm.GOLDEN_CORE);
        WanderingCultivatorMenu menu = new WanderingCultivatorMenu(731, player.m_150109_(), npc);
        player.f_36096_ = menu;
        // The NPC is linked to the player here, and the finally block undoes this by passing null.
        npc.m_7189_(player);
        try {
            helper.m_246336_(CultivatorInteractionService.isAuthorized(player, menu, npc),
                    "M2 gift fixture must satisfy the production authority gates");
            // Standing on both the NPC and the menu's viewer copy starts at 0, so the expected
            // total equals the final standing.
            npc.setFavorabilityToward(player, 0);
            menu.setViewerFavorability(0);
            player.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 6));
            ItemStack stack = player.m_150109_().m_8020_(0);
            // The quote is bound to this stack's fingerprint, so the later commit is checked
            // against the same six-unit stack in slot 0.
            long fingerprint = NpcFavorabilityEconomy.stackFingerprint(stack);
            CultivatorInteractionService.GiftQuoteResult quote =
                    CultivatorInteractionService.quoteGift(player, menu, npc, 0, fingerprint);
            helper.m_246336_(quote.succeeded(), "The batch path still requires one issued server quote for its first unit");
            // Issues the quote on the menu for slot 0; the commit passes the same slot,
            // fingerprint and 41L value, so it matches this issued quote.
            menu.issueGiftQuote(0, fingerprint, 41L, quote);

            CultivatorInteractionService.GiftBatchResult batch =
                    GiftCultivatorItemPacket.commitGiftBatchUsingIssuedQuote(
                            player, menu, npc, 0, fingerprint, 41L, 6);
            int baseGain = NpcFavorabilityEconomy.giftFavorability(new ItemStack(Items.f_42415_));
            // Expects the first four units at full rate and the last two at half rate, with the
            // half computed as baseGain * 50 / 100 in integer math. For a base gain of 10 this is
            // 40 + 5 * 2 = 50; for 7 it is 28 + 3 * 2 = 34, because 350 / 100 truncates to 3.
            int expected = baseGain * 4 + baseGain * 50 / 100 * 2;
            helper.m_246336_(batch.succeeded() && batch.giftedCount() == 6,
                    "One confirmation must be able to gift a whole selected amount, got " + batch.giftedCount());
            helper.m_246336_(batch.totalGain() == expected,
                    "A batch must pay the per-unit diminishing schedule exactly, expected " + expected
                            + " got " + batch.totalGain());
            helper.m_246336_(player.m_150109_().m_8020_(0).m_41619_(),
                    "Every gifted unit must leave the player inventory");
            helper.m_246336_(npc.getFavorabilityToward(player) == expected
                            && menu.getViewerFavorability() == expected,
                    "The batch result must be the synced authoritative standing");

            // Standing after the batch is the baseline for both the attack cost and the later
            // net-loss check.
            int beforeAttack = npc.getFavorabilityToward(player);
            npc.m_21153_(npc.m_21233_());
            SectCombatHandler.handleVerifiedNpcAttack(npc, player, true);
            int afterAttack = npc.getFavorabilityToward(player);
            helper.m_246336_(afterAttack < beforeAttack,
                    "A verified hit must always cost standing");
            // One more unit goes into slot 1 and is gifted singly through the plain gift path,
            // with no quote issued first.
            player.m_150109_().m_6836_(1, new ItemStack(Items.f_42415_, 1));
            ItemStack refund = player.m_150109_().m_8020_(1);
            CultivatorInteractionService.GiftResult regift =
                    CultivatorInteractionService.gift(player, menu, npc, 1,
                            NpcFavorabilityEconomy.stackFingerprint(refund));
            // A multiplier below 100 shows the unit is still charged in the reduced band reached
            // by the earlier batch.
            helper.m_246336_(regift.succeeded() && regift.multiplierPercent() < 100,
                    "Attacking must not reset the diminishing band back to full rate");
            // Compared with the pre-attack standing, not the post-attack one, so the attack and
            // regift together must still lose standing.
            helper.m_246336_(npc.getFavorabilityToward(player) < beforeAttack,
                    "Attack-then-regift must stay a net loss against the pre-attack standing");
            helper.m_177412_();
        } finally {
            npc.m_7189_(null);
            npc.m_146870_();
            clearPlayer(player);
        }
    }

    /**
     * Checks that gifting a technique book of strictly higher tier than anything equipped puts the
     * book in the NPC's inventory, and that reconciliation then learns it, returns the displaced
     * art as one book and puts the new art in slot zero. The NPC is a true immortal, and the test
     * needs more learnable arts than that realm's capacity.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void giftedBetterTechniqueIsLearnedAndTakesTheMainSlot(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = npc(helper, level, Realm.TRUE_IMMORTAL);
        try {
            // Emptying the NPC's inventory means any technique book counted later came from the
            // gift or from displacement.
            npc.m_35311_().m_6211_();
            int capacity = TechniqueLoadoutRules.humanCapacity(Realm.TRUE_IMMORTAL);
            // The list is sorted by ascending tier, so its first capacity entries are the weakest
            // and its last entry has the highest tier.
            List<Technique> learnable = learnableTechniques(npc);
            helper.m_246336_(learnable.size() > capacity,
                    "The upgrade fixture needs more learnable arts than the realm capacity");
            // Technique learning ignores the realm, while the immortal spell keeps its realm gate.
            helper.m_246336_(RealmLearningRules.canLearnTechniqueAtRealm(
                            Realm.MORTAL, learnable.get(learnable.size() - 1))
                            && !RealmLearningRules.canLearnSpellAtRealm(Realm.BODY_INTEGRATION, Spell.STAR_FALL),
                    "Technique absorption must be realm-free while the immortal spell gate remains");
            // Copied into a new list so the loadout does not hold a view of the sorted list.
            List<Technique> weakest = new ArrayList<>(learnable.subList(0, capacity));
            Technique upgrade = learnable.get(learnable.size() - 1);
            // Highest tier ordinal among the equipped arts; the upgrade must be strictly above it,
            // because an equal tier would not need to displace anything.
            int weakestCeiling = 0;
            for (Technique technique : weakest) {
                weakestCeiling = Math.max(weakestCeiling, technique.tier().ordinal());
            }
            helper.m_246336_(upgrade.tier().ordinal() > weakestCeiling,
                    "The gifted art must be strictly better than everything equipped");

            // The weakest arts fill every slot, and one reconcile pass settles them before the
            // baseline checks.
            npc.setTechniqueLoadoutForGameTest(weakest);
            npc.reconcileTechniqueLoadout();
            helper.m_246336_(npc.getEquippedTechniqueIds().size() == capacity,
                    "Every active slot must be occupied before testing displacement");
            assertMainSlotIsHighestTier(helper, npc);

            // The gift itself only hands over the book; learning happens on reconciliation.
            Item book = WanderingCultivatorEntity.techniqueBookItem(upgrade);
            helper.m_246336_(book != null, "The upgrade art must have a registered book item");
            helper.m_246336_(npc.acceptInventoryGift(new ItemStack(book, 1)),
                    "The NPC must accept the gifted technique book");
            // Right after the gift there must be exactly one upgrade book and no knowledge of the
            // art, so learning has not happened yet.
            helper.m_246336_(countTechniqueBooksOf(npc, upgrade) == 1
                            && !npc.getTechniqueIds().contains(upgrade.id()),
                    "The gift transaction must hand over the book without consuming it");

            npc.reconcileTechniqueLoadout();
            helper.m_246336_(npc.getTechniqueIds().contains(upgrade.id())
                            && countTechniqueBooksOf(npc, upgrade) == 0,
                    "Reconciliation must absorb the strictly better gifted book exactly once");
            // Inventory was empty and the upgrade book was consumed, so the single remaining book
            // must be the displaced art.
            helper.m_246336_(countTechniqueBooks(npc) == 1,
                    "The art it displaced must come back as exactly one book, got "
                            + countTechniqueBooks(npc));
            helper.m_246336_(npc.getEquippedTechniqueIds().contains(upgrade.id())
                            && npc.getEquippedTechniqueIds().get(0).equals(upgrade.id()),
                    "The main technique slot must take the newly learned highest-tier art");
            assertMainSlotIsHighestTier(helper, npc);

            // Equilibrium: a second pass has nothing left to do.
            helper.m_246336_(!npc.reconcileTechniqueLoadout(),
                    "Auto-equip must reach a fixed point instead of churning every tick");
            helper.m_177412_();
        } finally {
            npc.m_146870_();
        }
    }

    /**
     * Checks that knowledge beyond the realm's slot count turns into books one for one. Five arts
     * are known and Qi Refining equips two, so after reconciliation two are known and three exist
     * as books, and each art is known or held as exactly one book, never both.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void surplusKnowledgeBecomesBooksWithoutLossOrDuplication(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // QI_REFINING unlocks exactly two slots.
        WanderingCultivatorEntity npc = npc(helper, level, Realm.QI_REFINING);
        try {
            // Empties the inventory so the before count holds only known arts, since no books
            // exist yet.
            npc.m_35311_().m_6211_();
            int capacity = TechniqueLoadoutRules.humanCapacity(Realm.QI_REFINING);
            helper.m_246336_(capacity == 2,
                    "Qi Refining must still unlock exactly two technique slots, got " + capacity);
            // Five human arts with book items, taken in declaration order, are seeded as the NPC's
            // known set.
            List<Technique> seeded = humanTechniques(5);
            helper.m_246336_(seeded.size() == 5,
                    "The conservation fixture needs five learnable human arts");
            npc.setTechniqueLoadoutForGameTest(seeded);

            // Before count of known arts plus books; with an empty inventory it is just the known
            // count, 5.
            int accountedBefore = npc.getTechniqueIds().size() + countTechniqueBooks(npc);
            helper.m_246336_(npc.getTechniqueIds().size() > capacity,
                    "The fixture must know strictly more arts than it can equip");
            helper.m_246336_(npc.reconcileTechniqueLoadout(),
                    "A library larger than the realm capacity must reconcile");
            helper.m_246336_(npc.getTechniqueIds().size() == capacity,
                    "Knowledge must shrink to the realm-active loadout, got "
                            + npc.getTechniqueIds().size());
            // Conservation: every art is either known or exactly one book; none lost, none doubled.
            helper.m_246336_(npc.getTechniqueIds().size() + countTechniqueBooks(npc) == accountedBefore,
                    "Every displaced art must survive as exactly one book: " + accountedBefore
                            + " -> " + (npc.getTechniqueIds().size() + countTechniqueBooks(npc)));
            for (Technique technique : seeded) {
                boolean known = npc.getTechniqueIds().contains(technique.id());
                int books = countTechniqueBooksOf(npc, technique);
                // books must be 0 or 1, and the art must be known exactly when it has no book:
                // known with 0 books or unknown with 1 passes, while known with a book or unknown
                // without one fails.
                helper.m_246336_(books <= 1 && known != (books == 1),
                        "Each art must be knowledge XOR exactly one book: " + technique.id()
                                + " known=" + known + " books=" + books);
            }
            assertMainSlotIsHighestTier(helper, npc);
            helper.m_246336_(!npc.reconcileTechniqueLoadout(),
                    "Reconciliation must reach a fixed point, never churn book<->knowledge");
            helper.m_177412_();
        } finally {
            npc.m_146870_();
        }
    }

    /**
     * Checks the bonus strength slider on bare CultivationData objects: the number of categories
     * and id round-trip for four of them, the default of 100, linear scaling, the on/off switch
     * overriding the slider, clamping, NBT persistence, the copy used on death and respawn, and
     * its effect on a real max-qi bonus.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void bonusStrengthSliderScalesPersistsAndCoversNewCategories(GameTestHelper helper) {
        com.teldavo.cultivation.cultivation.CultivationData data =
                new com.teldavo.cultivation.cultivation.CultivationData();

        // Every new category must round-trip through its persisted id.
        helper.m_246336_(com.teldavo.cultivation.cultivation.CultivationBonusCategory.values().length == 13,
                "M2 must add the four previously un-switchable bonus application points, got "
                        + com.teldavo.cultivation.cultivation.CultivationBonusCategory.values().length);
        for (com.teldavo.cultivation.cultivation.CultivationBonusCategory category : new com.teldavo.cultivation.cultivation.CultivationBonusCategory[]{
                com.teldavo.cultivation.cultivation.CultivationBonusCategory.MAX_HEALTH,
                com.teldavo.cultivation.cultivation.CultivationBonusCategory.SPELL_QI_COST,
                com.teldavo.cultivation.cultivation.CultivationBonusCategory.DAMAGE_REDUCTION,
                com.teldavo.cultivation.cultivation.CultivationBonusCategory.FALL_DAMAGE_REDUCTION
        }) {
            // byId must return the same constant for each listed category's id, which is how
            // stored data is matched back to a category.
            helper.m_246336_(com.teldavo.cultivation.cultivation.CultivationBonusCategory.byId(category.id()) == category,
                    "Every new category must round-trip through its persisted id: " + category.id());
        }

        // Default: untouched categories apply at full strength.
        com.teldavo.cultivation.cultivation.CultivationBonusCategory speed =
                com.teldavo.cultivation.cultivation.CultivationBonusCategory.MOVEMENT_SPEED;
        // A category never touched reads intensity 100 and scale 1.0.
        helper.m_246336_(data.getBonusCategoryIntensity(speed) == 100 && data.bonusCategoryScale(speed) == 1.0D,
                "An untouched category must stay at full strength");

        // The slider scales the applied contribution linearly.
        data.setBonusCategoryIntensity(speed, 35);
        // Intensity 35 must give scale 0.35, compared within 1e-9 because it is a double.
        helper.m_246336_(data.getBonusCategoryIntensity(speed) == 35
                        && Math.abs(data.bonusCategoryScale(speed) - 0.35D) < 1.0E-9D,
                "The slider value must drive the scale directly");
        // Turning the switch off still dominates the percentage.
        data.setBonusCategoryEnabled(speed, false);
        // With the category disabled the scale is 0 even though intensity is still 35.
        helper.m_246336_(data.bonusCategoryScale(speed) == 0.0D,
                "The on/off switch must stay the master control over the slider");
        data.setBonusCategoryEnabled(speed, true);
        // Re-enabled and set to 250; the stored intensity must come back as 100, so values above
        // 100 are clamped.
        data.setBonusCategoryIntensity(speed, 250);
        helper.m_246336_(data.getBonusCategoryIntensity(speed) == 100,
                "The slider must clamp to the earned bonus, never exceed it");

        // Exact NBT persistence of the slider values.
        data.setBonusCategoryIntensity(
                com.teldavo.cultivation.cultivation.CultivationBonusCategory.MAX_HEALTH, 40);
        // 0 is stored and must survive the round-trip, so a zero slider is not confused with an
        // untouched category that reads 100.
        data.setBonusCategoryIntensity(
                com.teldavo.cultivation.cultivation.CultivationBonusCategory.SPELL_QI_COST, 0);
        net.minecraft.nbt.CompoundTag tag = data.serializeNBT();
        com.teldavo.cultivation.cultivation.CultivationData restored =
                new com.teldavo.cultivation.cultivation.CultivationData();
        restored.deserializeNBT(tag);
        // Movement speed was never saved with a custom value after the clamp, and must read 100 in
        // the restored copy.
        helper.m_246336_(restored.getBonusCategoryIntensity(
                        com.teldavo.cultivation.cultivation.CultivationBonusCategory.MAX_HEALTH) == 40
                        && restored.getBonusCategoryIntensity(
                        com.teldavo.cultivation.cultivation.CultivationBonusCategory.SPELL_QI_COST) == 0
                        && restored.getBonusCategoryIntensity(speed) == 100,
                "Slider values must persist through NBT and default to full strength");

        // The death/respawn copy must carry the user's strength choices with everything else.
        com.teldavo.cultivation.cultivation.CultivationData copied =
                new com.teldavo.cultivation.cultivation.CultivationData();
        copied.copyFrom(restored);
        helper.m_246336_(copied.getBonusCategoryIntensity(
                        com.teldavo.cultivation.cultivation.CultivationBonusCategory.MAX_HEALTH) == 40,
                "Slider values must survive the death/respawn capability copy");

        // A real derived bonus actually shrinks, and zero strength lands exactly on the old
        // disabled value.
        com.teldavo.cultivation.cultivation.CultivationData qi =
                new com.teldavo.cultivation.cultivation.CultivationData();
        // Golden Core with qi-sea 400 gives a max qi above the realm base for the current
        // sub-stage, which the next check requires.
        qi.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.GOLDEN_CORE);
        qi.setAttrQiSea(400);
        long base = qi.getRealm().maxQi(qi.getSubStage());
        long full = qi.getMaxQi();
        helper.m_246336_(full > base, "The qi-sea fixture must actually produce a bonus");
        qi.setBonusCategoryIntensity(
                com.teldavo.cultivation.cultivation.CultivationBonusCategory.MAX_QI, 50);
        long halved = qi.getMaxQi();
        // Half strength must land within one of the midpoint between base and full, allowing
        // integer rounding: with base 1000 and full 1401 the midpoint is 1000 + 401 / 2 = 1200,
        // and 1200 or 1201 passes.
        helper.m_246336_(halved > base && halved < full
                        && Math.abs(halved - (base + (full - base) / 2L)) <= 1L,
                "Half strength must grant exactly half of the qi bonus above the realm base");
        qi.setBonusCategoryIntensity(
                com.teldavo.cultivation.cultivation.CultivationBonusCategory.MAX_QI, 0);
        // At zero strength the whole bonus is removed, leaving exactly the realm base.
        helper.m_246336_(qi.getMaxQi() == base,
                "Zero strength must land exactly on the old disabled value");
        helper.m_177412_();
    }

    /**
     * Sets mentor links in the sect record: the peer gets none and the disciple gets the victim.
     * The victim's own mentor is left as it is.
     */
    private static void pinMentors(SectSavedData data,
                                   SectSavedData.SectRecord sect,
                                   WanderingCultivatorEntity victim,
                                   WanderingCultivatorEntity peer,
                                   WanderingCultivatorEntity disciple) {
        data.setMemberMentorForGameTest(sect.id, peer.m_20148_(), null);
        data.setMemberMentorForGameTest(sect.id, disciple.m_20148_(), victim.m_20148_());
    }

    /**
     * Attack penalty with a 20% cut for positive standing and a flat 10 for non-positive standing,
     * the numbers used for the victim and peers.
     */
    private static int penalty(int current) {
        return NpcFavorabilityHelper.applyAttackPenalty(current, 20, 10);
    }

    /**
     * Asserts that slot zero of the equipped loadout holds an art whose tier is at least the tier
     * of every other equipped art. Ids that do not resolve to a technique are skipped in the
     * comparison, and the explicit throw stops the method when slot zero cannot be resolved, so
     * main is never null in the loop.
     */
    private static void assertMainSlotIsHighestTier(GameTestHelper helper, WanderingCultivatorEntity npc) {
        List<String> active = npc.getEquippedTechniqueIds();
        helper.m_246336_(!active.isEmpty(), "The reconciled loadout must not be empty");
        Technique main = Technique.byId(active.get(0));
        helper.m_246336_(main != null, "Slot zero must hold a real art");
        if (main == null) {
            throw new IllegalStateException("Missing main technique");
        }
        for (String id : active) {
            Technique other = Technique.byId(id);
            helper.m_246336_(other == null || other.tier().ordinal() <= main.tier().ordinal(),
                    "主功法格 must always hold the highest tier in the active loadout");
        }
    }

    /**
     * Counts books of one art across every slot of the NPC's inventory, adding stack sizes so a
     * stack of two counts as 2. An art with no book item returns 0.
     */
    private static int countTechniqueBooksOf(WanderingCultivatorEntity npc, Technique technique) {
        Item book = WanderingCultivatorEntity.techniqueBookItem(technique);
        if (book == null) {
            return 0;
        }
        int count = 0;
        for (int slot = 0; slot < npc.m_35311_().m_6643_(); slot++) {
            ItemStack stack = npc.m_35311_().m_8020_(slot);
            if (stack.m_150930_(book)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Counts every technique book in the NPC's inventory, of any art, by stack size.
     */
    private static int countTechniqueBooks(WanderingCultivatorEntity npc) {
        int count = 0;
        for (int slot = 0; slot < npc.m_35311_().m_6643_(); slot++) {
            ItemStack stack = npc.m_35311_().m_8020_(slot);
            if (stack.m_41720_() instanceof com.teldavo.cultivation.item.TechniqueBookItem) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Returns up to amount techniques in declaration order that are not FRAGMENT, are human dao
     * and have a book item. It can return fewer when not enough qualify, which callers check.
     */
    private static List<Technique> humanTechniques(int amount) {
        List<Technique> result = new ArrayList<>(amount);
        for (Technique technique : Technique.values()) {
            if (technique == Technique.FRAGMENT
                    || !technique.isHumanDao()
                    || WanderingCultivatorEntity.techniqueBookItem(technique) == null) {
                continue;
            }
            result.add(technique);
            if (result.size() >= amount) {
                break;
            }
        }
        return result;
    }

    /**
     * Collects every technique the NPC could learn given its realm, spirit root and physique, then
     * sorts by ascending tier ordinal. The sort is stable, so arts of equal tier keep declaration
     * order and the result is the same on every run.
     */
    private static List<Technique> learnableTechniques(WanderingCultivatorEntity npc) {
        List<Technique> result = new ArrayList<>();
        for (Technique technique : Technique.values()) {
            if (technique != Technique.FRAGMENT
                    && technique.isHumanDao()
                    && WanderingCultivatorEntity.techniqueBookItem(technique) != null
                    && SpiritRootBonusHelper.canLearnTechnique(
                    npc.getRealm(), npc.getSpiritRoot(), npc.getPhysique(), technique)) {
                result.add(technique);
            }
        }
        result.sort(Comparator.comparingInt(technique -> technique.tier().ordinal()));
        return result;
    }

    /**
     * Creates a cultivator that is not yet added to the level, marks it as ephemeral for tests,
     * makes the call with true on it, and sets its realm. The explicit throw keeps the method from
     * returning null if creation fails.
     */
    private static WanderingCultivatorEntity npc(
            GameTestHelper helper, ServerLevel level, Realm realm) {
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "M2 cultivator fixture must be creatable");
        if (npc == null) {
            throw new IllegalStateException("Missing M2 cultivator fixture");
        }
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        npc.setRealmForGameTest(realm);
        return npc;
    }

    /**
     * Creates a Golden Core cultivator at the block centre of a position relative to the
     * structure, adds x and z offsets of 0.5, gives it sect membership, tags it as a fixture, adds
     * it to the level and then records it in the sect saved data.
     */
    private static WanderingCultivatorEntity sectNpc(GameTestHelper helper,
                                                     ServerLevel level,
                                                     SectSavedData data,
                                                     SectSavedData.SectRecord sect,
                                                     SectRole role,
                                                     BlockPos localPos) {
        WanderingCultivatorEntity npc = npc(helper, level, Realm.GOLDEN_CORE);
        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        npc.assignSectMembershipForGameTest(sect.id, sect.name, role, pos);
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        // The level must accept the entity before the sect record registers it as a member.
        helper.m_246336_(level.m_7967_(npc), "M2 sect fixture must enter the level");
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

    /**
     * Builds a survival-mode fake player whose UUID combines a fixed high half with the caller's
     * suffix, so each test in the batch has its own identity and its own standing records.
     */
    private static FakePlayer player(ServerLevel level, String name, long suffix) {
        UUID id = new UUID(0x4D32000000000000L, suffix);
        FakePlayer player = new FakePlayer(level, new GameProfile(id, name));
        player.m_143403_(GameType.SURVIVAL);
        return player;
    }

    /**
     * Resets a fake player by setting its open container back to its own inventory menu and
     * emptying its inventory; a null player is ignored.
     */
    private static void clearPlayer(FakePlayer player) {
        if (player == null) {
            return;
        }
        player.f_36096_ = player.f_36095_;
        player.m_150109_().m_6211_();
    }
}
