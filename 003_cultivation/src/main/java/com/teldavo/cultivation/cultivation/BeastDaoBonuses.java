/*
 * Supplies the numeric effects of a demon's beast route: a health and a spell-damage multiplier, a
 * spell-cost multiplier, a protection amount and an attribute bonus. Each method maps the route
 * number, and sometimes the major-dao flag, to a constant. Route 1 and any number outside 2 to 4
 * give neutral values of 1.0 or 0.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.spell.Spell;

import net.minecraft.world.entity.player.Player;

/**
 * 妖族修行路线(1–4)的实际数值效果:生命、法术伤害、法术消耗、结界与属性加成。
 * 均为纯函数。
 */
public final class BeastDaoBonuses {
    private BeastDaoBonuses() {
    }

    /** 玩家是否为妖族。 */
    public static boolean demon(Player player) {
        // A null player or a player without the capability both give false.
        return player != null && CultivationCapability.get(player)
                .map(data -> data.getRace() == Race.DEMON).orElse(false);
    }

    /** 最大生命值乘数。 */
    public static double health(int route, boolean majorDao) {
        return switch (route) {
            case 2 -> majorDao ? 2.5 : 1.8;
            case 3 -> majorDao ? 1.2 : 1.15;
            case 4 -> majorDao ? 1.5 : 1.35;
            default -> 1.0;
        };
    }

    /** 法术伤害乘数;路线 2 施放血法时另有更高乘数。 */
    public static double damage(int route, boolean majorDao, Spell spell) {
        // The blood-spell check comes before the route table. On route 2 a blood spell gets 2.3 or
        // 1.8 instead of 1.25 or 1.15, and a null spell uses the table.
        if (route == 2 && spell != null && spell.isBloodSpell()) {
            return majorDao ? 2.3 : 1.8;
        }
        return switch (route) {
            case 2 -> majorDao ? 1.25 : 1.15;
            case 3 -> majorDao ? 1.35 : 1.2;
            case 4 -> majorDao ? 1.5 : 1.35;
            default -> 1.0;
        };
    }

    /** 法术消耗乘数;其余路线保持原价。 */
    public static double cost(int route, Spell spell) {
        if (route == 2 && spell != null && spell.isBloodSpell()) {
            return 0.6;
        }
        // Only route 3 is discounted, so a cost of 100 becomes 95.
        return route == 3 ? 0.95 : 1.0;
    }

    /** 护体结界额度(吸收盾)。 */
    public static int protection(int route) {
        return route == 3 ? 5 : route == 4 ? 10 : 0;
    }

    /** 主属性加点奖励。 */
    public static int attributeBonus(int route) {
        return route == 2 ? 1 : route == 3 ? 3 : route == 4 ? 6 : 0;
    }
}
