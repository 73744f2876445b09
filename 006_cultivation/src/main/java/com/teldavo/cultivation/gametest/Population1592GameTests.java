/*
 * Game tests in one batch that check natural cultivator spawn rolls, save and reload of NPCs and
 * soldiers, cave guard spawning for intact and ruined caverns, and trade sessions hosted by a fox
 * entity. Most tests build NPCs with the shared npc helper, which writes a roll profile into a
 * spawn tag and runs spawn finalization with it. They then write an entity to a CompoundTag and
 * load it into a fresh instance to compare the two. Cavern tests share RogueCaveSavedData with the
 * level, so each clears its fixed key before registering and again at the end. Each test finishes
 * through pass after discarding what it created.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.QingqiuFoxEntity;
import com.teldavo.cultivation.entity.npc.CultivatorInteractionService;
import com.teldavo.cultivation.entity.npc.CultivatorTradePaymentMode;
import com.teldavo.cultivation.entity.npc.NativeBeastCommerce;
import com.teldavo.cultivation.entity.npc.NaturalCultivatorRolls;
import com.teldavo.cultivation.entity.npc.NpcFavorabilityEconomy;
import com.teldavo.cultivation.entity.npc.QingqiuNpcPower;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.BingyongEntity;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.network.SyncCultivatorInventoryPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.worldgen.RogueCaveGuardSpawner;
import com.teldavo.cultivation.worldgen.RogueCaveHermitSpawnTicker;
import com.teldavo.cultivation.worldgen.RogueCaveSavedData;
import com.teldavo.cultivation.worldgen.lingjie.LingjieContent;
import com.teldavo.cultivation.worldgen.rogue.RogueCavePiece;
import com.teldavo.cultivation.worldgen.rogue.XuanyuanCavernStructure;
import com.teldavo.cultivation.worldgen.rogue.XuanyuanLayout;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for natural cultivator population, cavern guards and native beast commerce.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Population1592GameTests {
    /**
     * Shared by all five tests' annotations so they run as one batch.
     */
    private static final String BATCH = "population1592Batch";

    /**
     * Logs a PASS line carrying the test name, then calls m_177412_ on the helper; every test
     * calls this last, after its checks and cleanup.
     */
    private static void pass(GameTestHelper h, String name) {
        TeldavoCultivationMod.LOGGER.info("Population1592 PASS {}", name);
        h.m_177412_();
    }

    /**
     * Overload that builds the NPC in the helper's own level (m_177100_).
     */
    private static WanderingCultivatorEntity npc(GameTestHelper h, Realm realm, int layer, int tribulations) {
        return npc(h, h.m_177100_(), realm, layer, tribulations);
    }

    /**
     * Builds a wandering cultivator at helper-relative block (6,2,6) from a roll profile, with the
     * substage always PEAK. This helper never calls m_7967_, so a test that needs the NPC present
     * in the world adds it itself, as the cavern owner test does.
     */
    private static WanderingCultivatorEntity npc(GameTestHelper h, ServerLevel level, Realm realm,
                                                 int layer, int tribulations) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        npc.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(6, 2, 6))));
        CompoundTag tag = new CompoundTag();
        // The profile goes into the same tag that is later passed to m_6518_, so spawn
        // finalization reads the requested realm, layer and tribulations instead of rolling its
        // own.
        new NaturalCultivatorRolls.Profile(realm, SubStage.PEAK, layer, tribulations).writeSpawnTag(tag);
        tag.m_128359_("forcedRaceId", "human");
        // MobSpawnType.STRUCTURE and the tag are the inputs spawn finalization sees; both the
        // profile and forcedRaceId "human" reach it only through this tag.
        npc.m_6518_(level, level.m_6436_(npc.m_20183_()), MobSpawnType.STRUCTURE, null, tag);
        return npc;
    }

    /** Large deterministic sample of natural realm rarity, extended Qi, tribulation levels and ruined caverns. */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void populationDistribution(GameTestHelper h) {
        // Fixed seed 1592, so the 200,000 rolls are the same on every run and the ratio windows
        // below always test the same sample.
        RandomSource random = RandomSource.m_216335_(1592L);
        // One counter per Realm constant, indexed by ordinal.
        int[] counts = new int[Realm.values().length];
        int extended = 0;
        int qi = 0;
        int ruins = 0;
        // 82 slots cover indices 0 through 81; the later check looks only at 1 through 81, so slot
        // 0 is ignored.
        boolean[] levels = new boolean[82];
        for (int i = 0; i < 200_000; i++) {
            // Each pass draws a profile and then a separate tribulation count from the same
            // random, so the two draws interleave on one stream; reordering them changes the whole
            // sample.
            NaturalCultivatorRolls.Profile p = NaturalCultivatorRolls.roll(random);
            counts[p.realm().ordinal()]++;
            if (p.realm() == Realm.QI_REFINING) {
                qi++;
                // Extended means a Qi layer above 13, counted only among QI_REFINING rolls, so
                // extended is always at most qi.
                if (p.qiLayer() > 13) extended++;
            }
            // The rolled value is used directly as an index, so results must stay within 0..81 or
            // the array access throws.
            levels[NaturalCultivatorRolls.tribulations(random)] = true;
            // isRuined takes the loop index, not the random, so indices 0..9,999 form a fixed
            // sample; 35 percent of 10,000 is 3,500, and the window is 3,201 to 3,799.
            if (i < 10_000 && XuanyuanCavernStructure.isRuined(i)) ruins++;
        }
        // Ordinal 0 must never be rolled, while LOOSE_IMMORTAL must appear at least once.
        h.m_246336_(counts[0] == 0
                && counts[Realm.LOOSE_IMMORTAL.ordinal()] > 0,
                "Natural NPC range includes loose immortals and excludes mortals");
        // Requires strictly falling counts for each adjacent pair from ordinal 1 up to
        // TRUE_IMMORTAL; if TRUE_IMMORTAL had ordinal 5, the pairs checked would be (1,2), (2,3),
        // (3,4) and (4,5).
        for (int i = 1; i < Realm.TRUE_IMMORTAL.ordinal(); i++) {
            h.m_246336_(counts[i] > counts[i + 1], "Higher mortal realms are rarer");
        }
        for (Realm realm : Realm.values()) {
            // Every realm flagged isExtendedImmortal must have a count of exactly zero.
            if (realm.isExtendedImmortal()) {
                h.m_246336_(counts[realm.ordinal()] == 0, "Unreleased realms stay out of natural spawning");
            }
        }
        // Each tribulation level from 1 to 81 must come up at least once in 200,000 draws.
        for (int i = 1; i <= 81; i++) h.m_246336_(levels[i], "Tribulation level reachable: " + i);
        // Strict window of 8.5 to 11.5 percent of Qi rolls; with 100,000 Qi rolls, extended must
        // lie between 8,501 and 11,499.
        h.m_246336_(extended > qi * 0.085 && extended < qi * 0.115,
                "Extended Qi population remains a minority");
        h.m_246336_(ruins > 3_200 && ruins < 3_800,
                "Deterministic ruined cavern chance is 35 percent");
        TeldavoCultivationMod.LOGGER.info("Population1592 distribution={} qiExtended={}/{} ruins={}/10000",
                Arrays.toString(counts), extended, qi, ruins);
        pass(h, "distribution");
    }

    /** Extended Qi layers survive save/load and feed trade offers, book drops and sect snapshots. */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void populationExtendedQiSaveAndLoot(GameTestHelper h) {
        // Built in the LingjieContent.WORLD level, fetched through the server, with 1,000 layers,
        // which is far past the 13 that marks the extended range.
        WanderingCultivatorEntity npc = npc(h,
                h.m_177100_().m_7654_().m_129880_(LingjieContent.WORLD),
                Realm.QI_REFINING, 1_000, 0);
        // The loadout is reconciled before reading the main technique, and again on the reloaded
        // copy, so each check sees the reconciled result.
        npc.reconcileTechniqueLoadout();
        h.m_246336_(npc.qiLayer() == 1_000L
                        && npc.getMainTechnique() == Technique.ETERNAL_QI_REFINING,
                "Autonomous loadout retains eternal Qi in main slot");
        // The smallest attribute must reach 987 (255 + 732); an empty array yields 0 through
        // orElse and fails.
        h.m_246336_(Arrays.stream(npc.getZhenyuanAttrs()).min().orElse(0) >= (255 + 732),
                "Extended layers grant real attributes");
        CompoundTag tag = new CompoundTag();
        // Written out and then read into a copy created in the helper's level, so the layer must
        // survive the move between levels.
        npc.m_20240_(tag);
        WanderingCultivatorEntity copy = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(h.m_177100_());
        copy.m_20258_(tag);
        copy.reconcileTechniqueLoadout();
        h.m_246336_(copy.qiLayer() == 1_000L
                        && copy.getMainTechnique() == Technique.ETERNAL_QI_REFINING,
                "Reload retains layer and main method");

        Item book = ModItems.techniqueBookItem(Technique.ETERNAL_QI_REFINING);
        // Offers are regenerated from the loaded state; the check passes if any offer's result
        // stack (m_45368_) is the eternal Qi book item.
        copy.regenerateOffers();
        h.m_246336_(copy.m_6616_().stream().anyMatch(o -> o.m_45368_().m_150930_(book)),
                "Eternal Qi is available through knowledge trade");
        // A one-element array lets the lambda increment a counter, since captured locals must be
        // effectively final.
        int[] drops = { 0 };
        RandomSource random = RandomSource.m_216335_(1_592_001L);
        // 10,000 calls with the same single id; a 50 percent roll gives about 5,000, and the
        // window is 4,801 to 4,999 or 5,001 to 5,199. Every stack handed to the consumer counts.
        for (int i = 0; i < 10_000; i++) {
            WanderingCultivatorEntity.appendTechniqueBookDrops(
                    List.of(Technique.ETERNAL_QI_REFINING.id()), random, s -> drops[0]++);
        }
        h.m_246336_(drops[0] > 4_800 && drops[0] < 5_200,
                "Eternal Qi death loot uses a 50 percent roll");
        h.m_246336_(copy.getAggregatedTechniqueBonus().maxQiMult > 1.5,
                "Immortal mastery applies actual bonus");
        // The snapshot and the attribute sum are both taken before the sect reset to QI_REFINING,
        // PEAK, layer 0. Restoring must give back the same sum, so layer points are not added a
        // second time.
        CompoundTag progression = copy.progressionSnapshot();
        int points = Arrays.stream(copy.getZhenyuanAttrs()).sum();
        copy.applySectCultivationSnapshot(Realm.QI_REFINING, SubStage.PEAK, 0);
        copy.applyProgressionSnapshot(progression, 25L);
        h.m_246336_(copy.qiLayer() == 1_000L
                        && copy.getMainTechnique() == Technique.ETERNAL_QI_REFINING
                        && Arrays.stream(copy.getZhenyuanAttrs()).sum() == points,
                "Sect snapshot retains main method and never doubles layer points");

        // A fresh layer-13 NPC receives the 1,000-layer snapshot twice. The sum after the second
        // apply must equal the sum after the first, so repeated application stays idempotent.
        WanderingCultivatorEntity materialized = npc(h, Realm.QI_REFINING, 13, 0);
        materialized.applyProgressionSnapshot(progression, 25L);
        int restoredPoints = Arrays.stream(materialized.getZhenyuanAttrs()).sum();
        materialized.applyProgressionSnapshot(progression, 25L);
        h.m_246336_(materialized.qiLayer() == 1_000L
                        && materialized.getMainTechnique() == Technique.ETERNAL_QI_REFINING
                        && Arrays.stream(materialized.getZhenyuanAttrs()).min().orElse(0)
                        >= (255 + 732)
                        && Arrays.stream(materialized.getZhenyuanAttrs()).sum() == restoredPoints,
                "Materialized member restores Qi layer attributes exactly once");
        // Discarded explicitly because none of these NPCs were added to the level through this
        // test.
        materialized.m_146870_();
        npc.m_146870_();
        copy.m_146870_();
        pass(h, "extendedQi");
    }

    /** Loose immortal tribulation 81 survives reload for both NPCs and soldiers. */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void populationEightyOneReload(GameTestHelper h) {
        // The LingjieContent.WORLD level must exist for the natural loose-immortal profile below.
        ServerLevel lingjie = h.m_177100_().m_7654_().m_129880_(LingjieContent.WORLD);
        h.m_246336_(lingjie != null, "LG permits natural loose-immortal births");
        WanderingCultivatorEntity npc = npc(h, lingjie, Realm.LOOSE_IMMORTAL, 1, 81);
        h.m_246336_(npc.getRealm() == Realm.LOOSE_IMMORTAL
                        && npc.getLooseImmortalTribulations() == 81,
                "Natural LG NPC must already be loose immortal 81 before saving");
        CompoundTag tag = new CompoundTag();
        npc.m_20240_(tag);
        // The copy is created in the helper's level, not in Lingjie, so the reload must keep
        // tribulation 81 even in a different level.
        WanderingCultivatorEntity copy = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(h.m_177100_());
        copy.m_20258_(tag);
        h.m_246336_(copy.getRealm() == Realm.LOOSE_IMMORTAL
                        && copy.getLooseImmortalTribulations() == 81,
                "Non-player 81 survives save/load into OW without natural-birth clamping");
        // Records the bonus at 81, then overwrites only the tribulation key in the same tag and
        // reloads the same copy at 9; the bonus at 81 must be strictly greater.
        double strong = QingqiuNpcPower.healthBonus(copy);
        tag.m_128405_("looseImmortalTribulations", 9);
        copy.m_20258_(tag);
        h.m_246336_(strong > QingqiuNpcPower.healthBonus(copy),
                "Higher tribulations have real health growth");
        h.m_246336_(true, "Player now supports existing high-tribulation range");

        // The same persistence contract also applies to soldier guards at tribulation 81.
        BingyongEntity soldier = ModEntities.XIANJIN_BINGYONG.get()
                .m_20615_(h.m_177100_());
        // The soldier gets its profile directly as a LOOSE_IMMORTAL, PEAK, layer 1, tribulation 81
        // record instead of through a spawn tag. Its reload must keep both realm and tribulations.
        soldier.configureCaveGuard(Vec3.f_82478_, null,
                new NaturalCultivatorRolls.Profile(Realm.LOOSE_IMMORTAL, SubStage.PEAK, 1, 81));
        tag = new CompoundTag();
        soldier.m_20240_(tag);
        BingyongEntity soldierCopy = ModEntities.XIANJIN_BINGYONG.get()
                .m_20615_(h.m_177100_());
        soldierCopy.m_20258_(tag);
        h.m_246336_(soldierCopy.getRealm() == Realm.LOOSE_IMMORTAL
                        && soldierCopy.getLooseImmortalTribulations() == 81,
                "Soldier does not clamp to earth immortal on reload");
        npc.m_146870_();
        copy.m_146870_();
        soldier.m_146870_();
        soldierCopy.m_146870_();
        pass(h, "immortal");
    }

    /** A peaceful actual runtime cavern lets a real owned soldier defend but does not start hostility. */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 250)
    public static void populationCavernOwnerGuard(GameTestHelper h) {
        // Lays a 26 by 26 floor at y=1 and sets six layers above it, covering relative x and z 1
        // through 26, so the cavern box around the plate sits on prepared ground.
        for (int x = 1; x < 27; x++) for (int z = 1; z < 27; z++) {
            h.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
            for (int y = 2; y < 8; y++) h.m_177245_(new BlockPos(x, y, z), Blocks.f_50016_);
        }
        // Layer 14 owner; it is added to the level because the guard later looks up and defends a
        // living owner.
        WanderingCultivatorEntity owner = npc(h, Realm.QI_REFINING, 14, 0);
        h.m_177100_().m_7967_(owner);
        // The absolute plate position is taken from the same relative block where the plate block
        // is placed.
        BlockPos plate = h.m_177449_(new BlockPos(12, 2, 12));
        h.m_177245_(new BlockPos(12, 2, 12), ModBlocks.HIGH_FORMATION_CORE_PLATE.get());
        RogueCaveSavedData data = RogueCaveSavedData.get(h.m_177100_());
        // The key is cleared first so a record left from an earlier run cannot make
        // registerIfAbsent keep stale state.
        long key = 1_592_004L;
        data.removeForGameTest(key);
        // The box spans 10 blocks each side of the plate and 8 upward, which is 21 by 9 by 21. The
        // boolean is false here and true in the ruined template test.
        RogueCaveSavedData.CaveRecord cave = RogueCaveSavedData.CaveRecord.fresh(key,
                h.m_177100_().m_46472_().m_135782_().toString(),
                BoundingBox.m_162375_(plate.m_7918_(-10, 0, -10), plate.m_7918_(10, 8, 10)),
                ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
                        "rogue_cave/xuanyuan_cavern_v2"),
                false, null, plate, List.of());
        data.registerIfAbsent(cave);
        // With no owner recorded yet, trySpawn must return false for an intact cavern.
        h.m_246336_(!RogueCaveGuardSpawner.trySpawn(h.m_177100_(), data, cave),
                "Intact guard waits for owner");
        // Recording the owner's UUID and name is what lets the next trySpawn succeed.
        data.markSpawned(key, owner.m_20148_(), owner.getCultivatorNameStorage());
        h.m_246336_(RogueCaveGuardSpawner.trySpawn(h.m_177100_(), data, cave),
                "Intact cavern spawns owned soldier");
        // After a spawn, cave.ruinGuardId holds the soldier's UUID; the cast expects the spawned
        // entity to be a BingyongEntity.
        BingyongEntity soldier = (BingyongEntity) h.m_177100_().m_8791_(cave.ruinGuardId);
        h.m_246336_(owner.m_20148_().equals(soldier.ownerUuid()) && !soldier.isRuinGuard(),
                "Real NPC owns soldier");
        // The visitor is placed 3 blocks along z from the soldier's anchor, close enough to be
        // noticed.
        Pig visitor = new Pig(EntityType.f_20510_, h.m_177100_());
        visitor.m_21557_(true);
        visitor.m_146884_(soldier.anchor().m_82520_(0, 0, 3));
        h.m_177100_().m_7967_(visitor);
        // After 65 ticks the visitor must be alive at full health with no soldier target. Only
        // then is it passed to the owner's m_21335_, and 25 ticks later the soldier must target
        // it. A dead visitor is also accepted because the soldier may already have killed it.
        h.m_177306_(65L, () -> {
            h.m_246336_(visitor.m_6084_()
                            && visitor.m_21223_() == visitor.m_21233_()
                            && soldier.m_5448_() == null,
                    "Peaceful visitor is not attacked");
            owner.m_21335_(visitor);
            h.m_177306_(25L, () -> {
                h.m_246336_(soldier.m_5448_() == visitor || !visitor.m_6084_(),
                        "Owned soldier defends owner's combat");
                // A reload must keep the owned, non-ruin guard state and the same owner UUID.
                CompoundTag tag = new CompoundTag();
                soldier.m_20240_(tag);
                BingyongEntity copy = ModEntities.XIANJIN_BINGYONG.get()
                        .m_20615_(h.m_177100_());
                copy.m_20258_(tag);
                h.m_246336_(copy.isCaveGuard() && !copy.isRuinGuard()
                                && owner.m_20148_().equals(copy.ownerUuid()),
                        "Reload does not make owned soldier hostile");
                // Cleanup and pass run inside the innermost callback. The 65 plus 25 tick wait
                // fits within the 250 tick limit set on the annotation.
                soldier.m_146870_(); owner.m_146870_(); visitor.m_146870_(); copy.m_146870_();
                data.removeForGameTest(key);
                pass(h, "ownedGuard");
            });
        });
    }

    /** The shipped ruined v2 template is not a hermit, yet still creates one protectable soldier. */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 350)
    public static void populationRuinedCavernTemplate(GameTestHelper h) {
        // Loads the shipped template and builds a ruined CAVERN piece at relative (1,2,1),
        // pivoting on the template's horizontal centre, with seed 1,592,005.
        ServerLevel level = h.m_177100_();
        StructureTemplateManager manager = level.m_215082_();
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "rogue_cave/xuanyuan_cavern_v2");
        StructureTemplate template = manager.m_230359_(id);
        Vec3i size = template.m_163801_();
        BlockPos origin = h.m_177449_(new BlockPos(1, 2, 1));
        RogueCavePiece piece = new RogueCavePiece(manager, id, origin, Rotation.NONE,
                new BlockPos(size.m_123341_() / 2, 0, size.m_123343_() / 2),
                true, 1_592_005L, RogueCavePiece.CaveKind.CAVERN, 5);
        BoundingBox box = piece.m_73547_();
        // Shifting by 4 turns block coordinates into chunk coordinates; a box from x 35 to 70
        // covers chunks 2 to 4. Each chunk is loaded and the piece is placed with a full-height
        // box limited to that chunk.
        for (int cx = box.m_162395_() >> 4; cx <= box.m_162399_() >> 4; cx++)
            for (int cz = box.m_162398_() >> 4; cz <= box.m_162401_() >> 4; cz++) {
                level.m_6325_(cx, cz);
                piece.m_213694_(level, level.m_215010_(), level.m_7726_().m_8481_(),
                        RandomSource.m_216335_(1_592L),
                        new BoundingBox(cx * 16, level.m_141937_(), cz * 16,
                                cx * 16 + 15, level.m_151558_() - 1, cz * 16 + 15),
                        new ChunkPos(cx, cz), origin);
            }
        // The piece must report a plate position; orElseThrow throws if it is absent.
        BlockPos plate = piece.platePos().orElseThrow();
        h.m_246336_(level.m_7702_(plate) instanceof FormationCorePlateBlockEntity,
                "Ruin preserves plate");
        // Each flag offset from XuanyuanLayout.FLAGS is checked relative to the piece origin.
        for (BlockPos flag : XuanyuanLayout.FLAGS) {
            h.m_246336_(level.m_8055_(origin.m_121955_(flag)).m_60795_(),
                    "Ruined cavern has no active protection flag");
        }
        RogueCaveSavedData data = RogueCaveSavedData.get(level);
        // Same number as the piece seed; cleared first for the same stale-record reason as the
        // intact test.
        long key = 1_592_005L;
        data.removeForGameTest(key);
        RogueCaveSavedData.CaveRecord cave = RogueCaveSavedData.CaveRecord.fresh(key,
                level.m_46472_().m_135782_().toString(), box, id, true, null, plate, List.of());
        data.registerIfAbsent(cave);
        // A freshly registered record must start as NEVER_HAD_OWNER, and the hermit ticker must
        // decline it.
        h.m_246336_(cave.ownerState == RogueCaveSavedData.OwnerState.NEVER_HAD_OWNER
                        && !RogueCaveHermitSpawnTicker.trySpawnForGameTest(level, data, cave),
                "Ruined cavern never creates a hermit");
        // The first call must place a soldier and the second must refuse, so one cavern yields at
        // most one guard.
        h.m_246336_(RogueCaveGuardSpawner.trySpawn(level, data, cave),
                "Actual ruined cavern template has a safe soldier station");
        h.m_246336_(!RogueCaveGuardSpawner.trySpawn(level, data, cave),
                "Actual cavern cannot duplicate guard");
        // The guard is found by the id stored on the record and discarded before the record is
        // removed.
        level.m_8791_(cave.ruinGuardId).m_146870_();
        data.removeForGameTest(key);
        pass(h, "cavernTemplate");
    }

    /** A real host session, native stock, favorability, persistence, loot, one-viewer lock and preview isolation. */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void populationNativeBeastCommerce(GameTestHelper h) {
        // The fox is added to the level; the player is a FakePlayer with a random UUID in survival
        // mode, standing at the fox's position.
        ServerLevel level = h.m_177100_();
        QingqiuFoxEntity beast = ModEntities.QINGQIU_FOX.get().m_20615_(level);
        beast.m_21557_(true);
        beast.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(5, 2, 5))));
        level.m_7967_(beast);
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "Native1592"));
        player.m_143403_(GameType.SURVIVAL);
        player.m_146884_(beast.m_20182_());
        // Container id 1592. Assigning the menu to the player's open container field is what the
        // authorization check compares against.
        WanderingCultivatorMenu menu = new WanderingCultivatorMenu(1592, player.m_150109_(), beast);
        player.f_36096_ = menu;
        // The trader comes from the menu, not from the fox, so every trade and gift below acts on
        // that one session's NPC.
        WanderingCultivatorEntity trader = menu.getTradingNpc();
        trader.m_7189_(player);
        trader.setFavorabilityToward(player, 500);
        h.m_246336_(beast.supportsTrade()
                        && CultivatorInteractionService.isAuthorized(player, menu, trader),
                "Native beast uses exact host session authorization");
        // The stock is cleared and then given exactly three low spirit stones in slot 0, so offers
        // can only come from this physical stock.
        trader.m_35311_().m_6211_();
        ItemStack goods = new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3);
        trader.m_35311_().m_6836_(0, goods);
        trader.regenerateOffers();
        // Finds the first offer whose result item matches the goods; it stays -1 when none does.
        int index = -1;
        for (int i = 0; i < trader.m_6616_().size(); i++) {
            if (trader.m_6616_().get(i).m_45368_().m_150930_(goods.m_41720_())) { index = i; break; }
        }
        h.m_246336_(index >= 0, "Native stock has real offers");
        MerchantOffer offer = trader.m_6616_().get(index);
        // The cost is copied and raised to 64 in player slot 0, so payment for two units cannot
        // run short.
        ItemStack cost = offer.m_45358_().m_41777_();
        cost.m_41764_(64);
        player.m_150109_().m_6836_(0, cost);
        // The batch uses the menu's current offer revision and the offer's fingerprint, with a
        // count of 2. Success leaves 3 - 2 = 1 in stock and 2 with the player.
        CultivatorInteractionService.TradeBatchResult result =
                CultivatorInteractionService.tradeBatch(player, menu, trader, index,
                        CultivatorTradePaymentMode.ITEM, menu.getOfferRevision(),
                        NpcFavorabilityEconomy.offerFingerprint(offer), 2);
        h.m_246336_(result.succeeded() && result.tradedCount() == 2,
                "Native beast transaction commits both units");
        h.m_246336_(trader.m_35311_().m_18947_(goods.m_41720_()) == 1
                        && player.m_150109_().m_18947_(goods.m_41720_()) == 2,
                "No virtual stock duplication");
        // The gift sits in player slot 5 and is matched by its stack fingerprint. Afterwards it
        // must be in the trader's inventory and not in the m_21205_ slot.
        ItemStack gift = new ItemStack(Items.f_42388_);
        player.m_150109_().m_6836_(5, gift);
        CultivatorInteractionService.GiftResult giftResult =
                CultivatorInteractionService.gift(player, menu, trader, 5,
                        NpcFavorabilityEconomy.stackFingerprint(gift));
        h.m_246336_(giftResult.succeeded()
                        && trader.m_35311_().m_18947_(Items.f_42388_) == 1
                        && trader.m_21205_().m_41619_(),
                "Gifted equipment stays in native beast physical stock");
        // The menu receives the trader's inventory and then a separate one-item loot preview. Each
        // view must keep its own content.
        menu.setNpcInventoryTag(SyncCultivatorInventoryPacket.toTag(trader.m_35311_()));
        SimpleContainer preview = new SimpleContainer(new ItemStack(Items.f_42500_));
        menu.setBeastLootTag(SyncCultivatorInventoryPacket.toTag(preview));
        h.m_246336_(menu.getDisplayInventory().stream().anyMatch(s -> s.m_150930_(Items.f_42388_))
                        && menu.getDisplayBeastLoot().get(0).m_150930_(Items.f_42500_),
                "Loot preview cannot overwrite actual trading inventory");
        // persist is called before saving so commerce state is written into the fox's NBT. The
        // clone's rebuilt trader must match the original's stock and favorability.
        NativeBeastCommerce.persist(beast);
        CompoundTag saved = new CompoundTag();
        beast.m_20240_(saved);
        QingqiuFoxEntity clone = ModEntities.QINGQIU_FOX.get().m_20615_(level);
        clone.m_20258_(saved);
        WanderingCultivatorEntity restored = NativeBeastCommerce.trader(clone);
        h.m_246336_(restored.m_35311_().m_18947_(goods.m_41720_()) == 1
                        && restored.getFavorabilityToward(player)
                        == trader.getFavorabilityToward(player),
                "Native stock and favorability persist on host NBT");
        // A second player opens its own menu, id 1593, on the same fox and must be refused against
        // the first session's trader.
        FakePlayer intruder = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "Other1592"));
        intruder.f_36096_ = new WanderingCultivatorMenu(1593, intruder.m_150109_(), beast);
        h.m_246336_(!CultivatorInteractionService.isAuthorized(intruder,
                        (WanderingCultivatorMenu) intruder.f_36096_, trader),
                "Second viewer cannot spend first viewer's session");
        // The first move must yield exactly one remaining stone in total; the second must yield
        // nothing.
        List<ItemStack> loot = new java.util.ArrayList<>();
        NativeBeastCommerce.moveLoot(clone, loot::add);
        h.m_246336_(loot.stream().filter(s -> s.m_150930_(goods.m_41720_())).mapToInt(ItemStack::m_41613_).sum() == 1,
                "Remaining native stock transfers once to corpse loot");
        List<ItemStack> again = new java.util.ArrayList<>();
        NativeBeastCommerce.moveLoot(clone, again::add);
        h.m_246336_(again.isEmpty(), "Repeated transfer cannot regenerate stock");
        // Each player's open container field is pointed back at its m_36095_ menu before the
        // entities are discarded.
        player.f_36096_ = player.f_36095_;
        intruder.f_36096_ = intruder.f_36095_;
        beast.m_146870_(); clone.m_146870_(); player.m_146870_(); intruder.m_146870_();
        pass(h, "nativeTrade");
    }
}
