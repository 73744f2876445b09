// Stand-in for Minecraft's @GameTest: marks a game test method. The SRG-named elements are the ones the parts use;
// the readable twins (template, batch, timeoutTicks, setupTicks) are used by the side parts 003/004.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    /** timeoutTicks */
    int m_177042_() default 100;

    /** batch */
    String m_177043_() default "defaultBatch";

    /** template: the structure the test runs in. */
    String m_177046_() default "";

    /** setupTicks */
    long m_177047_() default 0L;

    /** Forge: the namespace of the template. */
    String templateNamespace() default "";

    /** template (readable name) */
    String template() default "";

    /** batch (readable name) */
    String batch() default "defaultBatch";

    /** timeoutTicks (readable name) */
    int timeoutTicks() default 100;

    /** setupTicks (readable name) */
    long setupTicks() default 0L;
}
