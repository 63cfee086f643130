// Stand-in for Forge's @PrefixGameTestTemplate: whether test templates get the class name as prefix.
package net.minecraftforge.gametest;
import java.lang.annotation.*;
@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.TYPE, ElementType.METHOD})
public @interface PrefixGameTestTemplate { boolean value() default true; }
