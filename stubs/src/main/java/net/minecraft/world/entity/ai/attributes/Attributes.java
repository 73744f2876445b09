// Stand-in for Minecraft's Attributes: the vanilla entity attributes.
package net.minecraft.world.entity.ai.attributes;

/**
 * Only nine generic attributes exist here, as plain fields, each copied under a readable name;
 * Minecraft registers its attributes in a registry and has more, such as luck, which this stub
 * lacks.
 */
public final class Attributes {
    /** MAX_HEALTH */
    public static final Attribute f_22276_ = new RangedAttribute("attribute.name.generic.max_health", 20.0D, 1.0D, 1024.0D);
    /** FOLLOW_RANGE */
    public static final Attribute f_22277_ = new RangedAttribute("attribute.name.generic.follow_range", 32.0D, 0.0D, 2048.0D);
    /** KNOCKBACK_RESISTANCE */
    public static final Attribute f_22278_ = new RangedAttribute("attribute.name.generic.knockback_resistance", 0.0D, 0.0D, 1.0D);
    /** MOVEMENT_SPEED */
    public static final Attribute f_22279_ = new RangedAttribute("attribute.name.generic.movement_speed", 0.7D, 0.0D, 1024.0D);
    /** FLYING_SPEED */
    public static final Attribute f_22280_ = new RangedAttribute("attribute.name.generic.flying_speed", 0.4D, 0.0D, 1024.0D);
    /** ATTACK_DAMAGE */
    public static final Attribute f_22281_ = new RangedAttribute("attribute.name.generic.attack_damage", 2.0D, 0.0D, 2048.0D);
    /** ATTACK_SPEED */
    public static final Attribute f_22283_ = new RangedAttribute("attribute.name.generic.attack_speed", 4.0D, 0.0D, 1024.0D);
    /** ARMOR */
    public static final Attribute f_22284_ = new RangedAttribute("attribute.name.generic.armor", 0.0D, 0.0D, 30.0D);
    /** ARMOR_TOUGHNESS */
    public static final Attribute f_22285_ = new RangedAttribute("attribute.name.generic.armor_toughness", 0.0D, 0.0D, 20.0D);

    private Attributes() {
    }

    /** ATTACK_DAMAGE (readable name) */
    public static final Attribute ATTACK_DAMAGE = f_22281_;

    public static final Attribute MAX_HEALTH = f_22276_;
    public static final Attribute FOLLOW_RANGE = f_22277_;
    public static final Attribute KNOCKBACK_RESISTANCE = f_22278_;
    public static final Attribute MOVEMENT_SPEED = f_22279_;
    public static final Attribute FLYING_SPEED = f_22280_;
    public static final Attribute ATTACK_SPEED = f_22283_;
    public static final Attribute ARMOR = f_22284_;
    public static final Attribute ARMOR_TOUGHNESS = f_22285_;
}
