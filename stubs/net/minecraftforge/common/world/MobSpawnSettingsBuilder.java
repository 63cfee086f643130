// Stand-in for Forge's MobSpawnSettingsBuilder: a spawn settings builder seeded from a biome's spawns, whose lists can be edited.
package net.minecraftforge.common.world;
import java.util.List;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings;
public class MobSpawnSettingsBuilder extends MobSpawnSettings.Builder {
    public MobSpawnSettingsBuilder(MobSpawnSettings orig) {
        // Unlike Forge, spawn costs and creature probability are not copied.
        for (MobCategory c : MobCategory.values()) this.f_48362_.get(c).addAll(orig.m_151798_(c).m_146338_());
    }
    public List<MobSpawnSettings.SpawnerData> getSpawner(MobCategory type) { return this.f_48362_.get(type); }
}
