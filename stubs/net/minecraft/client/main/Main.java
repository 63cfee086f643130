// Stand-in for Minecraft's client launcher: loads the mod for the client, registers renderers, layers, keys, overlays and colours, runs the server world in process with a local player linked to it by an in-process connection (sounds, titles, boss bars), and after every tick posts the client tick events and draws a frame, printing each look a renderer draws (again when an entity's look changes), each new HUD line and effect icon, the view's shaking and each new sound heard.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.StandInModLoader;
import net.minecraftforge.network.NetworkHooks;

public class Main {
    private static Minecraft mc;
    private static CommandDispatcher<CommandSourceStack> clientCommands;
    private static final Map<Object, String> looks = new HashMap<>();
    private static final Set<String> printedLooks = new HashSet<>();
    private static float shake;
    private static int still;
    private static final Set<ResourceLocation> heardSounds = new HashSet<>();
    private static List<String> lastHud = List.of();
    private static int soundsSeen;

    public static Minecraft minecraft() { return mc; }

    public static synchronized Minecraft start(Path gameDir) {
        if (mc != null && mc.f_91074_ != null) return mc;
        if (mc == null) {
            mc = new Minecraft();
            StandInModLoader.load(Dist.CLIENT, gameDir);
            register();
        }
        NetworkHooks.clientOpener = (menu, title, data) -> MenuScreens.open(menu, mc, title);
        net.minecraft.server.Main.afterTick = Main::clientTick;
        MinecraftServer server = net.minecraft.server.Main.start(Dist.CLIENT, gameDir);
        ServerPlayer serverPlayer = net.minecraft.server.Main.player();
        Connection link = new Connection();
        link.m_129505_(new ClientPacketListener(mc));
        new ServerGamePacketListenerImpl(server, link, serverPlayer);
        ClientLevel level = new ClientLevel(mc, server.m_129783_());
        mc.m_91156_(level);
        mc.f_91074_ = new LocalPlayer(mc, level, serverPlayer);
        mc.f_91072_ = new MultiPlayerGameMode(serverPlayer);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(mc.f_91072_, mc.f_91074_));
        clientCommands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands, Commands.m_255082_(server.m_206579_())));
        return mc;
    }

    private static void register() {
        StandInModLoader.postModBus(new RegisterKeyMappingsEvent(mc.f_91066_));
        StandInModLoader.postModBus(new RegisterColorHandlersEvent.Item(mc.itemColors));
        StandInModLoader.postModBus(new RegisterItemDecorationsEvent());
        Map<ResourceLocation, IGuiOverlay> overlays = new LinkedHashMap<>();
        List<ResourceLocation> order = new ArrayList<>();
        for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) { overlays.put(v.id(), v.overlay()); order.add(v.id()); }
        StandInModLoader.postModBus(new RegisterGuiOverlaysEvent(overlays, order));
        for (ResourceLocation id : order) ForgeGui.overlays().put(id, overlays.get(id));
        StandInModLoader.postModBus(new EntityRenderersEvent.RegisterLayerDefinitions());
        StandInModLoader.postModBus(new EntityRenderersEvent.RegisterRenderers());
        mc.m_167973_().reload();
        EntityRendererProvider.Context ctx = mc.m_91290_().reload();
        mc.m_167982_().reload();
        StandInModLoader.postModBus(new EntityRenderersEvent.AddLayers(mc.m_91290_().getRenderers(), mc.m_91290_().getSkinMap(), ctx));
        System.out.println("Client: " + mc.m_91290_().getRenderers().size() + " entity renderers, " + mc.f_91066_.f_92059_.length + " key mappings, "
                + (order.size() - VanillaGuiOverlay.values().length) + " mod HUD overlays");
    }

    public static int run(String line) {
        String cmd = line.trim().startsWith("/") ? line.trim().substring(1) : line.trim();
        String root = cmd.split("\\s+")[0];
        if (clientCommands != null && clientCommands.getRoot().getChild(root) != null) {
            try { return clientCommands.execute(cmd, net.minecraft.server.Main.player().m_20203_()); }
            catch (Exception e) { System.out.println("Error: " + e.getMessage()); return 0; }
        }
        String[] w = cmd.split("\\s+");
        if (mc != null && root.equals("key")) {
            if (w.length != 3 || !w[2].matches("down|up|press")) { System.out.println("key NAME down|up|press"); return 0; }
            net.minecraft.client.KeyMapping key = net.minecraft.client.KeyMapping.named(w[1]);
            if (key == null) { System.out.println("No key mapping " + w[1]); return 0; }
            if (!w[2].equals("up")) { net.minecraft.client.KeyMapping.m_90835_(key.getKey()); net.minecraft.client.KeyMapping.m_90837_(key.getKey(), true); }
            if (w[2].equals("press")) tick(1);
            if (!w[2].equals("down")) net.minecraft.client.KeyMapping.m_90837_(key.getKey(), false);
            System.out.println("(key " + w[1] + " " + w[2] + ")");
            return 1;
        }
        if (mc != null && mc.f_91074_ != null && List.of("use", "useon", "interact", "attack").contains(root)) {
            boolean attack = root.equals("attack");
            InputEvent.InteractionKeyMappingTriggered click = new InputEvent.InteractionKeyMappingTriggered(attack ? 0 : 1, attack ? mc.f_91066_.f_92096_ : mc.f_91066_.f_92095_, InteractionHand.MAIN_HAND);
            if (MinecraftForge.EVENT_BUS.post(click)) return 0;
            if (root.equals("use")) mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
        }
        int r = net.minecraft.server.Main.run(line);
        ServerPlayer now = net.minecraft.server.Main.player();
        if (mc != null && mc.f_91074_ != null && now != null && mc.f_91074_.serverPlayer() != now) {
            mc.f_91074_ = new LocalPlayer(mc, mc.f_91073_, now);
            mc.f_91072_ = new MultiPlayerGameMode(now);
        }
        return r;
    }

    public static void tick(int n) { net.minecraft.server.Main.tick(n); }

    public static synchronized void stop() {
        if (mc == null || mc.f_91074_ == null) return;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.f_91072_, mc.f_91074_));
        mc.m_91152_(null);
        mc.f_91065_.clear();
        looks.clear();
        mc.f_91074_ = null;
        mc.f_91072_ = null;
        mc.m_91156_(null);
        net.minecraft.server.Main.stop();
    }

    private static void clientTick() {
        if (mc == null || mc.f_91074_ == null) return;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (mc.f_91080_ instanceof MenuAccess<?> open && open.m_6262_() != mc.f_91074_.serverPlayer().f_36096_) mc.m_91152_(null);
        mc.f_91074_.clientTick();
        mc.f_91063_.m_109087_(1F);
        mc.f_91063_.m_109148_();
        if (mc.f_91080_ != null) mc.f_91080_.m_86600_();
        mc.f_91060_.m_109823_();
        mc.f_91073_.m_104804_();
        mc.f_91065_.tick();
        mc.m_91106_().m_120389_(mc.m_91104_());
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        // One frame is drawn after each tick with the partial tick fixed at 1 in this stub, unlike
        // Minecraft, which draws as many frames as it can between ticks with a partial tick
        // between 0 and 1.
        mc.setPartialTick(1F);
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 1F));
        mc.f_91063_.m_109093_(1F, System.nanoTime(), true);
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, 1F));
        report();
    }

    private static void report() {
        Map<Object, String> now = new HashMap<>();
        for (LevelRenderer.Drawn d : mc.f_91060_.drawn) {
            Set<String> layers = new TreeSet<>();
            d.parts().keySet().forEach(t -> { if (t.texture() != null && !t.texture().toString().equals(d.texture())) layers.add(t.texture().toString()); });
            String look = "texture " + d.texture() + (layers.isEmpty() ? "" : ", layers " + String.join(", ", layers)) + ", " + d.vertices() + " vertices", was = looks.get(d.who());
            now.put(d.who(), look);
            boolean fresh = printedLooks.add(d.renderer().getClass().getName() + ": " + look);
            if (was == null ? fresh : !was.equals(look))
                System.out.println("[render] " + d.what() + " by " + d.renderer().getClass().getSimpleName() + (was == null ? ": " : " now: ") + look);
        }
        looks.clear();
        looks.putAll(now);
        GuiGraphics gui = mc.f_91063_.lastGui;
        List<String> hud = new ArrayList<>();
        if (gui != null) { hud.addAll(gui.texts); gui.textures.stream().filter(t -> t.startsWith("effect ")).forEach(hud::add); }
        for (String line : hud) if (!lastHud.contains(line)) System.out.println("[hud] " + line);
        lastHud = hud;
        Camera camera = mc.f_91063_.m_109153_();
        if (camera.m_90592_() != null && !camera.m_90594_()) {
            float off = Math.max(Math.abs(Mth.m_14177_(camera.m_90590_() - camera.m_90592_().m_5675_(1F))), Math.abs(camera.m_90589_() - camera.m_90592_().m_5686_(1F)));
            if (off > 0.05F) {
                if (shake == 0F) System.out.println("[camera] the view shakes");
                shake = Math.max(shake, off);
                still = 0;
            } else if (shake > 0F && ++still >= 10) {
                System.out.printf("[camera] the view is steady again (it swung up to %.1f degrees)%n", shake);
                shake = 0F;
            }
        }
        List<ResourceLocation> played = mc.m_91106_().engine().played;
        for (; soundsSeen < played.size(); soundsSeen++) if (heardSounds.add(played.get(soundsSeen))) System.out.println("[sound] " + played.get(soundsSeen));
    }

    /**
     * Commands are read from standard input and the game is stepped at 20 ticks a second without a
     * window in this stub, unlike Minecraft's launcher, which parses command-line options and
     * opens the game window.
     */
    public static void main(String[] args) {
        start(Paths.get(""));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException e) { e.printStackTrace(); }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime(), waitUntil = 0, tick = 0;
        while (mc.f_91074_ != null) {
            String line;
            while (tick >= waitUntil && (line = lines.poll()) != null) {
                String[] w = line.trim().split("\\s+");
                if (w[0].equals("wait") && w.length == 2) { waitUntil = tick + Long.parseLong(w[1]); break; }
                if (w[0].equals("stop")) { stop(); return; }
                run(line);
            }
            tick(1);
            tick++;
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) try { Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L)); } catch (InterruptedException e) { break; }
        }
        stop();
    }
}
