// Stand-in for Minecraft's LootContextParamSet: which loot parameters a kind of loot needs and allows.
package net.minecraft.world.level.storage.loot.parameters;
import java.util.*;
public class LootContextParamSet {
  private final Set<LootContextParam<?>> required, all;
  LootContextParamSet(Set<LootContextParam<?>> required, Set<LootContextParam<?>> optional) { this.required = Set.copyOf(required); Set<LootContextParam<?>> a = new HashSet<>(required); a.addAll(optional); all = Set.copyOf(a); }
  public Set<LootContextParam<?>> m_81394_() { return required; }
  public Set<LootContextParam<?>> m_81399_() { return all; }
  public static class Builder {
    private final Set<LootContextParam<?>> req = new HashSet<>(), opt = new HashSet<>();
    /**
     * Minecraft throws if the parameter is already optional; this stub moves it to required.
     */
    public Builder m_81406_(LootContextParam<?> p) { opt.remove(p); req.add(p); return this; }
    public Builder m_81408_(LootContextParam<?> p) { if (!req.contains(p)) opt.add(p); return this; }
    public LootContextParamSet m_81405_() { return new LootContextParamSet(req, opt); }
  }
}
