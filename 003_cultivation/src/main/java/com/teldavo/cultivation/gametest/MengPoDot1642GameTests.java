/*
 * Game tests check that damage-over-time ticks from poison, wither and fire keep the spell element
 * declared through SpellDotOriginHandler only while that declaration is live. They also check that
 * ordinary effects, the shared vanilla damage sources and ownerless carriers are never
 * reclassified. Each test builds a fake human player with a five-element art equipped and resets
 * health to 40 before every measured tick. It then compares the remaining health to an expected
 * value: a reduced loss such as 0.1 instead of 1.0 shows the tick counted as elemental spell
 * damage, and a full loss shows it stayed ordinary.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.WuBloodline;
import com.teldavo.cultivation.cultivation.race.WuCultivationRules;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.event.SpellDotOriginHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class MengPoDot1642GameTests {
    /**
     * Logs a searchable pass marker, then reports the test as succeeded to the helper.
     */
    private static void pass(GameTestHelper h, String name) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", name);
        h.m_177412_();
    }

    /**
     * The 0.002 tolerance absorbs float rounding, so 40 - 0.1 stored as 39.899998 still matches
     * 39.9; the message carries both values so a mismatch shows what was measured.
     */
    private static void near(GameTestHelper h, float a, float b, String label) {
        h.m_246336_(Math.abs(a - b) < 0.002, label + ": " + a + " / " + b);
    }

    /**
     * orElseThrow makes a player without the capability fail the test at once instead of
     * continuing on empty data.
     */
    private static CultivationData data(ServerPlayer p) {
        return CultivationCapability.get(p).orElseThrow();
    }

    /**
     * The id is zero-padded to twelve digits as the last UUID group, so id 1 gives a UUID ending
     * in 000000000001; every player in these tests therefore gets a distinct UUID and name.
     */
    private static ServerPlayer player(GameTestHelper h, int id) {
        ServerPlayer p = FrostMirrorArmorGameTestFixtures.fakePlayer(
            h,
            h.m_177100_(),
            "16420000-0300-0000-0000-" + String.format(Locale.ROOT, "%012d", id),
            "Dot" + id,
            new BlockPos(3, 7, 3),
            0.0F
        );
        // Human race with the five-element art equipped supplies the damage reduction that makes
        // elemental ticks measurable against ordinary ones.
        CultivationData d = FrostMirrorArmorGameTestFixtures.preparePlayer(h, p, 0L);
        d.setRace(Race.HUMAN);
        d.learnTechnique(Technique.EIGHT_NINE_MYSTERIOUS_ART.id());
        d.equipTechnique(Technique.EIGHT_NINE_MYSTERIOUS_ART.id());
        TalismanFixtureLifecycle.track(h, p);
        // Gravity is switched off so the player stays put and no fall damage mixes into the
        // measured health.
        p.m_20242_(true);
        return p;
    }

    /**
     * Clearing the invulnerability timer lets back-to-back hurt calls all land, and 40 health is
     * the baseline for every expected value below.
     */
    private static void reset(ServerPlayer p) {
        p.f_19802_ = 0;
        p.m_21153_(40.0F);
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "mengpo1642")
    public static void mengpo1642PoisonTickKeepsElementWithoutClaimingHarm(GameTestHelper h) {
        ServerPlayer p = player(h, 1);
        reset(p);
        // A null caster declares the poison with no owner; applyEffect returns whether the
        // declaration was accepted.
        h.m_246336_(
            SpellDotOriginHandler.applyEffect(
                p,
                null,
                new MobEffectInstance(MobEffects.f_19614_, 100, 1),
                SpellElement.EARTH
            ),
            "Declared poison admitted"
        );
        // A poison tick normally costs 1.0, so an expected 39.9 means only 0.1 was lost, which
        // happens only if the Earth element was carried through.
        MobEffects.f_19614_.m_6742_(p, 1);
        near(h, p.m_21223_(), 39.9F, "Real poison tick reduced by five-element art");
        reset(p);
        // Instant harming at amplifier 0 deals 6, so 40 becomes 34; the active Earth poison record
        // must not leak into this unrelated magic hit.
        MobEffects.f_19602_.m_6742_(p, 0);
        near(h, p.m_21223_(), 34.0F, "Concurrent ordinary harming is not Earth poison");
        // The magic source from damageSources() is one cached instance shared by every magic hit,
        // so marking it would turn all later magic damage into spell damage.
        h.m_246336_(
            !SpellDamageSourceHelper.isModSpell(p.m_269291_().m_269425_()),
            "Vanilla cached magic source remains unmarked"
        );
        // A meteor created without any owner serves as the ownerless elemental carrier.
        MeteorEntity orphan = ModEntities.METEOR.get().m_20615_(h.m_177100_());
        TalismanFixtureLifecycle.track(h, orphan);
        DamageSource orphanFire = SpellDamageSourceHelper.indirectSpell(orphan, null);
        reset(p);
        // A 1.0 hit arriving as a 0.1 loss shows the source kept its fire element even without an
        // owner.
        p.m_6469_(orphanFire, 1.0F);
        near(
            h,
            p.m_21223_(),
            39.9F,
            "Ownerless elemental carrier retains its explicit fire source"
        );
        // Besides its element, the source must still report no direct or causing entity and the
        // plain magic message id.
        h.m_246336_(
            orphanFire.m_7640_() == null
            && orphanFire.m_7639_() == null
            && orphanFire.m_19385_().equals("magic"),
            "Legacy ownerless magic semantics stay intact"
        );
        reset(p);
        // A full 1.0 loss from the cached magic source shows the orphan's element did not attach
        // to it.
        p.m_6469_(p.m_269291_().m_269425_(), 1.0F);
        near(
            h,
            p.m_21223_(),
            39.0F,
            "Ordinary magic cannot borrow the orphan carrier's element"
        );
        h.m_246336_(
            !SpellDamageSourceHelper.isModSpell(p.m_269291_().m_269425_()),
            "Ownerless factory never marks the shared cache"
        );
        pass(h, "mengpo1642poisontickkeepselementwithoutclaimingharm");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "mengpo1642")
    public static void mengpo1642PoisonRemovalAndExpiryLoseOrigin(GameTestHelper h) {
        ServerPlayer p = player(h, 2);
        SpellDotOriginHandler.applyEffect(
            p,
            null,
            new MobEffectInstance(MobEffects.f_19614_, 100, 1),
            SpellElement.WOOD
        );
        // Removing the effect must drop its recorded origin, so the fresh poison added next, of
        // the same type and strength, ticks for the full 1.0.
        p.m_21195_(MobEffects.f_19614_);
        p.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 1));
        reset(p);
        MobEffects.f_19614_.m_6742_(p, 1);
        near(
            h,
            p.m_21223_(),
            39.0F,
            "New ordinary poison after cleansing has no borrowed element"
        );
        p.m_21195_(MobEffects.f_19614_);
        SpellDotOriginHandler.applyEffect(
            p,
            null,
            new MobEffectInstance(MobEffects.f_19614_, 100, 1),
            SpellElement.WOOD
        );
        // Overwrites the stored end time at TeldavoSpellDotOrigins, poison, Until with the current
        // server time, so the record has lapsed while the poison effect is still active.
        p.getPersistentData()
            .m_128469_("TeldavoSpellDotOrigins")
            .m_128469_("poison")
            .m_128356_("Until", WuCultivationRules.serverTime(p));
        reset(p);
        MobEffects.f_19614_.m_6742_(p, 1);
        near(
            h,
            p.m_21223_(),
            39.0F,
            "Expired source lease cannot claim an active effect"
        );
        pass(h, "mengpo1642poisonremovalandexpiryloseorigin");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "mengpo1642")
    public static void mengpo1642BurnTickAndOrdinaryReignitionDiffer(GameTestHelper h) {
        ServerPlayer p = player(h, 3);
        // Spell fire for 40 ticks with no caster; the next baseTick must cost 0.1 rather than the
        // ordinary 1.0.
        SpellDotOriginHandler.igniteTicks(p, null, 40);
        reset(p);
        p.m_6075_();
        near(
            h,
            p.m_21223_(),
            39.9F,
            "Real vanilla baseTick preserves declared spell fire"
        );
        h.m_246336_(
            !SpellDamageSourceHelper.isModSpell(p.m_269291_().m_269549_()),
            "Vanilla cached fire source remains unmarked"
        );
        // Clearing fire and setting 40 ticks directly is an ordinary ignition, so the full 1.0
        // applies.
        p.m_20095_();
        p.m_7311_(40);
        reset(p);
        p.m_6075_();
        near(h, p.m_21223_(), 39.0F, "Ordinary fire after clearing is ordinary damage");
        // A 40-tick spell ignition overwritten by an ordinary 80 ticks: the longer burn is not the
        // spell's and must do ordinary damage.
        SpellDotOriginHandler.igniteTicks(p, null, 40);
        p.m_7311_(80);
        reset(p);
        p.m_6075_();
        near(
            h,
            p.m_21223_(),
            39.0F,
            "Ordinary longer reignition cannot inherit a spell lease"
        );
        // Ordinary 80 ticks, then a 1-second spell ignition (20 ticks) that is shorter and does
        // not extend the burn, so the burn stays ordinary.
        p.m_20095_();
        p.m_7311_(80);
        SpellDotOriginHandler.igniteSeconds(p, null, 1);
        reset(p);
        p.m_6075_();
        near(
            h,
            p.m_21223_(),
            39.0F,
            "Ignored shorter spell ignition cannot claim an existing ordinary burn"
        );
        // Ordinary 20 ticks, then a 4-second spell ignition (80 ticks) that lengthens the burn, so
        // the spell owns it and the loss is 0.1.
        p.m_20095_();
        p.m_7311_(20);
        SpellDotOriginHandler.igniteSeconds(p, null, 4);
        reset(p);
        p.m_6075_();
        near(
            h,
            p.m_21223_(),
            39.9F,
            "Accepted longer spell ignition owns the actual extended burn"
        );
        pass(h, "mengpo1642burntickandordinaryreignitiondiffer");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "mengpo1642")
    public static void mengpo1642WaterWitherAndWuOutgoingPersist(GameTestHelper h) {
        ServerPlayer p = player(h, 4);
        // The caster is an ancestral Wu, whose outgoing factor must apply on top of the target's
        // own incoming reduction.
        ServerPlayer caster = player(h, 5);
        data(caster).setRace(Race.WU);
        data(caster).setWuBloodline(WuBloodline.ANCESTRAL);
        SpellDotOriginHandler.applyEffect(
            p,
            caster,
            new MobEffectInstance(MobEffects.f_19615_, 100, 0),
            SpellElement.WATER
        );
        // Replacing the record compound with a deep copy mimics a save and load, so the result
        // must come from the stored tags alone.
        CompoundTag lease = p.getPersistentData()
            .m_128469_("TeldavoSpellDotOrigins")
            .m_6426_();
        p.getPersistentData().m_128365_("TeldavoSpellDotOrigins", lease.m_6426_());
        reset(p);
        // A wither tick at amplifier 0 costs 1.0; the expected 0.05 loss requires both the
        // target's Water reduction and the caster's Wu factor.
        MobEffects.f_19615_.m_6742_(p, 0);
        near(
            h,
            p.m_21223_(),
            39.95F,
            "Saved Water suffocation carries both incoming and Wu outgoing factors"
        );
        // Removing and re-adding plain wither drops the record, so the full 1.0 applies.
        p.m_21195_(MobEffects.f_19615_);
        p.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 100, 0));
        reset(p);
        MobEffects.f_19615_.m_6742_(p, 0);
        near(h, p.m_21223_(), 39.0F, "Ordinary wither remains unclassified");
        pass(h, "mengpo1642waterwitherandwuoutgoingpersist");
    }
}
