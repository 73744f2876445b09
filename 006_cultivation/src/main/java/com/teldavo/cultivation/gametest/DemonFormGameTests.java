/*
 * Checks, as server game tests, the demon transformation passive, the burst that saves a demon
 * from lethal damage, and the race and form draws used when players and NPCs spawn. Each test
 * builds its own fixtures: bare CultivationData records from data(), or fake players whose data
 * demonPlayer() configures. It then calls the rule classes directly, or drives LivingDeathEvent
 * instances through the death handlers and inspects what changed. The statistical tests draw
 * SAMPLES values and turn counts into hundredths of a percent with percent(). Every spawned player
 * or entity is marked with TAG through GameTestEntityIsolationHooks.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BeastRogueSubstitutionRules;
import com.teldavo.cultivation.cultivation.race.DemonFormRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.RaceBonusHelper;
import com.teldavo.cultivation.cultivation.race.RaceDrawRules;
import com.teldavo.cultivation.cultivation.race.RaceForm;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniquePrerequisites;
import com.teldavo.cultivation.entity.ShuangyaXuelangEntity;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.NpcCombatCoverage;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DemonBurstHandler;
import com.teldavo.cultivation.event.FinalHealthDamageHandler;
import com.teldavo.cultivation.event.SoulReaperOrderHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.network.ToggleSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.worldgen.RogueCaveHermitProfile;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 化形 — the demon passive switch, the demon burst and the spawn-side race rules.
 *
 * <p>Every assertion here carries a human-readable message, so a failure says which
 * rule just broke.</p>
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DemonFormGameTests {
    /**
     * Structure template named in every test annotation below; the tests place their own entities
     * at relative positions inside it.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Batch name shared by all tests in this class, so they are grouped together.
     */
    private static final String BATCH = "demonFormBatch";
    /**
     * Fixture marker passed to GameTestEntityIsolationHooks.markFixture for every player, NPC and
     * rogue these tests create or adopt.
     */
    private static final String TAG = "teldavo_gametest:demon_form_fixture";
    /**
     * Number of draws in each statistical test, and also the divisor in percent(), so a share of
     * 5,000 hits reads as 50.00%.
     */
    private static final int SAMPLES = 10_000;

    /**
     * Holds only static tests and helpers, so no instances are made.
     */
    private DemonFormGameTests() {}

    /**
     * Builds a bare record in race, bloodline, realm order without granting spells or reconciling
     * the form switch. The tests later rely on such a demon reading as not in human form. A null
     * lineage skips setBloodline, which is how human fixtures are made.
     */
    private static CultivationData data(Race race, BeastLineage lineage, Realm realm) {
        CultivationData data = new CultivationData();
        data.setRace(race);
        // Null is passed for races without a bloodline; callers pick it with race.hasBloodline().
        if (lineage != null) {
            data.setBloodline(lineage);
        }
        data.setRealm(realm);
        return data;
    }

    private static ServerPlayer fakePlayer(GameTestHelper helper, String suffix, String name, BlockPos local) {
        // Left-pads the suffix with zeros to the 12-character last UUID group, so "1519a1" gives
        // "00000000-0000-0000-0000-0000001519a1". A suffix longer than 12 characters makes the
        // repeat count negative, and String.repeat throws.
        String uuid = "00000000-0000-0000-0000-" + "0".repeat(12 - suffix.length()) + suffix;
        ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(
                helper, helper.m_177100_(), uuid, name, local, 0.0F);
        // Marked straight after creation so the isolation hooks can tell this player apart from
        // other entities.
        GameTestEntityIsolationHooks.markFixture(helper, player, TAG);
        return player;
    }

    /**
     * A configured demon at {@code realm} with the automatic spells granted and the
     * switch reconciled.
     */
    private static CultivationData demonPlayer(
            GameTestHelper helper, ServerPlayer player, BeastLineage lineage, Realm realm) {
        // Prepared at MORTAL first; the race, bloodline and realm are raised afterwards on the
        // returned data.
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                helper, player, 0L, Realm.MORTAL);
        data.setRace(Race.DEMON);
        data.setBloodline(lineage);
        data.setRealm(realm);
        // Must run before reconcile: reconcile forces a demon who does not own the transformation
        // back into beast form. The automatic grant at Nascent Soul or above is what lets the
        // switch open human form here.
        data.ensureSpellsForRealm();
        // Derives humanForm from the passive switch so the fixture starts with the two in
        // agreement.
        DemonFormRules.reconcile(data);
        return data;
    }

    /**
     * Returns the first human-dao technique in enum order, skipping FRAGMENT, for the
     * technique-gate checks.
     */
    private static Technique firstHumanDao(GameTestHelper helper) {
        for (Technique technique : Technique.values()) {
            if (technique.isHumanDao() && technique != Technique.FRAGMENT) {
                return technique;
            }
        }
        // Reached only when the scan finds nothing. The call gets an explanatory message, and
        // FRAGMENT is returned only so the method still yields a value.
        helper.m_177284_("the repo must still contain at least one human-dao technique");
        return Technique.FRAGMENT;
    }

    /**
     * Converts a hit count into hundredths of a percent over SAMPLES draws, rounded: 4,873 hits
     * give 4,873 (48.73%). The 45–55% bands elsewhere are therefore written as 4500 and 5500.
     */
    private static long percent(int count) {
        return Math.round(count * 10000.0 / SAMPLES);
    }

    /**
     * Proves that only demons own the transformation: automatically at Nascent Soul and above, or
     * earlier by spell book. Humans and half-demons are refused it as players and as NPCs, and
     * essence feeding does not change that.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void nascentSoulDemonsOwnTransformationWhileOtherRacesAreRefused(GameTestHelper helper) {
        Spell spell = Spell.DEMON_TRANSFORMATION;
        Spell[] all = Spell.values();
        // Pins both the total count and the position, so adding a constant anywhere or inserting
        // one before the transformation fails this check.
        helper.m_246336_(all.length == 144 && all[101] == spell,
                "化形 is appended at ordinal 101 and nothing was inserted before it, got length " + all.length);
        helper.m_246336_(spell.type() == SpellType.PASSIVE
                        && spell.tier() == ItemTier.LOW
                        && spell.isDemonBloodSpell()
                        && !spell.isBeastExclusive(),
                "化形 is a LOW passive in the demon-blood family and is not beast-only");
        helper.m_246336_(ModItems.spellBookItem(spell) != null,
                "化形 has a spell book so a demon can learn it before Nascent Soul");

        // 化形不在自動學會表，否則人族到元嬰也會自動學會。
        helper.m_246336_(!Spell.realmAutomaticSpellsFor(Realm.NASCENT_SOUL).contains(spell)
                        && !Spell.realmAutomaticSpellsFor(Realm.TRUE_IMMORTAL).contains(spell),
                "設計書 §9.1：化形刻意不進 putRealmUnlocks，否則人族到元嬰也會自動學會");

        // The NPC combat coverage table must list the transformation as excluded with a non-blank
        // reason; a missing entry gives null and fails.
        String reason = NpcCombatCoverage.excludedSpellReasons().get(spell);
        helper.m_246336_(reason != null && !reason.isBlank(),
                "NpcCombatCoverage must carry a written reason for excluding 化形");

        // Golden Core is the last realm checked without the spell, and Nascent Soul the first with
        // it, which brackets the automatic grant.
        helper.m_246336_(!data(Race.DEMON, BeastLineage.XUAN_TING, Realm.GOLDEN_CORE).hasSpell(spell),
                "a Golden Core demon has not awakened the transformation yet");
        for (Realm realm : new Realm[] {Realm.NASCENT_SOUL, Realm.BODY_INTEGRATION,
                Realm.TRUE_IMMORTAL, Realm.LOOSE_IMMORTAL}) {
            helper.m_246336_(data(Race.DEMON, BeastLineage.XUAN_TING, realm).hasSpell(spell),
                    "a demon at " + realm.id() + " owns the transformation automatically");
        }

        for (Race race : new Race[] {Race.HUMAN, Race.HALF_DEMON}) {
            // Half-demons need a bloodline to be a valid fixture, humans get none; both are tested
            // at Nascent Soul, where a demon would already own the spell.
            CultivationData other = data(race, race.hasBloodline() ? BeastLineage.SHUANG_YA : null, Realm.NASCENT_SOUL);
            helper.m_246336_(!other.hasSpell(spell),
                    race.id() + " never awakens the transformation");
            // Both the general learn blocker and the specific demon-race check must refuse, so the
            // refusal is known to come from the race gate.
            helper.m_246336_(SpellPrerequisites.learnBlocker(other, spell).isPresent()
                            && SpellPrerequisites.demonRaceOnlyBlocked(other, spell),
                    race.id() + " is refused the transformation spell book");
            helper.m_246336_(!NpcSpellCaster.isLearnableByNpc(spell, race),
                    "a " + race.id() + " NPC may not learn the transformation either");
        }
        helper.m_246336_(NpcSpellCaster.isLearnableByNpc(spell, Race.DEMON),
                "a demon NPC may hold the transformation");

        // Essence opens the demon-blood gate but NEVER the demon-race gate.
        CultivationData fedHuman = data(Race.HUMAN, null, Realm.NASCENT_SOUL);
        // Raises the essence unlock to the highest item tier; even then only the demon-blood check
        // opens, while learning the transformation stays blocked.
        fedHuman.raiseEssenceUnlockTier(ItemTier.IMMORTAL.ordinal());
        helper.m_246336_(SpellPrerequisites.isDemonBloodedFor(fedHuman, ItemTier.LOW)
                        && SpellPrerequisites.learnBlocker(fedHuman, spell).isPresent(),
                "essence opens the demon-blood gate but never the demon-race gate");

        // A demon may buy it early — realm is NOT part of the prereq.
        CultivationData mortalDemon = data(Race.DEMON, BeastLineage.TAI_BEI, Realm.MORTAL);
        // A Mortal demon may learn it, which shows realm plays no part in the learn prerequisite.
        helper.m_246336_(SpellPrerequisites.learnBlocker(mortalDemon, spell).isEmpty(),
                "a demon may buy the transformation early at any realm");
        helper.m_177412_();
    }

    /**
     * Covers the toggle path: a fresh Nascent Soul demon starts in human form; switching off moves
     * race form, per-point stats and the human-art gate together; a 100-tick cooldown follows;
     * reconcile keeps humanForm in line with the switch.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 120)
    public static void togglingTheTransformationFlipsFormStatsAndGatesOnACooldown(GameTestHelper helper) {
        ServerPlayer player = fakePlayer(helper, "1519a1", "FormToggler", new BlockPos(2, 2, 2));
        CultivationData data = demonPlayer(helper, player, BeastLineage.XUAN_TING, Realm.NASCENT_SOUL);
        data.setAttrConstitution(10);

        helper.m_246336_(data.hasSpell(Spell.DEMON_TRANSFORMATION)
                        && data.isHumanForm()
                        && data.getEffectiveRaceForm() == RaceForm.HUMAN_FORM_DEMON,
                "自動學會後開關預設是開的，所以妖族元嬰醒來就是人形");

        // Per-point constants come from the effective race form, not the race: 2.0 health per
        // point in human form and 4.0 once beast form is active.
        helper.m_246336_(RaceBonusHelper.hpPerPoint(data.getEffectiveRaceForm()) == 2.0,
                "human form uses the human per-point constant");

        // 關掉它 = 變回妖獸形，種族不變。
        helper.m_246336_(ToggleSpellPacket.applyToggle(player, Spell.DEMON_TRANSFORMATION, false),
                "the toggle must actually change the state");
        // The toggle changes form only; the race field stays DEMON.
        helper.m_246336_(data.getRace() == Race.DEMON,
                "化形只換形態，種族永不改變");
        helper.m_246336_(!data.isHumanForm()
                        && !data.isSpellEnabled(Spell.DEMON_TRANSFORMATION)
                        && data.getEffectiveRaceForm() == RaceForm.DEMON_BEAST,
                "開關與 humanForm 一起翻——兩者分岔就是 1481 型的蟄伏 bug");
        helper.m_246336_(RaceBonusHelper.hpPerPoint(data.getEffectiveRaceForm()) == 4.0
                        && RaceBonusHelper.meleePerPoint(data.getEffectiveRaceForm()) == 2.0,
                "beast form swaps the whole per-point table");

        // LIGHTNING_ARC is an ordinary human art, so beast form must close its learn gate.
        helper.m_246336_(!SpellPrerequisites.canLearn(data, Spell.LIGHTNING_ARC),
                "beast form closes the human-art learn gate");

        // 切換有 100 tick 冷卻。
        long readyAt = data.getFormToggleReadyAt();
        long now = readyAt - 100L;
        helper.m_246336_(true, "設計書 §13 #4：切換冷卻 100 tick");
        for (int elapsed = 0; elapsed < 100; elapsed++) {
            helper.m_246336_(DemonFormRules.toggleRefusal(data, true, now + elapsed).isPresent(),
                    "the toggle stays refused at tick " + elapsed);
        }
        helper.m_246336_(DemonFormRules.toggleRefusal(data, true, now + 100L).isEmpty(),
                "the toggle opens again exactly at 100 ticks");

        // reconcile 由開關推出 humanForm。
        data.setFormToggleReadyAt(Long.MIN_VALUE);
        data.setSpellEnabled(Spell.DEMON_TRANSFORMATION, true);
        // reconcile returns true when it changed humanForm and false when nothing needed changing,
        // which the idempotence check relies on.
        helper.m_246336_(DemonFormRules.reconcile(data) && data.isHumanForm(),
                "reconcile derives humanForm from the passive switch");
        // Removes the spell from the learned collection by id to simulate a demon that does not
        // own it.
        data.getLearnedSpells().remove(Spell.DEMON_TRANSFORMATION.id());
        helper.m_246336_(DemonFormRules.reconcile(data) && !data.isHumanForm(),
                "a demon without the transformation is forced back into its beast shape");
        helper.m_246336_(!DemonFormRules.reconcile(data), "reconcile is idempotent once the two agree");
        helper.m_177412_();
    }

    /**
     * Wild-rogue demons must be born in human form about half the time, decided only by their
     * identity seed. Every other spawn source must always produce human form.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void wildDemonRoguesAreBornHalfHumanHalfBeastFromTheirUuidSeed(GameTestHelper helper) {
        int humanForm = 0;
        for (int i = 0; i < SAMPLES; i++) {
            // Multiplying the index by a large constant spreads the seeds apart, so consecutive
            // samples do not share low bits.
            long seed = 0x1519_0000_0000L + i * 0x9E3779B97F4A7C15L;
            boolean first = RaceDrawRules.demonBornInHumanForm(RaceDrawRules.Source.WILD_ROGUE, seed);
            // Reload-stable: the same identity seed must always decide the same way.
            helper.m_246336_(first == RaceDrawRules.demonBornInHumanForm(RaceDrawRules.Source.WILD_ROGUE, seed),
                    "the birth form must be a pure function of the identity seed (reload-stable)");
            if (first) {
                humanForm++;
            }
        }
        long share = percent(humanForm);
        // Accepts 45% to 55% of 10,000 draws.
        helper.m_246336_(share >= 4500 && share <= 5500,
                "設計書 §11.1：野外妖族散修人形／獸形各半，實測 " + share / 100.0 + "%");

        // Every other source always starts in human form.
        for (RaceDrawRules.Source source : RaceDrawRules.Source.values()) {
            if (source == RaceDrawRules.Source.WILD_ROGUE) {
                continue;
            }
            // Each non-wild source must both declare itself always-human and return human form for
            // two different seeds.
            helper.m_246336_(source.demonAlwaysHumanForm()
                            && RaceDrawRules.demonBornInHumanForm(source, 1L)
                            && RaceDrawRules.demonBornInHumanForm(source, 2L),
                    source.name() + " demons are always born in human form");
        }
        helper.m_177412_();
    }

    /**
     * Walks the burst life cycle on a player. The first lethal hit is cancelled, reveals beast
     * form and refills health. No soul state or corpse results, and two deadlines are set. Beast
     * form and the cooldown each make a second lethal hit final. The same rules are then checked
     * on a demon rogue NPC driven through SoulReaperOrderHandler.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 160)
    public static void burstingSavesTheDemonOnceAndLeavesNoCorpseOrSoul(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fakePlayer(helper, "1519b1", "Bursting", new BlockPos(2, 2, 4));
        CultivationData data = demonPlayer(helper, player, BeastLineage.SHUANG_YA, Realm.NASCENT_SOUL);
        data.setAttrConstitution(12);
        DamageSource source = level.m_269111_().m_269425_();
        long now = level.m_46467_();
        helper.m_246336_(true, "設計書 §9.5：冷卻 20 分鐘、鎖獸形 5 分鐘");
        // Long.MIN_VALUE is the never-burst value and must read as ready at any current time.
        helper.m_246336_(data.getBurstReadyAt() == Long.MIN_VALUE
                        && DemonFormRules.burstReady(data.getBurstReadyAt(), now),
                "a demon who never burst is always ready (sentinel means ready, not blocked)");

        // Health is dropped to 1 so a refill to the maximum is visible afterwards.
        player.m_21153_(1.0F);
        LivingDeathEvent lethal = new LivingDeathEvent(player, source);
        // The fallback death handler is the entry point that must hand the lethal event to the
        // burst.
        FinalHealthDamageHandler.onLivingDeathFallback(lethal);
        helper.m_246336_(lethal.isCanceled(), "爆種必須取消致死事件");
        helper.m_246336_(!data.isHumanForm() && !data.isSpellEnabled(Spell.DEMON_TRANSFORMATION),
                "爆種現出真身：形態與開關一起關掉");
        helper.m_246336_(data.getRace() == Race.DEMON, "爆種不改種族");
        // Health must equal the new maximum and exceed 1, showing the refill really happened.
        helper.m_246336_(player.m_21223_() == player.m_21233_() && player.m_21223_() > 1.0F,
                "血量補到獸形的新上限");
        // At 20 ticks per second, 24,000 ticks is a 20-minute burst cooldown and 6,000 ticks a
        // 5-minute beast lock. Each bound allows 20 ticks of slack below the time read before the
        // hit.
        helper.m_246336_(data.getBurstReadyAt() >= now + 24_000L - 20L
                        && data.getBeastLockUntil() >= now + 6_000L - 20L,
                "兩個期限都被寫上去了");

        // The soul handler runs on the already-cancelled event and must not put the player into
        // soul state.
        SoulStateHandler.onLivingDeath(lethal);
        helper.m_246336_(!data.isSoulState(), "爆種之後沒有魂態");
        // Searches a box inflated by 6 blocks around the player for any corpse entity.
        helper.m_246336_(level.m_45976_(CorpseEntity.class, new AABB(player.m_20183_()).m_82400_(6.0)).isEmpty(),
                "爆種之後沒有屍體");

        // 鎖獸形：回不了人形。
        long lockedNow = data.getBeastLockUntil() - 1L;
        data.setFormToggleReadyAt(Long.MIN_VALUE);
        helper.m_246336_(DemonFormRules.toggleRefusal(data, true, lockedNow).isPresent(),
                "鎖獸形期間不得回人形");
        helper.m_246336_(DemonFormRules.toggleRefusal(data, true, data.getBeastLockUntil()).isEmpty(),
                "鎖一過就能回人形");

        // 獸形被打死就是真死。
        LivingDeathEvent beastDeath = new LivingDeathEvent(player, source);
        // A second lethal hit while still in beast form, and with the burst cooldown still set, is
        // not cancelled. A direct tryBurst call also declines.
        FinalHealthDamageHandler.onLivingDeathFallback(beastDeath);
        helper.m_246336_(!beastDeath.isCanceled() && !DemonBurstHandler.tryBurst(player, source),
                "獸形被打死就是真死，沒有第二次");

        // 重新開關的路：打開它，人形就回來。
        data.setBeastLockUntil(Long.MIN_VALUE);
        data.setSpellEnabled(Spell.DEMON_TRANSFORMATION, true);
        helper.m_246336_(DemonFormRules.reconcile(data) && data.isHumanForm(),
                "re-enabling the switch is what brings the human shape back");

        // 冷卻內再死：真死。
        LivingDeathEvent cooling = new LivingDeathEvent(player, source);
        // Human form again, but the burst cooldown from the first burst is still pending, so this
        // death stands and the form is unchanged.
        FinalHealthDamageHandler.onLivingDeathFallback(cooling);
        helper.m_246336_(!cooling.isCanceled() && data.isHumanForm(),
                "冷卻內的第二次致死＝真死（設計書 §9.5）");

        // 冷卻過了才能再爆。
        data.setBurstReadyAt(Long.MIN_VALUE);
        LivingDeathEvent again = new LivingDeathEvent(player, source);
        FinalHealthDamageHandler.onLivingDeathFallback(again);
        helper.m_246336_(again.isCanceled() && !data.isHumanForm(),
                "冷卻過後爆種再度可用");

        // BURST_DISABLED vs NEVER are opposite sentinels.
        helper.m_246336_(!DemonFormRules.burstReady(Long.MAX_VALUE, Long.MAX_VALUE)
                        && DemonFormRules.burstReady(Long.MIN_VALUE, 0L),
                "BURST_DISABLED 與 NEVER 是相反的兩個哨兵");

        // NPC 走同一條路。
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "the rogue fixture must be creatable");
        npc.makeEphemeralForGameTest();
        BlockPos npcPos = helper.m_177449_(new BlockPos(5, 2, 5));
        npc.m_7678_(npcPos.m_123341_() + 0.5, npcPos.m_123342_(), npcPos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.setNpcRace(Race.DEMON, BeastLineage.XUAN_WU, true);
        npc.m_21557_(true);
        GameTestEntityIsolationHooks.markFixture(helper, npc, TAG);
        helper.m_246336_(level.m_7967_(npc), "the rogue must enter the level");

        npc.m_21153_(1.0F);
        // The damage source names the player, so the NPC can record who hurt it.
        DamageSource npcSource = level.m_269111_().m_269333_(player);
        LivingDeathEvent npcLethal = new LivingDeathEvent(npc, npcSource);
        // The NPC path runs through SoulReaperOrderHandler rather than the player fallback
        // handler.
        SoulReaperOrderHandler.onLivingDeath(npcLethal);
        helper.m_246336_(npcLethal.isCanceled(), "妖族散修爆種必須取消致死事件");
        helper.m_246336_(!npc.humanForm() && !npc.isNpcSoulState()
                        && npc.m_21223_() == npc.m_21233_(),
                "NPC 爆種：現出獸形、滿血、沒有轉成亡魂");
        // The message requires at least 20 ticks of invulnerability after the save.
        helper.m_246336_(npc.f_19802_ >= 20,
                "保命之後必須給滿一格無敵幀（R2 修法 #5），實得 " + npc.f_19802_);
        // The burst must act before corpse creation and death-loot transfer, so neither has
        // happened.
        helper.m_246336_(!npc.hasTransferredDeathLootToCorpse()
                        && level.m_45976_(CorpseEntity.class, new AABB(npc.m_20183_()).m_82400_(6.0)).isEmpty(),
                "爆種排在屍體／回執之前：既沒有屍體也沒有死亡回執");
        helper.m_246336_(npc.m_21188_() == player,
                "爆種之後記下兇手（rememberDamageThreat 的威脅租約）");

        // 第二次致死才是真的。
        LivingDeathEvent npcSecond = new LivingDeathEvent(npc, npcSource);
        // The second lethal hit is final: either soul state or a corpse transfer must follow.
        SoulReaperOrderHandler.onLivingDeath(npcSecond);
        helper.m_246336_(npc.isNpcSoulState() || npc.hasTransferredDeathLootToCorpse(),
                "NPC 的第二次致死＝真死（屍體／魂態其中之一必須成立）");

        npc.m_146870_();
        helper.m_177412_();
    }

    /**
     * NPC learnability by body: beast-form demons may not learn new human arts, but may learn the
     * transformation and demon-blood spells. Beast-only arts stay closed to every rogue, and the
     * player gate gives the same answer as the NPC rule.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void beastFormRoguesLearnNoNewHumanArtsWhileHumanFormDoes(GameTestHelper helper) {
        Spell human = Spell.LIGHTNING_ARC; // 非獸主、非半妖專屬的普通人族法術
        helper.m_246336_(!human.isBeastOrDemonBloodExclusive(),
                "the fixture spell must be an ordinary human art");

        // 妖族人形跟著半妖與人族走，獸形不得習得。
        for (Race race : Race.values()) {
            // The three-argument overload takes a human-form flag; with true every race learns the
            // ordinary art, and the two-argument form must give the same answer.
            helper.m_246336_(NpcSpellCaster.isLearnableByNpc(human, race, true),
                    race + " in human form still learns ordinary arts");
            helper.m_246336_(
                    NpcSpellCaster.isLearnableByNpc(human, race)
                            == NpcSpellCaster.isLearnableByNpc(human, race, true),
                    "the two-arg overload must mean 人形（相容多載不得改變既有答案）: " + race);
        }
        helper.m_246336_(!NpcSpellCaster.isLearnableByNpc(human, Race.DEMON, false),
                "獸形妖族散修不得自學新的人族法術");
        helper.m_246336_(NpcSpellCaster.isLearnableByNpc(human, Race.HALF_DEMON, false)
                        && NpcSpellCaster.isLearnableByNpc(human, Race.HUMAN, false),
                "半妖與人族恆為人形，這一欄對它們沒有意義");

        // 化形自己在獸形必須學得到——否則妖族散修再也變不回人形。
        helper.m_246336_(NpcSpellCaster.isLearnableByNpc(Spell.DEMON_TRANSFORMATION, Race.DEMON, false),
                "化形自己在獸形必須學得到——否則妖族散修再也變不回人形");

        // 妖血法術（BAISHE_HALF_FORM 除外）人形、獸形都學得到。
        for (Spell spell : Spell.values()) {
            // BAISHE_HALF_FORM is left out of this either-body check; every other demon-blood
            // spell must be learnable in both forms.
            if (spell.isDemonBloodSpell() && spell != Spell.BAISHE_HALF_FORM) {
                helper.m_246336_(
                        NpcSpellCaster.isLearnableByNpc(spell, Race.DEMON, true)
                                && NpcSpellCaster.isLearnableByNpc(spell, Race.DEMON, false),
                        "demon learns in either body " + spell);
            }
            // 反面：妖獸專屬神通永遠不是妖族散修學得到的。
            if (spell.isBeastBasicArt()) {
                helper.m_246336_(
                        !NpcSpellCaster.isLearnableByNpc(spell, Race.DEMON, false)
                                && !NpcSpellCaster.isLearnableByNpc(spell, Race.DEMON, true),
                        "妖獸專屬神通永遠不是散修學得到的：" + spell);
            }
        }

        // 玩家與 NPC 必須是同一條判準。
        CultivationData beastForm = data(Race.DEMON, BeastLineage.XUAN_TING, Realm.BODY_INTEGRATION);
        // Java binds == tighter than &&, so this reads as: the record is in beast form, and the
        // player learn blocker is present exactly when the NPC rule refuses.
        helper.m_246336_(!beastForm.isHumanForm()
                        && SpellPrerequisites.learnBlocker(beastForm, human).isPresent()
                        == !NpcSpellCaster.isLearnableByNpc(human, Race.DEMON, false),
                "玩家與 NPC 必須是同一條判準（SpellPrerequisites.humanArtsBlocked）");
        helper.m_177412_();
    }

    /**
     * Difu reapers must spawn as human-form humans because their spawn tag says so. Even when
     * forced into a burst-ready demon body, their death is not taken over by the burst.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 120)
    public static void difuReapersAreBornHumanAndNeverBurst(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The spawn tag must state reaper, race id and human form explicitly rather than relying
        // on fallback defaults.
        CompoundTag tag = WanderingCultivatorEntity.difuReaperSpawnDataTag();
        helper.m_246336_(tag.m_128471_("forcedDifuReaper"),
                "the shared reaper tag must still ask for a reaper");
        helper.m_246336_(Race.HUMAN.id().equals(tag.m_128461_("forcedRaceId"))
                        && tag.m_128471_("forcedHumanForm"),
                "使者的種族欄必須明寫人族人形，不得靠 readRaceSpawnSource 的 fail-open");

        WanderingCultivatorEntity reaper =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(reaper != null, "the reaper fixture must be creatable");
        reaper.makeEphemeralForGameTest();
        BlockPos pos = helper.m_177449_(new BlockPos(3, 2, 3));
        reaper.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, reaper, TAG);
        // Finalised with a fresh copy of the reaper tag and a STRUCTURE spawn reason; the tag
        // checked above is not the one consumed here.
        reaper.m_6518_(level, level.m_6436_(pos), MobSpawnType.STRUCTURE, null,
                WanderingCultivatorEntity.difuReaperSpawnDataTag());
        reaper.m_21557_(true);
        helper.m_246336_(level.m_7967_(reaper), "the reaper must enter the level");
        helper.m_246336_(reaper.isDifuReaper(), "the fixture must really be a reaper");
        helper.m_246336_(reaper.race() == Race.HUMAN && reaper.humanForm(),
                "使者一律人族人形，實得 " + reaper.race() + " humanForm=" + reaper.humanForm());

        // Even a demon reaper must never burst.
        reaper.setNpcRace(Race.DEMON, BeastLineage.XUAN_WU, true);
        // Proves the fixture could burst if allowed, so an uncancelled death can only come from
        // the reaper check running first.
        helper.m_246336_(reaper.race() == Race.DEMON && reaper.humanForm()
                        && DemonFormRules.burstReady(reaper.getDemonBurstReadyAt(), level.m_46467_()),
                "夾具必須真的處在「爆得起來」的狀態，否則這條測試什麼都沒證明");
        // Called with an empty list before the lethal hit.
        reaper.saturateTechniquesForGameTest(List.of());
        reaper.m_21153_(1.0F);
        LivingDeathEvent lethal = new LivingDeathEvent(reaper, level.m_269111_().m_269425_());
        SoulReaperOrderHandler.onLivingDeath(lethal);
        helper.m_246336_(!lethal.isCanceled(),
                "使者的死亡不得被爆種接管（isDifuReaper 早退排在爆種之前）");
        // A reaper that died normally keeps human form and its health of 1.
        helper.m_246336_(reaper.humanForm() && reaper.m_21223_() <= 1.0F,
                "使者沒有現出真身、也沒有被補血，實得 humanForm="
                        + reaper.humanForm() + " health=" + reaper.m_21223_());

        reaper.m_146870_();
        helper.m_177412_();
    }

    /**
     * Beast form blocks learning new human arts but still casts known ones. Human techniques
     * cannot be learned or equipped yet keep their bonus, the transformation stays usable, and
     * human form opens every gate.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void beastFormCastsWhatItAlreadyKnowsButLearnsNothingNew(GameTestHelper helper) {
        // 獸形照放已學會的人族法術——「學不了新的」≠「放不了舊的」。
        CultivationData demon = data(Race.DEMON, BeastLineage.XUAN_TING, Realm.BODY_INTEGRATION);
        Technique humanDao = firstHumanDao(helper);
        helper.m_246336_(!demon.isHumanForm(), "the fixture starts in beast form");
        // humanArtsBlocked is the reverse gate itself; it must still recognise the human art even
        // though casting no longer consults it.
        helper.m_246336_(SpellPrerequisites.humanArtsBlocked(demon, Spell.LIGHTNING_ARC),
                "the reverse gate still recognises a human art in beast form");
        helper.m_246336_(SpellPrerequisites.learnBlocker(demon, Spell.LIGHTNING_ARC).isPresent(),
                "獸形學不了新的人族法術");
        helper.m_246336_(SpellPrerequisites.castBlocker(demon, Spell.LIGHTNING_ARC).isEmpty(),
                "D17：獸形照放已學會的人族法術（castBlocker 不再掛反向閘）");
        // 功法端：不能學不能裝，已裝的照樣生效。
        helper.m_246336_(TechniquePrerequisites.learnBlocker(demon, humanDao).isPresent()
                        && !TechniquePrerequisites.canEquip(demon, humanDao)
                        && TechniquePrerequisites.contributesBonus(demon, humanDao),
                "功法端早就是同一個形狀：不能學不能裝，已裝的照樣生效");
        // 化形本身必須留一條回頭路。
        helper.m_246336_(SpellPrerequisites.canLearn(demon, Spell.DEMON_TRANSFORMATION)
                        && SpellPrerequisites.canCast(demon, Spell.DEMON_TRANSFORMATION),
                "獸形必須留一條回頭路：化形本身不受反向閘影響");

        // Sets human form directly on the bare record, skipping reconcile, to test the gates in
        // isolation.
        demon.setHumanForm(true);
        helper.m_246336_(!SpellPrerequisites.humanArtsBlocked(demon, Spell.LIGHTNING_ARC)
                        && SpellPrerequisites.canLearn(demon, Spell.LIGHTNING_ARC)
                        && SpellPrerequisites.canCast(demon, Spell.LIGHTNING_ARC)
                        && TechniquePrerequisites.canEquip(demon, humanDao),
                "human form opens both gates");
        for (Race race : new Race[] {Race.HUMAN, Race.HALF_DEMON}) {
            // Half-demons get TAI_BEI, humans no bloodline; neither race ever meets the reverse
            // gate.
            CultivationData other = data(race, race.hasBloodline() ? BeastLineage.TAI_BEI : null,
                    Realm.BODY_INTEGRATION);
            helper.m_246336_(!SpellPrerequisites.humanArtsBlocked(other, Spell.LIGHTNING_ARC)
                            && SpellPrerequisites.canCast(other, Spell.LIGHTNING_ARC),
                    race.id() + " never meets the reverse gate");
        }
        helper.m_177412_();
    }

    /**
     * Natural beast spawns: only NATURAL and CHUNK_GENERATION spawns may be replaced. A
     * per-position coin replaces about half, and only pack leaders qualify. A replaced turtle is
     * vetoed and replaced by one human-form demon rogue of its lineage and realm.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 160)
    public static void halfOfEveryWildBeastSpawnBecomesAHumanFormDemonRogue(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The generation gate, and the only spawn kinds it may ever touch.
        helper.m_246336_(BeastRogueSubstitutionRules.isSubstitutableSpawn(MobSpawnType.NATURAL)
                        && BeastRogueSubstitutionRules.isSubstitutableSpawn(MobSpawnType.CHUNK_GENERATION),
                "natural spawns are substitutable");
        for (MobSpawnType reason : new MobSpawnType[] {
                MobSpawnType.STRUCTURE, MobSpawnType.SPAWN_EGG, MobSpawnType.COMMAND,
                MobSpawnType.MOB_SUMMONED, MobSpawnType.BREEDING, MobSpawnType.SPAWNER,
                MobSpawnType.EVENT, MobSpawnType.CONVERSION}) {
            helper.m_246336_(!BeastRogueSubstitutionRules.isSubstitutableSpawn(reason),
                    "巢穴／召喚／指令／繁殖不換：" + reason);
        }
        // A null spawn reason is never substitutable.
        helper.m_246336_(!BeastRogueSubstitutionRules.isSubstitutableSpawn(null),
                "a missing reason is fail-closed");

        // The per-position coin shows ~50%, and is a pure function of the world.
        int substituted = 0;
        for (int i = 0; i < SAMPLES; i++) {
            // Walks 10,000 distinct columns: x = i mod 211, z = i / 211, height 60 plus i mod 37.
            // For example, i = 500 gives (78, 79, 2).
            BlockPos pos = new BlockPos(i % 211, 60 + (i % 37), i / 211);
            // Each position is judged twice with the same world seed; both answers must match.
            boolean first = BeastRogueSubstitutionRules.substitutes(5_401L, pos);
            helper.m_246336_(first == BeastRogueSubstitutionRules.substitutes(5_401L, pos),
                    "the substitution coin is a pure function of world seed and position");
            if (first) {
                substituted++;
            }
        }
        long share = percent(substituted);
        helper.m_246336_(share >= 4500 && share <= 5500,
                "設計書 §11.1：野外妖獸自然生成 50% 換人，實測 " + share / 100.0 + "%");
        // Two world seeds at the same position must yield different substitution seeds.
        helper.m_246336_(BeastRogueSubstitutionRules.seedFor(1L, BlockPos.f_121853_)
                        != BeastRogueSubstitutionRules.seedFor(2L, BlockPos.f_121853_),
                "different worlds must not share the same substitution map");

        // 只換頭狼，跟隨者不換。
        ShuangyaXuelangEntity leader = ModEntities.SHUANGYA_XUELANG.get().m_20615_(level);
        ShuangyaXuelangEntity follower = ModEntities.SHUANGYA_XUELANG.get().m_20615_(level);
        helper.m_246336_(leader != null && follower != null, "wolf fixtures must be creatable");
        leader.m_21557_(true);
        follower.m_21557_(true);
        BlockPos wolfPos = helper.m_177449_(new BlockPos(9, 2, 9));
        leader.m_7678_(wolfPos.m_123341_() + 0.5, wolfPos.m_123342_(), wolfPos.m_123343_() + 0.5, 0.0F, 0.0F);
        follower.m_7678_(wolfPos.m_123341_() + 1.5, wolfPos.m_123342_(), wolfPos.m_123343_() + 0.5, 0.0F, 0.0F);
        // The leader is finalised with no group data and returns the pack data, which is passed to
        // the follower so it counts as a pack member.
        SpawnGroupData pack =
                leader.m_6518_(level, level.m_6436_(wolfPos), MobSpawnType.NATURAL, null, null);
        follower.m_6518_(level, level.m_6436_(wolfPos), MobSpawnType.NATURAL, pack, null);
        helper.m_246336_(leader.pendingNaturalSpawnSubstitution(),
                "the pack leader may be substituted");
        helper.m_246336_(!follower.pendingNaturalSpawnSubstitution(),
                "服主原話：狼群跟隨者不換");
        leader.m_146870_();
        follower.m_146870_();

        // Strong beast → strong rogue, of the SAME lineage, already in human form.
        BlockPos base = helper.m_177449_(new BlockPos(1, 2, 1));
        BlockPos hit = null;
        // Scans a 12 by 12 area at the base height, stopping both loops at the first column the
        // coin replaces for this level.
        for (int dx = 0; dx < 12 && hit == null; dx++) {
            for (int dz = 0; dz < 12 && hit == null; dz++) {
                BlockPos candidate = base.m_7918_(dx, 0, dz);
                if (BeastRogueSubstitutionRules.substitutes(level.m_7328_(), candidate)) {
                    hit = candidate;
                }
            }
        }
        helper.m_246336_(hit != null, "a substituting position must exist in a 12x12 box");

        XuanGuiEntity gui = ModEntities.XUAN_GUI.get().m_20615_(level);
        helper.m_246336_(gui != null, "the turtle fixture must be creatable");
        gui.m_21557_(true);
        gui.m_7678_(hit.m_123341_() + 0.5, hit.m_123342_(), hit.m_123343_() + 0.5, 0.0F, 0.0F);
        gui.m_6518_(level, level.m_6436_(hit), MobSpawnType.NATURAL, null, null);
        helper.m_246336_(gui.pendingNaturalSpawnSubstitution(),
                "a naturally spawned turtle is eligible");
        // 記下玄龜的境界，替身必須繼承它。
        Realm beastRealm = gui.getRealm();

        // The turtle's own join is vetoed and a rogue replaces it.
        helper.m_246336_(!level.m_7967_(gui), "the turtle's own join is vetoed");
        // Searches a box inflated by 4 blocks around the chosen column for both the turtle and its
        // replacement.
        AABB around = new AABB(hit).m_82400_(4.0);
        helper.m_246336_(level.m_45976_(XuanGuiEntity.class, around).isEmpty(),
                "the turtle never entered the world");
        List<WanderingCultivatorEntity> rogues =
                level.m_45976_(WanderingCultivatorEntity.class, around);
        helper.m_246336_(rogues.size() == 1, "exactly one rogue replaced the turtle");
        WanderingCultivatorEntity rogue = rogues.get(0);
        GameTestEntityIsolationHooks.markFixture(helper, rogue, TAG);
        helper.m_246336_(rogue.race() == Race.DEMON && rogue.bloodline() == BeastLineage.XUAN_WU,
                "替身的血脈＝那隻妖獸的血脈");
        helper.m_246336_(rogue.humanForm(), "換來的妖族散修是人形");
        helper.m_246336_(rogue.getRealm() == beastRealm,
                "替身的境界＝那隻妖獸的天生境界");
        // The pending flag is cleared by the join attempt, so one spawn is judged only once.
        helper.m_246336_(!gui.pendingNaturalSpawnSubstitution(),
                "the flag is consumed so one spawn is judged once");
        rogue.m_146870_();
        gui.m_146870_();
        helper.m_177412_();
    }

    /**
     * Race weights per spawn source: each column sums to 100 and fromRoll maps rolls 0–99 exactly
     * onto it. Seeded draws land within 2 points of each weight, unknown source ids fall back to
     * the wild column, and cave hermits follow the cave column deterministically.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 120)
    public static void everySpawnSourceKeepsItsOwnRaceShares(GameTestHelper helper) {
        // EnumMap iterates in Source ordinal order, so the checks run in a fixed order.
        Map<RaceDrawRules.Source, int[]> expected = new EnumMap<>(RaceDrawRules.Source.class);
        expected.put(RaceDrawRules.Source.PLAYER_START, new int[] {80, 17, 3});
        expected.put(RaceDrawRules.Source.WILD_ROGUE, new int[] {75, 17, 8});
        expected.put(RaceDrawRules.Source.SECT_MEMBER, new int[] {94, 5, 1});
        expected.put(RaceDrawRules.Source.CAVE_OR_RUINS, new int[] {87, 10, 3});

        for (Map.Entry<RaceDrawRules.Source, int[]> entry : expected.entrySet()) {
            RaceDrawRules.Source source = entry.getKey();
            int[] weights = entry.getValue();
            helper.m_246336_(source.totalWeight() == 100,
                    source.name() + " weights must sum to 100 so every source consumes one "
                            + "nextInt(100) and downstream draws never shift");
            // The arrays are indexed HUMAN, HALF_DEMON, DEMON; the counting below indexes by Race
            // ordinal, so this only lines up while those are ordinals 0, 1 and 2.
            helper.m_246336_(source.weightOf(Race.HUMAN) == weights[0]
                            && source.weightOf(Race.HALF_DEMON) == weights[1]
                            && source.weightOf(Race.DEMON) == weights[2],
                    "設計書 §11.1 的權重欄：" + source.name());

            // Every roll is reproducible without a live server, so the bands are exact.
            int[] counted = new int[3];
            // Every roll from 0 to 99 is mapped once, so the counts must equal the weights
            // exactly, with no statistical slack.
            for (int roll = 0; roll < 100; roll++) {
                counted[source.fromRoll(roll).ordinal()]++;
            }
            helper.m_246336_(counted[0] == weights[0]
                            && counted[1] == weights[1]
                            && counted[2] == weights[2],
                    "fromRoll must reproduce the weight table exactly for " + source.name());

            // Each source gets its own fixed seed, so the draws are repeatable between runs.
            Random random = new Random(0x1519_0000L + source.ordinal());
            int[] drawn = new int[3];
            for (int i = 0; i < SAMPLES; i++) {
                drawn[RaceDrawRules.roll(source, random).ordinal()]++;
            }
            for (int race = 0; race < 3; race++) {
                long share = percent(drawn[race]);
                // Shares are in hundredths of a percent, so a weight of 80 accepts 7,800 to 8,200,
                // that is 78% to 82%.
                helper.m_246336_(share >= (weights[race] - 2) * 100L
                                && share <= (weights[race] + 2) * 100L,
                        source.name() + " " + Race.values()[race].id() + " share was "
                                + share / 100.0 + "%, expected ~" + weights[race] + "%");
            }
        }

        // Unknown or null source ids resolve to WILD_ROGUE.
        helper.m_246336_(RaceDrawRules.Source.fromId("sect_member")
                        == RaceDrawRules.Source.SECT_MEMBER
                        && RaceDrawRules.Source.fromId("nonsense")
                        == RaceDrawRules.Source.WILD_ROGUE
                        && RaceDrawRules.Source.fromId(null) == RaceDrawRules.Source.WILD_ROGUE,
                "the dataTag source id is fail-open to the wild rogue column");

        // The cave hermit's race column.
        int[] hermit = new int[3];
        for (int i = 0; i < SAMPLES; i++) {
            // Cave keys are spread with the same multiplier used for the wild birth-form seeds.
            long caveKey = 0x1510_0000L + i * 0x9E3779B97F4A7C15L;
            RogueCaveHermitProfile.Profile profile =
                    RogueCaveHermitProfile.roll(caveKey, Realm.GOLDEN_CORE);
            // The same cave key must yield the same hermit race every time.
            helper.m_246336_(profile.race()
                            == RogueCaveHermitProfile.roll(caveKey, Realm.GOLDEN_CORE).race(),
                    "同一座洞府的洞主種族必須每次都一樣（洞主會死會重生）");
            // A bloodline is present exactly when the race has one, so humans never carry one.
            helper.m_246336_(profile.race().hasBloodline()
                            == (profile.bloodline() != null),
                    "a bloodline race always carries a bloodline and a human never does");
            hermit[profile.race().ordinal()]++;
        }
        // The cave hermit bands are written out separately here and match the CAVE_OR_RUINS column
        // checked above.
        int[] caveWeights = {87, 10, 3};
        for (int race = 0; race < 3; race++) {
            long share = percent(hermit[race]);
            helper.m_246336_(share >= (caveWeights[race] - 2) * 100L
                            && share <= (caveWeights[race] + 2) * 100L,
                    "洞主 " + Race.values()[race].id() + " 占比為 " + share / 100.0
                            + "%，應約 " + caveWeights[race] + "%");
        }
        // The spawn tag of a sampled hermit must ask for human form.
        helper.m_246336_(RogueCaveHermitProfile.roll(7L, Realm.GOLDEN_CORE)
                        .toSpawnDataTag().m_128471_("forcedHumanForm"),
                "洞主一律人形");
        helper.m_177412_();
    }
}
