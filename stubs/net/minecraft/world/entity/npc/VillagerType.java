// Stand-in for Minecraft's VillagerType: the biome look of a villager.
package net.minecraft.world.entity.npc;
public final class VillagerType {
    public static final VillagerType f_35819_ = new VillagerType("desert"), f_35820_ = new VillagerType("jungle"), f_35821_ = new VillagerType("plains"), f_35822_ = new VillagerType("savanna"), f_35823_ = new VillagerType("snow"), f_35824_ = new VillagerType("swamp"), f_35825_ = new VillagerType("taiga");
    static final VillagerType[] ALL = {f_35819_, f_35820_, f_35821_, f_35822_, f_35823_, f_35824_, f_35825_};
    private final String f_35826_;
    private VillagerType(String name) { f_35826_ = name; }
    static VillagerType byName(String id) { for (VillagerType t : ALL) if (id.equals("minecraft:" + t.f_35826_) || id.equals(t.f_35826_)) return t; return f_35821_; }
    @Override public String toString() { return f_35826_; }
}
