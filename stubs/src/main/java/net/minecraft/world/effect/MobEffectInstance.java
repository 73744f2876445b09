// Stand-in for Minecraft's MobEffectInstance: an effect on an entity with its remaining duration and amplifier.
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final MobEffect effect;
    /** duration (ticks left); SRG-named because mods reach it by reflection. */
    private int f_19503_;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;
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

    /** A copy of another instance (its hidden weaker instance copied too). */
    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.f_19503_, other.amplifier, other.ambient, other.visible, other.showIcon);
        this.f_19510_ = other.f_19510_ == null ? null : new MobEffectInstance(other.f_19510_);
    }

    /**
     * update: takes the other instance of the same effect when it is stronger (a higher amplifier), or
     * as strong and longer; true when this instance changed. A weaker instance that lasts longer waits hidden
     * behind the stronger one.
     */
    public boolean m_19558_(MobEffectInstance other) {
        if (other == null || other.effect != effect) {
            return false;
        }
        boolean changed = false;
        if (other.amplifier > amplifier) {
            // This weaker instance, if it would outlast the stronger one, waits hidden behind it.
            if (other.f_19503_ < f_19503_) {
                f_19510_ = new MobEffectInstance(this);
            }
            amplifier = other.amplifier;
            f_19503_ = other.f_19503_;
            changed = true;
        } else if (other.amplifier < amplifier && other.f_19503_ > f_19503_) {
            // A weaker but longer instance waits hidden behind this one.
            if (f_19510_ == null) {
                f_19510_ = new MobEffectInstance(other);
            } else {
                f_19510_.m_19558_(other);
            }
        } else if (other.amplifier == amplifier && other.f_19503_ > f_19503_) {
            f_19503_ = other.f_19503_;
            changed = true;
        }
        if (changed) {
            ambient = other.ambient;
            visible = other.visible;
            showIcon = other.showIcon;
        }
        return changed;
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

    private java.util.List<net.minecraft.world.item.ItemStack> curativeItems;

    /** Forge: the items that cure this effect when used (milk unless changed). */
    public java.util.List<net.minecraft.world.item.ItemStack> getCurativeItems() {
        if (curativeItems == null) {
            curativeItems = new java.util.ArrayList<>();
            curativeItems.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42455_));
        }
        return curativeItems;
    }

    /** Forge: whether the stack is one of the items that cure this effect. */
    public boolean isCurativeItem(net.minecraft.world.item.ItemStack stack) {
        for (net.minecraft.world.item.ItemStack curative : getCurativeItems()) {
            if (net.minecraft.world.item.ItemStack.m_41656_(curative, stack)) return true;
        }
        return false;
    }

    /** Effects saved without a registry name, by their number here (the stand-in keeps them for the run). */
    private static final java.util.List<MobEffect> UNNAMED_EFFECTS = new java.util.ArrayList<>();

    /** save: writes the effect (Id, Amplifier, Duration, Ambient, ShowParticles, ShowIcon, HiddenEffect) into the tag and returns it */
    public net.minecraft.nbt.CompoundTag m_19555_(net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.resources.ResourceLocation key = net.minecraft.core.registries.BuiltInRegistries.f_256974_.m_7981_(effect);
        String id;
        if (key != null) {
            id = key.toString();
        } else {
            synchronized (UNNAMED_EFFECTS) {
                int index = UNNAMED_EFFECTS.indexOf(effect);
                if (index < 0) {
                    UNNAMED_EFFECTS.add(effect);
                    index = UNNAMED_EFFECTS.size() - 1;
                }
                id = "#" + index;
            }
        }
        tag.m_128359_("Id", id);
        tag.m_128405_("Amplifier", amplifier);
        tag.m_128405_("Duration", f_19503_);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        if (f_19510_ != null) {
            tag.m_128365_("HiddenEffect", f_19510_.m_19555_(new net.minecraft.nbt.CompoundTag()));
        }
        return tag;
    }

    /** load: the effect a tag written by save describes, or null when its effect is unknown */
    public static MobEffectInstance m_19560_(net.minecraft.nbt.CompoundTag tag) {
        String id = tag.m_128461_("Id");
        MobEffect effect;
        if (id.startsWith("#")) {
            int index = Integer.parseInt(id.substring(1));
            synchronized (UNNAMED_EFFECTS) {
                effect = index >= 0 && index < UNNAMED_EFFECTS.size() ? UNNAMED_EFFECTS.get(index) : null;
            }
        } else {
            net.minecraft.resources.ResourceLocation key = net.minecraft.resources.ResourceLocation.m_135820_(id);
            effect = key == null ? null : net.minecraft.core.registries.BuiltInRegistries.f_256974_.m_7745_(key);
        }
        if (effect == null) return null;
        MobEffectInstance instance = new MobEffectInstance(effect, tag.m_128451_("Duration"), tag.m_128451_("Amplifier"),
                tag.m_128471_("Ambient"), tag.m_128471_("ShowParticles"), tag.m_128471_("ShowIcon"));
        if (tag.m_128441_("HiddenEffect")) {
            instance.f_19510_ = m_19560_(tag.m_128469_("HiddenEffect"));
        }
        return instance;
    }

    /**
     * tick: where isDurationEffectTick says so the effect does its tick on the entity, then the duration counts down
     * (an infinite one stays). When it runs out, a weaker hidden instance takes over (onHiddenChange runs). True
     * while the effect lasts.
     */
    public boolean m_19552_(net.minecraft.world.entity.LivingEntity entity, Runnable onHiddenChange) {
        if (f_19503_ > 0 || f_19503_ == -1) {
            if (effect.m_6584_(f_19503_, amplifier)) {
                effect.m_6742_(entity, amplifier);
            }
            if (f_19503_ > 0) {
                f_19503_--;
                // the hidden instances wait out the same ticks
                for (MobEffectInstance hidden = f_19510_; hidden != null; hidden = hidden.f_19510_) {
                    if (hidden.f_19503_ > 0) hidden.f_19503_--;
                }
            }
            if (f_19503_ == 0 && f_19510_ != null) {
                MobEffectInstance hidden = f_19510_;
                f_19503_ = hidden.f_19503_;
                amplifier = hidden.amplifier;
                ambient = hidden.ambient;
                visible = hidden.visible;
                showIcon = hidden.showIcon;
                f_19510_ = hidden.f_19510_;
                onHiddenChange.run();
            }
        }
        return f_19503_ != 0;
    }
}
