/*
 * Game tests for Difu reaper behaviour. The first test saves an old-style reaper soul to NBT and
 * loads it into a fresh entity. It then checks that adding that entity to the level is refused,
 * and that no tracked soul, level entity or transfer job is left behind. The second test builds a
 * walled fixture high in the Difu dimension and checks a chain of steps in order: shield-confirmed
 * retaliation against a hidden soul, a Fireball whose admission is cancelled by a temporarily
 * registered listener, a real Fireball cast through the attack goal, and the successful-cast
 * repeat penalty. Each test undoes its entity, shield, soul-state and block changes in a finally
 * block.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.npc.NpcCombatTactics;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.CultivatorSpellAttackGoal;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.DifuDeathTransferQueue;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectKDeathReworkGameTests {

    /**
     * Event listener that cancels the level join of any TeldavoFireballEntity whose m_19749_()
     * entity has the UUID given at construction. HIGHEST priority puts it ahead of lower-priority
     * listeners for the same event.
     */
    private static final class FireballAdmissionRejector {
        private final UUID ownerId;
        /**
         * Incremented once per cancelled join. The test requires exactly 1 after a single Fireball
         * cast.
         */
        private int cancelCount;
        /**
         * Holds the last cancelled ball so the test can check it never entered the world and can
         * dispose of it in cleanup.
         */
        private TeldavoFireballEntity rejectedBall;

        private FireballAdmissionRejector(UUID ownerId) {
            this.ownerId = ownerId;
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onEntityJoin(EntityJoinLevelEvent event) {
            // The m_19749_() null check comes before the UUID comparison, so ownerless fireballs
            // are skipped rather than dereferenced.
            if (event.getEntity() instanceof TeldavoFireballEntity ball
                    && ball.m_19749_() != null
                    && ownerId.equals(ball.m_19749_().m_20148_())) {
                rejectedBall = ball;
                cancelCount++;
                event.setCanceled(true);
            }
        }
    }

    /**
     * Fake player used as the soul and bystander fixtures. m_6673_ returns false for every source,
     * m_7099_ returns true for every player, and m_6021_ forwards x, y, z to m_7678_ with the
     * current m_146908_() and m_146909_() values.
     */
    private static final class TestFakePlayer extends FakePlayer {
        private TestFakePlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        @Override
        public boolean m_6673_(DamageSource source) {
            return false;
        }

        @Override
        public boolean m_7099_(Player player) {
            return true;
        }

        @Override
        public void m_6021_(double x, double y, double z) {
            m_7678_(x, y, z, m_146908_(), m_146909_());
        }
    }

    /**
     * Builds a reaper soul in one entity, writes it with m_20240_ and reads it with m_20258_ into
     * a second entity, so admission sees only the saved form.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "difuReaperDeathV1262Batch", m_177047_ = 2L, m_177042_ = 40)
    public static void legacy_difu_reaper_soul_is_discarded_on_join(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity legacySeed =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WanderingCultivatorEntity restored =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        // Both entities are checked before any fixture state changes, so a failed creation can
        // return without cleanup.
        if (legacySeed == null || restored == null) {
            helper.m_177284_("The legacy Difu reaper soul fixture must be creatable");
            return;
        }
        // Ephemeral, reaper and soul state are all set before m_20240_, so the saved tag is
        // written from a reaper already in soul state.
        legacySeed.makeEphemeralForGameTest();
        legacySeed.setDifuReaper(true);
        legacySeed.enterNpcSoulState();
        CompoundTag oldSoulTag = new CompoundTag();
        legacySeed.m_20240_(oldSoulTag);
        // The id is captured before the seed is removed. It is used later for the level lookup and
        // the transfer-queue check.
        UUID legacyId = legacySeed.m_20148_();
        // Untracking the seed first means only restored can satisfy the loadedNpcSouls()
        // membership check that follows.
        WanderingCultivatorEntity.untrackNpcSoul(legacySeed);
        legacySeed.m_146870_();

        // Load the saved soul NBT into a fresh entity so the test exercises the load boundary.
        restored.m_20258_(oldSoulTag);
        // Tracking restored recreates the pre-admission state. The first check requires both the
        // same UUID and membership in loadedNpcSouls().
        WanderingCultivatorEntity.trackNpcSoulIfApplicable(restored);
        try {
            helper.m_246336_(restored.m_20148_().equals(legacyId)
                            && WanderingCultivatorEntity.loadedNpcSouls().contains(restored),
                    "The migration fixture must round-trip as an old tracked reaper soul");
            // m_7967_ must return false, and afterwards the entity must be in the m_213877_ state,
            // absent from m_8791_, untracked and not queued for transfer.
            boolean added = level.m_7967_(restored);
            helper.m_246336_(!added && restored.m_213877_()
                            && level.m_8791_(legacyId) == null
                            && !WanderingCultivatorEntity.loadedNpcSouls().contains(restored)
                            && !DifuDeathTransferQueue.isNpcQueuedForTest(legacyId),
                    "Loading an old reaper soul must cancel world admission without a ghost or transfer job");
            helper.m_177412_();
        } finally {
            // Runs whether or not the checks pass, so neither entity stays in the soul list
            // returned by loadedNpcSouls() for later tests.
            WanderingCultivatorEntity.untrackNpcSoul(legacySeed);
            WanderingCultivatorEntity.untrackNpcSoul(restored);
            if (!legacySeed.m_213877_()) {
                legacySeed.m_146870_();
            }
            if (!restored.m_213877_()) {
                restored.m_146870_();
            }
        }
    }

    /**
     * End-to-end retaliation scenario in the Difu level. Later steps depend on the targeting,
     * shield and Qi state left by earlier ones, so the checks must stay in this order.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "difuReaperCombatV1262Batch", m_177047_ = 2L, m_177042_ = 60)
    public static void attacked_difu_reaper_retaliates_against_a_soul_with_fireball(GameTestHelper helper) {
        // A null Difu level ends the test before any block or entity is created.
        ServerLevel difu = helper.m_177100_().m_7654_().m_129880_(ModDimensions.DIFU);
        if (difu == null) {
            helper.m_177284_("The Difu dimension must be loaded for reaper retaliation acceptance");
            return;
        }
        // The fixture sits 12 blocks below m_151558_(). For example, if that returns 256, the
        // fixtures use y = 244.
        int y = difu.m_151558_() - 12;
        // Only x and z come from template point (5, 0, 5); y comes from the Difu level, because
        // the fixtures live in a different dimension from the template.
        BlockPos templateAnchor = helper.m_177449_(new BlockPos(5, 0, 5));
        BlockPos reaperPos = new BlockPos(templateAnchor.m_123341_(), y, templateAnchor.m_123343_());
        // Load the chunk that holds the fixtures.
        difu.m_46745_(reaperPos);
        // A wall between the reaper and the soul that blocks the reaper's line of sight.
        List<BlockPos> sightWall = List.of(reaperPos.m_7918_(2, 0, 0),
                reaperPos.m_7918_(2, 1, 0), reaperPos.m_7918_(2, 2, 0));
        // Original states are snapshotted before the wall is placed. The first check requires them
        // all to pass m_60795_, and finally restores them index by index.
        List<BlockState> originalSightWall = sightWall.stream().map(difu::m_8055_).toList();

        WanderingCultivatorEntity reaper = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(difu);
        WanderingCultivatorEntity ordinary = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(difu);
        if (reaper == null || ordinary == null) {
            helper.m_177284_("Both the Difu reaper and ordinary NPC controls must be creatable");
            return;
        }
        // Layout along x, relative to reaperPos: reaper at +0.5, wall at +2, soul at +4.5,
        // bystander at +6.5 and ordinary at +8.5. This puts the wall between the reaper and both
        // players.
        TestFakePlayer soul = new TestFakePlayer(difu,
                new GameProfile(java.util.UUID.fromString("00000000-0000-0000-0000-00000060c126"),
                        "DifuSoulAttacker"));
        soul.m_150109_().m_6211_();
        soul.f_36096_.m_142503_(net.minecraft.world.item.ItemStack.f_41583_);
        soul.m_7678_(reaperPos.m_123341_() + 4.5D, reaperPos.m_123342_(),
                reaperPos.m_123343_() + 0.5D, 180.0F, 0.0F);
        CultivationData soulData = capability(helper, soul);
        // Soul state is reset to false in finally before quarantine. The bystander gets the same
        // setup and serves as the non-attacking control for canOrdinaryAffect.
        soulData.setSoulState(true);
        TestFakePlayer bystander = new TestFakePlayer(difu,
                new GameProfile(java.util.UUID.fromString("00000000-0000-0000-0000-00000060c127"),
                        "DifuSoulBystander"));
        bystander.m_150109_().m_6211_();
        bystander.f_36096_.m_142503_(net.minecraft.world.item.ItemStack.f_41583_);
        bystander.m_7678_(reaperPos.m_123341_() + 6.5D, reaperPos.m_123342_(),
                reaperPos.m_123343_() + 0.5D, 180.0F, 0.0F);
        CultivationData bystanderData = capability(helper, bystander);
        bystanderData.setSoulState(true);

        reaper.m_7678_(reaperPos.m_123341_() + 0.5D, reaperPos.m_123342_(),
                reaperPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        reaper.makeEphemeralForGameTest();
        // Every spell is forgotten first, so only the spells forced afterwards count toward the
        // reaper's later candidate list.
        for (Spell spell : Spell.values()) {
            reaper.forgetSpellForGameTest(spell);
        }
        reaper.setDifuReaper(true);
        reaper.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        reaper.forceLearnSpellForGameTest(Spell.DHARMA_BODY_MANIFESTATION);
        reaper.setRealmForGameTest(Realm.BODY_INTEGRATION);
        // The 5,000 Qi budget lets the Qi checks detect both "unchanged" after the rejected cast
        // and "decreased" after the successful one.
        reaper.setCombatQiForGameTest(5_000L, 5_000L);
        reaper.m_21153_(reaper.effectiveMaxHealth());
        reaper.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                new ItemStack(ModItems.SOUL_HOOK.get()));
        // An ordinary NPC control that must not gain the soul retaliation exception.
        ordinary.m_7678_(reaperPos.m_123341_() + 8.5D, reaperPos.m_123342_(),
                reaperPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        ordinary.makeEphemeralForGameTest();
        // The ordinary NPC learns only YIN_YANG_EYE here. Fireball and Ice Lance are added near
        // the end for the repeat-penalty check.
        ordinary.forceLearnSpellForGameTest(Spell.YIN_YANG_EYE);
        difu.m_7967_(reaper);
        difu.m_7967_(ordinary);
        // A soul-owned projectile placed right beside the reaper.
        Snowball soulProjectile = new Snowball(difu, soul);
        soulProjectile.m_6027_(reaper.m_20185_() - 1.0D, reaper.m_20186_() + 1.0D, reaper.m_20189_());
        FireballAdmissionRejector fireballRejector = new FireballAdmissionRejector(reaper.m_20148_());
        // Starts as null and stays null if a check fails before the successful cast. Finally
        // disposes of it only when it was set.
        TeldavoFireballEntity[] successfulFireball = new TeldavoFireballEntity[] { null };
        // Clears any Dharma state first, so the later isActive and willTriggerOnNextSpell checks
        // reflect only this test's actions.
        DharmaBodyManifestationHandler.clearForGameTest(reaper);
        try {
            helper.m_246336_(originalSightWall.stream().allMatch(BlockBehaviour.BlockStateBase::m_60795_),
                    "The isolated high-altitude line-of-sight fixture must start as air");
            // Fills the three stacked cells with Blocks.f_50375_ using flag 3. The following check
            // requires m_142582_ to report no sight of the soul.
            sightWall.forEach(pos -> difu.m_7731_(pos, Blocks.f_50375_.m_49966_(), 3));
            helper.m_246336_(!reaper.m_142582_(soul),
                    "The physical barrier must hide the low-realm reaper's attacker before impact");

            // A hit must reach artifact/numeric shield resolution before the attacker is checked.
            // That same verified impact authorizes the reaper's visual sense and retaliation lock.
            helper.m_246336_(difu.m_7967_(soulProjectile),
                    "The attacking soul projectile must enter the Difu level");
            // The impact event is built and handed to the shield handler directly, so the cancel,
            // discard, shield value and target can be checked synchronously without projectile
            // flight.
            ProjectileImpactEvent impact = new ProjectileImpactEvent(
                    soulProjectile, new EntityHitResult(reaper));
            PersonalSpiritShieldHandler.onProjectileImpact(impact);
            helper.m_246336_(impact.isCanceled(),
                    "The personal shield must cancel the intercepted soul projectile impact");
            helper.m_246336_(soulProjectile.m_213877_(),
                    "The personal shield must discard the intercepted soul projectile");
            helper.m_246336_(PersonalSpiritShieldHandler.shieldValueForTest(reaper) > 0.0D,
                    "The intercepted projectile must activate the reaper's numeric shield");
            helper.m_246336_(reaper.m_5448_() == soul,
                    "A shield-confirmed hit must authorize retaliation against its soul owner even without initial sight");
            // clearCombatTargetIfUnusable must return false, and both m_5448_ and m_21188_ must
            // stay the soul after that call.
            helper.m_246336_(!reaper.clearCombatTargetIfUnusable(soul)
                            && reaper.m_5448_() == soul
                            && reaper.m_21188_() == soul
                            && SoulStateHandler.canOrdinaryAffect(reaper, soul),
                    "The verified-hit sense lease must retain the retaliation target after the one-call bootstrap closes");

            // A direct soul hit on the shielded reaper must also arm retaliation.
            boolean accepted = reaper.m_6469_(difu.m_269111_().m_269075_(soul), 4.0F);
            helper.m_246336_(!accepted
                            && PersonalSpiritShieldHandler.shieldValueForTest(reaper) > 0.0D
                            && reaper.m_5448_() == soul
                            && SoulStateHandler.canOrdinaryAffect(reaper, soul),
                    "Even a fully shielded soul hit must synchronously arm the reaper's retaliation target");
            // Controls: the exception must not extend to the bystander, nor let the ordinary NPC
            // affect the soul.
            helper.m_246336_(!SoulStateHandler.canOrdinaryAffect(reaper, bystander)
                            && !SoulStateHandler.canOrdinaryAffect(ordinary, soul),
                    "The exception must cover only the attacking soul and never ordinary NPCs or bystanders");
            helper.m_246336_(!DharmaBodyManifestationHandler.willTriggerOnNextSpell(reaper)
                            && !DharmaBodyManifestationHandler.isActive(reaper),
                    "Ordinary NPC spell admission must no longer pre-arm Dharma before serious combat escalation");

            // Negative control: cancel the world admission of the reaper's own Fireball.
            long rejectedQiBefore = reaper.getCurrentQi();
            // The listener is registered only around this one cast, and the inner finally
            // unregisters it even if the cast throws. If it stayed registered, it would also
            // cancel the later successful Fireball.
            MinecraftForge.EVENT_BUS.register(fireballRejector);
            NpcSpellCaster.CastOutcome rejectedOutcome;
            try {
                rejectedOutcome = NpcSpellCaster.castWithOutcome(reaper, Spell.FIREBALL, soul);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(fireballRejector);
            }
            // Exactly one cancelled join is required, and the captured ball must not be added to
            // the world.
            helper.m_246336_(fireballRejector.cancelCount == 1
                            && fireballRejector.rejectedBall != null
                            && !fireballRejector.rejectedBall.isAddedToWorld(),
                    "The negative control must cancel exactly one owned Fireball admission");
            helper.m_246336_(!rejectedOutcome.success()
                            && rejectedOutcome.spawnedEntities().isEmpty()
                            && reaper.getCurrentQi() == rejectedQiBefore,
                    "A rejected Fireball admission must return failure with no handle or Qi charge");
            helper.m_246336_(!DharmaBodyManifestationHandler.isActive(reaper)
                            && !DharmaBodyManifestationHandler.willTriggerOnNextSpell(reaper),
                    "A rejected Fireball admission must not activate or pre-arm Dharma Body");
            // The penalty must be 0 here, while after the successful cast below it must be above
            // 0, so only successful casts feed it.
            helper.m_246336_(reaper.successfulCombatSpellRepeatPenalty(Spell.FIREBALL) == 0,
                    "A rejected admission must not contaminate successful-cast variety memory");

            // Drop the reaper back to a low realm without divine-sense targeting.
            reaper.setRealmForGameTest(Realm.MORTAL);
            reaper.setDifuReaper(true);
            // Cast through the production attack goal while the attacker stays hidden.
            reaper.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
            reaper.forgetSpellForGameTest(Spell.DHARMA_BODY_MANIFESTATION);
            reaper.m_21153_(reaper.effectiveMaxHealth());
            helper.m_246336_(!reaper.hasDivineSenseTargeting(),
                    "The retaliation probe must return to a low realm with no divine-sense wall bypass");
            // Removing Ice Lance and Wind Blade makes FIREBALL the only candidate. The later check
            // expects both back among the candidates once setDifuReaper(true) is called again.
            reaper.forgetSpellForGameTest(Spell.ICE_LANCE);
            reaper.forgetSpellForGameTest(Spell.WIND_BLADE);
            CultivatorSpellAttackGoal attackGoal = new CultivatorSpellAttackGoal(reaper);
            List<Spell> candidates = attackGoal.attackCandidatesForGameTest(soul);
            // m_8036_ must be true and the candidate list must equal exactly [FIREBALL].
            helper.m_246336_(attackGoal.m_8036_() && candidates.equals(List.of(Spell.FIREBALL)),
                    "The isolated hook-bearing reaper fixture must have Fireball as its sole attack candidate");
            helper.m_246336_(!reaper.m_142582_(soul),
                    "The final cast gate must still be tested while the verified attacker remains hidden");
            long qiBefore = reaper.getCurrentQi();
            // m_8056_ on the goal performs the cast. Its result is read back through
            // lastCastOutcomeForGameTest and compared against the Qi snapshot.
            attackGoal.m_8056_();
            NpcSpellCaster.CastOutcome castOutcome = attackGoal.lastCastOutcomeForGameTest();
            helper.m_246336_(castOutcome.success(),
                    "The production attack goal must complete the reaper's Fireball transaction");
            helper.m_246336_(reaper.getCurrentQi() < qiBefore,
                    "A successful reaper Fireball transaction must spend Qi");
            // Requires one spawned entity that is a TeldavoFireballEntity, has the reaper as
            // m_19749_(), has the registered fireball type, and is not in the m_213877_ state.
            helper.m_246336_(castOutcome.spawnedEntities().size() == 1
                            && castOutcome.spawnedEntities().get(0) instanceof TeldavoFireballEntity ball
                            && ball.m_19749_() == reaper
                            && ball.m_6095_() == ModEntities.TELDAVO_FIREBALL.get()
                            && !ball.m_213877_(),
                    "The production attack goal must retain one live, owned Teldavo Fireball handle");
            // The cast is kept so finally can dispose of it if it is still present.
            successfulFireball[0] = (TeldavoFireballEntity) castOutcome.spawnedEntities().get(0);

            // A successful Fireball must push the next tactic choice to a different attack.
            reaper.setDifuReaper(true);
            List<Spell> diversifiedCandidates = attackGoal.attackCandidatesForGameTest(soul);
            // With Fireball penalised, chooseCombatSpell must return a non-null spell other than
            // FIREBALL from the widened list.
            Spell reaperNext = NpcCombatTactics.chooseCombatSpell(reaper, soul, diversifiedCandidates);
            helper.m_246336_(diversifiedCandidates.containsAll(List.of(
                            Spell.FIREBALL, Spell.ICE_LANCE, Spell.WIND_BLADE))
                            && reaper.successfulCombatSpellRepeatPenalty(Spell.FIREBALL) > 0
                            && reaperNext != null
                            && reaperNext != Spell.FIREBALL,
                    "A successful Fireball must make the shared tactic choose another guaranteed attack next");

            // The same repeat penalty applies to ordinary NPCs, not only to reapers.
            ordinary.forceLearnSpellForGameTest(Spell.FIREBALL);
            ordinary.forceLearnSpellForGameTest(Spell.ICE_LANCE);
            ordinary.setCombatQiForGameTest(5_000L, 5_000L);
            // The success is recorded directly instead of cast, so with [FIREBALL, ICE_LANCE] the
            // same penalty must make the choice ICE_LANCE.
            ordinary.recordSuccessfulCombatSpell(Spell.FIREBALL);
            helper.m_246336_(NpcCombatTactics.chooseCombatSpell(ordinary, soul,
                            List.of(Spell.FIREBALL, Spell.ICE_LANCE)) == Spell.ICE_LANCE,
                    "Ordinary overworld NPCs must share the same successful-cast repeat penalty");
            helper.m_177412_();
        } finally {
            // Clear the synthetic soul state before invoking shared FakePlayer cleanup.
            soulData.setSoulState(false);
            bystanderData.setSoulState(false);
            GameTestEntityIsolationHooks.quarantineFakePlayer(difu, soul);
            GameTestEntityIsolationHooks.quarantineFakePlayer(difu, bystander);
            // Clears the reaper's shield and Dharma state before the reaper itself is disposed of.
            PersonalSpiritShieldHandler.clearShieldForTest(reaper);
            DharmaBodyManifestationHandler.clearForGameTest(reaper);
            if (!soulProjectile.m_213877_()) {
                soulProjectile.m_146870_();
            }
            if (fireballRejector.rejectedBall != null && !fireballRejector.rejectedBall.m_213877_()) {
                fireballRejector.rejectedBall.m_146870_();
            }
            if (successfulFireball[0] != null && !successfulFireball[0].m_213877_()) {
                successfulFireball[0].m_146870_();
            }
            // Sweeps TeldavoFireballEntity instances owned by the reaper within m_20191_() widened
            // by m_82400_(24.0D). This catches any fireball not held in the two stored handles.
            difu.m_6443_(TeldavoFireballEntity.class, reaper.m_20191_().m_82400_(24.0D),
                    fireball -> fireball.m_19749_() == reaper).forEach(Entity::m_146870_);
            if (!reaper.m_213877_()) {
                reaper.m_146870_();
            }
            if (!ordinary.m_213877_()) {
                ordinary.m_146870_();
            }
            // The two lists share indices, so each wall cell gets back exactly the state captured
            // before placement.
            for (int index = 0; index < sightWall.size(); index++) {
                difu.m_7731_(sightWall.get(index), originalSightWall.get(index), 3);
            }
        }
    }

}
