// Stand-in for Minecraft's EnchantmentHelper: reads and writes a stack's enchantments (tag list "Enchantments" of id/lvl).
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class EnchantmentHelper {
    private static final String TAG = "Enchantments";

    /** getEnchantments: each registered enchantment on the stack with its level. */
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_(TAG, 9)) return out;
        ListTag list = tag.m_128437_(TAG, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            Enchantment enchantment = ForgeRegistries.ENCHANTMENTS.getValue(new ResourceLocation(entry.m_128461_("id")));
            if (enchantment != null) {
                out.put(enchantment, entry.m_128451_("lvl"));
            }
        }
        return out;
    }

    /** setEnchantments: replaces the stack's enchantments (levels of 0 or less are left out). */
    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        ListTag list = new ListTag();
        for (Map.Entry<Enchantment, Integer> e : enchantments.entrySet()) {
            ResourceLocation id = ForgeRegistries.ENCHANTMENTS.getKey(e.getKey());
            if (id == null || e.getValue() == null || e.getValue() <= 0) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", id.toString());
            entry.m_128405_("lvl", e.getValue());
            list.add(entry);
        }
        if (list.isEmpty()) {
            stack.m_41749_(TAG);
        } else {
            stack.m_41784_().m_128365_(TAG, list);
        }
    }

    /** getItemEnchantmentLevel */
    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        return m_44831_(stack).getOrDefault(enchantment, 0);
    }

    /** getDamageBonus: the extra melee damage the stack's enchantments give against the mob type (none here). */
    public static float m_44833_(ItemStack stack, MobType type) {
        return 0.0F;
    }

    /** hasVanishingCurse: the stack carries the curse that destroys it on death. */
    public static boolean m_44924_(ItemStack stack) {
        for (Enchantment enchantment : m_44831_(stack).keySet()) {
            ResourceLocation id = ForgeRegistries.ENCHANTMENTS.getKey(enchantment);
            if (enchantment.m_6589_() && id != null && "vanishing_curse".equals(id.m_135815_())) return true;
        }
        return false;
    }
}
