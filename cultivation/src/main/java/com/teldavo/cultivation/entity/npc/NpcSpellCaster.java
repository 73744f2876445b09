package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.spell.PlayerChargeTimeline;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.SwordProjectileEntity;
import com.teldavo.cultivation.event.Blood03DomainHandler;
import com.teldavo.cultivation.event.BloodDemonBladeArtHandler;
import com.teldavo.cultivation.event.BloodShadowDashHandler;
import com.teldavo.cultivation.event.BloodSpikeHandler;
import com.teldavo.cultivation.event.FengRenShuHandler;
import com.teldavo.cultivation.event.FireLotusShieldHandler;
import com.teldavo.cultivation.event.LifeBalanceHandler;
import com.teldavo.cultivation.event.NatalSwordArtHandler;
import com.teldavo.cultivation.event.PermafrostDomainHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.RealmPressureHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.SpellExplosionMarker;
import com.teldavo.cultivation.event.SunFlareHandler;
import com.teldavo.cultivation.event.WitherTouchHandler;
import com.teldavo.cultivation.event.YuJianJueHandler;
import com.teldavo.cultivation.event.ZhenYueJinZhangHandler;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellLightningHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.Vec3;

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
            Spell.WOODEN_GUARDIAN,
            // The NPC's healing tide goes out to its own low allies, not at a target.
            Spell.TIDE_OF_RENEWAL,
            // The NPC itself turns to light to close on a far target (a pursuit, not an attack).
            Spell.DUN_GUANG));

    /** Spells that work for the NPC without being cast: they are known, never picked for a cast. */
    public static final Set<Spell> PASSIVE_COMBAT = Collections.unmodifiableSet(EnumSet.of(
            Spell.PARASITE_SPIRIT_SEED,
            Spell.PERSONAL_SPIRIT_SHIELD,
            // The passives NpcCombatCoverage names as held here (its hit-event and sortie passives).
            Spell.FIRE_LOTUS_PROTECTION,
            Spell.LOTUS_STEPS,
            Spell.SWORD_AURA,
            Spell.NATAL_SWORD_RESONANCE));

    /** Utility spells NPCs know as tradeable knowledge, though they never cast them in combat. */
    public static final Set<Spell> UTILITY_KNOWLEDGE = Collections.unmodifiableSet(EnumSet.of(
            Spell.ITEM_ATTRACTION,
            Spell.TREASURE_SEIZING));

    /**
     * Spells an NPC may know but never casts in a fight: knowing them works elsewhere (Divine Sense's
     * targeting, the Core Self-Destruct's emergency charge, the Companion Bond's pairing, the Hantian
     * body arts its Hantian goal drives in a last stand) or makes Meng Po's soup from her bowls.
     */
    private static final Set<Spell> NOT_CAST = Collections.unmodifiableSet(EnumSet.of(
            Spell.DIVINE_SENSE, Spell.CORE_SELF_DESTRUCT, Spell.COMPANION_BOND, Spell.MENGPO_SOUP,
            Spell.HANTIAN_CARRY_DASH, Spell.HANTIAN_DASH, Spell.HANTIAN_DODGE, Spell.HANTIAN_GRAB,
            Spell.HANTIAN_KICK, Spell.HANTIAN_LAST_STAND, Spell.HANTIAN_MODE, Spell.HANTIAN_PLUNGE,
            Spell.HANTIAN_QINGGONG, Spell.HANTIAN_SKY, Spell.HANTIAN_STOMP, Spell.HANTIAN_THROW));

    /**
     * Spells the parts cast only for a player and give to no NPC (the player's eye, gulp, experience
     * pull and qi transfer, and the beast tamer's arts): never drawn for an NPC, never cast by one.
     */
    private static final Set<Spell> NOT_DRAWN = Collections.unmodifiableSet(EnumSet.of(
            Spell.TRUTH_SIGHT_EYE, Spell.VORACIOUS_GULP, Spell.EXPERIENCE_ATTRACTION, Spell.QI_TRANSFER,
            Spell.BEAST_COMMUNION, Spell.BEAST_CONCORD, Spell.BEAST_CONTRACT, Spell.MYRIAD_SPIRIT_BODY));

    /** Beast arts a demon NPC in beast form can use. */
    public static final Set<Spell> BEAST_ART_SUPPORTED = Collections.unmodifiableSet(EnumSet.of(
            Spell.EMBER_BURST,
            Spell.FIRE_RAIN,
            Spell.JADE_LANCES,
            Spell.JIAOZHU_TEARS,
            Spell.MOONTIDE_VEIL,
            Spell.MOUNTAIN_SEAL,
            Spell.TIDAL_BURST,
            Spell.FROST_HOWL,
            Spell.MOSS_SEED_ENTANGLE,
            Spell.XUANYU_THUNDER_CALL,
            Spell.CANGLAN_TORRENT,
            Spell.QINGXIAO_HOWL,
            Spell.YULIN_HALO,
            Spell.TAYUN_QUAKE));

    /**
     * Spells an NPC can cast: every spell that is not kept for the player's maid or a faction
     * blessing, not a passive-combat spell, and not one the NPC combat contract
     * ({@link NpcCombatCoverage}) excludes (Meng Po's arts and the passive buffs are cast too).
     */
    public static final Set<Spell> SUPPORTED;

    /** Supported spells that charge before they go off. */
    public static final Set<Spell> CHARGEABLE_SUPPORTED;

    static {
        EnumSet<Spell> supported = EnumSet.noneOf(Spell.class);
        for (Spell spell : Spell.values()) {
            if (spell.isMaidExclusive() || spell.isFactionBlessing()) continue;
            if (PASSIVE_COMBAT.contains(spell) || NpcCombatCoverage.excludedSpellReasons().containsKey(spell)) continue;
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

    /**
     * Whether an NPC may roll the spell when its spells are drawn: learnable, no beast or demon-blood art (those
     * come with a demon's bloodline, never from the human pool), none of {@link #NOT_DRAWN} and none of Meng Po's
     * arts (hers alone, as every other pool of the parts leaves them out).
     */
    public static boolean isRandomlyKnowableByNpc(@Nullable Spell spell) {
        return isLearnableByNpc(spell) && !NOT_DRAWN.contains(spell) && !spell.isMengPoArt();
    }

    /** Whether an NPC can learn the spell (from a pool, a trade or a teacher): supported, passive-combat or utility knowledge. */
    public static boolean isLearnableByNpc(@Nullable Spell spell) {
        return spell != null && !spell.isBeastOrDemonBloodExclusive() && (SUPPORTED.contains(spell)
                || PASSIVE_COMBAT.contains(spell) || UTILITY_KNOWLEDGE.contains(spell));
    }

    /** Whether an NPC keeps the spell in its list when loaded: any spell it could have rolled. */
    public static boolean isRetainableByNpc(@Nullable Spell spell) {
        return isRandomlyKnowableByNpc(spell);
    }

    /** Whether the NPC knows a spell it fights with: a combat spell, or a passive that fires in combat (it then picks targets). */
    public static boolean hasCombatSpell(@Nullable WanderingCultivatorEntity npc) {
        if (npc == null) return false;
        for (String id : npc.getSpellIds()) {
            Spell spell = Spell.byId(id);
            // Knowledge above the NPC's realm stays known but does not enter its tactics.
            if ((isCombatSpell(spell) || isPassiveCombatSpell(spell)) && Spell.canCastAtRealm(spell, npc.getRealm())) return true;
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

    /** The general qi cost multiplier of the NPC's aggregated techniques (the player's aggregate). */
    public static double generalQiCostMultiplier(@Nullable WanderingCultivatorEntity npc) {
        return npc == null ? 1.0D : npc.getAggregatedTechniqueBonus().qiCostMult;
    }

    /**
     * The qi the NPC pays for one cast of the spell: the spell's base cost run through
     * {@link #channelQiCost}.
     */
    public static long spellCost(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell) {
        if (spell == null) return 0L;
        long cost = channelQiCost(npc, spell, Math.max(0, spell.qiCost()));
        // A flawless immortal body lowers a cast's cost after the techniques, as a player's quote does.
        double body = npc == null ? 1.0D : com.teldavo.cultivation.cultivation.ImmortalBody.of(npc).spellCostMultiplier();
        return cost <= 0L || body == 1.0D ? cost : Math.max(1L, (long) Math.ceil(cost * body - 1.0e-9D));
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
        // Known but never cast in a fight; Meng Po's arts go off for her alone.
        if (NOT_CAST.contains(spell) || NOT_DRAWN.contains(spell) || spell.isMengPoArt() && !(npc instanceof MengPoEntity)) return false;
        // The realm gate: a spell is cast only from its required cast realm on.
        if (!Spell.canCastAtRealm(spell, npc.getRealm())) return false;
        // Spirit Unlock works on the NPC itself: the one cast a held NPC may still make.
        if (spell == Spell.SPIRIT_UNLOCK) return npc.getCurrentQi() >= spellCostForCast(npc, spell);
        if (npc.isCombatActionSuppressedByControl()) return false;
        // A beast art takes the beast caster's own admission (BeastSpellCaster), as a beast's does.
        boolean targeted = !NON_COMBAT.contains(spell) && !spell.isDemonBloodSpell();
        if (targeted && !npc.canUseCombatTarget(target)) return false;
        // Every attack spell needs real line of sight to its target (tracking through walls is not enough).
        // (Lightning Arc's own path test decides instead: a dome met before a wall still takes the hit.)
        if (targeted && spell != Spell.LIGHTNING_ARC && !npc.m_142582_(target)) return false;
        if (spell == Spell.LIGHTNING_ARC && !com.teldavo.cultivation.event.LightningArcHandler.canSelectPrimary(npc, target)) return false;
        if (spell == Spell.FLAME_DASH && !com.teldavo.cultivation.event.FlameDashHandler.canCastAtTarget(npc, target)) return false;
        if (spell == Spell.MIRROR_WATER_CLONE && !com.teldavo.cultivation.event.MirrorWaterCloneHandler.canCastAtTarget(npc, target)) return false;
        if (spell == Spell.FIVE_PEAKS_SEAL && !com.teldavo.cultivation.event.FivePeaksSealHandler.canNpcCastAtTarget(npc, target)) return false;
        if (spell == Spell.DUN_GUANG && !com.teldavo.cultivation.event.DunGuangHandler.canNpcCastAtTarget(npc, target)) return false;
        // A ground-bound wave needs a reachable launch surface and a target near its ground.
        if (spell == Spell.SURGING_WAVE && !com.teldavo.cultivation.entity.npc.ai.CultivatorSpellAttackGoal.groundBoundCanReach(npc, target)) return false;
        // The spells cast through their own handler take that handler's preflight (stasis, locks, reach).
        if (spell == Spell.VERDANT_BIND && !com.teldavo.cultivation.event.VerdantBindHandler.canCastAtTarget(npc, target)) return false;
        if (spell == Spell.WATER_PRISON && !com.teldavo.cultivation.event.WaterPrisonHandler.canCastAtTarget(npc, target)) return false;
        if (spell == Spell.THUNDER_BLINK && !com.teldavo.cultivation.event.ThunderBlinkHandler.canCastAtTarget(npc, target)) return false;
        if (spell == Spell.BLOOD_FLAME_RAIMENT && !com.teldavo.cultivation.event.BloodFlameRaimentHandler.canCastAtTarget(npc, target)) return false;
        if (spell == Spell.KUNLUN_SACRED_TREE && !com.teldavo.cultivation.event.KunlunSacredTreeHandler.canNpcCastAtTarget(npc, target)) return false;
        if (spell == Spell.NINE_HEAVENS_THUNDER_PRISON && !com.teldavo.cultivation.event.NineHeavensThunderPrisonHandler.canNpcCastAtTarget(npc, target)) return false;
        if (spell == Spell.SPIRIT_ALTAR && !com.teldavo.cultivation.event.SpiritAltarHandler.canNpcCastAtTarget(npc, target)) return false;
        if (spell == Spell.RUNE_THUNDER_TRAP && !com.teldavo.cultivation.event.RuneThunderTrapHandler.canNpcCastAtTarget(npc, target)) return false;
        if (spell == Spell.BLOOD_DEMON_BLADE_ART && !BloodDemonBladeArtHandler.canCastAtTarget(npc, target)) return false;
        if (spell == Spell.PERMAFROST_DOMAIN && !PermafrostDomainHandler.canNpcCast(npc)) return false;
        if (spell == Spell.MYRIAD_BLOOD_REVERSION && !Blood03DomainHandler.canNpcCastMyriad(npc)) return false;
        if (spell == Spell.SOUL_HOOK && !SoulStateHandler.isSoulRealmEntity(target)) return false;
        if (spell.isNatalSwordArt() && spell != Spell.NATAL_SWORD_DHARMA && !com.teldavo.cultivation.cultivation.sword.NatalSwordNpcRules.canCast(npc, spell)) return false;
        // A sword art needs a sword in the main hand or in a treasure slot; trade stock does not count.
        if ((spell == Spell.FLYING_SWORD || spell == Spell.SWORD_CONVERGENCE || spell == Spell.SKY_SPLITTING_SWORD_AURA)
                && !hasSwordSource(npc)) return false;
        return npc.getCurrentQi() >= spellCostForCast(npc, spell);
    }

    private static boolean hasSwordSource(WanderingCultivatorEntity npc) {
        if (npc.m_21205_().m_41720_() instanceof net.minecraft.world.item.SwordItem) return true;
        for (int slot = 0; slot < WanderingCultivatorEntity.CULTIVATION_TREASURE_SLOTS; slot++) {
            if (npc.getCultivationTreasureSlot(slot).m_41720_() instanceof net.minecraft.world.item.SwordItem) return true;
        }
        return false;
    }

    /**
     * Casts the spell: the cast is admitted when {@link #canCastAtTarget} holds, and the cost is
     * taken from the NPC's qi. The spell's world effect is produced by the spell classes.
     */
    public static CastOutcome castWithOutcome(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell,
                                              @Nullable LivingEntity target) {
        // Meng Po's travel arts carry her to the target, in this level or another: MengPoCombatHooks
        // requests the trip, and the qi is paid at departure (refunded when the trip falls through).
        if (npc instanceof MengPoEntity mengPo && (spell == Spell.SHRINK_EARTH || spell == Spell.SHATTER_VOID)) {
            long cost = spellCostForCast(npc, spell);
            if (npc.getCurrentQi() < cost || !com.teldavo.cultivation.event.MengPoCombatHooks.begin(mengPo, spell, target)) {
                return CastOutcome.FAILED;
            }
            com.teldavo.cultivation.event.MengPoCombatHooks.settleNpcTravel(npc, spell, cost);
            return new CastOutcome(true, List.of());
        }
        if (!canCastAtTarget(npc, spell, target)) return CastOutcome.FAILED;
        // A charged spell (windup, ink seal, glacier burial) enters the NPC's combat channel,
        // which pays its qi tick by tick as a player's charge does.
        if (NpcCombatChannelController.requiresWindup(spell) || spell == Spell.INK_SEAL || spell == Spell.GLACIER_BURIAL) {
            if (!npc.combatChannelForGameTest().begin(npc, spell, target)) return CastOutcome.FAILED;
            if (isCombatSpell(spell)) npc.recordSuccessfulCombatSpell(spell);
            return new CastOutcome(true, List.of());
        }
        // A Moyuan art goes off through the art's NPC cast (MoyuanCombat.castNpc), which pays for it.
        if (spell.isMoyuanArt()) {
            face(npc, target);
            if (!com.teldavo.cultivation.cultivation.moyuan.MoyuanCombat.castNpc(npc, spell)) return CastOutcome.FAILED;
            npc.recordSuccessfulCombatSpell(spell);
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
            ball.setExtraDamage(spell.damage());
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
        } else if (spell == Spell.SPIRIT_UNLOCK) {
            // As the maid's and the beasts' unlock: every binding on the caster goes, then its ward.
            com.teldavo.cultivation.event.SpiritUnbindingHandler.dispelAllBindings((net.minecraft.server.level.ServerLevel) npc.m_9236_(), npc);
            com.teldavo.cultivation.event.SpiritUnbindingHandler.grantWard(npc);
        } else if (spell == Spell.SPIRIT_LOCK) {
            // As the maid's lock: the target is locked, a warded one refuses it.
            refused = !com.teldavo.cultivation.event.SpiritLockHandler.lockEntity(npc, target);
        } else if (spell == Spell.LIGHTNING_ARC) {
            com.teldavo.cultivation.event.LightningArcHandler.cast(npc, target);
        } else if (spell == Spell.FLAME_DASH) {
            var r = com.teldavo.cultivation.event.FlameDashHandler.cast(npc, target.m_146892_().m_82546_(npc.m_146892_()));
            refused = !r.success();
            made = r.dash();
        } else if (spell == Spell.MAGNETIC_REVERSAL) {
            var r = com.teldavo.cultivation.event.MagneticReversalHandler.castNpc(npc);
            refused = !r.success();
            made = r.field();
        } else if (spell == Spell.MIRROR_WATER_CLONE) {
            var r = com.teldavo.cultivation.event.MirrorWaterCloneHandler.castNpc(npc);
            refused = !r.success();
            made = r.effect();
        } else if (spell == Spell.GLACIAL_WALL) {
            var r = com.teldavo.cultivation.event.GlacialWallHandler.castNpc(npc, target);
            refused = !r.success();
            spawned = List.copyOf(r.segments());
        } else if (spell == Spell.DUN_GUANG) {
            refused = !com.teldavo.cultivation.event.DunGuangHandler.castNpc(npc, target);
        } else if (spell == Spell.FIVE_PEAKS_SEAL) {
            var r = com.teldavo.cultivation.event.FivePeaksSealHandler.castNpc(npc, target);
            refused = !r.success();
            spawned = List.copyOf(r.peaks());
        } else if (spell == Spell.KUNLUN_SACRED_TREE) {
            var r = com.teldavo.cultivation.event.KunlunSacredTreeHandler.castNpc(npc, target);
            refused = !r.success();
            made = r.seed();
        } else if (spell == Spell.SPELL_REFLECTION) {
            var r = com.teldavo.cultivation.event.SpellReflectionHandler.castNpc(npc);
            refused = !r.success();
            made = r.field();
        } else if (spell == Spell.NINE_HEAVENS_THUNDER_PRISON) {
            var r = com.teldavo.cultivation.event.NineHeavensThunderPrisonHandler.castNpc(npc, target);
            refused = !r.success();
            made = r.domain();
        } else if (spell == Spell.TIDE_OF_RENEWAL) {
            var r = com.teldavo.cultivation.event.TideOfRenewalHandler.castNpc(npc);
            refused = !r.success();
            made = r.tide();
        } else if (spell == Spell.FROST_MIRROR_ARMOR) {
            var r = com.teldavo.cultivation.event.FrostMirrorArmorHandler.castNpc(npc);
            refused = !r.success();
            made = r.effect();
        } else if (spell == Spell.SPIRIT_ALTAR) {
            var r = com.teldavo.cultivation.event.SpiritAltarHandler.castNpc(npc, target);
            refused = !r.success();
            made = r.altar();
        } else if (spell == Spell.WOODEN_GUARDIAN) {
            var r = com.teldavo.cultivation.event.WoodenGuardianHandler.castNpc(npc, target);
            refused = !r.success();
            made = r.guardian();
        } else if (spell == Spell.RUNE_THUNDER_TRAP) {
            var r = com.teldavo.cultivation.event.RuneThunderTrapHandler.castNpc(npc, target);
            refused = !r.success();
            made = r.trap();
        } else if (npc instanceof MengPoEntity mengPo && (spell == Spell.EARTH_SUPPRESSION || spell == Spell.EARTH_UPHEAVAL)) {
            // Meng Po's earth arts go off through her committed cast, which releases the power.
            refused = !com.teldavo.cultivation.event.MengPoCombatHooks.begin(mengPo, spell, target);
        } else if (spell != Spell.FIREBALL) {
            List<Entity> effect = castOwnPath(npc, spell, target, cost);
            refused = effect == null;
            if (effect != null && !effect.isEmpty()) spawned = effect;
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

    /** The NPC turns its eyes to the target (the arts that aim along its look). */
    private static void face(WanderingCultivatorEntity npc, @Nullable LivingEntity target) {
        if (target != null) npc.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_());
    }

    /**
     * The effect of a spell with no branch of its own in castWithOutcome, made as the maid's ordinary
     * caster makes it for a caster that is not a player: through the spell's handler (its NPC cast
     * where it has one), its projectile launched from the eyes at the target, or the beast caster for
     * a beast art (the qi already paid). The spawned entities, or null when the spell did not go off.
     */
    @Nullable
    private static List<Entity> castOwnPath(WanderingCultivatorEntity npc, Spell spell, @Nullable LivingEntity target, long paid) {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return null;
        face(npc, target);
        Vec3 eye = npc.m_146892_();
        Vec3 aim = target == null ? eye.m_82549_(npc.m_20154_().m_82490_(32.0D)) : target.m_146892_();
        Vec3 direction = aim.m_82546_(eye).m_82541_();
        float damage = SpellScalingHelper.scaledDamageFloat(npc, spell, spell.damage());
        List<Entity> shots = new java.util.ArrayList<>();
        boolean done;
        if (spell.isDemonBloodSpell()) done = castBeastArt(npc, spell, paid);
        else if (spell.isNatalSwordArt()) done = NatalSwordArtHandler.castNpc(npc, spell, target, direction);
        else if (spell.isQingyuanArt()) done = com.teldavo.cultivation.qingyuan.QingyuanCombat.begin(npc, spell);
        else if (spell.isTiankuArt()) done = com.teldavo.cultivation.tianku.TiankuCombat.begin(npc, spell);
        else done = switch (spell) {
            case ICE_LANCE -> {
                IceSwordProjectileEntity lance = new IceSwordProjectileEntity(level, npc);
                lance.setDamage((int) damage);
                lance.m_146884_(IceSwordProjectileEntity.launchPosition(npc, direction));
                lance.launch(direction);
                yield shots.add(lance);
            }
            case SURGING_WAVE -> {
                SurgingWaveProjectileEntity wave = new SurgingWaveProjectileEntity(level, npc);
                Vec3 flat = SurgingWaveProjectileEntity.horizontalLaunchDirection(npc, direction);
                wave.setDamage((int) damage);
                wave.m_146884_(SurgingWaveProjectileEntity.launchPosition(npc, flat));
                wave.launch(flat);
                yield shots.add(wave);
            }
            case STONE_BULLET -> {
                StoneBulletEntity bullet = new StoneBulletEntity(level, npc);
                bullet.setDamage((int) damage);
                bullet.m_146884_(eye.m_82549_(direction.m_82490_(0.8D)));
                bullet.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 2.2F, 0.15F);
                yield shots.add(bullet);
            }
            case FLYING_SWORD -> {
                SwordProjectileEntity sword = new SwordProjectileEntity(level, npc, eye.m_82549_(direction), aim, false, true);
                sword.setDirectHitDamage((int) damage);
                yield shots.add(sword);
            }
            case ARROW_VOLLEY -> {
                for (int i = -1; i <= 1; i++) {
                    Arrow arrow = new Arrow(level, npc);
                    Vec3 spread = direction.m_82524_(i * 0.05F);
                    arrow.m_6686_(spread.f_82479_, spread.f_82480_, spread.f_82481_, 2.5F, 1.0F);
                    arrow.m_36781_(SpellScalingHelper.scaledDamageDouble(npc, spell, 4.0D));
                    shots.add(arrow);
                }
                yield true;
            }
            case LIGHTNING_BOLT -> {
                SpellLightningHelper.strike(level, npc, aim, SpellScalingHelper.scaledDamageFloat(npc, spell, 8.0F));
                yield true;
            }
            case WIND_BLADE -> FengRenShuHandler.cast(npc, direction, 1.0D);
            case SWORD_RING -> YuJianJueHandler.cast(npc, direction, 1.0D);
            case SUN_FLARE -> SunFlareHandler.cast(npc, 80);
            case WITHER_TOUCH -> WitherTouchHandler.cast(npc, target);
            case BLOOD_SPIKE -> BloodSpikeHandler.cast(npc, direction, damage).success();
            case BLOOD_SHADOW_DASH -> BloodShadowDashHandler.cast(npc, direction).success();
            case BLOOD_DEMON_BLADE_ART -> BloodDemonBladeArtHandler.castNpc(npc, target).success();
            case PERMAFROST_DOMAIN -> PermafrostDomainHandler.castNpc(npc).success();
            case MYRIAD_BLOOD_REVERSION -> Blood03DomainHandler.castMyriadNpc(npc).success();
            case SOUL_HOOK -> SoulHookHandler.start(npc, target);
            case POISON_MIST -> poisonMist(level, npc);
            case EARTH_SPIKE -> earthSpike(level, npc, target);
            case SOARING -> selfEffect(npc, MobEffects.f_19620_, 60, 1);
            case SPEED_BURST -> selfEffect(npc, MobEffects.f_19596_, 200, 1);
            case INVISIBILITY -> selfEffect(npc, MobEffects.f_19609_, 200, 0);
            case IRON_BODY -> selfEffect(npc, MobEffects.f_19606_, 200, 1);
            case WATER_AFFINITY -> selfEffect(npc, MobEffects.f_19608_, 600, 0);
            case NIGHT_EYE -> selfEffect(npc, MobEffects.f_19611_, 1200, 0);
            case FIRE_PROTECTION -> selfEffect(npc, MobEffects.f_19607_, 400, 0);
            case HEALING_TOUCH -> {
                if (npc.m_21223_() >= npc.m_21233_() * 0.9F) yield false;
                npc.m_5634_(SpellScalingHelper.scaledDamageFloat(npc, spell, 6.0F));
                yield true;
            }
            case FIRE_LOTUS_SHIELD -> FireLotusShieldHandler.cast(npc);
            case WARD_DOMAIN -> ZhenYueJinZhangHandler.cast(npc, 0);
            case TAISHANG_LIFE_BALANCE -> LifeBalanceHandler.castMark(npc, target);
            case REALM_PRESSURE -> RealmPressureHandler.castMaid(npc, target);
            case CLEAR_MIND -> clearHarmfulEffects(npc) > 0;
            default -> false;
        };
        // A launch goes off when the level took at least one of its shots and kept it.
        boolean launch = !shots.isEmpty();
        shots.removeIf(shot -> !level.m_7967_(shot) || shot.m_213877_());
        return done && (!launch || !shots.isEmpty()) ? shots : null;
    }

    /** Refused while the effect is on (no refresh), as the maid's self-casts. */
    private static boolean selfEffect(WanderingCultivatorEntity npc, net.minecraft.world.effect.MobEffect effect, int ticks, int amplifier) {
        return !npc.m_21023_(effect) && com.teldavo.cultivation.cultivation.ImmortalBodyEffects.add(npc,
                new MobEffectInstance(effect, ticks, amplifier), npc);
    }

    /** The poison mist around the NPC (4 blocks): every body it may fight, past the personal shields, is poisoned. */
    private static boolean poisonMist(ServerLevel level, WanderingCultivatorEntity npc) {
        java.util.function.Predicate<LivingEntity> foe = entity -> npc.canUseCombatTarget(entity)
                && SoulStateHandler.canOrdinaryAffect(npc, entity) && SectCombatHandler.canApplyOffensiveEffect(npc, entity);
        Set<java.util.UUID> shielded = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(
                level, npc.m_20191_().m_82399_(), 4.0D, npc, 1.0F, foe::test);
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, npc.m_20191_().m_82400_(4.0D), foe)) {
            if (shielded.contains(victim.m_20148_()) || PersonalSpiritShieldHandler.interceptDirectSpellHit(
                    victim, victim.m_20191_().m_82399_(), 1.0F, npc)) continue;
            com.teldavo.cultivation.event.SpellDotOriginHandler.applyEffect(victim, npc,
                    new MobEffectInstance(MobEffects.f_19614_, 100, 1), SpellElement.EARTH, Spell.POISON_MIST);
        }
        com.teldavo.cultivation.network.PoisonMistVisualPacket.sendArea(level, npc.m_20182_(), 4.0F, 100, npc.m_20148_().hashCode());
        return true;
    }

    /** The earth spike bursts at the target's feet (entities only), past the personal shields of the bodies it may fight. */
    private static boolean earthSpike(ServerLevel level, WanderingCultivatorEntity npc, @Nullable LivingEntity target) {
        if (target == null) return false;
        float power = (float) Math.max(0.5D, Math.min(6.0D, 2.5D * Math.sqrt(SpellScalingHelper.damageMultiplier(npc, Spell.EARTH_SPIKE))));
        Vec3 point = target.m_20182_();
        Set<java.util.UUID> shielded = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(level, point,
                SpellExplosionMarker.vanillaEntityEffectRadius(power), npc, SpellExplosionMarker.conservativeVanillaDamageEquivalent(power),
                entity -> npc.canUseCombatTarget(entity)
                        && !com.teldavo.cultivation.event.SectProtectionDomeHandler.isEntityProtectedByOwnDome(entity, npc)
                        && SoulStateHandler.canOrdinaryAffect(npc, entity) && SectCombatHandler.canApplyOffensiveEffect(npc, entity));
        try (SpellExplosionMarker.Scope origin = SpellExplosionMarker.spellOrigin(Spell.EARTH_SPIKE);
             SpellExplosionMarker.Scope element = SpellExplosionMarker.spellElement(SpellElement.EARTH);
             SpellExplosionMarker.Scope transaction = SpellExplosionMarker.spellExplosion(shielded)) {
            SpellExplosionMarker.explodeEntitiesOnly(level, npc, point, power);
        }
        return true;
    }

    /** Whether an NPC of the race and form can learn the spell: in beast form only the beast arts. */
    public static boolean isLearnableByNpc(@Nullable Spell spell, @Nullable com.teldavo.cultivation.cultivation.race.Race race,
                                           boolean humanForm) {
        if (spell == null) return false;
        boolean demon = race == com.teldavo.cultivation.cultivation.race.Race.DEMON;
        // Race-only arts: the transformation (and devouring) belong to the demon race, which also
        // learns the transformation in beast form (or it could never turn human again).
        if (spell == Spell.DEMON_TRANSFORMATION || spell == Spell.TUN_SHI_BEN_YUAN) return demon;
        // The demon-blood arts (Bai She's half form aside) are the demon race's own: learnt in either body.
        if (demon && spell.isDemonBloodSpell() && spell != Spell.BAISHE_HALF_FORM) return true;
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

    /** The wind-ups an NPC channels at a siege barrier (NpcCombatChannelController.beginSiege) and releases at full charge. */
    private static final Set<Spell> SIEGE_WINDUPS = Collections.unmodifiableSet(EnumSet.of(
            Spell.GREAT_FIREBALL, Spell.SKY_SPLITTING_SWORD_AURA, Spell.SWORD_CONVERGENCE));

    /**
     * The spells an NPC can fire at a siege barrier: its damaging combat spells, charged ones as
     * siege wind-ups, and its passive Sword Aura on the aura's cadence.
     */
    public static List<Spell> siegeBarrierSpells() {
        List<Spell> out = new java.util.ArrayList<>(List.of(Spell.SWORD_AURA));
        for (Spell spell : SUPPORTED) {
            if (spell != Spell.SWORD_AURA && isCombatSpell(spell) && spell.damage() > 0
                    && (!spell.chargeable() || SIEGE_WINDUPS.contains(spell))) out.add(spell);
        }
        return out;
    }

    /** A fireball may breach an obstacle between the NPC and its target. */
    public static boolean isObstacleBreachSpell(@Nullable Spell spell) {
        return spell != null && OBSTACLE_BREACH_SPELLS.contains(spell);
    }

    /** Held by a control the NPC's channels yield to (as NpcCombatChannelController's), or stunned by the palm thunder. */
    static boolean siegeControlled(WanderingCultivatorEntity npc) {
        return npc.m_21023_(com.teldavo.cultivation.registry.ModEffects.PALM_THUNDER_STUN.get())
                || npc.m_21023_(com.teldavo.cultivation.registry.ModEffects.MERIDIAN_FROZEN.get())
                || com.teldavo.cultivation.event.WaterPrisonHandler.isImprisoned(npc)
                || com.teldavo.cultivation.event.SpiritLockHandler.isEntityLocked(npc)
                || com.teldavo.cultivation.event.SoulHookHandler.isActionLocked(npc)
                || com.teldavo.cultivation.event.IceShellRestraintHandler.isRestrained(npc)
                || com.teldavo.cultivation.event.TimeStasisHandler.isEntityStopped(npc);
    }

    /**
     * Whether the NPC can fire the spell at the barrier now: a known siege spell of its realm, the
     * sword arts with a sword in hand, the Sword Aura on its cadence, the barrier a valid target of
     * its unit (DemonSiegeBombardment.validBarrier: its battle, not retreating, in sight) and the
     * whole cost (a wind-up's whole channel) affordable. Nothing is changed.
     */
    public static boolean canCastAtSiegeBarrier(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell,
                                                @Nullable com.teldavo.cultivation.event.SectProtectionDomeHandler.BarrierHit barrier) {
        if (npc == null || spell == null || !knows(npc, spell) || !siegeBarrierSpells().contains(spell)
                || !Spell.canCastAtRealm(spell, npc.getRealm()) || siegeControlled(npc)
                || !com.teldavo.cultivation.cultivation.siege.DemonSiegeBombardment.validBarrier(npc, barrier)) return false;
        boolean swordArt = spell == Spell.SWORD_AURA || spell == Spell.SWORD_CONVERGENCE || spell == Spell.SKY_SPLITTING_SWORD_AURA;
        if (swordArt && !(npc.m_21205_().m_41720_() instanceof net.minecraft.world.item.SwordItem)) return false;
        if (spell == Spell.SWORD_AURA && !com.teldavo.cultivation.event.NpcPassiveSpellHandler.swordAuraDue(npc)) return false;
        return npc.getCurrentQi() >= (SIEGE_WINDUPS.contains(spell) ? NpcCombatChannelController.projectedQiCost(npc, spell)
                : siegeCastCost(npc, spell));
    }

    private static long siegeCastCost(WanderingCultivatorEntity npc, Spell spell) {
        // The Sword Aura costs what its passive strike costs.
        return spell == Spell.SWORD_AURA ? channelQiCost(npc, spell, 2L) : spellCostForCast(npc, spell);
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

    /** Where a siege launch starts: {@code ahead} blocks toward the barrier, but never nearer than a quarter block to it. */
    private static net.minecraft.world.phys.Vec3 siegeLaunch(net.minecraft.world.phys.Vec3 eye,
                                                             net.minecraft.world.phys.Vec3 toward, double ahead, double toBarrier) {
        return eye.m_82549_(toward.m_82490_(Math.max(0.0D, Math.min(ahead, toBarrier - 0.25D))));
    }

    /**
     * Fires the spell at the barrier as admitted by canCastAtSiegeBarrier. A wind-up starts the
     * siege channel (nothing spawned yet); a Fireball or Sword Aura is a real projectile launched
     * from the eyes at the barrier, the caster paying (the shield pays only when it arrives), and a
     * launch the world refuses costs nothing. Any other spell strikes the barrier with its damage.
     */
    public static CastOutcome castAtSiegeBarrier(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell,
                                                 @Nullable com.teldavo.cultivation.event.SectProtectionDomeHandler.BarrierHit barrier) {
        if (!canCastAtSiegeBarrier(npc, spell, barrier)) return CastOutcome.FAILED;
        if (SIEGE_WINDUPS.contains(spell)) {
            return npc.combatChannelForGameTest().beginSiege(npc, spell, barrier)
                    ? new CastOutcome(true, List.of()) : CastOutcome.FAILED;
        }
        long cost = siegeCastCost(npc, spell);
        if (spell == Spell.FIREBALL || spell == Spell.SWORD_AURA) {
            net.minecraft.world.phys.Vec3 eye = npc.m_146892_();
            net.minecraft.world.phys.Vec3 toward = barrier.hitPos().m_82546_(eye).m_82541_();
            double reach = eye.m_82554_(barrier.hitPos());
            Entity shot;
            if (spell == Spell.SWORD_AURA) {
                shot = com.teldavo.cultivation.event.NpcPassiveSpellHandler.fireSwordAura(npc, siegeLaunch(eye, toward, 0.8D, reach), toward);
                if (shot == null) return CastOutcome.FAILED;
            } else {
                if (!npc.deductQi(cost)) return CastOutcome.FAILED;
                com.teldavo.cultivation.entity.TeldavoFireballEntity ball = new com.teldavo.cultivation.entity.TeldavoFireballEntity(
                        npc.m_9236_(), npc, toward.f_82479_, toward.f_82480_, toward.f_82481_, 1);
                ball.setExtraDamage(com.teldavo.cultivation.util.SpellScalingHelper.scaledDamage(npc, spell));
                ball.m_146884_(siegeLaunch(eye, toward, 1.0D, reach));
                if (!npc.m_9236_().m_7967_(ball)) {
                    npc.addQi(cost);
                    return CastOutcome.FAILED;
                }
                shot = ball;
            }
            npc.recordSuccessfulCombatSpell(spell);
            return new CastOutcome(true, List.of(shot));
        }
        if (!npc.deductQi(cost)) return CastOutcome.FAILED;
        com.teldavo.cultivation.event.SectProtectionDomeHandler.consumeSpellBarrierHit(npc.m_9236_(), barrier, spell.damage(), npc);
        npc.recordSuccessfulCombatSpell(spell);
        return new CastOutcome(true, List.of());
    }

    /** A siege channel goes on while the NPC could still fire it at the barrier as it stands now (its qi was paid as it charged). */
    public static boolean canContinueSiegeChannel(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell,
                                                  @Nullable com.teldavo.cultivation.event.SectProtectionDomeHandler.BarrierHit barrier) {
        return npc != null && spell != null && knows(npc, spell) && !siegeControlled(npc)
                && com.teldavo.cultivation.cultivation.siege.DemonSiegeBombardment.validBarrier(npc, refreshSiegeBarrier(npc, barrier));
    }

    /**
     * The channelled siege cast goes off at full charge (the qi was paid during the channel), aimed
     * at the barrier as it stands now and launched outside it, as the maid's charged casts: the
     * great fireball at full charge, the mega sky-splitting aura, the eight converging swords.
     * False when the barrier is gone or the world admits nothing.
     */
    public static boolean completeSiegeCastPrepaid(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell,
                                                   @Nullable com.teldavo.cultivation.event.SectProtectionDomeHandler.BarrierHit barrier) {
        com.teldavo.cultivation.event.SectProtectionDomeHandler.BarrierHit now = refreshSiegeBarrier(npc, barrier);
        if (npc == null || spell == null || now == null) return false;
        return releaseCharged(npc, spell, now.hitPos(), null);
    }

    /**
     * A wind-up released at full charge from the NPC's eyes at the aim point (launched short of it),
     * as the maid's charged casts: the great fireball, the mega sky-splitting aura, the eight
     * converging swords, and at a target the heaven-piercing cone, the star fall and the fire lotus.
     */
    private static boolean releaseCharged(WanderingCultivatorEntity npc, Spell spell, Vec3 aim, @Nullable LivingEntity target) {
        net.minecraft.world.level.Level level = npc.m_9236_();
        net.minecraft.world.phys.Vec3 eye = npc.m_146892_();
        net.minecraft.world.phys.Vec3 toward = aim.m_82546_(eye).m_82541_();
        double reach = eye.m_82554_(aim);
        double multiplier = com.teldavo.cultivation.util.SpellScalingHelper.damageMultiplier(npc, spell);
        switch (spell) {
            case GREAT_FIREBALL -> {
                com.teldavo.cultivation.entity.GreatFireballEntity ball = new com.teldavo.cultivation.entity.GreatFireballEntity(
                        level, npc, toward.f_82479_, toward.f_82480_, toward.f_82481_, 3000);
                ball.setDamageMultiplier(multiplier);
                ball.m_146884_(siegeLaunch(eye, toward, 2.0D, reach));
                return level.m_7967_(ball);
            }
            case SKY_SPLITTING_SWORD_AURA -> {
                com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity aura = new com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity(
                        level, npc, siegeLaunch(eye, toward, 2.0D, reach), toward, true);
                aura.setDamage(com.teldavo.cultivation.util.SpellScalingHelper.scaledDamageFloat(npc, spell,
                        com.teldavo.cultivation.util.SpellBalanceTable.skySplittingChargedBaseDamage(
                                com.teldavo.cultivation.cultivation.spell.PlayerChargeTimeline.fullStrengthBaseCharge(spell))));
                return level.m_7967_(aura);
            }
            case SWORD_CONVERGENCE -> {
                boolean admitted = false;
                for (int i = 0; i < 8; i++) {
                    net.minecraft.world.phys.Vec3 spread = toward.m_82524_((i - 3.5F) * 0.1F);
                    com.teldavo.cultivation.entity.SwordProjectileEntity sword = new com.teldavo.cultivation.entity.SwordProjectileEntity(
                            level, npc, siegeLaunch(eye, spread, 1.2D, reach).m_82520_(0.0D, 0.2D + (i % 3) * 0.25D, 0.0D),
                            aim, true, false);
                    sword.setDirectHitDamage(com.teldavo.cultivation.entity.SwordProjectileEntity.scaledConvergenceDamage(
                            spell.damage(), multiplier));
                    admitted |= level.m_7967_(sword);
                }
                return admitted;
            }
            case HEAVEN_PIERCING_CONE -> {
                HeavenPiercingConeEntity cone = new HeavenPiercingConeEntity(level, npc);
                double speed = HeavenPiercingConeEntity.velocityForChargeTicks(100);
                cone.configure((float) SpellScalingHelper.scaledDamageDouble(npc, spell, Math.min(40.0D, spell.damage() * Math.pow(speed, 1.5D))),
                        speed, HeavenPiercingConeEntity.stageForChargeTicks(100), 100, false);
                Vec3 spawn = HeavenPiercingConeEntity.safeSideLaunchPosition(level, npc, toward);
                cone.m_146884_(spawn);
                cone.m_20256_(HeavenPiercingConeEntity.aimDirectionFromSide(spawn, aim, toward).m_82490_(speed));
                return level.m_7967_(cone);
            }
            case STAR_FALL -> {
                MeteorEntity meteor = new MeteorEntity(level, npc, aim.m_82520_(0.0D, 80.0D, 0.0D), aim, 2, 10.0F);
                meteor.setDamageMultiplier(multiplier);
                return level.m_7967_(meteor);
            }
            case BUDDHA_FIRE_LOTUS -> {
                // The spirit roots as bit flags: 1 metal, 2 wood, 4 water, 8 fire, 16 earth, 32 pure.
                QiElement[] elements = {QiElement.METAL, QiElement.WOOD, QiElement.WATER, QiElement.FIRE, QiElement.EARTH};
                int flags = SpiritRootBonusHelper.hasPureRoot(npc.getSpiritRoot()) ? 32 : 0;
                for (int i = 0; i < elements.length; i++) {
                    if (SpiritRootBonusHelper.hasRootElement(npc.getSpiritRoot(), elements[i])) flags |= 1 << i;
                }
                long charge = PlayerChargeTimeline.fullStrengthBaseCharge(spell);
                BuddhaFireLotusEntity lotus = new BuddhaFireLotusEntity(level, npc);
                lotus.configure(SpellScalingHelper.scaledDamageFloat(npc, spell, spell.damage()) * SpellBalanceTable.buddhaFireLotusChargeMultiplier(charge),
                        SpellBalanceTable.buddhaFireLotusRadius(charge), (int) charge, flags, target);
                Vec3 spawn = eye.m_82549_(toward.m_82490_(1.2D)).m_82520_(0.0D, -0.12D, 0.0D);
                lotus.m_146884_(spawn);
                lotus.m_20256_(aim.m_82546_(spawn).m_82541_().m_82490_(0.68D));
                return level.m_7967_(lotus);
            }
            default -> {
                return false;
            }
        }
    }

    /** A charged (mega) cast resolves at its target (the qi was paid up front); false when the target is unusable. */
    public static boolean completeMegaCastPrepaid(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell,
                                                  @Nullable LivingEntity target) {
        if (npc == null || spell == null || !npc.m_6084_() || !CHARGEABLE_SUPPORTED.contains(spell)) return false;
        if (target == null || !target.m_6084_() || !npc.canUseCombatTarget(target)) return false;
        // The natal sword's Dharma goes off through its handler's NPC release, a wind-up released at
        // full charge at the target, any other spell as its ordinary cast (the qi already paid).
        face(npc, target);
        boolean done = spell == Spell.NATAL_SWORD_DHARMA ? NatalSwordArtHandler.castNpcDharma(npc, target)
                : NpcCombatChannelController.requiresWindup(spell) ? releaseCharged(npc, spell, target.m_146892_(), target)
                : castOwnPath(npc, spell, target, megaCost(spell)) != null;
        if (!done) return false;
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
        // A bound NPC that knows Spirit Unlock frees itself with it.
        if (com.teldavo.cultivation.event.SpiritUnbindingHandler.hasAnyBinding(npc) && knows(npc, Spell.SPIRIT_UNLOCK))
            return cast(npc, Spell.SPIRIT_UNLOCK, null);
        // A frozen NPC that knows Clear Mind, at a realm that may cast it, cleanses itself and pays
        // the spell's Qi; the cure drops the Frozen mirror, which lets its freeze go.
        if (npc.m_21023_(com.teldavo.cultivation.registry.ModEffects.FROZEN.get()) && knows(npc, Spell.CLEAR_MIND)
                && Spell.canCastAtRealm(Spell.CLEAR_MIND, npc.getRealm())) {
            long cost = spellCost(npc, Spell.CLEAR_MIND);
            if (npc.getCurrentQi() < cost || clearHarmfulEffects(npc) == 0) return false;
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

    /**
     * The carried treasure ability the NPC's tactics choose ({@link NpcCombatTactics#chooseCombatTreasure}) among
     * those usable now: off cooldown, affordable, the NPC free to act, and the target in the ability's reach.
     */
    @Nullable
    private static NpcCombatTactics.TreasureAction bestCarriedTreasure(WanderingCultivatorEntity npc, @Nullable LivingEntity target) {
        if (target == null || !target.m_6084_() || npc.isNpcSoulState()
                || npc.blocksRealResourceSpendForSectAmbientPresentation()
                || !com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService.canBeginActivation(npc)) return null;
        List<NpcCombatTactics.TreasureAction> usable = new java.util.ArrayList<>();
        for (net.minecraft.world.item.ItemStack stack : carriedTreasures(npc)) {
            if (!com.teldavo.cultivation.cultivation.ImmortalForce.canUse(npc, stack)) continue;
            com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment treasure =
                    (com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment) stack.m_41720_();
            for (com.teldavo.cultivation.cultivation.equipment.TreasureAbilityInput input
                    : com.teldavo.cultivation.cultivation.equipment.TreasureAbilityInput.values()) {
                com.teldavo.cultivation.cultivation.equipment.TreasureAbility ability = treasure.abilityFor(input);
                if (ability == null
                        || !com.teldavo.cultivation.cultivation.equipment.EquipmentProcCooldowns.isReady(npc, stack, ability)
                        || !com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService.canAffordActivation(npc, ability)
                        || !com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService.canUseAtTarget(npc, ability, target)) continue;
                usable.add(new NpcCombatTactics.TreasureAction(stack, ability));
            }
        }
        return NpcCombatTactics.chooseCombatTreasure(npc, target, usable);
    }

    /** Uses the best carried treasure ability on the target. */
    public static TreasureCastOutcome castBestCarriedTreasure(@Nullable WanderingCultivatorEntity npc, @Nullable LivingEntity target) {
        if (npc == null) return TreasureCastOutcome.NONE;
        NpcCombatTactics.TreasureAction choice = bestCarriedTreasure(npc, target);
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
