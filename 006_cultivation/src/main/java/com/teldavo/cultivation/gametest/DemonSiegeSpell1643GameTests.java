/*
 * Game tests that put a real wandering cultivator into a hand-built demon siege campaign facing an
 * active sect protection dome, and check that siege casts at the dome barrier keep normal spell
 * rules, costs, timing and cancellation. Each test builds a Scene, which prepares the ground, the
 * dome core and the caster, and registers campaign and unit records in the shared siege data keyed
 * by the caster's UUID. Checks run inside Scene.step, so any thrown failure closes the scene
 * before it propagates. Scene.pass closes and then reports success. Open scenes sit in a static
 * list that the after-batch hook closes for the matching level.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeBreach;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeCensus;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeTarget;
import com.teldavo.cultivation.cultivation.spell.PlayerChargeTimeline;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.entity.SwordProjectileEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.npc.NpcCombatChannelController;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DemonSiegeSpell1643GameTests {
    /**
     * Batch name shared by every test here and by the after-batch hook, so cleanup runs for this
     * batch's scenes.
     */
    private static final String BATCH = "demonSiegeSpell1643";
    /**
     * Static and shared by all tests in the batch: holds each Scene from the end of its
     * constructor until its close runs.
     */
    private static final List<Scene> LIVE = new ArrayList<>();

    /**
     * Iterates a copy because close removes the scene from LIVE, which would otherwise change the
     * list during the loop; scenes of other levels are skipped.
     */
    @AfterBatch(m_177036_ = BATCH)
    public static void cleanup(ServerLevel level) {
        for (Scene scene : List.copyOf(LIVE)) if (scene.level == level) scene.close();
    }

    /**
     * Owns everything one test puts into the world and the siege data; close undoes it and is
     * guarded by the closed flag, so a second call does nothing.
     */
    private static final class Scene implements AutoCloseable {
        final GameTestHelper h;
        final ServerLevel level;
        final DemonSiegeData data;
        final DemonSiegeData.Campaign campaign;
        final WanderingCultivatorEntity npc;
        final FormationCorePlateBlockEntity core;
        /**
         * Spell entities from casts or found after channels, discarded on close.
         */
        final List<Entity> spawned = new ArrayList<>();
        /**
         * Positions a test filled with blocks; close sets each back to air.
         */
        final List<BlockPos> extraBlocks = new ArrayList<>();
        boolean closed;

        /**
         * The caster is built and added to the level before the campaign records because both the
         * campaign leader and the unit are keyed by its UUID.
         */
        Scene(GameTestHelper h, Spell... spells) {
            this.h = h;
            level = h.m_177100_();
            data = DemonSiegeData.get(level.m_7654_());
            FrostMirrorArmorGameTestFixtures.prepareFlatGround(h, level);
            // The dome core is placed from (17,3,8) with (17,3,10) as the second position; that
            // second position is also the aim point of every barrier search.
            core = FrostMirrorArmorGameTestFixtures.prepareProtectionDome(h, level, new BlockPos(17,3,8), new BlockPos(17,3,10), 4);
            npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            h.m_246336_(npc != null, "Real humanoid exists");
            npc.makeEphemeralForGameTest();
            npc.m_21557_(true);
            npc.m_20242_(true);
            npc.disableAutomaticCombatTargetingForGameTest();
            // Placed at (7,3,10), ten blocks along x from the aim point, so casts start from
            // outside the dome.
            npc.m_146884_(Vec3.m_82539_(at(7,3,10)));
            npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
            npc.setTechniqueLoadoutForGameTest(List.of(Technique.BASIC_BODY));
            npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42388_));
            // Only the spells passed in are learned; the unknown-spell check relies on the
            // fireball being absent from a Scene built with another spell.
            for (Spell spell : spells) npc.learnSectHallSpell(spell);
            // Both values are 100,000,000, so affordability never limits these casts and every qi
            // change can be compared exactly.
            npc.setCombatQiForGameTest(100_000_000L, 100_000_000L);
            h.m_246336_(level.m_7967_(npc), "Real caster admitted");

            // The caster is its own campaign leader; the phase is set straight to WAVES with the
            // camp at (5,3,10).
            campaign = new DemonSiegeData.Campaign(npc.m_20148_(), false);
            campaign.phase = DemonSiegeData.Phase.WAVES;
            campaign.camp = at(5,3,10);
            // Target id is "sect:" plus the caster UUID, centred on (17,3,10) with value 8 and
            // bounds from (9,0,2) to (25,15,18), stored as a tag.
            campaign.target = new DemonSiegeTarget("sect:" + npc.m_20148_(), Component.Serializer.m_130703_(
                    Component.m_237113_("Spell fixture")), level.m_46472_().m_135782_().toString(), at(17,3,10), 8,
                    new AABB(at(9,0,2), at(25,15,18))).save();
            // The breach plan stores the core's position as a long under "Active", inside the
            // target tag under "Breach", tying the siege to this core.
            CompoundTag plan = new CompoundTag();
            plan.m_128356_("Active", core.m_58899_().m_121878_());
            campaign.target.m_128365_("Breach", plan);
            data.campaigns.put(campaign.leaderId, campaign);
            // The unit shares the campaign's battleId; one test later changes campaign.battleId
            // alone to make them disagree.
            data.units.put(npc.m_20148_(), new DemonSiegeData.Unit(npc.m_20148_(), campaign.leaderId, campaign.battleId,
                    DemonSiegeData.Role.COMMANDER, level.m_46472_().m_135782_().toString(), npc.m_20183_()));
            LIVE.add(this);
        }

        /**
         * Converts test-relative coordinates to absolute ones through the helper; every position
         * in this class goes through it.
         */
        BlockPos at(int x, int y, int z) { return h.m_177449_(new BlockPos(x,y,z)); }

        SectProtectionDomeHandler.BarrierHit hit() {
            // Searches from the caster's eye toward the centre of (17,3,10) and requires that the
            // barrier found belongs to this Scene's core.
            var hit = SectProtectionDomeHandler.findLivingMovementBarrier(level, npc, npc.m_146892_(),
                    Vec3.m_82512_(at(17,3,10)), 0.0);
            h.m_246336_(hit != null && hit.dome() == core, "Requested surface is a real active dome");
            return hit;
        }

        /**
         * Every siege cast goes through here so returned entities are recorded for cleanup.
         */
        NpcSpellCaster.CastOutcome cast(Spell spell) {
            NpcSpellCaster.CastOutcome result = NpcSpellCaster.castAtSiegeBarrier(npc, spell, hit());
            spawned.addAll(result.spawnedEntities());
            return result;
        }

        <T extends Entity> List<T> bodies(Class<T> type) {
            // Box from (0,0,0) to (26,110,20); channels release entities without returning them,
            // so tests find them by this area search.
            return level.m_45976_(type, new AABB(at(0,0,0), at(26,110,20)));
        }

        void finishChannel() {
            NpcCombatChannelController controller = npc.combatChannelForGameTest();
            // Ticks only what is left: with 40 required and 1 elapsed, 39 more ticks run; zero or
            // negative remaining runs none.
            int remaining = controller.requiredTicks() - controller.ticks();
            for (int tick = 0; tick < remaining; tick++) controller.tick(npc);
        }

        void verifyOutside(Entity entity) {
            // The entity must be in the world and not removed, and its position must lie outside
            // each sphere the core reports.
            h.m_246336_(entity.isAddedToWorld() && !entity.m_213877_(), "Actual spell entity admitted");
            for (var sphere : core.getSectProtectionSpheres()) {
                h.m_246336_(!sphere.contains(entity.m_20185_(), entity.m_20186_(), entity.m_20189_()),
                        "Spell starts outside every linked shield sphere");
            }
        }

        void step(Runnable action) {
            // Catches both RuntimeException and Error so any unchecked failure closes the scene
            // before being rethrown to the framework.
            try { action.run(); } catch (RuntimeException | Error exception) { close(); throw exception; }
        }

        void pass(String marker) {
            // Closing happens before success is reported, so the next test in the batch starts
            // with the siege data and area cleared.
            close();
            TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", marker);
            h.m_177412_();
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            LIVE.remove(this);
            // The channel is cancelled first so nothing it holds can release once the records
            // below are gone.
            npc.combatChannelForGameTest().cancel(npc, NpcCombatChannelController.Interruption.TARGET_LOST);
            DemonSiegeBreach.release(npc);
            data.units.remove(npc.m_20148_());
            data.campaigns.remove(campaign.leaderId);
            DemonSiegeCensus.forget(campaign);
            data.m_77762_();
            core.deactivate();
            for (Entity entity : spawned) entity.m_146870_();
            // Sweeps the area for listed spell types and item entities other than the caster;
            // entities released by channels and not added to spawned are removed here.
            for (Entity entity : bodies(Entity.class)) {
                if (entity != npc && (entity instanceof SkySplittingSwordAuraEntity || entity instanceof SwordProjectileEntity
                        || entity instanceof GreatFireballEntity || entity instanceof MeteorEntity
                        || entity instanceof HeavenPiercingConeEntity || entity instanceof BuddhaFireLotusEntity
                        || entity instanceof PalmThunderOrbEntity || entity instanceof ItemEntity)) entity.m_146870_();
            }
            // Clears the core block, the aim point and any added blocks to air; the caster is
            // discarded last.
            level.m_7731_(core.m_58899_(), Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(at(17,3,10), Blocks.f_50016_.m_49966_(), 2);
            for (BlockPos pos : extraBlocks) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            npc.m_146870_();
        }
    }

    /**
     * Every test uses the same template and this batch, so the after-batch hook sees its scenes.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177047_ = 5L, m_177042_ = 100)
    public static void demon1643SpellFireballPaysAndActuallyHitsDome(GameTestHelper h) {
        Scene s = new Scene(h, Spell.FIREBALL);
        s.step(() -> {
            long qi = s.npc.getCurrentQi();
            long shield = s.core.getCurrentQi();
            // Persistent data and the target tag are captured before the selection check and
            // compared after it with equals.
            net.minecraft.nbt.CompoundTag savedMemory = s.npc.getPersistentData().m_6426_();
            net.minecraft.nbt.CompoundTag savedPlan = s.campaign.target.m_6426_();
            // Selection alone must leave caster qi, shield qi, caster data and the siege plan all
            // unchanged.
            h.m_246336_(NpcSpellCaster.canCastAtSiegeBarrier(s.npc, Spell.FIREBALL, s.hit()),
                    "Known, affordable spell can aim at shield");
            h.m_246336_(qi == s.npc.getCurrentQi() && shield == s.core.getCurrentQi()
                            && savedMemory.equals(s.npc.getPersistentData())
                            && savedPlan.equals(s.campaign.target),
                    "Selection has no mutation or payment");
            // The expected cost is read before the cast, while qi is still untouched.
            long cost = NpcSpellCaster.spellCostForCast(s.npc, Spell.FIREBALL);
            NpcSpellCaster.CastOutcome cast = s.cast(Spell.FIREBALL);
            h.m_246336_(cast.success() && cast.spawnedEntities().size() == 1, "A real fireball is returned");
            TeldavoFireballEntity ball = (TeldavoFireballEntity) cast.spawnedEntities().get(0);
            s.verifyOutside(ball);
            h.m_246336_(ball.m_19749_() == s.npc
                    && ball.getExtraDamage() == SpellScalingHelper.scaledDamage(s.npc, Spell.FIREBALL),
                    "Original owner and full scaling preserved");
            // At admission only the caster pays the exact cost; the shield is unchanged until the
            // projectile actually arrives.
            h.m_246336_(qi - s.npc.getCurrentQi() == cost && s.core.getCurrentQi() == shield,
                    "Admission pays caster only; shield has not been faked");

            // Ticks the fireball directly, at most 60 times or until it is removed, so only its
            // own movement can spend the shield's qi.
            for (int t = 0; t < 60 && !ball.m_213877_(); t++) ball.m_8119_();
            h.m_246336_(s.core.getCurrentQi() < shield,
                    "Actual projectile movement hits and spends real formation qi");
            h.m_246336_(s.npc.m_5448_() == null, "No living proxy target was created");
            s.pass("demon1643spellfireballpaysandactuallyhitsdome");
        });
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177047_ = 5L, m_177042_ = 100)
    public static void demon1643SpellPointChannelUsesFullPlayerPayments(GameTestHelper h) {
        Scene s = new Scene(h, Spell.SKY_SPLITTING_SWORD_AURA);
        s.step(() -> {
            long qi = s.npc.getCurrentQi(); long shield = s.core.getCurrentQi();
            // The projected cost of the whole charge is read before the channel starts and
            // compared with the total qi spent at the end.
            long expected = NpcCombatChannelController.projectedQiCost(s.npc, Spell.SKY_SPLITTING_SWORD_AURA);
            NpcSpellCaster.CastOutcome start = s.cast(Spell.SKY_SPLITTING_SWORD_AURA);
            // A point channel returns no entities at start; the aura appears only at release.
            h.m_246336_(start.success() && start.spawnedEntities().isEmpty()
                    && s.npc.isNpcSiegeCombatChanneling(), "Only genuine point windup starts");
            h.m_246336_(s.bodies(SkySplittingSwordAuraEntity.class).isEmpty(), "No early heavy projectile");

            NpcCombatChannelController clock = s.npc.combatChannelForGameTest();
            int full = NpcCombatChannelController.fullChargeTicks(Spell.SKY_SPLITTING_SWORD_AURA);
            // Runs all but the last charge tick; the channel must still be a siege channel with no
            // aura in the area.
            for (int t = 0; t < full - 1; t++) clock.tick(s.npc);
            h.m_246336_(clock.isSiegeChannel()
                            && s.bodies(SkySplittingSwordAuraEntity.class).isEmpty(),
                    "All but last player charge tick still only charges");
            // The final tick releases the aura; it is found by area search and added to spawned
            // for cleanup.
            clock.tick(s.npc);
            List<SkySplittingSwordAuraEntity> list = s.bodies(SkySplittingSwordAuraEntity.class);
            s.spawned.addAll(list);
            h.m_246336_(!clock.isActive() && list.size() == 1,
                    "Final paid tick admits exactly one charged aura");
            SkySplittingSwordAuraEntity aura = list.get(0);
            s.verifyOutside(aura);
            // Expected damage is the full-strength base charge passed through the balance table
            // and the caster's scaling; it is compared with exact float equality, so both paths
            // must compute it the same way.
            float damage = SpellScalingHelper.scaledDamageFloat(s.npc, Spell.SKY_SPLITTING_SWORD_AURA,
                    SpellBalanceTable.skySplittingChargedBaseDamage(
                            PlayerChargeTimeline.fullStrengthBaseCharge(Spell.SKY_SPLITTING_SWORD_AURA)));
            h.m_246336_(aura.isMega() && aura.getOwnerEntity(s.level) == s.npc
                            && aura.getDamage() == damage,
                    "Full charge owner and original damage curve");
            h.m_246336_(qi - s.npc.getCurrentQi() == expected && s.core.getCurrentQi() == shield,
                    "Same exact player timeline cost, no direct shield debit");
            s.pass("demon1643spellpointchannelusesfullplayerpayments");
        });
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177047_ = 5L, m_177042_ = 100)
    public static void demon1643SpellControlAndRetreatCancelWithoutLateRelease(GameTestHelper h) {
        Scene s = new Scene(h, Spell.GREAT_FIREBALL);
        s.step(() -> {
            h.m_246336_(s.cast(Spell.GREAT_FIREBALL).success(), "First windup admits");
            NpcCombatChannelController clock = s.npc.combatChannelForGameTest();
            // One tick runs before the qi snapshot so the stun check measures later ticks only.
            clock.tick(s.npc);
            long paid = s.npc.getCurrentQi();
            // The stun is applied inside ImmortalBodyEffects.runImmortalTier, lasting 100.
            ImmortalBodyEffects.runImmortalTier(() -> s.npc.m_7292_(new MobEffectInstance(
                    ModEffects.PALM_THUNDER_STUN.get(), 100)));
            // The stunned tick must end the channel with qi equal to the snapshot: no refund and
            // no further debit.
            clock.tick(s.npc);
            h.m_246336_(!clock.isActive() && s.npc.getCurrentQi() == paid,
                    "Stun cancels without refund or extra debit");
            s.npc.m_21195_(ModEffects.PALM_THUNDER_STUN.get());
            // With the stun removed, 180 more ticks on the cancelled controller must never produce
            // a great fireball.
            for (int t = 0; t < 180; t++) clock.tick(s.npc);
            h.m_246336_(s.bodies(GreatFireballEntity.class).isEmpty(),
                    "Expired canceled channel cannot release later");

            h.m_246336_(s.cast(Spell.GREAT_FIREBALL).success(), "New admitted channel can begin");
            // Marks the caster's unit as retreating while the new channel is live.
            s.data.units.get(s.npc.m_20148_()).retreat = true;
            paid = s.npc.getCurrentQi();
            clock.tick(s.npc);
            h.m_246336_(!clock.isActive() && paid == s.npc.getCurrentQi(),
                    "Retreat invalidates point channel before its next payment");
            // With retreat still set, a fresh cast must be refused.
            h.m_246336_(!s.cast(Spell.GREAT_FIREBALL).success(),
                    "Retreating army cannot admit another channel");
            s.pass("demon1643spellcontrolandretreatcancelwithoutlaterelease");
        });
    }

    // Cancels the owner's fireballs when they try to join the world.
    private static final class RejectFireball {
        /**
         * Compared by identity in joined, so only this caster's fireballs are cancelled.
         */
        final WanderingCultivatorEntity owner;
        RejectFireball(WanderingCultivatorEntity owner) { this.owner = owner; }

        @SubscribeEvent
        public void joined(EntityJoinLevelEvent event) {
            if (event.getEntity() instanceof TeldavoFireballEntity ball && ball.m_19749_() == owner) {
                event.setCanceled(true);
            }
        }
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177047_ = 5L, m_177042_ = 100)
    public static void demon1643SpellRejectedAdmissionSpendsNothing(GameTestHelper h) {
        Scene s = new Scene(h, Spell.FIREBALL);
        s.step(() -> {
            RejectFireball reject = new RejectFireball(s.npc);
            long qi = s.npc.getCurrentQi(); long shield = s.core.getCurrentQi();
            // The listener sits on the global event bus; the finally block removes it even if the
            // check throws, so later tests in the run are unaffected.
            MinecraftForge.EVENT_BUS.register(reject);
            try {
                h.m_246336_(!s.cast(Spell.FIREBALL).success(), "Forge world admission rejection is a failed cast");
            } finally {
                MinecraftForge.EVENT_BUS.unregister(reject);
            }
            // A cast refused at world admission must leave caster and shield qi exactly as before.
            h.m_246336_(s.npc.getCurrentQi() == qi && s.core.getCurrentQi() == shield,
                    "No caster cost or shield shortcut on rejection");
            h.m_246336_(s.bodies(TeldavoFireballEntity.class).isEmpty(),
                    "No rejected projectile remains in world");
            s.pass("demon1643spellrejectedadmissionspendsnothing");
        });
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177047_ = 5L, m_177042_ = 100)
    public static void demon1643SpellConvergenceKeepsEveryLaunchOutside(GameTestHelper h) {
        Scene s = new Scene(h, Spell.SWORD_CONVERGENCE);
        s.step(() -> {
            // Moves the caster so its eye is 0.35 blocks short of the barrier contact point along
            // the line from its current eye; feet height is that eye height minus the caster's eye
            // height.
            Vec3 contact = s.hit().hitPos();
            Vec3 direction = contact.m_82546_(s.npc.m_146892_()).m_82541_();
            Vec3 eye = contact.m_82546_(direction.m_82490_(0.35));
            s.npc.m_6034_(eye.f_82479_, eye.f_82480_ - s.npc.m_20192_(), eye.f_82481_);
            h.m_246336_(s.cast(Spell.SWORD_CONVERGENCE).success(),
                    "Close surface admits the real windup");
            // Runs the channel to its required ticks so the swords come out at full charge.
            s.finishChannel();
            List<SwordProjectileEntity> swords = s.bodies(SwordProjectileEntity.class);
            s.spawned.addAll(swords);
            // All eight swords must exist, and each is checked to start outside every shield
            // sphere.
            h.m_246336_(swords.size() == 8, "All eight original full-charge swords exist");
            for (SwordProjectileEntity sword : swords) s.verifyOutside(sword);
            // The area must still hold exactly one wandering cultivator, the caster itself.
            h.m_246336_(s.bodies(WanderingCultivatorEntity.class).size() == 1,
                    "Point casting creates no surrogate living NPC");
            s.pass("demon1643spellconvergencekeepseverylaunchoutside");
        });
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177047_ = 5L, m_177042_ = 100)
    public static void demon1643SpellSwordAuraKeepsRealPassiveCadence(GameTestHelper h) {
        Scene s = new Scene(h, Spell.SWORD_AURA);
        // Qi and the expected fee are read outside step, before the first cast.
        long qi = s.npc.getCurrentQi();
        long cost = NpcSpellCaster.channelQiCost(s.npc, Spell.SWORD_AURA, 2L);
        s.step(() -> {
            NpcSpellCaster.CastOutcome first = s.cast(Spell.SWORD_AURA);
            h.m_246336_(first.success() && first.spawnedEntities().get(0) instanceof SwordAuraEntity,
                    "True passive sword aura admitted");
            // The first aura is discarded at once; the refusals below must come from cadence, not
            // from an aura still present.
            first.spawnedEntities().forEach(Entity::m_146870_);
            h.m_246336_(qi - s.npc.getCurrentQi() == cost, "Shared modified five-Qi fee");
            // A second cast in the same tick must be refused.
            h.m_246336_(!s.cast(Spell.SWORD_AURA).success(),
                    "Same-frame repeated command does not bypass 24 tick cadence");
        });
        // The first deferred check, at 23, must still be refused; the next, one later, must
        // succeed, matching the 24-tick cadence named in the messages.
        h.m_177425_()
                .m_177546_(23, () -> s.step(() -> h.m_246336_(!s.cast(Spell.SWORD_AURA).success(),
                        "Not available before 24 ticks")))
                .m_177546_(1, () -> s.step(() -> {
                    h.m_246336_(s.cast(Spell.SWORD_AURA).success(), "Available after its real passive cadence");
                    s.pass("demon1643spellswordaurakeepsrealpassivecadence");
                }));
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177047_ = 5L, m_177042_ = 100)
    public static void demon1643SpellKnowledgeGearRealmAndOcclusionRemainRequired(GameTestHelper h) {
        Scene s = new Scene(h, Spell.SKY_SPLITTING_SWORD_AURA);
        s.step(() -> {
            long qi = s.npc.getCurrentQi();
            // Empties the main hand; the same item the Scene equipped is put back before the realm
            // check.
            s.npc.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            h.m_246336_(!s.cast(Spell.SKY_SPLITTING_SWORD_AURA).success(),
                    "Sword-dependent heavy art needs a real equipped sword");
            s.npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42388_));

            // Drops the realm to MORTAL for one refused cast, then restores TRUE_IMMORTAL.
            s.npc.setRealmForGameTest(Realm.MORTAL);
            h.m_246336_(!s.cast(Spell.SKY_SPLITTING_SWORD_AURA).success(),
                    "Realm cannot be bypassed by siege orders");
            s.npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
            // The Scene learned only the sky-splitting aura, so the fireball is unknown here.
            h.m_246336_(!s.cast(Spell.FIREBALL).success(),
                    "Unknown spell cannot be cast at a shield");
            // Learned now so only the wall can cause the next refusal.
            s.npc.learnSectHallSpell(Spell.FIREBALL);

            // Fills a 5 by 5 wall at x=10, z 8 to 12 and y 3 to 7, between the caster at x=7 and
            // the dome; positions are recorded so close clears them.
            for (int z = 8; z <= 12; z++) for (int y = 3; y <= 7; y++) {
                BlockPos p = s.at(10, y, z); s.extraBlocks.add(p);
                s.level.m_7731_(p, Blocks.f_50069_.m_49966_(), 2);
            }
            h.m_246336_(!s.cast(Spell.FIREBALL).success(),
                    "An earlier real wall must be demolished before shield casting");
            // None of the four refused casts may have spent any qi.
            h.m_246336_(qi == s.npc.getCurrentQi(),
                    "Rejected knowledge/posture/occlusion cases spend nothing");
            s.pass("demon1643spellknowledgegearrealmandocclusionremainrequired");
        });
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177047_ = 5L, m_177042_ = 100)
    public static void demon1643SpellDestroyedCoreCancelsAndCannotRebindBattle(GameTestHelper h) {
        Scene s = new Scene(h, Spell.GREAT_FIREBALL);
        s.step(() -> {
            h.m_246336_(s.cast(Spell.GREAT_FIREBALL).success(), "Initial true channel starts");
            NpcCombatChannelController clock = s.npc.combatChannelForGameTest();
            // One tick runs before the qi snapshot, so only the next tick is measured.
            clock.tick(s.npc);
            long qi = s.npc.getCurrentQi();
            // A random battleId on the campaign no longer matches the unit's, so the next tick
            // must end the channel without paying.
            s.campaign.battleId = UUID.randomUUID();
            clock.tick(s.npc);
            h.m_246336_(!clock.isActive() && qi == s.npc.getCurrentQi(),
                    "Different battle invalidates a previously accepted windup");
            // Restores the campaign's battleId from the unit so a new channel can start.
            s.campaign.battleId = s.data.units.get(s.npc.m_20148_()).battleId;
            h.m_246336_(s.cast(Spell.GREAT_FIREBALL).success(), "Second true channel starts");
            qi = s.npc.getCurrentQi();
            // The core is deactivated while the second channel is live; the next tick must cancel
            // before any spend, with no great fireball in the area.
            s.core.deactivate();
            clock.tick(s.npc);
            h.m_246336_(!clock.isActive() && qi == s.npc.getCurrentQi()
                            && s.bodies(GreatFireballEntity.class).isEmpty(),
                    "Dead shield cancels before spend and never releases later");
            s.pass("demon1643spelldestroyedcorecancelsandcannotrebindbattle");
        });
    }
}
