/*
 * Draws the on-screen readout for a player whose vehicle is a Ballista, and turns that player's
 * clicks and held keys into network requests. render picks one of three layouts: the brazier
 * layout, the mortar layout (which hands off to a separate tsar layout), or the plain ballista
 * layout. Every text line is centred by measuring its width. The two event handlers run on the
 * client event bus. onClick sends request byte 0 for a fire click, and onClientTick sends byte 5
 * while brazier keys are held, using the static burnTicks counter to pace it across ticks.
 */
package com.zenrovel.client.hunter;

import com.zenrovel.hunter.Ballista;
import com.zenrovel.hunter.BoltKind;
import com.zenrovel.hunter.Mortar;
import com.zenrovel.hunter.NetheriteBallista;
import com.zenrovel.hunter.ShellKind;
import com.zenrovel.hunter.SoulBrazier;
import com.zenrovel.hunter.TsarCrew;
import com.zenrovel.hunter.TsarMortar;
import com.zenrovel.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * HUD readout drawn while the player rides a ballista, mortar or soul brazier: the two racks,
 * reload progress, crew, aim solution and key hints. It also turns attack and use clicks into
 * fire requests while riding, and sends brazier requests while its keys are held.
 */
@Mod.EventBusSubscriber(modid = "zenrovel", value = Dist.CLIENT)
public final class BallistaHud {

    /**
     * The text colours are plain RGB, while BAR_BACK and BAR carry an alpha byte on top because
     * they fill rectangles; BAR is also reused as the text colour for crew names.
     */
    private static final int BRIGHT = 0xFFFFFF;
    private static final int DIM = 0x808080;
    private static final int HINT = 0xB0B0B0;
    private static final int BAR_BACK = 0xA0000000;
    private static final int BAR = 0xFFE0A040;
    private static final int FIRE = 0x7FE4F0;
    private static final int BAR_WIDTH = 100;
    private static final int EMPTY = 0xC06060;
    /** Client ticks the brazier keys have been held; a request goes out every fourth tick. */
    private static int burnTicks;

    private BallistaHud() {}

    /**
     * Returns before drawing anything when a client option is set, there is no player, or the
     * player's vehicle is not a Ballista, so every later step can assume a ballista is present.
     */
    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null || !(mc.f_91074_.m_20202_() instanceof Ballista ballista)) {
            return;
        }
        Font font = mc.f_91062_;
        if (ballista instanceof SoulBrazier brazier) {
            renderBrazier(mc, g, font, brazier, width, height);
            return;
        }
        boolean mortar = ballista instanceof Mortar;
        int y = height - 84;

        // Two racks; the current side is drawn bright, the other dim.
        Component left = Component.m_237110_("zenrovel.ballista.hud.left", rack(ballista.rack(0)));
        Component mid = Component.m_237113_("  │  ");
        Component right = Component.m_237110_("zenrovel.ballista.hud.right", rack(ballista.rack(1)));
        int lw = font.m_92852_(left);
        int mw = font.m_92852_(mid);
        int rw = font.m_92852_(right);
        // Centres the three pieces as one run; for example, with width 400, lw 80, mw 20 and rw
        // 80, x is (400 - 180) / 2 = 110.
        int x = (width - lw - mw - rw) / 2;
        // Side 0 lights the left rack and dims the right; any other side value does the reverse.
        boolean aiming = ballista.side() == 0;
        g.m_280614_(font, left, x, y, aiming ? BRIGHT : DIM, true);
        g.m_280614_(font, mid, x + lw, y, DIM, true);
        g.m_280614_(font, right, x + lw + mw, y, aiming ? DIM : BRIGHT, true);

        // Mortars draw their own reload, crew and aim lines.
        if (mortar) {
            renderMortar(mc, g, font, (Mortar) ballista, width, y, partialTick);
        } else if (ballista.reload() > 0) {
            // Subtracting partialTick smooths the bar between ticks; for example, reload 30 of 40
            // at partialTick 0.5 gives 1 - 29.5 / 40 = 0.2625, so 26 of 100 pixels are filled.
            float fill = 1F - (ballista.reload() - partialTick) / ballista.reloadOf();
            int bx = (width - BAR_WIDTH) / 2;
            int by = y + 11;
            // The backing rectangle is one pixel larger on every side than the 2-pixel-tall bar,
            // so it forms a frame.
            g.m_280509_(bx - 1, by - 1, bx + BAR_WIDTH + 1, by + 3, BAR_BACK);
            // The filled width is clamped to 0 through BAR_WIDTH, so a fill value outside 0 to 1
            // cannot overdraw the frame.
            g.m_280509_(bx, by, bx + Math.max(0, Math.min(BAR_WIDTH, Math.round(BAR_WIDTH * fill))), by + 2, BAR);
            Component line = Component.m_237115_("zenrovel.ballista.hud.reload");
            g.m_280614_(font, line, (width - font.m_92852_(line)) / 2, by + 5, HINT, true);

            // A negative crew id means no crew, and the line is then skipped; an id that matches
            // no loaded entity also gives null.
            Entity crew = ballista.crew() >= 0 ? mc.f_91073_.m_6815_(ballista.crew()) : null;
            if (crew != null) {
                Component who = Component.m_237110_("zenrovel.ballista.hud.crew", crew.m_5446_());
                g.m_280614_(font, who, (width - font.m_92852_(who)) / 2, by + 15, BAR, true);
            }
        }

        // The hint is filled with the display names of three key bindings, so it follows the
        // player's rebinding.
        Component hint = Component.m_237110_("zenrovel.ballista.hud.hint",
                mc.f_91066_.f_92093_.m_90863_(),
                mc.f_91066_.f_92096_.m_90863_(),
                mc.f_91066_.f_92095_.m_90863_());
        g.m_280614_(font, hint, (width - font.m_92852_(hint)) / 2, y - 11, HINT, true);

        // The netherite ballista also names its sight key.
        if (ballista instanceof NetheriteBallista) {
            Component sight = Component.m_237110_("zenrovel.ballista.hud.sight",
                    mc.f_91066_.f_92090_.m_90863_());
            g.m_280614_(font, sight, (width - font.m_92852_(sight)) / 2, y - 22, HINT, true);
        }
    }

    /** The mortar line under the rack: reload bar, crew, then the aim solution. */
    private static void renderMortar(Minecraft mc, GuiGraphics g, Font font, Mortar mortar, int width, int y,
                                     float partialTick) {
        int bx = (width - BAR_WIDTH) / 2;
        int by = y + 11;
        // The tsar mortar replaces this whole method, including the reload bar, so none of the
        // plain mortar lines below are drawn for it.
        if (mortar instanceof TsarMortar tsar) {
            renderTsar(mc, g, font, tsar, width, by);
            return;
        }
        if (mortar.reload() > 0) {
            // Unlike the ballista bar, this fill ignores partialTick and so advances in whole
            // ticks; the float cast keeps the division from truncating to 0.
            float fill = 1F - mortar.reload() / (float) mortar.reloadOf();
            g.m_280509_(bx - 1, by - 1, bx + BAR_WIDTH + 1, by + 3, BAR_BACK);
            g.m_280509_(bx, by, bx + Math.max(0, Math.min(BAR_WIDTH, Math.round(BAR_WIDTH * fill))), by + 2, BAR);
        }
        // Name the loader, or say the gunner is alone.
        Entity loader = mortar.crew() >= 0 && mc.f_91073_ != null ? mc.f_91073_.m_6815_(mortar.crew()) : null;
        Component who = loader != null
                ? Component.m_237110_("zenrovel.ballista.hud.crew", loader.m_5446_())
                : Component.m_237115_("zenrovel.mortar.hud.alone");
        g.m_280614_(font, who, (width - font.m_92852_(who)) / 2, by + 5, loader != null ? BAR : EMPTY, true);
        Mortar.Solution sol = mortar.solution();
        Component aim;
        // A missing solution is treated the same as NO_TARGET.
        if (sol == null || sol.status() == Mortar.Status.NO_TARGET) {
            aim = Component.m_237115_("zenrovel.mortar.no_target");
        } else if (sol.ok()) {
            // The range is the square root of a squared length of the offset from the mortar to
            // the aim point, rounded; for example, a squared length of 2500 shows 50.
            long m = Math.round(Math.sqrt(sol.point().m_82546_(mortar.m_20182_()).m_165925_()));
            aim = Component.m_237110_("zenrovel.mortar.hud.aim", m, Math.round(sol.elevation()));
        } else {
            // Any other failing status supplies its own translation key.
            aim = Component.m_237115_(sol.status().line);
        }
        g.m_280614_(font, aim, (width - font.m_92852_(aim)) / 2, by + 15, sol != null && sol.ok() ? BRIGHT : EMPTY, true);
    }

    /** The tsar mortar: reload or load bar, the three seats, and the aim. */
    private static void renderTsar(Minecraft mc, GuiGraphics g, Font font, TsarMortar tsar, int width, int by) {
        // Mid-reload the bar shows reload progress; otherwise it shows the load.
        float fill = tsar.reload() > 0 ? 1F - tsar.reload() / (float) tsar.reloadOf() : tsar.load() / 100F;
        int bx = (width - BAR_WIDTH) / 2;
        g.m_280509_(bx - 1, by - 1, bx + BAR_WIDTH + 1, by + 3, BAR_BACK);
        g.m_280509_(bx, by, bx + Math.max(0, Math.min(BAR_WIDTH, Math.round(BAR_WIDTH * fill))), by + 2,
                tsar.reload() > 0 ? BAR : FIRE);
        // Three seats, named and coloured: bright when filled, the warning colour when empty.
        boolean[] filled = {true, tsar.crew() >= 0, tsar.carrierId() >= 0};
        TsarCrew.Role[] R = {TsarCrew.Role.GUNNER, TsarCrew.Role.WHEEL, TsarCrew.Role.LOADER};
        MutableComponent crew = Component.m_237119_();
        for (int i = 0; i < R.length; i++) {
            if (i > 0) {
                crew.m_7220_(Component.m_237113_(" · ").m_130938_(s -> s.m_178520_(DIM)));
            }
            // The colour is a fresh local on each pass, so the style lambda captures that seat's
            // own value.
            int color = filled[i] ? BRIGHT : EMPTY;
            crew.m_7220_(R[i].title().m_130938_(s -> s.m_178520_(color)));
        }
        g.m_280614_(font, crew, (width - font.m_92852_(crew)) / 2, by + 5, BRIGHT, true);
        Mortar.Solution sol = tsar.solution();
        Component aim;
        if (sol == null || sol.status() == Mortar.Status.NO_TARGET) {
            aim = Component.m_237115_("zenrovel.mortar.no_target");
        } else if (sol.ok()) {
            long m = Math.round(Math.sqrt(sol.point().m_82546_(tsar.m_20182_()).m_165925_()));
            aim = Component.m_237110_("zenrovel.mortar.hud.aim", m, Math.round(sol.elevation()));
        } else {
            aim = Component.m_237115_(sol.status().line);
        }
        g.m_280614_(font, aim, (width - font.m_92852_(aim)) / 2, by + 15,
                sol != null && sol.ok() ? BRIGHT : EMPTY, true);
    }

    private static void renderBrazier(Minecraft mc, GuiGraphics g, Font font, SoulBrazier brazier,
                                      int width, int height) {
        int y = height - 84;
        ItemStack slot = brazier.rack(0);
        // Rounds ticks up to whole seconds: 20 ticks shows 1, 21 shows 2, and 0 shows 0, which
        // selects the empty line.
        int secs = (brazier.fireLeft() + 19) / 20;
        Component line;
        if (secs <= 0) {
            line = Component.m_237115_("zenrovel.brazier.hud.empty");
        } else if (slot.m_41619_()) {
            line = Component.m_237110_("zenrovel.brazier.hud.last", secs);
        } else {
            line = Component.m_237110_("zenrovel.brazier.hud.fuel", slot.m_41786_(),
                    slot.m_41613_(), secs);
        }
        // The fuel line wears its state: fire colour while it burns, plain white between,
        // and an empty brazier in the warning colour.
        int tone = secs <= 0 ? EMPTY : brazier.burning() ? FIRE : BRIGHT;
        g.m_280614_(font, line, (width - font.m_92852_(line)) / 2, y, tone, true);
        Component hint = Component.m_237110_("zenrovel.brazier.hud.hint",
                mc.f_91066_.f_92096_.m_90863_(),
                mc.f_91066_.f_92095_.m_90863_());
        g.m_280614_(font, hint, (width - font.m_92852_(hint)) / 2, y - 11, HINT, true);
    }

    /**
     * While riding a brazier with no screen open and either of its keys held, sends a brazier
     * request every fourth client tick.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END
                || mc.f_91074_ == null
                || mc.f_91080_ != null
                || !(mc.f_91074_.m_20202_() instanceof SoulBrazier)) {
            // Any break in the conditions resets the counter, so the next qualifying tick sends at
            // once.
            burnTicks = 0;
            return;
        }
        if (!mc.f_91066_.f_92096_.m_90857_() && !mc.f_91066_.f_92095_.m_90857_()) {
            burnTicks = 0;
            return;
        }
        // The post-increment sends on counts 0, 4, 8 and so on, so the first held tick sends
        // immediately and then every fourth tick follows.
        if (burnTicks++ % 4 == 0) {
            ModNetwork.sendBallista((byte) 5);
        }
    }

    /**
     * A shell is checked before a bolt, so an item that counts as both is shown as a shell; the
     * stack count goes into the rack text.
     */
    private static Component rack(ItemStack bolt) {
        ShellKind shell = ShellKind.of(bolt);
        if (shell != null) {
            return Component.m_237110_("zenrovel.ballista.hud.rack",
                    Component.m_237115_("zenrovel.mortar.hud." + shell.name), bolt.m_41613_());
        }
        BoltKind kind = BoltKind.of(bolt);
        // An item that is neither a shell nor a bolt, including an empty stack, shows the empty
        // text.
        if (kind == null) {
            return Component.m_237115_("zenrovel.ballista.hud.empty");
        }
        return Component.m_237110_("zenrovel.ballista.hud.rack",
                Component.m_237115_("zenrovel.ballista.hud." + kind.name), bolt.m_41613_());
    }

    /**
     * Attack and use clicks while riding a piece are swallowed and sent to the server as a fire
     * request instead.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onClick(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only attack and use clicks matter here; pick-block and other triggers pass through
        // untouched.
        if (!(event.isAttack() || event.isUseItem()) || mc.f_91074_ == null) {
            return;
        }
        if (mc.f_91074_.m_20202_() instanceof Ballista) {
            // Cancelling stops the normal attack or use, and turning off the swing keeps the arm
            // from animating.
            event.setCanceled(true);
            event.setSwingHand(false);
            // Main hand only, so one click sends one request.
            if (event.getHand() == InteractionHand.MAIN_HAND) {
                // Attack and use are each a separate trigger, so a use click and an attack click
                // each send their own request.
                ModNetwork.sendBallista((byte) 0);
            }
        }
    }
}
