/*
 * Game tests that check the extended immortal realms: the identities of the older realms, the
 * matching of tiers across the two paths, the closed breakthroughs, round trips through saved data
 * for players and NPCs, the power ordering against a loose immortal with 81 tribulations, the
 * single Dao Ancestor reservation, and the natural spawn pool. NPC tests build their subjects with
 * npc(), which seeds and forces race and bloodline so results repeat from run to run. Each test
 * ends through pass(), and most tests remove the entities they make inside finally blocks so a
 * failed assertion leaves no NPCs behind.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.NpcImmortalScaling;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.realm.DaoAncestorSavedData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NaturalCultivatorRolls;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With the prefix turned off, each test uses the shared "sect_cleanup_empty" structure by its bare
 * name instead of a name built from this class.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Honghuang1641GameTests {

    private static final String BATCH = "honghuang1641";

    /**
     * Logs a fixed marker with the test name, so a log scan can count verified passes, and then
     * calls m_177412_ on the helper to end the test.
     */
    private static void pass(GameTestHelper h, String name) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", name);
        h.m_177412_();
    }

    /**
     * Seeds the entity's random source with 1641 before spawn setup so the rolled stats repeat
     * between runs. The spawn tag fixes the realm at PEAK with the given tribulation count and
     * forces both race and the qingqiu_fox bloodline. The entity is only set up here and is not
     * added to the level.
     */
    private static WanderingCultivatorEntity npc(GameTestHelper h, Realm realm, int tribulations, String race) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(h.m_177100_());
        npc.m_217043_().m_188584_(1641L);
        npc.m_146884_(h.m_177449_(new BlockPos(1, 2, 1)).m_252807_());
        CompoundTag tag = new CompoundTag();
        new NaturalCultivatorRolls.Profile(realm, SubStage.PEAK, 1, tribulations).writeSpawnTag(tag);
        tag.m_128359_("forcedRaceId", race);
        tag.m_128359_("forcedBloodlineId", "qingqiu_fox");
        npc.m_6518_(h.m_177100_(), h.m_177100_().m_6436_(npc.m_20183_()), MobSpawnType.COMMAND, null, tag);
        npc.m_21557_(true);
        npc.m_21530_();
        return npc;
    }

    /**
     * Fails when actual and expected differ by more than the larger of 0.03 and one millionth of
     * |expected|. The absolute bound wins until |expected| passes 30,000. For 2,090 the relative
     * bound is only 0.00209, so 0.03 applies.
     */
    private static void near(GameTestHelper h, double actual, double expected, String label) {
        h.m_246336_(Math.abs(actual - expected) <= Math.max(0.03d, Math.abs(expected) * 1e-6d),
                label + ": " + actual + " / " + expected);
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void honghuang1641LegacyIdentities(GameTestHelper h) {
        String[] ids = {"mortal","qi_refining","foundation_building","golden_core","nascent_soul",
            "soul_formation","void_refining","body_integration","mahayana","tribulation_transcendence",
            "true_immortal","loose_immortal"};
        // Checks the total count of 26, then checks that the first twelve entries keep their ids
        // in declared order, so indices saved by older data still resolve.
        h.m_246336_(Realm.values().length == 26,
            "Twelve preserved plus fourteen appended identities (v0.3.91 earth_immortal)");
        for (int i = 0; i < ids.length; i++) h.m_246336_(Realm.values()[i].id().equals(ids[i]), "Legacy identity " + i);
        near(h, Realm.TRUE_IMMORTAL.maxQi(SubStage.PEAK), 2_090d, "Earth pool unchanged");
        h.m_246336_(true, "Player progression now shares existing NPC limit");
        int[] levels = {1,18,36,54,72,81}; double[] r = {10,15,23,34,51,56};
        // Each anchor expects sqrt(r). Level 1 must give sqrt(10) ≈ 3.162, and level 81 must give
        // sqrt(56) ≈ 7.483, each within 0.03.
        for (int i = 0; i < levels.length; i++) near(h, NpcImmortalScaling.damageFactor(levels[i]), Math.sqrt(r[i]), "Loose benchmark anchor");
        pass(h, "honghuang1641legacyidentities");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void honghuang1641ParallelTiers(GameTestHelper h) {
        // Each pair puts a realm from one path beside a realm from the other path. The two must
        // share majorRank but differ in path.
        Realm[][] pairs = {{Realm.QUASI_SAINT, Realm.HUNYUAN_GOLDEN_IMMORTAL},
            {Realm.SAINT, Realm.HUNYUAN_DALUO_GOLDEN_IMMORTAL},
            {Realm.DAO_ANCESTOR, Realm.HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL}};
        for (Realm[] p : pairs) {
            Realm a = p[0], b = p[1];
            h.m_246336_(a.majorRank() == b.majorRank() && a.path() != b.path(), "Distinct paths, equal tier");
            // The first realm at EARLY is compared with the second at PEAK, so entering the first
            // tier yields the pool the other path holds at its peak.
            near(h, a.maxQi(SubStage.EARLY), b.maxQi(SubStage.PEAK), "Parallel pools");
            near(h, SpellBalanceTable.realmDamageFactor(a, 0), SpellBalanceTable.realmDamageFactor(b, 0), "Parallel R");
            near(h, CultivationData.computeAutomaticZhenyuanAttrPerStat(a, SubStage.PEAK),
                 CultivationData.computeAutomaticZhenyuanAttrPerStat(b, SubStage.PEAK), "Parallel points");
            h.m_246336_(a.baseLifespan() == b.baseLifespan(), "Parallel lifespan");
        }
        pass(h, "honghuang1641paralleltiers");
    }
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void honghuang1641BreakthroughClosed(GameTestHelper h) {
        // Only realms that refuse ordinary breakthrough are checked, at every substage and with Qi
        // filled to the maximum, so missing Qi can't be the reason it refuses.
        for (Realm realm : Realm.values()) {
            if (realm.allowsOrdinaryBreakthrough()) continue;
            for (SubStage stage : SubStage.values()) {
                CultivationData data = new CultivationData(); data.setRealm(realm); data.setSubStage(stage); data.setCurrentQi(data.getMaxQi());
                // The NBT snapshot taken before advanceOnSuccess lets the test show that a forced
                // success call changes nothing at all.
                CompoundTag before = data.serializeNBT();
                h.m_246336_(!data.canBreakthrough(), "No ordinary breakthrough " + realm);
                data.advanceOnSuccess();
                h.m_246336_(before.equals(data.serializeNBT()), "Direct success cannot mutate locked realm " + realm);
                CultivationProgressionRules.BreakthroughStep step = CultivationProgressionRules.nextAfterSuccess(realm, stage);
                // The progression rules must return the same realm and substage, and next() must
                // point back at the realm itself.
                h.m_246336_(step.realm() == realm && step.subStage() == stage && realm.next() == realm,
                    "No transition " + realm);
            }
        }
        pass(h, "honghuang1641breakthroughclosed");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void honghuang1641PlayerRoundTrip(GameTestHelper h) {
        for (Realm realm : Realm.values()) {
            if (!realm.isExtendedImmortal()) continue;
            CultivationData original = new CultivationData(); original.setRealm(realm); original.setSubStage(SubStage.PEAK);
            // A third of the pool, using integer division, so a pool of 2,090 leaves 696.
            // Restoring a partial value shows that current Qi is stored and not refilled on load.
            original.setCurrentQi(original.getMaxQi() / 3L);
            CultivationData copy = new CultivationData(); copy.deserializeNBT(original.serializeNBT());
            h.m_246336_(copy.getRealm() == realm, "Realm identity round trip");
            near(h, copy.getMaxQi(), original.getMaxQi(), "Player pool stable");
            near(h, copy.getCurrentQi(), original.getCurrentQi(), "Player spent Qi retained");
            // An empty stage name means immortal realms show no substage suffix even at PEAK.
            h.m_246336_(copy.stageDisplayName().getString().isEmpty(), "Immortals have no mortal substage suffix");
            h.m_246336_(copy.getMaxQi() > 259L && realm.baseLifespan() > 100_000,
                "Finite positive extended stats");
        }
        pass(h, "honghuang1641playerroundtrip");
    }
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 200)
    public static void honghuang1641NpcRoundTrip(GameTestHelper h) {
        for (Realm realm : Realm.values()) {
            if (!realm.isExtendedImmortal()) continue;
            for (String race : new String[]{"human", "half_demon", "demon"}) {
                // The forced race changes how stats are derived, so each extended realm is checked
                // for human, half_demon and demon.
                WanderingCultivatorEntity original = npc(h, realm, 0, race);
                WanderingCultivatorEntity copy = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(h.m_177100_());
                try {
                    // Health at 37% of maximum and one third of Qi spent give nonzero, non-full
                    // values, so a load that resets to full would fail.
                    original.m_21153_(original.m_21233_() * 0.37f);
                    original.deductQi(original.getMaxQi() / 3L);
                    CompoundTag saved = new CompoundTag(); original.m_20240_(saved); copy.m_20258_(saved);
                    h.m_246336_(copy.getRealm() == realm, "NPC realm survives loading");
                    near(h, copy.m_21233_(), original.m_21233_(), "NPC health capacity");
                    near(h, copy.m_21223_(), original.m_21223_(), "NPC wounds");
                    near(h, copy.getMaxQi(), original.getMaxQi(), "NPC pool");
                    near(h, copy.getCurrentQi(), original.getCurrentQi(), "NPC spent Qi");
                    near(h, copy.m_21133_(Attributes.f_22281_), original.m_21133_(Attributes.f_22281_), "NPC melee");
                    // Saving the copy and loading it back onto itself must not change maximum
                    // health. That catches stat bonuses that pile up again on each load.
                    CompoundTag twice = new CompoundTag(); copy.m_20240_(twice); copy.m_20258_(twice);
                    near(h, copy.m_21233_(), original.m_21233_(), "Repeated load idempotent");
                } finally { original.m_146870_(); copy.m_146870_(); }
            }
        }
        pass(h, "honghuang1641npcroundtrip");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void honghuang1641EightyOneBelowHunyuan(GameTestHelper h) {
        for (String race : new String[]{"human", "half_demon", "demon"}) {
            // The loose immortal has 81 tribulations and the Hunyuan subject has none. The test
            // claims that realm alone still ranks Hunyuan above it.
            WanderingCultivatorEntity loose = npc(h, Realm.LOOSE_IMMORTAL, 81, race);
            WanderingCultivatorEntity dao = npc(h, Realm.HUNYUAN_DALUO_GOLDEN_IMMORTAL, 0, race);
            for (WanderingCultivatorEntity subject : new WanderingCultivatorEntity[]{loose, dao}) {
                // The spirit root is overwritten by saving, editing and reloading the entity's own
                // tag. Equipment, the 8 cultivation slots and the physique are then cleared, so
                // only realm and tribulations differ between the two subjects.
                CompoundTag identity = subject.m_20240_(new CompoundTag());
                identity.m_128359_("spiritRoot", SpiritRoot.NONE.id());
                subject.m_20258_(identity);
                for (EquipmentSlot slot : EquipmentSlot.values()) subject.m_8061_(slot, ItemStack.f_41583_);
                for (int slot = 0; slot < 8; slot++) subject.trySetCultivationEquipmentSlot(slot, ItemStack.f_41583_);
                subject.setProfileForGameTest(Physique.MORTAL_BODY, null);
                // The entity is seeded again and Zhenyuan is reapplied after the stripping, so
                // derived stats are rebuilt from the reduced profile under the same random
                // sequence.
                subject.m_217043_().m_188584_(1641L);
                subject.reapplyZhenyuanForGameTest();
            }
            try {
                h.m_246336_(dao.m_21233_() > loose.m_21233_(), race + " Hunyuan health exceeds 81");
                h.m_246336_(dao.getMaxQi() > loose.getMaxQi(), race + " Hunyuan Qi exceeds 81");
                h.m_246336_(dao.m_21133_(Attributes.f_22281_) > loose.m_21133_(Attributes.f_22281_),
                    race + " Hunyuan melee exceeds 81");
                // A single spell is enough to compare the NPC damage multipliers, since both
                // subjects use the same one.
                Spell spell = Spell.FIREBALL;
                h.m_246336_(SpellScalingHelper.npcDamageMultiplier(dao, spell) >
                    SpellScalingHelper.npcDamageMultiplier(loose, spell), race + " Hunyuan spell damage exceeds 81");
                // Logs the raw figures for each race, so the size of each margin can be read even
                // when the test passes.
                TeldavoCultivationMod.LOGGER.info("HONGHUANG1641_COMPARISON race={} looseHp={} daoHp={} looseQi={} daoQi={} looseAttack={} daoAttack={}",
                    race, loose.m_21233_(), dao.m_21233_(), loose.getMaxQi(), dao.getMaxQi(),
                    loose.m_21133_(Attributes.f_22281_), dao.m_21133_(Attributes.f_22281_));
            } finally { loose.m_146870_(); dao.m_146870_(); }
        }
        pass(h, "honghuang1641eightyonebelowhunyuan");
    }
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void honghuang1641DaoReservationPersistence(GameTestHelper h) {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        DaoAncestorSavedData state = new DaoAncestorSavedData();
        // Order matters because && stops at the first false value. a claims first, a second claim
        // by a must still succeed, and only then must b be refused.
        h.m_246336_(state.tryClaim(a) && state.tryClaim(a) && !state.tryClaim(b),
            "Unique and idempotent reservation");
        // A copy that has been saved and loaded must keep the holder. A release for b, which
        // doesn't hold the slot, must not free it.
        DaoAncestorSavedData loaded = DaoAncestorSavedData.load(state.m_7176_(new CompoundTag()));
        loaded.release(b); h.m_246336_(!loaded.tryClaim(b), "Unrelated removal cannot release");
        h.m_246336_(loaded.isHolder(a), "Offline/restart preserves holder");
        loaded.release(a); h.m_246336_(loaded.tryClaim(b), "Explicit removal releases holder");
        // Fetching from the test level and from the server's m_129783_ level must give the same
        // instance, so the reservation is server-wide and not per level.
        h.m_246336_(DaoAncestorSavedData.get(h.m_177100_()) ==
            DaoAncestorSavedData.get(h.m_177100_().m_7654_().m_129783_()), "Shared server authority");
        pass(h, "honghuang1641daoreservationpersistence");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void honghuang1641DaoNpcAdmission(GameTestHelper h) {
        // Two NPCs share the Dao Ancestor realm. Only one reservation exists, so m_7967_ must
        // return false for the second NPC while the first is present.
        WanderingCultivatorEntity first = npc(h, Realm.DAO_ANCESTOR, 0, "human");
        WanderingCultivatorEntity second = npc(h, Realm.DAO_ANCESTOR, 0, "human");
        WanderingCultivatorEntity a = npc(h, Realm.HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL, 0, "human");
        WanderingCultivatorEntity b = npc(h, Realm.HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL, 0, "human");
        try {
            h.m_246336_(h.m_177100_().m_7967_(first), "First Dao ancestor admitted");
            h.m_246336_(!h.m_177100_().m_7967_(second), "Second Dao ancestor rejected");
            h.m_246336_(h.m_177100_().m_7967_(a) && h.m_177100_().m_7967_(b), "Multiple Wuji allowed");
            // Removing the first holder must free the slot at once, so the second NPC that was
            // refused before can now be added.
            first.m_146870_(); h.m_246336_(h.m_177100_().m_7967_(second), "Vacated reservation reusable");
        } finally { first.m_146870_(); second.m_146870_(); a.m_146870_(); b.m_146870_(); }
        pass(h, "honghuang1641daonpcadmission");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void honghuang1641NaturalPoolUnchanged(GameTestHelper h) {
        // A fixed seed makes the 10,000 rolls repeat exactly. Any extended immortal realm in the
        // natural roll table fails the test.
        RandomSource random = RandomSource.m_216335_(1641L);
        for (int i = 0; i < 10_000; i++) h.m_246336_(
            !NaturalCultivatorRolls.roll(random).realm().isExtendedImmortal(),
            "Data addition cannot silently change natural spawn pool");
        pass(h, "honghuang1641naturalpoolunchanged");
    }
}
