package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.technique.Technique;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Which spells a wandering cultivator can cast, what a cast costs it, and the cast itself: an NPC
 * casts a spell it knows when it can pay the qi, and the qi is taken when the cast is admitted.
 */
public final class NpcSpellCaster {
    private NpcSpellCaster() {
    }

    /** The result of a cast attempt: whether it went off and the entities it spawned. */
    public record CastOutcome(boolean success, List<Entity> spawnedEntities) {
        public static final CastOutcome FAILED = new CastOutcome(false, List.of());

        public CastOutcome {
            spawnedEntities = spawnedEntities == null ? List.of() : List.copyOf(spawnedEntities);
        }

        /** The spawned entities of the class, in spawn order. */
        public <T extends Entity> List<T> spawnedEntitiesOfType(Class<T> type) {
            List<T> out = new java.util.ArrayList<>();
            for (Entity entity : spawnedEntities) {
                if (type.isInstance(entity)) out.add(type.cast(entity));
            }
            return out;
        }
    }

    /** Spells cast on the NPC itself or its surroundings rather than at the target's body. */
    public static final Set<Spell> NON_COMBAT = Collections.unmodifiableSet(EnumSet.of(
            Spell.FIVE_PEAKS_SEAL,
            Spell.FROST_MIRROR_ARMOR,
            Spell.KUNLUN_SACRED_TREE,
            Spell.MIRROR_WATER_CLONE,
            Spell.NINE_HEAVENS_THUNDER_PRISON,
            Spell.SPELL_REFLECTION,
            Spell.SPIRIT_ALTAR,
            Spell.WEASEL_PETITION,
            Spell.WOODEN_GUARDIAN));

    /** Spells that work for the NPC without being cast: they are known, never picked for a cast. */
    public static final Set<Spell> PASSIVE_COMBAT = Collections.unmodifiableSet(EnumSet.of(
            Spell.PARASITE_SPIRIT_SEED,
            Spell.PERSONAL_SPIRIT_SHIELD));

    /** Utility spells NPCs know as tradeable knowledge, though they never cast them in combat. */
    public static final Set<Spell> UTILITY_KNOWLEDGE = Collections.unmodifiableSet(EnumSet.of(
            Spell.ITEM_ATTRACTION,
            Spell.TREASURE_SEIZING));

    /** Beast arts a demon NPC in beast form can use. */
    public static final Set<Spell> BEAST_ART_SUPPORTED = Collections.unmodifiableSet(EnumSet.of(
            Spell.EMBER_BURST,
            Spell.FIRE_RAIN,
            Spell.JADE_LANCES,
            Spell.JIAOZHU_TEARS,
            Spell.MOONTIDE_VEIL,
            Spell.MOUNTAIN_SEAL,
            Spell.TIDAL_BURST));

    /**
     * Spells an NPC can cast: every active spell that is not kept for the player's maid, Meng Po or
     * a faction blessing, and that is not a passive-combat spell.
     */
    public static final Set<Spell> SUPPORTED;

    /** Supported spells that charge before they go off. */
    public static final Set<Spell> CHARGEABLE_SUPPORTED;

    static {
        EnumSet<Spell> supported = EnumSet.noneOf(Spell.class);
        for (Spell spell : Spell.values()) {
            if (spell.type() != SpellType.ACTIVE) continue;
            if (spell.isMaidExclusive() || spell.isMengPoExclusive() || spell.isFactionBlessing()) continue;
            if (PASSIVE_COMBAT.contains(spell)) continue;
            supported.add(spell);
        }
        supported.addAll(NON_COMBAT);
        supported.addAll(BEAST_ART_SUPPORTED);
        supported.removeAll(PASSIVE_COMBAT);
        SUPPORTED = Collections.unmodifiableSet(supported);
        EnumSet<Spell> chargeable = EnumSet.noneOf(Spell.class);
        for (Spell spell : supported) {
            if (spell.chargeable()) chargeable.add(spell);
        }
        // The wind-ups that NpcCombatChannelController settles as themselves, not as a mega cast.
        chargeable.removeAll(EnumSet.of(Spell.TIME_STASIS, Spell.SEA_OF_OVERWHELMING_BLOOD, Spell.VOID_ESCAPE,
                Spell.PALM_THUNDER, Spell.CORE_SELF_DESTRUCT));
        CHARGEABLE_SUPPORTED = Collections.unmodifiableSet(chargeable);
    }

    /** Whether the NPC knows the spell (it is in its spell list). */
    public static boolean knows(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell) {
        return npc != null && spell != null && npc.getSpellIds().contains(spell.id());
    }

    public static boolean isPassiveCombatSpell(@Nullable Spell spell) {
        return spell != null && PASSIVE_COMBAT.contains(spell);
    }

    /** A spell the NPC casts at an enemy: supported, and neither non-combat nor passive. */
    public static boolean isCombatSpell(@Nullable Spell spell) {
        return spell != null && SUPPORTED.contains(spell) && !NON_COMBAT.contains(spell);
    }

    /** Whether an NPC may roll the spell when its spells are drawn: supported, passive-combat or utility knowledge. */
    public static boolean isRandomlyKnowableByNpc(@Nullable Spell spell) {
        return spell != null && (SUPPORTED.contains(spell) || PASSIVE_COMBAT.contains(spell)
                || UTILITY_KNOWLEDGE.contains(spell));
    }

    /** Whether an NPC can learn the spell (from a pool, a trade or a teacher). */
    public static boolean isLearnableByNpc(@Nullable Spell spell) {
        return isRandomlyKnowableByNpc(spell);
    }

    /** Whether an NPC keeps the spell in its list when loaded: any spell it could have rolled. */
    public static boolean isRetainableByNpc(@Nullable Spell spell) {
        return isRandomlyKnowableByNpc(spell);
    }

    public static boolean hasCombatSpell(@Nullable WanderingCultivatorEntity npc) {
        if (npc == null) return false;
        for (String id : npc.getSpellIds()) {
            Spell spell = Spell.byId(id);
            // Knowledge above the NPC's realm stays known but does not enter its tactics.
            if (isCombatSpell(spell) && Spell.canCastAtRealm(spell, npc.getRealm())) return true;
        }
        return false;
    }

    /** Whether the NPC knows a combat spell that deals damage at range. */
    public static boolean hasRangedCombatSpell(@Nullable WanderingCultivatorEntity npc) {
        if (npc == null) return false;
        for (String id : npc.getSpellIds()) {
            Spell spell = Spell.byId(id);
            if (isCombatSpell(spell) && spell.damage() > 0 && Spell.canCastAtRealm(spell, npc.getRealm())) return true;
        }
        return false;
    }

    /** Multiplier from the NPC's equipped techniques on every spell's qi cost. */
    public static double generalQiCostMultiplier(@Nullable WanderingCultivatorEntity npc) {
        if (npc == null) return 1.0D;
        double multiplier = 1.0D;
        for (String id : npc.getEquippedTechniqueIds()) {
            Technique technique = Technique.byId(id);
            if (technique != null) multiplier *= technique.bonus().qiCostMult;
        }
        return multiplier;
    }

    /**
     * The qi the NPC pays for one cast of the spell: the spell's base cost run through
     * {@link #channelQiCost}.
     */
    public static long spellCost(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell) {
        if (spell == null) return 0L;
        return channelQiCost(npc, spell, Math.max(0, spell.qiCost()));
    }

    /**
     * A cost after the NPC's technique multipliers, applied one at a time with the result rounded
     * up after each (staged ceiling, as for players): base 3 with 0.70 then 0.92 gives
     * ceil(ceil(2.1) × 0.92) = 3. A positive base never becomes free; zero stays zero.
     */
    public static long channelQiCost(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell, long baseCost) {
        if (baseCost <= 0L) return 0L;
        long cost = baseCost;
        if (npc != null) {
            for (String id : npc.getEquippedTechniqueIds()) {
                Technique technique = Technique.byId(id);
                if (technique == null) continue;
                double multiplier = Math.max(0.0D, technique.bonus().qiCostMult);
                if (multiplier == 1.0D) continue;
                cost = (long) Math.ceil(cost * multiplier);
            }
        }
        return Math.max(1L, cost);
    }

    /** What an NPC pays up front for a fully charged (mega) cast of a chargeable spell. */
    public static final long MEGA_CAST_QI_COST = 120L;

    /**
     * The prepaid cost of a mega cast: {@link #MEGA_CAST_QI_COST} for spells whose wind-up ends at
     * a fixed full-strength charge (PlayerChargeTimeline), else the spell's base cost.
     */
    public static long megaCost(@Nullable Spell spell) {
        if (spell == null) return 0L;
        return com.teldavo.cultivation.cultivation.spell.PlayerChargeTimeline.hasFiniteFullWindup(spell)
                ? MEGA_CAST_QI_COST : Math.max(0, spell.qiCost());
    }

    /** Whether the NPC could cast one of its ranged combat spells at the target now. */
    public static boolean hasUsableRangedCombatSpell(@Nullable WanderingCultivatorEntity npc, @Nullable LivingEntity target) {
        if (npc == null) return false;
        for (String id : npc.getSpellIds()) {
            Spell spell = Spell.byId(id);
            if (isCombatSpell(spell) && spell.damage() > 0 && canCastAtTarget(npc, spell, target)) return true;
        }
        return false;
    }

    /** The cost checked and paid when a cast is admitted. */
    public static long spellCostForCast(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell) {
        return spellCost(npc, spell);
    }

    /** Whether the NPC could cast the spell at the target now: known, supported, affordable, target usable. */
    public static boolean canCastAtTarget(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell,
                                          @Nullable LivingEntity target) {
        if (npc == null || spell == null || !npc.m_6084_() || npc.isNpcSoulState()) return false;
        if (!SUPPORTED.contains(spell) || !knows(npc, spell)) return false;
        // The realm gate: a spell is cast only from its required cast realm on.
        if (!Spell.canCastAtRealm(spell, npc.getRealm())) return false;
        if (npc.isCombatActionSuppressedByControl()) return false;
        if (!NON_COMBAT.contains(spell) && !npc.canUseCombatTarget(target)) return false;
        // Every attack spell needs real line of sight to its target (tracking through walls is not enough).
        if (!NON_COMBAT.contains(spell) && !npc.m_142582_(target)) return false;
        // A ground-bound wave needs a reachable launch surface and a target near its ground.
        if (spell == Spell.SURGING_WAVE && !com.teldavo.cultivation.entity.npc.ai.CultivatorSpellAttackGoal.groundBoundCanReach(npc, target)) return false;
        // The spells cast through their own handler take that handler's preflight (stasis, locks, reach).
        if (spell == Spell.VERDANT_BIND && !com.teldavo.cultivation.event.VerdantBindHandler.canCastAtTarget(npc, target)) return false;
        if (spell == Spell.WATER_PRISON && !com.teldavo.cultivation.event.WaterPrisonHandler.canCastAtTarget(npc, target)) return false;
        if (spell == Spell.THUNDER_BLINK && !com.teldavo.cultivation.event.ThunderBlinkHandler.canCastAtTarget(npc, target)) return false;
        if (spell == Spell.BLOOD_FLAME_RAIMENT && !com.teldavo.cultivation.event.BloodFlameRaimentHandler.canCastAtTarget(npc, target)) return false;
        return npc.getCurrentQi() >= spellCostForCast(npc, spell);
    }

    /**
     * Casts the spell: the cast is admitted when {@link #canCastAtTarget} holds, and the cost is
     * taken from the NPC's qi. The spell's world effect is produced by the spell classes.
     */
    public static CastOutcome castWithOutcome(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell,
                                              @Nullable LivingEntity target) {
        if (!canCastAtTarget(npc, spell, target)) return CastOutcome.FAILED;
        // A charged spell (windup, ink seal, glacier burial) enters the NPC's combat channel,
        // which pays its qi tick by tick as a player's charge does.
        if (NpcCombatChannelController.requiresWindup(spell) || spell == Spell.INK_SEAL || spell == Spell.GLACIER_BURIAL) {
            if (!npc.combatChannelForGameTest().begin(npc, spell, target)) return CastOutcome.FAILED;
            if (isCombatSpell(spell)) npc.recordSuccessfulCombatSpell(spell);
            return new CastOutcome(true, List.of());
        }
        long cost = spellCostForCast(npc, spell);
        if (!npc.deductQi(cost)) return CastOutcome.FAILED;
        List<Entity> spawned = List.of();
        // A Fireball is a real projectile: launched from the eyes toward the target's eyes, one
        // block out, with the spell's damage (as the other production casters do).
        if (spell == Spell.FIREBALL && target != null
                && npc.m_9236_() instanceof net.minecraft.server.level.ServerLevel level) {
            net.minecraft.world.phys.Vec3 eye = npc.m_146892_();
            net.minecraft.world.phys.Vec3 direction = target.m_146892_().m_82546_(eye).m_82541_();
            com.teldavo.cultivation.entity.TeldavoFireballEntity ball = new com.teldavo.cultivation.entity.TeldavoFireballEntity(
                    level, npc, direction.f_82479_, direction.f_82480_, direction.f_82481_, 1);
            ball.setExtraDamage((int) spell.damage());
            ball.m_146884_(eye.m_82549_(direction.m_82490_(1.0)));
            if (!level.m_7967_(ball)) {
                npc.addQi(cost);
                return CastOutcome.FAILED;
            }
            spawned = List.of(ball);
        }
        // Verdant Bind, Water Prison and Thunder Blink go off through their handlers, as the
        // player's and the maid's casts do; a cast that finds no target or is refused is refunded.
        Entity made = null;
        boolean refused = false;
        if (spell == Spell.VERDANT_BIND) {
            var r = com.teldavo.cultivation.event.VerdantBindHandler.cast(npc, target);
            refused = switch (r.stopReason()) { case NO_TARGET, CASTER_LOCKED, INVALID_TARGET, SPAWN_REJECTED -> true; default -> false; };
            made = r.binding();
        } else if (spell == Spell.WATER_PRISON) {
            var r = com.teldavo.cultivation.event.WaterPrisonHandler.cast(npc, target);
            refused = switch (r.stopReason()) { case NO_TARGET, CASTER_LOCKED, INVALID_TARGET, SPAWN_REJECTED -> true; default -> false; };
            made = r.prison();
        } else if (spell == Spell.THUNDER_BLINK) {
            var r = com.teldavo.cultivation.event.ThunderBlinkHandler.castNpc(npc, target);
            refused = !r.success();
            made = r.effect();
        } else if (spell == Spell.BLOOD_FLAME_RAIMENT) {
            var r = com.teldavo.cultivation.event.BloodFlameRaimentHandler.castNpc(npc);
            refused = !r.success();
            made = r.effect();
        }
        if (refused) {
            npc.addQi(cost);
            return CastOutcome.FAILED;
        }
        if (made != null) spawned = List.of(made);
        // Only a cast that went off enters the variety memory.
        if (isCombatSpell(spell)) npc.recordSuccessfulCombatSpell(spell);
        return new CastOutcome(true, spawned);
    }

    public static boolean cast(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell,
                               @Nullable LivingEntity target) {
        return castWithOutcome(npc, spell, target).success();
    }

    /** Whether an NPC of the race and form can learn the spell: in beast form only the beast arts. */
    public static boolean isLearnableByNpc(@Nullable Spell spell, @Nullable com.teldavo.cultivation.cultivation.race.Race race,
                                           boolean humanForm) {
        if (spell == null) return false;
        boolean demon = race == com.teldavo.cultivation.cultivation.race.Race.DEMON;
        // Race-only arts: the transformation (and devouring) belong to the demon race, which also
        // learns the transformation in beast form (or it could never turn human again).
        if (spell == Spell.DEMON_TRANSFORMATION || spell == Spell.TUN_SHI_BEN_YUAN) return demon;
        if (spell == Spell.DUO_JI_SHU && demon) return false;
        if (!isLearnableByNpc(spell)) return false;
        // Only a demon in true (beast) form is held to its beast repertoire, as for players.
        if (!demon || humanForm) return true;
        return BEAST_ART_SUPPORTED.contains(spell) || spell.isBeastOrDemonBloodExclusive()
                || spell.isNatalSwordArt() || spell.isMoyuanArt() || spell.isCorpseChannelSpell();
    }

    /** The human-form answer: whether an NPC of the race can learn the spell. */
    public static boolean isLearnableByNpc(@Nullable Spell spell, @Nullable com.teldavo.cultivation.cultivation.race.Race race) {
        return isLearnableByNpc(spell, race, true);
    }

    // ---------------------------------------------------------------------------------------
    // Siege barrier casts: a damaging combat spell fired at a protection dome or shield.
    // ---------------------------------------------------------------------------------------

    /** The spells an NPC can fire at a siege barrier: its damaging combat spells. */
    public static List<Spell> siegeBarrierSpells() {
        List<Spell> out = new java.util.ArrayList<>();
        for (Spell spell : SUPPORTED) {
            if (isCombatSpell(spell) && spell.damage() > 0 && !spell.chargeable()) out.add(spell);
        }
        return out;
    }

    /** A fireball may breach an obstacle between the NPC and its target. */
    public static boolean isObstacleBreachSpell(@Nullable Spell spell) {
        return spell != null && OBSTACLE_BREACH_SPELLS.contains(spell);
    }

    /** Whether the NPC can fire the spell at the barrier now: alive, known, affordable, and a barrier to hit. */
    public static boolean canCastAtSiegeBarrier(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell,
                                                @Nullable com.teldavo.cultivation.event.SectProtectionDomeHandler.BarrierHit barrier) {
        if (npc == null || spell == null || barrier == null || !npc.m_6084_() || npc.isNpcSoulState()) return false;
        if (npc.isCombatActionSuppressedByControl() || !knows(npc, spell) || !siegeBarrierSpells().contains(spell)) return false;
        return npc.getCurrentQi() >= spellCostForCast(npc, spell);
    }

    /** The barrier as it stands now on the line from the NPC's eyes to the earlier hit, or null when gone. */
    @Nullable
    public static com.teldavo.cultivation.event.SectProtectionDomeHandler.BarrierHit refreshSiegeBarrier(
            @Nullable WanderingCultivatorEntity npc,
            @Nullable com.teldavo.cultivation.event.SectProtectionDomeHandler.BarrierHit barrier) {
        if (npc == null || barrier == null || npc.m_9236_() == null) return null;
        net.minecraft.world.phys.Vec3 eye = npc.m_146892_();
        net.minecraft.world.phys.Vec3 through = barrier.hitPos().m_82549_(barrier.hitPos().m_82546_(eye).m_82541_());
        return com.teldavo.cultivation.event.SectProtectionDomeHandler.findSpellBarrier(npc.m_9236_(), npc, eye, through);
    }

    /** Fires the spell at the barrier: admitted as canCastAtSiegeBarrier says, the qi is paid and the spell's damage strikes the barrier. */
    public static CastOutcome castAtSiegeBarrier(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell,
                                                 @Nullable com.teldavo.cultivation.event.SectProtectionDomeHandler.BarrierHit barrier) {
        if (!canCastAtSiegeBarrier(npc, spell, barrier)) return CastOutcome.FAILED;
        if (!npc.deductQi(spellCostForCast(npc, spell))) return CastOutcome.FAILED;
        com.teldavo.cultivation.event.SectProtectionDomeHandler.consumeSpellBarrierHit(npc.m_9236_(), barrier, spell.damage(), npc);
        npc.recordSuccessfulCombatSpell(spell);
        return new CastOutcome(true, List.of());
    }

    /** A siege channel goes on while the NPC lives, knows the spell and the barrier is still there. */
    public static boolean canContinueSiegeChannel(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell,
                                                  @Nullable com.teldavo.cultivation.event.SectProtectionDomeHandler.BarrierHit barrier) {
        return npc != null && spell != null && npc.m_6084_() && !npc.isNpcSoulState() && knows(npc, spell)
                && refreshSiegeBarrier(npc, barrier) != null;
    }

    /** The channelled siege cast resolves (the qi was paid during the channel); false when the barrier is gone. */
    public static boolean completeSiegeCastPrepaid(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell,
                                                   @Nullable com.teldavo.cultivation.event.SectProtectionDomeHandler.BarrierHit barrier) {
        if (npc == null || spell == null || refreshSiegeBarrier(npc, barrier) == null) return false;
        npc.recordSuccessfulCombatSpell(spell);
        return true;
    }

    /** A charged (mega) cast resolves at its target (the qi was paid up front); false when the target is unusable. */
    public static boolean completeMegaCastPrepaid(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell,
                                                  @Nullable LivingEntity target) {
        if (npc == null || spell == null || !npc.m_6084_() || !CHARGEABLE_SUPPORTED.contains(spell)) return false;
        if (target == null || !target.m_6084_() || !npc.canUseCombatTarget(target)) return false;
        npc.recordSuccessfulCombatSpell(spell);
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // Movement arts used in pursuit and self-rescue.
    // ---------------------------------------------------------------------------------------

    /** Spells that carry the caster toward a target. */
    public static final List<Spell> PURSUIT_CLOSERS = List.of(Spell.THUNDER_BLINK, Spell.SHADOW_STEP, Spell.FLAME_DASH);

    /**
     * Closes on a distant target with a known movement art: the first one the NPC can pay for is
     * cast and carries it two thirds of the way toward the target.
     */
    public static boolean castPursuitCloser(@Nullable WanderingCultivatorEntity npc, @Nullable LivingEntity target) {
        if (npc == null || target == null || !npc.canPursueCombatTarget(target)) return false;
        for (Spell spell : PURSUIT_CLOSERS) {
            if (!canCastAtTarget(npc, spell, target)) continue;
            if (!npc.deductQi(spellCostForCast(npc, spell))) continue;
            net.minecraft.world.phys.Vec3 from = npc.m_20182_();
            net.minecraft.world.phys.Vec3 to = from.m_82549_(target.m_20182_().m_82546_(from).m_82490_(2.0D / 3.0D));
            npc.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
            return true;
        }
        return false;
    }

    /** Below a third of its health, an NPC that knows the void escape retreats. */
    public static boolean trySelfRescue(@Nullable WanderingCultivatorEntity npc) {
        if (npc == null || !npc.m_6084_()) return false;
        // A stopped NPC that knows Time Stasis, at a realm that may cast it, releases its own stop
        // and pays the spell's Qi.
        if (com.teldavo.cultivation.event.TimeStasisHandler.isEntityStopped(npc)
                && knows(npc, Spell.TIME_STASIS) && Spell.canCastAtRealm(Spell.TIME_STASIS, npc.getRealm())) {
            long cost = spellCost(npc, Spell.TIME_STASIS);
            if (npc.getCurrentQi() < cost) return false;
            if (!com.teldavo.cultivation.event.TimeStasisHandler.releaseStoppedEntity(npc)) return false;
            npc.deductQi(cost);
            return true;
        }
        if (npc.isEmergencyRetreating()) return false;
        if (npc.m_21223_() > npc.m_21233_() / 3.0F || !knows(npc, Spell.VOID_ESCAPE)
                || !Spell.canCastAtRealm(Spell.VOID_ESCAPE, npc.getRealm())) return false;
        npc.beginEmergencyRetreat();
        return true;
    }

    /** A beast in human form throws a fireball at a target within 24 blocks. */
    public static boolean castNativeHumanoidFireball(@Nullable com.teldavo.cultivation.entity.BeastCombatant beast,
                                                     @Nullable LivingEntity target) {
        if (beast == null || target == null || !target.m_6084_()) return false;
        LivingEntity caster = beast.asEntity();
        if (caster.m_9236_() == null || caster.m_9236_().f_46443_ || caster.m_20280_(target) > 24.0D * 24.0D) return false;
        net.minecraft.world.phys.Vec3 aim = target.m_146892_().m_82546_(caster.m_146892_());
        com.teldavo.cultivation.entity.TeldavoFireballEntity fireball = new com.teldavo.cultivation.entity.TeldavoFireballEntity(
                caster.m_9236_(), caster, aim.f_82479_, aim.f_82480_, aim.f_82481_, 1);
        return caster.m_9236_().m_7967_(fireball);
    }

    /** The result of an NPC's treasure use: whether a usable ability was tried, whether it went off, and which. */
    public record TreasureCastOutcome(boolean attempted, boolean success,
                                      @Nullable com.teldavo.cultivation.cultivation.equipment.TreasureAbility ability) {
        public static final TreasureCastOutcome NONE = new TreasureCastOutcome(false, false, null);
    }

    /** The treasures the NPC carries: the worn treasure slots, then the main and off hand. */
    private static List<net.minecraft.world.item.ItemStack> carriedTreasures(WanderingCultivatorEntity npc) {
        List<net.minecraft.world.item.ItemStack> out = new java.util.ArrayList<>();
        for (int slot = 0; slot < WanderingCultivatorEntity.CULTIVATION_TREASURE_SLOTS; slot++) {
            net.minecraft.world.item.ItemStack stack = npc.getCultivationTreasureSlot(slot);
            if (!stack.m_41619_() && stack.m_41720_() instanceof com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment) out.add(stack);
        }
        for (net.minecraft.world.item.ItemStack stack : List.of(npc.m_21205_(), npc.m_21206_())) {
            if (!stack.m_41619_() && stack.m_41720_() instanceof com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment) out.add(stack);
        }
        return out;
    }

    /** Whether the NPC carries any treasure with an active ability. */
    public static boolean hasCarriedActiveTreasure(@Nullable WanderingCultivatorEntity npc) {
        return npc != null && !carriedTreasures(npc).isEmpty();
    }

    /** Whether one of the carried treasures' abilities can be used on the target now. */
    public static boolean hasUsableCarriedTreasure(@Nullable WanderingCultivatorEntity npc, @Nullable LivingEntity target) {
        return npc != null && bestCarriedTreasure(npc, target) != null;
    }

    private record TreasureChoice(net.minecraft.world.item.ItemStack source,
                                  com.teldavo.cultivation.cultivation.equipment.TreasureAbility ability) {
    }

    /**
     * The strongest usable ability among the carried treasures (the one that costs the most qi):
     * off cooldown, affordable, the NPC free to act, and the target in the ability's reach.
     */
    @Nullable
    private static TreasureChoice bestCarriedTreasure(WanderingCultivatorEntity npc, @Nullable LivingEntity target) {
        if (target == null || !target.m_6084_() || npc.isNpcSoulState()
                || npc.blocksRealResourceSpendForSectAmbientPresentation()
                || !com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService.canBeginActivation(npc)) return null;
        TreasureChoice best = null;
        for (net.minecraft.world.item.ItemStack stack : carriedTreasures(npc)) {
            com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment treasure =
                    (com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment) stack.m_41720_();
            for (com.teldavo.cultivation.cultivation.equipment.TreasureAbilityInput input
                    : com.teldavo.cultivation.cultivation.equipment.TreasureAbilityInput.values()) {
                com.teldavo.cultivation.cultivation.equipment.TreasureAbility ability = treasure.abilityFor(input);
                if (ability == null
                        || !com.teldavo.cultivation.cultivation.equipment.EquipmentProcCooldowns.isReady(npc, stack, ability)
                        || !com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService.canAffordActivation(npc, ability)
                        || !com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService.canUseAtTarget(npc, ability, target)) continue;
                if (best == null || ability.qiCost() > best.ability().qiCost()) best = new TreasureChoice(stack, ability);
            }
        }
        return best;
    }

    /** Uses the best carried treasure ability on the target. */
    public static TreasureCastOutcome castBestCarriedTreasure(@Nullable WanderingCultivatorEntity npc, @Nullable LivingEntity target) {
        if (npc == null) return TreasureCastOutcome.NONE;
        TreasureChoice choice = bestCarriedTreasure(npc, target);
        if (choice == null) return TreasureCastOutcome.NONE;
        boolean success = com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService
                .activate(npc, choice.ability(), choice.source(), target).success();
        return new TreasureCastOutcome(true, success, choice.ability());
    }

    // ---------------------------------------------------------------------------------------
    // Obstacle breach, custom spells, beast arts, mega casts, cleansing
    // ---------------------------------------------------------------------------------------

    /** The only spells an NPC may fire through a wall at an unseen target: the fireball. */
    public static final List<Spell> OBSTACLE_BREACH_SPELLS = List.of(Spell.FIREBALL);

    public static List<Spell> obstacleBreachSpellsForGameTest() {
        return OBSTACLE_BREACH_SPELLS;
    }

    /**
     * Fires a terrain-only breach fireball along the plan. The plan is checked again first (same
     * target still held, same leased blocks); only then is the qi paid and the ball launched
     * toward the plan's aim point, carrying the lease of blocks it may break.
     */
    public static CastOutcome castObstacleBreach(@Nullable WanderingCultivatorEntity npc,
                                                 @Nullable com.teldavo.cultivation.entity.npc.NpcObstacleBreaching.Plan plan) {
        if (npc == null || plan == null || !isObstacleBreachSpell(plan.spell())
                || !(npc.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return CastOutcome.FAILED;
        java.util.Optional<com.teldavo.cultivation.entity.npc.NpcObstacleBreaching.Plan> fresh =
                com.teldavo.cultivation.entity.npc.NpcObstacleBreaching.refreshPlan(npc, plan);
        if (fresh.isEmpty() || !fresh.get().targetId().equals(plan.targetId())
                || !fresh.get().barrierBlocks().equals(plan.barrierBlocks())) return CastOutcome.FAILED;
        long cost = spellCostForCast(npc, plan.spell());
        if (npc.getCurrentQi() < cost) return CastOutcome.FAILED;
        net.minecraft.world.phys.Vec3 direction = plan.aimPoint().m_82546_(npc.m_146892_());
        com.teldavo.cultivation.entity.TeldavoFireballEntity ball = new com.teldavo.cultivation.entity.TeldavoFireballEntity(
                level, npc, direction.f_82479_, direction.f_82480_, direction.f_82481_, 0);
        if (!ball.setTerrainOnlyObstacleBreach(plan.targetId(), plan.barrierBlocks())) return CastOutcome.FAILED;
        if (!npc.deductQi(cost)) return CastOutcome.FAILED;
        if (!level.m_7967_(ball)) {
            npc.addQi(cost);
            return CastOutcome.FAILED;
        }
        npc.recordSuccessfulCombatSpell(plan.spell());
        return new CastOutcome(true, List.of(ball));
    }

    /** A custom spell the NPC may cast at an enemy: an active plan. */
    public static boolean isCombatCustomSpell(@Nullable com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition definition) {
        return definition != null && definition.useMode() == com.teldavo.cultivation.cultivation.talisman.TalismanUseMode.ACTIVE;
    }

    /** What one cast of the custom spell costs: the player's price, ceil(plan qi × 2.5). */
    public static long customSpellCost(@Nullable com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition definition) {
        if (definition == null) return 0L;
        return com.teldavo.cultivation.util.SpellBalanceTable.customSpellCastQiCost(definition.compile().qiCost());
    }

    /**
     * Casts one of the NPC's own custom spells at the target through the shared talisman executor
     * (as the player's spell source). Nothing happens and nothing is paid when the NPC cannot
     * afford it, does not know it, or the executor refuses; a cast that went off costs exactly
     * {@link #customSpellCost}.
     */
    public static CastOutcome castCustomWithOutcome(@Nullable WanderingCultivatorEntity npc,
                                                    @Nullable com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition definition,
                                                    @Nullable LivingEntity target) {
        if (npc == null || target == null || !isCombatCustomSpell(definition) || !npc.m_6084_()
                || npc.isNpcSoulState() || npc.isCombatActionSuppressedByControl()
                || !npc.canUseCombatTarget(target)) return CastOutcome.FAILED;
        boolean known = false;
        for (com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition own : npc.getCustomSpellDefinitions()) {
            if (own.id().equals(definition.id())) { known = true; break; }
        }
        if (!known) return CastOutcome.FAILED;
        long cost = customSpellCost(definition);
        if (npc.getCurrentQi() < cost) return CastOutcome.FAILED;
        if (!com.teldavo.cultivation.talisman.TalismanExecutor.executeCombatSpell(npc, definition.plan(), target)) {
            return CastOutcome.FAILED;
        }
        npc.deductQi(cost);
        return new CastOutcome(true, List.of());
    }

    /**
     * Casts a beast art through the NPC's beast view; the qi was paid by the caller, so the effect
     * layer takes none (a cooldown still applies).
     */
    public static boolean castBeastArt(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell, long paidCost) {
        if (npc == null || spell == null || !knows(npc, spell)) return false;
        NpcBeastCombatant beast = NpcBeastCombatant.of(npc);
        if (beast == null) beast = NpcBeastCombatant.forSpell(npc, spell);
        if (beast == null) return false;
        return com.teldavo.cultivation.entity.BeastSpellCaster.tryCastExternallyPaid(beast, spell,
                (int) Math.max(0L, Math.min(Integer.MAX_VALUE, paidCost)));
    }

    /** Starts the full-charge (mega) channel of a chargeable spell at the target; the opener is paid at once. */
    public static boolean castMega(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell, @Nullable LivingEntity target) {
        if (npc == null || spell == null || target == null || !CHARGEABLE_SUPPORTED.contains(spell)
                || !knows(npc, spell) || !npc.canUseCombatTarget(target)) return false;
        return npc.combatChannelForGameTest().begin(npc, spell, target);
    }

    /**
     * Clear Mind on the NPC: every harmful effect is removed, the fire put out and the frost
     * shaken off. Returns how many effects and conditions were cleared.
     */
    public static int clearHarmfulEffects(@Nullable WanderingCultivatorEntity npc) {
        if (npc == null) return 0;
        int removed = 0;
        for (net.minecraft.world.effect.MobEffectInstance instance : new java.util.ArrayList<>(npc.m_21220_())) {
            if (instance.m_19544_().m_19483_() == net.minecraft.world.effect.MobEffectCategory.HARMFUL
                    && npc.m_21195_(instance.m_19544_())) removed++;
        }
        if (npc.m_20094_() > 0) {
            npc.m_20095_();
            removed++;
        }
        if (npc.m_146888_() > 0) {
            npc.m_146917_(0);
            removed++;
        }
        return removed;
    }
}
