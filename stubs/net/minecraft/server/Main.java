// Stand-in for Minecraft's dedicated server launcher: loads the mod, starts the flat overworld, lets one op player join and runs each console line as that player, 20 ticks a second.
package net.minecraft.server;
import com.mojang.authlib.GameProfile;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import net.minecraft.commands.*;
import net.minecraft.core.*;
import net.minecraft.server.level.*;
import net.minecraft.world.*;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.*;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.*;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.*;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingSwapItemsEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.*;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.StandInModLoader;
import net.minecraftforge.server.ServerLifecycleHooks;
public class Main {
    public static Runnable afterTick;
    private static MinecraftServer server;
    private static ServerPlayer player;
    private static boolean stopped;
    public static MinecraftServer server() { return server; }
    public static ServerPlayer player() { return player; }
    /**
     * The game's launcher parses options, checks the EULA and runs the server on its own thread;
     * this one ticks on the calling thread, 50 ms apart, and feeds it console lines itself.
     */
    public static void main(String[] args) throws IOException {
        start(Dist.DEDICATED_SERVER, Paths.get(""));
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
        while (!stopped) {
            String line;
            while (tick >= waitUntil && (line = lines.poll()) != null) {
                String[] w = line.trim().split("\\s+");
                // In this loop a "wait n" line holds back the remaining lines for n ticks while
                // ticking keeps its pace; through run() the same line instead ticks n times at
                // once.
                if (w[0].equals("wait") && w.length == 2) { waitUntil = tick + Long.parseLong(w[1]); break; }
                run(line);
                if (stopped) return;
            }
            tick(1);
            tick++;
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) try { Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L)); } catch (InterruptedException e) { break; }
        }
        stop();
    }
    public static MinecraftServer start(Path gameDir) { return start(Dist.DEDICATED_SERVER, gameDir); }
    public static synchronized MinecraftServer start(Dist dist, Path gameDir) {
        if (server != null) return server;
        StandInModLoader.load(dist, gameDir);
        StringBuilder sb = new StringBuilder();
        StandInModLoader.registered.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : ", ").append(v).append(' ').append(k.replace('_', ' ')).append(v == 1 || k.endsWith("s") ? "" : "s"));
        System.out.println("Loaded " + StandInModLoader.mods().stream().map(c -> c.getModId()).filter(id -> !id.equals("forge")).toList()
                + ": " + sb + "; " + StandInModLoader.gameTests + " game tests registered (not run)");
        stopped = false;
        server = new MinecraftServer(gameDir.toAbsolutePath().resolve("world"));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        server.m_130006_();
        post(new RegisterCommandsEvent(server.m_129892_().m_82094_(), Commands.CommandSelection.DEDICATED, Commands.m_255082_(server.m_206579_())));
        post(new ServerStartingEvent(server));
        post(new ServerStartedEvent(server));
        ServerLevel overworld = server.m_129783_();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        server.m_6846_().m_5749_(profile);
        player = new ServerPlayer(server, overworld, profile);
        server.m_6846_().m_11261_(null, player);
        return server;
    }
    private static void post(Event e) { MinecraftForge.EVENT_BUS.post(e); }
    public static void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            server.m_5705_(() -> false);
            if (afterTick != null) afterTick.run();
        }
    }
    public static synchronized void stop() {
        if (stopped || server == null) return;
        stopped = true;
        post(new ServerStoppingEvent(server));
        server.m_7041_();
        post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        server = null;
        player = null;
    }
    public static int run(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty()) return 0;
        try {
            switch (w[0]) {
                case "stop": stop(); return 1;
                case "wait": tick(Integer.parseInt(w[1])); return 1;
                case "use": return hand("use", use());
                case "release": player.m_21253_(); return 1;
                case "click": return click(w);
                case "respawn": {
                    if (player.m_6084_()) { System.out.println("Player is alive"); return 0; }
                    player = server.m_6846_().m_11236_(player, false);
                    System.out.println("Respawned at " + player.m_20183_().m_123344_());
                    return 1;
                }
                case "sneak": if (!w[1].matches("on|off")) throw new IllegalArgumentException("sneak on|off"); player.m_20260_(w[1].equals("on")); return hand(line.trim(), InteractionResult.SUCCESS);
                case "slot": {
                    int n = Integer.parseInt(w[1]);
                    if (n < 0 || n > 8) throw new IllegalArgumentException("slot 0..8");
                    if (player.m_150109_().f_35977_ != n && player.m_7655_() == InteractionHand.MAIN_HAND) player.m_5810_();
                    player.m_150109_().f_35977_ = n;
                    return hand("slot " + n + ", " + player.m_21205_(), InteractionResult.SUCCESS);
                }
                case "swap": {
                    LivingSwapItemsEvent.Hands e = player.m_5833_() ? null : ForgeHooks.onLivingSwapHandItems(player);
                    if (e == null || e.isCanceled()) { System.out.println(e == null ? "(swap: spectator)" : "(swap: cancelled)"); return 0; }
                    player.m_21008_(InteractionHand.OFF_HAND, e.getItemSwappedToOffHand());
                    player.m_21008_(InteractionHand.MAIN_HAND, e.getItemSwappedToMainHand());
                    player.m_5810_();
                    return hand("swap, main hand " + player.m_21205_() + ", off hand " + player.m_21206_(), InteractionResult.SUCCESS);
                }
                case "close": { String was = player.f_36096_.getClass().getSimpleName(); player.m_6915_(); System.out.println("Closed " + was); return 1; }
                case "useon": return hand(line.trim(), useOn(new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])), w.length > 4 ? Direction.m_122402_(w[4]) : Direction.UP));
                case "interact": case "attack": {
                    if (w.length > 3) {
                        BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                        if (player.m_9236_().m_8055_(pos).m_60795_()) return hand(line.trim() + ", air", InteractionResult.FAIL);
                        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP, PlayerInteractEvent.LeftClickBlock.Action.START))) return hand(line.trim(), InteractionResult.FAIL);
                        // The block is destroyed at once, whatever the game mode and with no
                        // mining progress; in the game a first hit breaks it only in creative or
                        // when the block breaks instantly.
                        return hand(line.trim(), player.f_8941_.m_9280_(pos) ? InteractionResult.SUCCESS : InteractionResult.FAIL);
                    }
                    Entity target = target();
                    if (target == null) { System.out.println("No entity near enough to " + w[0]); return 0; }
                    String what = w[0] + " " + target.m_7755_().getString();
                    if (w[0].equals("attack")) { player.m_5706_(target); return hand(what, InteractionResult.SUCCESS); }
                    Vec3 at = target.m_20191_().m_82399_().m_82546_(target.m_20182_());
                    InteractionResult r = ForgeHooks.onInteractEntityAt(player, target, at, InteractionHand.MAIN_HAND);
                    if (r == null) r = target.m_7111_(player, at, InteractionHand.MAIN_HAND);
                    if (!r.m_19077_()) r = ForgeHooks.onInteractEntity(player, target, InteractionHand.MAIN_HAND);
                    return hand(what, r != null ? r : player.m_36157_(target, InteractionHand.MAIN_HAND));
                }
                default: return server.m_129892_().m_230957_(player.m_20203_(), line.trim().startsWith("/") ? line.trim().substring(1) : line.trim());
            }
        } catch (RuntimeException e) {
            System.out.println("Error: " + e);
            return 0;
        }
    }
    private static int click(String[] w) {
        AbstractContainerMenu m = player.f_36096_;
        int slot = Integer.parseInt(w[1]), button = 0;
        ClickType type = ClickType.PICKUP;
        for (int i = 2; i < w.length; i++) if (w[i].matches("-?\\d+")) button = Integer.parseInt(w[i]); else type = ClickType.valueOf(w[i].toUpperCase(Locale.ROOT));
        if (slot < 0 && slot != -999 || !m.m_38855_(slot)) { System.out.println("No slot " + slot + " in " + m.getClass().getSimpleName() + " (" + m.f_38839_.size() + " slots)"); return 0; }
        m.m_150399_(slot, button, type, player);
        m.m_38946_();
        StringJoiner sj = new StringJoiner(", ").setEmptyValue("empty");
        for (Slot s : m.f_38839_) if (s.m_6657_()) sj.add(s.f_40219_ + "=" + s.m_7993_());
        System.out.println(m.getClass().getSimpleName() + ": " + sj + "; carried " + (m.m_142621_().m_41619_() ? "nothing" : m.m_142621_()));
        return 1;
    }
    private static int hand(String what, InteractionResult r) {
        System.out.println("(" + what + ": " + r + ")");
        return r.m_19077_() ? 1 : 0;
    }
    private static InteractionResult use() {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        // No spectator or item cooldown check comes first here, while the game's
        // ServerPlayerGameMode.useItem returns PASS for either before firing this hook.
        InteractionResult r = ForgeHooks.onItemRightClick(player, hand);
        if (r != null) return r;
        ItemStack stack = player.m_21120_(hand);
        InteractionResultHolder<ItemStack> held = stack.m_41682_(player.m_9236_(), player, hand);
        if (held.m_19089_().m_19077_()) player.m_21008_(hand, held.m_19095_());
        return held.m_19089_();
    }
    private static InteractionResult useOn(BlockPos pos, Direction face) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos).m_82549_(Vec3.m_82528_(face.m_122436_()).m_82490_(0.5)), face, pos, false);
        PlayerInteractEvent.RightClickBlock e = ForgeHooks.onRightClickBlock(player, hand, pos, hit);
        if (e.isCanceled()) return e.getCancellationResult();
        ItemStack stack = player.m_21120_(hand);
        UseOnContext ctx = new UseOnContext(player, hand, hit);
        if (e.getUseItem() != Event.Result.DENY) {
            InteractionResult first = stack.onItemUseFirst(ctx);
            if (first != InteractionResult.PASS) return first;
        }
        // Only the main-hand item counts here; the game blocks the block's use while sneaking if
        // either hand holds an item, unless both items bypass sneaking.
        boolean sneakBlocked = player.m_36341_() && !stack.m_41619_() && !stack.doesSneakBypassUse(player.m_9236_(), pos, player);
        if (e.getUseBlock() == Event.Result.ALLOW || (e.getUseBlock() != Event.Result.DENY && !sneakBlocked)) {
            InteractionResult r = player.m_9236_().m_8055_(pos).m_60664_(player.m_9236_(), player, hand, hit);
            if (r.m_19077_()) return r;
        }
        // The game also skips the item's useOn while that item is on cooldown; no cooldown is
        // checked here.
        if (e.getUseItem() == Event.Result.ALLOW || (!stack.m_41619_() && e.getUseItem() != Event.Result.DENY)) return stack.m_41661_(ctx);
        return InteractionResult.PASS;
    }
    private static Entity target() {
        Vec3 eye = player.m_146892_(), look = player.m_20252_(1.0F);
        Entity best = null;
        double bestScore = Double.MAX_VALUE;
        for (Entity e : player.m_9236_().m_6249_(player, player.m_20191_().m_82400_(6.0), en -> en.m_6084_() && !en.m_5833_())) {
            Vec3 to = e.m_20191_().m_82399_().m_82546_(eye);
            double dist = to.m_82553_(), aim = to.m_82541_().m_82526_(look);
            double score = aim > 0.9 ? dist : dist <= 3.0 ? dist + 6.0 : Double.MAX_VALUE;
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }
}
