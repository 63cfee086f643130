// Stand-in for Minecraft's EntityDataSerializer: one kind of synced value (kept in process, never sent).
package net.minecraft.network.syncher;
public interface EntityDataSerializer<T> {
  default EntityDataAccessor<T> m_135021_(int id) { return new EntityDataAccessor<>(id, this); }
  default T m_7020_(T v) { return v; }
}
