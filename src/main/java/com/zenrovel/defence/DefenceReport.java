/*
 * Builds the chat lines for a player's defence report. lines() fetches the bases recorded under
 * the player's UUID, adds a heading, and appends one block per base from base(). Each block scans
 * living villagers in a horizontal circle around the base origin and reads that base's DefenceData
 * entry, nearby braces, the last bell ring, the dog and the wall counts. Nothing is cached between
 * calls.
 */
package com.zenrovel.defence;

import com.zenrovel.SZConfig;
import com.zenrovel.command.ChatUi;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestManager;
import com.zenrovel.reward.Sides;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** {@code /sz defence} — each base's state: masons, braces, stock days, bell, dog and walls.
 *  Stateless. */
public final class DefenceReport {
    /** Villagers and braces within this far of the base's origin count toward the lists. */
    public static final double NEAR = 64;
    /** Vertical slack for the same. */
    public static final double UP = 32;
    /** Most mason timers listed. */
    public static final int MAX_MASONS = 4;

    private DefenceReport() {}

    /** Every base {@code player} owns; with {@code reader == null} bases show as plain
     *  coordinates. */
    public static List<Component> lines(ServerLevel overworld, ServerPlayer player,
                                        @Nullable ServerPlayer reader, boolean teleports) {
        // The list of bases is looked up by the player's UUID in the nest data.
        List<BlockPos> bases = NestManager.data(overworld).homes.basesOf(player.m_20148_());
        List<Component> out = new ArrayList<>();
        out.add(ChatUi.heading("zenrovel.cmd.defence.head",
                player.m_36316_().getName(), bases.size()));
        // With no bases the loop below adds nothing, so the heading and this grey line are the
        // whole report.
        if (bases.isEmpty()) out.add(Component.m_237115_("zenrovel.cmd.defence.none").m_130940_(ChatFormatting.GRAY));
        // The player must also be in the overworld, because the distance test below compares raw
        // x/z against overworld base positions.
        boolean at = Defence.atHome(overworld, player) && player.m_9236_() == overworld;
        for (BlockPos base : bases) {
            // Only a base within NEAR horizontally is marked home. Example: 40 blocks east and 50
            // north gives 1600+2500=4100, which is over 4096, so that base shows as away.
            boolean here = at && HomeRegistry.horizontalSq(player.m_20185_(), player.m_20189_(), base)
                    <= NEAR * NEAR;
            out.addAll(base(overworld, base, here, reader, teleports));
        }
        return out;
    }

    /** One base's block, without the {@code /sz defence} header. */
    static List<Component> base(ServerLevel overworld, BlockPos base, boolean here,
                                @Nullable ServerPlayer reader, boolean teleports) {
        long day = ModDays.day(overworld);
        long now = overworld.m_46467_();
        // s may be null, and each later use then falls back to 0 or -1.
        DefenceData.Base s = DefenceData.of(overworld).base(base, day, false);
        // The box reaches NEAR sideways and UP vertically, and the filter trims it to a circle. A
        // villager at (60, 60) off the origin is dropped because 7200 > 4096. Dead villagers are
        // excluded.
        List<Villager> villagers = overworld.m_6443_(Villager.class,
                new AABB(base).m_82377_(NEAR, UP, NEAR), v ->
                        v.m_6084_() && HomeRegistry.horizontalSq(v.m_20185_(), v.m_20189_(), base)
                                <= NEAR * NEAR);
        List<Component> out = new ArrayList<>();
        // With a reader the position goes through Sides.of for the overworld; without one it is
        // the bare "x y z" text.
        Component side = reader != null
                ? Sides.of(reader, Level.f_46428_, base)
                : Component.m_237113_(base.m_123341_() + " " + base.m_123342_() + " " + base.m_123343_());
        MutableComponent head = Component.m_237110_("zenrovel.cmd.defence.base",
                side, Component.m_237115_(here
                        ? "zenrovel.cmd.defence.home"
                        : "zenrovel.cmd.defence.away").m_130940_(here ? ChatFormatting.GREEN : ChatFormatting.GRAY))
                .m_130940_(ChatFormatting.GOLD);
        // The teleport link is added only when the caller allows teleports.
        if (teleports) head.m_130946_(" ").m_7220_(ChatUi.teleport(base, "zenrovel.ui.tp.hover"));
        out.add(head);
        // Masons, with each one's remaining budget in seconds.
        long night = Masons.night(overworld);
        int masons = 0;
        List<String> timers = new ArrayList<>();
        for (Villager v : villagers) {
            // Skips villagers of other professions and any for which m_6162_ holds.
            if (v.m_7141_().m_35571_() != VillagerProfession.f_35595_ || v.m_6162_()) continue;
            masons++;
            // Every mason is counted, but only the first MAX_MASONS get a timer.
            if (timers.size() < MAX_MASONS) {
                // The budget left is clamped at 0 and converted from ticks to whole seconds. For
                // example, a budget of 1200 with 500 held leaves 700 ticks, shown as "35".
                int left = Math.max(0, Masons.budget() - Masons.held(v, night));
                timers.add(Integer.toString(left / 20));
            }
        }
        // Without base data, the patched count and the hole count both show 0.
        out.add(Component.m_237110_("zenrovel.cmd.defence.masons", masons,
                timers.isEmpty() ? Component.m_237113_("-")
                        : Component.m_237110_("zenrovel.cmd.defence.seconds", String.join(", ", timers)),
                s != null ? s.patchedOn(day) : 0,
                SZConfig.defenceMasonBlocksPerDay(), s != null ? s.holes.size() : 0));
        // Braces: mason-built or player-built, and how many are worn at least halfway.
        int mason = 0, player = 0, worn = 0;
        for (WallBrace b : WallGuard.near(overworld, base, NEAR)) {
            // Dead braces are not counted at all.
            if (!b.m_6084_()) continue;
            if (b.mason()) mason++; else player++;
            // A brace counts as worn once twice its wear reaches the hit limit. With a limit of 5,
            // wear 3 counts (6 >= 5) but wear 2 does not.
            if (b.wear() * 2 >= SZConfig.defenceBraceHits()) worn++;
        }
        out.add(Component.m_237110_("zenrovel.cmd.defence.braces", mason, player, worn));
        // Stock days: the base's fletch/tool/armor days and the latest feeding days of fishermen and butchers.
        long fish = -1, meat = -1;
        for (Villager v : villagers) {
            VillagerProfession p = v.m_7141_().m_35571_();
            // A villager without SzFoodDay counts as -1. fish and meat keep the latest day, or -1
            // if there is none.
            long last = v.getPersistentData().m_128441_("SzFoodDay")
                    ? v.getPersistentData().m_128454_("SzFoodDay") : -1;
            if (p == VillagerProfession.f_35591_) fish = Math.max(fish, last);
            else if (p == VillagerProfession.f_35587_) meat = Math.max(meat, last);
        }
        // Any day below 0 is printed as "-" by mark().
        out.add(Component.m_237110_("zenrovel.cmd.defence.days", day,
                mark(s != null ? s.fletchDay : -1),
                mark(s != null ? s.toolDay : -1),
                mark(s != null ? s.armorDay : -1),
                mark(fish), mark(meat)));
        // The bell: whether there's anyone to ring it, and whether it's been rung lately.
        int ringers = 0;
        for (Villager v : villagers) {
            VillagerProfession p = v.m_7141_().m_35571_();
            // Ringers are the non-m_6162_ villagers of either of these two professions.
            if (!v.m_6162_() && (p == VillagerProfession.f_35596_ || p == VillagerProfession.f_35585_)) ringers++;
        }
        // A null result means the bell has never been rung. The age is clamped so a last ring
        // later than now reads 0 seconds, not a negative number.
        Long ago = BaseAlarm.last(base);
        out.add(Component.m_237110_("zenrovel.cmd.defence.bell", ringers,
                ago == null ? Component.m_237115_("zenrovel.cmd.defence.never")
                        : Component.m_237110_("zenrovel.cmd.defence.ago",
                                Math.max(0, now - ago) / 20)));
        // The dog: where it is and how much of it is left, when alive.
        Component dog;
        // The dog is found by the UUID stored in the base data, so it is absent when that entity
        // is not loaded.
        Entity dogEntity = s != null && s.dog != null ? overworld.m_8791_(s.dog) : null;
        // A living dog shows its block position and its health over max health, both rounded.
        if (dogEntity instanceof ShepherdDog d && d.m_6084_()) {
            BlockPos at = d.m_20183_();
            dog = Component.m_237110_("zenrovel.cmd.defence.dog.here",
                    at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_(),
                    Math.round(d.m_21223_()) + "/" + Math.round(d.m_21233_()));
        } else if (s != null && s.dog != null) {
            // A UUID is recorded but no living dog was found under it.
            dog = Component.m_237115_("zenrovel.cmd.defence.dog.away");
        } else if (s != null && s.dogDay > day) {
            // There is no dog recorded, but one is due on a day after today.
            dog = Component.m_237110_("zenrovel.cmd.defence.dog.due", s.dogDay);
        } else dog = Component.m_237115_("zenrovel.cmd.defence.dog.none");
        out.add(Component.m_237110_("zenrovel.cmd.defence.dog", dog));
        // The walls: villagers watching them and villagers returned.
        out.add(Component.m_237110_("zenrovel.cmd.defence.walls",
                VillagerWalls.watchedAt(base), VillagerWalls.returned(base)));
        return out;
    }

    /**
     * Negative days, used above for "unknown", are shown as "-".
     */
    private static Component mark(long day) {
        return Component.m_237113_(day >= 0 ? Long.toString(day) : "-");
    }
}
