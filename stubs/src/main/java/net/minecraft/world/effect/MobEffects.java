// Stand-in for Minecraft's MobEffects: the vanilla mob effects the mod uses (SRG field names as the mod uses them).
package net.minecraft.world.effect;

public class MobEffects {
    /** MOVEMENT_SLOWDOWN */
    public static final MobEffect f_19597_ = new MobEffect(MobEffectCategory.HARMFUL, 0x5A6C81) {
    };

    /** GLOWING */
    public static final MobEffect f_19619_ = new MobEffect(MobEffectCategory.NEUTRAL, 0x94A061) {
    };

    /** HUNGER */
    public static final MobEffect f_19612_ = new MobEffect(MobEffectCategory.HARMFUL, 0x587653) {
    };

    /** POISON */
    public static final MobEffect f_19614_ = new MobEffect(MobEffectCategory.HARMFUL, 0x4E9331) {
    };

    /** WITHER */
    public static final MobEffect f_19615_ = new MobEffect(MobEffectCategory.HARMFUL, 0x352A27) {
    };
}
