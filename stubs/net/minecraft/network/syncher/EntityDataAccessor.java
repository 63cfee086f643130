// Stand-in for Minecraft's EntityDataAccessor: id and serializer of one synced entity value.
package net.minecraft.network.syncher;
public class EntityDataAccessor<T> {
  private final int id; private final EntityDataSerializer<T> serializer;
  public EntityDataAccessor(int id, EntityDataSerializer<T> s) { this.id = id; serializer = s; }
  public int m_135015_() { return id; }
  public EntityDataSerializer<T> m_135016_() { return serializer; }
  public boolean equals(Object o) { return o instanceof EntityDataAccessor<?> a && a.id == id; }
  public int hashCode() { return id; }
  public String toString() { return "<entity data: " + id + ">"; }
}
