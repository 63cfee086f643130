/*
 * Checks what the mod registers while it loads, using reflection over its registry classes and its
 * compiled game-test classes, plus spawn rule queries. One test resolves each static
 * RegistryObject in the listed classes and builds each entity type. Another checks a special
 * zombie's ground placement and its day gate. The last counts @GameTest methods and compares the
 * total with what the mod loader recorded.
 */
package com.zenrovel.registry;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.test.ZenroVelTests;
import com.zenrovel.world.SpecialZombieSpawns;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraftforge.fml.StandInModLoader;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.Test;

/** L1 and T1: what the mod hands the host while it loads. */
class LoadJobTest extends HostTest {
    @Test
    void everyEntryIsRegisteredAndEveryEntityCanBeMade() throws Exception {
        for (Class<?> c : List.of(ModBlocks.class, ModItems.class, ModEntities.class, ModEffects.class, ModSounds.class,
                ModEnchantments.class, ModBlockEntities.class, ModMenus.class, ModRecipes.class, ModCreativeTab.class,
                SpecialZombieSpawns.class)) {
            for (Field f : c.getDeclaredFields()) {
                // Only static fields typed exactly RegistryObject are checked; setAccessible opens
                // private ones, and get(null) reads the static value.
                if (f.getType() != RegistryObject.class || !Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                RegistryObject<?> o = (RegistryObject<?>) f.get(null);
                assertTrue(o.isPresent(), c.getSimpleName() + "." + f.getName());
                // Only entity types are built; entries in the other registries need only be
                // present.
                if (c != ModEntities.class) continue;
                // A living type with no attributes from EntityAttributeCreationEvent cannot be built.
                Entity e = assertDoesNotThrow(() -> ((EntityType<?>) o.get()).m_20615_(level()), f.getName());
                // Living entities must also give a positive m_21233_.
                if (e instanceof LivingEntity l) assertTrue(l.m_21233_() > 0, f.getName());
            }
        }
        assertTrue(run("summon zenrovel:brute 4 64 4").contains("Summoned"));
    }

    @Test
    void specialsSpawnOnTheGroundFromTheirFirstDay() {
        assertEquals(SpawnPlacements.Type.ON_GROUND, SpawnPlacements.m_21752_(ModEntities.SPITTER.get()));
        // Stone sits two blocks above the checked spot at 20 64 20, which the test calls dark.
        run("setblock 20 66 20 minecraft:stone");
        BlockPos dark = new BlockPos(20, 64, 20);
        RandomSource r = RandomSource.m_216327_();
        run("zenrovel day set 2");
        // On day 2 a brute may come from a spawn egg but not spawn naturally; from day 3 natural
        // spawning passes too.
        assertFalse(SpawnPlacements.m_217074_(ModEntities.BRUTE.get(), level(), MobSpawnType.NATURAL, dark, r));
        assertTrue(SpawnPlacements.m_217074_(ModEntities.BRUTE.get(), level(), MobSpawnType.SPAWN_EGG, dark, r));
        run("zenrovel day set 3");
        assertTrue(SpawnPlacements.m_217074_(ModEntities.BRUTE.get(), level(), MobSpawnType.NATURAL, dark, r));
    }

    @Test
    void everyGameTestIsRegistered() throws Exception {
        // This is the compiled test classes' folder, found from where ZenroVelTests was loaded.
        // Only top-level files of com/zenrovel/test are listed, and names with $ (nested classes)
        // are skipped.
        Path root = Path.of(ZenroVelTests.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        int tests = 0;
        try (Stream<Path> files = Files.list(root.resolve("com/zenrovel/test"))) {
            for (Path p : files.toList()) {
                String name = p.getFileName().toString();
                if (name.contains("$")) continue;
                Class<?> c = Class.forName("com.zenrovel.test." + name.replace(".class", ""));
                int own = 0;
                for (Method m : c.getDeclaredMethods()) if (m.isAnnotationPresent(GameTest.class)) own++;
                // Only methods declared on the class itself are counted; a class with game tests
                // and no GameTestHolder fails here with an exception.
                if (own > 0) assertEquals("zenrovel", c.getAnnotation(GameTestHolder.class).value(), name);
                tests += own;
            }
        }
        assertTrue(tests > 1000);
        assertEquals(tests, StandInModLoader.gameTests);
    }
}
