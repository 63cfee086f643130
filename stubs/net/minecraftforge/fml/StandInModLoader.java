// Stand-in-only mod loader: finds @Mod classes on the classpath, constructs them, subscribes @EventBusSubscriber classes, fires the registry, config and setup events in Forge's order and registers (counts) game tests.
package net.minecraftforge.fml;
import com.electronwill.nightconfig.core.*;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.*;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.entity.*;
import net.minecraftforge.eventbus.api.*;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.*;
import net.minecraftforge.fml.event.lifecycle.*;
import net.minecraftforge.fml.loading.*;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.registries.*;
public final class StandInModLoader {
    private static final List<String> VANILLA_ORDER = List.of("sound_event", "fluid", "mob_effect", "block", "enchantment", "entity_type", "item", "potion",
            "particle_type", "block_entity_type", "menu", "recipe_type", "recipe_serializer", "attribute", "creative_mode_tab");
    private static final List<String> HOLDERS = List.of("net.minecraft.sounds.SoundEvents", "net.minecraft.world.level.material.Fluids", "net.minecraft.world.effect.MobEffects",
            "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.enchantment.Enchantments", "net.minecraft.world.entity.EntityType", "net.minecraft.world.item.Items",
            "net.minecraft.world.item.alchemy.Potions", "net.minecraft.core.particles.ParticleTypes", "net.minecraft.world.level.block.entity.BlockEntityType",
            "net.minecraft.world.inventory.MenuType", "net.minecraft.world.item.crafting.RecipeType", "net.minecraft.world.item.crafting.RecipeSerializer",
            "net.minecraft.world.entity.ai.attributes.Attributes", "net.minecraft.world.item.CreativeModeTabs", "net.minecraft.world.entity.npc.VillagerProfession");
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;", SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;", HOLDER = "Lnet/minecraftforge/gametest/GameTestHolder;";
    private static final List<ModContainer> mods = new ArrayList<>();
    private static boolean loaded;
    public static int gameTests;
    public static final Map<String, Integer> registered = new LinkedHashMap<>();
    private StandInModLoader() {}
    public static List<ModContainer> mods() { return Collections.unmodifiableList(mods); }
    public static IEventBus modBus(String modId) { return ModList.get().getModContainerById(modId).map(ModContainer::getEventBus).orElse(null); }
    /**
     * Each mod's bus gets the event in turn on the calling thread, and a parallel-dispatch event's
     * queued work runs right after that mod. Forge hands such events to mods on worker threads and
     * runs the queued work only after every mod has handled the event.
     */
    public static void postModBus(Event event) {
        for (ModContainer c : mods) {
            ModLoadingContext.get().setActiveContainer(c);
            c.getEventBus().post(event);
            if (event instanceof ParallelDispatchEvent p) p.runEnqueuedWork();
        }
        ModLoadingContext.get().setActiveContainer(null);
    }
    public static synchronized void load(Dist dist, Path gameDir) {
        if (loaded) return;
        loaded = true;
        FMLEnvironment.dist = dist;
        FMLPaths.loadAbsolutePaths(gameDir);
        ClassLoader cl = StandInModLoader.class.getClassLoader();
        bootstrap(cl);
        Map<String, List<Class<?>>> found = scan(cl);
        // The mod list gets a forge entry but no minecraft one, so isLoaded("minecraft") is false
        // here, unlike Forge, whose list holds both.
        ModContainer forge = new ModContainer(new ModInfo("forge", Config.inMemory(), gameDir));
        mods.add(forge);
        Map<Class<?>, ModContainer> modClasses = new LinkedHashMap<>();
        for (Class<?> c : found.get(MOD)) {
            String id = c.getAnnotation(Mod.class).value();
            ModContainer container = new ModContainer(modInfo(cl, c, id));
            mods.add(container);
            modClasses.put(c, container);
        }
        ModList.of(mods);
        ForgeMod.ATTRIBUTES.register(forge.getEventBus());
        for (Map.Entry<Class<?>, ModContainer> e : modClasses.entrySet()) {
            ModContainer c = e.getValue();
            ModLoadingContext.get().setActiveContainer(c);
            try {
                Constructor<?> k = e.getKey().getDeclaredConstructor();
                k.setAccessible(true);
                c.mod = k.newInstance();
            } catch (InvocationTargetException x) {
                throw new IllegalStateException("Mod " + c.getModId() + " failed to construct", x.getCause());
            } catch (ReflectiveOperationException x) { throw new IllegalStateException(x); }
            for (Class<?> s : found.get(SUBSCRIBER)) {
                Mod.EventBusSubscriber sub = s.getAnnotation(Mod.EventBusSubscriber.class);
                String id = sub.modid().isEmpty() ? c.getModId() : sub.modid();
                if (!id.equals(c.getModId()) || !Arrays.asList(sub.value()).contains(dist)) continue;
                (sub.bus() == Mod.EventBusSubscriber.Bus.FORGE ? MinecraftForge.EVENT_BUS : c.getEventBus()).register(s);
            }
        }
        ModLoadingContext.get().setActiveContainer(null);
        List<ForgeRegistry<?>> regs = ForgeRegistry.all();
        regs.sort(Comparator.comparing((ForgeRegistry<?> r) -> {
            ResourceLocation n = r.getRegistryName();
            int i = n.m_135827_().equals("minecraft") ? VANILLA_ORDER.indexOf(n.m_135815_()) : -1;
            return i >= 0 ? String.format("0%03d", i) : "1" + n.m_135827_() + ":" + n.m_135815_();
        }));
        for (ForgeRegistry<?> r : regs) postModBus(new RegisterEvent(r.getRegistryKey(), r));
        for (ForgeRegistry<?> r : regs)
            for (ModContainer c : modClasses.values()) {
                long n = r.getKeys().stream().filter(k -> k.m_135827_().equals(c.getModId())).count();
                if (n > 0) registered.merge(r.getRegistryName().m_135815_(), (int) n, Integer::sum);
            }
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        if (dist.isClient()) ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        postModBus(new EntityAttributeCreationEvent(ForgeHooks.modifiableAttributes()));
        List<SpawnPlacementRegisterEvent.Placement<?>> placements = new ArrayList<>();
        postModBus(new SpawnPlacementRegisterEvent(placements));
        place(placements);
        // Each mod gets its common setup and then its side setup before the next mod starts,
        // whereas Forge finishes common setup for all mods before it posts any side setup event.
        for (ModContainer c : mods) {
            ModLoadingContext.get().setActiveContainer(c);
            FMLCommonSetupEvent e = new FMLCommonSetupEvent(c);
            c.getEventBus().post(e);
            e.runEnqueuedWork();
            ParallelDispatchEvent side = dist.isClient() ? new FMLClientSetupEvent(c) : new FMLDedicatedServerSetupEvent(c);
            c.getEventBus().post(side);
            side.runEnqueuedWork();
        }
        ModLoadingContext.get().setActiveContainer(null);
        Set<Method> tests = new LinkedHashSet<>();
        RegisterGameTestsEvent testsEvent = new RegisterGameTestsEvent(tests);
        for (Class<?> h : found.get(HOLDER)) testsEvent.register(h);
        postModBus(testsEvent);
        gameTests = tests.size();
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void place(List<SpawnPlacementRegisterEvent.Placement<?>> placements) {
        Map<net.minecraft.world.entity.EntityType<?>, SpawnPlacementRegisterEvent.Placement> merged = new LinkedHashMap<>();
        for (SpawnPlacementRegisterEvent.Placement p : placements) {
            SpawnPlacementRegisterEvent.Placement old = merged.get(p.type());
            if (old != null && p.operation() != SpawnPlacementRegisterEvent.Operation.REPLACE) {
                SpawnPlacements.SpawnPredicate a = old.predicate(), b = p.predicate();
                boolean and = p.operation() == SpawnPlacementRegisterEvent.Operation.AND;
                SpawnPlacements.SpawnPredicate both = (t, l, st, pos, r) -> and ? a.m_217080_(t, l, st, pos, r) && b.m_217080_(t, l, st, pos, r) : a.m_217080_(t, l, st, pos, r) || b.m_217080_(t, l, st, pos, r);
                p = new SpawnPlacementRegisterEvent.Placement(p.type(), old.placementType(), old.heightmap(), both, old.operation());
            }
            merged.put(p.type(), p);
        }
        for (SpawnPlacementRegisterEvent.Placement p : merged.values()) SpawnPlacements.m_21754_(p.type(), p.placementType(), p.heightmap(), p.predicate());
    }
    private static void bootstrap(ClassLoader cl) {
        try { Class.forName("net.minecraft.server.Bootstrap", true, cl).getMethod("m_135870_").invoke(null); }
        catch (ClassNotFoundException | NoSuchMethodException ignored) {}
        catch (ReflectiveOperationException e) { throw new IllegalStateException("Bootstrap failed", e); }
        for (String h : HOLDERS) try { Class.forName(h, true, cl); } catch (ClassNotFoundException ignored) {}
    }
    private static ModInfo modInfo(ClassLoader cl, Class<?> modClass, String id) {
        Path root = root(modClass);
        UnmodifiableConfig entry = Config.inMemory();
        try {
            for (URL u : Collections.list(cl.getResources("META-INF/mods.toml"))) {
                try (Reader r = new InputStreamReader(u.openStream(), StandardCharsets.UTF_8)) {
                    CommentedConfig toml = new TomlParser().parse(r);
                    List<UnmodifiableConfig> list = toml.getOrElse("mods", List.of());
                    for (UnmodifiableConfig m : list) if (id.equals(m.get("modId"))) entry = m;
                }
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return new ModInfo(id, entry, root);
    }
    private static Path root(Class<?> c) {
        try {
            Path p = Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Files.isDirectory(p) ? p : FileSystems.newFileSystem(p, (ClassLoader) null).getPath("/");
        } catch (URISyntaxException | IOException e) { throw new IllegalStateException(e); }
    }
    private static Map<String, List<Class<?>>> scan(ClassLoader cl) {
        Map<String, List<Class<?>>> found = new HashMap<>();
        for (String d : List.of(MOD, SUBSCRIBER, HOLDER)) found.put(d, new ArrayList<>());
        Set<Path> roots = new LinkedHashSet<>();
        try {
            for (URL u : Collections.list(cl.getResources(""))) if ("file".equals(u.getProtocol())) roots.add(Paths.get(u.toURI()));
            for (URL u : Collections.list(cl.getResources("META-INF/mods.toml"))) {
                String s = u.toString();
                if (s.startsWith("jar:file:")) roots.add(FileSystems.newFileSystem(Paths.get(new URI(s.substring(4, s.indexOf("!/")))), (ClassLoader) null).getPath("/"));
            }
            for (Path root : roots) {
                List<Path> files;
                try (Stream<Path> w = Files.walk(root)) { files = w.filter(p -> p.toString().endsWith(".class")).sorted().toList(); }
                for (Path f : files) {
                    String bytes = new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1);
                    String name = null;
                    for (String d : List.of(MOD, SUBSCRIBER, HOLDER)) {
                        if (!bytes.contains(d)) continue;
                        if (name == null) {
                            String rel = root.relativize(f).toString().replace(File.separatorChar, '/');
                            name = rel.substring(0, rel.length() - 6).replace('/', '.');
                        }
                        Class<?> c = Class.forName(name, false, cl);
                        Class<? extends java.lang.annotation.Annotation> a = d == MOD ? Mod.class : d == SUBSCRIBER ? Mod.EventBusSubscriber.class : GameTestHolder.class;
                        if (c.isAnnotationPresent(a) && !found.get(d).contains(c)) found.get(d).add(c);
                    }
                }
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException e) { throw new IllegalStateException("Scanning the classpath for mods failed", e); }
        return found;
    }
}
