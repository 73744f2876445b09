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

    /** regeneration (healing over time; given for regenTicks) */
    public static final MobEffect f_19605_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xCD5CAB) {
    };

    /** fire resistance */
    public static final MobEffect f_19607_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xE49A3A) {
    };

    /** absorption (extra hearts) */
    public static final MobEffect f_19617_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x2552A5) {
    };

    /** movement speed */
    public static final MobEffect f_19596_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x7CAFC6) {
    };

    /** an effect the mod gives at amplifier 1 and checks on targets */
    public static final MobEffect f_19620_ = new MobEffect(MobEffectCategory.NEUTRAL, 0x808080) {
    };

    /** damage resistance (amplifier 255 makes the holder untouchable) */
    public static final MobEffect f_19606_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x99453A) {
    };

    /** water breathing */
    public static final MobEffect f_19608_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x2E5299) {
    };

    /** night vision */
    public static final MobEffect f_19611_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x1F1FA1) {
    };

    /** jump boost (wind feather) */
    public static final MobEffect f_19603_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x22FF4C) {
    };

    /** slow falling (wind feather) */
    public static final MobEffect f_19591_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFEFD1) {
    };

    /** weakness */
    public static final MobEffect f_19609_ = new MobEffect(MobEffectCategory.HARMFUL, 0x484D48) {
    };

    /** digging speed (haste) */
    public static final MobEffect f_19598_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xD9C043) {
    };

    /** digging slowdown (action slowdown) */
    public static final MobEffect f_19599_ = new MobEffect(MobEffectCategory.HARMFUL, 0x4A4217) {
    };

    /** damage boost (strength) */
    public static final MobEffect f_19600_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x932423) {
    };

    /** confusion (nausea) */
    public static final MobEffect f_19604_ = new MobEffect(MobEffectCategory.HARMFUL, 0x551D4A) {
    };

    /** blindness */
    public static final MobEffect f_19610_ = new MobEffect(MobEffectCategory.HARMFUL, 0x1F1F23) {
    };

    /** weakness */
    public static final MobEffect f_19613_ = new MobEffect(MobEffectCategory.HARMFUL, 0x484D48) {
    };

    /** darkness */
    public static final MobEffect f_216964_ = new MobEffect(MobEffectCategory.HARMFUL, 0x292721) {
    };

    /** MOVEMENT_SLOWDOWN (readable name of f_19597_) */
    public static final MobEffect MOVEMENT_SLOWDOWN = f_19597_;

    /** DOLPHINS_GRACE */
    public static final MobEffect f_19593_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x88A3BE) {
    };

    /** an effect the game tests tick by hand (applyEffectTick) */
    public static final MobEffect f_19602_ = new MobEffect(MobEffectCategory.HARMFUL, 0x4E9331) {
    };
}
