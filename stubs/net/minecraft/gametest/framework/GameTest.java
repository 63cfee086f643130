// Stand-in for Minecraft's @GameTest (elements under their SRG names: timeoutTicks, batch, required, template; Forge adds templateNamespace).
package net.minecraft.gametest.framework;
import java.lang.annotation.*;
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
public @interface GameTest {
    int m_177042_() default 100;
    String m_177043_() default "defaultBatch";
    boolean m_177045_() default true;
    String m_177046_() default "";
    String templateNamespace() default "";
}
