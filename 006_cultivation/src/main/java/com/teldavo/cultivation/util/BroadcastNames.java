/*
 * Builds chat components that name a dimension or an item in announcements sent to many players.
 * Dimensions get a translation key plus readable fallback text, and items carry the same grade
 * badge and colouring as tooltips.
 */
package com.teldavo.cultivation.util;

import com.teldavo.cultivation.cultivation.grade.ItemGradeResolver;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.worldgen.lingjie.LingjieContent;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Names shared by one-to-many gameplay announcements. */
public final class BroadcastNames {
    private BroadcastNames() {
    }

    /**
     * The three known worlds use the mod's own keys. Any other dimension gets
     * dimension.<namespace>.<path>, with slashes turned into dots.
     */
    public static Component dimension(ResourceKey<Level> dimension) {
        ResourceLocation id = dimension.m_135782_();
        String key;
        if (dimension.equals(Level.f_46428_)) {
            key = "manifestation.teldavo_cultivation.world.overworld";
        } else if (dimension.equals(ModDimensions.MOJIE)) {
            key = "manifestation.teldavo_cultivation.world.mojie";
        } else if (dimension.equals(LingjieContent.WORLD)) {
            key = "manifestation.teldavo_cultivation.world.lingjie";
        } else {
            key = "dimension." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }

        // Fallback text when the key has no translation: the path in title case.
        String readable = Arrays.stream(id.m_135815_().split("[_/.-]+"))
                .filter(word -> !word.isEmpty())
                .map(word -> word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1))
                .collect(Collectors.joining(" "));
        // A path made only of separators leaves no words, so the raw path is used instead.
        if (readable.isEmpty()) {
            readable = id.m_135815_();
        }
        return Component.m_264568_(key,
                readable);
    }

    /** Uses the same grade badge and name colour as tooltips. */
    public static Component item(ItemStack stack) {
        Component name = stack.m_41786_();
        ItemGradeResolver.Entry entry = ItemGradeResolver.resolve(stack);
        // An item without a grade entry keeps its plain hover name.
        if (entry == null) {
            return name;
        }

        return Component.m_237119_()
                .m_7220_(TooltipUtils.tierBadge(entry.grade()))
                .m_130946_(" ")
                .m_7220_(TooltipUtils.tieredName(name, entry.grade()));
    }
}
