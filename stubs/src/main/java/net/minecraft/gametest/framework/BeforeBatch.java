// Stand-in for Minecraft's @BeforeBatch: marks a static method that runs before the game tests of one batch.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BeforeBatch {
    /** batch */
    String m_177037_() default "";

    /** batch (readable name) */
    String batch() default "";
}
