package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.faction.FactionCombat;
import com.teldavo.cultivation.cultivation.sword.NatalSwordCommandRules;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.BeastStrikeKinds;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.BingyongEntity;
import com.teldavo.cultivation.event.BleedingHelper;
import com.teldavo.cultivation.event.BloodthirstCurseHandler;
import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.event.RealmOpposition;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.TribulationHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Extra immunities and vulnerabilities of loose-spirit (散灵) bodies.
 *
 * <p>A loose spirit is immune to blunt strikes, has a chance to dodge physical attacks, sheds poison and bleeding,
 * and takes extra damage from bane sources (+400%) and lightning (+100%).</p>
 */
public final class LooseSpiritEffects {

    /** Items that count as blunt weapons. */
    public static final TagKey<Item> BLUNT_WEAPONS = ItemTags.create(
            new ResourceLocation("teldavo_cultivation", "blunt_weapons"));
    /** Entity types whose unarmed melee counts as blunt. */
    public static final TagKey<EntityType<?>> UNARMED_BLUNT_ATTACKERS = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation("teldavo_cultivation", "unarmed_blunt_attackers"));

    /** Outcome of an incoming attack against a loose spirit. */
    public enum Evasion {
        NONE,
        BLUNT_IMMUNE,
        DODGED
    }

    /** One verdict per attack event, decided once and read everywhere. */
    private static final Map<LivingAttackEvent, Evasion> VERDICTS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /** Events whose hit was absorbed but should still apply the extra health loss. */
    private static final Map<LivingAttackEvent, Boolean> ABSORBED =
            Collections.synchronizedMap(new WeakHashMap<>());
    /** Events that already applied the extra health loss, so it happens only once per event. */
    private static final Map<LivingAttackEvent, Boolean> STRUCK =
            Collections.synchronizedMap(new WeakHashMap<>());
    /** Per-entity dodge random overrides used by game tests; otherwise the entity's own random is used. */
    private static final Map<UUID, RandomSource> DODGE_RANDOM_FOR_TEST = new ConcurrentHashMap<>();
    /** Entities currently receiving the slow from {@link #imposeLightningSlow}. */
    private static final Set<LivingEntity> IMPOSING =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /** Last-hurt amount field {@code LivingEntity.f_20898_}, used for the damage cooldown. */
    private static final Field LAST_HURT_FIELD = ObfuscationReflectionHelper.findField(
            LivingEntity.class, "f_20898_");
    /** Totem check method {@code LivingEntity#checkTotemDeathProtection} (srg m_21262_). */
    private static final Method CHECK_TOTEM = ObfuscationReflectionHelper.findMethod(
            LivingEntity.class, "m_21262_", DamageSource.class);

    /**
     * Matching compares target and source by identity, not by equal values.
     */
    private record IncomingHit(LivingEntity target, DamageSource source, float amount) {}

    /** The hit currently being processed with its original amount, before any shield reduced it. */
    private static final ThreadLocal<IncomingHit> UNSHIELDED_HIT = new ThreadLocal<>();

    /** Runs {@code hit} while remembering the original amount, so {@link #directHealthLoss} uses it. */
    public static void withUnshieldedHit(LivingEntity target, DamageSource source, float amount, Runnable hit) {
        // Save any hit already recorded so nested calls restore it afterwards instead of clearing
        // the outer hit.
        IncomingHit previous = UNSHIELDED_HIT.get();
        UNSHIELDED_HIT.set(new IncomingHit(target, source, amount));
        try {
            hit.run();
        } finally {
            // With no outer hit, remove the value so the thread keeps no stale record once the hit
            // ends.
            if (previous == null) {
                UNSHIELDED_HIT.remove();
            } else {
                UNSHIELDED_HIT.set(previous);
            }
        }
    }

    private LooseSpiritEffects() {
    }

    /** Whether the entity has a loose-spirit body, checked on the server side only. */
    public static boolean holds(@Nullable LivingEntity entity) {
        // A null entity never counts, so callers may pass a missing target or attacker.
        return entity != null && !entity.m_9236_().f_46443_
                && ImmortalBody.of(entity).looseSpirit();
    }

    /**
     * Bane sources: soul, demonic, divine-soul, blood and toxin paths, and soul treasures.
     */
    public static boolean isBane(@Nullable DamageSource source) {
        return com.teldavo.cultivation.util.SpellDamageSourceHelper.isSoulPath(source)
                || com.teldavo.cultivation.util.SpellDamageSourceHelper.isDemonicPath(source)
                || com.teldavo.cultivation.util.SpellDamageSourceHelper.isDivineSoul(source)
                || com.teldavo.cultivation.util.SpellDamageSourceHelper.isBloodPath(source)
                || com.teldavo.cultivation.util.SpellDamageSourceHelper.isToxin(source)
                || com.teldavo.cultivation.util.SpellDamageSourceHelper.isSoulTreasure(source);
    }

    /** Whether it is lightning: vanilla lightning bolts, lightning spells, lightning-element mod spells or tribulation damage. */
    public static boolean isLightning(@Nullable DamageSource source) {
        if (source == null) {
            return false;
        }
        return source.m_276093_(DamageTypes.f_268450_)
                || SpellDamageSourceHelper.isLightningSpell(source)
                || (SpellDamageSourceHelper.isModSpell(source)
                && SpellDamageSourceHelper.elementOf(source) == com.teldavo.cultivation.cultivation.spell.SpellElement.LIGHTNING)
                || TribulationHandler.isTribulationDamage(source);
    }

    /**
     * Per-bolt share of a symbolic lightning strike split into {@code bolts} bolts.
     */
    public static double looseSymbolicBoltShare(double fraction, int bolts) {
        // Example: fraction 0.5 over 3 bolts gives 0.5 × 2 / 3 × 1.05 = 0.35 per bolt. A bolt
        // count of zero or less counts as one.
        return fraction * 2.0 / Math.max(1, bolts) * 1.05;
    }

    /**
     * Damage multiplier against a loose spirit: ×5 for bane sources, ×2 for lightning, both stacking.
     */
    public static double incomingMultiplier(@Nullable LivingEntity target, @Nullable DamageSource source) {
        if (source == null) {
            return 1.0;
        }
        boolean bane = isBane(source);
        boolean lightning = isLightning(source);
        // Reads as (neither bane nor lightning) or not a loose spirit; either way the damage is
        // unchanged.
        if (!bane && !lightning || !holds(target)) {
            return 1.0;
        }
        double multiplier = 1.0;
        if (bane) {
            // Bane and lightning multiply, so a source that is both gives ×10.
            multiplier *= ImmortalBody.LOOSE_BANE_MULTIPLIER;
        }
        if (lightning) {
            multiplier *= ImmortalBody.LOOSE_LIGHTNING_MULTIPLIER;
        }
        return multiplier;
    }

    /** Whether it is a physical attack; tribulation damage never counts. */
    public static boolean isPhysicalAttack(@Nullable DamageSource source) {
        if (source == null || TribulationHandler.isTribulationDamage(source)) {
            return false;
        }
        if (SpellDamageSourceHelper.isBodyArt(source)) {
            return true; // Body arts are physical
        }
        if (NatalSwordCommandRules.isMeleeDamage(source)) {
            return true;
        }
        // Otherwise only tagged damage that is neither a spell nor a treasure counts.
        return source.m_269533_(DamageTypeTags.f_268524_)
                && !SpellDamageSourceHelper.isModSpell(source)
                && !SpellDamageSourceHelper.isTreasure(source);
    }

    /**
     * Blunt strike: a strike kind declared on the source wins. Otherwise only direct melee counts,
     * judged by what the attacker holds or its body.
     */
    public static boolean isBluntStrike(@Nullable DamageSource source) {
        if (source == null) {
            return false;
        }
        Boolean declared = SpellDamageSourceHelper.declaredStrikeKind(source);
        if (declared != null) {
            return declared;
        }
        if (!NatalSwordCommandRules.isMeleeDamage(source)) {
            return false;
        }
        if (!(source.m_7639_() instanceof LivingEntity attacker)) {
            return false;
        }
        // A projectile or other direct entity stands between attacker and target, so the hit is
        // not the attacker's own melee.
        if (source.m_7640_() != attacker) {
            return false; // Dealt through another entity, not by the attacker itself
        }
        return unarmedOrBlunt(attacker);
    }

    /** Whether the attacker strikes unarmed or with a blunt weapon; Bingyong never does. */
    static boolean unarmedOrBlunt(LivingEntity attacker) {
        if (attacker instanceof BingyongEntity) {
            return false;
        }
        ItemStack hand = attacker.m_21205_();
        if (isBluntWeapon(hand)) {
            // Checked before isWeapon, so a tagged blunt item or shield that also counts as a
            // weapon is still blunt.
            return true;      // Explicit blunt weapons (tag/shield) - always blunt
        }
        if (isWeapon(hand)) {
            return false;     // Any other weapon is not blunt
        }
        // Unarmed from here on.
        if (BeastCastGeometry.inBeastForm(attacker)) {
            // Beast forms depend on lineage and gender.
            return BeastStrikeKinds.meleeBlunt(BeastCastGeometry.lineageOf(attacker), male(attacker));
        }
        // Unarmed players, wandering cultivators and tagged entity types strike blunt
        return attacker instanceof Player
                || attacker instanceof WanderingCultivatorEntity
                || attacker.m_6095_().m_204039_(UNARMED_BLUNT_ATTACKERS);
    }

    /** Tagged blunt weapons and shields. */
    public static boolean isBluntWeapon(@Nullable ItemStack stack) {
        return stack != null && !stack.m_41619_()
                && (stack.m_204117_(BLUNT_WEAPONS) || stack.m_41720_() instanceof ShieldItem
                || stack.m_204117_(net.minecraftforge.common.Tags.Items.TOOLS_SHIELDS));
    }

    /** Whether the stack is a weapon: tiered items, tridents, weapon tags, or anything with a positive attack damage modifier. */
    public static boolean isWeapon(@Nullable ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        if (stack.m_41720_() instanceof TieredItem || stack.m_41720_() instanceof TridentItem
                || stack.m_204117_(ItemTags.f_271388_) || stack.m_204117_(ItemTags.f_271207_)
                || stack.m_204117_(net.minecraftforge.common.Tags.Items.TOOLS_TRIDENTS)) {
            return true;
        }
        // Items that add attack damage in the main hand
        return stack.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_).stream()
                .anyMatch(modifier -> modifier.m_22218_() > 0.0);
    }

    /** Gender of the attacker; non-player, non-cultivator entities count as male. */
    private static boolean male(LivingEntity attacker) {
        if (attacker instanceof CultivatorLike cultivator) {
            return cultivator.isGenderMale();
        }
        return !(attacker instanceof Player) || BeastPlayerAttackRules.isMale(attacker);
    }

    // === Unified Entrance ===

    /** Whether the attack is evaded (see {@link #VERDICTS}). */
    public static boolean evades(@Nullable LivingAttackEvent event) {
        return evasion(event) != Evasion.NONE;
    }

    /** Decides once per event and plays the evasion feedback the first time. */
    public static Evasion evasion(@Nullable LivingAttackEvent event) {
        if (event == null) {
            return Evasion.NONE;
        }
        // Caching makes the dodge roll and the feedback happen once per event, however many
        // handlers ask. Weak keys let the entry go once the event is no longer referenced.
        Evasion cached = VERDICTS.get(event);
        if (cached != null) {
            return cached;
        }
        Evasion verdict = decide(event.getEntity(), event.getSource(), event.getAmount());
        VERDICTS.put(event, verdict);
        if (verdict != Evasion.NONE) {
            feedback(event.getEntity(), event.getSource(), verdict);
        }
        return verdict;
    }

    /** Evasion verdict for a hit on a loose spirit. */
    static Evasion decide(LivingEntity target, @Nullable DamageSource source, float amount) {
        // NaN, infinite or negative amounts never trigger an evasion.
        if (source == null || !(target.m_9236_() instanceof ServerLevel)
                || !target.m_6084_() || !Float.isFinite(amount) || amount < 0.0F) {
            return Evasion.NONE; // Invalid source, dead target, or NaN/negative damage
        }
        if (!holds(target)) {
            return Evasion.NONE;
        }
        // A target already immune gets no evasion, so no feedback plays for a hit that would do
        // nothing anyway.
        if (target.m_6673_(source)) {
            return Evasion.NONE; // Already invulnerable to this source
        }
        // Blunt immunity is decided before the dodge, so a blunt strike never uses a dodge roll.
        if (isBluntStrike(source)) {
            return Evasion.BLUNT_IMMUNE; // Blunt immunity first
        }
        // The dodge is rolled only for physical attacks, so other damage never draws from the
        // random.
        return isPhysicalAttack(source) && rollDodge(target) ? Evasion.DODGED : Evasion.NONE;
    }

    /** Dodge chance: 33%. */
    static boolean rollDodge(LivingEntity target) {
        // Keyed by UUID, so the override applies to the entity across lookups without holding the
        // entity itself.
        RandomSource override = DODGE_RANDOM_FOR_TEST.get(target.m_20148_());
        RandomSource dice = override != null ? override : target.m_217043_();
        // A uniform value in [0, 1) falls below 0.33 about one time in three.
        return dice.m_188500_() < 0.33;
    }

    /**
     * Sets a fixed dodge random for a game-test entity. {@code null} clears it.
     */
    public static void useDodgeRandomForGameTest(LivingEntity target, @Nullable RandomSource random) {
        if (target == null) {
            return;
        }
        if (random == null) {
            DODGE_RANDOM_FOR_TEST.remove(target.m_20148_());
        } else {
            DODGE_RANDOM_FOR_TEST.put(target.m_20148_(), random);
        }
    }

    /** Particles, sounds and messages for an evaded hit. */
    private static void feedback(LivingEntity target, DamageSource source, Evasion verdict) {
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Entity attacker = source.m_7639_();
        Entity direct = source.m_7640_();
        // The origin is the direct entity at half its height, otherwise the attacker's eye
        // position, otherwise the centre.
        Vec3 centre = target.m_20191_().m_82399_();
        // Impact point: from the centre toward the hit's origin, clamped to about the body's surface.
        Vec3 from = direct != null && direct != target
                ? direct.m_20182_().m_82520_(0.0, direct.m_20206_() * 0.5, 0.0)
                : (attacker != null ? attacker.m_146892_() : centre);
        Vec3 toward = from.m_82546_(centre);
        // A zero-length direction cannot be normalised, so the centre is used instead. The offset
        // is capped at 0.6 × width; a 0.6-wide body gives at most 0.36.
        Vec3 impact = toward.m_82556_() < 1.0e-6 ? centre
                : centre.m_82549_(toward.m_82541_().m_82490_(
                Math.min(toward.m_82553_(), target.m_20205_() * 0.6)));
        if (verdict == Evasion.BLUNT_IMMUNE) {
            // Blunt immunity: particles at the impact point and a low-pitched sound.
            level.m_8767_(ParticleTypes.f_123759_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                    8, 0.12, 0.12, 0.12, 0.01);
            level.m_8767_(ParticleTypes.f_123808_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                    6, 0.18, 0.18, 0.18, 0.05);
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    SoundEvents.f_12346_, SoundSource.PLAYERS, 0.85F, 0.5F);
        } else {
            // Dodge: particles around the body and two high-pitched sounds.
            level.m_8767_(ParticleTypes.f_123796_, centre.f_82479_, centre.f_82480_, centre.f_82481_,
                    12, target.m_20205_() * 0.4, target.m_20206_() * 0.3, target.m_20205_() * 0.4, 0.02);
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    SoundEvents.f_12315_, SoundSource.PLAYERS, 0.9F, 1.4F);
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    SoundEvents.f_11893_, SoundSource.PLAYERS, 0.35F, 1.85F);
        }
        // Action-bar messages to the attacking player and to the target.
        String key = "message.teldavo_cultivation.loose_spirit."
                + (verdict == Evasion.BLUNT_IMMUNE ? "blunt" : "dodge");
        // The attacker is traced back through projectiles and summons by CombatAttackerResolver.
        LivingEntity actor = CombatAttackerResolver.resolve(level, source);
        // A player who hits themselves gets only the self message.
        if (actor instanceof Player player && player != target) {
            player.m_5661_(Component.m_237110_(key + "_attacker", target.m_5446_()), true);
        }
        if (target instanceof Player self) {
            self.m_5661_(Component.m_237115_(key + "_self"), true);
        }
        notifyEvadedAttacker(target, source, actor);
    }

    /**
     * Lets the target react to an attacker whose hit it evaded, since the cancelled hit never reaches
     * its normal hurt handling.
     */
    private static void notifyEvadedAttacker(LivingEntity target, DamageSource source, @Nullable LivingEntity actor) {
        // Sources with this tag notify no one, matching loseHealth, which sets no last attacker
        // for them.
        if (actor == null || actor == target || source.m_269533_(DamageTypeTags.f_268718_)) {
            return; // No one to notify.
        }
        if (target instanceof WanderingCultivatorEntity npc) {
            SectCombatHandler.handleVerifiedNpcAttack(npc, actor, false);
        } else if (target instanceof BeastCombatant beast) {
            // Beasts receive the source's causing entity, not the resolved actor.
            beast.notifyShieldedHit(source.m_7639_());
        } else if (target instanceof Mob mob) {
            mob.m_6703_(actor); // Ordinary mobs target the attacker
        }
    }

    /** Marks the event's hit as absorbed, so {@link #afterAttack} still applies the extra loss. */
    public static void markAbsorbed(@Nullable LivingAttackEvent event) {
        if (event != null) {
            ABSORBED.put(event, Boolean.TRUE);
        }
    }

    /** Whether the event's hit was marked absorbed. */
    public static boolean wasAbsorbed(@Nullable LivingAttackEvent event) {
        return event != null && ABSORBED.containsKey(event);
    }

    /** A bane or lightning hit on a living loose spirit. */
    static boolean weakHit(@Nullable LivingEntity target, @Nullable DamageSource source) {
        return source != null
                && (isBane(source) || isLightning(source))
                && holds(target) && target.m_6084_();
    }

    /**
     * Applies the extra health loss of a bane or lightning hit once per event. Cancelled events are skipped
     * unless their hit was absorbed; if the loss kills the target, the event is cancelled.
     */
    public static void afterAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        boolean cancelled = event.isCanceled();
        // An ordinary cancelled hit deals no extra loss; only a hit marked absorbed still does.
        if (cancelled && !wasAbsorbed(event)) {
            return;
        }
        // STRUCK.put returns the previous value, so only the first call for an event gets past
        // here. It runs after the cheaper checks, so a non-weak hit never marks the event.
        if (!weakHit(target, source) || event.getAmount() <= 0.0F || STRUCK.put(event, Boolean.TRUE) != null) {
            return;
        }
        // A hit inside the damage cooldown that is no stronger than the last one adds no extra
        // loss, matching how the normal hurt path would ignore it.
        if (target.m_6673_(source) || swallowedByCooldown(target, source, event.getAmount())) {
            return;
        }
        // An absorbed hit passes its amount so the cooldown is refreshed; -1 marks a hit that was
        // not absorbed.
        boolean died = strike(target, source, event.getAmount(), cancelled ? event.getAmount() : -1.0F);
        // Only a lethal loss cancels the event; otherwise the event keeps its own cancelled state.
        if (died && !event.isCanceled()) {
            event.setCanceled(true);
        }
    }

    /** Applies the extra health loss for a hit that was fully absorbed outside an attack event. */
    public static boolean afterAbsorbedDirectHit(@Nullable LivingEntity target, @Nullable DamageSource source, float amount) {
        if (!weakHit(target, source) || amount <= 0.0F) {
            return false;
        }
        if (target.m_6673_(source) || swallowedByCooldown(target, source, amount)) {
            return false;
        }
        strike(target, source, amount, amount);
        return true;
    }

    /** Same as {@link #afterAbsorbedDirectHit}, for lightning bolts. */
    public static boolean afterAbsorbedBolt(@Nullable LivingEntity target, @Nullable DamageSource source, float amount) {
        // Bolts take the same path as other absorbed hits.
        return afterAbsorbedDirectHit(target, source, amount);
    }

    /**
     * Extra direct health loss of a weak hit: 5% of the realm-adjusted amount times {@link #incomingMultiplier}.
     * Uses the original amount recorded by {@link #withUnshieldedHit} when it matches this hit.
     */
    public static float directHealthLoss(LivingEntity target, DamageSource source, float rawAmount) {
        IncomingHit original = UNSHIELDED_HIT.get();
        // The recorded amount is used only when both target and source are the same objects as
        // this hit, so a nested or unrelated hit falls back to rawAmount.
        float amount = original != null && original.target() == target && original.source() == source
                ? original.amount() : rawAmount;
        if (!weakHit(target, source) || !Float.isFinite(amount) || amount <= 0.0F) {
            return 0.0F;
        }
        if (target.m_9236_() instanceof ServerLevel level) {
            amount = RealmOpposition.damage(target, source, CombatAttackerResolver.resolve(level, source), amount);
        }
        // Example: amount 10 from a bane lightning source gives 10 × 10 × 5 / 100 = 5; from a bane
        // source alone, 10 × 5 × 5 / 100 = 2.5.
        double loss = amount * incomingMultiplier(target, source) * 5.0 / 100.0;
        // Clamp to zero and the float range, so a huge multiplied amount never becomes infinity.
        return (float) Math.min(Float.MAX_VALUE, Math.max(0.0, loss));
    }

    /**
     * Applies the extra health loss, the lightning slow, and the damage cooldown. Returns whether the target died.
     * {@code absorbedAmount} is negative when the hit was not absorbed.
     */
    static boolean strike(LivingEntity target, DamageSource source, float rawAmount, float absorbedAmount) {
        // Friendly damage adds no loss, slow or cooldown, and never counts as lethal.
        if (target.m_9236_() instanceof ServerLevel level
                && FactionCombat.preventFriendlyDamage(CombatAttackerResolver.resolve(level, source), target)) {
            return false;
        }
        boolean lethal = loseHealth(target, source, directHealthLoss(target, source, rawAmount));
        // The slow is applied only if the target survived the loss.
        if (target.m_6084_() && holds(target) && isLightning(source)) {
            imposeLightningSlow(target);
        }
        // The loss bypasses the vanilla hurt path, so set the invulnerability frames and last-hurt amount here.
        if ((absorbedAmount >= 0.0F || lethal) && target.m_6084_() && !source.m_269533_(DamageTypeTags.f_273918_)) {
            target.f_19802_ = 20;
            // An absorbed hit records the absorbed amount; otherwise the raw amount is recorded.
            writeLastHurt(target, absorbedAmount >= 0.0F ? absorbedAmount : rawAmount);
        }
        return lethal;
    }

    /**
     * Removes health directly, with combat tracking and the totem check. Returns true if the health reached zero.
     */
    static boolean loseHealth(LivingEntity target, DamageSource source, float loss) {
        if (loss <= 0.0F) {
            return false;
        }
        if (!(target.m_9236_() instanceof ServerLevel sl)) {
            return false;
        }
        Entity srcEntity = source.m_7639_();
        if (srcEntity instanceof LivingEntity living && living != target
                && !source.m_269533_(DamageTypeTags.f_268718_)) {
            target.m_6703_(living);
        }
        if (srcEntity instanceof Player playerSrc && playerSrc != target) {
            target.m_6598_(playerSrc);
        }
        // The combat tracker and the level's damage event are both fed before health changes, so
        // death messages and listeners see this source.
        target.m_21231_().m_289194_(source, loss);
        sl.m_269196_(target, source);

        Vec3 center = target.m_20191_().m_82399_();
        sl.m_8767_(ParticleTypes.f_123798_,
                center.f_82479_, center.f_82480_, center.f_82481_, 6,
                target.m_20205_() * 0.3, target.m_20206_() * 0.25, target.m_20205_() * 0.3, 0.1);

        float health = target.m_21223_();
        if (health - loss > 0.0F) {
            target.m_21153_(health - loss);
            // The loss recorded is read back from the health actually set, not from loss.
            BloodthirstCurseHandler.recordDirectFactionLoss(target, source, health - target.m_21223_());
            return false;
        }
        // Health must be zero before the totem check, which may restore it.
        target.m_21153_(0.0F);
        BloodthirstCurseHandler.recordDirectFactionLoss(target, source, health - target.m_21223_());
        try {
            // The result is true even when a totem saves the target, because health did reach
            // zero.
            boolean totemHandled = (boolean) CHECK_TOTEM.invoke(target, source);
            if (!totemHandled) {
                target.m_6667_(source);
            }
            return true;
        } catch (IllegalAccessException | InvocationTargetException e) {
            // A reflection failure is rethrown unchecked instead of letting the target stay alive
            // at zero health.
            throw new IllegalStateException("Unable to apply vanilla death protection", e);
        }
    }

    /** Applies a short strong slow after a lightning hit. */
    public static boolean imposeLightningSlow(@Nullable LivingEntity target) {
        if (target == null || !target.m_6084_()) {
            return false;
        }
        // 20 ticks at amplifier 3, which is level IV.
        MobEffectInstance slow = new MobEffectInstance(MobEffects.f_19597_, ImmortalBody.LOOSE_LIGHTNING_SLOW_TICKS, ImmortalBody.LOOSE_LIGHTNING_SLOW_AMPLIFIER, false, true, true);
        // The target stays marked while the effect is added, so effect listeners can use
        // isImposing to recognise this slow. The finally removes the mark even if adding throws.
        IMPOSING.add(target);
        try {
            return target.m_7292_(slow);
        } finally {
            IMPOSING.remove(target);
        }
    }

    /** Whether the lightning slow is currently being applied to the target. */
    public static boolean isImposing(@Nullable LivingEntity target) {
        return target != null && IMPOSING.contains(target);
    }

    /** Whether the hit falls within the vanilla damage cooldown and is no stronger than the last one. */
    static boolean swallowedByCooldown(LivingEntity target, DamageSource source, float amount) {
        // strike sets the counter to 20, so this covers the first 10 ticks after a hit.
        return target.f_19802_ > 10
                && !source.m_269533_(DamageTypeTags.f_273918_)
                && amount <= readLastHurt(target);
    }

    /** Reads the last-hurt amount used by the damage cooldown. */
    private static float readLastHurt(LivingEntity target) {
        try {
            return LAST_HURT_FIELD.getFloat(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unable to read LivingEntity damage cooldown", e);
        }
    }

    private static void writeLastHurt(LivingEntity target, float value) {
        try {
            LAST_HURT_FIELD.setFloat(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unable to write LivingEntity damage cooldown", e);
        }
    }

    // === Effect immunity purification ===

    /** Removes poison and bleeding from a loose spirit. */
    public static void purgeImmuneEffects(@Nullable LivingEntity entity) {
        if (!holds(entity)) {
            return;
        }
        if (entity.m_21023_(MobEffects.f_19614_)) {
            entity.m_21195_(MobEffects.f_19614_);
        }
        // Bleeding: clear the entity's own bleeding domain first, then remove any remaining effect.
        if (!entity.m_21023_(ModEffects.BLEEDING.get())) {
            return;
        }
        // Clearing the entity's own bleeding domain may already remove the effect, hence the
        // second check below.
        UUID domain = BleedingHelper.ownedDomainId(entity);
        if (domain != null) {
            BleedingHelper.clearDomain(entity, domain);
        }
        if (entity.m_21023_(ModEffects.BLEEDING.get())) {
            entity.m_21195_(ModEffects.BLEEDING.get());
        }
    }
}
