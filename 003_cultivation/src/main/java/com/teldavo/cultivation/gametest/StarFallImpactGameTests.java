/*
 * Runs two game tests that hold a ticket on a far fixture chunk, wait until it ticks entities,
 * then set off a large shockwave or a meteor impact there and check that the four chunks three
 * away stay unloaded. Each test runs a per-tick lambda whose state sits in single-element arrays
 * and moves through phases: spawn, wait, check. FarArea owns the ticket and the residency checks,
 * and BlastProbe, registered on the Forge event bus, counts detonations near the impact. On both
 * pass and failure a cleanup removes spawned entities, unregisters the probe and releases the
 * ticket. Each test ends by reading a cold chunk to show that such a read would load it.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.ShockwaveEntity;
import com.teldavo.cultivation.event.MeteorCraterCarver;
import com.teldavo.cultivation.event.SpellExplosionMarker;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests checking that star-fall shockwaves and meteor impacts never load chunks outside
 * the resident fixture area, while the impact blast still reaches entities.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class StarFallImpactGameTests {
    /**
     * Both tests share this batch and this template.
     */
    private static final String BATCH = "starFallImpactBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";

    // Fixture chunks far from spawn; each test shifts its area by FAR_SPACING chunks along X.
    private static final int FAR_CHUNK_X = -66_000;
    private static final int FAR_CHUNK_Z = -66_140;
    /**
     * Base X is FAR_CHUNK_X minus index times this spacing, so index 1 gives chunk X -66048 and
     * index 2 gives -66096. Their tickets and cold rings at plus or minus 3 chunks never overlap.
     */
    private static final int FAR_SPACING = 48;
    // Ticket distance held around the fixture chunk.
    private static final int HOLD_DISTANCE = 2;
    // The cold neighbours sit this many chunks from the fixture chunk along each axis.
    private static final int COLD_OFFSET = 3;
    /**
     * Tick count after which any fixture wait fails the test rather than returning to wait again.
     */
    private static final int FIXTURE_WAIT_TICKS = 1_200;
    /**
     * The victim's health starts here, and the meteor test requires it to end below this value.
     */
    private static final float VICTIM_MAX_HEALTH = 200.0F;

    // Private ticket type so the fixture hold is independent of other tickets.
    private static final TicketType<ChunkPos> HOLD = TicketType.m_9465_(
        "teldavo_gametest_star_fall_hold",
        Comparator.comparingLong(ChunkPos::m_45588_),
        3_000
    );

    /**
     * Holder of static tests only; never instantiated.
     */
    private StarFallImpactGameTests() {}

    /**
     * Sets off a 120-block shockwave with terrain breaking on at the fixture's ground. After 85
     * ticks it requires the wave to be gone, at least one block broken, and every cold neighbour
     * still unloaded.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2,
        m_177042_ = 1400)
    public static void shockwaveTerrainSweepNeverLoadsAColdChunk(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Index 1 puts the fixture at chunk (-66048, -66140).
        FarArea area = new FarArea(1);
        // The ticket is taken before the first tick and is released only through cleanup.
        area.hold(level);

        // Single-element arrays let the tick lambda keep mutable state between calls. A spawnedAt
        // below zero means the wave has not been spawned yet.
        int[] tick = {0};
        int[] spawnedAt = {-1};
        int[] groundY = {0};
        ShockwaveEntity[] wave = {null};
        // Discards the wave only if it is still present, then drops the ticket. It runs once on
        // pass and once on a caught failure.
        Runnable cleanup = () -> {
            if (wave[0] != null && !wave[0].m_213877_()) {
                wave[0].m_146870_();
            }
            area.release(level);
        };
        helper.m_177423_(() -> {
            tick[0]++;
            // Any failure releases the ticket and the wave first, then rethrows unchanged.
            try {
                if (spawnedAt[0] < 0) {
                    // Keeps returning until the fixture chunk ticks entities; awaitEntityTicking
                    // fails the test once the wait passes FIXTURE_WAIT_TICKS.
                    if (!area.awaitEntityTicking(helper, level, tick[0])) {
                        return;
                    }
                    // The neighbours must be cold before the wave spawns.
                    area.assertCold(helper, level, "precondition");
                    helper.m_246336_(
                        SpellTerrainDestructionHelper.canModifyBlocks(level, null),
                        "fixture: spell terrain destruction must be enabled for the sweep to run"
                    );
                    // The wave is centred one block above the surface of the fixture's probe
                    // column, and that surface Y is kept for the final loading proof.
                    BlockPos ground = area.ground(level);
                    groundY[0] = ground.m_123342_();
                    ShockwaveEntity spawned = new ShockwaveEntity(level, Vec3.m_82512_(ground.m_7494_()), (UUID) null);
                    // Zero damage and no ignition leave the terrain sweep as the only effect under
                    // test.
                    spawned.setMaxRadius(120.0F);
                    spawned.setDamageMultiplier(0.0D);
                    spawned.setIgnitesTargets(false);
                    // Because of short-circuiting, the wave is added to the level only if
                    // breaksTerrain() is true. A wave without terrain breaking fails here and is
                    // never added.
                    helper.m_246336_(
                        spawned.breaksTerrain() && level.m_7967_(spawned),
                        "the production-size wave must enter the level with terrain breaking on"
                    );
                    wave[0] = spawned;
                    spawnedAt[0] = tick[0];
                    return;
                }
                // Waits 85 ticks after spawning, 10 more than the 75-tick lifetime the next
                // message expects.
                if (tick[0] - spawnedAt[0] < 85) {
                    return;
                }

                ShockwaveEntity done = wave[0];
                helper.m_246336_(
                    done.m_213877_(),
                    "the wave must have lived its full 75 ticks — the fixture chunk stopped ticking entities"
                );
                // If the sweep broke nothing, the cold assertion below is satisfied whether
                // or not it loads chunks anywhere.
                helper.m_246336_(
                    done.blocksBrokenForGameTest() >= 1,
                    "the sweep must have broken ground inside the resident area, otherwise the "
                        + "cold assertion below proves nothing; broken=" + done.blocksBrokenForGameTest()
                );
                // Checked only after the wave has expired, so every sample of the sweep has
                // already run.
                area.assertCold(
                    helper,
                    level,
                    "A 120-block sweep must not load chunks beyond the "
                        + "resident area (1624 called getBlockState on every accepted sample and "
                        + "loaded them synchronously)"
                );
                // Has to come after the cold checks, because it loads the first cold chunk.
                area.proveColdFixtureWouldLoad(helper, level, groundY[0]);
                cleanup.run();
                pass(helper, "shockwaveterrainsweepneverloadsacoldchunk");
            } catch (RuntimeException failure) {
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Drops a mega meteor with terrain preservation on, two blocks from a 12-block-distant victim.
     * It checks that exactly one blast detonates with an empty block list, that the blast still
     * lists and damages the victim, and that one shockwave and no crater follow. After 85 more
     * ticks the cold neighbours must still be unloaded.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2,
        m_177042_ = 1600)
    public static void megaImpactBlastCarriesNoBlockListAndStillHitsBodies(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Index 2 puts the fixture at chunk (-66096, -66140).
        FarArea area = new FarArea(2);
        area.hold(level);

        int[] tick = {0};
        int[] spawnedAt = {-1};
        int[] impactedAt = {-1};
        int[] groundY = {0};
        Vec3[] center = {null};
        MeteorEntity[] meteor = {null};
        Husk[] caster = {null};
        Husk[] victim = {null};
        // Registered before anything spawns, so the probe cannot miss the impact detonation;
        // cleanup unregisters it.
        BlastProbe probe = new BlastProbe(level);
        MinecraftForge.EVENT_BUS.register(probe);
        // Besides the meteor and both husks, cleanup also discards any shockwave within 16 blocks
        // of the impact. That sweep only happens once center has been set.
        Runnable cleanup = () -> {
            MinecraftForge.EVENT_BUS.unregister(probe);
            if (meteor[0] != null && !meteor[0].m_213877_()) {
                meteor[0].m_146870_();
            }
            if (caster[0] != null) {
                caster[0].m_146870_();
            }
            if (victim[0] != null) {
                victim[0].m_146870_();
            }
            if (center[0] != null) {
                for (ShockwaveEntity wave : level.m_45976_(ShockwaveEntity.class,
                    new AABB(center[0], center[0]).m_82400_(16.0))) {
                    wave.m_146870_();
                }
            }
            area.release(level);
        };
        helper.m_177423_(() -> {
            tick[0]++;
            try {
                if (spawnedAt[0] < 0) {
                    if (!area.awaitEntityTicking(helper, level, tick[0])) {
                        return;
                    }
                    area.assertCold(helper, level, "precondition");
                    BlockPos ground = area.ground(level);
                    groundY[0] = ground.m_123342_();
                    Vec3 impact = Vec3.m_82512_(ground.m_7494_());
                    // Wait until every column the blast can reach is resident.
                    double blastReach = SpellExplosionMarker.vanillaEntityEffectRadius(8.0F) + 1.0D;
                    // The spawn is put off until every column within blastReach is resident, so
                    // the meteor never lands next to a non-resident column. This wait also fails
                    // after FIXTURE_WAIT_TICKS.
                    if (!ChunkResidency.areaColumnsResident(level, impact, blastReach)) {
                        if (tick[0] > FIXTURE_WAIT_TICKS) {
                            helper.m_177284_("fixture: blast columns within " + blastReach
                                + " of " + impact + " never all became resident; waited=" + tick[0]);
                        }
                        return;
                    }
                    // Set only once residency is confirmed; cleanup relies on it being null before
                    // then.
                    center[0] = impact;

                    // The caster stands behind the impact; the victim 12 blocks away must still be hit.
                    caster[0] = husk(level, impact.m_82520_(0.0D, 0.0D, -6.0D), 20.0F);
                    victim[0] = husk(level, impact.m_82520_(12.0D, 0.0D, 0.0D), VICTIM_MAX_HEALTH);
                    // From here on the probe counts only detonations within 8 blocks of the
                    // impact.
                    probe.arm(impact, victim[0]);

                    // Spawned half a block above its target, so the descent to impact is short.
                    MeteorEntity spawned = new MeteorEntity(
                        level,
                        caster[0],
                        impact.m_82520_(0.0D, 0.5D, 0.0D),
                        impact,
                        2,
                        20.0F
                    );
                    // Checked below as zero crater tasks within 64 blocks of the impact.
                    spawned.setPreserveTerrain(true);
                    helper.m_246336_(level.m_7967_(spawned), "the mega meteor must enter the level");
                    meteor[0] = spawned;
                    spawnedAt[0] = tick[0];
                    return;
                }
                // The meteor's removal is taken as the impact. If it has not happened 200 ticks
                // after spawning, the test fails.
                if (impactedAt[0] < 0) {
                    if (!meteor[0].m_213877_()) {
                        if (tick[0] - spawnedAt[0] > 200) {
                            helper.m_177284_("fixture: the mega meteor never impacted (slow descent is 0.05/tick)");
                        }
                        return;
                    }
                    // Every impact check runs in the first tick the meteor is seen removed; later
                    // ticks skip this block.
                    impactedAt[0] = tick[0];
                    // The seen trace of every detonation in this level goes into the message, so a
                    // stray or missing blast can be told apart.
                    helper.m_246336_(probe.detonations == 1, String.format(Locale.ROOT,
                        "exactly one blast must detonate at the impact (the residency gate must let "
                            + "a fully resident blast through); detonations=%d centre=%s "
                            + "meteorLast=%s seen=%s",
                        probe.detonations, center[0], meteor[0].m_20182_(), probe.seen));
                    helper.m_246336_(probe.affectedBlocks == 0,
                        "a KEEP blast must hand the Detonate handlers an empty block list (1624 "
                            + "marched the 16x16x16 rays anyway and listed "
                            + probe.affectedBlocks + " blocks)");
                    helper.m_246336_(probe.victimListed,
                        "the victim 12 blocks away must still be in the blast's entity list");
                    helper.m_246336_(victim[0].m_21223_() < VICTIM_MAX_HEALTH,
                        "the blast's realm-scaled entity damage must still land; health="
                            + victim[0].m_21223_());
                    // Counted inside an 8-block box around the impact, so shockwaves elsewhere do
                    // not affect the count.
                    helper.m_246336_(level.m_45976_(
                            ShockwaveEntity.class, new AABB(center[0], center[0]).m_82400_(8.0)).size() == 1,
                        "the impact still spawns exactly one shockwave");
                    helper.m_246336_(
                        MeteorCraterCarver.taskCountInAreaForGameTest(level, center[0], 64.0D) == 0,
                        "preserveTerrain still schedules no crater");
                    // The next phase waits 85 ticks so the impact's own shockwave finishes
                    // sweeping before the cold checks.
                    return;
                }

                if (tick[0] - impactedAt[0] < 85) {
                    return;
                }

                area.assertCold(helper, level,
                    "the production mega impact and its 120-block shockwave must leave the "
                        + "cold neighbours cold");
                area.proveColdFixtureWouldLoad(helper, level, groundY[0]);
                cleanup.run();
                pass(helper, "megaimpactblastcarriesnoblocklistandstillhitsbodies");
            } catch (RuntimeException failure) {
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Spawns a husk at pos lowered by half a block, with maxHealth applied to both the attribute
     * and the current health so it starts full.
     */
    private static Husk husk(ServerLevel level, Vec3 pos, float maxHealth) {
        Husk husk = new Husk(EntityType.f_20458_, level);
        husk.m_21557_(true);
        husk.m_7678_(pos.f_82479_, pos.f_82480_ - 0.5D, pos.f_82481_, 0.0F, 0.0F);
        husk.m_21051_(Attributes.f_22276_).m_22100_(maxHealth);
        husk.m_21153_(maxHealth);
        level.m_7967_(husk);
        return husk;
    }

    /**
     * Logs a marker line with the test name, then marks the test passed.
     */
    private static void pass(GameTestHelper helper, String name) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS " + name);
        helper.m_177412_();
    }

    /**
     * Listens for explosion Detonate events. Every detonation in its level is appended to seen,
     * but the counters only take ones within 8 blocks of the armed centre. Before arm is called,
     * centre is null and nothing is counted.
     */
    @SuppressWarnings("removal")
    private static final class BlastProbe {
        private final ServerLevel level;
        private Vec3 center;
        private Entity victim;
        /**
         * These counters add up across all counted detonations and are never reset.
         */
        private int detonations;
        private int affectedBlocks;
        private boolean victimListed;
        private final StringBuilder seen = new StringBuilder();

        private BlastProbe(ServerLevel level) {
            this.level = level;
        }

        private void arm(Vec3 center, Entity victim) {
            this.center = center;
            this.victim = victim;
        }

        @SubscribeEvent
        public void onDetonate(ExplosionEvent.Detonate event) {
            if (event.getLevel() == level) {
                Vec3 at = event.getExplosion().getPosition();
                // Record every detonation in this level for the failure messages.
                seen.append(String.format(Locale.ROOT, "[%.1f,%.1f,%.1f d=%.1f blocks=%d ents=%d]",
                    at.f_82479_, at.f_82480_, at.f_82481_,
                    center == null ? -1.0D : Math.sqrt(at.m_82557_(center)),
                    event.getAffectedBlocks().size(), event.getAffectedEntities().size()));
            }
            // 64 is a squared distance, which means 8 blocks. An offset of (5, 0, 5) gives 50 and
            // is counted, while (6, 0, 6) gives 72 and is skipped.
            if (event.getLevel() != level || center == null
                || event.getExplosion().getPosition().m_82557_(center) > 64.0D) {
                return;
            }
            detonations++;
            affectedBlocks += event.getAffectedBlocks().size();
            // The OR-assignment keeps true once any counted blast has listed the victim.
            victimListed |= victim != null && event.getAffectedEntities().contains(victim);
        }
    }

    /**
     * Holds the fixture chunk plus four cold chunks three chunks away along each axis, one chunk
     * past the ticket distance of 2.
     */
    private static final class FarArea {
        private final ChunkPos base;
        private final List<ChunkPos> cold;

        private FarArea(int index) {
            this.base = new ChunkPos(
                FAR_CHUNK_X - index * FAR_SPACING, FAR_CHUNK_Z);
            this.cold = List.of(
                new ChunkPos(base.f_45578_ + COLD_OFFSET, base.f_45579_),
                new ChunkPos(base.f_45578_ - COLD_OFFSET, base.f_45579_),
                new ChunkPos(base.f_45578_, base.f_45579_ + COLD_OFFSET),
                new ChunkPos(base.f_45578_, base.f_45579_ - COLD_OFFSET));
        }

        /**
         * Only the X and Z of this position are used; Y is left at 0.
         */
        private BlockPos probe() {
            return new BlockPos(base.m_151390_(), 0, base.m_151393_());
        }

        private void hold(ServerLevel level) {
            // Release has to use the same ticket type, position, distance and key as here, or it
            // does not remove this hold.
            level.m_7726_().m_8387_(HOLD, base, HOLD_DISTANCE, base);
        }

        private void release(ServerLevel level) {
            level.m_7726_().m_8438_(HOLD, base, HOLD_DISTANCE, base);
        }

        /**
         * Returns true as soon as the probe position ticks entities. Otherwise it returns false,
         * and once tick passes FIXTURE_WAIT_TICKS it fails the test with the chunk's residency
         * state.
         */
        private boolean awaitEntityTicking(GameTestHelper helper, ServerLevel level, int tick) {
            if (level.m_143340_(probe())) {
                return true;
            }
            if (tick > FIXTURE_WAIT_TICKS) {
                helper.m_177284_("fixture: " + base + " never became entity-ticking under its ticket; centreFull="
                    + ChunkResidency.isResident(level, base.f_45578_, base.f_45579_) + " waited=" + tick);
            }
            return false;
        }

        /**
         * Reads the heightmap only from a chunk that is already resident, so finding the ground
         * never loads a chunk. A non-resident fixture throws instead.
         */
        private BlockPos ground(ServerLevel level) {
            BlockPos probe = probe();
            LevelChunk chunk = ChunkResidency.residentChunk(level, probe);
            if (chunk == null) {
                throw new IllegalStateException("fixture chunk " + base + " is not resident");
            }
            // Masking with 15 gives local chunk coordinates that work for negative values as well,
            // for example block X -17 becomes 15.
            int y = chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR, probe.m_123341_() & 15, probe.m_123343_() & 15);
            return new BlockPos(probe.m_123341_(), y, probe.m_123343_());
        }

        /**
         * Every one of the four cold chunks must be non-resident; the first resident one fails
         * with the label.
         */
        private void assertCold(GameTestHelper helper, ServerLevel level, String label) {
            for (ChunkPos chunk : cold) {
                helper.m_246336_(!ChunkResidency.isResident(level, chunk.f_45578_, chunk.f_45579_),
                    label + ": " + chunk + " is unexpectedly resident");
            }
        }

        /**
         * Reads a block in the first cold chunk (three chunks toward positive X) at the ground Y.
         * The chunk must load, which shows that residency checks can see a load. That chunk stays
         * resident afterwards.
         */
        private void proveColdFixtureWouldLoad(GameTestHelper helper, ServerLevel level, int y) {
            ChunkPos target = cold.get(0);
            level.m_8055_(new BlockPos(target.m_151390_(), y, target.m_151393_()));
            helper.m_246336_(ChunkResidency.isResident(level, target.f_45578_, target.f_45579_),
                "an unguarded read must load " + target + " — otherwise the cold assertions are vacuous");
        }
    }
}
