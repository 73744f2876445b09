/*
 * Game tests for the frost howl spell as cast by the wolf entity and by fake players. They cover
 * the charge and release timing, the Qi charged, the beast-only cooldown, the blood prerequisite,
 * interruption by stasis, restraint or losing the physique, and the cone geometry and damage
 * scaling. Each test spawns its fixtures through the shared helpers at the bottom of the class and
 * schedules checks at fixed ticks. It reads pending sessions through FrostHowlHandler's test hook.
 * Players are quarantined and config overrides reset before a test reports success.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.FrostHowl;
import com.teldavo.cultivation.entity.PermafrostDomainEntity;
import com.teldavo.cultivation.entity.ShuangyaXuelangEntity;
import com.teldavo.cultivation.event.FrostHowlHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** 双牙雪狼寒咆法术的游戏测试：蓄力、冷却、血脉门槛、打断与锥形范围。 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ShuangyaXuelangSpellGameTests {
    /**
     * Every test runs in this structure template. All fixture positions below are relative block
     * positions inside it.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * The tests share one batch, so they run together.
     */
    private static final String BATCH = "shuangyaXuelangBatch";

    private ShuangyaXuelangSpellGameTests() {
    }

    /**
     * The timeout of 235 leaves room for the final check at tick 202, which needs the 200-tick
     * beast cooldown to run out first.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 235)
    public static void beastHowlChargesOnceCostsTwentyAndKeepsTwoHundredTickCooldown(
            GameTestHelper helper) {
        ShuangyaXuelangEntity wolf = wolf(helper);
        Husk inside = husk(helper, new BlockPos(4, 2, 9));
        Husk outside = husk(helper, new BlockPos(10, 2, 4));
        // The husk at (4,2,9) sits straight ahead of the wolf at (4,2,4), five blocks along +Z and
        // inside the cone. The husk at (10,2,4) is six blocks to the side of the wolf, at ninety
        // degrees to that axis, so it is outside.
        wolf.m_6710_(inside);

        int before = wolf.getCurrentQi();
        // One successful cast must take exactly 20 Qi from the wolf, and a second attempt in the
        // same tick must be refused while that session is still open.
        helper.m_246336_(BeastSpellCaster.tryCast(wolf, Spell.FROST_HOWL),
                "adult howl admission");
        helper.m_246336_(before - wolf.getCurrentQi() == 20, "beast pays exactly twenty Qi");
        helper.m_246336_(!BeastSpellCaster.tryCast(wolf, Spell.FROST_HOWL),
                "same-tick duplicate rejected");

        float[] after = new float[1];
        // The release is pinned between the checks at 28 and 32: the husk still has its full 400
        // health at 28, and has taken the hit by 32, consistent with a thirty-tick charge.
        helper.m_177306_(28L, () -> helper.m_246336_(inside.m_21223_() == 400.0F,
                "charge cannot settle before tick thirty"));
        // The damage, freeze and slowness are checked together with the pending count dropping to
        // zero, so a release that left its session behind would fail here.
        helper.m_177306_(32L, () -> {
            after[0] = inside.m_21223_();
            helper.m_246336_(after[0] < 400.0F && inside.m_146888_() > 0,
                    "cone hit damages and freezes");
            helper.m_246336_(inside.m_21023_(MobEffects.f_19597_)
                            && inside.m_21124_(MobEffects.f_19597_).m_19564_() == 1,
                    "slow II applied");
            helper.m_246336_(outside.m_21223_() == 400.0F && outside.m_146888_() == 0,
                    "outside cone untouched");
            helper.m_246336_(FrostHowlHandler.pendingForGameTest(wolf) == 0L,
                    "release consumes session exactly once");
        });
        // The health recorded at tick 32 is compared at tick 48, so any second settlement of the
        // same session would show up as lower health.
        helper.m_177306_(48L, () -> helper.m_246336_(inside.m_21223_() == after[0],
                "no repeated release damage"));
        // Qi is refilled and the target set again before the attempt at 198, so the only thing
        // that can refuse the cast is the cooldown.
        helper.m_177306_(198L, () -> {
            wolf.restoreQi(wolf.getMaxQi());
            wolf.m_6710_(inside);
            helper.m_246336_(!BeastSpellCaster.tryCast(wolf, Spell.FROST_HOWL),
                    "cooldown still active before two hundred");
        });
        // At 202 the cast must succeed, which brackets the cooldown length between 198 and 202
        // ticks after the first cast.
        helper.m_177306_(202L, () -> {
            wolf.m_6710_(inside);
            helper.m_246336_(BeastSpellCaster.tryCast(wolf, Spell.FROST_HOWL),
                    "cooldown expires after two hundred");
            helper.m_177412_();
        });
    }

    /**
     * Casting happens on tick zero and release is checked at 33, so the timeout of 65 leaves
     * slack.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 65)
    public static void playerBloodGateRealCastingAndImmediateRecastsHaveNoCooldown(
            GameTestHelper helper) {
        ServerPlayer player = player(helper, "151201", "FrostHowlUser");
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                helper, player, 0L, Realm.GOLDEN_CORE);
        data.setCurrentQi(data.getMaxQi());

        // With the physique preparePlayer gives, the spell can be neither learned nor cast through
        // the packet path, so the blood check is applied when casting and not only when learning.
        helper.m_246336_(!SpellPrerequisites.canLearn(data, Spell.FROST_HOWL), "non-demon cannot learn");
        helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(player, Spell.FROST_HOWL, null),
                "cast-time blood gate");

        // Switching to the faint half-demon physique is enough to pass the blood prerequisite.
        data.setPhysique(Physique.HALF_DEMON_FAINT);
        helper.m_246336_(SpellPrerequisites.canLearn(data, Spell.FROST_HOWL), "half-demon can learn");
        data.learnSpell(Spell.FROST_HOWL);
        data.setCurrentQi(data.getMaxQi());
        long qiBeforeStasis = data.getCurrentQi();
        // The player is held in stasis for 20 ticks to show that both cast entry points refuse a
        // stopped caster before charging Qi or opening a session.
        helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(player, 20),
                "player stasis fixture admitted");
        helper.m_246336_(!FrostHowlHandler.startPlayer(player)
                        && !CastSpellPacket.tryExecuteActiveSpell(player, Spell.FROST_HOWL, null),
                "stopped player cannot enter either shared or packet cast path");
        // The message includes the before and after Qi and the pending count, so a failure shows
        // which side effect leaked.
        helper.m_246336_(data.getCurrentQi() == qiBeforeStasis
                        && FrostHowlHandler.pendingForGameTest(player) == 0L,
                "stasis rejection neither charges Qi nor creates a hidden session; before="
                        + qiBeforeStasis + ", after=" + data.getCurrentQi() + ", pending="
                        + FrostHowlHandler.pendingForGameTest(player));
        // Stasis is cleared at once so the real casts below run in the same tick.
        TimeStasisHandler.clearEntityRuntime(player);

        Husk victim = husk(helper, new BlockPos(4, 2, 9));
        long before = data.getCurrentQi();
        // The quote is taken right before each cast and compared with the Qi actually removed, so
        // the test follows whatever the technique bonuses produce and does not hard-code a number.
        long firstQuote = TechniqueBonusHelper.quoteSpellQiCost(player, Spell.FROST_HOWL,
                Spell.FROST_HOWL.qiCost()).finalCost();
        helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(player, Spell.FROST_HOWL, null),
                "first real cast succeeds");
        long firstCost = before - data.getCurrentQi();
        helper.m_246336_(firstQuote > 0L && firstCost == firstQuote,
                "first cast pays its current MID quote; quote=" + firstQuote
                        + ", charged=" + firstCost);
        long beforeSecond = data.getCurrentQi();
        long secondQuote = TechniqueBonusHelper.quoteSpellQiCost(player, Spell.FROST_HOWL,
                Spell.FROST_HOWL.qiCost()).finalCost();
        // Players have no cooldown, so a second cast in the same tick succeeds and opens a second
        // session. Two pending sessions show that nothing rejects a caster just because a session
        // is already open.
        helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(player, Spell.FROST_HOWL, null),
                "same-tick second cast has no cooldown");
        long secondCost = beforeSecond - data.getCurrentQi();
        helper.m_246336_(secondQuote > 0L && secondCost == secondQuote,
                "immediate recast pays its own current MID quote; quote=" + secondQuote
                        + ", charged=" + secondCost);
        helper.m_246336_(before - data.getCurrentQi() == firstQuote + secondQuote,
                "both casts independently settle their real quoted Qi cost");
        helper.m_246336_(FrostHowlHandler.pendingForGameTest(player) == 2L,
                "no active-session gate masquerading as cooldown");
        // The spell book must be missing from the MID tier book pool, so it cannot appear through
        // that random pool.
        helper.m_246336_(!CultivationRandomPools.spellBookItemsForTier(ItemTier.MID)
                        .contains(ModItems.spellBookItem(Spell.FROST_HOWL)),
                "book excluded from natural economy");

        // By tick 33 both thirty-tick sessions must have released on the husk ahead of the player
        // at (4,2,4).
        helper.m_177306_(33L, () -> {
            helper.m_246336_(FrostHowlHandler.pendingForGameTest(player) == 0L,
                    "both sessions reach release");
            helper.m_246336_(victim.m_21223_() < 400.0F && victim.m_146888_() > 0,
                    "player enters the same server damage and freeze implementation");
            // The fake player is quarantined before success is reported, and each player test does
            // this.
            GameTestEntityIsolationHooks.quarantineFakePlayer(helper.m_177100_(), player);
            helper.m_177412_();
        });
    }

    /**
     * The physique is dropped at tick 5, in the middle of the charge, and release is checked at
     * 33.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 65)
    public static void losingDemonBloodDuringChargeCancelsWithoutErasingKnowledge(
            GameTestHelper helper) {
        ServerPlayer player = player(helper, "151202", "HowlBloodLoss");
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                helper, player, 0L, Realm.GOLDEN_CORE);
        data.setPhysique(Physique.HALF_DEMON_FAINT);
        data.learnSpell(Spell.FROST_HOWL);
        data.setCurrentQi(data.getMaxQi());
        Husk victim = husk(helper, new BlockPos(4, 2, 9));

        helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(player, Spell.FROST_HOWL, null),
                "charge admitted");
        // MORTAL_BODY fails the blood prerequisite, and the change happens after Qi was paid and
        // the session opened.
        helper.m_177306_(5L, () -> data.setPhysique(Physique.MORTAL_BODY));
        // The spell stays learned while the pending session is dropped without dealing damage, so
        // the check during the charge only cancels and does not unlearn.
        helper.m_177306_(33L, () -> {
            helper.m_246336_(data.hasSpell(Spell.FROST_HOWL), "knowledge retained after blood loss");
            helper.m_246336_(FrostHowlHandler.pendingForGameTest(player) == 0L
                            && victim.m_21223_() == 400.0F,
                    "lost prerequisite cancels pending damage");
            GameTestEntityIsolationHooks.quarantineFakePlayer(helper.m_177100_(), player);
            helper.m_177412_();
        });
    }

    /**
     * The timeout of 105 covers the stasis from tick 5 to about 55 and the final check at 90.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 105)
    public static void restraintInterruptsHowlPoseAndScheduledRelease(GameTestHelper helper) {
        ShuangyaXuelangEntity wolf = wolf(helper);
        Husk victim = husk(helper, new BlockPos(4, 2, 9));
        wolf.m_6710_(victim);
        helper.m_246336_(BeastSpellCaster.tryCast(wolf, Spell.FROST_HOWL), "howl starts");
        // Five ticks of the charge have passed when stasis starts. The stasis lasts 50 ticks, so
        // without the pause the thirty-tick release would already have landed before the check at
        // 48.
        helper.m_177306_(5L, () -> helper.m_246336_(
                TimeStasisHandler.stopEntityForGameTest(wolf, 50), "long howl stasis fixture admitted"));
        // The pose and the session must both still be open at 48, so the stasis freezes both the
        // forty-tick pose and the thirty-tick gameplay timer.
        helper.m_177306_(48L, () -> helper.m_246336_(wolf.isHowling()
                        && FrostHowlHandler.pendingForGameTest(wolf) == 1L
                        && victim.m_21223_() == 400.0F,
                "stasis pauses both forty-tick posture and thirty-tick gameplay clock"));
        // The restraint comes at 57, just after the stasis ends at about 55. About 25 charge ticks
        // remain then, so release would land near 80 if nothing cancelled it.
        helper.m_177306_(57L, () -> wolf.m_7292_(new MobEffectInstance(
                ModEffects.MERIDIAN_FROZEN.get(), 100, 0)));
        // At 90 the pose and the session must both be gone and the husk must still be at full
        // health, so the restraint cancelled the release and did not only delay it.
        helper.m_177306_(90L, () -> {
            helper.m_246336_(!wolf.isHowling()
                            && FrostHowlHandler.pendingForGameTest(wolf) == 0L,
                    "restraint clears both model pose and gameplay session");
            helper.m_246336_(victim.m_21223_() == 400.0F, "interrupted howl cannot release later");
            helper.m_177412_();
        });
    }

    /**
     * These checks are mostly pure calculations, so a timeout of 20 is enough.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 20)
    public static void coneRimRangeAndMidPriceRemainExplicit(GameTestHelper helper) {
        Vec3 forward = new Vec3(0.0, 0.0, 1.0);
        // The point (6, 0, √108) is exactly 12 from the origin, and its angle from +Z has cosine
        // √108/12 ≈ 0.866, which is 30°. That is the edge of a cone 60° wide, and the test expects
        // the edge to count as inside.
        helper.m_246336_(FrostHowl.insideCone(Vec3.f_82478_, forward,
                        new Vec3(6.0, 0.0, Math.sqrt(108.0)), 12.0), "sixty-degree rim included");
        // Just past the 12-block range is excluded, and so is a point directly behind.
        helper.m_246336_(!FrostHowl.insideCone(Vec3.f_82478_, forward, new Vec3(0.0, 0.0, 12.01), 12.0),
                "range outside excluded");
        helper.m_246336_(!FrostHowl.insideCone(Vec3.f_82478_, forward, new Vec3(0.0, 0.0, -1.0), 12.0),
                "rear excluded");
        // Player range grows with realm: 8 at Qi Refining, 10 at Golden Core and 14 at True
        // Immortal.
        helper.m_246336_(FrostHowl.playerRange(Realm.QI_REFINING) == 8.0
                        && FrostHowl.playerRange(Realm.GOLDEN_CORE) == 10.0
                        && FrostHowl.playerRange(Realm.TRUE_IMMORTAL) == 14.0,
                "eight to fourteen player range");
        // The cost and damage are tied to other MID spells, not to literal numbers.
        helper.m_246336_(Spell.FROST_HOWL.qiCost() == Spell.FLAME_DASH.qiCost()
                        && Spell.FROST_HOWL.damage() == Spell.WATER_PRISON.damage(),
                "MID fifteen-Qi/fifteen-damage calibration");

        ShuangyaXuelangEntity wolf = wolf(helper);
        PermafrostDomainEntity domain = ModEntities.PERMAFROST_DOMAIN.get()
                .m_20615_(helper.m_177100_());
        if (domain == null) {
            throw new AssertionError("ice domain registry create");
        }
        // The finally block discards both fixtures and resets the damage multiplier override to
        // null, even when an assertion throws.
        try {
            ModCommonConfig.overrideForGameTest(
                    (ForgeConfigSpec.ConfigValue<Double>) ModCommonConfig.SPELL_DAMAGE_GLOBAL_MULTIPLIER,
                    1.0D);
            // The baseline is taken with the global multiplier at 1.0. At 2.0 the damage must be
            // exactly twice that, so the knob is applied once, with no second realm multiplier on
            // top.
            float baseline = FrostHowl.damage(wolf);
            ModCommonConfig.overrideForGameTest(
                    (ForgeConfigSpec.ConfigValue<Double>) ModCommonConfig.SPELL_DAMAGE_GLOBAL_MULTIPLIER,
                    2.0D);
            helper.m_246336_(Math.abs(FrostHowl.damage(wolf) - baseline * 2.0F) < 0.001F,
                    "beast howl obeys the same global damage knob without a second realm multiplier");
            domain.configure(wolf, wolf.m_20182_(), 1L, 1512, null);
            GameTestEntityIsolationHooks.markFixture(helper, domain,
                    "teldavo_gametest:shuangya_xuelang_fixture");
            helper.m_246336_(helper.m_177100_().m_7967_(domain), "ice domain fixture admission");
            // With the ice domain configured on the wolf and added to the world, damage must be
            // baseline × 2.2, which is the 2.0 knob times the domain's 1.1.
            helper.m_246336_(Math.abs(FrostHowl.damage(wolf) - baseline * 2.2F) < 0.001F,
                    "active ice domain empowers beast ice damage by ten percent");
        } finally {
            domain.discardImmediately();
            wolf.m_146870_();
            ModCommonConfig.overrideForGameTest(
                    (ForgeConfigSpec.ConfigValue<Double>) ModCommonConfig.SPELL_DAMAGE_GLOBAL_MULTIPLIER,
                    null);
        }
        helper.m_177412_();
    }

    /**
     * Spawns the wolf at (4,2,4) as a marked fixture, refills its Qi and checks that it knows the
     * innate howl. Every wolf test starts from this state.
     */
    private static ShuangyaXuelangEntity wolf(GameTestHelper helper) {
        ShuangyaXuelangEntity wolf = ModEntities.SHUANGYA_XUELANG.get()
                .m_20615_(helper.m_177100_());
        if (wolf == null) {
            throw new AssertionError("wolf registry create");
        }
        place(helper, wolf, new BlockPos(4, 2, 4));
        // Spawn finalization runs before the wolf is added to the world, using the difficulty at
        // the wolf's own block.
        wolf.m_6518_(helper.m_177100_(), helper.m_177100_().m_6436_(wolf.m_20183_()),
                MobSpawnType.SPAWN_EGG, null, null);
        wolf.m_21557_(true);
        wolf.m_20242_(true);
        helper.m_246336_(helper.m_177100_().m_7967_(wolf), "wolf admission");
        // Qi is refilled only after the entity joins the world, so each test starts with a full
        // pool.
        wolf.restoreQi(wolf.getMaxQi());
        helper.m_246336_(wolf.knowsSpell(Spell.FROST_HOWL), "adult knows innate howl");
        return wolf;
    }

    /**
     * Builds a husk target at a given relative position, with max health and health both set to
     * 400 so the tests can compare against exactly 400.0. Two more attributes are set to 1.0 and
     * 0.0 before the entity is added.
     */
    private static Husk husk(GameTestHelper helper, BlockPos position) {
        Husk victim = EntityType.f_20458_.m_20615_(helper.m_177100_());
        if (victim == null) {
            throw new AssertionError("husk create");
        }
        place(helper, victim, position);
        victim.m_21557_(true);
        victim.m_20242_(true);
        victim.m_21051_(Attributes.f_22276_).m_22100_(400.0D);
        victim.m_21153_(400.0F);
        victim.m_21051_(Attributes.f_22278_).m_22100_(1.0D);
        victim.m_21051_(Attributes.f_22284_).m_22100_(0.0D);
        helper.m_246336_(helper.m_177100_().m_7967_(victim), "husk admission");
        return victim;
    }

    /**
     * Converts the relative block position to an absolute one and centres the entity on the block,
     * then tags it as a fixture for the isolation hooks.
     */
    private static void place(GameTestHelper helper, LivingEntity body, BlockPos relative) {
        BlockPos position = helper.m_177449_(relative);
        body.m_7678_(position.m_123341_() + 0.5D, position.m_123342_(),
                position.m_123343_() + 0.5D, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, body,
                "teldavo_gametest:shuangya_xuelang_fixture");
    }

    private static ServerPlayer player(GameTestHelper helper, String suffix, String name) {
        // The six-digit suffix fills the last UUID group to twelve digits, so each test gets its
        // own player id. Every player spawns at (4,2,4) facing yaw 0, the same spot and facing as
        // the wolf.
        ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(helper,
                helper.m_177100_(), "00000000-0000-4000-8000-000000" + suffix,
                name, new BlockPos(4, 2, 4), 0.0F);
        player.m_20049_("teldavo_gametest:shuangya_xuelang_fixture");
        return player;
    }
}
