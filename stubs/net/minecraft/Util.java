// Stand-in for Minecraft's Util: clock, a background executor and small helpers.
package net.minecraft;
import java.util.UUID;
import java.util.concurrent.*;
import java.util.function.Consumer;
public class Util {
  public static final UUID f_137441_ = new UUID(0L, 0L);
  /**
   * The game uses a ForkJoinPool with numbered worker names; here all threads share one name.
   */
  private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1), r -> { Thread t = new Thread(r, "Worker-Main"); t.setDaemon(true); return t; });
  public static long m_137550_() { return System.nanoTime() / 1000000L; }
  public static long m_137569_() { return System.nanoTime(); }
  public static long m_137574_() { return System.currentTimeMillis(); }
  public static ExecutorService m_183991_() { return BACKGROUND; }
  public static String m_137492_(String type, net.minecraft.resources.ResourceLocation id) { return id == null ? type + ".unregistered_sadface" : type + "." + id.m_135827_() + "." + id.m_135815_().replace('/', '.'); }
  public static <T> T m_137469_(T v, Consumer<? super T> init) { init.accept(v); return v; }
}
