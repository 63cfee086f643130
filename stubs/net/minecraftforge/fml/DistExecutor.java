// Stand-in for Forge's DistExecutor: runs code only on the given physical side.
package net.minecraftforge.fml;
import java.util.function.Supplier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
public final class DistExecutor {
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) { if (FMLEnvironment.dist == dist) toRun.get().run(); }
    public static <T> T unsafeCallWhenOn(Dist dist, Supplier<java.util.concurrent.Callable<T>> toRun) {
        if (FMLEnvironment.dist != dist) return null;
        try { return toRun.get().call(); } catch (Exception e) { throw new RuntimeException(e); }
    }
}
