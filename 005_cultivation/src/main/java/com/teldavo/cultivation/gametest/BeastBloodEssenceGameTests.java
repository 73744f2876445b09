/*
 * Game tests for blood essence. They check which essence item each race and realm maps to, and
 * that NPC, player, fox and villager deaths each leave their essence in a corpse. They also check
 * how consuming essence changes progression, unlocks and tolerance, and that sect siting respects
 * Qingqiu settlement reservations. Death tests spawn entities tagged as fixtures, kill them, look
 * for corpses in a delayed callback and then purge the fixtures. Player tests use detached
 * ServerPlayer instances built by player(). Every test ends through pass, which logs before
 * marking success.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.BreakthroughChance;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.BeastBloodEssenceRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniquePrerequisites;
import com.teldavo.cultivation.entity.QingqiuFoxEntity;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CorpseDeathHandler;
import com.teldavo.cultivation.item.BeastBloodEssenceItem;
import com.teldavo.cultivation.item.HumanBloodEssenceItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.SectSiteSelector;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuBiomeSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BeastBloodEssenceGameTests {
    /**
     * Shared batch name passed to every test's annotation below, so all six tests run in the same
     * batch.
     */
    private static final String BATCH = "beastBloodEssenceBatch";
    private static final String TAG = "teldavo_gametest:beast_blood_essence_fixture";

    /**
     * Builds a ServerPlayer directly from the helper's level with a random UUID, so each call
     * yields a distinct identity and corpse owner. The player gets a game packet listener over a
     * new serverbound Connection and is placed at the centre of relative block (2, 2, 2).
     */
    private static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), "EssenceQA"));
        // The player is given a ServerGamePacketListenerImpl before any test code touches it,
        // because code reaching this field expects a listener object.
        player.f_8906_ = new ServerGamePacketListenerImpl(level.m_7654_(), new Connection(PacketFlow.SERVERBOUND), player);
        player.m_146884_(helper.m_177449_(new BlockPos(2, 2, 2)).m_252807_());
        return player;
    }

    /**
     * Counts matching items in a corpse by saving the whole entity to a CompoundTag and reading
     * its "LootInventory" list of compound tags (tag type 10). It sums stack sizes rather than
     * stacks, so stacks of 2 and 1 of the same item give 3. A missing list or no match gives 0.
     */
    private static int count(CorpseEntity corpse, Item item) {
        CompoundTag save = new CompoundTag();
        corpse.m_20240_(save);
        ListTag inventory = save.m_128437_("LootInventory", 10);
        int count = 0;
        for (int i = 0; i < inventory.size(); ++i) {
            ItemStack stack = ItemStack.m_41712_(inventory.m_128728_(i));
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Logs a PASS line carrying the test name, then marks the test successful; the log line is
     * written first so it appears even though the helper call ends the test.
     */
    private static void pass(GameTestHelper helper, String name) {
        TeldavoCultivationMod.LOGGER.info("Essence1579 PASS {}", name);
        helper.m_177412_();
    }

    /**
     * Walks the full Race by Realm grid with an essence aged 173. Each stack must carry that age
     * and a count of 1, and only DEMON gets a non-human item. Ranks must map MORTAL to 0,
     * TRUE_IMMORTAL and LOOSE_IMMORTAL to 2, and everything else to 1. The grid must produce six
     * distinct Items, and legacy tiers must still resolve and stay registered.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void essenceSixCategoriesAndAliases(GameTestHelper helper) {
        // Only three beast essence items are advertised, even though every ItemTier keeps its own
        // registry entry, checked below.
        helper.m_246336_(ModItems.BEAST_BLOOD_ESSENCE_ITEMS.size() == 3, "Exactly three advertised beast essences");
        Set<Item> categories = new HashSet<>();
        for (Race race : Race.values()) {
            for (Realm realm : Realm.values()) {
                ItemStack essence = BloodEssenceRules.create(race, realm, 173);
                helper.m_246336_(HumanBloodEssenceItem.age(essence) == 173 && essence.m_41613_() == 1, "Age/count source stamp");
                helper.m_246336_((essence.m_41720_() instanceof HumanBloodEssenceItem) == (race != Race.DEMON),
                        "Half demons use human essence");
                // Worked example: QI_REFINING expects rank 1, LOOSE_IMMORTAL expects rank 2 and
                // MORTAL expects rank 0.
                helper.m_246336_(BloodEssenceRules.rank(realm) == (realm == Realm.MORTAL ? 0
                        : (realm != Realm.TRUE_IMMORTAL && realm != Realm.LOOSE_IMMORTAL ? 1 : 2)), "Realm boundaries");
                categories.add(essence.m_41720_());
            }
        }
        helper.m_246336_(categories.size() == 6, "Six categories across all realms");
        // MID must resolve to LOW's item and SUPREME to HIGH's, so old tier values map onto the
        // three current items.
        helper.m_246336_(ModItems.beastBloodEssenceItem(ItemTier.MID) == ModItems.beastBloodEssenceItem(ItemTier.LOW)
                && ModItems.beastBloodEssenceItem(ItemTier.SUPREME) == ModItems.beastBloodEssenceItem(ItemTier.HIGH),
                "Legacy resolution");
        for (ItemTier tier : ItemTier.values()) {
            helper.m_246336_(ModItems.BEAST_BLOOD_ESSENCES.get(tier).isPresent(), "Legacy registry retained");
        }
        pass(helper, "categories");
    }

    /**
     * Spawns a wandering cultivator for each race at five realms, kills each one and checks its
     * corpse. Before death it also checks that demon NPCs cannot gain morality, both through
     * addMorality and through loading a save with negative morality.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 120)
    public static void essenceActualNpcDeathAndNeutrality(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<UUID> owners = new ArrayList<>();
        HashMap<UUID, Item> expected = new HashMap<>();
        for (Race race : Race.values()) {
            for (Realm realm : new Realm[]{Realm.MORTAL, Realm.QI_REFINING, Realm.TRIBULATION_TRANSCENDENCE,
                    Realm.TRUE_IMMORTAL, Realm.LOOSE_IMMORTAL}) {
                WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
                npc.m_20219_(helper.m_177449_(new BlockPos(3, 2, 3)).m_252807_());
                npc.m_21557_(true);
                npc.m_21530_();
                npc.setRealmForGameTest(realm);
                // Non-human NPCs get the XUAN_TING lineage; humans get null, so the lineage
                // argument is only exercised for beast-blooded races.
                npc.setNpcRace(race, race == Race.HUMAN ? null : BeastLineage.XUAN_TING, false);
                // Going from -500 to +1000 would end at 500 for a normal NPC; a demon must read 0
                // instead.
                npc.setMorality(-500);
                npc.addMorality(1000);
                helper.m_246336_(race != Race.DEMON || npc.getMorality() == 0, "Demon NPC cannot acquire morality");
                CompoundTag save = new CompoundTag();
                npc.m_20240_(save);
                // Overwrites the saved morality with -900 and reloads it, so the demon check
                // covers data written before the rule existed.
                save.m_128405_("morality", -900);
                npc.m_20258_(save);
                helper.m_246336_(race != Race.DEMON || npc.getMorality() == 0, "Old saves repaired");
                level.m_7967_(npc);
                GameTestEntityIsolationHooks.markFixture(helper, npc, "teldavo_gametest:beast_blood_essence_fixture");
                owners.add(npc.m_20148_());
                // The expected essence is read from the living body before the kill, because
                // forBody depends on the NPC's current race and realm.
                expected.put(npc.m_20148_(), BloodEssenceRules.forBody(npc).m_41720_());
                // Float.MAX_VALUE damage is enough to kill any NPC in one hit whatever its realm,
                // so each NPC reaches the death path.
                npc.m_6469_(level.m_269111_().m_287172_(), Float.MAX_VALUE);
            }
        }

        // Checks are deferred by 5L so the kills have been processed and corpses exist when they
        // run.
        helper.m_177306_(5L, () -> {
            for (UUID owner : owners) {
                // Searches a box around the relative origin, grown by 12 blocks on each side, and
                // keeps only corpses whose owner UUID matches. The other NPCs' corpses in the same
                // box are therefore excluded from the count.
                List<CorpseEntity> corpses = level.m_6443_(CorpseEntity.class,
                        new AABB(helper.m_177449_(BlockPos.f_121853_)).m_82400_(12.0),
                        corpse -> owner.equals(corpse.getOwnerUuid()));
                helper.m_246336_(corpses.size() == 1, "Exactly one NPC corpse: " + owner + " got " + corpses.size());
                CorpseEntity corpse = corpses.get(0);
                // Exactly one essence of the item recorded before death must be present; zero or a
                // duplicate both fail.
                helper.m_246336_(count(corpse, expected.get(owner)) == 1, "Guaranteed corpse essence");
                // Each corpse is discarded once checked, and purgeFixture then removes the tagged
                // NPCs.
                corpse.m_146870_();
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
            pass(helper, "npcDeath");
        });
    }

    /**
     * Spawns player corpses under both keepInventory settings, for every race and four realms. The
     * rule's original value is saved and restored in finally, so a failed assertion cannot leave
     * the world rule changed.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void essencePlayersKeepInventoryAndReceipt(GameTestHelper helper) {
        GameRules.BooleanValue keepInventory = helper.m_177100_().m_46469_()
                .m_46170_(GameRules.f_46133_);
        boolean old = keepInventory.m_46223_();
        try {
            for (boolean keep : new boolean[]{false, true}) {
                keepInventory.m_46246_(keep, helper.m_177100_().m_7654_());
                for (Race race : Race.values()) {
                    for (Realm realm : new Realm[]{Realm.MORTAL, Realm.TRIBULATION_TRANSCENDENCE,
                            Realm.TRUE_IMMORTAL, Realm.LOOSE_IMMORTAL}) {
                        // A fresh player per case keeps corpse reuse from one case from leaking
                        // into the next.
                        ServerPlayer subject = player(helper);
                        CultivationData data = CultivationCapability.get(subject).orElseThrow();
                        data.setRace(race);
                        data.setRealm(realm);
                        // Bone age is set to a fractional 87.75; the test only checks which
                        // essence item appears, not the age it carries.
                        data.setBoneAge(87.75D);
                        // Three of one item go into slot 0 to show whether the inventory moves
                        // into the corpse.
                        subject.m_150109_().m_6836_(0, new ItemStack(Items.f_42406_, 3));
                        CorpseEntity corpse = CorpseDeathHandler.spawnForPlayerDeath(subject);
                        helper.m_246336_(corpse != null && count(corpse, BloodEssenceRules.forBody(subject).m_41720_()) == 1,
                                "Player guaranteed essence");
                        // Calling spawnForPlayerDeath a second time must return the same corpse
                        // instance rather than a new one.
                        helper.m_246336_(CorpseDeathHandler.spawnForPlayerDeath(subject) == corpse, "Reentry returns same corpse");
                        // Appending essence loot to a corpse that already holds the intrinsic
                        // essence must add 0 items.
                        helper.m_246336_(CorpseDeathHandler.appendPlayerEssenceLoot(subject, corpse,
                                RandomSource.m_216327_()) == 0, "No duplicated intrinsic essence");
                        // With keep false the corpse takes all 3 items; with keep true it takes
                        // none.
                        helper.m_246336_(count(corpse, Items.f_42406_) == (keep ? 0 : 3), "Inventory ownership");
                        CompoundTag save = new CompoundTag();
                        corpse.m_20240_(save);
                        // Saves the corpse and loads it into a fresh entity, so the count below
                        // proves the essence survives NBT.
                        CorpseEntity restored = ModEntities.CORPSE.get().m_20615_(helper.m_177100_());
                        restored.m_20258_(save);
                        helper.m_246336_(count(restored, BloodEssenceRules.forBody(subject).m_41720_()) == 1,
                                "Corpse NBT persists exact essence");
                        corpse.m_146870_();
                        restored.m_146870_();
                    }
                }
            }
        } finally {
            keepInventory.m_46246_(old, helper.m_177100_().m_7654_());
        }
        pass(helper, "playerCorpses");
    }

    /**
     * Three phases. First, a demon in beast form consumes human essence of several ranks. Second,
     * humans consume beast essence at three tiers. Third, a half demon tests how tolerance merges
     * across categories.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void essenceLearningChanceAndTolerance(GameTestHelper helper) {
        for (Realm realm : new Realm[]{Realm.MORTAL, Realm.QI_REFINING, Realm.TRUE_IMMORTAL}) {
            ServerPlayer subject = player(helper);
            CultivationData data = CultivationCapability.get(subject).orElseThrow();
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.XUAN_TING);
            data.setHumanForm(false);
            // The consumer stays MORTAL while the essence's realm varies, so the rank under test
            // comes only from the essence.
            data.setRealm(Realm.MORTAL);
            int rank = BloodEssenceRules.rank(realm);
            ItemStack humanEssence = BloodEssenceRules.create(Race.HUMAN, realm, 40);
            // Invokes the essence item's own handler with the stack, the level and the subject, so
            // the item's real consumption logic runs.
            humanEssence.m_41720_().m_5922_(humanEssence, helper.m_177100_(), subject);
            // An essence aged 40 must add exactly 40 cultivation progress. The temporary
            // "essence_chance" credit must equal chanceBonus for the rank and the subject's
            // cultivation difficulty.
            helper.m_246336_(data.getCultivationProgress() == 40L
                    && data.progression().credit("essence_chance") == BloodEssenceRules.chanceBonus(rank,
                    data.getCultivationDifficulty()), "Exact age cultivation / fixed bonus");
            for (Spell spell : Spell.values()) {
                // Only spells that are not beast- or demon-exclusive, at or below the unlocked
                // tier, must pass the human-arts check; higher tiers are not asserted.
                if (!spell.isBeastOrDemonBloodExclusive() && spell.tier().ordinal() <= BloodEssenceRules
                        .unlockTier(rank).ordinal()) {
                    helper.m_246336_(!SpellPrerequisites.humanArtsBlocked(data, spell), "Human spell tier permission");
                }
            }
            for (Technique technique : Technique.values()) {
                if (technique.isHumanDao() && technique.tier().ordinal() <= BloodEssenceRules.unlockTier(rank)
                        .ordinal()) {
                    helper.m_246336_(TechniquePrerequisites.canEquip(data, technique), "Human technique tier permission");
                }
            }
            // Round-trips through NBT and calls resetRoll. The temporary chance credit must drop
            // to 0 while the human-arts unlock at that tier persists.
            CultivationData copy = new CultivationData();
            copy.deserializeNBT(data.serializeNBT());
            copy.progression().resetRoll();
            helper.m_246336_(copy.progression().credit("essence_chance") == 0L
                    && BloodEssenceRules.humanArtsUnlocked(copy, BloodEssenceRules.unlockTier(rank)),
                    "Permanent unlock / temporary chance split");
            // Adding 500 to the chance credit pushes the total past the cap, and
            // BreakthroughChance.total must clamp it to exactly 95.0.
            data.progression().addCredit("essence_chance", 500L);
            helper.m_246336_(BreakthroughChance.total(data) == 95.0D, "Non-easy cap");
        }
        for (ItemTier tier : new ItemTier[]{ItemTier.LOW, ItemTier.HIGH, ItemTier.IMMORTAL}) {
            CultivationData data = new CultivationData();
            data.setRace(Race.HUMAN);
            // Before consuming anything, a human must not count as demon-blooded even at LOW.
            helper.m_246336_(!SpellPrerequisites.isDemonBloodedFor(data, ItemTier.LOW), "Human starts without demon knowledge");
            helper.m_246336_(BeastBloodEssenceRules.consume(data, tier), "Human can consume demon essence");
            int unlocked = BloodEssenceRules.unlockTier(BloodEssenceRules.rank(tier)).ordinal();
            for (ItemTier checked : ItemTier.values()) {
                // For every tier, demon-blooded must be true exactly when that tier's ordinal is
                // at or below the unlocked ordinal, so both sides of the boundary are checked.
                helper.m_246336_(SpellPrerequisites.isDemonBloodedFor(data, checked) == (checked.ordinal() <= unlocked),
                        "Exact demon tier boundary");
            }
            for (Technique technique : Technique.values()) {
                // Lineage arts are excluded; only general beast techniques must follow the
                // unlocked tier.
                if (technique.isBeastDao() && !technique.isLineageArt()) {
                    helper.m_246336_(TechniquePrerequisites.canEquip(data, technique) == (technique.tier()
                                    .ordinal() <= unlocked),
                            "Human demon technique permission");
                }
            }
            CultivationData copy = new CultivationData();
            copy.deserializeNBT(data.serializeNBT());
            copy.progression().resetRoll();
            // The stored unlock tier must survive save and resetRoll unchanged.
            helper.m_246336_(copy.getEssenceUnlockTier() == unlocked, "Demon knowledge survives save/reset");
        }

        CultivationData data = new CultivationData();
        data.setRace(Race.HALF_DEMON);
        // Pre-loads doses in two old categories, 2 in category 0 and 3 in category 1.
        data.setEssenceDoses(0, 2);
        data.setEssenceDoses(1, 3);
        int body = data.getEssenceBodyBonus();
        // With those doses present, consuming LOW must still succeed but leave the body bonus
        // unchanged.
        helper.m_246336_(BeastBloodEssenceRules.consume(data, ItemTier.LOW)
                && data.getEssenceBodyBonus() == body, "Old category tolerances merge without double payouts");
        // Eight HIGH doses must all succeed even after any tolerance is reached; only the
        // permanent payout stops.
        for (int i = 0; i < 8; ++i) {
            helper.m_246336_(BeastBloodEssenceRules.consume(data, ItemTier.HIGH),
                    "Material/knowledge still consumable after tolerance");
        }
        // The body bonus must rise by exactly 15 while the "beast_essence_1" credit counts all 8
        // doses, so the credit keeps counting past the point where stats stop paying.
        helper.m_246336_(data.getEssenceBodyBonus() == body + 15
                && data.progression().credit("beast_essence_1") == 8L, "Only first five doses pay old permanent stats");
        // After the HIGH doses, the essence unlock tier equals SUPREME's ordinal, yet human arts
        // at SUPREME stay locked.
        helper.m_246336_(!BloodEssenceRules.humanArtsUnlocked(data, ItemTier.SUPREME)
                && data.getEssenceUnlockTier() == ItemTier.SUPREME.ordinal(), "Beast essence unlocks only demon knowledge");
        // Once soul state is set, consumption must fail.
        data.setSoulState(true);
        helper.m_246336_(!BeastBloodEssenceRules.consume(data, ItemTier.LOW), "Soul cannot consume");
        pass(helper, "consumption");
    }

    /**
     * Kills a MORTAL Qingqiu fox and a villager, each carrying a stored bone age in ticks. After
     * the delay, each must leave one corpse holding an essence aged 73, human for the villager and
     * the other kind for the fox.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 240)
    public static void essenceNativeAndVillagerRealDeath(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<LivingEntity> bodies = new ArrayList<>();
        QingqiuFoxEntity fox = ModEntities.QINGQIU_FOX.get().m_20615_(level);
        fox.initializeRealm(Realm.MORTAL);
        bodies.add(fox);
        bodies.add(EntityType.f_20492_.m_20615_(level));
        for (LivingEntity entity : bodies) {
            entity.m_146884_(helper.m_177449_(new BlockPos(3, 2, 3)).m_252807_());
            ((Mob) entity).m_21557_(true);
            ((Mob) entity).m_21530_();
            // 73 days of 24000 ticks each
            entity.getPersistentData().m_128356_("teldavo_cultivation:essence_bone_age_ticks", 1752000L);
            level.m_7967_(entity);
            GameTestEntityIsolationHooks.markFixture(helper, entity, "teldavo_gametest:beast_blood_essence_fixture");
            entity.m_6469_(level.m_269111_().m_287172_(), Float.MAX_VALUE);
        }

        // Uses a longer 120L delay than the NPC test before searching for corpses.
        helper.m_177306_(120L, () -> {
            for (LivingEntity body : bodies) {
                List<CorpseEntity> corpses = level.m_6443_(CorpseEntity.class,
                        new AABB(helper.m_177449_(BlockPos.f_121853_)).m_82400_(12.0),
                        corpse -> body.m_20148_().equals(corpse.getOwnerUuid()));
                helper.m_246336_(corpses.size() == 1, "One body after actual death clip: " + body.m_6095_());
                CorpseEntity corpse = corpses.get(0);
                // Removes the first loot stack that is either essence type. An empty stack means
                // the corpse had no essence, which fails the check below.
                ItemStack essence = corpse.takeLootStack(stack -> stack.m_41720_() instanceof HumanBloodEssenceItem
                        || stack.m_41720_() instanceof BeastBloodEssenceItem);
                helper.m_246336_(!essence.m_41619_() && HumanBloodEssenceItem.age(essence) == 73, "Exact persisted native age");
                helper.m_246336_((essence.m_41720_() instanceof HumanBloodEssenceItem) == (body instanceof Villager),
                        "Villager is human / fox is demon");
                corpse.m_146870_();
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
            pass(helper, "nativeDeaths");
        });
    }

    /**
     * Checks Qingqiu settlement reservation in two ways. A stub sampler reports every spot as
     * reserved, and the production site audit must reject it. A direct scan of the biome source
     * must then find both reserved and unreserved positions.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 200)
    public static void essenceQingqiuSectReservation(GameTestHelper helper) {
        Registry<Biome> registry = helper.m_177100_().m_9598_().m_175515_(Registries.f_256952_);
        Holder.Reference<Biome> plains = registry.m_246971_(Biomes.f_48202_);
        // Every biome argument is the plains holder, so only the Qingqiu source's own reservation
        // logic, driven by seed 19179, affects the results.
        QingqiuBiomeSource source = new QingqiuBiomeSource(new FixedBiomeSource(plains), 19179L, plains, plains, plains);
        // A one-element array lets the anonymous sampler below increment a counter the test can
        // read afterwards.
        int[] queries = {0};
        long[] audit = SectSettlementFeature.auditResolveCellSite(
                new SectSiteSelector.TerrainSampler() {
                    @Override
                    public int minBuildHeight() {
                        return -64;
                    }

                    @Override
                    public int maxBuildHeight() {
                        return 320;
                    }

                    @Override
                    public int rawBaseHeight(int x, int z, Heightmap.Types type) {
                        // A flat height of 65 everywhere keeps terrain from being a reason to
                        // reject a site.
                        return 65;
                    }

                    @Override
                    public Holder<Biome> noiseBiome(int x, int z) {
                        return plains;
                    }

                    @Override
                    public boolean reservedSettlement(int x, int z, int clearance) {
                        // Counts every reservation query, then reports the spot as reserved.
                        queries[0]++;
                        return true;
                    }
                },
                SectSettlementFeature.siteThresholdsForTest(), 19179L, 0, 0, 1.0F, false);
        // The reservation must have been queried at least once, and audit[0] must be 0.
        helper.m_246336_(queries[0] > 0 && audit[0] == 0L, "Production siting rejects reserved envelopes before world I/O");
        boolean reservedAny = false;
        boolean distantAny = false;
        // Samples 17 points along z = 0, from -12000 to 12000 in steps of 1500, each with a 224
        // clearance.
        for (int x = -12_000; x <= 12_000; x += 1_500) {
            boolean reserved = source.reservesSettlementNear(x, 0, 224);
            // Repeating the same query must give the same answer, so the result cannot depend on
            // earlier queries.
            helper.m_246336_(reserved == source.reservesSettlementNear(x, 0, 224), "Generation order independent");
            reservedAny |= reserved;
            distantAny |= !reserved;
        }
        // At least one sampled point must be reserved and at least one must be free.
        helper.m_246336_(reservedAny && distantAny, "Reservation protects Qingqiu while allowing distant sects");
        pass(helper, "settlementReservation");
    }
}
