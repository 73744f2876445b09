/*
 * Applies the Taixuan Extinction Body origin rules. A human with that physique, or any holder of
 * the Taixuan Sword Heir identity, is taught the matching technique, but only true bodies keep its
 * book among their starter items. Bodies also get a 30.0 chance bonus and, outside soul state, a
 * 0.5 tribulation multiplier. That multiplier is checked for players, wandering cultivator NPCs
 * and maids.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Taixuan Extinction Body origin rules: starting technique, starter items and tribulation relief. */
public final class TaixuanOrigin {
    private TaixuanOrigin() {}

    public static boolean body(CultivationData data) {
        return data != null && data.getRace() == Race.HUMAN
                && data.getPhysique() == Physique.TAIXUAN_EXTINCTION_BODY;
    }

    public static void ensure(CultivationData data) {
        if (data == null || (!body(data) && !data.getIdentityId().equals(Identity.TAIXUAN_SWORD_HEIR.id()))) return;
        String id = Technique.TAIXUAN_EXTINCTION.id();
        // If the technique is already learned the call ends here, so repeated calls do nothing and
        // never re-equip.
        if (data.getLearnedTechniques().contains(id)) return;
        data.learnTechnique(id);
        // Equips only when no technique is equipped and the holder is not in soul state, so an
        // existing choice is never replaced.
        if (!data.isSoulState() && !data.hasEquippedTechnique()) data.equipTechnique(id);
    }

    public static List<ItemStack> starterItems(Identity identity, CultivationData data) {
        List<ItemStack> result = new ArrayList<>(identity.starterItems());
        // A Sword Heir without the body loses the technique book here, while ensure still teaches
        // the technique through the identity.
        if (identity == Identity.TAIXUAN_SWORD_HEIR && !body(data)) {
            result.removeIf(stack -> stack.m_150930_(
                    ModItems.techniqueBookItem(Technique.TAIXUAN_EXTINCTION)));
        }
        return result;
    }

    public static double chanceBonus(CultivationData data) { return body(data) ? 30.0 : 0.0; }

    public static float tribulationMultiplier(LivingEntity entity) {
        if (entity instanceof Player player) {
            return CultivationCapability.get(player).map(data ->
                    body(data) && !data.isSoulState() ? 0.5F : 1.0F).orElse(1.0F);
        }
        // A player with no capability data counts as 1.0. NPC cultivators are judged by physique
        // and soul state alone, with no race test.
        if (entity instanceof WanderingCultivatorEntity cultivator) {
            return !cultivator.isNpcSoulState()
                    && cultivator.getPhysique() == Physique.TAIXUAN_EXTINCTION_BODY ? 0.5F : 1.0F;
        }
        // Any other entity is looked up as a maid, and a missing maid state gives 1.0.
        MaidCultivationState maid = MaidCultivationAccess.find(entity);
        return maid != null && body(maid.data()) && !maid.data().isSoulState() ? 0.5F : 1.0F;
    }
}
