// Stand-in for Minecraft's MobEffectInstance: an effect on an entity with its remaining duration and amplifier.
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final MobEffect effect;
    /** duration (ticks left); SRG-named because mods reach it by reflection. */
    private int f_19503_;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;
    /** hiddenEffect: a weaker, longer instance of the same effect that resumes when this one ends. */
    private MobEffectInstance f_19510_;

    public MobEffectInstance(MobEffect effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(MobEffect effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.f_19503_ = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    /** getEffect */
    public MobEffect m_19544_() {
        return effect;
    }

    /** getDuration */
    public int m_19557_() {
        return f_19503_;
    }

    /** getAmplifier */
    public int m_19564_() {
        return amplifier;
    }

    /** isAmbient */
    public boolean m_19571_() {
        return ambient;
    }

    /** isVisible: whether it shows particles. */
    public boolean m_19572_() {
        return visible;
    }

    /** showIcon */
    public boolean m_19575_() {
        return showIcon;
    }

    /** isInfiniteDuration: the effect never runs out (duration -1). */
    public boolean m_267577_() {
        return m_19557_() == -1;
    }

    /** getDuration (readable name) */
    public int getDuration() {
        return m_19557_();
    }

    /** getEffect (readable name) */
    public MobEffect getEffect() {
        return m_19544_();
    }

    private final java.util.List<net.minecraft.world.item.ItemStack> curativeItems = new java.util.ArrayList<>();

    /** Forge: the items that cure this effect when used (none unless added). */
    public java.util.List<net.minecraft.world.item.ItemStack> getCurativeItems() {
        return curativeItems;
    }

    /** Forge: whether the stack is one of the items that cure this effect. */
    public boolean isCurativeItem(net.minecraft.world.item.ItemStack stack) {
        for (net.minecraft.world.item.ItemStack curative : curativeItems) {
            if (net.minecraft.world.item.ItemStack.m_41656_(curative, stack)) return true;
        }
        return false;
    }
}
