package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BaisheForms;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.JiangshiDrainDamage;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.RaceForm;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.BloodlineGiftRules;
import com.teldavo.cultivation.entity.JiaorenAquaticRules;
import com.teldavo.cultivation.entity.LongguiAquaticRules;
import com.teldavo.cultivation.entity.XuanyuanLongguiEntity;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.GameTimeSentinel;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Applies bloodline trait mechanics through Forge events. Per-entity state lives in static
 * UUID-keyed maps, dropped on death, by the periodic sweep, or when the server stops.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BloodlineTraitHandler {

    // Bloodline mechanic ids.
    public static final String MECHANIC_XUAN_ARMOR_REFLECT = "xuan_armor_reflect";
    public static final String MECHANIC_THUNDER_MARK = "thunder_mark";
    public static final String MECHANIC_FROST_PACK = "frost_pack";
    public static final String MECHANIC_MOSS_REGEN = "moss_regen";
    public static final String MECHANIC_EMBER_WINGS = "ember_wings";
    /** Hunker guard: occasionally halves incoming damage (see {@link #KEY_HUNKER_GUARD}). */
    public static final String MECHANIC_ABYSS_TIDE = "abyss_tide";
    /** CangLan jiaoren mechanic: shortens imprisonment. */
    public static final String MECHANIC_CANGLAN_TIDE = "canglan_tide";
    /** Tayun: softened fall damage and a higher jump. */
    public static final String MECHANIC_TAYUN_STRIDE = "tayun_stride";
    /**
     * Sent to a player victim when the guard triggers.
     */
    public static final String KEY_HUNKER_GUARD =
            "message.teldavo_cultivation.bloodline.abyss_tide.hunker";
    /** Fire-damage reduction fraction for a half-blood Ember Wings, scaled by share. */
    public static final double EMBER_FIRE_REDUCTION = 1.0;

    // ---- Bloodline gift ids ----
    public static final String GIFT_XUAN_ARMOR = "xuan_armor";
    public static final String GIFT_THUNDER_JADE = "thunder_jade";
    public static final String GIFT_FROST_FANG = "frost_fang";
    public static final String GIFT_MOSS_JADE = "moss_jade";
    public static final String GIFT_EMBER_PLUME = "ember_plume";
    public static final String GIFT_MOUNTAIN_BACK = "mountain_back";
    public static final String GIFT_CANGLAN_SCALE = "canglan_scale";
    public static final String GIFT_QINGXIAO_SWIFT = "qingxiao_swift";

    /** Where a bloodline gift's mechanics are implemented. */
    public enum GiftOwner {
        /** Mechanics implemented in this handler. */
        TRAIT_HANDLER,
        /** Mechanics implemented outside this handler. */
        EXTERNAL
    }

    /** Declared owner of a gift id, or {@code null} for an unknown id. */
    @Nullable
    public static GiftOwner giftOwner(@Nullable String giftId) {
        // A null id is treated like an unknown one.
        if (giftId == null) {
            return null;
        }
        return switch (giftId) {
            case GIFT_XUAN_ARMOR, GIFT_FROST_FANG, GIFT_MOSS_JADE,
                    GIFT_EMBER_PLUME, GIFT_MOUNTAIN_BACK, GIFT_CANGLAN_SCALE,
                    GIFT_QINGXIAO_SWIFT -> GiftOwner.TRAIT_HANDLER;
            case GIFT_THUNDER_JADE, "fox_tail_guard", "cat_nine_lives", "weasel_petition",
                    "abyss_hunger", "taotie_devour", "taotie_sovereign", "jiangshi", "mowu",
                    "baishe_tide", "qinglong_dragon_origin" -> GiftOwner.EXTERNAL;
            // An unknown id yields null; callers must handle that.
            default -> null;
        };
    }

    /** XuanArmor: procs at most every 10s while taking damage. */
    public static final int XUAN_ARMOR_INTERVAL_TICKS = 200;
    /** XuanArmor: share of the proccing hit that is absorbed. */
    public static final float XUAN_ARMOR_REDUCTION = 0.20F;
    /** XuanArmor: share of the incoming hit reflected to the attacker. */
    public static final float XUAN_ARMOR_REFLECT_FRACTION = 0.10F;

    /** ThunderKing: 3 hits → lightning; half blood → 5 hits. */
    public static final int THUNDER_MARK_STACKS = 3;
    /**
     * A half blood needs 5 direct hits per bolt instead of 3.
     */
    public static final int THUNDER_MARK_STACKS_HALF = 5;
    /**
     * 60 ticks is 3 s between bolts.
     */
    public static final int THUNDER_MARK_COOLDOWN_TICKS = 60;
    /**
     * The bolt deals attack damage × 0.5 to each target. For example, attack damage 8 gives 4 per
     * target.
     */
    public static final double THUNDER_MARK_DAMAGE_FRACTION = 0.5;
    /**
     * This is the half-width of the cube around the victim, so the cube is 4 blocks on a side.
     */
    public static final double THUNDER_MARK_RADIUS = 2.0;

    /** FrostBeast: hits apply 2s Slowness; +5% damage per allied pack beast within 8m (cap 3; half blood cap 1). */
    public static final int FROST_MARK_SLOW_TICKS = 40;
    /**
     * 8 blocks around the attacker's box.
     */
    public static final double FROST_PACK_RADIUS = 8.0;
    public static final double FROST_PACK_PER_ALLY = 0.05;
    /**
     * A full blood gains at most +15% (3 allies); a half blood at most +5%.
     */
    public static final int FROST_PACK_ALLY_CAP = 3;
    public static final int FROST_PACK_ALLY_CAP_HALF = 1;

    /** Taibei: every 5s near plants — regen + 20% faster qi recovery, scaled by share. */
    public static final int MOSS_INTERVAL_TICKS = 200 / 2;
    /**
     * Radius 3 scans up to 7 × 7 × 7 = 343 positions and stops at the first plant.
     */
    public static final int MOSS_PLANT_RADIUS = 3;
    /** Taibei: share of max health healed per plant check. */
    public static final double MOSS_HEAL_FRACTION = 0.01;
    /** Taibei: qi recovery bonus while moss-active. */
    public static final double MOSS_QI_RECOVERY_BONUS = 0.20;

    /** XuanArmor: last proc game-time per victim. */
    private static final Map<UUID, Long> LAST_XUAN_ARMOR = new HashMap<>();
    /** ThunderKing: per-attacker hit counter. */
    private static final Map<UUID, Integer> THUNDER_MARKS = new HashMap<>();
    private static final Map<UUID, Long> LAST_THUNDER_BOLT = new HashMap<>();
    /** Cached moss-active flag refreshed on the 5s plant check. */
    private static final Map<UUID, Boolean> MOSS_ACTIVE = new HashMap<>();
    /** Mystic-shell guard start game-time. */
    private static final Map<UUID, Long> SHELL_GUARD_SINCE = new HashMap<>();
    /** Hunker guard start game-time (160-tick cooldown; active first 20 ticks). */
    private static final Map<UUID, Long> HUNKER_SINCE = new HashMap<>();
    /**
     * Entities that may hold pending bloodline state ({@link #forget} targets). Only entities this
     * handler touched are tracked, so the periodic maintenance stays bounded.
     */
    private static final Map<UUID, WeakReference<LivingEntity>> TRACKED = new HashMap<>();

    /** Periodic vanished-entity sweep cadence (server ticks). */
    private static final int SWEEP_INTERVAL_TICKS = 100;
    /** Hard cap on tracked entries; beyond it we sweep and, if still full, stop adding. */
    private static final int TRACKED_CAP = 4096;

    /** Re-entrancy guard: set while this handler inflicts its own damage so it does not re-fire these handlers. */
    private static boolean inflicting;

    /**
     * Holds only static members and is never instantiated.
     */
    private BloodlineTraitHandler() {
    }

    /** Track an entity that may hold pending bloodline state. */
    private static void remember(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        UUID id = entity.m_20148_();
        // An id that is already tracked just refreshes its reference and never counts against the
        // cap.
        if (TRACKED.containsKey(id)) {
            TRACKED.put(id, new WeakReference<>(entity));
            return;
        }
        // At the cap a sweep runs first. If the map is still full the entity goes untracked, but
        // callers still write their tables; those entries are then cleared only by forget or
        // clearAll.
        if (TRACKED.size() >= TRACKED_CAP) {
            sweep();
            if (TRACKED.size() >= TRACKED_CAP) {
                return;
            }
        }
        TRACKED.put(id, new WeakReference<>(entity));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) {
            return;
        }
        // Sweeps only when the tick counter is a multiple of 100.
        if (event.getServer().m_129921_() % SWEEP_INTERVAL_TICKS != 0) {
            return;
        }
        sweep();
    }

    /** Drop pending-state entries for entities that were collected, died or left the world. */
    private static void sweep() {
        // An explicit iterator lets entries be removed while walking the map.
        Iterator<Map.Entry<UUID, WeakReference<LivingEntity>>> iterator = TRACKED.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, WeakReference<LivingEntity>> entry = iterator.next();
            LivingEntity entity = entry.getValue().get();
            // An entry is dropped when its referent was collected, fails the m_6084_ check, or is
            // no longer added to a world.
            if (entity == null || !entity.m_6084_() || !entity.isAddedToWorld()) {
                // This clears only the tables. TRACKED is shrunk through iterator.remove below;
                // removing from it directly would break this iteration.
                forgetTablesOnly(entry.getKey());
                iterator.remove();
            }
        }
    }

    /** Removes the UUID from every per-UUID table, leaving tracking untouched. */
    private static void forgetTablesOnly(UUID id) {
        LAST_XUAN_ARMOR.remove(id);
        THUNDER_MARKS.remove(id);
        LAST_THUNDER_BOLT.remove(id);
        MOSS_ACTIVE.remove(id);
        SHELL_GUARD_SINCE.remove(id);
        HUNKER_SINCE.remove(id);
    }

    /** GameTest introspection: tracked-entity count + synchronous sweep. */
    public static int trackedCountForGameTest() {
        // The count may include stale entries until the next sweep.
        return TRACKED.size();
    }

    public static void sweepNowForGameTest() {
        sweep();
    }

    // ---- Effective bloodline trait of an entity ----

    /**
     * Effective bloodline trait of {@code entity}, or {@code null}. Only players and cultivator-likes
     * whose race has a bloodline and whose form keeps bloodline mechanics active carry a trait.
     */
    @Nullable
    public static Trait traitOf(@Nullable LivingEntity entity) {
        if (entity == null) {
            return null;
        }
        if (entity instanceof Player player) {
            // A player without the capability has no trait.
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data == null) {
                return null;
            }
            // Players use their effective form; cultivator-likes supply their form directly.
            return traitOf(data.getBloodline(), data.getRace(),
                    RaceForm.effectiveForm(data), data.bloodlineShare());
        }
        if (entity instanceof CultivatorLike cultivator) {
            Race race = cultivator.race();
            // A null race passes share 0, but the null check below already returns null.
            return traitOf(cultivator.bloodline(), race, cultivator.raceForm(),
                    race == null ? 0.0D : race.bloodlineShare());
        }
        // neutral mob / plain creature: no lineage.
        return null;
    }

    /**
     * @param share bloodline-strength scale; a non-positive share yields no trait
     */
    @Nullable
    private static Trait traitOf(@Nullable BeastLineage lineage, @Nullable Race race,
                                 @Nullable RaceForm form, double share) {
        // A missing lineage, race or form means no trait.
        if (lineage == null || race == null || form == null) {
            return null;
        }
        if (!race.hasBloodline()) {
            return null;
        }
        if (!form.bloodlineMechanicsActive()) {
            return null;
        }
        // Any share at or below zero means no trait.
        if (share <= 0.0D) {
            return null;
        }
        // A new Trait is built on every lookup and is not cached.
        return new Trait(lineage, share);
    }

    /** Active bloodline trait of {@code entity} when its lineage mechanic matches {@code mechanicId}. */
    @Nullable
    private static Trait traitWith(@Nullable LivingEntity entity, String mechanicId) {
        Trait trait = traitOf(entity);
        return trait != null && trait.lineage().mechanicId().equals(mechanicId) ? trait : null;
    }

    /** Effective bloodline trait carrying its strength share. */
    public record Trait(BeastLineage lineage, double share) {
        /** The gift's full strength scaled by this trait's share. */
        public double scaled(double full) {
            // For example, full 0.20 at share 0.5 gives 0.10.
            return full * share;
        }

        /** A half-race pool (share {@code < 1.0}). */
        public boolean halved() {
            // Share 1.0 or above counts as full blood.
            return share < 1.0D;
        }
    }

    // ---- Victim-side passives ----

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onVictimTraits(LivingDamageEvent event) {
        // A Jiangshi drain is exempt from every victim passive, and this is checked before
        // cancellation and re-entry.
        if (JiangshiDrainDamage.bypasses(event.getSource())) {
            return;
        }
        // Damage dealt by this handler itself (reflect, thunder bolt) is ignored.
        if (event.isCanceled() || inflicting) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        float amount = event.getAmount();
        // Non-finite and non-positive amounts are skipped, so the multipliers below only ever see
        // positive finite damage.
        if (!Float.isFinite(amount) || amount <= 0.0F) {
            return;
        }
        Trait trait = traitOf(victim);
        if (trait == null) {
            return;
        }
        switch (trait.lineage().mechanicId()) {
            case MECHANIC_XUAN_ARMOR_REFLECT -> applyXuanArmorReflect(server, victim, trait, event, amount);
            case MECHANIC_ABYSS_TIDE -> applyHunkerGuard(server, victim, trait, event);
            case MECHANIC_CANGLAN_TIDE -> applyCanglanScale(victim, trait, event);
            case MECHANIC_TAYUN_STRIDE -> applyTayunFallSoftening(victim, trait, event);
            default -> { }
        }
    }

    /** Half-blood Tayun: fall damage is scaled by the gift's fall-damage multiplier. */
    private static void applyTayunFallSoftening(LivingEntity victim, Trait trait, LivingDamageEvent event) {
        // Only half bloods and fall-tagged damage are scaled here. Full bloods are handled in
        // onTayunFall.
        if (!trait.halved()
                || !event.getSource().m_269533_(DamageTypeTags.f_268549_)) {
            return;
        }
        event.setAmount((float) (event.getAmount()
                * BloodlineGiftRules.tayunFallDamageMultiplier(trait.share())));
    }

    /** CangLan scale: 20% less damage while in water, scaled by share. */
    private static void applyCanglanScale(LivingEntity victim, Trait trait, LivingDamageEvent event) {
        // This is gated on the gift id, not on the dispatching mechanic. It needs the victim in
        // water. Share 1.0 gives 0.8× damage; share 0.5 gives 0.9×.
        if (!GIFT_CANGLAN_SCALE.equals(trait.lineage().giftId()) || !victim.m_20069_()) {
            return;
        }
        event.setAmount((float) (event.getAmount() * (1.0D - trait.scaled(0.20D))));
    }

    /**
     * canglan_tide: an imprisonment is shortened by up to 50%, scaled by share.
     *
     * @return the adjusted duration (never below {@code 1} for a positive base duration)
     */
    public static int imprisonDurationFor(int baseTicks, @Nullable Trait trait) {
        // A non-positive base is returned unchanged, as is any victim whose mechanic is not
        // canglan_tide.
        if (baseTicks <= 0 || trait == null || !MECHANIC_CANGLAN_TIDE.equals(trait.lineage().mechanicId())) {
            return baseTicks;
        }
        // Share 1.0 keeps half: 100 ticks becomes 50. Share 0.5 keeps 0.75: 100 becomes 75. The
        // max keeps a positive base at 1 tick or more.
        double kept = 1.0D - trait.scaled(0.50D);
        return Math.max(1, (int) Math.round(baseTicks * kept));
    }

    /** Convenience overload for sites holding the struck victim directly. */
    public static int imprisonDurationFor(int baseTicks, @Nullable LivingEntity victim) {
        return imprisonDurationFor(baseTicks, traitOf(victim));
    }

    private static void applyXuanArmorReflect(ServerLevel server, LivingEntity victim, Trait trait,
                                              LivingDamageEvent event, float amount) {
        long now = server.m_46467_();
        UUID id = victim.m_20148_();

        // Mystic-shell guard: while the shell guard is up, cut the hit by the shell multiplier.
        // This runs even while the reflect is on its cooldown.
        if ("xuan_armor".equals(trait.lineage().giftId()) && mysticShellGuardActive(server, id)) {
            event.setAmount((float) (event.getAmount()
                    * (1.0D - trait.scaled(1.0D - BloodlineGiftRules.shellDamageMultiplier()))));
        }

        // A missing entry reads as Long.MIN_VALUE, the never-fired value passed to
        // GameTimeSentinel.due.
        long last = LAST_XUAN_ARMOR.getOrDefault(id, Long.MIN_VALUE);
        if (!GameTimeSentinel.due(last, now, 200L)) {
            return;
        }
        // The entity is tracked before its table entry is written, so the sweep can drop the entry
        // later.
        remember(victim);
        LAST_XUAN_ARMOR.put(id, now);

        // Reduce this single hit (20%).
        event.setAmount((float) (event.getAmount() * (1.0D - trait.scaled(XUAN_ARMOR_REDUCTION))));

        Entity attacker = event.getSource().m_7639_();

        server.m_8767_(ParticleTypes.f_123797_, victim.m_20185_(), victim.m_20227_(0.6D),
                victim.m_20189_(), 12, 0.35D, 0.35D, 0.35D, 0.02D);
        server.m_5594_(null, victim.m_20183_(), SoundEvents.f_12346_, SoundSource.NEUTRAL,
                0.8F, 1.25F);
        // Reflect a share of the original hit back at a living attacker.
        if (attacker instanceof LivingEntity living && living != victim && living.m_6084_()) {
            // The reflect uses the hit as it arrived, before the shell and 20% cuts. For example,
            // 10 damage at share 1.0 reflects 1.0, and at share 0.5 reflects 0.5.
            float reflected = (float) (amount * trait.scaled(XUAN_ARMOR_REFLECT_FRACTION));
            if (reflected <= 0.0F) {
                return;
            }
            // Set while the reflected hit is dealt so that onVictimTraits and onAttackerTraits
            // ignore the damage this handler causes itself. The finally block clears it even if
            // the hurt call throws.
            inflicting = true;
            try {
                living.m_6469_(BleedingHelper.trueDamageSource(living, victim), reflected);
            } finally {
                inflicting = false;
            }
        }
    }

    /** abyss_tide: occasional hunker guard that halves incoming damage for a short window. */
    private static void applyHunkerGuard(ServerLevel server, LivingEntity victim,
                                         Trait trait, LivingDamageEvent event) {
        long now = server.m_46467_();
        UUID id = victim.m_20148_();
        // While the window is open, every hit is halved with no roll.
        if (hunkerGuardActive(server, id)) {
            event.setAmount(event.getAmount() * 0.5F);
            return;
        }
        // The 160-tick cooldown counts from the start of the last guard, and the 20-tick window
        // lies inside it.
        long last = HUNKER_SINCE.getOrDefault(id, Long.MIN_VALUE);
        if (!GameTimeSentinel.due(last, now, 8 * 20L)) {
            return;
        }
        // Roll the guard with a 0.25 base chance scaled by share.
        if (!BloodlineGiftRules.rollHunkerGuard(victim.m_217043_(), trait.scaled(0.25D))) {
            return;
        }
        remember(victim);
        // The triggering hit itself is halved too.
        HUNKER_SINCE.put(id, now);
        event.setAmount(event.getAmount() * 0.5F);
        if (victim instanceof Player player) {
            player.m_5661_(Component.m_237115_(KEY_HUNKER_GUARD), true);
        }
        if (victim instanceof XuanyuanLongguiEntity longgui) {
            longgui.playShellGuard();
        }
        server.m_8767_(ParticleTypes.f_123769_, victim.m_20185_(), victim.m_20227_(0.6D),
                victim.m_20189_(), 18, 0.4D, 0.4D, 0.4D, 0.05D);
        server.m_8767_(ParticleTypes.f_123772_, victim.m_20185_(), victim.m_20227_(0.8D),
                victim.m_20189_(), 10, 0.3D, 0.3D, 0.3D, 0.02D);
        server.m_5594_(null, victim.m_20183_(), SoundEvents.f_12487_,
                SoundSource.NEUTRAL, 0.9F, 0.6F);
    }

    private static boolean hunkerGuardActive(ServerLevel server, UUID id) {
        Long since = HUNKER_SINCE.get(id);
        // The window is 20 ticks (1 s) from its start.
        return since != null && GameTimeSentinel.withinInterval(since, server.m_46467_(), 20L);
    }

    /** GameTest introspection: whether a hunker guard window is currently live for a victim. */
    public static boolean hunkerGuardActiveForGameTest(ServerLevel server, UUID id) {
        return hunkerGuardActive(server, id);
    }

    /** GameTest introspection: raw guard-start game-time. */
    public static long hunkerGuardSinceForGameTest(UUID id) {
        Long since = HUNKER_SINCE.get(id);
        // Returns Long.MIN_VALUE when no guard has been recorded.
        return since == null ? Long.MIN_VALUE : since;
    }

    // ---- Attacker-side passives: ThunderKing mark + FrostBeast pack + Ember ignite ----

    @SubscribeEvent
    public static void onAttackerTraits(LivingHurtEvent event) {
        if (event.isCanceled() || inflicting) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        float amount = event.getAmount();
        if (!Float.isFinite(amount) || amount <= 0.0F) {
            return;
        }
        DamageSource source = event.getSource();
        // Needs a living causing entity that is not the victim; self-damage is skipped.
        if (!(source.m_7639_() instanceof LivingEntity attacker) || attacker == victim) {
            return;
        }
        Trait trait = traitOf(attacker);
        if (trait == null) {
            return;
        }
        switch (trait.lineage().mechanicId()) {
            case MECHANIC_THUNDER_MARK -> applyThunderMark(server, attacker, victim, trait, source);
            case MECHANIC_FROST_PACK -> applyFrostPack(server, attacker, victim, trait, event);
            case MECHANIC_EMBER_WINGS -> applyEmberIgnite(server, attacker, victim, trait, source);
            default -> { }
        }
    }

    /** Ember wings: direct hits set the victim on fire, duration scaled by share. */
    private static void applyEmberIgnite(ServerLevel server, LivingEntity attacker,
                                         LivingEntity victim, Trait trait, DamageSource source) {
        // Only direct hits count: the source's m_7640_ must be the attacker itself.
        if (source.m_7640_() != attacker) {
            return;
        }
        // The burn lasts 60 ticks × share, with a minimum of 1. For example, share 0.5 gives 30
        // ticks.
        int ticks = (int) Math.max(1L, Math.round(trait.scaled(60.0D)));
        // Victims for which m_5825_ is true are not ignited.
        if (victim.m_5825_()) {
            return;
        }
        // Uses the larger of the current value and the new one, so an existing longer burn is
        // never shortened.
        victim.m_7311_(Math.max(victim.m_20094_(), ticks));
        server.m_8767_(ParticleTypes.f_123744_, victim.m_20185_(), victim.m_20227_(0.6D),
                victim.m_20189_(), 6, 0.3D, 0.35D, 0.3D, 0.02D);
    }

    private static void applyThunderMark(ServerLevel server, LivingEntity attacker,
                                         LivingEntity victim, Trait trait, DamageSource source) {
        if (source.m_7640_() != attacker) {
            return;
        }
        UUID id = attacker.m_20148_();
        remember(attacker);
        int needed = trait.halved() ? THUNDER_MARK_STACKS_HALF : THUNDER_MARK_STACKS;
        int stacks = THUNDER_MARKS.getOrDefault(id, 0) + 1;
        server.m_8767_(ParticleTypes.f_175830_, victim.m_20185_(), victim.m_20227_(0.7D),
                victim.m_20189_(), 4 * stacks, 0.3D, 0.3D, 0.3D, 0.01D);
        if (stacks < needed) {
            THUNDER_MARKS.put(id, stacks);
            return;
        }
        long now = server.m_46467_();
        long last = LAST_THUNDER_BOLT.getOrDefault(id, Long.MIN_VALUE);
        if (!GameTimeSentinel.due(last, now, 60L)) {
            // The counter is held at the threshold while the bolt is cooling down. Each later
            // direct hit retries, and the counter never grows past the threshold.
            THUNDER_MARKS.put(id, needed); // hold ready until the cooldown passes
            return;
        }
        // Stacks are reset and the cooldown is stamped before the attack-damage check. A zero
        // attack damage therefore spends the charge without producing a bolt.
        THUNDER_MARKS.put(id, 0);
        LAST_THUNDER_BOLT.put(id, now);

        // Lightning burst around the victim: half the attacker's attack damage to everything nearby.
        double bolt = attackDamageOf(attacker) * THUNDER_MARK_DAMAGE_FRACTION;
        if (bolt <= 0.0D) {
            return;
        }
        DamageSource lightning = SpellDamageSourceHelper.lightningDirectSpell(attacker);
        AABB box = new AABB(victim.m_20185_() - THUNDER_MARK_RADIUS, victim.m_20186_() - THUNDER_MARK_RADIUS,
                victim.m_20189_() - THUNDER_MARK_RADIUS, victim.m_20185_() + THUNDER_MARK_RADIUS,
                victim.m_20186_() + THUNDER_MARK_RADIUS, victim.m_20189_() + THUNDER_MARK_RADIUS);
        // The whole burst runs under inflicting, so the bolt hits do not stack marks or trigger
        // victim passives.
        inflicting = true;
        try {
            // Every living entity in the box is struck except the attacker, including the original
            // victim and any of the attacker's allies.
            for (LivingEntity target : server.m_6443_(LivingEntity.class, box,
                    candidate -> candidate.m_6084_() && candidate != attacker)) {
                target.m_6469_(lightning, (float) bolt);
            }
        } finally {
            inflicting = false;
        }
        server.m_8767_(ParticleTypes.f_175830_, victim.m_20185_(), victim.m_20227_(1.0D),
                victim.m_20189_(), 40, 0.6D, 0.8D, 0.6D, 0.08D);
        server.m_5594_(null, victim.m_20183_(), SoundEvents.f_12089_,
                SoundSource.NEUTRAL, 0.7F, 1.6F);
    }

    private static void applyFrostPack(ServerLevel server, LivingEntity attacker,
                                       LivingEntity victim, Trait trait, LivingHurtEvent event) {
        // Every hit slows the target; duration scaled by share.
        int slowTicks = (int) Math.max(1L, Math.round(trait.scaled((double) FROST_MARK_SLOW_TICKS)));
        // Amplifier 0. The duration is 40 ticks × share with a minimum of 1; for example, share
        // 0.5 gives 20 ticks.
        victim.m_147207_(new MobEffectInstance(MobEffects.f_19597_, slowTicks, 0,
                false, true, true), attacker);

        // Allied pack beasts within 8m deepen the hit; full → cap 3, half → cap 1.
        int cap = trait.halved() ? FROST_PACK_ALLY_CAP_HALF : FROST_PACK_ALLY_CAP;
        int allies = countPackAllies(server, attacker, trait.lineage(), cap);
        if (allies <= 0) {
            return;
        }
        // Each ally adds 5%. For example, 2 allies give ×1.10.
        event.setAmount((float) (event.getAmount() * (1.0D + FROST_PACK_PER_ALLY * allies)));
        server.m_8767_(ParticleTypes.f_175821_, victim.m_20185_(), victim.m_20227_(0.5D),
                victim.m_20189_(), 4 + 4 * allies, 0.3D, 0.3D, 0.3D, 0.01D);
    }

    private static int countPackAllies(ServerLevel server, LivingEntity attacker,
                                       BeastLineage lineage, int cap) {
        // A non-positive cap returns 0 without searching.
        if (cap <= 0) {
            return 0;
        }
        int allies = 0;
        AABB box = attacker.m_20191_().m_82400_(FROST_PACK_RADIUS);
        List<LivingEntity> nearby = server.m_6443_(LivingEntity.class, box,
                other -> other != attacker && other.m_6084_());
        for (LivingEntity candidate : nearby) {
            Trait ally = traitOf(candidate);
            // Allies are players or cultivator-likes whose trait has the very same lineage object,
            // at any share. Counting stops at the cap.
            if (ally != null && ally.lineage() == lineage && ++allies >= cap) {
                break;
            }
        }
        return Math.min(cap, allies);
    }

    private static double attackDamageOf(LivingEntity attacker) {
        AttributeInstance instance = attacker.m_21051_(Attributes.f_22281_);
        // A missing attribute counts as 0, and negative values are clamped to 0.
        return instance == null ? 0.0D : Math.max(0.0D, instance.m_22135_());
    }

    // ---- Taibei (MossBeast): regen + qi recovery near plants ----

    @SubscribeEvent
    public static void onMossRegenTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Runs only when f_19797_ is a multiple of 100 (5 s). Because this is a per-entity value,
        // different entities check on different ticks.
        if (entity.f_19797_ % MOSS_INTERVAL_TICKS != 0) {
            return;
        }
        if (!(entity.m_9236_() instanceof ServerLevel server) || !entity.m_6084_()) {
            return;
        }
        Trait trait = traitWith(entity, MECHANIC_MOSS_REGEN);
        if (trait == null) {
            // When the trait is lost, the cached flag is cleared so qi recovery falls back to 1.0.
            MOSS_ACTIVE.remove(entity.m_20148_());
            return;
        }
        boolean nearPlants = plantsNearby(server, entity.m_20183_());
        // The flag is stored even when false, so qiRecoveryMultiplier drops the bonus as soon as
        // the carrier leaves the plants.
        remember(entity);
        MOSS_ACTIVE.put(entity.m_20148_(), nearPlants);
        if (!nearPlants) {
            return;
        }
        // Plant-aura regen, scaled by share.
        float heal = (float) (entity.m_21233_() * trait.scaled(MOSS_HEAL_FRACTION));
        // Heals only below max health. At share 1.0 the heal is 1% of max health; for example, max
        // health 20 heals 0.2 every 5 s.
        if (heal > 0.0F && entity.m_21223_() < entity.m_21233_()) {
            entity.m_5634_(heal);
            server.m_8767_(ParticleTypes.f_123748_, entity.m_20185_(), entity.m_20227_(0.6D),
                    entity.m_20189_(), 5, 0.35D, 0.4D, 0.35D, 0.01D);
        }
    }

    /** Qi recovery multiplier for a moss-active Taibei carrier, scaled by share; 1.0 otherwise. */
    public static double qiRecoveryMultiplier(@Nullable LivingEntity entity) {
        // Reads the flag cached by the last plant check, not a fresh scan. It can lag the real
        // surroundings by up to 100 ticks.
        if (entity == null || !Boolean.TRUE.equals(MOSS_ACTIVE.get(entity.m_20148_()))) {
            return 1.0D;
        }
        // The trait is re-checked, so a bloodline lost since the last plant check yields 1.0.
        Trait trait = traitWith(entity, MECHANIC_MOSS_REGEN);
        return trait == null ? 1.0D : 1.0D + trait.scaled(MOSS_QI_RECOVERY_BONUS);
    }

    /**
     * Adds a Qingqiu fox's flat bonus (saturating) to a qi recovery amount, then applies the Taibei
     * multiplier; the result never drops below the pre-multiplier value. Negative input is returned as is.
     */
    public static long applyQiRecoveryBonus(@Nullable LivingEntity entity, long recovery) {
        // A negative amount skips both the fox bonus and the Taibei multiplier.
        if (recovery < 0L) {
            return recovery;
        }
        if (entity != null && QingqiuFoxRules.isFox(entity)) {
            int extra = QingqiuFoxRules.defense(entity);
            // This addition saturates at Long.MAX_VALUE instead of overflowing.
            recovery = recovery > Long.MAX_VALUE - extra ? Long.MAX_VALUE : recovery + extra;
        }
        double multiplier = qiRecoveryMultiplier(entity);
        // An exact 1.0 returns the input unchanged, skipping the double round-trip that loses
        // precision on large longs. Otherwise, for example, 10 × 1.2 gives 12. The max keeps the
        // result from ever falling below the input.
        return multiplier == 1.0D ? recovery : Math.max(recovery, Math.round(recovery * multiplier));
    }

    private static boolean plantsNearby(ServerLevel server, BlockPos center) {
        // One mutable cursor is reused for every scanned position.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -MOSS_PLANT_RADIUS; dx <= MOSS_PLANT_RADIUS; dx++) {
            for (int dz = -MOSS_PLANT_RADIUS; dz <= MOSS_PLANT_RADIUS; dz++) {
                for (int dy = -MOSS_PLANT_RADIUS; dy <= MOSS_PLANT_RADIUS; dy++) {
                    cursor.m_122178_(center.m_123341_() + dx, center.m_123342_() + dy, center.m_123343_() + dz);
                    // Positions outside resident chunks are skipped. The scan returns true on the
                    // first plant found.
                    if (ChunkResidency.isResident(server, cursor) && isPlant(server.m_8055_(cursor))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Which blocks count as plants for the Taibei plant check. */
    public static boolean isPlant(BlockState state) {
        // Plants are any BushBlock subclass, blocks in that tag, and four specific blocks.
        return state.m_60734_() instanceof BushBlock
                || state.m_204336_(BlockTags.f_13035_)
                || state.m_60713_(Blocks.f_152544_) || state.m_60713_(Blocks.f_152543_)
                || state.m_60713_(Blocks.f_50191_) || state.m_60713_(Blocks.f_152475_);
    }

    // ---- Bloodline gifts: persistent per-tick effects ----

    /** Gift tick handler; runs on every living-entity tick. */
    @SubscribeEvent
    public static void onBloodlineGiftTick(LivingEvent.LivingTickEvent event) {
        tickGifts(event.getEntity());
    }

    /** GameTest introspection: invoke the gift tick directly without firing the event bus. */
    public static void tickGiftsForGameTest(@Nullable LivingEntity entity) {
        tickGifts(entity);
    }

    private static void tickGifts(@Nullable LivingEntity entity) {
        // Baishe forms grant the swim bonus and air refill even without a bloodline trait.
        if (entity != null && !entity.m_9236_().f_46443_ && entity.m_6084_()
                && BaisheForms.applies(entity)) {
            // A trait is optional here: half and snake forms still get the swim bonus.
            Trait baisheTrait = traitOf(entity);
            boolean formSwim = baisheTrait != null
                    || BaisheForms.half(entity) || BaisheForms.snake(entity);
            // Clears every gift modifier except baishe_tide's.
            BloodlineGiftRules.clearOtherGiftModifiers(entity, "baishe_tide");
            // With no trait, the swim bonus uses share 1.0.
            BloodlineGiftRules.syncBaisheTideSwim(entity,
                    baisheTrait == null ? 1.0D : baisheTrait.share(), formSwim);
            if (formSwim && entity.m_20069_()
                    && entity.m_20146_() < entity.m_6062_()) {
                entity.m_20301_(entity.m_6062_());
            }
            // Baishe-form entities never reach the general gift dispatch below, whatever their
            // trait's gift id.
            return;
        }
        // Only players and cultivator-likes pass; BeastCombatant ones are excluded next.
        if (!(entity instanceof Player) && !(entity instanceof CultivatorLike)) {
            return;
        }
        if (entity instanceof BeastCombatant) {
            return;
        }
        if (!(entity.m_9236_() instanceof ServerLevel server) || !entity.m_6084_()) {
            return;
        }
        Trait trait = traitOf(entity);
        if (trait == null) {
            // With no trait, all gift attribute modifiers are removed so no bonus outlives the
            // bloodline.
            BloodlineGiftRules.clearGiftModifiers(entity);
            return;
        }
        // Other gifts' modifiers are cleared before the residency check, so a changed gift drops
        // stale bonuses even in a non-resident chunk.
        BloodlineGiftRules.clearOtherGiftModifiers(entity, trait.lineage().giftId());
        // At a position outside a resident chunk, the per-gift tick effects are skipped.
        if (!ChunkResidency.isResident(server, entity.m_20183_())) {
            return;
        }
        switch (trait.lineage().giftId()) {
            case GIFT_FROST_FANG -> tickFrostFang(server, entity, trait);
            case GIFT_MOSS_JADE -> tickMossJade(server, entity, trait);
            case GIFT_EMBER_PLUME -> tickEmberPlume(entity, trait);
            case GIFT_MOUNTAIN_BACK -> tickMountainBack(entity, trait);
            case GIFT_CANGLAN_SCALE -> tickCanglanTide(entity, trait);
            case GIFT_QINGXIAO_SWIFT -> tickQingxiaoSwift(entity, trait);
            // Gifts with no tick effect here, such as xuan_armor, have all gift modifiers cleared.
            default -> BloodlineGiftRules.clearGiftModifiers(entity);
        }
    }

    /** Frost bloodline: freeze is cleared (full) or decays (half); speed bonus on frost terrain. */
    private static void tickFrostFang(ServerLevel server, LivingEntity entity, Trait trait) {
        int frozen = entity.m_146888_();
        // Full bloods clear freeze every tick. Half bloods lower it by 1 every other tick, so a
        // heavy freeze still builds.
        if (frozen > 0) {
            if (!trait.halved()) {
                // Full blood: clear freeze accumulation every tick.
                entity.m_146917_(0);
            } else if (entity.f_19797_ % 2 == 0) {
                // Half blood: drop freeze by 1 every other tick.
                entity.m_146917_(Math.max(0, frozen - 1));
            }
        }
        // Bonus is 0.15 × share, only while on frost terrain.
        BloodlineGiftRules.syncTerrainSpeed(entity, BloodlineGiftRules.FROST_SPEED_UUID,
                "teldavo_shuangya_frost_speed", trait.scaled(0.15),
                BloodlineGiftRules.standsOnTerrain(server, entity, BloodlineGiftRules::isFrostTerrain));
    }

    /** Moss bloodline: speed bonus on moss terrain, scaled by share. */
    private static void tickMossJade(ServerLevel server, LivingEntity entity, Trait trait) {
        // Bonus is 0.12 × share, only while on moss terrain.
        BloodlineGiftRules.syncTerrainSpeed(entity, BloodlineGiftRules.MOSS_SPEED_UUID,
                "teldavo_taibei_moss_speed", trait.scaled(0.12),
                BloodlineGiftRules.standsOnTerrain(server, entity, BloodlineGiftRules::isMossTerrain));
    }

    /** Ember bloodline: a full blood never keeps burning. */
    private static void tickEmberPlume(LivingEntity entity, Trait trait) {
        // Only full bloods are extinguished here. Half bloods rely on the fire-damage reduction.
        if (!trait.halved() && entity.m_20094_() > 0) {
            entity.m_7311_(0);
        }
    }

    /** Back bloodline: knockback bonus, aquatic swim speed and air refill in water. */
    private static void tickMountainBack(LivingEntity entity, Trait trait) {
        // Knockback bonus is 0.5 × share.
        BloodlineGiftRules.syncMountainBack(entity, trait.scaled(0.5), true);
        BloodlineGiftRules.syncAbyssTideSwim(entity,
                LongguiAquaticRules.playerSwimSpeedModifierAmount(trait.halved()), true);
        // Air is topped up on every tick spent in water.
        if (entity.m_20069_() && entity.m_20146_() < entity.m_6062_()) {
            entity.m_20301_(entity.m_6062_());
        }
    }

    /** CangLan bloodline: aquatic swim speed and air refill in water. */
    private static void tickCanglanTide(LivingEntity entity, Trait trait) {
        BloodlineGiftRules.syncCanglanTideSwim(entity,
                JiaorenAquaticRules.playerSwimSpeedModifierAmount(trait.halved()), true);
        if (entity.m_20069_() && entity.m_20146_() < entity.m_6062_()) {
            entity.m_20301_(entity.m_6062_());
        }
    }

    /** Qingxiao bloodline: swiftness bonus on land, scaled by share. */
    private static void tickQingxiaoSwift(LivingEntity entity, Trait trait) {
        // Bonus is 0.25 × share, active only on land.
        BloodlineGiftRules.syncQingxiaoSwift(entity,
                trait.scaled(0.25), BloodlineGiftRules.onLand(entity));
    }

    // ---- Tayun: high jump + softened falls ----

    /**
     * cat_nine_lives cancels every fall. A full-blood Tayun cancels the fall when its fall-damage
     * multiplier is zero; a half blood is handled by the damage scaling in {@link #onVictimTraits}.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTayunFall(LivingFallEvent event) {
        if (event.isCanceled()) {
            return;
        }
        // cat_nine_lives cancels every fall at any share, and is checked before Tayun.
        if (traitWith(event.getEntity(), "cat_nine_lives") != null) {
            event.setDistance(0.0F);
            event.setDamageMultiplier(0.0F);
            event.setCanceled(true);
            return;
        }
        Trait trait = traitWith(event.getEntity(), MECHANIC_TAYUN_STRIDE);
        if (trait == null) {
            return;
        }
        // Half bloods keep the fall, which is scaled later in onVictimTraits.
        if (trait.halved()) {
            return;
        }
        // A full blood is cancelled only when its multiplier is zero or below.
        if (BloodlineGiftRules.tayunFallDamageMultiplier(trait.share()) > 0.0D) {
            return;
        }
        event.setDistance(0.0F);
        event.setDamageMultiplier(0.0F);
        event.setCanceled(true);
    }

    /** Tayun: extra upward velocity on jump. */
    @SubscribeEvent
    public static void onTayunJump(LivingEvent.LivingJumpEvent event) {
        // The action-lock check is made only when f_46443_ is false.
        LivingEntity entity = event.getEntity();
        // Action-locked players get no jump boost.
        if (!entity.m_9236_().f_46443_
                && entity instanceof Player player && SoulHookHandler.isActionLocked(player)) {
            return;
        }
        Trait trait = traitWith(entity, MECHANIC_TAYUN_STRIDE);
        if (trait == null) {
            return;
        }
        Vec3 v = entity.m_20184_();
        // Adds the share-based bonus to vertical velocity only.
        entity.m_20334_(v.f_82479_, v.f_82480_ + BloodlineGiftRules.tayunJumpVelocityBonus(trait.share()), v.f_82481_);
        entity.f_19812_ = true;
    }

    /**
     * Ember-Wings bloodline: a full blood cancels fire damage and extinguishes itself; a half blood
     * reduces fire damage by {@link #EMBER_FIRE_REDUCTION} scaled by share.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEmberFireImmunity(LivingHurtEvent event) {
        // Runs at HIGHEST priority. A full-blood cancel here also makes onAttackerTraits skip the
        // same LivingHurtEvent, because it checks isCanceled.
        if (event.isCanceled()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) {
            return;
        }
        if (!event.getSource().m_269533_(DamageTypeTags.f_268745_)) {
            return;
        }
        Trait trait = traitWith(victim, MECHANIC_EMBER_WINGS);
        if (trait == null) {
            return;
        }
        if (!trait.halved()) {
            // A full blood takes no fire damage and is extinguished at the same time.
            event.setCanceled(true);
            victim.m_7311_(0);
            return;
        }
        // The factor is 1 − share, because EMBER_FIRE_REDUCTION is 1.0. For example, share 0.5
        // halves fire damage. A half blood has share below 1, so the factor stays positive.
        event.setAmount((float) (event.getAmount() * (1.0D - trait.scaled(EMBER_FIRE_REDUCTION))));
    }

    /** Start the mystic-shell guard window for a XuanArmor bloodline carrier. */
    public static void markMysticShellGuard(@Nullable LivingEntity body) {
        // BeastCombatant bodies never get the shell guard.
        if (body == null || body instanceof BeastCombatant) {
            return;
        }
        if (!(body.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        if (traitWith(body, MECHANIC_XUAN_ARMOR_REFLECT) == null) {
            return;
        }
        remember(body);
        // Each call restarts the 300-tick (15 s) window.
        SHELL_GUARD_SINCE.put(body.m_20148_(), server.m_46467_());
    }

    private static boolean mysticShellGuardActive(ServerLevel server, UUID id) {
        Long since = SHELL_GUARD_SINCE.get(id);
        // 15 s shell window (300 ticks).
        return since != null && GameTimeSentinel.withinInterval(since, server.m_46467_(), 300L);
    }

    /** GameTest introspection: whether the mystic-shell guard window is live for a body. */
    public static boolean mysticShellGuardActiveForGameTest(ServerLevel server, UUID id) {
        return mysticShellGuardActive(server, id);
    }

    // ---- Cleanup ----

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // All state for the dying entity is dropped at once.
        forget(event.getEntity().m_20148_());
    }

    /** Drop all UUID-keyed handler state and stop tracking the UUID. Idempotent. */
    public static void forget(UUID id) {
        if (id == null) {
            return;
        }
        forgetTablesOnly(id);
        TRACKED.remove(id);
    }

    /** GameTest teardown: reset all per-UUID bloodline state. */
    public static void clearForGameTest() {
        clearAll();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        clearAll();
    }

    private static void clearAll() {
        LAST_XUAN_ARMOR.clear();
        THUNDER_MARKS.clear();
        LAST_THUNDER_BOLT.clear();
        MOSS_ACTIVE.clear();
        SHELL_GUARD_SINCE.clear();
        HUNKER_SINCE.clear();
        TRACKED.clear();
        // Resetting this flag keeps a stuck true from muting these handlers after a restart.
        inflicting = false;
    }

    /** GameTest introspection: current thunder stack count for a UUID. */
    public static int thunderMarksForGameTest(UUID id) {
        // Returns 0 when no stacks are held.
        return THUNDER_MARKS.getOrDefault(id, 0);
    }

    /** GameTest introspection: whether a UUID is currently moss-active. */
    public static boolean mossActiveForGameTest(UUID id) {
        return Boolean.TRUE.equals(MOSS_ACTIVE.get(id));
    }
}
