// Stand-in for Minecraft's SoundEvents: the vanilla sound events the mod plays. Their vanilla ids can't be told from
// use, so each event's id is minecraft:<its field name>.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent f_11700_ = register("f_11700_");
    public static final SoundEvent f_11736_ = register("f_11736_");
    public static final SoundEvent f_11983_ = register("f_11983_");
    public static final SoundEvent f_12089_ = register("f_12089_");
    public static final SoundEvent f_12090_ = register("f_12090_");
    public static final SoundEvent f_12275_ = register("f_12275_");
    public static final SoundEvent f_12278_ = register("f_12278_");
    public static final SoundEvent f_12313_ = register("f_12313_");
    public static final SoundEvent f_12326_ = register("f_12326_");
    public static final SoundEvent f_144181_ = register("f_144181_");
    public static final SoundEvent f_144243_ = register("f_144243_");
    public static final SoundEvent f_215740_ = register("f_215740_");
    public static final SoundEvent f_215750_ = register("f_215750_");
    public static final SoundEvent f_215762_ = register("f_215762_");
    /** A sound event held by reference. */
    public static final Holder.Reference<SoundEvent> f_12377_ = new Holder.Reference<>(
            ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256840_, new ResourceLocation("minecraft", "f_12377_")),
            SoundEvent.m_262856_(new ResourceLocation("minecraft", "f_12377_"), 16.0F));

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        return SoundEvent.m_262856_(new ResourceLocation("minecraft", name), 16.0F);
    }
}
