/*
 * Collects a defeated tower beast's drops into a returned list instead of spawning them in the
 * world. kill gathers the beast's commerce stock, its blood essence when allowed, a seeded bone
 * roll and, when the checked game rule is on, its loot table filtered through the Forge
 * living-drops event. merge then compacts matching stacks up to their maximum size.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.NativeBeastCommerce;
import com.teldavo.cultivation.loot.CorpseBoneLoot;
import com.teldavo.cultivation.loot.WorldNaturalLoot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.common.ForgeHooks;

public final class SealedBeastLoot274 {
    private SealedBeastLoot274() {}
    /**
     * Both the bone roll (seed XOR a fixed constant) and the loot-table roll come from seed, so
     * repeating a seed repeats those drops.
     */
    public static List<ItemStack> kill(ServerLevel level, Mob body, LivingEntity killer, long seed) {
        List<ItemStack> result = new ArrayList<>();
        // Stock moved out of the commerce holder is copied into the result, and empty stacks are
        // skipped.
        if (body instanceof BeastCombatant catalog) NativeBeastCommerce.moveLoot(catalog, stack -> { if (!stack.m_41619_()) result.add(stack.m_41777_()); });
        // Blood essence is added only when it is non-empty and WorldNaturalLoot permits it as a
        // death drop for this body.
        ItemStack blood = BloodEssenceRules.forBody(body); if (!blood.m_41619_() && WorldNaturalLoot.allowsDeathDrop(body, blood)) result.add(blood.m_41777_());
        ItemStack bone = CorpseBoneLoot.roll(RandomSource.m_216335_(seed ^ 0xb0e5274L)); if (!bone.m_41619_()) result.add(bone);
        // A runtime failure anywhere in the loot-table pipeline is logged, and the stock, blood
        // and bone gathered so far are still returned.
        try {
            DamageSource source = level.m_269111_().m_269333_(killer); List<ItemEntity> ordinary = new ArrayList<>();
            // Killer and last-hurt player are optional parameters, so a null killer still rolls
            // the table. The drops are wrapped as ItemEntity at the body's position only so the
            // drops event can inspect them, and they are never added to the level.
            if (level.m_46469_().m_46207_(GameRules.f_46135_)) { LootTable table = level.m_7654_().m_278653_().m_278676_(body.m_5743_()); LootParams params = new LootParams.Builder(level).m_287286_(LootContextParams.f_81455_, body).m_287286_(LootContextParams.f_81460_, body.m_20182_()).m_287286_(LootContextParams.f_81457_, source).m_287289_(LootContextParams.f_81458_, killer).m_287289_(LootContextParams.f_81459_, killer).m_287289_(LootContextParams.f_81456_, killer instanceof Player player ? player : null).m_287235_(LootContextParamSets.f_81415_); for (ItemStack drop : table.m_287214_(params, seed)) if (!drop.m_41619_()) ordinary.add(new ItemEntity(level, body.m_20185_(), body.m_20186_(), body.m_20189_(), drop)); }
            // If a listener cancels the event, none of the table items are kept; otherwise each
            // surviving non-empty item is copied out.
            if (!ForgeHooks.onLivingDrops(body, source, ordinary, 0, false)) for (ItemEntity drop : ordinary) if (!drop.m_32055_().m_41619_()) result.add(drop.m_32055_().m_41777_());
        } catch (RuntimeException ex) { TeldavoCultivationMod.LOGGER.warn("[TOWER-CLIMB274] death-loot pipeline failed for {}", body.m_6095_(), ex); }
        return merge(result);
    }
    /**
     * Each input is copied, used to top up earlier matching stacks below their maximum, and any
     * remainder is split into max-size stacks. For example, 40 and 40 of an item that stacks to 64
     * become 64 and 16, and the input list is left untouched.
     */
    public static List<ItemStack> merge(List<ItemStack> input) {
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack value : input) { ItemStack stack = value.m_41777_(); for (ItemStack target : result) { if (stack.m_41619_()) break; if (ItemStack.m_150942_(target, stack) && target.m_41613_() < target.m_41741_()) { int moved = Math.min(stack.m_41613_(), target.m_41741_() - target.m_41613_()); target.m_41769_(moved); stack.m_41774_(moved); } } while (!stack.m_41619_()) result.add(stack.m_41620_(Math.min(stack.m_41613_(), stack.m_41741_()))); }
        return result;
    }
}
