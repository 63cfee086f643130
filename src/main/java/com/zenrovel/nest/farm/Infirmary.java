package com.zenrovel.nest.farm;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.entity.goal.ButcherFeedGoal;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;

/**
 * The infirmary off the great hall: four slab cots, each a head (the room's spot) and a foot one
 * row nearer the door. Wounded plain zombies claim a cot and lie on it until nearly whole, and
 * get up for a player; in a HOT spell the most wounded sleepers are woken for the free cots once.
 * A broken cot stops counting, on paper as well, until it is put back.
 *
 * <p>Room keys: {@code Gone} the broken cots' bits, {@code Woke} the HOT spell already woken.</p>
 */
public final class Infirmary {
    /** A player this close and in sight gets a patient or a worker up. */
    public static final double PLAYER_NEAR = 8.0;
    /**
     * Each bit of the Gone byte is one cot, with bit i for cot i. Woke holds the hotSince value of
     * the spell that was last woken.
     */
    static final String GONE = "Gone";
    static final String WOKE = "Woke";

    /** Claimed cots by their head's packed position. */
    private static final Long2ObjectOpenHashMap<WeakReference<Mob>> CLAIMS = new Long2ObjectOpenHashMap<>();

    private Infirmary() {
    }

    /**
     * Claims live only in this map, so clearing it frees every cot at once and nothing of them is
     * saved.
     */
    public static void clear() {
        CLAIMS.clear();
    }

    /** The dug infirmary, or null while it is off. */
    @Nullable
    public static Extra room(@Nullable Nest n) {
        if (n == null || !Farmstead.on("infirmary")) {
            return null;
        }
        Extra e = NestExtras.of(n, "infirmary");
        // The room counts only in state 2 with at least one spot and one cell. Anything else reads
        // as off, so every caller may treat null as no infirmary.
        return e != null && e.state == 2 && e.spots.length > 0 && e.cells.length > 0 ? e : null;
    }

    @Nullable
    public static Nest nestOf(Mob mob) {
        return NestLarder.nestOf(mob);
    }

    private static int cots(Extra e) {
        // There are never more than four cots, which keeps the Gone bits within 0xF. A room with
        // fewer spots simply has fewer cots.
        return Math.min(4, e.spots.length);
    }

    public static BlockPos head(Extra e, int i) {
        return e.spot(i);
    }

    public static BlockPos foot(Extra e, int i) {
        // Without a face the cot is laid as if the door were SOUTH.
        return e.spot(i).m_121945_((e.face != null ? e.face : Direction.SOUTH).m_122424_());
    }

    /** The cot whose head or foot is at {@code pos}, or -1. */
    public static int cotAt(Extra e, BlockPos pos) {
        // Should two cots share a block, the lower index wins.
        for (int i = 0; i < cots(e); i++) {
            if (head(e, i).equals(pos) || foot(e, i).equals(pos)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean inRoom(Extra e, BlockPos pos) {
        long key = pos.m_121878_();
        for (long c : e.cells) {
            if (c == key) {
                return true;
            }
        }
        return false;
    }

    private static boolean slab(@Nullable BlockState s) {
        // Only a bottom slab counts as a cot half, so a top or double slab reads as broken.
        return s != null && s.m_60734_() instanceof SlabBlock && s.m_61143_(SlabBlock.f_56353_) == SlabType.BOTTOM;
    }

    /** Both halves of the cot stand. */
    public static boolean stands(ServerLevel level, Extra e, int i) {
        return i >= 0 && i < cots(e)
                && slab(NestAccess.state(level, head(e, i))) && slab(NestAccess.state(level, foot(e, i)));
    }

    /** The broken cots as bits, as last seen by {@link #tick}. */
    public static int gone(Extra e) {
        return e.room.m_128445_(GONE) & 0xF;
    }

    @Nullable
    private static Mob claimant(BlockPos head) {
        WeakReference<Mob> ref = CLAIMS.get(head.m_121878_());
        Mob m = ref != null ? ref.get() : null;
        // A cleared reference, a dead mob and a removed mob all read as unclaimed. A stale entry
        // therefore frees its cot without having to be removed.
        return m != null && m.m_6084_() && !m.m_213877_() ? m : null;
    }

    /** Claims a standing cot nobody holds or lies on, the mob's own first; -1 when none is free. */
    public static int claim(ServerLevel level, Extra e, Mob mob) {
        // The mob's own claim is checked first, so asking again never hands it a second cot.
        for (int i = 0; i < cots(e); i++) {
            if (claimant(head(e, i)) == mob) {
                return i;
            }
        }
        for (int i = 0; i < cots(e); i++) {
            BlockPos head = head(e, i);
            // A cot is free only when it stands, nobody holds it and nobody but the asking mob
            // sleeps on its head.
            if (stands(level, e, i) && claimant(head) == null && !occupied(level, head, mob)) {
                CLAIMS.put(head.m_121878_(), new WeakReference<>(mob));
                return i;
            }
        }
        return -1;
    }

    private static boolean occupied(ServerLevel level, BlockPos head, Mob mob) {
        return !level.m_6443_(LivingEntity.class, new AABB(head).m_82400_(0.5),
                le -> le != mob && le.m_5803_() && head.equals(le.m_21257_().orElse(null))).isEmpty();
    }

    /** Claims cot {@code i} unless another living mob holds it. */
    public static boolean claimAt(Extra e, int i, Mob mob) {
        if (i < 0 || i >= cots(e)) {
            return false;
        }
        BlockPos head = head(e, i);
        Mob cur = claimant(head);
        if (cur != null && cur != mob) {
            return false;
        }
        CLAIMS.put(head.m_121878_(), new WeakReference<>(mob));
        return true;
    }

    public static void release(Mob mob, BlockPos cot) {
        long key = cot.m_121878_();
        WeakReference<Mob> ref = CLAIMS.get(key);
        // Only the mob's own claim or a cleared reference is removed, so releasing another mob's
        // cot does nothing.
        if (ref != null && (ref.get() == mob || ref.get() == null)) {
            CLAIMS.remove(key);
        }
    }

    public static boolean holds(Mob mob, BlockPos cot) {
        return claimant(cot) == mob;
    }

    /** Standing cots nobody holds. */
    public static int freeCots(ServerLevel level, Extra e) {
        int free = 0;
        for (int i = 0; i < cots(e); i++) {
            free += stands(level, e, i) && claimant(head(e, i)) == null ? 1 : 0;
        }
        return free;
    }

    /** Cots that count for the night on paper: none while off or undug, broken ones left out. */
    public static int paperCots(Nest n, boolean on) {
        Extra e = on ? room(n) : null;
        // Bits above the cot count are masked off. For example, 3 cots with Gone 0b1010 give 0b010
        // and so 3 - 1 = 2 cots.
        return e != null ? cots(e) - Integer.bitCount(gone(e) & ((1 << cots(e)) - 1)) : 0;
    }

    /** A resident kind that may lie on a cot: any but the mod's specials. */
    public static boolean plainKind(String residentKind) {
        return !ResidentKind.parse(residentKind).isSpecial();
    }

    /** Called to an alarm, or chasing an interest. */
    public static boolean alarmed(ZombieMind mind, long now) {
        NestLink link = mind.home;
        // && binds tighter than ||, so an interest alarms the mob even when it has no home link.
        return link != null && link.alertUntil > now || mind.hasInterest(now);
    }

    /** A wounded plain resident, home and idle, wants a cot. */
    public static boolean wantsCot(Mob mob, ZombieMind mind, long now) {
        NestLink link = mind.home;
        return link != null && link.raid == 0 && link.job != Job.KEEPER && !(mob instanceof SpecialZombie)
                && mob.m_6084_() && mob.m_5448_() == null && !alarmed(mind, now)
                && mob.m_21223_() <= mob.m_21233_() - NestLarder.WOUNDED;
    }

    /** The nearest survival player within reach and in sight, or null. */
    @Nullable
    public static Player playerNear(Mob mob) {
        Player best = null;
        double bestSq = PLAYER_NEAR * PLAYER_NEAR;
        for (Player p : mob.m_9236_().m_6907_()) {
            if (!p.m_6084_() || p.m_5833_() || p.m_7500_()) {
                continue;
            }
            double d = p.m_20280_(mob);
            // The bound starts at reach squared and shrinks to each closer player, so only the
            // nearest player in sight is kept.
            if (d <= bestSq && mob.m_142582_(p)) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    /** The patient eats its off-hand food as one larder meal, healed as a cot heals. */
    public static void eat(ServerLevel level, Mob mob) {
        ItemStack held = mob.m_21206_();
        if (held.m_41619_()) {
            return;
        }
        // A copy shrunk by one is written back. A stack of one therefore leaves the hand empty
        // instead of holding a zero stack.
        ItemStack rest = held.m_41777_();
        rest.m_41774_(1);
        mob.m_8061_(EquipmentSlot.OFFHAND, rest.m_41619_() ? ItemStack.f_41583_ : rest);
        Nest n = nestOf(mob);
        // The heal happens even when the mob has no nest; only the meal tally and the save below
        // need one.
        mob.m_5634_(WellFed.heal(n, SZConfig.infirmaryHeal()));
        if (n != null) {
            n.larder.meals++;
            NestManager.data(level).m_77762_();
        }
    }

    /** Whether the mob lies on a cot it holds. */
    public static boolean isLying(Mob mob) {
        BlockPos at = mob.m_5803_() ? mob.m_21257_().orElse(null) : null;
        // Sleeping counts only on a spot this mob holds as a cot.
        return at != null && claimant(at) == mob;
    }

    /** The patients lying on the room's cots. */
    public static List<Mob> lying(Extra e) {
        List<Mob> out = new ArrayList<>();
        for (int i = 0; i < cots(e); i++) {
            Mob m = claimant(head(e, i));
            // A holder that walked off or sleeps elsewhere is not counted as a patient.
            if (m != null && m.m_5803_() && head(e, i).equals(m.m_21257_().orElse(null))) {
                out.add(m);
            }
        }
        return out;
    }

    /** The patients a butcher of this nest may feed. */
    public static Iterable<Mob> patientsFor(Mob butcher) {
        Extra e = room(nestOf(butcher));
        return e != null ? lying(e) : List.of();
    }

    /** A patient lies hungry. */
    public static boolean hungry(Nest n) {
        Extra e = room(n);
        if (e == null) {
            return false;
        }
        for (Mob m : lying(e)) {
            if (ButcherFeedGoal.needsFood(m)) {
                return true;
            }
        }
        return false;
    }

    /** A resident may sleep on a cot head of its nest's infirmary. */
    public static boolean allowsSleep(LivingEntity entity, BlockPos pos) {
        Extra e = entity instanceof Mob mob ? room(nestOf(mob)) : null;
        // cotAt matches a foot as well as a head, so either half of a cot passes.
        return e != null && cotAt(e, pos) >= 0;
    }

    /** Notes broken cots, and once per HOT spell wakes the wounded for the cots. */
    public static void tick(ServerLevel level, Nest n, NestLayout layout, long t) {
        Extra e = room(n);
        if (e == null) {
            return;
        }
        int gone = 0;
        boolean read = true;
        // One unloaded half stops the scan and the result is thrown away, so a partly loaded room
        // never marks a cot broken or mended.
        for (int i = 0; i < cots(e) && read; i++) {
            BlockState h = NestAccess.state(level, head(e, i));
            BlockState f = NestAccess.state(level, foot(e, i));
            read = h != null && f != null;
            // For example, cots 0 and 2 broken give gone = 0b0101.
            gone |= read && !(slab(h) && slab(f)) ? 1 << i : 0;
        }
        // The byte is written, and the data marked, only on a change, so an unchanged room adds no
        // save.
        if (read && gone != gone(e)) {
            e.room.m_128344_(GONE, (byte) gone);
            NestManager.data(level).m_77762_();
        }
        // A new HOT spell brings a new hotSince, so it wakes once. The same spell never wakes
        // twice.
        if (n.temp == NestTemp.HOT && (!e.room.m_128441_(WOKE) || e.room.m_128454_(WOKE) != n.hotSince)) {
            // The spell is stored before waking, so it counts as handled even when nobody gets
            // queued.
            e.room.m_128356_(WOKE, n.hotSince);
            wake(level, n, layout, e, t);
        }
    }

    /** Queues the most wounded home sleepers for the free cots; returns how many were queued. */
    public static int wake(ServerLevel level, Nest n, NestLayout layout, Extra e, long now) {
        NestBank bank = NestManager.bank(level, n);
        List<NestBank.Sleeper> hurt = new ArrayList<>();
        for (NestBank.Sleeper s : bank.sleepers) {
            float h = SleeperGear.health(s.nbt);
            // Raiders, sleepers not yet available, keepers, specials, sleepers already queued and
            // sleepers reading zero health or less are all left out.
            if (s.raid == 0 && s.availableAt <= now && s.job != Job.KEEPER && plainKind(s.kind)
                    && !n.wakeQueue.contains(s.uuid)
                    && h > 0.0F && h <= SleeperGear.maxHealth(s.nbt) - NestLarder.WOUNDED) {
                hurt.add(s);
            }
        }
        hurt.sort(Comparator.comparingDouble(
                s -> SleeperGear.health(s.nbt) - SleeperGear.maxHealth(s.nbt)));
        // The queue is capped at the cots free right now, and nothing is claimed for the sleepers
        // queued here.
        int free = freeCots(level, e);
        int queued = 0;
        for (NestBank.Sleeper s : hurt) {
            if (queued >= free) {
                break;
            }
            n.wakeQueue.add(s.uuid);
            queued++;
        }
        return queued;
    }
}
