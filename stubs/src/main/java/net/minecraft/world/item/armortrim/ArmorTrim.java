// Stand-in for Minecraft's ArmorTrim: the smithing trim on an armour piece (a pattern in a material), read from the
// stack's "Trim" tag; it names the sprites drawn over the armour.
package net.minecraft.world.item.armortrim;

import java.util.Optional;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;

public class ArmorTrim {
    private final ResourceLocation pattern;
    private final ResourceLocation material;

    public ArmorTrim(ResourceLocation pattern, ResourceLocation material) {
        this.pattern = pattern;
        this.material = material;
    }

    /** getTrim: the trim named by the stack's "Trim" tag (pattern and material ids), if any. */
    public static Optional<ArmorTrim> m_266285_(RegistryAccess registries, ItemStack stack) {
        CompoundTag trim = stack.m_41737_("Trim");
        if (trim == null || !trim.m_128441_("pattern") || !trim.m_128441_("material")) return Optional.empty();
        return Optional.of(new ArmorTrim(new ResourceLocation(trim.m_128461_("pattern")), new ResourceLocation(trim.m_128461_("material"))));
    }

    /** outerTexture: the sprite drawn over the outer armour layer. */
    public ResourceLocation m_267606_(ArmorMaterial armorMaterial) {
        return new ResourceLocation(pattern.m_135827_(), "trims/models/armor/" + pattern.m_135815_() + "_" + material.m_135815_());
    }

    /** innerTexture: the sprite drawn over the leggings layer. */
    public ResourceLocation m_267774_(ArmorMaterial armorMaterial) {
        return new ResourceLocation(pattern.m_135827_(), "trims/models/armor/" + pattern.m_135815_() + "_leggings_" + material.m_135815_());
    }
}
