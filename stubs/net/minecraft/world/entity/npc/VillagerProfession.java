// Stand-in for Minecraft's VillagerProfession: the vanilla professions, registered under their ids.
package net.minecraft.world.entity.npc;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
/**
 * Unlike Minecraft's, this record holds only the name.
 */
public record VillagerProfession(String f_35600_) {
    public static final VillagerProfession f_35585_ = reg("none"), f_35586_ = reg("armorer"), f_35587_ = reg("butcher"), f_35588_ = reg("cartographer"), f_35589_ = reg("cleric"), f_35590_ = reg("farmer"), f_35591_ = reg("fisherman"), f_35592_ = reg("fletcher"), f_35593_ = reg("leatherworker"), f_35594_ = reg("librarian"), f_35595_ = reg("mason"), f_35596_ = reg("nitwit"), f_35597_ = reg("shepherd"), f_35598_ = reg("toolsmith"), f_35599_ = reg("weaponsmith");
    private static VillagerProfession reg(String id) { return Registry.m_122961_(BuiltInRegistries.f_256735_, id, new VillagerProfession(id)); }
    @Override public String toString() { return f_35600_; }
}
