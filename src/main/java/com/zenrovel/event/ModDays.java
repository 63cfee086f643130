package com.zenrovel.event;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The mod's own day counter, kept in the overworld's saved data. It follows vanilla's day time
 * but counts at most one dawn per observed change, so time jumps cannot skip several days at once.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class ModDays extends SavedData {

    private static final String NAME = "zenrovel_days";
    public static final long DAY = 24_000L;
    /**
     * Marks "never observed" for both day time and game time.
     */
    private static final long UNSEEN = Long.MIN_VALUE;

    /** Test switch: follow vanilla's day number directly. */
    public static boolean testVanilla;

    private long day;
    private long seen = UNSEEN;       // Last vanilla day time observed
    private long seenGame = UNSEEN;   // Game time at that observation
    private boolean jumped;

    private ModDays() {}

    private static ModDays get(ServerLevel overworld) {
        return overworld.m_8895_().m_164861_(ModDays::load, ModDays::new, NAME);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.getServer() != null && event.getServer().m_129783_() != null) {
            time(event.getServer().m_129783_());
        }
    }

    /** The mod's time: counted days plus vanilla's time of day. */
    public static long time(Level level) {
        MinecraftServer server = level.m_7654_();
        if (server == null) return level.m_46468_();
        ServerLevel overworld = server.m_129783_();
        long vanilla = overworld.m_46468_();
        ModDays days = get(overworld);
        days.look(vanilla, overworld.m_46467_());
        // For example, with day 5 and a vanilla time of 30500, the result is 5*24000 + 6500 =
        // 126500.
        return days.day * DAY + Math.floorMod(vanilla, DAY);
    }

    public static long day(Level level) {
        return Math.floorDiv(time(level), DAY);
    }

    public static void set(ServerLevel level, long day) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        ModDays days = get(overworld);
        days.day = day;
        days.seen = overworld.m_46468_();
        days.seenGame = overworld.m_46467_();
        days.m_77762_();
    }

    /** Whether vanilla's day time moved apart from game time since the last call; clears the flag. */
    public static boolean takeJump(Level level) {
        MinecraftServer server = level.m_7654_();
        if (server == null) return false;
        ServerLevel overworld = server.m_129783_();
        time(overworld);
        ModDays days = get(overworld);
        boolean jumped = days.jumped;
        days.jumped = false;
        return jumped;
    }

    /** Dawns between two day times: one if a day boundary was crossed forward, or if a backward
     *  move lands earlier in the day; otherwise none. */
    public static int dawns(long from, long to) {
        // A forward jump of many days still yields only one dawn.
        if (to > from) return Math.floorDiv(to, DAY) > Math.floorDiv(from, DAY) ? 1 : 0;
        // For example, going from 18000 back to 1000 counts one dawn. Going back from 1000 to 500
        // also counts one, because 500 is earlier in the day.
        return to < from && Math.floorMod(to, DAY) < Math.floorMod(from, DAY) ? 1 : 0;
    }

    private void look(long vanilla, long game) {
        // A jump means the day time changed by a different amount than game time did. A game time
        // of UNSEEN, passed from loadAndLook, never flags a jump.
        if (seen != UNSEEN && seenGame != UNSEEN && game != UNSEEN && vanilla != seen
                && vanilla - seen != game - seenGame) jumped = true;
        // Game time is recorded even when the day time is unchanged, so the next comparison uses
        // this tick.
        seenGame = game;
        if (testVanilla) {
            long vanillaDay = Math.floorDiv(vanilla, DAY);
            if (vanillaDay != day || vanilla != seen) { day = vanillaDay; seen = vanilla; m_77762_(); }
            return;
        }
        if (vanilla == seen) return;
        // On the first observation, vanilla's own day number is adopted. After that, each change
        // adds at most one day.
        day = seen == UNSEEN ? Math.floorDiv(vanilla, DAY) : day + dawns(seen, vanilla);
        seen = vanilla;
        m_77762_();
    }

    public static long loadAndLook(CompoundTag tag, long vanilla) {
        ModDays days = load(tag);
        // Passing UNSEEN keeps the jump flag unset and leaves seenGame unknown.
        days.look(vanilla, UNSEEN);
        return days.day;
    }

    private static ModDays load(CompoundTag tag) {
        ModDays days = new ModDays();
        // Both keys are required. Otherwise the data starts unobserved and takes vanilla's day on
        // the first look.
        if (tag.m_128441_("Day") && tag.m_128441_("Seen")) {
            days.day = tag.m_128454_("Day");
            days.seen = tag.m_128454_("Seen");
        }
        return days;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Nothing is written before the first observation, so a reload also starts unobserved.
        if (seen != UNSEEN) {
            tag.m_128356_("Day", day);
            tag.m_128356_("Seen", seen);
        }
        return tag;
    }
}
