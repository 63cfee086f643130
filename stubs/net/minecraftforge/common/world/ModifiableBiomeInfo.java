// Stand-in for Forge's ModifiableBiomeInfo: a biome's spawn settings, rebuilt by running the biome modifiers phase by phase (climate, effects and generation are not modelled).
package net.minecraftforge.common.world;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.*;
public class ModifiableBiomeInfo {
    private final BiomeInfo originalBiomeInfo;
    private BiomeInfo modifiedBiomeInfo;
    public ModifiableBiomeInfo(BiomeInfo originalBiomeInfo) { this.originalBiomeInfo = originalBiomeInfo; }
    public BiomeInfo get() { return modifiedBiomeInfo == null ? originalBiomeInfo : modifiedBiomeInfo; }
    public BiomeInfo getOriginalBiomeInfo() { return originalBiomeInfo; }
    public BiomeInfo getModifiedBiomeInfo() { return modifiedBiomeInfo; }
    /**
     * Calling this again rebuilds from the original here, whereas Forge's version throws
     * IllegalStateException once the biome has been modified.
     */
    public void applyBiomeModifiers(Holder<Biome> biome, List<BiomeModifier> biomeModifiers) {
        BiomeInfo.Builder builder = BiomeInfo.Builder.copyOf(originalBiomeInfo);
        for (BiomeModifier.Phase phase : BiomeModifier.Phase.values())
            for (BiomeModifier modifier : biomeModifiers) modifier.modify(biome, phase, builder);
        modifiedBiomeInfo = builder.build();
    }
    public record BiomeInfo(MobSpawnSettings mobSpawnSettings) {
        public static class Builder {
            private final MobSpawnSettingsBuilder mobSpawnSettings;
            private Builder(MobSpawnSettingsBuilder mobSpawnSettings) { this.mobSpawnSettings = mobSpawnSettings; }
            public static Builder copyOf(BiomeInfo original) { return new Builder(new MobSpawnSettingsBuilder(original.mobSpawnSettings())); }
            public MobSpawnSettingsBuilder getMobSpawnSettings() { return mobSpawnSettings; }
            public BiomeInfo build() { return new BiomeInfo(mobSpawnSettings.m_48381_()); }
        }
    }
}
