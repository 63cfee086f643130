// Stand-in for Forge's @GameTestHolder: a class whose @GameTest methods are registered under a namespace.
package net.minecraftforge.gametest;
import java.lang.annotation.*;
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface GameTestHolder { String value() default "minecraft"; }
