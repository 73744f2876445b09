package com.teldavo.cultivation.cultivation.grade;

import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;
import com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment;
import com.teldavo.cultivation.item.equipment.DongXuLingJianItem;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;
import com.teldavo.cultivation.item.weapon.MengPoStaffItem;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Appends the immortal-force requirement line to tooltips of items gated by
 * {@link ImmortalForce#requires}, and switches the cast cost lines of driven items to their
 * immortal-force variants.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ImmortalForceTooltips {
    /** Fixed line color, independent of the item's grade color. */
    public static final int COLOR = 0x7CC8FF;

    private ImmortalForceTooltips() {
    }

    /**
     * LOW priority runs after normal-priority listeners, so the cast cost lines they add already
     * exist to be rewritten.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // Only items gated by immortal force get the line.
        if (!ImmortalForce.requires(stack)) {
            return;
        }
        Item item = stack.m_41720_();
        String key = null;
        // The spirit-nurturing gourd restores rather than drives, so it gets its own line.
        if (item instanceof ActiveTreasureEquipment at
                && at.activeAbility() == TreasureAbility.SPIRIT_NURTURING_GOURD) {
            key = "tooltip.teldavo_cultivation.immortal_force.restore";
        } else if (item instanceof TreasureEquipment || item instanceof MengPoStaffItem
                || item instanceof DongXuLingJianItem) {
            key = "tooltip.teldavo_cultivation.immortal_force.drive";
        } else if (item instanceof AccessoryEquipment) {
            key = "tooltip.teldavo_cultivation.immortal_force.accessory";
        }
        // Gated items of any other type get no line at all.
        if (key == null) {
            return;
        }
        List<Component> lines = event.getToolTip();
        // Driven items swap their cast cost lines to the immortal-force variant in place.
        // Accessories only get the standalone line appended below.
        if (key.endsWith(".drive")) {
            // Every line goes through the rewrite. Lines without a mapped key come back with the
            // same text and style.
            for (int i = 0; i < lines.size(); i++) {
                lines.set(i, immortalCost(lines.get(i)));
            }
        }
        // Appended after the rewrite, so this line itself is never remapped.
        lines.add(Component.m_237115_(key)
                .m_130938_(s -> s.m_178520_(COLOR)));
    }

    /**
     * Keys absent here stay unchanged.
     */
    private static final Map<String, String> COST_KEYS = Map.of(
            "tooltip.teldavo_cultivation.weapon.cast_cost",
            "tooltip.teldavo_cultivation.weapon.cast_cost.immortal_force",
            "tooltip.teldavo_cultivation.weapon.cast_cost_no_cooldown",
            "tooltip.teldavo_cultivation.weapon.cast_cost_no_cooldown.immortal_force");

    /** Rebuilds the component tree with the cast cost keys mapped to their immortal-force variants. */
    static Component immortalCost(Component component) {
        MutableComponent result;
        if (component.m_214077_() instanceof TranslatableContents tc) {
            // Cloned so replacing nested arguments leaves the source component's array unchanged.
            Object[] args = tc.m_237523_().clone();
            for (int i = 0; i < args.length; i++) {
                // Cost lines can sit inside another translation's arguments, so arguments are
                // rewritten recursively.
                if (args[i] instanceof Component nested) {
                    args[i] = immortalCost(nested);
                }
            }
            result = Component.m_237110_(COST_KEYS.getOrDefault(tc.m_237508_(), tc.m_237508_()), args)
                    .m_6270_(component.m_7383_());
        } else {
            // Non-translatable contents: copy with the same style.
            result = MutableComponent.m_237204_(component.m_214077_()).m_6270_(component.m_7383_());
        }
        // Siblings are rewritten too and kept in their original order.
        for (Component child : component.m_7360_()) {
            result.m_7220_(immortalCost(child));
        }
        return result;
    }
}
