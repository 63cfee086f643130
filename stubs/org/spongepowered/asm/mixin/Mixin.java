// Stand-in for Mixin's @Mixin: names the target classes of a mixin (read by the stand-in's MixinHooks).
package org.spongepowered.asm.mixin;
import java.lang.annotation.*;
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface Mixin {
    Class<?>[] value() default {};
    /**
     * MixinHooks ignores targets, priority and remap; only the classes in value get handlers.
     */
    String[] targets() default {};
    int priority() default 1000;
    boolean remap() default true;
}
