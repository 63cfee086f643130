// Stand-in for Minecraft's Brain: a mob's memories (with expiry, saved when they are positions, times or flags) and its active activities; no sensors or behaviours of its own.
package net.minecraft.world.entity.ai;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import java.util.*;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.schedule.Activity;
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> f_21841_ = new HashMap<>();
    private final Map<MemoryModuleType<?>, Long> expiry = new HashMap<>();
    private final Set<Activity> f_21847_ = new HashSet<>(Set.of(Activity.f_37979_));
    public Brain() {}
    /**
     * Both lists are ignored, unlike Minecraft: any memory type is accepted, and an unregistered
     * one reads empty instead of throwing.
     */
    public static <E extends LivingEntity> Provider<E> m_21923_(Collection<? extends MemoryModuleType<?>> memories, Collection<?> sensors) { return new Provider<>(); }
    public <T> DataResult<T> m_21914_(DynamicOps<T> ops) {
        Map<String, T> mem = new LinkedHashMap<>();
        f_21841_.forEach((type, v) -> {
            T value = type.save(ops, v);
            if (value == null) return;
            Map<String, T> e = new LinkedHashMap<>(Map.of("value", value));
            if (expiry.containsKey(type)) e.put("ttl", ops.createNumeric(expiry.get(type)));
            mem.put(type.toString(), ops.createMap(e));
        });
        return DataResult.success(ops.createMap(Map.of("memories", ops.createMap(mem))));
    }
    public static final class Provider<E extends LivingEntity> {
        public Brain<E> m_22073_(Dynamic<?> d) { Brain<E> b = new Brain<>(); b.read(d.getOps(), d.getValue()); return b; }
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T> void read(DynamicOps<T> ops, Object raw) {
        T in = (T) raw;
        T mem = ops.get(in, "memories").result().orElse(null);
        if (mem == null) return;
        MemoryModuleType.BY_NAME.forEach((name, type) -> ops.get(mem, "minecraft:" + name).result().ifPresent(e -> {
            Object v = ops.get(e, "value").result().map(x -> type.load(ops, x)).orElse(null);
            if (v == null) return;
            f_21841_.put(type, v);
            ops.get(e, "ttl").flatMap(ops::getNumberValue).result().ifPresent(n -> expiry.put(type, n.longValue()));
        }));
    }
    @SuppressWarnings("unchecked")
    public <U> Optional<U> m_21952_(MemoryModuleType<U> type) { return Optional.ofNullable((U) f_21841_.get(type)); }
    public boolean m_21874_(MemoryModuleType<?> type) { return f_21841_.get(type) != null; }
    public <U> void m_21879_(MemoryModuleType<U> type, U value) { m_21886_(type, Optional.ofNullable(value)); }
    public <U> void m_21886_(MemoryModuleType<U> type, Optional<? extends U> value) {
        expiry.remove(type);
        if (value.isPresent() && !(value.get() instanceof Collection<?> c && c.isEmpty())) f_21841_.put(type, value.get()); else f_21841_.remove(type);
    }
    public <U> void m_21882_(MemoryModuleType<U> type, U value, long ttl) { m_21879_(type, value); if (value != null) expiry.put(type, ttl); }
    public <U> void m_21936_(MemoryModuleType<U> type) { f_21841_.remove(type); expiry.remove(type); }
    public void m_147343_() { f_21841_.clear(); expiry.clear(); }
    public boolean m_21954_(Activity a) { return f_21847_.contains(a); }
    /**
     * Unlike Minecraft, there is no requirement check and core activities are not kept: the given
     * activity becomes the only one.
     */
    public void m_21889_(Activity a) { f_21847_.clear(); f_21847_.add(a); }
    public void m_21865_(ServerLevel level, E entity) {
        for (Iterator<Map.Entry<MemoryModuleType<?>, Long>> it = expiry.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<MemoryModuleType<?>, Long> e = it.next();
            // Minecraft checks expiry before counting down, so a ttl of 1 survives the first tick;
            // here it is erased on the first tick.
            long left = e.getValue() - 1;
            if (left <= 0) { f_21841_.remove(e.getKey()); it.remove(); } else e.setValue(left);
        }
    }
}
