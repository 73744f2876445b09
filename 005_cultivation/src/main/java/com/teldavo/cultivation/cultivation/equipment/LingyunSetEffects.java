/*
 * Computes Lingyun set bonuses as table percentages chosen by the lowest tier among the worn
 * pieces, scaled by refinement power. The three-piece value is then applied as a multiplier for
 * sword spells.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.sword.NatalSwordRules;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class LingyunSetEffects {
    public static final int COOLDOWN_TICKS = 6_000;
    private static final double[] POWER = {5, 8, 12, 16, 20};
    private static final double[] REGEN = {0.5, 0.75, 1, 1.5, 2};

    private LingyunSetEffects() {}

    /**
     * A threshold of 2 reads REGEN, and any other threshold reads POWER. A null tier counts as
     * LOW. Indexing by ordinal requires ItemTier to have at most five constants.
     */
    public static double percent(ItemTier tier, int threshold) {
        int i = (tier == null ? ItemTier.LOW : tier).ordinal();
        return threshold == 2 ? REGEN[i] : POWER[i];
    }

    /**
     * Example: three pieces whose lowest tier has ordinal 2 and whose refinementPower is 1.0 give
     * 12 for threshold 3 and 1 for threshold 2. Fewer pieces than the threshold give 0.
     */
    public static double value(LivingEntity owner, int threshold) {
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(owner)) return 0;
        EquipmentSetService.SetLoadout load = EquipmentSetService.setLoadout(owner, EquipmentSet.LINGYUN);
        if (load.pieceCount() < threshold) return 0;
        return percent(load.lowestTier(), threshold) * load.refinementPower();
    }

    /**
     * Example: a value of 12 gives a multiplier of 1.12. A null spell or a non-sword spell always
     * gives 1.0.
     */
    public static double spellMultiplier(LivingEntity owner, Spell spell) {
        return spell == null || !spell.isSwordSpell() ? 1.0 : 1.0 + value(owner, 3) / 100.0;
    }

    /**
     * Only players can qualify. A missing capability yields false.
     */
    public static boolean hasNatalSword(LivingEntity owner) {
        return owner instanceof Player player && CultivationCapability.get(player)
                .map(NatalSwordRules::slotHasCandidate).orElse(false);
    }
}
