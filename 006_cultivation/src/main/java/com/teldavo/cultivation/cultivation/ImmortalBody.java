package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The Immortal Body (仙体): the physical blessing carried by the realms that hold the immortal
 * force. The flawless body grants body defense, zhenyuan, cheaper spells, reduced incoming spell
 * damage and Qi recovery; the loose-immortal realm carries the lesser loose spirit instead.
 */
public enum ImmortalBody {

    /** No Immortal Body — a mortal vessel. */
    NONE("none"),
    /** The Immortal Body proper — flawless flesh. */
    FLAWLESS("flawless"),
    /** The loose spirit — the lesser body carried in the loose-immortal realm. */
    LOOSE_SPIRIT("loose_spirit");

    /** Flat body-defense bonus of the flawless body. */
    public static final int BODY_DEFENSE_BONUS = 50;

    /** Zhenyuan bonus on every axis but the Agility axis. */
    public static final int ZHENYUAN_BONUS = 100;

    /** Zhenyuan bonus on the Agility axis (axis 2). */
    public static final int AGILITY_BONUS = 50;

    /** Incoming-damage multiplier for spells below the immortal tier. */
    public static final double BELOW_IMMORTAL_SPELL_MULTIPLIER = 0.1;
    /** Incoming-damage multiplier for five-element spells. */
    public static final double FIVE_ELEMENT_SPELL_MULTIPLIER = 0.7;
    /** Incoming-damage multiplier for soul-path spells. */
    public static final double SOUL_PATH_SPELL_MULTIPLIER = 0.5;

    /** Spell-cost multiplier a bearer of the Immortal Body gets on every technique. */
    public static final double SPELL_COST_MULTIPLIER = 0.9;

    /** Percent of the Qi capacity recovered every second. */
    public static final int RECOVERY_PERCENT_PER_SECOND = 1;

    /** The loose spirit's chance to dodge an incoming hit outright. */
    public static final double LOOSE_DODGE_CHANCE = 0.33;

    /** The loose spirit's bane multiplier. */
    public static final double LOOSE_BANE_MULTIPLIER = 5.0;

    /** The loose spirit's lightning multiplier. */
    public static final double LOOSE_LIGHTNING_MULTIPLIER = 2.0;

    /** Percent of max health shown with the loose spirit's bane and lightning lines. */
    public static final int LOOSE_DIRECT_HEALTH_PERCENT = 5;

    /** The slowness a struck loose spirit suffers (4th tier) and how long it lasts. */
    public static final int LOOSE_LIGHTNING_SLOW_AMPLIFIER = 3;
    /**
     * Read as ticks. At 20 ticks per second this is one second, and the tooltip shows it as
     * LOOSE_LIGHTNING_SLOW_TICKS / 20 whole seconds.
     */
    public static final int LOOSE_LIGHTNING_SLOW_TICKS = 20;

    /** The loose spirit's recovery: this many thousandths of the Qi capacity, per second (0.1%). */
    public static final int LOOSE_RECOVERY_PERMILLE_PER_SECOND = 1;

    /**
     * Suffix of every translation key built below, so changing it changes all of this body's keys.
     */
    private final String id;

    ImmortalBody(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean flawless() {
        return this == FLAWLESS;
    }

    /** True for the loose spirit — the lesser body of the loose-immortal realm. */
    public boolean looseSpirit() {
        return this == LOOSE_SPIRIT;
    }

    /**
     * The loose-immortal check comes before the force check, so that realm yields LOOSE_SPIRIT
     * even if it holds the force. A null realm gives NONE.
     */
    public static ImmortalBody of(@Nullable Realm realm) {
        // The loose-immortal realm carries the lesser loose spirit, not the flawless body.
        if (realm == Realm.LOOSE_IMMORTAL) return LOOSE_SPIRIT;
        return realm != null && ImmortalForce.holds(realm) ? FLAWLESS : NONE;
    }

    /**
     * A null data or a soul without its body gives NONE whatever the realm.
     */
    public static ImmortalBody of(@Nullable CultivationData data) {
        // A soul without its body holds no immortal body.
        return data == null || data.isSoulState() ? NONE : of(data.getRealm());
    }

    /** Resolves the body of any entity that carries cultivation data. */
    public static ImmortalBody of(@Nullable LivingEntity entity) {
        // Lookup order: player capability, maid state, wandering cultivator, CultivatorLike, then
        // beast capability. Anything else is NONE.
        if (entity == null) return NONE;
        if (entity instanceof Player player) {
            return CultivationCapability.get(player).map(ImmortalBody::of).orElse(NONE);
        }
        MaidCultivationState maid = MaidCultivationAccess.find(entity);
        if (maid != null) return of(maid.data());
        // Tested ahead of the CultivatorLike branch so that a wanderer in soul state holds no
        // body.
        if (entity instanceof WanderingCultivatorEntity npc) {
            return npc.isNpcSoulState() ? NONE : of(npc.getRealm());
        }
        if (entity instanceof CultivatorLike cultivator) return of(cultivator.getRealm());
        return BeastCapability.get(entity).map(data -> of(data.getRealm())).orElse(NONE);
    }

    /** Flat body-defense bonus. */
    public int bodyDefenseBonus() {
        return flawless() ? BODY_DEFENSE_BONUS : 0;
    }

    /** Flat zhenyuan bonus on the given axis (0-4); the Agility axis (2) gets the smaller bonus. */
    public int zhenyuanBonus(int axis) {
        // An axis outside 0-4 yields 0 rather than failing.
        if (!flawless() || axis < 0 || axis > 4) return 0;
        return axis == 2 ? AGILITY_BONUS : ZHENYUAN_BONUS;
    }

    /** Flat zhenyuan bonus on the given axis. */
    public int zhenyuanBonus(CultivationData.ZhenyuanAttr attr) {
        // The enum ordinal is the axis, so ZhenyuanAttr's declaration order decides which
        // attribute gets the smaller Agility bonus.
        return attr == null ? 0 : zhenyuanBonus(attr.ordinal());
    }

    /** The loaded zhenyuan vector with the body's per-axis bonuses folded in, saturating. */
    public int[] addZhenyuan(@Nullable int[] attrs) {
        // Mutates and returns the same array. A null array, or any body but FLAWLESS, comes back
        // untouched. Only the first five slots are ever changed.
        if (attrs == null || !flawless()) return attrs;
        for (int axis = 0; axis < attrs.length && axis < 5; axis++) {
            // Summed in long so a value near Integer.MAX_VALUE clamps instead of wrapping. For
            // example, MAX_VALUE - 10 + 100 stays MAX_VALUE.
            long folded = (long) attrs[axis] + zhenyuanBonus(axis);
            attrs[axis] = (int) Math.min(Integer.MAX_VALUE, folded);
        }
        return attrs;
    }

    /** Multiplier on spell costs. */
    public double spellCostMultiplier() {
        return flawless() ? SPELL_COST_MULTIPLIER : 1.0;
    }

    /**
     * Recovery in Qi units per second for the given capacity: one percent, rounded up, so any
     * nonzero capacity recovers at least one unit per second.
     */
    public static long recoveryPerSecond(long maxQi) {
        if (maxQi <= 0L) return 0L;
        // Ceiling of maxQi / 100: 250 gives 3, 200 gives 2, 1 gives 1. Zero or negative gives 0.
        return maxQi / 100L + (maxQi % 100L == 0L ? 0L : 1L);
    }

    /** The loose spirit's recovery: {@link #LOOSE_RECOVERY_PERMILLE_PER_SECOND} of capacity/s. */
    public static long looseRecoveryPerSecond(long maxQi) {
        if (maxQi <= 0L) return 0L;
        // Ceiling of maxQi / 1000: 1500 gives 2, 999 gives 1.
        return maxQi / 1000L + (maxQi % 1000L == 0L ? 0L : 1L);
    }

    /** The recovery rate for this body at the given capacity. */
    public long recoveryFor(long maxQi) {
        // Switch expression over the enum, so a new constant will not compile until it gets a case
        // here.
        return switch (this) {
            case FLAWLESS -> recoveryPerSecond(maxQi);
            case LOOSE_SPIRIT -> looseRecoveryPerSecond(maxQi);
            case NONE -> 0;
        };
    }

    /** A natural per-second rate with this body's recovery added on, saturating at Long.MAX_VALUE. */
    public long withRecovery(long naturalPerSecond, long maxQi) {
        long extra = recoveryFor(maxQi);
        if (extra <= 0L) return naturalPerSecond;
        // The bound is compared before adding so the sum cannot overflow past Long.MAX_VALUE.
        return naturalPerSecond > Long.MAX_VALUE - extra ? Long.MAX_VALUE : naturalPerSecond + extra;
    }

    public Component displayName() {
        return Component.m_237115_("immortal_body.teldavo_cultivation." + id);
    }

    /** Tooltip lines describing this body. */
    public List<Component> tooltipLines() {
        List<Component> lines = new ArrayList<>();
        // The name line always comes first. NONE gets only this line.
        lines.add(displayName().m_6881_().m_130940_(ChatFormatting.AQUA));
        if (looseSpirit()) return looseSpiritLines(lines);
        if (!flawless()) return lines;
        String key = "immortal_body.teldavo_cultivation." + id;
        lines.add(Component.m_237115_(key + ".desc").m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_(key + ".immunity").m_130940_(ChatFormatting.GREEN));
        lines.add(Component.m_237110_(key + ".body_defense", BODY_DEFENSE_BONUS)
                .m_130940_(ChatFormatting.GREEN));
        lines.add(Component.m_237110_(key + ".zhenyuan", ZHENYUAN_BONUS, AGILITY_BONUS)
                .m_130940_(ChatFormatting.GREEN));
        // percentOff turns the multipliers into the shown reductions: 0.1 shows 90, 0.7 shows 30,
        // 0.5 shows 50, 0.9 shows 10.
        lines.add(Component.m_237110_(key + ".below_immortal", percentOff(BELOW_IMMORTAL_SPELL_MULTIPLIER))
                .m_130940_(ChatFormatting.GREEN));
        lines.add(Component.m_237110_(key + ".five_element", percentOff(FIVE_ELEMENT_SPELL_MULTIPLIER))
                .m_130940_(ChatFormatting.GREEN));
        lines.add(Component.m_237110_(key + ".soul_path", percentOff(SOUL_PATH_SPELL_MULTIPLIER))
                .m_130940_(ChatFormatting.GREEN));
        lines.add(Component.m_237110_(key + ".spell_cost",
                percentOff(SPELL_COST_MULTIPLIER)).m_130940_(ChatFormatting.GREEN));
        lines.add(Component.m_237110_(key + ".recovery", RECOVERY_PERCENT_PER_SECOND)
                .m_130940_(ChatFormatting.GREEN));
        lines.add(Component.m_237115_(key + ".stacking").m_130940_(ChatFormatting.DARK_GRAY));
        return lines;
    }

    /** The loose spirit's detail block. */
    private List<Component> looseSpiritLines(List<Component> lines) {
        String key = "immortal_body.teldavo_cultivation." + id;
        lines.add(Component.m_237115_(key + ".desc").m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_(key + ".immunity").m_130940_(ChatFormatting.GREEN));
        // 0.33 * 100 rounds to 33.
        lines.add(Component.m_237110_(key + ".dodge",
                Math.round(LOOSE_DODGE_CHANCE * 100)).m_130940_(ChatFormatting.GREEN));
        lines.add(Component.m_237110_(key + ".bane", multiplierText(LOOSE_BANE_MULTIPLIER),
                LOOSE_DIRECT_HEALTH_PERCENT).m_130940_(ChatFormatting.RED));
        // The "potion.potency.3" key is fixed here, not derived from
        // LOOSE_LIGHTNING_SLOW_AMPLIFIER, so the two must be changed together.
        lines.add(Component.m_237110_(key + ".lightning",
                multiplierText(LOOSE_LIGHTNING_MULTIPLIER), LOOSE_DIRECT_HEALTH_PERCENT,
                Component.m_237115_("potion.potency.3"), LOOSE_LIGHTNING_SLOW_TICKS / 20)
                .m_130940_(ChatFormatting.RED));
        lines.add(Component.m_237115_(key + ".direct").m_130940_(ChatFormatting.DARK_GRAY));
        // Thousandths shown as a percent: 1 / 10.0 gives 0.1.
        lines.add(Component.m_237110_(key + ".recovery", LOOSE_RECOVERY_PERMILLE_PER_SECOND / 10.0)
                .m_130940_(ChatFormatting.GREEN));
        return lines;
    }

    private static String multiplierText(double multiplier) {
        // Whole multipliers print without a fraction: 5.0 shows "5", while 2.5 stays "2.5".
        return multiplier == Math.rint(multiplier)
                ? String.valueOf((long) multiplier) : String.valueOf(multiplier);
    }

    /** Reduction as shown to players: 1 minus the multiplier, in whole percent. */
    private static long percentOff(double multiplier) {
        // Rounding absorbs floating error. For example, (1 - 0.9) * 100 is just under 10 and shows
        // 10.
        return Math.round((1.0 - multiplier) * 100);
    }
}
