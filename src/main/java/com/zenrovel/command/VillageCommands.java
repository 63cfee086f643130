/*
 * Builds the chat lines for the villages command and for the village part of a nest's report. list
 * walks the village registry and prints one line per village. lines reads the nest's bank for its
 * current village raid, then appends captives, which appends conversion. who turns a captive's
 * saved data into a translatable name. Every day count is taken from ModDays.day for the level.
 */
package com.zenrovel.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestNbt;
import com.zenrovel.nest.village.Captive;
import com.zenrovel.nest.village.Column;
import com.zenrovel.nest.village.Conversion;
import com.zenrovel.nest.village.Cowboys;
import com.zenrovel.nest.village.Freed;
import com.zenrovel.nest.village.Hands;
import com.zenrovel.nest.village.Pens;
import com.zenrovel.nest.village.VillageBodies;
import com.zenrovel.nest.village.VillageRaid;
import com.zenrovel.nest.village.VillageRaids;
import com.zenrovel.nest.village.VillageRegistry;
import com.zenrovel.nest.village.Wardens;
import com.zenrovel.nest.village.Zoo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * <p>The <code>/zenrovel villages</code> command, and the village lines of a nest's report.
 */
public final class VillageCommands {

    private VillageCommands() {}

    static LiteralArgumentBuilder<CommandSourceStack> villages() {
        // The literal takes no arguments, so running it always goes straight to list.
        return Commands.m_82127_("villages").executes(c -> list(c.getSource()));
    }

    /** The known villages: bell, adults, takeable, golems, and days since they were raided. */
    private static int list(CommandSourceStack src) {
        ServerLevel level = src.m_81377_().m_129783_();
        long now = ModDays.day(level);
        List<Component> lines = new ArrayList<>();
        lines.add(ChatUi.heading("zenrovel.ui.section.villages"));
        var reg = VillageRegistry.of(level);
        if (reg.villages.isEmpty())
            lines.add(Component.m_237115_("zenrovel.cmd.villages.none"));
        for (var v : reg.villages) {
            BlockPos bell = v.bellPos();
            var line = Component.m_237110_("zenrovel.cmd.villages.line",
                ChatUi.teleport(bell, "zenrovel.ui.tp.hover"),
                v.adults, v.takeable, v.golems,
                v.raidedDay >= 0 ? String.valueOf(now - v.raidedDay) : "-");
            if (v.map != null)
                line.m_130946_(", ").m_7220_(Component.m_237110_("zenrovel.cmd.villages.map",
                    ChatUi.num(v.map.drawnCount())));
            lines.add(line);
            // Captives freed from this village and still on their way back; the extra line only
            // appears when there is at least one.
            int out = Freed.returning(level, v);
            if (out > 0)
                lines.add(Component.m_237110_("zenrovel.ui.captives.returning",
                    ChatUi.num(out)));
        }
        ChatUi.send(src, lines);
        // Returns 1 as the command's result whether or not any villages were listed.
        return 1;
    }

    /** The nest's village raid, its cowboys and its captives. */
    static List<Component> lines(ServerLevel level, Nest nest) {
        List<Component> out = new ArrayList<>();
        NestBank bank = NestManager.bank(level, nest);
        long now = ModDays.day(level);
        VillageRaid v = bank.village;
        if (v != null) {
            BlockPos bell = v.bellPos();
            out.add(Component.m_237110_("zenrovel.ui.vraid.out",
                bell.m_123341_() + " " + bell.m_123342_() + " " + bell.m_123343_(),
                Component.m_237115_("zenrovel.ui.vraid.stage." + NestNbt.key(v.stage))));
            // The column line is only added while the column holds captives.
            int held = Column.held(level, nest, v);
            if (held > 0) {
                // Distance from the start: a cowboy carrying captives, else the paper position.
                BlockPos at = VillageRaids.paperPos(v, level.m_46467_());
                for (var m : VillageBodies.live(level, v))
                    if (m instanceof CowboyZombie rider && rider.hasCaptives()) {
                        at = rider.m_20183_();
                        break;
                    }
                // Only horizontal distance counts, so height is ignored: from (0, 64, 0) to (30,
                // 70, 40) reports 50.
                double dx = at.m_123341_() - v.from.m_123341_();
                double dz = at.m_123343_() - v.from.m_123343_();
                out.add(Component.m_237110_("zenrovel.ui.vraid.column",
                    held, (int) Math.round(Math.sqrt(dx * dx + dz * dz))));
            }
            if (!v.load.isEmpty()) {
                int items = 0;
                // Adds up stack sizes, not stacks: stacks of 64 and 10 report 74 items.
                for (ItemStack st : v.load) items += st.m_41613_();
                out.add(Component.m_237110_("zenrovel.ui.vraid.load", items));
            }
        }
        // While a raid is out the reason is always "raided"; otherwise the nest's stored reason is
        // used only if it was set today, so an older reason shows as "-".
        String why = v != null ? "raided"
            : nest.villageWhyDay == now ? nest.villageWhy : null;
        out.add(Component.m_237110_("zenrovel.ui.vraid.tonight",
            why != null ? Component.m_237115_("zenrovel.ui.vraid.why." + why)
                : Component.m_237113_("-")));
        // The button only fills in the raid command with this nest's id and a trailing space for
        // the player to finish; it is offered only when no raid is out and village raids are
        // enabled.
        if (v == null && VillageRaids.enabled()) {
            out.add(Component.m_237115_("zenrovel.ui.vraid.now").m_130946_(" ")
                .m_7220_(ChatUi.suggest("zenrovel.ui.vraid.now.button",
                    "/zenrovel raid village " + nest.id + " ",
                    "zenrovel.ui.vraid.now.hover", nest.id)));
        }
        int riders = Cowboys.count(nest, bank);
        // Shown when there are horses even if no riders are counted.
        if (riders > 0 || !bank.horses.isEmpty())
            out.add(Component.m_237110_("zenrovel.ui.vraid.cowboys", riders,
                bank.horses.size()));
        out.addAll(captives(level, nest, bank));
        return out;
    }

    /** Whom the nest holds, where they sit, and how many nights are left before they turn. */
    static List<Component> captives(ServerLevel level,
            Nest nest, NestBank bank) {
        List<Component> out = new ArrayList<>();
        var pens = Pens.of(nest, NestManager.layoutCached(nest));
        var zoo = Zoo.done(nest);
        // With no finished pens and no captives the whole captives section, heading included, is
        // left out and the list comes back empty.
        if ((pens == null || !pens.done(nest)) && bank.captives.isEmpty()) return out;
        out.add(ChatUi.heading("zenrovel.ui.section.captives"));
        int pen = 0;
        // Only captives placed in a pen count towards the pen line.
        for (var c : bank.captives) pen += c.where == Captive.Where.PEN ? 1 : 0;
        if (bank.captives.isEmpty())
            out.add(Component.m_237115_("zenrovel.ui.captives.none"));
        if (pens != null)
            out.add(Component.m_237110_("zenrovel.ui.captives.pen",
                ChatUi.num(pen), ChatUi.num(pens.cells() * 3)));
        out.addAll(conversion(level, nest, bank));
        if (zoo != null)
            out.add(Component.m_237110_("zenrovel.ui.captives.zoo",
                ChatUi.num(Zoo.count(bank)),
                ChatUi.num(Zoo.beds(zoo))));
        int far = 0;
        for (var c : bank.captives) far += c.far ? 1 : 0;
        // The far line also appears when none are far but the config sets a home captive number
        // above zero.
        if (far > 0 || SZConfig.villagesHomeCaptives() > 0)
            out.add(Component.m_237110_("zenrovel.ui.captives.far",
                ChatUi.num(far),
                ChatUi.num(SZConfig.villagesHomeCaptives())));
        if (Wardens.home(level, nest, bank))
            out.add(Component.m_237115_("zenrovel.ui.captives.warden"));
        else if (Wardens.ready(nest)) {
            // Days until the next warden comes.
            long now = ModDays.day(level);
            long died = nest.village.wardenDied;
            // With no recorded death the warden is shown as due in 1 day; otherwise it is death
            // day plus RETURN_DAYS minus today, floored at 1 so an overdue warden never shows 0 or
            // less.
            long due = died == -1L ? 1
                : Math.max(1, died + Wardens.RETURN_DAYS - now);
            out.add(Component.m_237110_("zenrovel.ui.captives.warden.away",
                ChatUi.num(due)));
        }
        return out;
    }

    /** The turning you can see coming — each convert's countdown, and the warden gating them all. */
    static List<Component> conversion(ServerLevel level,
            Nest nest, NestBank bank) {
        List<Component> out = new ArrayList<>();
        // With conversion turned off no conversion lines are added at all.
        if (!Conversion.on()) return out;
        long now = ModDays.day(level);
        boolean warden = Wardens.count(nest, bank) > 0;
        boolean any = false;
        int shown = 0;
        for (var c : bank.captives) {
            long left = Conversion.nightsLeft(c, now);
            // A negative count means this captive is not converting, so it is skipped entirely.
            if (left < 0) continue;
            any = true;
            // Countdowns are listed only while the nest has a warden, and at most 9 of them; later
            // converts still set any so the missing-warden line stays correct.
            if (!warden || shown >= 9) continue;
            shown++;
            out.add(left == 0
                ? Component.m_237110_("zenrovel.ui.captives.convert.tonight", who(c))
                : Component.m_237110_("zenrovel.ui.captives.convert", who(c),
                    ChatUi.num(left)));
        }
        // Converts exist but none are shown, because nothing gates them without a warden.
        if (any && !warden) {
            out.add(Component.m_237115_("zenrovel.ui.captives.convert.nowarden"));
        }
        // The total converted so far is shown only once at least one has turned, along with the
        // Hands line when that feature is on.
        if (nest.village.converted > 0) {
            out.add(Component.m_237110_("zenrovel.ui.captives.converted",
                ChatUi.num(nest.village.converted)));
            if (Hands.on())
                out.add(Hands.infoLine(nest));
        }
        return out;
    }

    static Component who(Captive c) {
        // Any saved id other than a villager is named as a wandering trader.
        if (!"minecraft:villager".equals(c.nbt.m_128461_("id")))
            return Component.m_237115_("entity.minecraft.wandering_trader");
        // The profession is read from the saved villager data; an unparsable value yields null and
        // falls back below.
        var p = ResourceLocation.m_135820_(
            c.nbt.m_128469_("VillagerData").m_128461_("profession"));
        // Only the path is used, so a profession of "minecraft:farmer" becomes the key for a
        // farmer; "none" or no profession gives the plain villager name.
        return p != null && !"none".equals(p.m_135815_())
            ? Component.m_237115_("entity.minecraft.villager." + p.m_135815_())
            : Component.m_237115_("entity.minecraft.villager");
    }
}
