/*
 * Describes beast spell effects as data and plays them on the server. Program names one effect,
 * and steps turns it into an immutable list of Note, Puff and Ring records whose Extent sizes can
 * scale with a body's width and height. A Cast from cast() holds the anchor, direction, sizing
 * body, phase, variant and scalar; run() passes each step in list order to the current static
 * sink, then calls the sink's broadcast for programmes flagged for it. programsOf and schedule map
 * a Spell to its programmes and timing, and describe renders the same steps as pipe-separated
 * text. The sink is level-backed by default; tests may replace it, and a server stop restores it.
 */
package com.teldavo.cultivation.entity.beastvfx;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.JiaorenDivineArts;
import com.teldavo.cultivation.entity.QingxiaoYulinDivineArts;
import com.teldavo.cultivation.entity.XuanyuanDivineArts;
import com.teldavo.cultivation.network.BeastSpellVfxPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Server-side spell VFX. Each {@link Program} compiles through {@link #steps}
 * to a list of {@link Step}s (sounds, particle puffs and particle rings) that
 * the current {@link Sink} realises; broadcast programmes are additionally
 * sent to clients through {@link BeastSpellVfxPacket}.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastSpellVfx {
    /**
     * Each dust option pairs an RGB colour, with components from 0 to 1, and a size. particleId
     * prints both, so two dusts that share a particle type still describe differently.
     */
    public static final DustParticleOptions DEMON_BLOOD_DUST =
        new DustParticleOptions(new Vector3f(0.72f, 0.05f, 0.05f), 1.3f);

    public static final DustParticleOptions THUNDER_JADE_DUST =
        new DustParticleOptions(new Vector3f(0.50f, 0.91f, 1.00f), 1.35f);

    public static final DustParticleOptions JADE_ARMOR_RIPPLE_DUST =
        new DustParticleOptions(new Vector3f(0.36f, 0.86f, 0.92f), 1.25f);

    public static final DustParticleOptions MOSS_LEAF_DUST =
        new DustParticleOptions(new Vector3f(0.33f, 0.71f, 0.51f), 0.9f);

    public static final DustParticleOptions MOSS_JADE_DUST =
        new DustParticleOptions(new Vector3f(0.36f, 0.66f, 0.47f), 1.0f);

    public static final DustParticleOptions MOSS_LEAF_EDGE_DUST =
        new DustParticleOptions(new Vector3f(0.72f, 0.93f, 0.54f), 0.7f);

    public static final DustParticleOptions EMBER_DUST =
        new DustParticleOptions(new Vector3f(0.98f, 0.55f, 0.16f), 1.15f);

    public static final DustParticleOptions NIRVANA_GOLD_DUST =
        new DustParticleOptions(new Vector3f(1.00f, 0.85f, 0.38f), 1.35f);

    /**
     * Shared by TIDAL_BURST_CAST, a ring of MOUNTAIN_SEAL_CAST and JADE_LANCES_VOLLEY, so changing
     * it changes all three.
     */
    public static final DustParticleOptions ABYSS_JADE_DUST =
        new DustParticleOptions(new Vector3f(0.38f, 0.78f, 0.71f), 1.2f);

    public static final DustParticleOptions MOUNTAIN_DUST =
        new DustParticleOptions(new Vector3f(0.47f, 0.44f, 0.40f), 1.3f);

    public static final DustParticleOptions CANGLAN_TIDE_DUST =
        new DustParticleOptions(new Vector3f(0.36f, 0.72f, 0.88f), 1.2f);

    public static final DustParticleOptions MOONTIDE_PEARL_DUST =
        new DustParticleOptions(new Vector3f(0.82f, 0.90f, 0.98f), 1.05f);

    public static final DustParticleOptions QINGXIAO_JADE_DUST =
        new DustParticleOptions(new Vector3f(0.42f, 0.82f, 0.72f), 1.2f);

    public static final DustParticleOptions YULIN_HORN_DUST =
        new DustParticleOptions(new Vector3f(0.93f, 0.83f, 0.49f), 1.0f);

    public static final DustParticleOptions TAYUN_DUST =
        new DustParticleOptions(new Vector3f(0.55f, 0.50f, 0.42f), 1.3f);

    // ---------------------------------------------------------------------
    //  The vocabulary. A programme is a list of these.
    // ---------------------------------------------------------------------

    /** A length resolved against a body: {@code base + width * bbWidth + height * bbHeight}. */
    public record Extent(double base, double width, double height) {
        /**
         * Resolves to 0 for any body; used for unlifted puffs and for zero spread on an axis.
         */
        public static final Extent ZERO = new Extent(0.0, 0.0, 0.0);

        /**
         * Single-term factories: of gives a fixed length, while ofWidth and ofHeight give a pure
         * multiple of one body dimension. For example, ofHeight(0.55) on a body 2.0 tall resolves
         * to 1.1.
         */
        public static Extent of(double base) {
            return new Extent(base, 0.0, 0.0);
        }

        public static Extent ofWidth(double width) {
            return new Extent(0.0, width, 0.0);
        }

        public static Extent ofHeight(double height) {
            return new Extent(0.0, 0.0, height);
        }

        /**
         * Adds the three terms using the entity's two dimension accessors. For example, new
         * Extent(0.55, 0.5, 0.0) on a body 0.6 wide gives 0.55 + 0.3 = 0.85. The parameter is
         * named caster, but LevelSink passes the Cast's body, so sizes follow whichever body
         * Cast.body chose. A null entity throws here.
         */
        public double resolve(LivingEntity caster) {
            return base + width * caster.m_20205_() + height * caster.m_20206_();
        }
    }

    /**
     * Sealed to exactly three kinds. Cast.run dispatches by instanceof and describe casts the
     * leftover case to Ring, and both depend on no fourth kind existing.
     */
    public sealed interface Step permits Puff, Ring, Note {
    }

    /**
     * A particle burst sent through {@code ServerLevel.sendParticles} at the
     * origin, lifted by {@link #y()}, with the given spread and speed.
     */
    public record Puff(ParticleOptions particle, int count, Extent y,
                       Extent dx, Extent dy, Extent dz, double speed) implements Step {
    }

    /**
     * A ring of {@code points} evenly spaced bursts around the origin; with a
     * {@code stride} above one only every {@code stride}-th point is emitted.
     * The phase terms grow the radius, lift the height (scaled by body height)
     * and rotate the ring by the cast's phase.
     */
    public record Ring(ParticleOptions particle, int count, int points, int stride,
                       Extent radius, double phaseRadius, Extent y, double phaseHeight,
                       double phaseAngle, Extent dx, Extent dy, Extent dz, double speed) implements Step {
    }

    /** Where a {@link Note} sounds: the programme's origin, the caster's
     *  position, or the centre of the caster's block. */
    public enum NoteOrigin { PROGRAM, CASTER, CASTER_BLOCK_CENTRE }

    /**
     * A sound. {@link #pitchStep} is added to the pitch once per unit of the
     * cast's variant.
     */
    public record Note(SoundEvent sound, SoundSource source, float volume,
                       float pitch, float pitchStep, NoteOrigin at) implements Step {
        /**
         * A pitchStep of 0 keeps the pitch the same for every variant, and the sound plays at the
         * programme's origin.
         */
        public Note(SoundEvent sound, SoundSource source, float volume, float pitch) {
            this(sound, source, volume, pitch, 0f, NoteOrigin.PROGRAM);
        }

        /**
         * Same as above but lets the variant shift the pitch. For example, a pitchStep of 0.1
         * raises the pitch by 0.1 for each unit of variant.
         */
        public Note(SoundEvent sound, SoundSource source, float volume, float pitch,
                    float pitchStep) {
            this(sound, source, volume, pitch, pitchStep, NoteOrigin.PROGRAM);
        }

        /** The same note sounding at {@code at}. */
        public Note from(NoteOrigin at) {
            // Records are immutable, so this builds a new Note. Only the origin changes; sound,
            // source, volume, pitch and pitchStep are carried over.
            return new Note(sound, source, volume, pitch, pitchStep, at);
        }
    }

    /** Every effect programme; each carries whether it is also broadcast to clients. */
    public enum Program {
        /**
         * Nine constants are true: both FROST_HOWL programmes and the seven *_CAST programmes from
         * TIDAL_BURST_CAST down to TAYUN_QUAKE_CAST. describe writes name(), so renaming a
         * constant changes every description string for it.
         */
        MYSTIC_SHELL_GUARD_CAST(false),
        DEMON_BLOOD_SURGE_CAST(false),
        TIDAL_SHOCKWAVE_CAST(false),
        FROST_HOWL_CHARGE(true),
        FROST_HOWL_RELEASE(true),
        MOSS_SEED_WINDUP(false),
        MOSS_SEED_LAUNCH(false),
        MOSS_SEED_IMPACT_HIT(false),
        MOSS_SEED_IMPACT_MISS(false),
        MOSS_JADE_GUARD_ACTIVATE(false),
        MOSS_JADE_GUARD_RING(false),
        AMBER_EYE_SEEK_FORAGE(false),
        XUANYU_THUNDER_CALL_OPEN(false),
        XUANYU_THUNDER_CALL_BOLT(false),
        XUANYU_JADE_ARMOR_TRIGGER(false),
        XUANYU_JADE_ARMOR_RIPPLE(false),
        XUANYU_JADE_ARMOR_END(false),
        XUANYU_JADE_ARMOR_STUN(false),
        RIVING_PEAK_SWING(false),
        RIVING_PEAK_HIT(false),
        THUNDER_POUNCE_LEAP(false),
        THUNDER_POUNCE_LAND(false),
        THUNDER_POUNCE_HIT(false),
        QUAKE_ROAR_WAVE(false),
        EMBER_BURST_WAVE(false),
        FIRE_RAIN_CHARGE(false),
        FIRE_RAIN_RELEASE(false),
        NIRVANA_PLUME_REBIRTH(false),
        TIDAL_BURST_CAST(true),
        MOUNTAIN_SEAL_CAST(true),
        JADE_LANCES_VOLLEY(false),
        CANGLAN_TORRENT_CAST(true),
        MOONTIDE_VEIL_CAST(true),
        JIAOZHU_TEARS_VOLLEY(false),
        QINGXIAO_HOWL_CAST(true),
        YULIN_HALO_CAST(true),
        TAYUN_QUAKE_CAST(true);

        /**
         * Read by Cast.run after all steps have gone to the sink; when true, the sink's broadcast
         * is also called.
         */
        private final boolean broadcast;

        Program(boolean broadcast) {
            this.broadcast = broadcast;
        }

        public boolean broadcast() {
            return broadcast;
        }
    }

    /**
     * The timing of a spell's effects within its cast: windup before the
     * first shot, spacing between shots, number of shots and total duration.
     */
    public record Schedule(int windupTicks, int intervalTicks, int shots, int durationTicks) {
    }

    // ---------------------------------------------------------------------
    //  The pluggable sink.
    // ---------------------------------------------------------------------

    /** Where a realised step goes. */
    public interface Sink {
        void puff(Program program, Puff step, ServerLevel level, LivingEntity caster, LivingEntity body, Vec3 origin);

        void ring(Program program, Ring step, ServerLevel level, LivingEntity caster, LivingEntity body, Vec3 origin, double phase);

        void note(Program program, Note step, ServerLevel level, LivingEntity caster, Vec3 origin, int variant);

        void broadcast(Program program, ServerLevel level, LivingEntity caster, Vec3 origin, Vec3 direction, float scalar, int variant);
    }

    /** The live sink: real particles, sounds and the broadcast packet. */
    private static final Sink LEVEL_SINK = new LevelSink();
    /**
     * The one sink shared by every Cast. It is replaced only by the test hooks and the server-stop
     * handler, and defaults to LEVEL_SINK.
     */
    private static Sink sink = LEVEL_SINK;
    /**
     * Size constants for the effects. The programmes below repeat several of these radii as
     * literals rather than reading the constants, for example 2.5, 7.0, 5.0, 4.0 and 6.0, and the
     * first halo ring has 6 points. Changing a constant here therefore leaves the rings as they
     * are.
     */
    public static final double QINGXIAO_HOWL_RANGE = 10.0;
    public static final double YULIN_HALO_RADIUS = 2.5;
    public static final int YULIN_HALO_BLADES = 6;
    public static final double TAYUN_QUAKE_RADIUS = 7.0;
    public static final double CANGLAN_TORRENT_RANGE = 12.0;
    public static final double MOONTIDE_VEIL_RADIUS = 5.0;
    public static final double TIDAL_BURST_RANGE = 10.0;
    public static final double MOUNTAIN_SEAL_RADIUS = 4.0;
    public static final double EMBER_BURST_RADIUS = 5.0;
    public static final double NIRVANA_RING_RADIUS = 4.0;
    public static final double TIDAL_SHOCKWAVE_RADIUS = 6.0;

    /**
     * Returns the level-backed instance even while a test sink is installed, for example for a
     * replacement sink to forward to.
     */
    public static Sink levelSink() {
        return LEVEL_SINK;
    }

    /** Test hook: replaces the live sink; {@code null} restores the level sink. */
    public static void installSinkForGameTest(@Nullable Sink replacement) {
        sink = replacement == null ? LEVEL_SINK : replacement;
    }

    /** Restores the live level sink. */
    public static void resetSinkForGameTest() {
        // Has the same effect as installSinkForGameTest(null).
        sink = LEVEL_SINK;
    }

    /**
     * Restores the level sink when the server stops, so a test sink left
     * installed does not outlive the session.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        sink = LEVEL_SINK;
    }

    /**
     * Not instantiable; everything is reached through static members and the nested types.
     */
    private BeastSpellVfx() {
    }

    /**
     * A configurable run of a programme: anchor, direction, sizing body,
     * phase, variant and scalar.
     */
    public static final class Cast {
        private final ServerLevel level;
        private final LivingEntity caster;
        /**
         * Anchor, direction and body start from the caster in the constructor and are replaced by
         * the builder methods. phase and variant start at 0 and scalar at 0f until set.
         */
        private Vec3 origin;
        private Vec3 direction;
        private LivingEntity body;
        private double phase;
        private int variant;
        private float scalar;

        /**
         * Private, so instances come only from cast(). body defaults to the caster, so a Cast that
         * never calls body() sizes steps by the caster itself.
         */
        private Cast(ServerLevel level, LivingEntity caster) {
            this.level = level;
            this.caster = caster;
            this.body = caster;
            // A null caster still gets an origin and a +Z direction, so builder calls can be
            // chained; run later does nothing for it.
            this.origin = caster == null ? Vec3.f_82478_ : caster.m_20182_();
            // The default direction comes from BeastCastGeometry.flatLook; only broadcast
            // programmes send it on.
            this.direction = caster == null ? new Vec3(0.0, 0.0, 1.0)
                : BeastCastGeometry.flatLook(caster);
        }

        /** Overrides the anchor. */
        public Cast at(Vec3 origin) {
            // Stored as given without a null check, and passed unchanged to every step and to
            // broadcast.
            this.origin = origin;
            return this;
        }

        /** Takes the anchor from the spell's {@link BeastCastGeometry} cast origin. */
        public Cast atSocket(@Nullable Spell spell) {
            // Replaces the anchor with the point BeastCastGeometry.castOrigin computes for this
            // caster and spell; spell may be null.
            this.origin = BeastCastGeometry.castOrigin(caster, spell);
            return this;
        }

        /** Anchors at the centre of the caster's bounding box. */
        public Cast atBodyCentre() {
            // For example, a box running from y 64 to y 66 gives an anchor at y 65, horizontally
            // at the box's middle.
            this.origin = caster == null ? Vec3.f_82478_ : caster.m_20191_().m_82399_();
            return this;
        }

        /** Anchors at the caster's feet. */
        public Cast atFeet() {
            // Uses the same caster position the constructor uses, so it undoes an earlier at,
            // atSocket or atBodyCentre.
            this.origin = caster == null ? Vec3.f_82478_ : caster.m_20182_();
            return this;
        }

        /** The direction sent with broadcast programmes; normalised, and
         *  +Z when missing or near zero. */
        public Cast direction(Vec3 direction) {
            // A direction whose measure is below 1.0E-8, or a null one, becomes +Z; any other is
            // scaled to unit length, so (0, 0, 3) becomes (0, 0, 1).
            this.direction = direction == null || direction.m_82556_() < 1.0E-8
                ? new Vec3(0.0, 0.0, 1.0) : direction.m_82541_();
            return this;
        }

        /** Sizes the programme by another body; {@code null} falls back to the caster. */
        public Cast body(LivingEntity body) {
            // Only ring and puff extents and the ring's phase lift read the body; notes always use
            // the caster or the origin.
            this.body = body == null ? caster : body;
            return this;
        }

        /** Phase used by the rings' phase terms. */
        public Cast phase(double phase) {
            // Only Ring steps use the phase. Puffs and notes ignore it, and with every phase term
            // at 0.0 a ring ignores it too.
            this.phase = phase;
            return this;
        }

        /** The variant that shifts note pitches. */
        public Cast variant(int variant) {
            // Shifts each note's pitch by pitchStep times this value, and is also passed to
            // broadcast.
            this.variant = variant;
            return this;
        }

        /** A value passed on with broadcast programmes. */
        public Cast scalar(float scalar) {
            // Reaches only the sink's broadcast call, so non-broadcast programmes ignore it.
            this.scalar = scalar;
            return this;
        }

        /** Runs the programme; does nothing without a level, caster or programme. */
        public void run(Program program) {
            // Any null makes the whole run a no-op: no steps and no broadcast.
            if (level == null || caster == null || program == null) {
                return;
            }
            // The sink is read once, so every step of this run and its broadcast go to the same
            // sink even if a test hook swaps it partway through.
            Sink target = sink;
            // The step list is rebuilt on every run from the caster's lineage, which can change
            // the sounds chosen.
            for (Step step : steps(program, BeastCastGeometry.lineageOf(caster))) {
                // Each step goes to the matching sink method. Notes get no body, and only rings
                // get the phase.
                if (step instanceof Note note) {
                    target.note(program, note, level, caster, origin, variant);
                } else if (step instanceof Puff puff) {
                    target.puff(program, puff, level, caster, body, origin);
                } else if (step instanceof Ring ring) {
                    target.ring(program, ring, level, caster, body, origin, phase);
                }
            }
            // The broadcast happens after all local steps, and only for programmes whose flag is
            // true.
            if (program.broadcast()) {
                target.broadcast(program, level, caster, origin, direction, scalar, variant);
            }
        }
    }

    /**
     * Only builds the Cast; nothing is emitted until run is called on it.
     */
    public static Cast cast(ServerLevel level, LivingEntity caster) {
        return new Cast(level, caster);
    }

    // ---------------------------------------------------------------------
    //  The programmes.
    // ---------------------------------------------------------------------

    /**
     * The programme's steps; some sounds depend on the caster's lineage.
     */
    public static List<Step> steps(Program program, @Nullable BeastLineage lineage) {
        // Unknown lineage uses the heavy voice.
        boolean heavy = lineage == BeastLineage.XUAN_TING || lineage == BeastLineage.XUAN_WU
            || lineage == BeastLineage.XUAN_YUAN || lineage == null;
        // The switch expression has no default, so adding a Program constant without a case here
        // stops compilation. Every branch returns an immutable list. heavy changes only the sound
        // in RIVING_PEAK_SWING, RIVING_PEAK_HIT and THUNDER_POUNCE_HIT: the three XUAN lineages
        // and a null lineage pick the first sound.
        return switch (program) {
            // Both rings have 24 points at radius 0.55 plus half the body width (1.05 for a body
            // 1.0 wide), lifted 0.55 of body height. They differ in particle, count, vertical
            // spread and speed.
            case MYSTIC_SHELL_GUARD_CAST -> List.of(
                new Note(SoundEvents.f_11680_, SoundSource.NEUTRAL, 1.0f, 0.8f),
                new Ring(ParticleTypes.f_123809_, 2, 24, 1, new Extent(0.55, 0.5, 0.0), 0.0,
                    Extent.ofHeight(0.55), 0.0, 0.0, Extent.of(0.05), Extent.of(0.20), Extent.of(0.05), 0.05),
                new Ring(ParticleTypes.f_123749_, 1, 24, 1, new Extent(0.55, 0.5, 0.0), 0.0,
                    Extent.ofHeight(0.55), 0.0, 0.0, Extent.of(0.05), Extent.of(0.12),
                    Extent.of(0.05), 0.0));
            // The burst is centred at 0.6 of body height and spreads 0.55 of body width
            // horizontally, so larger casters give a wider cloud.
            case DEMON_BLOOD_SURGE_CAST -> List.of(
                new Note(SoundEvents.f_12363_, SoundSource.NEUTRAL, 0.55f, 1.3f),
                new Puff(DEMON_BLOOD_DUST, 36, Extent.ofHeight(0.6), Extent.ofWidth(0.55),
                    Extent.ofHeight(0.45), Extent.ofWidth(0.55), 0.05));
            case TIDAL_SHOCKWAVE_CAST -> tidalShockwave();
            // Both FROST_HOWL notes sound at the centre of the caster's block, whatever anchor the
            // Cast was given.
            case FROST_HOWL_CHARGE -> List.of(
                new Note(SoundEvents.f_12619_, SoundSource.HOSTILE, 0.7f, 0.65f)
                    .from(NoteOrigin.CASTER_BLOCK_CENTRE));
            case FROST_HOWL_RELEASE -> List.of(
                new Note(SoundEvents.f_12620_, SoundSource.HOSTILE, 1.2f, 0.75f)
                    .from(NoteOrigin.CASTER_BLOCK_CENTRE),
                new Note(SoundEvents.f_144200_, SoundSource.HOSTILE, 0.85f, 0.65f)
                    .from(NoteOrigin.CASTER_BLOCK_CENTRE));
            // The MOSS_SEED programmes use fixed spreads that grow from windup (0.08) to launch
            // (0.12) to impact (0.18). The miss variant has fewer particles than the hit and no
            // sound.
            case MOSS_SEED_WINDUP -> List.of(
                new Puff(MOSS_LEAF_DUST, 6, Extent.ZERO, Extent.of(0.08), Extent.of(0.08),
                    Extent.of(0.08), 0.01),
                new Puff(ParticleTypes.f_123748_, 3, Extent.ZERO, Extent.of(0.10), Extent.of(0.10),
                    Extent.of(0.10), 0.0),
                new Note(SoundEvents.f_144071_, SoundSource.NEUTRAL, 0.55f, 1.25f));
            case MOSS_SEED_LAUNCH -> List.of(
                new Puff(MOSS_LEAF_DUST, 10, Extent.ZERO, Extent.of(0.12), Extent.of(0.12),
                    Extent.of(0.12), 0.05),
                new Puff(ParticleTypes.f_123748_, 4, Extent.ZERO, Extent.of(0.15), Extent.of(0.15),
                    Extent.of(0.15), 0.02),
                new Note(SoundEvents.f_11991_, SoundSource.NEUTRAL, 0.8f, 1.35f),
                new Note(SoundEvents.f_12473_, SoundSource.NEUTRAL, 0.5f, 0.8f));
            case MOSS_SEED_IMPACT_HIT -> List.of(
                new Puff(MOSS_LEAF_DUST, 14, Extent.ZERO, Extent.of(0.18), Extent.of(0.18),
                    Extent.of(0.18), 0.04),
                new Puff(ParticleTypes.f_123749_, 8, Extent.ZERO, Extent.of(0.20), Extent.of(0.10),
                    Extent.of(0.20), 0.02),
                new Note(SoundEvents.f_144073_, SoundSource.NEUTRAL, 0.9f, 0.9f));
            case MOSS_SEED_IMPACT_MISS -> List.of(
                new Puff(MOSS_LEAF_DUST, 6, Extent.ZERO, Extent.of(0.18), Extent.of(0.18),
                    Extent.of(0.18), 0.04),
                new Puff(ParticleTypes.f_123749_, 3, Extent.ZERO, Extent.of(0.20), Extent.of(0.10),
                    Extent.of(0.20), 0.02));
            case MOSS_JADE_GUARD_ACTIVATE -> List.of(
                new Puff(MOSS_JADE_DUST, 36, Extent.ZERO, Extent.ofWidth(0.6), Extent.of(0.35),
                    Extent.ofWidth(0.6), 0.02),
                new Puff(ParticleTypes.f_175833_, 12, Extent.ZERO, Extent.ofWidth(0.7),
                    Extent.of(0.40), Extent.ofWidth(0.7), 0.01),
                new Note(SoundEvents.f_144243_, SoundSource.NEUTRAL, 0.9f, 1.4f),
                new Note(SoundEvents.f_144190_, SoundSource.NEUTRAL, 1.0f, 0.9f));
            // One of two rings using phase terms. At phase 0.5 on a body 1.0 wide and 2.0 tall,
            // the radius is 0.55 + 0.5 × 0.6 = 0.85, the height is 0.10 + 0.5 × 0.8 × 2.0 = 0.9
            // above the origin, and the ring turns by 0.5π.
            case MOSS_JADE_GUARD_RING -> List.of(
                new Ring(MOSS_LEAF_EDGE_DUST, 1, 8, 1, Extent.ofWidth(0.55), 0.6,
                    Extent.of(0.10), 0.8, 1.0, Extent.ZERO, Extent.of(0.01), Extent.ZERO, 0.0));
            // The forage puff is a fixed 0.25 by 0.15 spread, not sized by the body.
            case AMBER_EYE_SEEK_FORAGE -> List.of(
                new Puff(ParticleTypes.f_123749_, 10, Extent.ZERO, Extent.of(0.25), Extent.of(0.15),
                    Extent.of(0.25), 0.02),
                new Note(SoundEvents.f_11988_, SoundSource.NEUTRAL, 0.6f, 1.25f),
                new Note(SoundEvents.f_11947_, SoundSource.NEUTRAL, 0.7f, 1.15f));
            case XUANYU_THUNDER_CALL_OPEN -> List.of(
                new Note(SoundEvents.f_12363_, SoundSource.HOSTILE, 1.1f, 0.62f));
            // A flat, wide spread (0.90 on x and z, 0.05 on y) lifted 0.10 above the anchor, with
            // zero speed.
            case XUANYU_THUNDER_CALL_BOLT -> List.of(
                new Puff(THUNDER_JADE_DUST, 14, Extent.of(0.10), Extent.of(0.90),
                    Extent.of(0.05), Extent.of(0.90), 0.0));
            // Both bursts scale with the body: spreads of 0.7 and 0.9 of width, and 0.5 and 0.6 of
            // height.
            case XUANYU_JADE_ARMOR_TRIGGER -> List.of(
                new Puff(ParticleTypes.f_175830_, 48, Extent.ZERO, Extent.ofWidth(0.7),
                    Extent.ofHeight(0.5), Extent.ofWidth(0.7), 0.25),
                new Puff(JADE_ARMOR_RIPPLE_DUST, 72, Extent.ZERO, Extent.ofWidth(0.9),
                    Extent.ofHeight(0.6), Extent.ofWidth(0.9), 0.02),
                new Note(SoundEvents.f_12090_, SoundSource.HOSTILE, 0.9f, 1.35f),
                new Note(SoundEvents.f_144243_, SoundSource.HOSTILE, 1.4f, 0.7f));
            // The ripple grows by 1.6 blocks and rises by 0.9 of body height per unit of phase. At
            // phase 1 on a body 1.0 wide and 2.0 tall, it has radius 2.15 at height 1.95.
            case XUANYU_JADE_ARMOR_RIPPLE -> List.of(
                new Ring(JADE_ARMOR_RIPPLE_DUST, 1, 14, 1, Extent.ofWidth(0.55), 1.6,
                    Extent.of(0.15), 0.9, 1.0, Extent.ZERO, Extent.of(0.02), Extent.ZERO, 0.0),
                new Puff(ParticleTypes.f_175830_, 2, Extent.ofHeight(0.5), Extent.ofWidth(0.6),
                    Extent.ofHeight(0.45), Extent.ofWidth(0.6), 0.05));
            case XUANYU_JADE_ARMOR_END -> List.of(
                new Puff(JADE_ARMOR_RIPPLE_DUST, 40, Extent.ZERO, Extent.ofWidth(1.0),
                    Extent.ofHeight(0.6), Extent.ofWidth(1.0), 0.08),
                new Note(SoundEvents.f_144242_, SoundSource.HOSTILE, 1.0f, 0.6f));
            case XUANYU_JADE_ARMOR_STUN -> List.of(
                new Puff(ParticleTypes.f_175830_, 10, Extent.ZERO, Extent.ofWidth(0.5),
                    Extent.ofHeight(0.4), Extent.ofWidth(0.5), 0.15));
            case RIVING_PEAK_SWING -> List.of(
                new Note(heavy ? SoundEvents.f_12357_ : SoundEvents.f_11945_, SoundSource.NEUTRAL, 0.6f, 1.15f));
            case RIVING_PEAK_HIT -> List.of(
                new Puff(ParticleTypes.f_123797_, 8, Extent.ZERO, Extent.of(0.25), Extent.of(0.25),
                    Extent.of(0.25), 0.12),
                new Note(heavy ? SoundEvents.f_12357_ : SoundEvents.f_11945_, SoundSource.NEUTRAL, 1.0f, 0.95f)
                    .from(NoteOrigin.CASTER));
            case THUNDER_POUNCE_LEAP -> List.of(
                new Note(SoundEvents.f_12363_, SoundSource.NEUTRAL, 0.9f, 1.25f));
            case THUNDER_POUNCE_LAND -> List.of(
                new Puff(ParticleTypes.f_123796_, 24, Extent.of(0.10), Extent.of(1.20),
                    Extent.of(0.05), Extent.of(1.20), 0.02),
                new Note(SoundEvents.f_11913_, SoundSource.NEUTRAL, 0.55f, 1.6f),
                new Note(SoundEvents.f_12361_, SoundSource.NEUTRAL, 1.2f, 0.7f));
            case THUNDER_POUNCE_HIT -> List.of(
                new Puff(ParticleTypes.f_123797_, 8, Extent.ZERO, Extent.of(0.25), Extent.of(0.25),
                    Extent.of(0.25), 0.12),
                new Note(heavy ? SoundEvents.f_12357_ : SoundEvents.f_11945_, SoundSource.NEUTRAL, 1.0f, 0.80f)
                    .from(NoteOrigin.CASTER));
            // A single particle with no spread. The first note rises with the variant: variants 0,
            // 1 and 2 give pitches 0.55, 0.65 and 0.75.
            case QUAKE_ROAR_WAVE -> List.of(
                new Puff(ParticleTypes.f_235902_, 1, Extent.ZERO, Extent.ZERO, Extent.ZERO, Extent.ZERO, 0.0),
                new Note(SoundEvents.f_12363_, SoundSource.HOSTILE, 1.4f, 0.55f, 0.1f),
                new Note(SoundEvents.f_215771_, SoundSource.HOSTILE, 0.6f, 1.35f));
            case EMBER_BURST_WAVE -> emberBurstWave();
            // Three fixed-spread puffs, a 0.28 dust cloud, a 0.22 cloud and a 0.25 by 0.20 cloud,
            // then one note.
            case FIRE_RAIN_CHARGE -> List.of(
                new Puff(EMBER_DUST, 24, Extent.ZERO, Extent.of(0.28), Extent.of(0.28),
                    Extent.of(0.28), 0.01),
                new Puff(ParticleTypes.f_175834_, 14, Extent.ZERO, Extent.of(0.22),
                    Extent.of(0.22), Extent.of(0.22), 0.0),
                new Puff(ParticleTypes.f_123762_, 6, Extent.ZERO, Extent.of(0.25),
                    Extent.of(0.20), Extent.of(0.25), 0.01),
                new Note(SoundEvents.f_11702_, SoundSource.NEUTRAL, 1.0f, 0.62f));
            // Larger spreads than the charge, up to 0.50, and three puffs plus two notes.
            case FIRE_RAIN_RELEASE -> List.of(
                new Puff(ParticleTypes.f_123744_, 40, Extent.ZERO, Extent.of(0.45),
                    Extent.of(0.35), Extent.of(0.45), 0.08),
                new Puff(ParticleTypes.f_123756_, 8, Extent.ZERO, Extent.of(0.30),
                    Extent.of(0.25), Extent.of(0.30), 0.02),
                new Puff(EMBER_DUST, 30, Extent.ZERO, Extent.of(0.50),
                    Extent.of(0.40), Extent.of(0.50), 0.05),
                new Note(SoundEvents.f_11923_, SoundSource.NEUTRAL, 1.2f, 0.85f),
                new Note(SoundEvents.f_11705_, SoundSource.NEUTRAL, 0.9f, 0.70f));
            case NIRVANA_PLUME_REBIRTH -> nirvanaRebirth();
            // The two notes come first in the list, so they reach the sink before the three
            // particle bursts.
            case TIDAL_BURST_CAST -> List.of(
                new Note(SoundEvents.f_11917_, SoundSource.NEUTRAL, 1.25f, 0.62f),
                new Note(SoundEvents.f_12278_, SoundSource.NEUTRAL, 1.0f, 0.78f),
                new Puff(ParticleTypes.f_123769_, 40, Extent.ZERO, Extent.of(0.55),
                    Extent.of(0.40), Extent.of(0.55), 0.10),
                new Puff(ABYSS_JADE_DUST, 32, Extent.ZERO, Extent.of(0.50),
                    Extent.of(0.35), Extent.of(0.50), 0.06),
                new Puff(ParticleTypes.f_123795_, 16, Extent.ZERO, Extent.of(0.35),
                    Extent.of(0.30), Extent.of(0.35), 0.03));
            case MOUNTAIN_SEAL_CAST -> mountainSealCast();
            // The volley's pitch rises by 0.06 per variant, so variant 3 plays at 1.25 + 0.18 =
            // 1.43.
            case JADE_LANCES_VOLLEY -> List.of(
                new Note(SoundEvents.f_12520_, SoundSource.NEUTRAL, 0.85f, 1.25f, 0.06f),
                new Puff(ABYSS_JADE_DUST, 14, Extent.ZERO, Extent.of(0.22),
                    Extent.of(0.22), Extent.of(0.22), 0.04),
                new Puff(ParticleTypes.f_123769_, 6, Extent.ZERO, Extent.of(0.18),
                    Extent.of(0.18), Extent.of(0.18), 0.02));
            // The pitch rises by 0.05 per variant from 1.35, so variant 4 plays at 1.55.
            case JIAOZHU_TEARS_VOLLEY -> List.of(
                new Note(SoundEvents.f_144243_, SoundSource.NEUTRAL, 0.70f, 1.35f, 0.05f),
                new Puff(MOONTIDE_PEARL_DUST, 12, Extent.ZERO, Extent.of(0.20),
                    Extent.of(0.20), Extent.of(0.20), 0.03),
                new Puff(ParticleTypes.f_123804_, 5, Extent.ZERO, Extent.of(0.16),
                    Extent.of(0.16), Extent.of(0.16), 0.01));
            case CANGLAN_TORRENT_CAST -> List.of(
                new Note(SoundEvents.f_12278_, SoundSource.NEUTRAL, 1.2f, 0.7f),
                new Note(SoundEvents.f_11917_, SoundSource.NEUTRAL, 0.95f, 0.86f),
                new Puff(ParticleTypes.f_123769_, 36, Extent.ZERO, Extent.of(0.50),
                    Extent.of(0.35), Extent.of(0.50), 0.09),
                new Puff(CANGLAN_TIDE_DUST, 30, Extent.ZERO, Extent.of(0.45),
                    Extent.of(0.30), Extent.of(0.45), 0.06),
                new Puff(ParticleTypes.f_123795_, 18, Extent.ZERO, Extent.of(0.32),
                    Extent.of(0.28), Extent.of(0.32), 0.03));
            case MOONTIDE_VEIL_CAST -> moontideVeilCast();
            // Three fixed-spread puffs; as a broadcast programme it also triggers the sink's
            // broadcast after these steps.
            case QINGXIAO_HOWL_CAST -> List.of(
                new Note(SoundEvents.f_12363_, SoundSource.NEUTRAL, 1.1f, 1.35f),
                new Note(SoundEvents.f_11972_, SoundSource.NEUTRAL, 1.0f, 0.7f),
                new Puff(QINGXIAO_JADE_DUST, 34, Extent.ZERO, Extent.of(0.42),
                    Extent.of(0.32), Extent.of(0.42), 0.08),
                new Puff(ParticleTypes.f_123796_, 20, Extent.ZERO, Extent.of(0.36),
                    Extent.of(0.26), Extent.of(0.36), 0.05),
                new Puff(ParticleTypes.f_123810_, 8, Extent.ZERO, Extent.of(0.24),
                    Extent.of(0.20), Extent.of(0.24), 0.03));
            case YULIN_HALO_CAST -> yulinHaloCast();
            case TAYUN_QUAKE_CAST -> tayunQuakeCast();
        };
    }

    /** Two notes and three rings at the halo radius. */
    private static java.util.List<Step> yulinHaloCast() {
        // Every ring here uses radius 2.5 and a height that is a fraction of body height (0.55,
        // 0.62 or 0.58), so taller casters raise the halo. The first ring has 6 points. The list
        // is built mutably and returned as an immutable copy.
        java.util.List<Step> steps = new java.util.ArrayList<>();
        steps.add(new Note(SoundEvents.f_144243_, SoundSource.NEUTRAL, 1.0f, 1.15f));
        steps.add(new Note(SoundEvents.f_11886_, SoundSource.NEUTRAL, 0.55f, 1.4f));
        steps.add(new Ring(QINGXIAO_JADE_DUST, 2, 6, 1, Extent.of(2.5), 0.0,
            Extent.ofHeight(0.55), 0.0, 0.0, Extent.of(0.08), Extent.of(0.12), Extent.of(0.08), 0.0));
        steps.add(new Ring(YULIN_HORN_DUST, 1, 12, 1, Extent.of(2.5), 0.0,
            Extent.ofHeight(0.62), 0.0, 0.0, Extent.of(0.05), Extent.of(0.08), Extent.of(0.05), 0.0));
        steps.add(new Ring(ParticleTypes.f_123810_, 1, 18, 1, Extent.of(2.5), 0.0,
            Extent.ofHeight(0.58), 0.0, 0.0, Extent.of(0.02), Extent.of(0.02), Extent.of(0.02), 0.01));
        return java.util.List.copyOf(steps);
    }

    /** Two notes, a dust cloud at the feet, and rings at the quake radius and half of it. */
    private static java.util.List<Step> tayunQuakeCast() {
        // The dust cloud is lifted 0.15 with fixed spreads. Rings follow at 7.0 and 3.5; the last
        // one uses stride 4, so of 40 points only indices 0, 4, …, 36 are emitted, which is 10
        // bursts.
        java.util.List<Step> steps = new java.util.ArrayList<>();
        steps.add(new Note(SoundEvents.f_12361_, SoundSource.NEUTRAL, 1.35f, 0.55f));
        steps.add(new Note(SoundEvents.f_11913_, SoundSource.NEUTRAL, 0.6f, 0.6f));
        steps.add(new Puff(TAYUN_DUST, 52, Extent.of(0.15), Extent.of(0.70),
            Extent.of(0.55), Extent.of(0.70), 0.10));
        steps.add(new Ring(TAYUN_DUST, 2, 40, 1, Extent.of(7.0), 0.0,
            Extent.of(0.22), 0.0, 0.0, Extent.of(0.10), Extent.of(0.20), Extent.of(0.10), 0.02));
        steps.add(new Ring(QINGXIAO_JADE_DUST, 2, 28, 1, Extent.of(3.5), 0.0,
            Extent.of(0.35), 0.0, 0.0, Extent.of(0.08), Extent.of(0.16), Extent.of(0.08), 0.0));
        steps.add(new Ring(ParticleTypes.f_123796_, 1, 40, 4, Extent.of(7.0), 0.0,
            Extent.of(0.30), 0.0, 0.0, Extent.of(0.05), Extent.of(0.02), Extent.of(0.05), 0.01));
        return java.util.List.copyOf(steps);
    }

    /** Two notes and four stacked rings at the veil radius. */
    private static java.util.List<Step> moontideVeilCast() {
        // All four rings sit at radius 5.0 at fixed heights 0.20, 1.10, 2.0 and 0.60. Stride 3
        // keeps 12 of 36 points and stride 4 keeps 9.
        java.util.List<Step> steps = new java.util.ArrayList<>();
        steps.add(new Note(SoundEvents.f_11767_, SoundSource.NEUTRAL, 1.05f, 0.72f));
        steps.add(new Note(SoundEvents.f_12537_, SoundSource.NEUTRAL, 0.90f, 0.85f));
        steps.add(new Ring(ParticleTypes.f_123769_, 3, 36, 1, Extent.of(5.0), 0.0,
            Extent.of(0.20), 0.0, 0.0, Extent.of(0.10), Extent.of(0.24), Extent.of(0.10), 0.02));
        steps.add(new Ring(CANGLAN_TIDE_DUST, 2, 36, 1, Extent.of(5.0), 0.0,
            Extent.of(1.10), 0.0, 0.0, Extent.of(0.08), Extent.of(0.20), Extent.of(0.08), 0.0));
        steps.add(new Ring(MOONTIDE_PEARL_DUST, 1, 36, 3, Extent.of(5.0), 0.0,
            Extent.of(2.0), 0.0, 0.0, Extent.of(0.05), Extent.of(0.10), Extent.of(0.05), 0.0));
        steps.add(new Ring(ParticleTypes.f_123795_, 1, 36, 4, Extent.of(5.0), 0.0,
            Extent.of(0.60), 0.0, 0.0, Extent.of(0.05), Extent.of(0.02), Extent.of(0.05), 0.01));
        return java.util.List.copyOf(steps);
    }

    /** Three notes, a dust cloud at the feet, and three rings at the seal radius. */
    private static java.util.List<Step> mountainSealCast() {
        // Three notes, then a 48-particle cloud and rings at radius 4.0. Stride 2 keeps 16 of 32
        // points and stride 4 keeps 8.
        java.util.List<Step> steps = new java.util.ArrayList<>();
        steps.add(new Note(SoundEvents.f_144243_, SoundSource.NEUTRAL, 1.1f, 0.55f));
        steps.add(new Note(SoundEvents.f_12361_, SoundSource.NEUTRAL, 1.3f, 0.45f));
        steps.add(new Note(SoundEvents.f_11913_, SoundSource.NEUTRAL, 0.55f, 0.5f));
        steps.add(new Puff(MOUNTAIN_DUST, 48, Extent.of(0.20), Extent.of(0.80),
            Extent.of(0.30), Extent.of(0.80), 0.08));
        steps.add(new Ring(MOUNTAIN_DUST, 2, 32, 1, Extent.of(4.0), 0.0,
            Extent.of(0.25), 0.0, 0.0, Extent.of(0.10), Extent.of(0.18), Extent.of(0.10), 0.02));
        steps.add(new Ring(ABYSS_JADE_DUST, 2, 32, 2, Extent.of(4.0), 0.0,
            Extent.of(0.70), 0.0, 0.0, Extent.of(0.08), Extent.of(0.16), Extent.of(0.08), 0.0));
        steps.add(new Ring(ParticleTypes.f_123796_, 1, 32, 4, Extent.of(4.0), 0.0,
            Extent.of(0.35), 0.0, 0.0, Extent.of(0.05), Extent.of(0.02), Extent.of(0.05), 0.01));
        return java.util.List.copyOf(steps);
    }

    /** Two notes, a central burst, and ember rings at half and full burst radius. */
    private static java.util.List<Step> emberBurstWave() {
        // Each emberRing call adds three rings, so the returned list holds 2 notes, 1 puff and 6
        // rings: nine steps in this order.
        java.util.List<Step> steps = new java.util.ArrayList<>();
        steps.add(new Note(SoundEvents.f_11874_, SoundSource.NEUTRAL, 1.25f, 0.60f));
        steps.add(new Note(SoundEvents.f_11705_, SoundSource.NEUTRAL, 1.0f, 0.75f));
        steps.add(new Puff(ParticleTypes.f_123813_, 2, Extent.ofHeight(0.45),
            Extent.of(0.4), Extent.of(0.3), Extent.of(0.4), 0.0));
        emberRing(steps, 2.5, 24);
        emberRing(steps, 5.0, 40);
        return java.util.List.copyOf(steps);
    }

    private static void emberRing(java.util.List<Step> steps, double radius, int points) {
        // Appends three rings at one radius and point count. The third uses stride 4, so radius
        // 2.5 with 24 points emits 6 bursts, and radius 5.0 with 40 points emits 10.
        steps.add(new Ring(ParticleTypes.f_123744_, 3, points, 1, Extent.of(radius), 0.0,
            Extent.of(0.25), 0.0, 0.0, Extent.of(0.12), Extent.of(0.08), Extent.of(0.12), 0.02));
        steps.add(new Ring(EMBER_DUST, 2, points, 1, Extent.of(radius), 0.0,
            Extent.of(0.70), 0.0, 0.0, Extent.of(0.10), Extent.of(0.20), Extent.of(0.10), 0.0));
        steps.add(new Ring(ParticleTypes.f_123756_, 1, points, 4, Extent.of(radius), 0.0,
            Extent.of(0.35), 0.0, 0.0, Extent.of(0.05), Extent.of(0.02), Extent.of(0.05), 0.01));
    }

    /** Three notes, two body-sized bursts, and two rings at the rebirth radius. */
    private static java.util.List<Step> nirvanaRebirth() {
        // The two bursts are sized by the body: 0.8 and 0.6 of width, 0.75 and 0.9 of height. The
        // two rings at radius 4.0 are fixed; stride 2 on the gold ring keeps 16 of 32 points.
        java.util.List<Step> steps = new java.util.ArrayList<>();
        steps.add(new Note(SoundEvents.f_11922_, SoundSource.NEUTRAL, 1.35f, 0.80f));
        steps.add(new Note(SoundEvents.f_11703_, SoundSource.NEUTRAL, 1.1f, 0.65f));
        steps.add(new Note(SoundEvents.f_12513_, SoundSource.NEUTRAL, 0.85f, 1.20f));
        steps.add(new Puff(NIRVANA_GOLD_DUST, 72, Extent.ZERO, Extent.ofWidth(0.8),
            Extent.ofHeight(0.75), Extent.ofWidth(0.8), 0.06));
        steps.add(new Puff(ParticleTypes.f_123744_, 48, Extent.ZERO, Extent.ofWidth(0.6),
            Extent.ofHeight(0.9), Extent.ofWidth(0.6), 0.12));
        steps.add(new Ring(ParticleTypes.f_175834_, 3, 32, 1, Extent.of(4.0), 0.0,
            Extent.of(0.20), 0.0, 0.0, Extent.of(0.08), Extent.of(0.16), Extent.of(0.08), 0.03));
        steps.add(new Ring(NIRVANA_GOLD_DUST, 2, 32, 2, Extent.of(4.0), 0.0,
            Extent.of(0.85), 0.0, 0.0, Extent.of(0.06), Extent.of(0.18), Extent.of(0.06), 0.0));
        return java.util.List.copyOf(steps);
    }

    /** Two notes and shockwave rings at half and full shockwave radius. */
    private static java.util.List<Step> tidalShockwave() {
        // Two notes and then two calls of three rings each, eight steps in all: the inner set at
        // radius 3.0 and the outer at 6.0.
        java.util.List<Step> steps = new java.util.ArrayList<>();
        steps.add(new Note(SoundEvents.f_11917_, SoundSource.NEUTRAL, 1.2f, 0.72f));
        steps.add(new Note(SoundEvents.f_12278_, SoundSource.NEUTRAL, 0.95f, 0.88f));
        shockwaveRing(steps, 3.0, 28);
        shockwaveRing(steps, 6.0, 44);
        return java.util.List.copyOf(steps);
    }

    private static void shockwaveRing(java.util.List<Step> steps, double radius, int points) {
        // The third ring's stride 4 gives 7 bursts for 28 points (indices 0 to 24) and 11 for 44.
        // The first two rings use every point.
        steps.add(new Ring(ParticleTypes.f_123769_, 3, points, 1, Extent.of(radius), 0.0,
            Extent.of(0.30), 0.0, 0.0, Extent.of(0.15), Extent.of(0.10), Extent.of(0.15), 0.0));
        steps.add(new Ring(ParticleTypes.f_123804_, 2, points, 1, Extent.of(radius), 0.0,
            Extent.of(0.90), 0.0, 0.0, Extent.of(0.10), Extent.of(0.25), Extent.of(0.10), 0.0));
        steps.add(new Ring(ParticleTypes.f_123796_, 1, points, 4, Extent.of(radius), 0.0,
            Extent.of(0.40), 0.0, 0.0, Extent.of(0.05), Extent.of(0.02), Extent.of(0.05), 0.01));
    }

    // ---------------------------------------------------------------------
    //  The catalogue: spell to programmes.
    // ---------------------------------------------------------------------

    /**
     * The programmes a spell uses; empty for spells without any.
     */
    public static List<Program> programsOf(@Nullable Spell spell) {
        // A null spell has no programmes, the same as a spell the switch does not list.
        if (spell == null) {
            return List.of();
        }
        // Spells not named fall to default and get an empty list. Order within each list follows
        // the programme's declaration order.
        return switch (spell) {
            case MYSTIC_SHELL_GUARD -> List.of(Program.MYSTIC_SHELL_GUARD_CAST);
            case DEMON_BLOOD_SURGE -> List.of(Program.DEMON_BLOOD_SURGE_CAST);
            case TIDAL_SHOCKWAVE -> List.of(Program.TIDAL_SHOCKWAVE_CAST);
            case FROST_HOWL -> List.of(Program.FROST_HOWL_CHARGE, Program.FROST_HOWL_RELEASE);
            case MOSS_SEED_ENTANGLE -> List.of(
                Program.MOSS_SEED_WINDUP, Program.MOSS_SEED_LAUNCH,
                Program.MOSS_SEED_IMPACT_HIT, Program.MOSS_SEED_IMPACT_MISS);
            case MOSS_JADE_GUARD -> List.of(
                Program.MOSS_JADE_GUARD_ACTIVATE, Program.MOSS_JADE_GUARD_RING);
            case AMBER_EYE_SEEK -> List.of(Program.AMBER_EYE_SEEK_FORAGE);
            case XUANYU_THUNDER_CALL ->
                List.of(Program.XUANYU_THUNDER_CALL_OPEN, Program.XUANYU_THUNDER_CALL_BOLT);
            case XUANYU_JADE_ARMOR -> List.of(
                Program.XUANYU_JADE_ARMOR_TRIGGER, Program.XUANYU_JADE_ARMOR_RIPPLE,
                Program.XUANYU_JADE_ARMOR_END, Program.XUANYU_JADE_ARMOR_STUN);
            case RIVING_PEAK -> List.of(
                Program.RIVING_PEAK_SWING, Program.RIVING_PEAK_HIT);
            case THUNDER_POUNCE -> List.of(
                Program.THUNDER_POUNCE_LEAP, Program.THUNDER_POUNCE_LAND, Program.THUNDER_POUNCE_HIT);
            case QUAKE_ROAR -> List.of(Program.QUAKE_ROAR_WAVE);
            case EMBER_BURST -> List.of(Program.EMBER_BURST_WAVE);
            case FIRE_RAIN -> List.of(Program.FIRE_RAIN_CHARGE, Program.FIRE_RAIN_RELEASE);
            case NIRVANA_PLUME -> List.of(Program.NIRVANA_PLUME_REBIRTH);
            case TIDAL_BURST -> List.of(Program.TIDAL_BURST_CAST);
            case MOUNTAIN_SEAL -> List.of(Program.MOUNTAIN_SEAL_CAST);
            case JADE_LANCES -> List.of(Program.JADE_LANCES_VOLLEY);
            case CANGLAN_TORRENT -> List.of(Program.CANGLAN_TORRENT_CAST);
            case MOONTIDE_VEIL -> List.of(Program.MOONTIDE_VEIL_CAST);
            case JIAOZHU_TEARS -> List.of(Program.JIAOZHU_TEARS_VOLLEY);
            case QINGXIAO_HOWL -> List.of(Program.QINGXIAO_HOWL_CAST);
            case YULIN_HALO -> List.of(Program.YULIN_HALO_CAST);
            case TAYUN_QUAKE -> List.of(Program.TAYUN_QUAKE_CAST);
            default -> List.of();
        };
    }

    /** Every spell that has at least one programme. */
    public static List<Spell> coveredSpells() {
        // Goes through Spell.values() in declaration order, so the result keeps that order. It is
        // rebuilt on every call and returned immutable.
        List<Spell> out = new ArrayList<>();
        for (Spell spell : Spell.values()) {
            if (!programsOf(spell).isEmpty()) {
                out.add(spell);
            }
        }
        return List.copyOf(out);
    }

    /**
     * The spell's effect timing, or {@code null} when the spell has none.
     */
    @Nullable
    public static Schedule schedule(@Nullable Spell spell) {
        // Returns null both for a null spell and for any spell without its own case, including
        // spells that do have programmes, such as MYSTIC_SHELL_GUARD.
        if (spell == null) {
            return null;
        }
        return switch (spell) {
            case FROST_HOWL -> new Schedule(30, 0, 1, 40);
            case MOSS_SEED_ENTANGLE -> new Schedule(12, 0, 1, 27);
            // By the Schedule record's reading, 12 shots spaced 3 ticks apart after a 10-tick
            // windup put the last shot at 10 + 11 × 3 = 43 ticks, within the 60-tick duration.
            case XUANYU_THUNDER_CALL -> new Schedule(10, 3, 12, 60);
            case QUAKE_ROAR -> new Schedule(6, 12, 3, 56);
            case FIRE_RAIN -> new Schedule(42, 0, 1, 92);
            case TIDAL_BURST -> new Schedule(26, 0, 1, 68);
            case MOUNTAIN_SEAL -> new Schedule(50, 0, 1, 80);
            // The windup is the first entry of XuanyuanDivineArts.JADE_LANCE_RELEASE_TICKS; the
            // array must have at least one element, or this throws.
            case JADE_LANCES -> new Schedule(XuanyuanDivineArts.JADE_LANCE_RELEASE_TICKS[0], 0, 1, 72);
            // Three spells share one schedule, and the duration comes from
            // JiaorenDivineArts.castDurationTicks(true) on every call.
            case CANGLAN_TORRENT, MOONTIDE_VEIL, JIAOZHU_TEARS
                -> new Schedule(48, 0, 1, JiaorenDivineArts.castDurationTicks(true));
            case QINGXIAO_HOWL, YULIN_HALO, TAYUN_QUAKE
                -> new Schedule(27, 0, 1, QingxiaoYulinDivineArts.ART_DURATION_TICKS);
            default -> null;
        };
    }

    // ---------------------------------------------------------------------
    //  Text descriptions: one line per step.
    // ---------------------------------------------------------------------

    /** A step's description at one variant. */
    public static String describe(Program program, Step step, int variant) {
        if (step instanceof Note note) {
            // Same formula LevelSink.note uses, so the text shows the pitch that would play. For
            // example, QUAKE_ROAR_WAVE's first note at variant 2 prints 0.7500.
            float pitch = note.pitch() + note.pitchStep() * variant;
            // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is, so
            // the strings compare equal across machines.
            return String.format(java.util.Locale.ROOT, "%s|note|%s|%s|%s|%.4f|%.4f",
                program.name(), note.sound().m_11660_(), note.source().name(),
                note.at().name(), note.volume(), pitch);
        }
        if (step instanceof Puff puff) {
            // The fields are programme, kind, particle id, count, then y, dx, dy and dz as extent
            // triples, and finally speed with four decimals.
            return String.format(java.util.Locale.ROOT, "%s|puff|%s|%d|%s|%s|%s|%s|%.4f",
                program.name(), particleId(puff.particle()), puff.count(),
                extent(puff.y()), extent(puff.dx()), extent(puff.dy()),
                extent(puff.dz()), puff.speed());
        }
        // Step is sealed to Note, Puff and Ring, and the first two returned above, so any step
        // reaching this line is a Ring.
        Ring ring = (Ring) step;
        return String.format(java.util.Locale.ROOT,
            "%s|ring|%s|%d|%d|%d|%s|%.4f|%s|%.4f|%.4f|%s|%s|%s|%.4f",
            program.name(), particleId(ring.particle()), ring.count(),
            ring.points(), ring.stride(), extent(ring.radius()), ring.phaseRadius(),
            extent(ring.y()), ring.phaseHeight(), ring.phaseAngle(),
            extent(ring.dx()), extent(ring.dy()), extent(ring.dz()), ring.speed());
    }

    /** A programme's descriptions for one lineage. */
    public static List<String> describe(Program program, @Nullable BeastLineage lineage, int variant) {
        // The lineage matters only through the heavy sound choice in steps. The variant changes
        // only the pitch of notes with a non-zero pitchStep.
        List<String> out = new ArrayList<>();
        for (Step step : steps(program, lineage)) {
            out.add(describe(program, step, variant));
        }
        return List.copyOf(out);
    }

    private static String extent(Extent extent) {
        // For example, new Extent(0.55, 0.5, 0.0) prints as (0.5500,0.5000,0.0000).
        return String.format(java.util.Locale.ROOT, "(%.4f,%.4f,%.4f)",
            extent.base(), extent.width(), extent.height());
    }

    /**
     * A particle's identity: its registry id, plus a dust's colour and size so
     * two dusts of one type stay distinct.
     */
    public static String particleId(ParticleOptions particle) {
        // Looks up the particle type's registry key; a type missing from that registry gives null
        // here.
        ResourceLocation key =
            BuiltInRegistries.f_257034_.m_7981_(particle.m_6012_());
        // Without a key, the type's own toString stands in as the id.
        String base = key == null ? particle.m_6012_().toString() : key.toString();
        if (particle instanceof DustParticleOptions dust) {
            // Dust gets its colour components and size appended with three decimals.
            // DEMON_BLOOD_DUST, for example, ends with [0.720,0.050,0.050,1.300].
            return String.format(java.util.Locale.ROOT, "%s[%.3f,%.3f,%.3f,%.3f]",
                base, dust.m_252837_().x(), dust.m_252837_().y(), dust.m_252837_().z(),
                dust.m_175813_());
        }
        return base;
    }

    // ---------------------------------------------------------------------
    //  The live sink: real particles and sounds.
    // ---------------------------------------------------------------------

    /** Sends particles and sounds through the level and broadcasts through {@link BeastSpellVfxPacket}. */
    private static final class LevelSink implements Sink {
        @Override
        public void puff(Program program, Puff step, ServerLevel level, LivingEntity caster, LivingEntity body,
                         Vec3 origin) {
            // x and z are the origin's exactly; only y is lifted, by the step's y extent. The
            // three spreads are resolved against the body on each call.
            level.m_8767_(step.particle(),
                origin.f_82479_,
                origin.f_82480_ + step.y().resolve(body),
                origin.f_82481_,
                step.count(),
                step.dx().resolve(body), step.dy().resolve(body), step.dz().resolve(body),
                step.speed());
        }

        @Override
        public void ring(Program program, Ring step, ServerLevel level, LivingEntity caster, LivingEntity body,
                         Vec3 origin, double phase) {
            // The radius grows linearly with phase. For example, Extent.ofWidth(0.55) on a body
            // 1.0 wide with phaseRadius 1.6 at phase 0.5 gives 0.55 + 0.8 = 1.35.
            double radius = step.radius().resolve(body) + phase * step.phaseRadius();
            // The phase lift is scaled by body height, unlike the radius growth. For example,
            // phaseHeight 0.9 at phase 1 on a body 2.0 tall adds 1.8.
            double y = origin.f_82480_ + step.y().resolve(body) + phase * step.phaseHeight() * body.m_20206_();
            // phaseAngle is a multiple of π per unit of phase, so phase 0.5 with phaseAngle 1.0
            // turns the ring a quarter circle.
            double angleOffset = phase * Math.PI * step.phaseAngle();
            double dx = step.dx().resolve(body);
            double dy = step.dy().resolve(body);
            double dz = step.dz().resolve(body);
            // With 0 points the loop never runs and nothing is sent. A stride of 1 or below emits
            // every point.
            for (int i = 0; i < step.points(); i++) {
                if (step.stride() > 1 && (i % step.stride()) != 0) {
                    continue;
                }
                // The spacing divides by the full point count, not the emitted count. With 40
                // points and stride 4, the 10 emitted bursts sit 36° apart starting at the offset.
                double angle = (Math.PI * 2.0 / step.points()) * i + angleOffset;
                // Points lie in a horizontal circle around the origin: cos drives x and sin drives
                // z, and every point shares the same height y.
                level.m_8767_(step.particle(),
                    origin.f_82479_ + Math.cos(angle) * radius,
                    y,
                    origin.f_82481_ + Math.sin(angle) * radius,
                    step.count(),
                    dx, dy, dz, step.speed());
            }
        }

        @Override
        public void note(Program program, Note step, ServerLevel level, LivingEntity caster, Vec3 origin, int variant) {
            // The switch covers all three NoteOrigin values. CASTER and CASTER_BLOCK_CENTRE read
            // the caster's current position, not the Cast's anchor.
            Vec3 at = switch (step.at()) {
                case PROGRAM -> origin;
                case CASTER -> caster.m_20182_();
                case CASTER_BLOCK_CENTRE -> Vec3.m_82512_(caster.m_20183_());
            };
            // The pitch is pitch plus pitchStep times variant with no clamp, so a large variant
            // moves it far from the base value.
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                step.sound(), step.source(), step.volume(), step.pitch() + step.pitchStep() * variant);
        }

        @Override
        public void broadcast(Program program, ServerLevel level, LivingEntity caster, Vec3 origin, Vec3 direction,
                              float scalar, int variant) {
            // All packet construction and delivery is left to BeastSpellVfxPacket. Only this sink
            // sends the packet, so a test sink that replaces it sends none.
            BeastSpellVfxPacket.send(level, caster, program, origin, direction, scalar, variant);
        }
    }
}
