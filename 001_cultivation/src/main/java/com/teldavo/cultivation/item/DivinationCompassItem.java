/*
 * Tool item that, on use, reads a BiomeQiProfile for the biome at the player's position and sends
 * one chat message naming its density band and element. densityLabelKey sorts the density value
 * into five translation keys, and the element id is appended to a spirit_root key prefix. A
 * 20-tick cooldown is set on every use, outside the side check. The tooltip shows fixed LOW and
 * PURE text that has nothing to do with the reading.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.BiomeQiProfile;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 卜算罗盘 (Divination Compass) - Low-tier tool.
 * <p>
 * Right-click reads the Qi density and element profile of the current biome,
 * displayed once in chat.
 */
public class DivinationCompassItem extends Item {

    public DivinationCompassItem(Item.Properties props) {
        super(props);
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                     @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The biome lookup and the message happen only when f_46443_ is false.
        if (!level.f_46443_) {
            Holder<Biome> biome = level.m_204166_(player.m_20183_());
            BiomeQiProfile profile = BiomeQiProfile.of(biome);

            String densityKey = densityLabelKey(profile.density());
            // The element label reuses the spirit_root translation keys, so every element id needs
            // a matching spirit_root entry.
            String elementKey = "spirit_root.teldavo_cultivation." + profile.element().id();

            player.m_5661_(
                    Component.m_237110_("message.teldavo_cultivation.divination_compass.reading",
                            Component.m_237115_(densityKey),
                            Component.m_237115_(elementKey))
                            .m_130940_(ChatFormatting.AQUA),
                    false);
        }
        // The cooldown sits outside the side check, so both sides set it. It blocks repeat uses
        // for 20 ticks, which is one second.
        player.m_36335_().m_41524_(this, 20);
        // The result is chosen by m_19092_ from m_5776_(), and the same stack is returned
        // unchanged.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip,
                        @NotNull TooltipFlag flag) {
        // The tier and element line always uses LOW and PURE, whatever the stack or biome.
        tooltip.add(TooltipUtils.tierElementLine(ItemTier.LOW, QiElement.PURE));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        tooltip.add(TooltipUtils.descriptionLine(
                Component.m_237115_("tooltip.teldavo_cultivation.divination_compass")));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(
                Component.m_237115_("tooltip.teldavo_cultivation.divination_compass.hint")));
    }

    /** Maps a density value to a label key by band. */
    private static String densityLabelKey(double density) {
        // The bands include their lower bound and are tested in rising order. So 0.149 is barren,
        // 0.15 is thin, 0.44 is normal, 0.59 is rich, and 0.60 or more is abundant. A negative
        // value is barren, while NaN fails every comparison and ends up abundant.
        if (density < 0.15) return "message.teldavo_cultivation.density.barren";
        if (density < 0.30) return "message.teldavo_cultivation.density.thin";
        if (density < 0.45) return "message.teldavo_cultivation.density.normal";
        if (density < 0.60) return "message.teldavo_cultivation.density.rich";
        return "message.teldavo_cultivation.density.abundant";
    }
}
