// Stand-in for Minecraft's VillagerData: type, profession and level (1..5) of a villager, saved as {type, profession, level}.
package net.minecraft.world.entity.npc;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
public class VillagerData {
    private final VillagerType f_35553_;
    private final VillagerProfession f_35554_;
    private final int f_35555_;
    public VillagerData(VillagerType type, VillagerProfession prof, int level) { f_35553_ = type; f_35554_ = prof; f_35555_ = Math.max(1, level); }
    public VillagerType m_35560_() { return f_35553_; }
    public VillagerProfession m_35571_() { return f_35554_; }
    public int m_35576_() { return f_35555_; }
    public VillagerData m_35567_(VillagerType t) { return new VillagerData(t, f_35554_, f_35555_); }
    public VillagerData m_35565_(VillagerProfession p) { return new VillagerData(f_35553_, p, f_35555_); }
    public VillagerData m_35561_(int l) { return new VillagerData(f_35553_, f_35554_, l); }
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("type", "minecraft:" + f_35553_);
        t.m_128359_("profession", "minecraft:" + f_35554_.f_35600_());
        t.m_128405_("level", f_35555_);
        return t;
    }
    public static VillagerData load(CompoundTag t) {
        VillagerProfession p = BuiltInRegistries.f_256735_.m_7745_(ResourceLocation.m_135820_(t.m_128461_("profession")));
        return new VillagerData(VillagerType.byName(t.m_128461_("type")), p == null ? VillagerProfession.f_35585_ : p, t.m_128441_("level") ? t.m_128451_("level") : 1);
    }
}
