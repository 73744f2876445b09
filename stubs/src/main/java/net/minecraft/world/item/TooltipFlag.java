// Stand-in for Minecraft's TooltipFlag: whether item tooltips show advanced (F3+H) details.
package net.minecraft.world.item;

public interface TooltipFlag {
    /** The two built-in flags. */
    record Default(boolean advanced) implements TooltipFlag {
        /** NORMAL */
        public static final Default f_256752_ = new Default(false);

        /** ADVANCED */
        public static final Default f_256730_ = new Default(true);
    }
}
