// Stand-in for Minecraft's LootContext: a loot roll's parameters and random source.
package net.minecraft.world.level.storage.loot;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
public class LootContext {
  private final LootParams params; private final RandomSource random;
  LootContext(LootParams params, RandomSource random) { this.params = params; this.random = random; }
  public boolean m_78936_(LootContextParam<?> p) { return params.m_287249_(p); }
  public <T> T m_165124_(LootContextParam<T> p) { return params.m_287261_(p); }
  public <T> T m_78953_(LootContextParam<T> p) { return params.m_287251_(p); }
  public RandomSource m_230907_() { return random; }
  public float m_78945_() { return params.m_287254_(); }
  public ServerLevel m_78952_() { return params.m_287258_(); }
  public static class Builder {
    private final LootParams params; private RandomSource random;
    public Builder(LootParams p) { params = p; }
    public Builder m_287241_(long seed) { if (seed != 0L) random = RandomSource.m_216335_(seed); return this; }
    public ServerLevel m_287258_() { return params.m_287258_(); }
    /**
     * Ignores the sequence id: without a seed it uses the level's random, where Minecraft would
     * use that id's random sequence.
     */
    public LootContext m_287259_(ResourceLocation sequence) { return new LootContext(params, random != null ? random : params.m_287258_().m_213780_()); }
  }
}
