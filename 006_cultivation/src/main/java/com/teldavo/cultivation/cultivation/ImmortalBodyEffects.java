package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellOriginCarrier;

import java.util.ArrayDeque;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The Immortal Body's defenses: refusing harmful effects imposed on a flawless bearer by actors
 * without the immortal force, and attenuating incoming spell damage.
 *
 * <p>The imposing actor is taken from the explicit source or, failing that, from an authority frame
 * pushed around the code that applies the effect ({@link #run}, {@link #call}). Immortal-tier and
 * mechanism frames never refuse.
 */
public final class ImmortalBodyEffects {

    /** Kind of authority frame: an explicit actor, immortal-tier machinery, or a plain mechanism. */
    private enum Origin { ACTOR, IMMORTAL_TIER, PASS }

    /**
     * One authority frame. The actor is only meaningful when origin is ACTOR.
     */
    private record Frame(@Nullable Entity actor, Origin origin) {}

    /**
     * Per-thread stack of frames. Nested run and call calls shadow outer ones, and the innermost
     * frame decides.
     */
    private static final ThreadLocal<ArrayDeque<Frame>> FRAMES =
            ThreadLocal.withInitial(ArrayDeque::new);

    private ImmortalBodyEffects() {
    }

    /** Runs the action with the given actor as the authority for any effects it applies. */
    public static void run(@Nullable Entity actor, Runnable action) {
        // Pushed before try and popped in finally, so a throwing action never leaves a stale frame
        // on the thread.
        push(new Frame(actor, Origin.ACTOR));
        try {
            action.run();
        } finally {
            pop();
        }
    }

    /** Value-returning variant of {@link #run(Entity, Runnable)}. */
    public static <T> T call(@Nullable Entity actor, Supplier<T> action) {
        push(new Frame(actor, Origin.ACTOR));
        try {
            return action.get();
        } finally {
            pop();
        }
    }

    /** Adds the effect to the target with the given actor as authority. */
    public static boolean add(LivingEntity target, MobEffectInstance effect, @Nullable Entity actor) {
        // The frame wraps the add call, so refusal checks made during it see this actor.
        return call(actor, () -> target.m_7292_(effect));
    }

    /** Runs the action as immortal-tier machinery; effects applied inside are never refused. */
    public static void runImmortalTier(Runnable action) {
        push(new Frame(null, Origin.IMMORTAL_TIER));
        try {
            action.run();
        } finally {
            pop();
        }
    }

    /** Value-returning variant of {@link #runImmortalTier(Runnable)}. */
    public static <T> T callImmortalTier(Supplier<T> action) {
        push(new Frame(null, Origin.IMMORTAL_TIER));
        try {
            return action.get();
        } finally {
            pop();
        }
    }

    /** Runs the action as an internal mechanism; effects applied inside are never refused. */
    public static void runMechanism(Runnable action) {
        push(new Frame(null, Origin.PASS));
        try {
            action.run();
        } finally {
            pop();
        }
    }

    /** Value-returning variant of {@link #runMechanism(Runnable)}. */
    public static <T> T callMechanism(Supplier<T> action) {
        push(new Frame(null, Origin.PASS));
        try {
            return action.get();
        } finally {
            pop();
        }
    }

    private static void push(Frame frame) {
        FRAMES.get().push(frame);
    }

    private static void pop() {
        ArrayDeque<Frame> frames = FRAMES.get();
        frames.pop();
        // The thread's entry is dropped once the stack empties, so idle threads keep no deque.
        if (frames.isEmpty()) FRAMES.remove();
    }

    /** Whether a flawless target refuses an imposition from the source; the target's own action never is. */
    public static boolean refuses(@Nullable LivingEntity target, @Nullable Entity source) {
        // Refusal only happens server-side and only for a flawless target.
        if (target == null || !(target.m_9236_() instanceof ServerLevel level)
                || !ImmortalBody.of(target).flawless()) {
            return false;
        }
        ArrayDeque<Frame> frames = FRAMES.get();
        Frame frame = frames.peek();
        // get() creates an empty deque when none exists, so it is removed again to leave no entry
        // behind.
        if (frames.isEmpty()) FRAMES.remove();
        if (frame != null && frame.origin() != Origin.ACTOR) {
            // Immortal-tier and mechanism frames are let through.
            return false;
        }
        // An explicit source outranks the frame's actor. No source and no actor is refused
        // outright.
        Entity origin = source != null ? source : frame == null ? null : frame.actor();
        if (origin == null) return true;
        if (origin == target) return false;
        // Spell carriers of immortal tier, or carrying a spell that requires the force, pass
        // without resolving an attacker.
        if (origin instanceof SpellOriginCarrier carrier
                && (carrier.immortalTierOrigin()
                || ImmortalForce.requires(carrier.originatingSpell()))) {
            return false;
        }
        // After resolution, a self-imposed effect passes, and an origin that resolves to no living
        // actor is refused.
        LivingEntity actor = CombatAttackerResolver.resolve(level, origin);
        if (actor == target) return false;
        if (actor == null) return true;
        // Only an actor holding the immortal force may impose on the body.
        return !ImmortalForce.holds(actor);
    }

    /**
     * Whether the target refuses the effect: only harmful effects outside the authority-gated set,
     * and never while a command is executing.
     */
    public static boolean refusesEffect(@Nullable LivingEntity target,
            @Nullable MobEffectInstance effect, @Nullable Entity source) {
        // The client side never refuses.
        if (target == null || effect == null || target.m_9236_().f_46443_) return false;
        MobEffect type = effect.m_19544_();
        if (type.m_19483_() != MobEffectCategory.HARMFUL) return false;
        if (authorityGated(type)) return false;
        // The stack walk runs only when a refusal would otherwise happen.
        return refuses(target, source) && !commandExecuting();
    }

    /** Harmful effects that this gate never refuses. */
    public static boolean authorityGated(MobEffect type) {
        return type == ModEffects.FROZEN.get()
                || type == ModEffects.WATER_PRISON.get()
                || type == ModEffects.VERDANT_BIND.get()
                || type == ModEffects.INK_SEAL.get()
                || type == ModEffects.BLEEDING.get()
                || type == ModEffects.HUNGRY_GHOST.get()
                || type == ModEffects.DEMON_HATRED.get()
                || type == ModEffects.TIME_STASIS.get();
    }

    /** Whether the current call stack runs inside Brigadier's command dispatcher. */
    static boolean commandExecuting() {
        // Matched by class-name prefix, so any frame from CommandDispatcher or its nested classes
        // counts.
        return StackWalker.getInstance().walk(frames -> frames.anyMatch(frame -> frame.getClassName()
                .startsWith("com.mojang.brigadier.CommandDispatcher")));
    }

    /**
     * Multiplier on incoming spell damage against a flawless bearer: spells below the immortal
     * tier, five-element spells and soul-path spells are each reduced. Treasure damage and
     * non-magic damage stay whole.
     */
    public static double incomingSpellMultiplier(@Nullable LivingEntity target, @Nullable DamageSource source) {
        if (target == null || source == null || !(target.m_9236_() instanceof ServerLevel level)
                || !ImmortalBody.of(target).flawless()) {
            return 1.0;
        }
        boolean marked = SpellDamageSourceHelper.isModSpell(source);
        // Treasure damage is tested first and stays whole even when it also carries other marks.
        if (marked && SpellDamageSourceHelper.isTreasure(source)) return 1.0;
        // Vanilla magic can only get the below-immortal reduction, since the five-element and
        // soul-path checks need a mod mark.
        boolean vanillaMagic = !marked && (source.m_276093_(DamageTypes.f_268515_)
                || source.m_276093_(DamageTypes.f_268530_));
        if (!marked && !vanillaMagic) return 1.0;
        double multiplier = 1.0;
        boolean immortalTier = vanillaMagic
                ? SpellDamageSourceHelper.isImmortalTier(source)
                : immortalTier(level, source);
        if (!immortalTier) {
            // The reductions stack multiplicatively.
            multiplier *= ImmortalBody.BELOW_IMMORTAL_SPELL_MULTIPLIER;
        }
        // Multipliers compound. A below-immortal five-element spell takes 0.1 * 0.7 = 0.07, and
        // also being soul-path makes it 0.035.
        if (marked && SpellDamageSourceHelper.isFiveElementSpell(source)) {
            multiplier *= ImmortalBody.FIVE_ELEMENT_SPELL_MULTIPLIER;
        }
        if (marked && SpellDamageSourceHelper.isSoulPath(source)) {
            multiplier *= ImmortalBody.SOUL_PATH_SPELL_MULTIPLIER;
        }
        return multiplier;
    }

    /**
     * Tier of a mod spell: the source's own tier when known, otherwise whether the caster holds
     * the immortal force.
     */
    private static boolean immortalTier(ServerLevel level, DamageSource source) {
        // A known tier on the source beats the caster fallback. An unresolved caster counts as
        // below immortal, so the damage is reduced.
        if (SpellDamageSourceHelper.hasKnownSpellTier(source)) {
            return SpellDamageSourceHelper.isImmortalTier(source);
        }
        LivingEntity caster = CombatAttackerResolver.resolve(level, source);
        return caster != null && ImmortalForce.holds(caster);
    }
}
