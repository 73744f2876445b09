/*
 * Builds a live siege scene for beast-form demon casters and checks that their spell casts against
 * a sect protection plate cost Qi, resolve on the real release or contact tick, and drain the
 * plate beyond its own upkeep. Each test creates a Fixture, which clears a box of terrain, places
 * a formation core plate with a flag, resets its Qi to half, and registers a WAVES-phase campaign.
 * caster() spawns forced Golden Core peak NPCs and enrolls them as raiders, and hit() resolves the
 * barrier ray that the casts take. Later callbacks compare the plate's Qi loss with upkeep() so
 * that ordinary drain is not mistaken for a spell hit. Every test depends on close(), which is
 * attached through the first caster, to undo projectiles, siege bookkeeping, name reservations and
 * blocks.
 */
package com.teldavo.cultivation.gametest;

import com.google.common.collect.Lists;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlockEntity;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeBombardment;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeLocator;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.FrostHowl;
import com.teldavo.cultivation.entity.QingqiuDivineArts;
import com.teldavo.cultivation.entity.QingqiuFoxfireEntity;
import com.teldavo.cultivation.entity.npc.NpcBeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.FrostHowlHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Integration proofs: native payment/release, actual projectiles, and real Qi supply. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DemonSiegeBombardment1643GameTests {
    /**
     * Shared batch name that puts all four tests in the same batch.
     */
    private static final String BATCH = "demonSiege1643";
    /**
     * Tag given to markFixture for every caster this class spawns.
     */
    private static final String TAG = "teldavo_gametest:demon_bombardment_1643";

    /**
     * Logs a fixed marker with the test name before completing the helper; each test calls it as
     * the last step of its final callback.
     */
    private static void pass(GameTestHelper h, String test) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", test);
        h.m_177412_();
    }

    /**
     * Holds everything one test creates, so that close() can undo exactly that and nothing else.
     */
    private static final class Fixture {
        final GameTestHelper h;
        final ServerLevel level;
        final BlockPos pos;
        final DemonSiegeData data;
        final DemonSiegeData.Campaign campaign;
        /**
         * Original state of every cell in the cleared box, restored by close() in the order it was
         * recorded.
         */
        final Map<BlockPos, BlockState> cells = new LinkedHashMap<>();
        /**
         * Every spawned caster; close() uses these to find owned projectiles and per-NPC state,
         * and the supply test ticks each one.
         */
        final List<WanderingCultivatorEntity> casters = new ArrayList<>();
        final FormationCorePlateBlockEntity core;
        /**
         * Makes sure close() is hooked only once per fixture, through the first caster.
         */
        boolean cleanupAttached;

        Fixture(GameTestHelper h) {
            this.h = h;
            level = h.m_177100_();
            pos = h.m_177449_(new BlockPos(13, 5, 12));
            data = DemonSiegeData.get(level.m_7654_());
            campaign = new DemonSiegeData.Campaign(UUID.randomUUID(), false);
            campaign.phase = DemonSiegeData.Phase.WAVES;
            data.campaigns.put(campaign.leaderId, campaign);

            // The box runs from offset (-12,-4,-8) to (8,5,8) around pos, so it is 21 by 10 by 17
            // cells, 3570 in all; each cell's state is saved before it is overwritten.
            for (BlockPos cell : BlockPos.m_121940_(
                    pos.m_7918_(-12, -4, -8), pos.m_7918_(8, 5, 8))) {
                cells.put(cell.m_7949_(), level.m_8055_(cell));
                // The layer one below pos gets one block and every other cell gets another, which
                // gives the scene a uniform floor and open space.
                level.m_7731_(cell, cell.m_123342_() == pos.m_123342_() - 1
                        ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 2);
            }
            level.m_7731_(pos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 2);
            BlockPos flag = pos.m_122019_();
            level.m_7731_(flag, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_(), 2);
            core = (FormationCorePlateBlockEntity) level.m_7702_(pos);
            // The check also guards the cast on the line above, since a null core fails here
            // before configureGeneratedSectArray is used.
            h.m_246336_(core != null && core.configureGeneratedSectArray(
                    "Siege1643", Map.of(flag, 3), 3), "Actual protection plate starts");
            // Drains to zero and then adds half of the maximum, so a 10000 max starts at 5000;
            // this leaves room both to measure losses and to see the spirit core refill it.
            core.consumeQi(core.getCurrentQi());
            core.addQi(core.getMaxQi() / 2L);
        }

        /**
         * Spawns one caster 10 blocks from pos, shifted by z along that axis, forced to a demon of
         * the given lineage in non-human form, with Qi full so each payment shows as a drop.
         */
        WanderingCultivatorEntity caster(BeastLineage lineage, double z) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            h.m_246336_(npc != null, "Registered combat NPC exists");
            npc.m_20219_(Vec3.m_82539_(pos.m_122025_(10)).m_82520_(0.0, 0.0, z));
            CompoundTag forced = new CompoundTag();
            forced.m_128359_("forcedRealmId", Realm.GOLDEN_CORE.id());
            forced.m_128359_("forcedSubStageId", SubStage.PEAK.id());
            forced.m_128359_("forcedRaceId", "demon");
            forced.m_128359_("forcedBloodlineId", lineage.id());
            forced.m_128379_("forcedHumanForm", false);
            // The forced realm, sub-stage, race, bloodline and form are passed in the spawn data,
            // so the NPC starts with them and does not roll random values.
            npc.m_6518_(level, level.m_6436_(npc.m_20183_()), MobSpawnType.COMMAND, null, forced);
            npc.makeEphemeralForGameTest();
            npc.m_21557_(true);
            npc.m_20242_(true);
            // Clears every equipment slot, so that gear cannot change what the cast or the hit
            // does.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                npc.m_8061_(slot, ItemStack.f_41583_);
            }
            npc.m_35311_().m_6211_();
            npc.m_21153_(npc.m_21233_());
            npc.addQi(npc.getMaxQi());
            GameTestEntityIsolationHooks.markFixture(h, npc, DemonSiegeBombardment1643GameTests.TAG);
            TalismanFixtureLifecycle.track(h, npc);
            casters.add(npc);
            // Only the first caster carries the cleanup hook; later casters are still covered
            // because close() walks the whole list.
            if (!cleanupAttached) {
                cleanupAttached = true;
                TalismanFixtureLifecycle.onCleanup(npc, this::close);
            }
            h.m_246336_(level.m_7967_(npc), "Original caster admitted");
            // Registers the NPC as a RAIDER unit under this campaign's leader and battle, keyed by
            // its UUID; the supply test reads the unit back for DemonSiegeBombardment.tick.
            data.units.put(npc.m_20148_(), new DemonSiegeData.Unit(npc.m_20148_(),
                    campaign.leaderId, campaign.battleId, DemonSiegeData.Role.RAIDER,
                    level.m_46472_().m_135782_().toString(), npc.m_20183_()));
            h.m_246336_(npc.isBeastFormCombat(), "Nonhuman wolf/fox body is the actual NPC form");
            return npc;
        }

        /**
         * Traces the real barrier ray from the NPC toward the plate position and rejects any dome
         * other than this fixture's core, so a nearby test's barrier cannot be selected.
         */
        SectProtectionDomeHandler.BarrierHit hit(WanderingCultivatorEntity npc) {
            SectProtectionDomeHandler.BarrierHit hit = SectProtectionDomeHandler.findSpellBarrier(
                    level, npc, npc.m_146892_(), Vec3.m_82512_(pos));
            h.m_246336_(hit != null && hit.dome() == core, "Real ray selects this fixture's shield");
            return hit;
        }

        /**
         * Upper bound on passive drain over a span of ticks, plus a margin of 2: a drain of 3 per
         * second over 28 ticks gives ceil(4.2) + 2 = 7.
         */
        double upkeep(int ticks) {
            return Math.ceil(core.getDrainPerSec() * ticks / 20.0) + 2.0;
        }

        /**
         * Removes projectiles owned by the casters first, then clears each caster's siege, howl,
         * divine-arts, spell-caster and locator state, then the campaign, and restores the plate
         * and the terrain last.
         */
        void close() {
            Set<UUID> owned = new HashSet<>();
            for (WanderingCultivatorEntity npc : casters) {
                owned.add(npc.m_20148_());
            }
            // Iterates over a copy, so that discarding projectiles does not change the collection
            // being walked.
            for (Entity entity : List.copyOf(Lists.newArrayList(level.m_8583_()))) {
                if (entity instanceof Projectile projectile && projectile.m_19749_() != null
                        && owned.contains(projectile.m_19749_().m_20148_())) {
                    entity.m_146870_();
                }
            }
            for (WanderingCultivatorEntity npc : casters) {
                DemonSiegeBombardment.cancel(npc);
                FrostHowlHandler.cancelSiege(npc);
                QingqiuDivineArts.cancel(npc);
                BeastSpellCaster.forget(npc.m_20148_());
                DemonSiegeLocator.release(level.m_7654_(), npc.m_20148_());
                data.units.remove(npc.m_20148_());
                data.leaders.remove(npc.m_20148_());
                // Reservation keys are read while the NPC still exists and are released only after
                // it is discarded.
                Set<String> names = CultivatorNameSavedData.reservationKeysSnapshot(npc);
                npc.m_146870_();
                CultivatorNameSavedData.get(level)
                        .releaseProvisionalReservations(level.m_7654_(), names);
            }
            data.campaigns.remove(campaign.leaderId);
            data.m_77762_();
            // The block entity gets onBlockRemoved before its block is removed and before the
            // saved cells are written back.
            if (level.m_7702_(pos) instanceof FormationCorePlateBlockEntity actual) {
                actual.onBlockRemoved();
            }
            level.m_7471_(pos, false);
            cells.forEach((cell, state) -> level.m_7731_(cell, state, 2));
        }
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 75)
    @SuppressWarnings("deprecation")
    public static void demon1643_wolf_howl_pays_and_waits_thirty_ticks(GameTestHelper h) {
        Fixture f = new Fixture(h);
        WanderingCultivatorEntity wolf = f.caster(BeastLineage.SHUANG_YA, 0.0);
        SectProtectionDomeHandler.BarrierHit hit = f.hit(wolf);
        // Caster Qi and plate Qi are captured before the cast, so every later check measures a
        // difference from these values.
        long qi = wolf.getCurrentQi();
        long pool = f.core.getCurrentQi();
        float damage = FrostHowl.damage(wolf);

        // m_5448_() must be null and the combatant must already know FROST_HOWL, so the cast goes
        // through the barrier path and not through a living target.
        h.m_246336_(wolf.m_5448_() == null
                && NpcBeastCombatant.of(wolf).knowsSpell(Spell.FROST_HOWL),
                "Native knowledge with no fabricated living target");
        h.m_246336_(BeastSpellCaster.castAtSiegeBarrier(wolf, Spell.FROST_HOWL, hit),
                "Paid directional howl admitted");
        // The howl must cost exactly 20 Qi and leave a busy session open; the next check then
        // shows that a second cast is refused while it is busy.
        h.m_246336_(qi - wolf.getCurrentQi() == 20L && FrostHowlHandler.siegeBusy(wolf),
                "Exact native debit and busy session");
        h.m_246336_(!BeastSpellCaster.castAtSiegeBarrier(wolf, Spell.FROST_HOWL, hit),
                "No overlapping charge");
        // At tick 28 the plate may only have lost passive upkeep, so the howl has not landed
        // before its release.
        h.m_177306_(28L, () -> h.m_246336_(pool - f.core.getCurrentQi() <= f.upkeep(28),
                "No shield damage before the native thirty-tick release"));
        // One-element array, so that the tick-33 callback can pass its reading to the tick-48
        // callback.
        long[] settled = new long[1];
        h.m_177306_(33L, () -> {
            h.m_246336_(!FrostHowlHandler.siegeBusy(wolf), "Native session releases once");
            // By tick 33 the loss must reach at least the howl damage rounded up.
            h.m_246336_(pool - f.core.getCurrentQi() >= Math.ceil(damage),
                    "Real howl pressure reduces actual shield Qi");
            settled[0] = f.core.getCurrentQi();
        });
        h.m_177306_(48L, () -> {
            // Between ticks 33 and 48, 15 ticks, only upkeep may be lost, so the released howl
            // hits once.
            h.m_246336_(settled[0] - f.core.getCurrentQi() <= f.upkeep(15),
                    "No second pressure hit after release");
            pass(h, "demon1643_wolf_howl_pays_and_waits_thirty_ticks");
        });
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 60)
    @SuppressWarnings("deprecation")
    public static void demon1643_wolf_empty_qi_and_restrained_charge_do_not_hit(GameTestHelper h) {
        Fixture f = new Fixture(h);
        WanderingCultivatorEntity wolf = f.caster(BeastLineage.SHUANG_YA, 0.0);
        SectProtectionDomeHandler.BarrierHit hit = f.hit(wolf);
        // Drains the wolf's Qi to zero before casting; the check requires both a refused cast and
        // no open session.
        wolf.deductQi(wolf.getCurrentQi());
        h.m_246336_(!BeastSpellCaster.castAtSiegeBarrier(wolf, Spell.FROST_HOWL, hit)
                && !FrostHowlHandler.siegeBusy(wolf), "No Qi means no payment, animation or release");

        wolf.addQi(wolf.getMaxQi());
        long pool = f.core.getCurrentQi();
        h.m_246336_(BeastSpellCaster.castAtSiegeBarrier(wolf, Spell.FROST_HOWL, hit),
                "Funded control cast begins");
        // At tick 5, partway through the charge, the wolf is given PALM_THUNDER_STUN for 100.
        h.m_177306_(5L, () -> wolf.m_7292_(new MobEffectInstance(
                ModEffects.PALM_THUNDER_STUN.get(), 100)));
        h.m_177306_(36L, () -> {
            // By tick 36 the session must be closed and the plate may only show upkeep, so the
            // stun cancelled the pending hit instead of delaying it.
            h.m_246336_(!FrostHowlHandler.siegeBusy(wolf)
                    && pool - f.core.getCurrentQi() <= f.upkeep(36),
                    "Control cancels charge without delayed damage");
            pass(h, "demon1643_wolf_empty_qi_and_restrained_charge_do_not_hit");
        });
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 70)
    @SuppressWarnings("deprecation")
    public static void demon1643_foxfire_native_projectile_hits_selected_shield(GameTestHelper h) {
        Fixture f = new Fixture(h);
        WanderingCultivatorEntity fox = f.caster(BeastLineage.QINGQIU_FOX, 0.0);
        // Sets the fox's rotation before the cast; the failure message treats this as facing away
        // from the shield.
        fox.m_146922_(90.0f);
        fox.m_146926_(0.0f);
        long qi = fox.getCurrentQi();
        long pool = f.core.getCurrentQi();
        h.m_246336_(BeastSpellCaster.castAtSiegeBarrier(fox, Spell.QINGQIU_FOXFIRE, f.hit(fox)),
                "Native directional foxfire starts");
        h.m_246336_(fox.getCurrentQi() < qi, "Native foxfire spends caster Qi");
        h.m_246336_(QingqiuFoxfireEntity.countLive(f.level, fox) == 1,
                "Actual registered projectile exists");
        // Takes the first foxfire within 96 of the fox that is owned by the fox and not yet in
        // impact, which the count check above requires to be the only live one.
        QingqiuFoxfireEntity projectile = f.level.m_6443_(QingqiuFoxfireEntity.class,
                        fox.m_20191_().m_82400_(96.0),
                        shot -> !shot.isImpact() && fox.equals(shot.m_19749_()))
                .get(0);
        StringBuilder trace = new StringBuilder();
        Vec3 origin = projectile.m_20182_();
        // The offset from the fox to the projectile and the offset from the fox to the barrier hit
        // point are combined, and the result must be positive, so the shot is released toward the
        // shield and not along the earlier facing.
        h.m_246336_(origin.m_82546_(fox.m_146892_()).m_82526_(f.hit(fox).hitPos()
                .m_82546_(fox.m_146892_())) > 0.0,
                "Directional release places the real muzzle ahead toward the shield, despite the previous look direction");
        trace.append("origin=").append(origin).append(" aim=").append(f.hit(fox).hitPos());
        // Records age, position, velocity, removal and plate Qi at ticks 5, 15 and 30, so a
        // failure at tick 45 can show the projectile's path.
        for (int sample : new int[] {5, 15, 30}) {
            h.m_177306_(sample, () -> trace.append("; t=").append(sample)
                    .append(" age=").append(projectile.phaseAge())
                    .append(" pos=").append(projectile.m_20182_())
                    .append(" velocity=").append(projectile.m_20184_())
                    .append(" removed=").append(projectile.m_146911_())
                    .append(" pool=").append(f.core.getCurrentQi()));
        }
        // The plate must be unchanged right after the cast, because the damage has to come from
        // the projectile's contact.
        h.m_246336_(f.core.getCurrentQi() == pool, "Admission cannot fake an immediate shield debit");
        h.m_177306_(45L, () -> {
            // By tick 45 the loss must exceed upkeep(45), and no live foxfire may remain.
            h.m_246336_(pool - f.core.getCurrentQi() > f.upkeep(45),
                    "Moving foxfire hits shield despite prior opposite facing: "
                            + trace + "; loss=" + (pool - f.core.getCurrentQi())
                            + " upkeep=" + f.upkeep(45));
            h.m_246336_(QingqiuFoxfireEntity.countLive(f.level, fox) == 0,
                    "Native contact consumes its projectile");
            pass(h, "demon1643_foxfire_native_projectile_hits_selected_shield");
        });
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 260)
    @SuppressWarnings("deprecation")
    public static void demon1643_dense_casts_outpace_actual_spirit_core_supply(GameTestHelper h) {
        Fixture f = new Fixture(h);
        // Six foxes at z offsets of (i - 2.5) * 1.1, which gives -2.75, -1.65, -0.55, 0.55, 1.65
        // and 2.75, so each one has its own ray.
        for (int i = 0; i < 6; i++) {
            f.caster(BeastLineage.QINGQIU_FOX, (i - 2.5) * 1.1);
        }
        // Places a high spirit vein core 3 blocks from the plate, as a supply that ticks on its
        // own.
        BlockPos source = f.pos.m_122030_(3);
        f.level.m_7731_(source, ModBlocks.HIGH_SPIRIT_VEIN_CORE.get().m_49966_(), 2);
        h.m_246336_(f.level.m_7702_(source) instanceof SpiritVeinCoreBlockEntity,
                "Real naturally ticking Qi supply core");

        long initial = f.core.getCurrentQi();
        long[] start = new long[1];
        // At tick 31, before any casting, the plate must have risen above its initial Qi, which
        // shows the supply is working; that reading becomes the baseline.
        h.m_177306_(31L, () -> {
            h.m_246336_(f.core.getCurrentQi() > initial,
                    "Positive control: actual spirit core replenishes this shield before firing");
            start[0] = f.core.getCurrentQi();
        });

        int[] starts = {0};
        // Ticks 32 to 190 each drive DemonSiegeBombardment.tick for all six casters, and any drop
        // in a caster's Qi counts as a paid start.
        for (int t = 32; t <= 190; t++) {
            h.m_177306_(t, () -> {
                for (WanderingCultivatorEntity npc : f.casters) {
                    long before = npc.getCurrentQi();
                    DemonSiegeData.Unit unit = f.data.units.get(npc.m_20148_());
                    DemonSiegeBombardment.tick(npc, unit, f.hit(npc));
                    if (npc.getCurrentQi() < before) {
                        starts[0]++;
                    }
                }
            });
        }
        h.m_177306_(220L, () -> {
            // At least 24 starts are needed, four per caster on average over 159 ticks.
            h.m_246336_(starts[0] >= 24, "Multiple real casters repeatedly paid for native releases: "
                    + starts[0]);
            // The baseline was taken at tick 31 and this check runs at tick 220, so the loss is
            // compared with 189 ticks of upkeep, and the spell pressure must beat both upkeep and
            // the refill.
            h.m_246336_(start[0] - f.core.getCurrentQi() > f.upkeep(189),
                    "Repeated real spell pressure beats live replenishment, beyond passive upkeep");
            // The supply block must still be present and the plate still active, so the net loss
            // cannot come from a failed supply or a disabled plate.
            h.m_246336_(f.level.m_7702_(source) instanceof SpiritVeinCoreBlockEntity
                            && f.core.isActive(),
                    "Supply remains operating; no forced depletion or removed regeneration");
            pass(h, "demon1643_dense_casts_outpace_actual_spirit_core_supply");
        });
    }
}
