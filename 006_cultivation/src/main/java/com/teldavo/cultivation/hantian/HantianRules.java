/*
 * Decides whether an entity may use Hantian body arts, which moves it has unlocked, and how much
 * damage and area reach they carry. It also builds the damage source those strikes use. Players
 * are checked through their cultivation capability. Any other LivingEntity is handed to
 * HantianNpcCombat, so the package-private overloads give combat code one entry point for both
 * kinds. Damage combines a per-move base from physique and constitution with last-stand, technique
 * and origin multipliers.
 */
package com.teldavo.cultivation.hantian;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.HantianOrigin;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanCombat;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.HantianTechnique;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.MoyuanCastEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * Hantian combat shared by human forms.
 */
public final class HantianRules {
    /** Damage type of body-art strikes. */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("teldavo_cultivation", "body_art"));

    private HantianRules() {}

    public static CultivationData data(Player player) {
        // Null when the player has no cultivation capability.
        return CultivationCapability.get(player).orElse(null);
    }

    public static boolean eligible(Player player) {
        CultivationData data = data(player);
        boolean lastStand = HantianLastStand.active(data);
        // Requires an equipped technique and either mode enabled or last stand. The player must be
        // alive, not spectating, not riding, and not in water or lava. Both hands must be empty
        // unless in last stand. No container other than the player's own inventory may be open.
        // Beast form rules the player out, and Moyuan combat must allow the action.
        return data != null && HantianTechnique.equipped(data) && (lastStand || data.isSpellEnabled(Spell.HANTIAN_MODE))
                && player.m_6084_() && !player.m_5833_() && !player.m_20159_() && !player.m_20072_() && !player.m_20077_()
                && (lastStand || player.m_21205_().m_41619_() && player.m_21206_().m_41619_()) && player.f_36096_ == player.f_36095_
                && !BeastPlayerAttackRules.inBeastForm(data.getRace(), data.isHumanForm(), data.getBloodline())
                && MoyuanCombat.actionAllowed(player);
    }

    /** Punch and guard stay available during last stand even when their spells are disabled. */
    public static boolean enabled(Player player, HantianAction action) {
        CultivationData data = data(player);
        // eligible fails on missing data, so data is non-null by the time the unlock check reads
        // it.
        return eligible(player) && action.spell != null && HantianTechnique.unlocked(data, action.spell)
                && (data.isSpellEnabled(action.spell)
                        || (action == HantianAction.PUNCH || action == HantianAction.GUARD) && HantianLastStand.active(data));
    }

    static boolean eligible(LivingEntity actor) {
        return actor instanceof Player player ? eligible(player) : HantianNpcCombat.eligible(actor);
    }

    static boolean enabled(LivingEntity actor, HantianAction action) {
        return actor instanceof Player player ? enabled(player, action) : HantianNpcCombat.enabled(actor, action);
    }

    static int constitution(LivingEntity actor) {
        return actor instanceof Player player ? ZhenyuanBonusHelper.totalConstitution(data(player)) : HantianNpcCombat.constitution(actor);
    }

    static float damage(LivingEntity actor, HantianAction action) {
        return actor instanceof Player player ? damage(data(player), action) : HantianNpcCombat.damage(actor, action);
    }

    /** Area radius grows with realm, capped at ten steps. */
    static double radius(LivingEntity actor) {
        // Mobs use the realm's major rank. Rank 3 gives 3.8, and any rank of 10 or more gives the
        // maximum of 8.
        return actor instanceof Player player ? radius(player)
                : 2.0 + Math.min(10, HantianNpcCombat.realm(actor).majorRank()) * 0.6;
    }

    /**
     * Base damage from physique (bone) and constitution, scaled by last stand,
     * technique and origin multipliers.
     */
    public static float damage(CultivationData data, HantianAction action) {
        // Negative stat totals count as zero, so base damage never drops below the move's
        // constant.
        double bone = Math.max(0, ZhenyuanBonusHelper.totalPhysique(data));
        double constitution = Math.max(0, ZhenyuanBonusHelper.totalConstitution(data));
        return (float)(baseDamage(action, bone, constitution) * (HantianLastStand.active(data) ? 1.25 : 1.0)
                * HantianTechnique.bodyDamageMultiplier(data) * HantianOrigin.damageMultiplier(data));
    }

    static double baseDamage(HantianAction action, double bone, double constitution) {
        // Each move has a constant plus a bone share, and stomp and land add constitution too. For
        // example, a kick with bone 10 deals 13.5 before multipliers. Moves not listed fall back
        // to 3 plus 0.3 per bone point.
        return switch (action) {
            case PUNCH -> 4.0 + bone * 0.65;
            case KICK -> 6.0 + bone * 0.75;
            case STOMP -> 8.0 + constitution * 0.35 + bone * 0.35;
            case LAND -> 10.0 + constitution * 0.5 + bone * 0.35;
            case THROW, CARRY_DASH -> 12.0 + bone * 0.75;
            default -> 3.0 + bone * 0.3;
        };
    }

    /** Mobs may only hit their current target, and cultivators only targets they may fight. */
    public static boolean canHit(LivingEntity player, LivingEntity target) {
        if (player instanceof Mob mob && (mob.m_5448_() != target
                || mob instanceof WanderingCultivatorEntity npc && !npc.canUseCombatTarget(target))) return false;
        // Every attacker, mob or player, must still pass the Moyuan hit check.
        return MoyuanCastEntity.canHit(player, target);
    }

    public static DamageSource source(LivingEntity player, HantianAction action) {
        // Looks up the body-art damage type in the level's registry and names the actor as the
        // direct attacker.
        Holder.Reference<DamageType> holder = player.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(DAMAGE);
        return SpellDamageSourceHelper.markOrigin(
                SpellDamageSourceHelper.markSpell(new DamageSource(holder, player)), action.spell);
    }

    public static double radius(Player player) {
        CultivationData data = data(player);
        // Players use the realm's ordinal: ordinal 4 gives 4.4, and any ordinal of 10 or more
        // gives 8. Without data the radius is 2.
        return data == null ? 2.0 : 2.0 + Math.min(10, data.getRealm().ordinal()) * 0.6;
    }
}
