// Stand-in for Minecraft's @AfterBatch: marks a static method that runs after the game tests of one batch.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterBatch {
    /** batch */
    String m_177036_() default "";

    /** batch (readable name) */
    String batch() default "";
}
