// Stand-in for Minecraft's SynchedEntityData: an entity's synced values by accessor id; changes call back the entity and are marked dirty until the tracker packs them for the client.
package net.minecraft.network.syncher;
import java.util.*; import net.minecraft.world.entity.Entity;
public class SynchedEntityData {
  private static final Map<Class<?>, Integer> ID_POOL = new HashMap<>();
  private final Entity entity; private final Map<Integer, DataItem<?>> items = new TreeMap<>();
  public SynchedEntityData(Entity e) { entity = e; }
  public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> c, EntityDataSerializer<T> s) {
    synchronized (ID_POOL) {
      int id = 0;
      if (ID_POOL.containsKey(c)) id = ID_POOL.get(c) + 1;
      else for (Class<?> k = c; k != Entity.class && k != null; ) { k = k.getSuperclass(); if (ID_POOL.containsKey(k)) { id = ID_POOL.get(k) + 1; break; } }
      if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
      ID_POOL.put(c, id); return s.m_135021_(id);
    }
  }
  public <T> void m_135372_(EntityDataAccessor<T> a, T v) {
    if (items.containsKey(a.m_135015_())) throw new IllegalArgumentException("Duplicate id value for " + a.m_135015_() + "!");
    items.put(a.m_135015_(), new DataItem<>(a, v));
  }
  @SuppressWarnings("unchecked") private <T> DataItem<T> item(EntityDataAccessor<T> a) {
    DataItem<T> i = (DataItem<T>) items.get(a.m_135015_());
    if (i == null) throw new IllegalArgumentException("Unknown synced data " + a + " for " + entity.getClass().getSimpleName());
    return i;
  }
  public <T> T m_135370_(EntityDataAccessor<T> a) { return item(a).m_135403_(); }
  public <T> void m_135381_(EntityDataAccessor<T> a, T v) { m_276349_(a, v, false); }
  public <T> void m_276349_(EntityDataAccessor<T> a, T v, boolean force) {
    DataItem<T> i = item(a);
    if (force || !Objects.equals(v, i.value)) { i.value = v; i.dirty = true; entity.m_7350_(a); }
  }
  public List<DataValue<?>> m_252804_() {
    List<DataValue<?>> l = null;
    for (DataItem<?> i : items.values()) if (!i.m_252838_()) { if (l == null) l = new ArrayList<>(); l.add(i.m_253123_()); }
    return l;
  }
  public List<DataValue<?>> m_135378_() {
    List<DataValue<?>> l = null;
    for (DataItem<?> i : items.values()) if (i.dirty) { i.dirty = false; if (l == null) l = new ArrayList<>(); l.add(i.m_253123_()); }
    return l;
  }
  public void m_135356_(List<DataValue<?>> values) {
    for (DataValue<?> v : values) { DataItem<?> i = items.get(v.id()); if (i != null) { assign(i, v); entity.m_7350_(i.f_135390_); } }
    entity.m_269505_(values);
  }
  /**
   * Minecraft throws IllegalStateException when the value's serializer differs from the
   * accessor's, while this stub casts unchecked, so a mismatch fails only where the value is later
   * used.
   */
  @SuppressWarnings("unchecked") private static <T> void assign(DataItem<T> i, DataValue<?> v) { i.value = (T) v.value(); }
  public static class DataItem<T> {
    final EntityDataAccessor<T> f_135390_; T value; private final T initial; boolean dirty;
    public DataItem(EntityDataAccessor<T> a, T v) { f_135390_ = a; value = initial = v; }
    public T m_135403_() { return value; }
    public boolean m_252838_() { return Objects.equals(initial, value); }
    public DataValue<T> m_253123_() { return DataValue.m_252847_(f_135390_, value); }
  }
  public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    public static <T> DataValue<T> m_252847_(EntityDataAccessor<T> a, T v) { return new DataValue<>(a.m_135015_(), a.m_135016_(), a.m_135016_().m_7020_(v)); }
  }
}
