/*
 * Adds spawn entries for ten mod entity types to each biome in the held set, then strips them out
 * again where the final monster list lacks the f_20501_ type. The codec reads one "biomes" field
 * into the record. Forge calls modify once per phase per biome, so the ADD work and the
 * AFTER_EVERYTHING cleanup happen in separate passes.
 */
package com.zenrovel.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.zenrovel.SZConfig;
import com.zenrovel.registry.ModEntities;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraftforge.common.world.BiomeModifier;
import net.minecraftforge.common.world.MobSpawnSettingsBuilder;
import net.minecraftforge.common.world.ModifiableBiomeInfo;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Adds the special zombies to the monster spawns of the given biomes, with the SZConfig weights.
 * Biomes whose final monster pool holds no vanilla zombie get the specials removed again.
 */
public record SpecialZombieSpawns(HolderSet<Biome> biomes) implements BiomeModifier {
    /**
     * The codec below is registered under "spawns" in the "zenrovel" namespace, so biome modifier
     * JSON refers to it as zenrovel:spawns.
     */
    public static final DeferredRegister<Codec<? extends BiomeModifier>> SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS, "zenrovel");

    public static final RegistryObject<Codec<SpecialZombieSpawns>> CODEC = SERIALIZERS.register("spawns",
            () -> RecordCodecBuilder.create(instance -> instance.group(
                    Biome.f_47432_.fieldOf("biomes").forGetter(SpecialZombieSpawns::biomes)
            ).apply(instance, SpecialZombieSpawns::new)));

    @Override
    public void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder) {
        // Biomes for which the held set's m_203333_ check fails are left untouched in every phase.
        if (!this.biomes.m_203333_(biome)) return;
        MobSpawnSettingsBuilder spawns = builder.getMobSpawnSettings();
        // ADD runs before AFTER_EVERYTHING, so the cleanup branch sees these entries along with
        // changes made by other modifiers in between.
        if (phase == Phase.ADD) {
            add(spawns, ModEntities.BRUTE.get(), SZConfig.BRUTE_WEIGHT.get());
            add(spawns, ModEntities.GRIEFER.get(), SZConfig.GRIEFER_WEIGHT.get());
            add(spawns, ModEntities.BUTCHER.get(), SZConfig.BUTCHER_WEIGHT.get());
            add(spawns, ModEntities.BLOATER.get(), SZConfig.BLOATER_WEIGHT.get());
            add(spawns, ModEntities.SCREAMER.get(), SZConfig.SCREAMER_WEIGHT.get());
            add(spawns, ModEntities.MARAUDER.get(), SZConfig.MARAUDER_WEIGHT.get());
            add(spawns, ModEntities.SAPPER.get(), SZConfig.SAPPER_WEIGHT.get());
            add(spawns, ModEntities.SPITTER.get(), SZConfig.SPITTER_WEIGHT.get());
            add(spawns, ModEntities.ARCHER.get(), SZConfig.ARCHER_WEIGHT.get());
            add(spawns, ModEntities.NEWSPAPER.get(), SZConfig.NEWSPAPER_WEIGHT.get());
        } else if (phase == Phase.AFTER_EVERYTHING && spawns.getSpawner(MobCategory.MONSTER).stream()
                .noneMatch(spawn -> spawn.f_48404_ == EntityType.f_20501_)) {
            // No vanilla zombie left in this biome: drop the specials too
            spawns.getSpawner(MobCategory.MONSTER).removeIf(SpecialZombieSpawns::isSpecial);
        }
    }

    /**
     * A weight of zero or less skips the entry, so setting a config weight to 0 turns that type
     * off. Each added entry uses a minimum and maximum group size of 1, so that type spawns one at
     * a time.
     */
    private static void add(MobSpawnSettingsBuilder spawns, EntityType<?> type, int weight) {
        if (weight > 0) {
            spawns.m_48376_(MobCategory.MONSTER,
                    new net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData(type, weight, 1, 1));
        }
    }

    /**
     * Keep this list in step with the ten types added in modify; a type added there but missing
     * here would survive the cleanup.
     */
    private static boolean isSpecial(MobSpawnSettings.SpawnerData spawn) {
        EntityType<?> type = spawn.f_48404_;
        return type == ModEntities.BRUTE.get()
            || type == ModEntities.GRIEFER.get()
            || type == ModEntities.BUTCHER.get()
            || type == ModEntities.BLOATER.get()
            || type == ModEntities.SCREAMER.get()
            || type == ModEntities.MARAUDER.get()
            || type == ModEntities.SAPPER.get()
            || type == ModEntities.SPITTER.get()
            || type == ModEntities.ARCHER.get()
            || type == ModEntities.NEWSPAPER.get();
    }

    @Override
    public Codec<? extends BiomeModifier> codec() {
        // Only works once CODEC has been registered, since get resolves the registered value.
        return CODEC.get();
    }
}
