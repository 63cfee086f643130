// Stand-in for Forge's FMLEnvironment: the side the stand-in launcher runs.
package net.minecraftforge.fml.loading;
import net.minecraftforge.api.distmarker.Dist;
public class FMLEnvironment {
    /**
     * Preset here, unlike Forge, which takes dist and production from the launch.
     */
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = false;
}
