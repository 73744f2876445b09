/*
 * Runs the game tests for bingyong soldier summons, wards, drops, formations and squad orders.
 * Each test builds its floor and owner pig with owner(h), adds soldiers through soldier(h, ...),
 * drives them with BingyongSquad, BingyongWard, SectProtectionDomeHandler or BingyongHandler
 * calls, and checks results with h.m_246336_. Each test ends in pass(h, ...), which calls
 * m_146870_ on the entities it is given before logging. ArrowDiagnostic and CircleDiagnostic are
 * event-bus observers that log entity, chunk and damage-event snapshots around the arrow and
 * circle tests. CircleDiagnostic also attaches to the test's GameTestInfo so that its final sample
 * and cleanup run once when the test reports its result.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.Gson;
import com.mojang.datafixers.util.Either;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.NpcCombatCoverage;
import com.teldavo.cultivation.entity.summon.BingyongEntity;
import com.teldavo.cultivation.entity.summon.BingyongSquad;
import com.teldavo.cultivation.entity.summon.BingyongWard;
import com.teldavo.cultivation.event.BingyongHandler;
import com.teldavo.cultivation.event.ProjectileCountermeasureRules;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.WuCultivationHandler;
import com.teldavo.cultivation.item.BingyongItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.ChunkResidency;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Forge game tests for bingyong soldier summons, wards and squad orders. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BingyongGameTests {
    /**
     * Fills the 20 by 20 square x, z 0..19 at y 1 with Blocks.f_50069_, adds a pig at (10, 2, 10),
     * calls m_21557_(true) and m_20331_(true) on it and returns it. Every test that needs an owner
     * takes this pig, so anchors and spawn points in the tests are measured from (10, 2, 10).
     */
    private static Pig owner(GameTestHelper h) {
        for (int x = 0; x < 20; x++) for (int z = 0; z < 20; z++) {
            h.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
        }
        // The pig stands at y 2, one above the filled layer at y 1.
        Pig pig = h.m_177176_(EntityType.f_20510_, new BlockPos(10, 2, 10));
        pig.m_21557_(true);
        pig.m_20331_(true);
        return pig;
    }

    /**
     * Picks the winged or ground entity type and places the new unit at slot 0 of a one-member
     * formation around the owner's position with yaw 0. It then configures the unit for that owner
     * at GOLDEN_CORE, adds it to the level and only then sends order 2 with no target, anchored on
     * the owner's position. Tests that need another order (4 in the save and station tests) send
     * it after this call.
     */
    private static BingyongEntity soldier(GameTestHelper h, LivingEntity owner, boolean winged) {
        BingyongEntity unit = (winged ? ModEntities.XIANJIN_BINGYONG_WINGED
                : ModEntities.XIANJIN_BINGYONG).get().m_20615_(h.m_177100_());
        // Slot index 0 of a squad of 1. The last argument is false here, while the formation
        // geometry test passes true.
        BingyongSquad.Slot slot = BingyongSquad.formation(owner.m_20182_(), 0.0F, 0, 1, winged, false);
        unit.m_146884_(slot.point());
        unit.configure(owner, Realm.GOLDEN_CORE);
        h.m_177100_().m_7967_(unit);
        unit.command(2, null, owner.m_20182_());
        return unit;
    }

    /**
     * Calls m_146870_ on each listed entity, logs "Bingyong1588 PASS" with the name, then calls
     * h.m_177412_. Entities the caller leaves out of the list are not touched, which is why the
     * drop and circle tests dispose of their own unit lists first.
     */
    private static void pass(GameTestHelper h, String name, net.minecraft.world.entity.Entity... entities) {
        for (net.minecraft.world.entity.Entity entity : entities) {
            entity.m_146870_();
        }
        TeldavoCultivationMod.LOGGER.info("Bingyong1588 PASS {}", name);
        h.m_177412_();
    }

    /**
     * Sets order 4 on a soldier and feeds the tag from unit.m_20240_ into a fresh XIANJIN_BINGYONG
     * through m_20258_. It checks that the copy has the same owner UUID, order 4 and an anchor
     * equal to the owner's position. It also checks that the equipped technique list is non-empty
     * and identical in both, that m_21233_ and maxQi match, and that the copy is a manufactured
     * summon with a null bloodline. The copy is never added to the level; it is only handed to
     * pass.
     */
    @GameTest(m_177043_ = "bingyongBatch", m_177046_ = "sect_cleanup_empty")
    public static void bingyongSaveOwnershipTechniques(GameTestHelper h) {
        Pig owner = owner(h);
        BingyongEntity unit = soldier(h, owner, false);
        unit.command(4, null, owner.m_20182_());
        CompoundTag saved = unit.m_20240_(new CompoundTag());
        BingyongEntity loaded = ModEntities.XIANJIN_BINGYONG.get().m_20615_(h.m_177100_());
        loaded.m_20258_(saved);
        h.m_246336_(owner.m_20148_().equals(loaded.ownerUuid())
                && loaded.order() == 4
                && loaded.anchor().equals(owner.m_20182_()), "Owner/order/anchor survive reload");
        h.m_246336_(!unit.getEquippedTechniqueIds().isEmpty()
                && unit.getEquippedTechniqueIds().equals(loaded.getEquippedTechniqueIds()),
                "Random equipped beast techniques survive reload");
        h.m_246336_(loaded.m_21233_() == unit.m_21233_() && loaded.maxQi() == unit.maxQi()
                && loaded.isManufacturedSummon() && loaded.bloodline() == null,
                "Summon details use actual persistent stats without lineage");

        // The owner is disposed of before the 65 callback, so the later check sees the original
        // unit running with no owner: it must still be m_6084_ and have no m_5448_ target.
        owner.m_146870_();
        h.m_177306_(65L, () -> {
            h.m_246336_(unit.m_6084_() && unit.m_5448_() == null, "Owner absence does not despawn or seek enemies");
            pass(h, "save", unit, loaded);
        });
    }

    /**
     * Uses a winged soldier. The first callback checks ward formation and selection and breaks the
     * ward; the second, 65 later, expects the same soldier to have raised it again.
     */
    @GameTest(m_177043_ = "bingyongBatch", m_177046_ = "sect_cleanup_empty", m_177042_ = 180)
    public static void bingyongShieldOrderDamageRepair(GameTestHelper h) {
        Pig owner = owner(h);
        BingyongEntity unit = soldier(h, owner, true);
        h.m_177306_(80L, () -> {
            h.m_246336_(unit.shieldActive(), "Arrived guard must form ward");
            // Both panel checks use a segment whose ends are the center offset by the normal
            // scaled by 3.0, one with m_82549_ and one with m_82546_, so the segment crosses the
            // center along the normal.
            Vec3 center = unit.shieldCenter();
            Vec3 normal = unit.shieldNormal();
            Zombie attacker = h.m_177176_(EntityType.f_20501_, new BlockPos(16, 2, 16));
            attacker.m_21557_(true);
            // The zombie acts as the shooter. The shared barrier lookup must return a BarrierHit
            // that carries a soldierShieldHit; this hit is reused below to break the ward.
            SectProtectionDomeHandler.BarrierHit hit = SectProtectionDomeHandler.findSpellBarrier(
                    h.m_177100_(), attacker, center.m_82549_(normal.m_82490_(3.0)), center.m_82546_(normal.m_82490_(3.0)));
            h.m_246336_(hit != null && hit.soldierShieldHit() != null,
                    "Shared spell authority selects the real panel");
            // The same segment with the owner as shooter must find no barrier at all.
            h.m_246336_(SectProtectionDomeHandler.findSpellBarrier(h.m_177100_(), owner,
                    center.m_82549_(normal.m_82490_(3.0)), center.m_82546_(normal.m_82490_(3.0))) == null,
                    "Owner shots pass through ward");
            // The segment is shifted by (3, 0, 0) before the normal offsets are applied, so it
            // runs beside the panel instead of through it. BingyongWard.find must return null with
            // 0.0 as its last argument.
            h.m_246336_(BingyongWard.find(h.m_177100_(), attacker, attacker,
                    center.m_82520_(3.0, 0.0, 0.0).m_82549_(normal.m_82490_(3.0)),
                    center.m_82520_(3.0, 0.0, 0.0).m_82546_(normal.m_82490_(3.0)), 0.0) == null,
                    "Shots outside panel are not blocked");
            // The amount is maxWard plus 1, so it exceeds a full ward whatever the current ward
            // health is. The next check expects shieldActive false straight away.
            SectProtectionDomeHandler.consumeSpellBarrierHit(h.m_177100_(), hit, unit.maxWard() + 1.0F, attacker);
            h.m_246336_(!unit.shieldActive(), "Breaking a single ward opens that panel immediately");
            attacker.m_146870_();
        });
        h.m_177306_(145L, () -> {
            h.m_246336_(unit.shieldActive(), "Original living soldier repairs broken ward");
            pass(h, "ward", unit, owner);
        });
    }

    /**
     * TalismanFixtureLifecycle tracks owner, unit, arrow and target, and it holds the probe's
     * unregister step as a cleanup on the owner, so the probe leaves the event bus even if a check
     * fails part way.
     */
    @GameTest(m_177043_ = "bingyongBatch", m_177046_ = "sect_cleanup_empty", m_177042_ = 180)
    public static void bingyongRealArrowAndHostileCommand(GameTestHelper h) {
        Pig owner = owner(h);
        BingyongEntity unit = soldier(h, owner, false);
        TalismanFixtureLifecycle.track(h, owner);
        TalismanFixtureLifecycle.track(h, unit);
        h.m_177306_(85L, () -> {
            h.m_246336_(unit.shieldActive(), "Ground guard raised");
            // The arrow starts at the unit's x, the shield center's y, and 5 past the shield
            // center in z. With velocity (0, 0, -9) its planned end is 4 short of the center in z,
            // so the whole crossing of the panel falls within one velocity step.
            Arrow arrow = new Arrow(h.m_177100_(), unit.m_20185_(), unit.shieldCenter().f_82480_,
                    unit.shieldCenter().f_82481_ + 5.0);
            arrow.m_20334_(0.0, 0.0, -9.0);
            // The probe stores start and end (start plus velocity) in its constructor, so it must
            // be built after m_20334_ sets the velocity. Built earlier, plannedEnd would use the
            // arrow's velocity before that call.
            ArrowDiagnostic probe = new ArrowDiagnostic(h, owner, unit, arrow);
            TalismanFixtureLifecycle.track(h, arrow);
            MinecraftForge.EVENT_BUS.register(probe);
            TalismanFixtureLifecycle.onCleanup(owner, () -> MinecraftForge.EVENT_BUS.unregister(probe));
            // m_7967_ returns whether the level admitted the arrow. The result is both logged
            // through the probe and checked.
            boolean admitted = h.m_177100_().m_7967_(arrow);
            probe.sample("launch admitted=" + admitted);
            h.m_246336_(admitted, "Arrow diagnostic admission must succeed");
            h.m_246336_(owner.m_6084_() && !owner.m_213877_()
                    && unit.m_6084_() && !unit.m_213877_(),
                    "Arrow diagnostic actors must remain alive before flight");
            // The samples at 1, 2 and 3 are nested inside the 85 callback, so they log the arrow's
            // first steps after launch. The check at 3 expects arrow.m_213877_ to be true.
            h.m_177306_(1L, () -> probe.sample("after1"));
            h.m_177306_(2L, () -> probe.sample("after2"));
            h.m_177306_(3L, () -> {
                probe.sample("after3 before original assertion");
                h.m_246336_(arrow.m_213877_(), "High-speed real vanilla arrow intercepted before passing the ward");
                Zombie target = h.m_177176_(EntityType.f_20501_, new BlockPos(15, 2, 15));
                target.m_21557_(true);
                TalismanFixtureLifecycle.track(h, target);
                // BingyongSquad.command returns a count, and 1 is expected because this owner has
                // exactly one soldier. Order 1 with a zombie target must drop the shield and set
                // order 1 at once; order 0 afterwards must set order back to 0.
                h.m_246336_(BingyongSquad.command(owner, 1, target, owner.m_20182_()) == 1,
                        "Only owned loaded soldier commanded");
                h.m_246336_(!unit.shieldActive() && unit.order() == 1,
                        "Attack overrides shield immediately");
                BingyongSquad.command(owner, 0, null, owner.m_20182_());
                h.m_246336_(unit.order() == 0, "Release restores auto");
                pass(h, "arrow", unit, owner, target);
            });
        });
    }

    /**
     * Holds one arrow together with its owner and soldier, plus the planned start and end of its
     * first step. Four LOWEST-priority handlers count events that concern that arrow.
     * sample(phase) writes one log line with the actors' state, the planned ward and terrain
     * geometry, WuCultivationHandler's view of an arrow hit and the four counts.
     */
    public static final class ArrowDiagnostic {
        private final GameTestHelper h;
        private final Pig owner;
        private final BingyongEntity unit;
        private final Arrow arrow;
        private final Vec3 start;
        private final Vec3 end;
        /**
         * These counters are raised only by the handlers below, and only for events tied to this
         * arrow. Each sample line reports their running totals.
         */
        private int joins;
        private int impacts;
        private int attacks;
        private int hurts;

        ArrowDiagnostic(GameTestHelper h, Pig owner, BingyongEntity unit, Arrow arrow) {
            this.h = h;
            this.owner = owner;
            this.unit = unit;
            this.arrow = arrow;
            this.start = arrow.m_20182_();
            this.end = start.m_82549_(arrow.m_20184_());
        }

        /**
         * Builds a one-line text snapshot of any entity. The chunk coordinates come from shifting
         * block x and z right by 4: block x 37 gives chunk 2, and block x -1 gives chunk -1
         * because the shift is arithmetic.
         */
        private String state(net.minecraft.world.entity.Entity entity) {
            ServerLevel level = h.m_177100_();
            BlockPos pos = entity.m_20183_();
            return "uuid=" + entity.m_20148_() + " pos=" + entity.m_20182_()
                    + " old=" + new Vec3(entity.f_19790_, entity.f_19791_, entity.f_19792_)
                    + " velocity=" + entity.m_20184_() + " age=" + entity.f_19797_
                    + " yaw=" + entity.m_146908_() + " alive=" + entity.m_6084_()
                    + " removed=" + entity.m_213877_() + " reason=" + entity.m_146911_()
                    + " indexed=" + (level.m_8791_(entity.m_20148_()) == entity)
                    + " canUpdate=" + entity.canUpdate()
                    + " resident=" + level.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)
                    + " entitiesLoaded=" + level.m_143319_(ChunkPos.m_151388_(pos))
                    + " ticking=" + level.m_143340_(pos);
        }

        void sample(String phase) {
            ServerLevel level = h.m_177100_();
            // The reach comes from ProjectileCountermeasureRules for this arrow and is passed as
            // the last argument of BingyongWard.find. A null is passed where the ward tests pass
            // the shooter.
            double reach = ProjectileCountermeasureRules.countermeasureReach(arrow);
            BingyongWard.Contact nativeContact = BingyongWard.find(level, arrow, null, start, end, reach);
            String nativeGeometry = nativeContact == null ? "none"
                    : "soldier=" + nativeContact.soldier().m_20148_() + " point="
                            + nativeContact.point() + " fraction=" + nativeContact.fraction();
            // The residency check covers the area around the midpoint of the planned path, with a
            // radius of half of start.m_82554_(end) plus 1.0; for a value of 9 the radius is 5.5.
            boolean columnsResident = ChunkResidency.areaColumnsResident(level, start.m_165921_(end, 0.5),
                    start.m_82554_(end) * 0.5 + 1.0);
            // Keeps this marker when the columns are not resident, so the log shows a terrain read
            // that was skipped rather than one that found nothing.
            String geometryTerrain = "not-read-unloaded";
            if (columnsResident) {
                BlockHitResult terrain = level.m_45547_(new ClipContext(start, end,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, arrow));
                geometryTerrain = terrain.m_6662_() + " at=" + terrain.m_82450_() + " block=" + terrain.m_82425_();
            }
            // Built from the arrow in both positions and used only for the two
            // WuCultivationHandler queries in the log: invulnerability, and incoming damage for an
            // amount of 18.0F.
            DamageSource source = level.m_269111_().m_269418_(arrow, arrow);
            TeldavoCultivationMod.LOGGER.info("BINGYONG_ARROW_DIAG phase={} gameTime={}"
                            + " owner=[{}] soldier=[{}] arrow=[{}] center={} normal={} ward={}/{}"
                            + " guard={} plannedStart={} plannedEnd={} radius={} plannedWard={}"
                            + " bodyClip={} terrain={} arrowInGround={} arrowNoPhysics={}"
                            + " wuInvulnerable={} wuQuote18={} events=join:{},impact:{},attack:{},hurt:{}",
                    phase, level.m_46467_(), state(owner), state(unit), state(arrow),
                    unit.shieldCenter(), unit.shieldNormal(), unit.wardHealth(), unit.maxWard(),
                    unit.guardAge(), start, end, reach, nativeGeometry,
                    unit.m_20191_().m_82400_(0.3).m_82371_(start, end),
                    geometryTerrain,
                    arrow.m_20240_(new CompoundTag()).m_128471_("inGround"),
                    arrow.m_36797_(), WuCultivationHandler.isInvulnerable(unit, source),
                    WuCultivationHandler.incomingDamage(unit, source, 18.0F), joins, impacts, attacks, hurts);
        }

        /**
         * With LOWEST priority and receiveCanceled set to true, Forge calls these handlers after
         * the other handlers and also for canceled events, so the logged canceled flag is the
         * event's final state.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void joined(EntityJoinLevelEvent event) {
            if (event.getEntity() != arrow) {
                return;
            }
            joins++;
            TeldavoCultivationMod.LOGGER.info("BINGYONG_ARROW_DIAG join canceled={} loadedFromDisk={}",
                    event.isCanceled(), event.loadedFromDisk());
        }

        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void impact(ProjectileImpactEvent event) {
            if (event.getProjectile() != arrow) {
                return;
            }
            impacts++;
            HitResult result = event.getRayTraceResult();
            // An entity hit is logged with the full state() snapshot, a block hit with its block
            // position, and any other result as "none".
            String target = result instanceof EntityHitResult entity
                    ? state(entity.m_82443_()) : result instanceof BlockHitResult block
                    ? block.m_82425_().toString() : "none";
            TeldavoCultivationMod.LOGGER.info(
                    "BINGYONG_ARROW_DIAG impact canceled={} type={} at={} target={} removed={} ward={}",
                    event.isCanceled(), result.m_6662_(), result.m_82450_(), target,
                    arrow.m_213877_(), unit.wardHealth());
        }

        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void attacked(LivingAttackEvent event) {
            // The attack and hurt handlers match on the damage source's m_7640_ entity, not on the
            // entity being hit.
            if (event.getSource().m_7640_() != arrow) {
                return;
            }
            attacks++;
            TeldavoCultivationMod.LOGGER.info(
                    "BINGYONG_ARROW_DIAG attack target={} canceled={} amount={} source={}",
                    event.getEntity().m_20148_(), event.isCanceled(), event.getAmount(), event.getSource());
        }

        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void hurt(LivingHurtEvent event) {
            if (event.getSource().m_7640_() != arrow) {
                return;
            }
            hurts++;
            TeldavoCultivationMod.LOGGER.info(
                    "BINGYONG_ARROW_DIAG hurt target={} canceled={} amount={} source={}",
                    event.getEntity().m_20148_(), event.isCanceled(), event.getAmount(), event.getSource());
        }
    }

    /**
     * Takes the first BINGYONG_ITEMS entry that is a non-winged QI_REFINING BingyongItem;
     * orElseThrow ends the test if none exists. A stack of 2 is dropped 3 along x from the owner
     * and then tried three times. With no marker there must be no summon and the count stays 2.
     * With only the deliberate_bingyong_owner marker there must be no summon. With the right_click
     * owner marker plus block_impact true, summon must succeed and leave 1.
     */
    @GameTest(m_177043_ = "bingyongBatch", m_177046_ = "sect_cleanup_empty")
    public static void bingyongDropNoDuplication(GameTestHelper h) {
        Pig owner = owner(h);
        var item = ModItems.BINGYONG_ITEMS.stream()
                .map(net.minecraftforge.registries.RegistryObject::get)
                .filter(candidate -> candidate instanceof BingyongItem unit
                        && !unit.winged() && unit.realm() == Realm.QI_REFINING)
                .findFirst().orElseThrow();
        ItemEntity drop = new ItemEntity(h.m_177100_(), owner.m_20185_() + 3.0, owner.m_20186_(),
                owner.m_20189_(), new ItemStack(item, 2));
        h.m_177100_().m_7967_(drop);
        h.m_246336_(!BingyongHandler.summon(h.m_177100_(), drop) && drop.m_32055_().m_41613_() == 2,
                "Unmarked inventory/death drop cannot summon");
        drop.getPersistentData().m_128362_("teldavo_cultivation:deliberate_bingyong_owner", owner.m_20148_());
        h.m_246336_(!BingyongHandler.summon(h.m_177100_(), drop),
                "Legacy Q-drop marker no longer authorizes summoning");
        drop.getPersistentData().m_128362_("teldavo_cultivation:right_click_bingyong_owner", owner.m_20148_());
        drop.getPersistentData().m_128379_("teldavo_cultivation:bingyong_block_impact", true);
        h.m_246336_(BingyongHandler.summon(h.m_177100_(), drop) && drop.m_32055_().m_41613_() == 1,
                "Right-click token with confirmed block impact consumes exactly one");
        // Looks the spawned soldiers up by the owner's UUID; exactly one soldier at QI_REFINING is
        // expected.
        List<BingyongEntity> units = BingyongSquad.units(h.m_177100_(), owner.m_20148_());
        h.m_246336_(units.size() == 1 && units.get(0).getRealm() == Realm.QI_REFINING,
                "Correct realm/owner spawned exactly once");
        // The summoned unit is not part of the pass list, so it is disposed of here.
        units.forEach(net.minecraft.world.entity.Entity::m_146870_);
        pass(h, "drop", owner, drop);
    }

    /**
     * For each winged flag and squad sizes 1, 2, 4, 9 and 16, every slot from 0 to count - 1
     * around Vec3.f_82478_ at yaw 0 must give a distinct point. HashSet.add returns false on a
     * repeat, which fails the check. For squads of 1 or 2, every point must have z greater than 0.
     */
    @GameTest(m_177043_ = "bingyongBatch", m_177046_ = "sect_cleanup_empty")
    public static void bingyongFormationGeometryRecipes(GameTestHelper h) {
        for (boolean winged : new boolean[]{false, true}) for (int count : new int[]{1, 2, 4, 9, 16}) {
            HashSet<Vec3> slots = new HashSet<>();
            for (int i = 0; i < count; i++) {
                h.m_246336_(slots.add(BingyongSquad.formation(Vec3.f_82478_, 0.0F, i, count, winged, true).point()),
                        "Formation slots unique");
            }
            if (count <= 2) {
                h.m_246336_(slots.stream().allMatch(p -> p.f_82481_ > 0.0), "Small squad always guards forward");
            }
        }
        // 20 matches the message: ten realms in each of the two variants, winged and ground.
        h.m_246336_(ModItems.BINGYONG_ITEMS.size() == 20, "Ten core realms in each variant");
        for (var entry : ModItems.BINGYONG_ITEMS) {
            ResourceLocation item = entry.getId();
            // Every BINGYONG_ITEMS id must also resolve through m_44043_ on the level's m_7465_
            // manager.
            h.m_246336_(h.m_177100_().m_7465_().m_44043_(item).isPresent(), "Refining recipe for " + item);
        }
        h.m_246336_(NpcCombatCoverage.audit().isEmpty(), "All entities retain combat classification");
        pass(h, "recipes");
    }

    /**
     * Sets order 4 anchored at the owner's position. At 95 the soldier must be shielding; its
     * position is then recorded. The owner is turned to yaw 140 and moved -4 in x, and a zombie at
     * (16, 2, 10) gets the owner through m_6710_. Sixty later the soldier's squared distance from
     * the recorded point must be below 0.25, so it may have moved less than 0.5 blocks.
     */
    @GameTest(m_177043_ = "bingyongBatch", m_177046_ = "sect_cleanup_empty", m_177042_ = 220)
    public static void bingyongStationArrivalAndNoChase(GameTestHelper h) {
        Pig owner = owner(h);
        BingyongEntity unit = soldier(h, owner, false);
        Vec3 anchor = owner.m_20182_();
        BingyongSquad.command(owner, 4, null, anchor);
        h.m_177306_(95L, () -> {
            h.m_246336_(unit.shieldActive(), "Station must physically arrive before shielding");
            Vec3 position = unit.m_20182_();
            owner.m_146922_(140.0F);
            owner.m_146884_(owner.m_20182_().m_82520_(-4.0, 0.0, 0.0));
            Zombie threat = h.m_177176_(EntityType.f_20501_, new BlockPos(16, 2, 10));
            threat.m_21557_(true);
            threat.m_6710_(owner);
            h.m_177306_(60L, () -> {
                h.m_246336_(unit.m_20182_().m_82557_(position) < 0.25,
                        "Station neither follows the turning owner nor chases distant enemies");
                pass(h, "station", unit, owner, threat);
            });
        });
    }

    /**
     * Doubles as a game test listener and an event-bus subscriber; the constructor sets up both.
     * The test assigns owner and units after construction. sample(phase) logs the owner, each unit
     * and the recorded damage events as JSON. Either terminal callback calls finish, which samples
     * one last time, sets closed, unregisters from the bus and disposes of units and owner. Once
     * closed, later samples and finish calls do nothing.
     */
    public static final class CircleDiagnostic implements GameTestListener {
        private static final Gson JSON = new Gson();
        /**
         * Resolved once when the class loads: the ChunkMap method named m_140327_ that takes a
         * long. holder() calls it with a packed chunk key.
         */
        private static final Method VISIBLE_HOLDER = ObfuscationReflectionHelper.findMethod(
                ChunkMap.class, "m_140327_", long.class);

        private final ServerLevel level;
        private final long createdAt;
        /**
         * owner and units are not final because bingyongWholeGroundCircle assigns them after
         * construction. units starts as an empty list so sample and owns work before that
         * assignment.
         */
        private LivingEntity owner;
        private List<BingyongEntity> units = new ArrayList<>();
        /**
         * damage() stops adding to this list at 32 entries, while attackCount and hurtCount go on
         * counting.
         */
        private final List<String> damageEvents = new ArrayList<>();
        private int attackCount;
        private int hurtCount;
        private boolean closed;

        /**
         * Keeps the level and the creation game time, from which sample computes elapsed. It
         * attaches to the test's GameTestInfo through m_127624_ and registers on the Forge bus
         * before the test adds any entities.
         */
        private CircleDiagnostic(GameTestHelper h) {
            this.level = h.m_177100_();
            this.createdAt = level.m_46467_();
            GameTestInfo info = invocation(h);
            info.m_127624_(this);
            MinecraftForge.EVENT_BUS.register(this);
        }

        /**
         * Scans GameTestHelper's own declared fields for the non-static field of type
         * GameTestInfo. If there are none or more than one it throws rather than picking one, and
         * access failures are wrapped in an IllegalStateException.
         */
        private static GameTestInfo invocation(GameTestHelper h) {
            java.lang.reflect.Field found = null;
            for (java.lang.reflect.Field field : GameTestHelper.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.getType() == GameTestInfo.class) {
                    if (found != null) {
                        throw new IllegalStateException("Ambiguous GameTestHelper invocation");
                    }
                    found = field;
                }
            }
            if (found == null) {
                throw new IllegalStateException("Missing GameTestHelper invocation");
            }
            try {
                found.setAccessible(true);
                return (GameTestInfo) found.get(h);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot attach circle observer", failure);
            }
        }

        /**
         * Reads a field declared on the given class itself, not on a superclass, as
         * getDeclaredField only searches that class. A null instance reads a static field, as
         * sample does for BingyongSquad.GROUPS. Failures are wrapped with the class and field
         * name.
         */
        private static Object field(Class<?> type, Object instance, String name) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(instance);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot read circle observation field "
                        + type.getName() + "." + name, failure);
            }
        }

        /**
         * Looks the name up on the instance's runtime class, so the group objects are read by
         * their own class's field names.
         */
        private static Object field(Object instance, String name) {
            return field(instance.getClass(), instance, name);
        }

        /**
         * Turns the block position into a chunk key by shifting x and z right by 4, then calls
         * VISIBLE_HOLDER on the chunk source's f_8325_ map. The result may be null, and callers
         * check for that.
         */
        private ChunkHolder holder(BlockPos pos) {
            try {
                return (ChunkHolder) VISIBLE_HOLDER.invoke(level.m_7726_().f_8325_,
                        ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot read visible circle chunk", failure);
            }
        }

        /**
         * Takes the holder's future for ChunkStatus.f_62326_ with getNow(null), so it never waits.
         * It returns a LevelChunk only when the future is already done and its left side is a
         * LevelChunk; in every other case it returns null.
         */
        private LevelChunk fullChunk(BlockPos pos) {
            ChunkHolder holder = holder(pos);
            if (holder == null) {
                return null;
            }
            Either<net.minecraft.world.level.chunk.ChunkAccess, ChunkHolder.ChunkLoadingFailure>
                    result = holder.m_140080_(ChunkStatus.f_62326_).getNow(null);
            return result != null && result.left().orElse(null) instanceof LevelChunk chunk ? chunk : null;
        }

        private String block(BlockPos pos) {
            LevelChunk chunk = fullChunk(pos);
            // A null chunk logs "UNPUBLISHED", so reading a block for the log never waits on a
            // chunk.
            return chunk == null ? "UNPUBLISHED" : chunk.m_8055_(pos).toString();
        }

        /**
         * A LinkedHashMap keeps insertion order, so the JSON keys appear in the same order in
         * every sample. currentlyLoading is the private ChunkHolder field read by reflection, and
         * it is only read when a holder exists.
         */
        private Map<String, Object> chunkState(BlockPos pos) {
            LinkedHashMap<String, Object> state = new LinkedHashMap<>();
            ChunkHolder holder = holder(pos);
            long key = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            state.put("chunkX", pos.m_123341_() >> 4);
            state.put("chunkZ", pos.m_123343_() >> 4);
            state.put("holder", holder != null);
            state.put("fullPublished", fullChunk(pos) != null);
            state.put("currentlyLoading", holder != null && field(ChunkHolder.class, holder,
                    "currentlyLoading") != null);
            state.put("entitiesLoaded", level.m_143319_(key));
            state.put("entityTicking", level.m_143340_(pos));
            return state;
        }

        /**
         * Collects the entity's motion, flags, collision fields, chunk state and the blocks at and
         * below its position. At most 16 live overlapping entities are listed.
         */
        private Map<String, Object> entityState(LivingEntity entity) {
            LinkedHashMap<String, Object> state = new LinkedHashMap<>();
            state.put("uuid", entity.m_20148_().toString());
            state.put("position", entity.m_20182_().toString());
            state.put("velocity", entity.m_20184_().toString());
            state.put("age", entity.f_19797_);
            state.put("yaw", entity.m_146908_());
            state.put("health", entity.m_21223_());
            state.put("alive", entity.m_6084_());
            state.put("removed", entity.m_213877_());
            state.put("removalReason", String.valueOf(entity.m_146911_()));
            state.put("indexed", level.m_8791_(entity.m_20148_()) == entity);
            state.put("canUpdate", entity.canUpdate());
            state.put("noPhysics", entity.f_19794_);
            state.put("onGround", entity.m_20096_());
            state.put("horizontalCollision", entity.f_19862_);
            state.put("verticalCollision", entity.f_19863_);
            state.put("fallDistance", entity.f_19789_);
            state.put("bounds", entity.m_20191_().toString());
            state.put("chunk", chunkState(entity.m_20183_()));
            state.put("feetBlock", block(entity.m_20183_()));
            state.put("belowBlock", block(entity.m_20183_().m_7495_()));
            state.put("overlappingEntities", level.m_6249_(entity, entity.m_20191_(),
                    target -> target.m_6084_()).stream().limit(16)
                    .map(target -> target.m_20148_() + ":" + target.m_6095_().toString()).toList());
            return state;
        }

        /**
         * Adds the private formation, guarding, mayRaise and summonTicks fields, navigation and
         * path details, and the slot and counters from the owner's group when one was found. When
         * formation is set, it also logs the chunk and blocks at the formation point, plus the
         * entities overlapping the unit's box shifted by formation minus its current position.
         */
        private Map<String, Object> unitState(BingyongEntity unit, Object group) {
            Map<String, Object> state = entityState(unit);
            Vec3 formation = (Vec3) field(BingyongEntity.class, unit, "formation");
            state.put("formation", String.valueOf(formation));
            state.put("formationDistanceSquared", formation == null ? null
                    : unit.m_20182_().m_82557_(formation));
            state.put("guarding", field(BingyongEntity.class, unit, "guarding"));
            state.put("mayRaise", field(BingyongEntity.class, unit, "mayRaise"));
            state.put("summonTicks", field(BingyongEntity.class, unit, "summonTicks"));
            state.put("guardAge", unit.guardAge());
            state.put("shieldActive", unit.shieldActive());
            state.put("wardHealth", unit.wardHealth());
            state.put("maxWard", unit.maxWard());
            state.put("qi", unit.currentQi());
            state.put("maxQi", unit.maxQi());
            state.put("order", unit.order());
            state.put("ownerResolved", unit.owner(level) == owner);
            state.put("target", unit.m_5448_() == null ? null : unit.m_5448_().m_20148_().toString());
            state.put("techniques", unit.getTechniqueIds());
            state.put("navigationDone", unit.m_21573_().m_26571_());
            state.put("navigationTarget", String.valueOf(unit.m_21573_().m_26567_()));
            net.minecraft.world.level.pathfinder.Path path = unit.m_21573_().m_26570_();
            state.put("pathPresent", path != null);
            if (path != null) {
                state.put("pathNodeCount", path.m_77398_());
                state.put("pathNextIndex", path.m_77399_());
                // Only read when the path is present; pathNextNode stays null once path.m_77392_()
                // is true.
                state.put("pathNextNode", path.m_77392_() ? null : path.m_77400_().toString());
            }
            if (group != null) {
                state.put("slot", ((Map<?, ?>) field(group, "slots")).get(unit.m_20148_()));
                state.put("groupGroundCount", field(group, "groundCount"));
                state.put("groupLastUpdate", field(group, "tick"));
                state.put("groupOrderedAt", field(group, "orderedAt"));
            }
            if (formation != null) {
                BlockPos formationPos = BlockPos.m_274446_(formation);
                state.put("formationChunk", chunkState(formationPos));
                state.put("formationFeetBlock", block(formationPos));
                state.put("formationBelowBlock", block(formationPos.m_7495_()));
                state.put("formationOverlaps", level.m_6249_(unit, unit.m_20191_().m_82383_(
                        formation.m_82546_(unit.m_20182_())), target -> target.m_6084_())
                        .stream().limit(16)
                        .map(target -> target.m_20148_() + ":" + target.m_6095_().toString()).toList());
            }
            return state;
        }

        /**
         * Returns at once when closed. Otherwise it finds the owner's group in the static GROUPS
         * map, keyed first by level and then by owner UUID; it stays null if either lookup misses.
         * It then logs a header, the owner's state with its last attacker, one JSON line per unit,
         * and the damage list if that list is not empty.
         */
        private void sample(String phase) {
            if (closed) {
                return;
            }
            TeldavoCultivationMod.LOGGER.info("BINGYONG_CIRCLE_DIAG phase={} gameTime={}"
                            + " elapsed={} owner={} unitCount={} attackEvents={} hurtEvents={}",
                    phase, level.m_46467_(), level.m_46467_() - createdAt,
                    owner == null ? "none" : owner.m_20148_(), units.size(), attackCount, hurtCount);
            Object group = null;
            if (owner != null) {
                @SuppressWarnings("unchecked")
                Map<Object, Map<UUID, Object>> groups = (Map<Object, Map<UUID, Object>>)
                        field(BingyongSquad.class, null, "GROUPS");
                Map<UUID, Object> ownerGroups = groups.get(level);
                if (ownerGroups != null) {
                    group = ownerGroups.get(owner.m_20148_());
                }
                Map<String, Object> ownerState = entityState(owner);
                ownerState.put("lastHurtBy", owner.m_21188_() == null ? null : owner.m_21188_().m_20148_().toString());
                ownerState.put("lastHurtByTick", owner.m_21213_());
                TeldavoCultivationMod.LOGGER.info("BINGYONG_CIRCLE_OWNER phase={} state={}",
                        phase, JSON.toJson(ownerState));
            }
            for (int index = 0; index < units.size(); index++) {
                TeldavoCultivationMod.LOGGER.info("BINGYONG_CIRCLE_UNIT phase={} index={} state={}",
                        phase, index, JSON.toJson(unitState(units.get(index), group)));
            }
            if (!damageEvents.isEmpty()) {
                TeldavoCultivationMod.LOGGER.info("BINGYONG_CIRCLE_DAMAGE phase={} events={}",
                        phase, JSON.toJson(damageEvents));
            }
        }

        /**
         * Matches only the observed owner and units, so damage to other entities in the level is
         * ignored.
         */
        private boolean owns(LivingEntity entity) {
            return entity == owner || units.contains(entity);
        }

        /**
         * Only the first 32 events are written out; for example the 33rd is dropped from the list
         * while its count still goes up.
         */
        private void damage(String event, LivingEntity target, DamageSource source, float amount,
                boolean canceled) {
            if (damageEvents.size() < 32) {
                damageEvents.add(event + " target=" + target.m_20148_() + " age=" + target.f_19797_
                        + " type=" + source.m_19385_() + " amount=" + amount
                        + " canceled=" + canceled + " direct=" + (source.m_7640_() == null
                        ? "none" : source.m_7640_().m_20148_()));
            }
        }

        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void attacked(LivingAttackEvent event) {
            if (!owns(event.getEntity())) {
                return;
            }
            attackCount++;
            damage("attack", event.getEntity(), event.getSource(), event.getAmount(), event.isCanceled());
        }

        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void hurt(LivingHurtEvent event) {
            if (!owns(event.getEntity())) {
                return;
            }
            hurtCount++;
            damage("hurt", event.getEntity(), event.getSource(), event.getAmount(), event.isCanceled());
        }

        /**
         * Runs at most once, because it returns once closed is set. The final sample is taken
         * inside try so that a failure there still lets the finally block unregister and dispose
         * of everything. Each disposal has its own try; the first failure is kept and later ones
         * are added to it as suppressed. If anything failed, it is logged and then added as
         * suppressed to information.m_127642_() when that is non-null, or else passed to
         * m_127622_.
         */
        private void finish(GameTestInfo information, boolean success) {
            if (closed) {
                return;
            }
            Throwable cleanupFailure = null;
            try {
                sample(success ? "terminal_pass" : "terminal_fail");
            } catch (RuntimeException | Error failure) {
                cleanupFailure = failure;
            } finally {
                closed = true;
                MinecraftForge.EVENT_BUS.unregister(this);
                // Units the test already removed are skipped through the m_213877_ check, so
                // normal test cleanup and this cleanup do not clash.
                for (net.minecraft.world.entity.Entity entity : units) {
                    try {
                        if (!entity.m_213877_()) {
                            entity.m_146870_();
                        }
                    } catch (RuntimeException | Error failure) {
                        if (cleanupFailure == null) {
                            cleanupFailure = failure;
                        } else {
                            cleanupFailure.addSuppressed(failure);
                        }
                    }
                }
                try {
                    if (owner != null && !owner.m_213877_()) {
                        owner.m_146870_();
                    }
                } catch (RuntimeException | Error failure) {
                    if (cleanupFailure == null) {
                        cleanupFailure = failure;
                    } else {
                        cleanupFailure.addSuppressed(failure);
                    }
                }
            }
            if (cleanupFailure != null) {
                TeldavoCultivationMod.LOGGER.error("Circle observation terminal cleanup failed", cleanupFailure);
                if (information.m_127642_() != null) {
                    information.m_127642_().addSuppressed(cleanupFailure);
                } else {
                    information.m_127622_(cleanupFailure);
                }
            }
        }

        /**
         * Left empty. Only the two terminal callbacks below call finish, with success true in
         * m_142378_ and false in m_8066_.
         */
        @Override
        public void m_8073_(GameTestInfo information) {
        }

        @Override
        public void m_142378_(GameTestInfo information) {
            finish(information, true);
        }

        @Override
        public void m_8066_(GameTestInfo information) {
            finish(information, false);
        }
    }

    /**
     * The observer is built before the owner and soldiers so that it is attached and registered
     * from the start. Six ground soldiers are placed on a grid, ordered with 2 around the owner
     * and sampled at 0, 50, 200, 340 and 350. At 350 every one must have its shield active.
     */
    @GameTest(m_177043_ = "bingyongBatch", m_177046_ = "sect_cleanup_empty", m_177042_ = 420)
    public static void bingyongWholeGroundCircle(GameTestHelper h) {
        CircleDiagnostic observer = new CircleDiagnostic(h);
        Pig owner = owner(h);
        ArrayList<BingyongEntity> units = new ArrayList<>();
        observer.owner = owner;
        observer.units = units;
        for (int i = 0; i < 6; i++) {
            BingyongEntity unit = soldier(h, owner, false);
            // Positions are offset from the owner by -6 + (i % 5) * 2.5 in x and (i / 5) * 3 in z:
            // soldiers 0 to 4 sit at x offsets -6, -3.5, -1, 1.5 and 4 with z 0, and soldier 5
            // wraps to x -6 with z 3.
            unit.m_146884_(owner.m_20182_().m_82520_(-6.0 + (i % 5) * 2.5, 0.0, (i / 5) * 3));
            units.add(unit);
        }
        // A single squad command resets all six to order 2 after their placement, replacing the
        // per-unit order that soldier() already gave.
        BingyongSquad.command(owner, 2, null, owner.m_20182_());
        observer.sample("0");
        h.m_177306_(50L, () -> observer.sample("50"));
        h.m_177306_(200L, () -> observer.sample("200"));
        h.m_177306_(340L, () -> observer.sample("340"));
        h.m_177306_(350L, () -> {
            observer.sample("350");
            h.m_246336_(units.stream().allMatch(BingyongEntity::shieldActive),
                    "All six ground soldiers physically reach circle and raise shields");
            // The soldiers are disposed of here and the owner through pass, so when finish runs it
            // skips all of them as already removed.
            units.forEach(net.minecraft.world.entity.Entity::m_146870_);
            pass(h, "circle", owner);
        });
    }
}
