package com.zenrovel.nest.farm;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.RotWolf;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestNbt;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModTags;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The kennel: a room where the nest keeps its rotting wolves on paper. The wolves breed a litter
 * every few nights while there is meat, the raids take some along, and the room shows them
 * resting on their spots while a player is near.
 *
 * <p>The paper count is the truth; shown wolves are only bodies for it. A shown wolf that dies
 * leaves the count, a hidden one is just taken away, and a kennel wolf this class did not put
 * into the world (an old body loaded from disk) is refused.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Kennel {

    private Kennel() {}

    /** Meat a litter eats. */
    public static final int LITTER_MEAT = 2;
    /** Beds a grown nest (stage 4) adds to the kennel. */
    public static final int GROWN = 2;
    /** A player this close to the room shows the wolves. */
    public static final double SHOW = 48.0;
    /** Persistent-data key of a shown wolf's spot. */
    private static final String SPOT = "SzKennelSpot";

    /** Tests only: shown wolves killed, and wolves hidden again. */
    public static int testKilled;
    public static int testHidden;

    /** The bodies shown per nest, by UUID. */
    private static final Int2ObjectOpenHashMap<List<UUID>> SHOWN = new Int2ObjectOpenHashMap<>();

    private static final Predicate<ItemStack> MEAT = s -> s.m_204117_(ModTags.MEAT);

    /** The kennel's ledger, saved with the nest. */
    public static final class State {
        private static final Set<String> KEYS = Set.of("Wolves", "NextDay");

        /** Wolves the kennel holds on paper. */
        public int wolves;
        /** The day the next litter is due, -1 until the kennel starts breeding. */
        public long nextDay = -1;

        /**
         * Keys this ledger does not know are kept and written back, so a load followed by a save
         * loses none of them.
         */
        private CompoundTag unknown = new CompoundTag();

        public void load(CompoundTag tag) {
            // A negative stored count reads as zero.
            wolves = Math.max(0, tag.m_128451_("Wolves"));
            nextDay = tag.m_128441_("NextDay") ? tag.m_128454_("NextDay") : -1;
            unknown = NestNbt.unknown(tag, KEYS);
        }

        public CompoundTag save() {
            CompoundTag tag = NestNbt.withUnknown(unknown);
            tag.m_128405_("Wolves", wolves);
            tag.m_128356_("NextDay", nextDay);
            return tag;
        }

        /** Whether there is anything worth saving. */
        public boolean saved() {
            // False only while the ledger is at its defaults with no unknown keys.
            return wolves != 0 || nextDay != -1 || !unknown.m_128456_();
        }
    }

    /** The kennel is on with the wolves and its switch. */
    private static boolean on() {
        return SZConfig.wolvesOn() && SZConfig.wolvesKennel();
    }

    /** The dug kennel, or null. */
    @Nullable
    public static Extra room(Nest n) {
        if (!on()) return null;
        Extra e = NestExtras.of(n, Extra.KENNEL);
        // Unlike the infirmary, a face is required, because look() builds its frame from it.
        return e != null && e.state == 2 && e.face != null && e.cells.length > 0 ? e : null;
    }

    /** How many wolves the kennel keeps: the setting, more for a grown nest, no more than its spots. */
    public static int size(Nest n) {
        // For example, a setting of 3 at stage 4 asks for 5 wolves, cut down to the kit's spot
        // count.
        return Math.min(ExtraKit.KENNEL_SPOTS.size(), SZConfig.wolvesKennelSize() + (n.stage >= 4 ? GROWN : 0));
    }

    /** Where wolf i rests. */
    public static BlockPos spot(Extra e, int i) {
        return e.spot(i);
    }

    /** Which way wolf i looks: the side spots to the middle, the others to the door. */
    public static Direction look(Extra e, int i) {
        LocalFrame f = ExtraKit.frame(BlockPos.m_122022_(e.cells[0]), e.face);
        int x = f.toLocal(e.spot(i)).m_123341_();
        // The frame is anchored on the first cell. Local x of -2 or less looks EAST, 2 or more
        // looks WEST, and the rest look NORTH, then the frame turns that into the world.
        return f.toWorld(x <= -2 ? Direction.EAST : x >= 2 ? Direction.WEST : Direction.NORTH);
    }

    /**
     * The paper night: a litter of one when it is due, the kennel is not full and the larder has
     * the meat for it. Returns whether one was born.
     */
    public static boolean daily(Nest n, NestBank bank, long day) {
        if (room(n) == null) return false;
        State s = n.kennel;
        // A setting of zero or below still waits one night.
        int nights = Math.max(1, SZConfig.wolvesBreedNights());
        if (s.nextDay < 0) {
            // The first due night only starts the clock, so no litter is born then.
            s.nextDay = day + nights;
            return false;
        }
        if (day < s.nextDay || s.wolves >= size(n)
                || NestLarder.countWanted(null, n, bank, MEAT) < LITTER_MEAT) return false;
        NestLarder.takeWanted(null, n, bank, LITTER_MEAT, MEAT);
        s.wolves++;
        // The clock restarts only on a birth. A night missed for being full or short of meat is
        // tried again the next day.
        s.nextDay = day + nights;
        return true;
    }

    // ------------------------------------------------------------------ the bodies

    /** Show the wolves resting on their spots while a player is near; hide them when none is. */
    public static void tick(ServerLevel level, Nest n, NestLayout layout, long t) {
        // A dead or dissolved nest has all its bodies hidden.
        Extra e = n.isAlive() && !n.dissolved ? room(n) : null;
        List<Entity> shown = bodies(level, n);
        if (e == null || !near(level, e)) {
            hide(shown, shown.size());
            return;
        }
        // Shown bodies never exceed the spots, even when the paper count holds more.
        int want = Math.min(n.kennel.wolves, e.spots.length);
        // The surplus comes off the end of the list, and the paper count stays as it is.
        if (shown.size() > want) hide(shown, shown.size() - want);
        boolean[] taken = new boolean[e.spots.length];
        for (Entity w : shown) {
            // An out-of-range spot is ignored, so that body does not keep a spot taken.
            int i = w.getPersistentData().m_128451_(SPOT);
            if (i >= 0 && i < taken.length) taken[i] = true;
        }
        for (int i = 0; i < e.spots.length && shown.size() < want; i++) {
            // A spot that is not entity-ticking is skipped and tried again on a later tick.
            if (taken[i] || !NestAccess.entityTicking(level, e.spot(i))) continue;
            RotWolf w = show(level, n, e, i);
            // A failed spawn stops showing for this tick.
            if (w == null) break;
            shown.add(w);
        }
    }

    private static boolean near(ServerLevel level, Extra e) {
        return NestManager.playerWithin(level, Vec3.m_82512_(e.spot(0)), SHOW, true);
    }

    /** One wolf, resting on spot i and looking its way. */
    @Nullable
    private static RotWolf show(ServerLevel level, Nest n, Extra e, int i) {
        RotWolf w = ModEntities.ROT_WOLF.get().m_20615_(level);
        if (w == null) return null;
        BlockPos p = e.spot(i);
        float yaw = look(e, i).m_122435_();
        w.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, yaw, 0.0F);
        w.m_5616_(yaw);
        w.m_5618_(yaw);
        w.setResting(true);
        w.getPersistentData().m_128405_(RotWolf.NEST, n.id);
        w.getPersistentData().m_128379_(RotWolf.KENNEL, true);
        w.getPersistentData().m_128405_(SPOT, i);
        // Listed before it joins, so the join check lets it in.
        List<UUID> ids = SHOWN.computeIfAbsent(n.id, k -> new ArrayList<>());
        ids.add(w.m_20148_());
        // A refused body's UUID is dropped again, so it never counts as shown.
        if (!level.m_7967_(w)) {
            ids.remove(w.m_20148_());
            return null;
        }
        return w;
    }

    /** The nest's shown bodies, pruned of the dead and the gone. */
    private static List<Entity> bodies(ServerLevel level, Nest n) {
        List<Entity> out = new ArrayList<>();
        List<UUID> ids = SHOWN.get(n.id);
        if (ids == null) return out;
        // This prunes ids whose entity is gone, is not a RotWolf or is dead.
        ids.removeIf(id -> !(level.m_8791_(id) instanceof RotWolf w) || !w.m_6084_());
        for (UUID id : ids) out.add(level.m_8791_(id));
        return out;
    }

    /** Takes the last {@code count} bodies out of the world; the paper count stays. */
    private static void hide(List<Entity> shown, int count) {
        for (int k = 0; k < count && !shown.isEmpty(); k++) {
            // Bodies are hidden from the end, so the last listed go first.
            Entity w = shown.remove(shown.size() - 1);
            w.m_146870_();
            testHidden++;
        }
    }

    /** Shown wolves of the nest. */
    public static int shown(ServerLevel level, Nest n) {
        return bodies(level, n).size();
    }

    /** A kennel wolf died: it leaves the paper count. */
    public static void died(RotWolf w) {
        if (!w.getPersistentData().m_128471_(RotWolf.KENNEL) || !(w.m_9236_() instanceof ServerLevel level)) return;
        // The nest lookup and the save go to the level held as overworld, or to the wolf's own
        // level when there is no server.
        ServerLevel overworld = level.m_7654_() != null ? level.m_7654_().m_129783_() : level;
        int id = w.getPersistentData().m_128451_(RotWolf.NEST);
        List<UUID> ids = SHOWN.get(id);
        // The UUID leaves the list even when the nest can no longer be found.
        if (ids != null) ids.remove(w.m_20148_());
        Nest n = NestManager.byId(overworld, id);
        if (n == null) return;
        // The count never drops below zero, even if the body outlived its count.
        n.kennel.wolves = Math.max(0, n.kennel.wolves - 1);
        testKilled++;
        NestManager.data(overworld).m_77762_();
    }

    /** A raid takes wolves out of the kennel. */
    public static void take(ServerLevel level, Nest n, int count) {
        n.kennel.wolves = Math.max(0, n.kennel.wolves - count);
        List<Entity> shown = bodies(level, n);
        // The paper count has already dropped, so only the bodies beyond it are hidden.
        if (shown.size() > n.kennel.wolves) hide(shown, shown.size() - n.kennel.wolves);
    }

    /** Wolves come back from a raid. */
    public static void comeHome(Nest n, int count) {
        // A negative count adds nothing. No cap at size(n) is applied here.
        n.kennel.wolves += Math.max(0, count);
    }

    /** The kennel's line for nest secrets: the wolves, the size, and the next litter. */
    public static Component line(ServerLevel level, Nest n) {
        long day = ModDays.day(level);
        State s = n.kennel;
        // Shows "-" while the clock has not started or the kennel is full. Otherwise it shows the
        // days left, never below zero.
        Object next = s.nextDay < 0 || s.wolves >= size(n) ? "-" : Math.max(0, s.nextDay - day);
        return Component.m_237110_("zenrovel.kennel.line", s.wolves, size(n), shown(level, n), next);
    }

    /** An old kennel body this class did not put into the world is refused. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client joins and wolves that are not from the kennel pass untouched.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof RotWolf w)
                || !w.getPersistentData().m_128471_(RotWolf.KENNEL)) return;
        List<UUID> ids = SHOWN.get(w.getPersistentData().m_128451_(RotWolf.NEST));
        // Only bodies that show() listed this run get in, and a body from disk never was.
        if (ids == null || !ids.contains(w.m_20148_())) event.setCanceled(true);
    }

    public static void clear() {
        SHOWN.clear();
        testKilled = 0;
        testHidden = 0;
    }

    /**
     * The list is cleared at both ends of a server run, so no ids or test counters carry across
     * worlds.
     */
    @SubscribeEvent public static void onServerStarting(ServerStartingEvent event) { clear(); }
    @SubscribeEvent public static void onServerStopped(ServerStoppedEvent event) { clear(); }
}
