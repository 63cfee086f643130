// Stand-in for Minecraft's MemoryModuleType: the keys of a brain's memories (only those the mod reads or writes); positions, times and flags are saved.
package net.minecraft.world.entity.ai.memory;
import com.mojang.serialization.DynamicOps;
import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.pathfinder.Path;
public class MemoryModuleType<U> {
    public static final Map<String, MemoryModuleType<?>> BY_NAME = new LinkedHashMap<>();
    public static final MemoryModuleType<GlobalPos> f_26359_ = new MemoryModuleType<>("home"), f_26360_ = new MemoryModuleType<>("job_site"), f_26361_ = new MemoryModuleType<>("potential_job_site"), f_26362_ = new MemoryModuleType<>("meeting_point");
    public static final MemoryModuleType<List<GlobalPos>> f_26363_ = new MemoryModuleType<>("secondary_job_site");
    public static final MemoryModuleType<WalkTarget> f_26370_ = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<Path> f_26377_ = new MemoryModuleType<>("path");
    public static final MemoryModuleType<DamageSource> f_26381_ = new MemoryModuleType<>("hurt_by");
    public static final MemoryModuleType<LivingEntity> f_26382_ = new MemoryModuleType<>("hurt_by_entity"), f_26323_ = new MemoryModuleType<>("nearest_hostile");
    public static final MemoryModuleType<Long> f_26325_ = new MemoryModuleType<>("heard_bell_time"), f_26326_ = new MemoryModuleType<>("cant_reach_walk_target_since");
    public static final MemoryModuleType<Boolean> f_26327_ = new MemoryModuleType<>("golem_detected_recently");
    private final String name;
    private MemoryModuleType(String name) { this.name = name; BY_NAME.put(name, this); }
    public <T> T save(DynamicOps<T> ops, Object v) {
        // This stub writes flat dim, x, y and z keys; Minecraft's GlobalPos codec uses dimension
        // and pos fields, and its brain wraps each saved memory with an optional expiry, so the
        // formats differ.
        if (v instanceof GlobalPos g) { BlockPos p = g.m_122646_(); return ops.createMap(Map.of("dim", ops.createString(g.m_122640_().m_135782_().toString()), "x", ops.createInt(p.m_123341_()), "y", ops.createInt(p.m_123342_()), "z", ops.createInt(p.m_123343_()))); }
        if (v instanceof Long l) return ops.createNumeric(l);
        if (v instanceof Boolean b) return ops.createBoolean(b);
        return null;
    }
    public <T> Object load(DynamicOps<T> ops, T in) {
        if (this == f_26359_ || this == f_26360_ || this == f_26361_ || this == f_26362_) {
            // Missing fields become the overworld and 0 here, where Minecraft's codec fails to
            // decode.
            String dim = ops.get(in, "dim").flatMap(ops::getStringValue).result().orElse("minecraft:overworld");
            int[] xyz = new int[3]; String[] k = {"x", "y", "z"};
            for (int i = 0; i < 3; i++) xyz[i] = ops.get(in, k[i]).flatMap(ops::getNumberValue).result().map(Number::intValue).orElse(0);
            return GlobalPos.m_122643_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dim)), new BlockPos(xyz[0], xyz[1], xyz[2]));
        }
        if (this == f_26327_) return ops.getBooleanValue(in).result().orElse(null);
        if (this == f_26325_ || this == f_26326_) return ops.getNumberValue(in).result().map(Number::longValue).orElse(null);
        return null;
    }
    @Override public String toString() { return "minecraft:" + name; }
}
