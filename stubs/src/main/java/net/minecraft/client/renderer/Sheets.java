// Stand-in for Minecraft's Sheets: the names of the shared texture sheets.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class Sheets {
    /** ARMOR_TRIMS_SHEET: the armor trim atlas */
    public static final ResourceLocation f_265912_ = new ResourceLocation("minecraft", "textures/atlas/armor_trims.png");
}
