// Stand-in for Minecraft's LootParams: the level, parameters and luck a loot roll is made with.
package net.minecraft.world.level.storage.loot;
import java.util.*;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;
public class LootParams {
  private final ServerLevel level; private final Map<LootContextParam<?>, Object> params; private final float luck;
  /**
   * The drops map is ignored; Minecraft's LootParams keeps it for loot entries that add dynamic
   * drops.
   */
  public LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, Map<?, ?> drops, float luck) { this.level = level; this.params = params; this.luck = luck; }
  public ServerLevel m_287258_() { return level; }
  public boolean m_287249_(LootContextParam<?> p) { return params.containsKey(p); }
  @SuppressWarnings("unchecked") public <T> T m_287261_(LootContextParam<T> p) { T v = (T) params.get(p); if (v == null) throw new NoSuchElementException(p.toString()); return v; }
  @SuppressWarnings("unchecked") public <T> T m_287251_(LootContextParam<T> p) { return (T) params.get(p); }
  public float m_287254_() { return luck; }
  public static class Builder {
    private final ServerLevel level; private final Map<LootContextParam<?>, Object> params = new IdentityHashMap<>(); private float luck;
    public Builder(ServerLevel level) { this.level = level; }
    public ServerLevel m_287258_() { return level; }
    public <T> Builder m_287286_(LootContextParam<T> p, T v) { params.put(p, v); return this; }
    public <T> Builder m_287289_(LootContextParam<T> p, T v) { if (v == null) params.remove(p); else params.put(p, v); return this; }
    @SuppressWarnings("unchecked") public <T> T m_287251_(LootContextParam<T> p) { T v = (T) params.get(p); if (v == null) throw new NoSuchElementException(p.toString()); return v; }
    @SuppressWarnings("unchecked") public <T> T m_287159_(LootContextParam<T> p) { return (T) params.get(p); }
    public Builder m_287239_(float l) { luck = l; return this; }
    public LootParams m_287235_(LootContextParamSet set) {
      // Only missing required parameters are checked; Minecraft also throws when a parameter
      // outside the set's allowed ones is present.
      for (LootContextParam<?> p : set.m_81394_()) if (!params.containsKey(p)) throw new IllegalArgumentException("Missing required parameters: " + p);
      return new LootParams(level, new IdentityHashMap<>(params), Map.of(), luck);
    }
  }
}
