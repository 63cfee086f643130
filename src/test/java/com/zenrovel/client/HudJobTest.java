/*
 * Each test drives the shared launcher with console lines and ticks, then checks what the client
 * recorded for the last frame: GUI texts, fills and textures on lastGui, the open screen, and
 * vertex counts. Most tests first move the player with at to a spot of their own, 300 blocks from
 * the others, so summoned things from earlier tests stay out of the way. A tick must pass after
 * each action before reading, since lastGui only holds the frame the last tick drew.
 */
package com.zenrovel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.zenrovel.client.book.HandbookScreen;
import com.zenrovel.client.hunter.BallistaScreen;
import com.zenrovel.client.hunter.FletchingScreen;
import com.zenrovel.client.hunter.SightClient;
import com.zenrovel.client.merc.MercScreen;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.nest.forge.Forged;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** C3: the HUDs, sights, path previews and screens. */
class HudJobTest extends ClientHostTest {
    /**
     * Reflects only the GUI pass of the last tick, so callers tick before reading it.
     */
    private static List<String> hud() {
        return mc().f_91063_.lastGui.texts;
    }

    /**
     * When m_20159_ holds, m_8127_ runs and sixty ticks pass before the m_6211_ call and the
     * teleport; the single tick after tp lets the client draw the new spot.
     */
    private static void at(int x, int z) {
        if (player().m_20159_()) {
            player().m_8127_();
            tick(60);
        }
        player().m_150109_().m_6211_();
        run("tp @s " + x + " 64 " + z);
        tick(1);
    }

    @Test
    void ballistaHudAndRackScreen() {
        at(0, 300);
        run("summon zenrovel:ballista 2 64 300");
        tick(1);
        // The HUD must be empty before the interaction and show a line starting with "Left" after
        // it.
        assertTrue(hud().isEmpty(), "no HUD on foot: " + hud());
        run("interact");
        tick(1);
        assertTrue(hud().stream().anyMatch(l -> l.startsWith("Left")), "no rack line: " + hud());
        player().m_8127_();
        tick(60);
        // The interaction made while m_20260_ is true opens BallistaScreen instead; the flag is
        // set back to false before the tick so later steps run without it.
        player().m_20260_(true);
        run("interact");
        player().m_20260_(false);
        tick(1);
        assertInstanceOf(BallistaScreen.class, mc().f_91080_);
        assertTrue(hud().contains("Ballista"), hud().toString());
        player().m_6915_();
        tick(1);
        // One tick after m_6915_ the client must have dropped the screen too.
        assertNull(mc().f_91080_, "the screen stays open after the menu closed");
    }

    @Test
    void theSightOpensWhileSneakIsHeld() {
        at(300, 0);
        run("summon zenrovel:netherite_ballista 302 64 0");
        tick(1);
        run("interact");
        // Two ticks of holding are too short to open the sight, and only the hint line shows; ten
        // more ticks, twelve in all, open it and draw the spyglass scope texture.
        KeyMapping.m_90837_(mc().f_91066_.f_92090_.getKey(), true);
        tick(2);
        assertFalse(SightClient.scoping(), "a short press opened the sight");
        assertTrue(hud().contains("[Left Shift] look through the sight"), hud().toString());
        tick(10);
        assertTrue(SightClient.scoping());
        assertTrue(mc().f_91063_.lastGui.textures.contains("minecraft:textures/misc/spyglass_scope.png"));
        // Releasing the key must close the sight and drop the scope texture within one tick.
        KeyMapping.m_90837_(mc().f_91066_.f_92090_.getKey(), false);
        tick(1);
        assertFalse(SightClient.scoping());
        assertFalse(mc().f_91063_.lastGui.textures.contains("minecraft:textures/misc/spyglass_scope.png"));
    }

    @Test
    void mortarAndMowerShowWhereTheyGo() {
        at(-300, 0);
        run("summon zenrovel:mortar -298 64 0");
        tick(1);
        run("interact");
        tick(1);
        // drawnVertices is compared across one tick: the count must grow while the player sits at
        // the mortar, showing the arc was drawn.
        int before = BufferUploader.drawnVertices;
        tick(1);
        assertTrue(BufferUploader.drawnVertices > before, "no arc drawn from the mortar seat");
        at(0, -300);
        run("give @s zenrovel:lawnmower");
        // m_146926_ gets 60 for the two ticks and is set back to 0 afterwards.
        player().m_146926_(60F);
        tick(1);
        // The same map is summed twice, one tick apart; the mower path counts as drawn when the
        // debug_quads total grew.
        var buffers = mc().m_91269_().m_110104_().drawn;
        int dots = buffers.entrySet().stream().filter(e -> e.getKey().toString().equals("debug_quads")).mapToInt(e -> e.getValue()).sum();
        tick(1);
        int now = buffers.entrySet().stream().filter(e -> e.getKey().toString().equals("debug_quads")).mapToInt(e -> e.getValue()).sum();
        player().m_146926_(0F);
        assertTrue(now > dots, "no mower path under the crosshair");
    }

    @Test
    void rapidCrossbowBarShowsTheReload() {
        at(300, 300);
        run("give @s zenrovel:rapid_crossbow");
        run("give @s minecraft:arrow 16");
        tick(1);
        List<int[]> bar = mc().f_91063_.lastGui.fills;
        // Each fill is an int array whose index 4 is the colour and indexes 0 and 2 its left and
        // right edges; with no shot taken only one fill shows.
        assertEquals(1, bar.size(), "an empty magazine shows the bare bar");
        run("use");
        tick(20);
        bar = mc().f_91063_.lastGui.fills;
        assertEquals(2, bar.size());
        // Twenty ticks after use, a second fill in 0xFFF0A830 with positive width shows the
        // reload.
        assertEquals(0xFFF0A830, bar.get(1)[4], "reload shown in amber");
        assertTrue(bar.get(1)[2] - bar.get(1)[0] > 0);
        // Loaded, the held crossbow fires on, and the bar shows what is left in the magazine.
        tick(60);
        bar = mc().f_91063_.lastGui.fills;
        // The last fill, whatever the count, must be 0xFF3FE0E8.
        assertEquals(0xFF3FE0E8, bar.get(bar.size() - 1)[4], "the magazine is not shown in cyan");
    }

    @Test
    void screensOpenFromTheWorld() {
        at(-300, 300);
        run("setblock -298 64 300 minecraft:fletching_table");
        // Using the fletching table block opens FletchingScreen, whose HUD text includes
        // "Inventory".
        run("useon -298 64 300");
        tick(1);
        assertInstanceOf(FletchingScreen.class, mc().f_91080_);
        assertTrue(hud().contains("Inventory"), hud().toString());
        player().m_6915_();
        run("give @s zenrovel:hunter_handbook");
        run("use");
        tick(1);
        assertInstanceOf(HandbookScreen.class, mc().f_91080_);
        assertTrue(hud().contains("Hunter's Handbook"), hud().toString());
        // Clearing the screen before the bed setup keeps the handbook from catching later
        // interactions.
        mc().m_91152_(null);
        // A mercenary is hired on a bed beside the player's own, and his owner opens his menu.
        run("setblock -300 64 303 minecraft:red_bed[facing=south,part=foot]");
        run("setblock -300 64 304 minecraft:red_bed[facing=south,part=head]");
        run("setblock -297 64 303 minecraft:red_bed[facing=south,part=foot]");
        run("setblock -297 64 304 minecraft:red_bed[facing=south,part=head]");
        run("time set night");
        run("tp @s -298.5 64 302");
        run("useon -300 64 304");
        player().m_150109_().m_6211_();
        run("give @s zenrovel:mercenary_contract");
        run("useon -297 64 304");
        // get(0) throws if no Mercenary stands within 9 blocks of the player's box.
        Mercenary merc = level().m_6443_(Mercenary.class, player().m_20191_().m_82400_(9), m -> true).get(0);
        // Placed one block short of the mercenary on z, so the interaction reaches him.
        run("tp @s " + merc.m_20185_() + " 64 " + (merc.m_20189_() - 1));
        player().m_20260_(true);
        run("interact");
        player().m_20260_(false);
        tick(1);
        assertInstanceOf(MercScreen.class, mc().f_91080_);
    }

    @Test
    void theBloodMoonShowsItsBarAndTitle() {
        at(-300, -300);
        String bars = "minecraft:textures/gui/bars.png", seen = run("zenrovel bloodmoon start");
        try {
            // seen collects every printed line; the loop waits at most 40 ticks for the subtitle
            // line, and the title must have been printed by then.
            for (int i = 0; i < 40 && !seen.contains("[hud] The dead are coming"); i++) seen += tick(1);
            assertTrue(seen.contains("[hud] Blood Moon"), "no title: " + seen);
            assertTrue(mc().f_91063_.lastGui.textures.contains(bars), "no boss bar");
            // Waits up to 200 ticks for "The dead are coming" to leave the HUD; "Blood Moon" must
            // still be there afterwards.
            for (int i = 0; i < 200 && hud().contains("The dead are coming"); i++) tick(1);
            assertTrue(hud().contains("Blood Moon"), "the bar's name went with the title: " + hud());
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the blood moon running for
            // later tests.
            run("zenrovel bloodmoon stop");
        }
        tick(1);
        assertFalse(mc().f_91063_.lastGui.textures.contains(bars), "the bar outlived the blood moon");
    }

    @Test
    void forgedGearSaysSoInItsTooltip() {
        // Compared by translated string: a plain sword lacks the line, and one passed through
        // Forged.mark with 3 carries it.
        String forged = Component.m_237115_(Forged.TOOLTIP).getString();
        ItemStack sword = new ItemStack(Items.f_42383_);
        assertFalse(Screen.m_280152_(mc(), sword).stream().anyMatch(c -> c.getString().equals(forged)));
        assertTrue(Screen.m_280152_(mc(), Forged.mark(sword, 3)).stream().anyMatch(c -> c.getString().equals(forged)));
    }
}
