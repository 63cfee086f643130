package com.zenrovel.merc;

import com.zenrovel.SZConfig;
import com.zenrovel.defence.BraceSpots;
import com.zenrovel.defence.Defence;
import com.zenrovel.defence.Librarians;
import com.zenrovel.defence.WallBrace;
import com.zenrovel.entity.SapperZombie;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.ModDays;
import com.zenrovel.fort.FortIndex;
import com.zenrovel.fort.block.BearTrapBlock;
import com.zenrovel.fort.block.BearTrapBlockEntity;
import com.zenrovel.fort.block.SapperMineBlock;
import com.zenrovel.fort.block.SapperMineBlockEntity;
import com.zenrovel.hunter.BearTrapItem;
import com.zenrovel.merc.goal.SapperGoal;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Sapper mercenaries: planning the night's braces, traps and mines in front
 * of their base, setting them, and taking them back up in the morning.
 */
public final class Sappers {

    /**
     * Morning cleanup is only planned while the time of day is below MORNING_TO (4000), the same
     * hour at which own gear expires.
     */
    public static final int MORNING_EVERY = 100;
    public static final int MORNING_TO = 4000;
    public static final int STEP_TICKS = 600;
    /** Ray offsets in degrees around the direction the attack comes from. */
    public static final double[] TRAP_RAYS = {0, 15, -15, 30, -30};
    /** Trap cells run this many steps past the first wall on a ray. */
    public static final int TRAP_FROM = 2, TRAP_TO = 5;
    /** Trap cells on a ray with no wall. */
    public static final int OPEN_FROM = 12, OPEN_TO = 20;
    /** Steps along a ray searched for the first wall. */
    public static final int WALL_FROM = 4, WALL_TO = 40;
    public static final int GROUND_UP = 2, GROUND_DOWN = 1;
    public static final double TRAP_APART = 3.0;
    public static final double BRACE_APART = 3.0;
    public static final double MINE_APART = 2.5;
    public static final double MINE_FOE = 12.0;
    /** Steps out of a gate where a mine may go. */
    public static final int[] MINE_OUT = {2, 3};
    public static final String TAG = "SzSapper";
    public static final String OWN = "SzSapperOwn";
    public static final double FROM_NEST = 1024.0;

    // ---- Testing ----

    public static int testJobs, testSet, testBack, testOwnSet, testOwnBack;
    public static int testEvenings;
    @Nullable
    public static String testLine;
    /**
     * -1 means no satchel work has been recorded since the last clear.
     */
    public static int testTraps = -1, testBraces = -1;
    @Nullable
    public static BlockPos testFrom;
    public static int testMines, testMineBursts;
    public static int testBarricades, testBarricadesDown;
    public static String testMineWhy = "";

    private Sappers() {
    }

    public static void clear() {
        testLine = null;
        testTraps = -1;
        testBraces = -1;
        testJobs = 0;
        SapperGoal.testTicks = 0;
        testSet = 0;
        testBack = 0;
        testOwnSet = 0;
        testOwnBack = 0;
        testEvenings = 0;
        testFrom = null;
        testMines = 0;
        testMineBursts = 0;
        testBarricades = 0;
        testBarricadesDown = 0;
        testMineWhy = "";
        CounterSappers.clear();
        SapperZombie.testBlasts = 0;
    }

    public enum Act { BRACE, TRAP, TAKE, MINE }

    /** One thing to do at a cell: set a brace, trap or mine, or take one back. */
    public record Step(BlockPos cell, @Nullable Direction facing, Act act,
                        @Nullable UUID thing, boolean own) {
    }

    /**
     * Why they are working. {@code RAID} and {@code MOON} draw on the
     * satchel; {@code EVENING} does not.
     */
    public enum Why { RAID, MOON, EVENING }

    /** One sapper's job, kept on the mercenary. */
    public static final class Job {
        public final java.util.List<Step> steps;
        /** {@code ModDays.day} when the job was made. */
        public final long day;
        /** Whether part of the job came out of the satchel. */
        public boolean satchel;
        /** The next step to do. */
        public int at;
        /** Mines set during this job. */
        public int mines;
        /** Translation key of the side the mines face. */
        @Nullable
        public String side;

        Job(java.util.List<Step> steps, long day, boolean satchel) {
            // The steps are copied, so later addAll calls never touch the caller's list.
            this.steps = new java.util.ArrayList<>(steps);
            this.day = day;
            this.satchel = satchel;
        }

        @Nullable
        public Step current() {
            // current returns null once every step is done.
            return at < steps.size() ? steps.get(at) : null;
        }
    }

    public static final java.util.function.Predicate<net.minecraft.world.item.ItemStack> TRAP = s -> s.m_150930_(ModItems.BEAR_TRAP.get());
    public static final java.util.function.Predicate<net.minecraft.world.item.ItemStack> BRACE = s -> s.m_150930_(ModItems.WALL_BRACE.get());

    public static final int SWEEP_MAX = 64;
    public static final int SWEEP_EVERY = 200;
    private static int sweepFrom;

    /** A raid is mustering: sappers of the targeted owners near it start work. */
    public static void raidMustered(ServerLevel level, BlockPos target, BlockPos from, java.util.List<UUID> owners) {
        if (!SZConfig.mercsEnabled() || level.m_46472_() != Level.f_46428_) return;
        for (var r : MercRegistry.of(level).near(target, 64)) {
            if (r.kind != MercKind.SAPPER || !owners.contains(r.owner)) continue;
            // Sappers that are not loaded, or that cannot act, are skipped.
            if (!(level.m_8791_(r.id) instanceof Mercenary m) || !m.canAct()) continue;
            // A job already drawing on the satchel is not planned twice.
            if (m.sapperJob != null && m.sapperJob.satchel) continue;
            // Sappers in FOLLOW mode, or whose owner is away from home, are skipped.
            if (m.mode() == MercMode.FOLLOW || !Defence.atHome(level, m.owner())) continue;
            // The raid target is used as the base when the sapper has none.
            assign(level, m, m.base() != null ? m.base() : target, from);
        }
    }

    public static void assign(ServerLevel level, Mercenary m, BlockPos base, BlockPos from) {
        work(level, m, base, from, Why.RAID);
    }

    /** Plans braces, traps and mines between the base and {@code from}, and adds them to the job. */
    public static void work(ServerLevel level, Mercenary m, BlockPos base, BlockPos from, Why why) {
        boolean satchel = why != Why.EVENING;
        long day = ModDays.day(level);
        // The free grant of their own gear is given once a day.
        boolean own = m.eveningDay != day;
        int own_traps = own ? SZConfig.mercsSapperOwnTraps() : 0;
        int own_braces = own ? SZConfig.mercsSapperOwnBraces() : 0;
        int nt = satchel ? Math.min(SZConfig.mercsSapperTraps(), m.inSatchel(TRAP)) : 0;
        int nb = satchel ? Math.min(SZConfig.mercsSapperBraces(), m.inSatchel(BRACE)) : 0;
        Job job = m.sapperJob;
        // Mines come with the daily grant or with a raid, never from the satchel.
        int mines = own || why == Why.RAID ? minesLeft(level, m, job) : 0;
        if (satchel && m.inSatchel(TRAP) + m.inSatchel(BRACE) == 0) {
            m.tell(net.minecraft.network.chat.Component.m_237110_("zenrovel.merc.sapper.empty", m.m_7755_())
                    .m_130940_(net.minecraft.ChatFormatting.YELLOW));
            testLine = "zenrovel.merc.sapper.empty";
            // When the satchel is empty, work still goes on if there is a free grant or a mine
            // left. It only stops when there is nothing at all to set.
            if (own_traps + own_braces + mines == 0) return;
        }
        // eveningDay is stamped only when the grant actually holds traps or braces, so a grant of
        // zero does not use up the day.
        if (own && own_traps + own_braces > 0) m.eveningDay = day;
        java.util.List<Step> steps = new java.util.ArrayList<>();
        // Steps already in the job count for spacing too.
        java.util.List<Step> planned = new java.util.ArrayList<>(job != null ? job.steps : java.util.List.of());
        int nb2 = 0, nb2o = 0;
        // Three more spots than needed are requested because braceFree may reject some of them.
        for (var spot : nb + own_braces > 0 ? BraceSpots.find(level, base, from, nb + own_braces + 3) : java.util.List.<BraceSpots.Spot>of()) {
            if (nb2 + nb2o >= nb + own_braces) break;
            if (!braceFree(level, spot.cell(), planned)) continue;
            // Satchel braces first, then their own.
            boolean owned = nb2 >= nb;
            var step = new Step(spot.cell(), spot.facing(), Act.BRACE, null, owned);
            steps.add(step);
            planned.add(step);
            if (owned) { nb2o++; } else { nb2++; }
        }
        int nt2 = 0, nt2o = 0;
        // Two extra cells are requested because trapFree may reject some of them.
        for (BlockPos cell : nt + own_traps > 0 ? trapSpots(level, base, from, nt + own_traps + 2) : java.util.List.<BlockPos>of()) {
            if (nt2 + nt2o >= nt + own_traps) break;
            if (!trapFree(cell, planned)) continue;
            boolean owned = nt2 >= nt;
            var step = new Step(cell, null, Act.TRAP, null, owned);
            steps.add(step);
            planned.add(step);
            if (owned) { nt2o++; } else { nt2++; }
        }
        int nm = 0;
        if (mines > 0) for (BlockPos cell : mineSpots(level, m, base, from, mines, planned)) {
            var step = new Step(cell, null, Act.MINE, null, true);
            steps.add(step);
            planned.add(step);
            nm++;
        }
        // This reads as RAID, or (satchel and at least one satchel item placed). A raid always
        // reports, even when nothing was planned.
        if (why == Why.RAID || satchel && nt2 + nb2 > 0) {
            String key = why == Why.RAID ? "zenrovel.merc.sapper.set" : "zenrovel.merc.sapper.set_moon";
            m.tell(net.minecraft.network.chat.Component.m_237110_(key, m.m_7755_(), nt2 + nt2o, nb2 + nb2o, net.minecraft.network.chat.Component.m_237115_(Librarians.side(base, from)))
                    .m_130940_(net.minecraft.ChatFormatting.GOLD));
            testLine = key;
        }
        if (satchel) {
            testTraps = nt2;
            testBraces = nb2;
        }
        // When no step was planned, the existing job and its satchel flag are left untouched.
        if (steps.isEmpty()) return;
        if (job != null) {
            job.steps.addAll(steps);
            // Once any part of the job draws on the satchel, the flag stays set. raidMustered uses
            // this flag to skip sappers that already have a satchel job.
            job.satchel |= satchel;
        } else {
            m.sapperJob = job = new Job(steps, day, satchel);
        }
        // side is only written when mines were planned, and done reports it with the mine count.
        if (nm > 0) job.side = Librarians.side(base, from);
        testJobs++;
    }

    /** Mines still allowed today, less those already set and those planned. */
    public static int minesLeft(ServerLevel level, Mercenary m, @Nullable Job job) {
        int max = SZConfig.mercsSapperMines();
        if (max <= 0) return 0;
        long day = ModDays.day(level);
        // A count kept from an earlier day is treated as zero.
        int set = m.minesDay == day ? m.minesTonight : 0;
        int planned = 0;
        // Counting starts at job.at, so only steps not yet done count as planned.
        if (job != null) for (int i = job.at; i < job.steps.size(); i++) {
            if (job.steps.get(i).act() == Act.MINE) planned++;
        }
        // The result is clamped at zero in case more mines were set or planned than the current
        // config allows.
        return Math.max(0, max - set - planned);
    }

    /**
     * Where the mines go: first just outside the outer gates, nearest to
     * the attack first, then on the trap rays.
     */
    public static java.util.List<BlockPos> mineSpots(ServerLevel level, Mercenary m, BlockPos base, BlockPos from,
                                                      int max, java.util.List<Step> planned) {
        java.util.List<BlockPos> out = new java.util.ArrayList<>(max);
        if (max <= 0) return out;
        java.util.List<BlockPos> gates = new java.util.ArrayList<>(BaseInside.outerGates(level, base));
        gates.sort(java.util.Comparator.comparingDouble(g -> HomeRegistry.horizontalSq(g.m_123341_() + .5,
                g.m_123343_() + .5, from)));
        // At most one mine per gate.
        for (BlockPos g : gates) {
            if (out.size() >= max) break;
            // Gates without a clear way out of the base are skipped.
            Direction away = outOf(level, base, g);
            if (away == null) continue;
            for (int d : MINE_OUT) {
                BlockPos col = g.m_5484_(away, d);
                BlockPos s = ground(level, base, col.m_123341_(), g.m_123342_(), col.m_123343_(), true);
                if (s != null && mineFits(level, m, base, s, planned, out)) {
                    out.add(s);
                    break;
                }
            }
        }
        // Four extra ray cells are requested because mineFits may reject some of them.
        for (BlockPos cell : out.size() < max ? trapSpots(level, base, from, max + 4) : java.util.List.<BlockPos>of()) {
            if (out.size() >= max) break;
            // Only cells that are also safe ground.
            BlockPos s = ground(level, base, cell.m_123341_(), cell.m_123342_(), cell.m_123343_(), true);
            // A trap-ray cell is used only if the safe ground search lands on the very same cell.
            if (!cell.equals(s) || !mineFits(level, m, base, cell, planned, out)) continue;
            out.add(cell);
        }
        return out;
    }

    /** The horizontal direction out of the gate that leaves the base, or null. */
    @Nullable
    static Direction outOf(ServerLevel level, BlockPos base, BlockPos gate) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // A direction counts as out of the gate only when the block on that side is outside
            // the base and the block opposite is inside it.
            if (!BaseInside.inside(level, base, gate.m_121945_(d))
                    && BaseInside.inside(level, base, gate.m_121945_(d.m_122424_()))) return d;
        }
        return null;
    }

    /** Whether a mine may stand here: outside the base, away from heat, and apart from other traps and mines. */
    static boolean mineFits(ServerLevel level, Mercenary m, BlockPos base, BlockPos cell,
                            java.util.List<Step> planned, java.util.List<BlockPos> chosen) {
        if (BaseInside.inside(level, base, cell)) return false;
        if (nearHeat(level, cell) || !SapperLand.ok(level, m, cell)) return false;
        // 2.5 blocks apart, squared.
        double apart = MINE_APART * MINE_APART;
        if (chosen.stream().anyMatch(c -> c.m_123331_(cell) < apart)) return false;
        if (planned.stream().anyMatch(st -> (st.act() == Act.MINE || st.act() == Act.TRAP)
                && st.cell().m_123331_(cell) < apart)) return false;
        Vec3 c = net.minecraft.world.phys.Vec3.m_82512_(cell);
        return FortIndex.near(level, FortIndex.Kind.TRAP, c, MINE_APART).isEmpty()
                && FortIndex.near(level, FortIndex.Kind.MINE, c, 2.0).isEmpty();
    }

    private static boolean trapFree(BlockPos cell, java.util.List<Step> planned) {
        for (var st : planned) {
            // Compared squared, against TRAP_APART. Braces and mines in the plan do not block a
            // trap.
            if (st.act() == Act.TRAP && st.cell().m_123331_(cell) < TRAP_APART * TRAP_APART) return false;
        }
        return true;
    }

    // ---- Evening ----

    /** At dusk a sapper at home sets their own gear, or their satchel on a blood moon. */
    static void evening(Mercenary m, ServerLevel level) {
        BlockPos base = m.base();
        if (!SZConfig.mercsEnabled() || level.m_46472_() != Level.f_46428_)
            return;
        if (base == null || !m.canAct() || m.m_5803_()) return;
        if (m.sapperJob != null || m.mode() == MercMode.FOLLOW) return;
        long tod = m.timeOfDay();
        long day = ModDays.day(level);
        // Evening work only starts between tick 11000 and 13000 of the day, and at most once per
        // day.
        if (tod < Mercenary.DUSK || tod >= Mercenary.NIGHT || m.eveningDay == day) return;
        if (!Defence.atHome(level, m.owner())) return;
        boolean own = SZConfig.mercsSapperOnBloodMoon()
                && BloodMoon.isMoonNight(level, BloodMoonData.get(level), day);
        // On an ordinary evening, nothing starts when the config grants no own gear and no mines
        // are left.
        if (!own && SZConfig.mercsSapperOwnTraps() + SZConfig.mercsSapperOwnBraces()
                + minesLeft(level, m, null) == 0) return;
        work(level, m, base, from(level, base, day), own ? Why.MOON : Why.EVENING);
        // eveningDay is stamped even when work returned without planning anything, so the sapper
        // does not try again every tick that evening.
        m.eveningDay = day;
        testEvenings++;
    }

    /** Where an attack is expected from: the nearest active nest, or a direction that changes with the day. */
    public static BlockPos from(ServerLevel level, BlockPos base, long day) {
        // A set testFrom overrides both the nest lookup and the daily direction.
        if (testFrom != null) return testFrom;
        Nest nest = NestManager.nearestActive(level, base, FROM_NEST);
        if (nest != null) return nest.gate();
        // Multiplying by 137 and reducing mod 360 moves the guessed direction each day. Day 1
        // gives 137 degrees, day 2 gives 274, and day 3 gives 51, each on a 64-block circle around
        // the base.
        double a = Math.toRadians(Math.floorMod(day * 137, 360));
        return base.m_7918_((int) Math.round(Math.cos(a) * 64), 0, (int) Math.round(Math.sin(a) * 64));
    }

    static void label(Mercenary m, ServerLevel level) {
        boolean ownLeft = m.eveningDay != ModDays.day(level);
        int traps = m.inSatchel(TRAP) + (ownLeft ? SZConfig.mercsSapperOwnTraps() : 0);
        int braces = m.inSatchel(BRACE) + (ownLeft ? SZConfig.mercsSapperOwnBraces() : 0);
        if (SZConfig.mercsSapperMines() > 0)
            m.showCounts(traps, braces, minesLeft(level, m, m.sapperJob));
        else
            m.showCounts(traps, braces);
    }

    /** Whether this entity was set from the sapper's own grant rather than the satchel. */
    public static boolean own(Entity e) {
        return e.getPersistentData().m_128441_(OWN);
    }

    /** Own gear expires the morning after the day it was set. */
    public static boolean ownExpired(net.minecraft.world.entity.Entity e) {
        // This applies the same rule as the day-based ownExpired, using the day stored under OWN.
        // Entities not in a ServerLevel never count as expired.
        return own(e) && e.m_9236_() instanceof net.minecraft.server.level.ServerLevel level
                && (ModDays.day(level) > e.getPersistentData().m_128454_(OWN) + 1
                    || ModDays.day(level) == e.getPersistentData().m_128454_(OWN) + 1
                        && Math.floorMod(level.m_46468_(), 24000) >= 4000);
    }

    public static boolean own(BearTrapBlockEntity be) {
        return be.ownDay() >= 0;
    }

    public static boolean ownExpired(net.minecraft.server.level.ServerLevel level, long day) {
        // A negative day marks satchel gear and never expires. Gear stamped with day 5 lasts
        // through day 5 and until tick 4000 of day 6, then counts as expired.
        return day >= 0 && (ModDays.day(level) > day + 1
                || ModDays.day(level) == day + 1 && Math.floorMod(level.m_46468_(), 24000) >= 4000);
    }

    public static boolean his(BearTrapBlockEntity be, java.util.UUID who) {
        return who.equals(be.sapper());
    }

    /** Removes expired own traps and mines, a slice of the index per call. */
    public static int sweep(ServerLevel level) {
        java.util.List<BlockPos> all = FortIndex.all(level, FortIndex.Kind.TRAP);
        all.addAll(FortIndex.all(level, FortIndex.Kind.MINE));
        if (all.isEmpty()) return 0;
        int gone = 0;
        // At most SWEEP_MAX entries are checked per call, so a large index costs the same per call
        // and is covered over several calls.
        int n = Math.min(SWEEP_MAX, all.size());
        // floorMod pulls the cursor back into range when the index has shrunk since the last call.
        // For example, a cursor of 70 over 50 entries restarts at 20.
        sweepFrom = Math.floorMod(sweepFrom, all.size());
        for (int i = 0; i < n; i++) {
            // The modulo wraps the slice around the end of the list, so every entry is visited
            // over successive calls.
            BlockPos p = all.get((sweepFrom + i) % all.size());
            var be = level.m_7702_(p);
            if (be instanceof BearTrapBlockEntity trap && ownExpired(level, trap.ownDay())
                    || be instanceof SapperMineBlockEntity mine && ownExpired(level, mine.day())) {
                level.m_7731_(p, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
                gone++;
            }
        }
        // The cursor only moves forward here; the floorMod on the next call brings it back into
        // range.
        sweepFrom += n;
        return gone;
    }

    private static boolean braceFree(ServerLevel level, BlockPos cell, java.util.List<Step> planned) {
        // Three blocks from any planned step and from any standing brace.
        for (var st : planned) if (st.cell().m_123331_(cell) < BRACE_APART * BRACE_APART) return false;
        double x = cell.m_123341_() + .5, z = cell.m_123343_() + .5;
        return level.m_6443_(WallBrace.class, new net.minecraft.world.phys.AABB(cell).m_82400_(4),
                b -> b.m_20275_(x, cell.m_123342_(), z) < BRACE_APART * BRACE_APART).isEmpty();
    }

    /**
     * Trap cells along rays fanned around the direction of the attack: just
     * past the first wall, or further out where there is none.
     */
    public static java.util.List<BlockPos> trapSpots(ServerLevel level, BlockPos base, BlockPos from, int max) {
        java.util.List<BlockPos> out = new java.util.ArrayList<>(max);
        double dirX = from.m_123341_() - base.m_123341_(), dirZ = from.m_123343_() - base.m_123343_();
        double angle = Math.atan2(dirZ, dirX);
        java.util.List<java.util.List<BlockPos>> rays = new java.util.ArrayList<>();
        for (double off : TRAP_RAYS) {
            double a = angle + Math.toRadians(off);
            double ex = Math.cos(a), ez = Math.sin(a);
            int wall = firstWall(level, base, ex, ez);
            java.util.List<BlockPos> cells = new java.util.ArrayList<>();
            // A ray that reaches unloaded ground (-2) gets no cells at all.
            if (wall != -2) {
                // firstWall starts at step 4, so wall is either -1 or at least 4. A wall at step 6
                // gives trap cells at steps 8 to 11, and a ray with no wall gives steps 12 to 20.
                int s0 = wall > 0 ? wall + TRAP_FROM : OPEN_FROM;
                int s1 = wall > 0 ? wall + TRAP_TO : OPEN_TO;
                for (int s = s0; s <= s1; s++) {
                    BlockPos cell = ground(level, base,
                            (int) Math.floor(base.m_123341_() + .5 + ex * s),
                            (int) Math.floor(base.m_123343_() + .5 + ez * s));
                    if (cell != null && !cells.contains(cell)) cells.add(cell);
                }
            }
            rays.add(cells);
        }
        // First pass takes one cell per ray, the second fills up from all of them.
        for (int pass = 0; pass < 2 && out.size() < max; pass++) {
            for (var cells : rays) for (BlockPos cell : cells) {
                if (out.size() >= max) { return out; }
                if (apart(out, cell)) {
                    out.add(cell);
                    // In the first pass the break leaves this ray after its first accepted cell.
                    if (pass == 0) break;
                }
            }
        }
        return out;
    }

    /**
     * The step at which a ray from the base first meets a wall, -1 if none,
     * -2 if the ray runs into unloaded ground.
     */
    private static int firstWall(ServerLevel level, BlockPos base, double dx, double dz) {
        int lastX = Integer.MIN_VALUE, lastZ = Integer.MIN_VALUE;
        for (int s = WALL_FROM; s <= WALL_TO; s++) {
            int x = (int) Math.floor(base.m_123341_() + .5 + dx * s);
            int z = (int) Math.floor(base.m_123343_() + .5 + dz * s);
            // Short steps can land on the same column twice, and that column is checked only once.
            if (x == lastX && z == lastZ) continue;
            lastX = x;
            lastZ = z;
            // When the column is unloaded, the whole ray is given up on.
            if (!NestAccess.loaded(level, new BlockPos(x, base.m_123342_(), z))) return -2;
            // A wall is looked for from two blocks below the base's height to two blocks above it.
            for (int h = -2; h <= 2; h++) {
                if (BraceSpots.wall(level, new BlockPos(x, base.m_123342_() + h, z))) return s;
            }
        }
        return -1;
    }

    /** Ground a trap can stand on near the base's level, or null. */
    @Nullable
    private static BlockPos ground(ServerLevel level, BlockPos base, int x, int z) {
        return ground(level, base, x, base.m_123342_(), z, SZConfig.mercsSapperSafeTraps());
    }

    /**
     * Ground a trap can stand on near height {@code y} with two blocks of
     * room above, or null. With {@code safe}, heat and unstandable ground
     * rule the column out.
     */
    @Nullable
    private static BlockPos ground(ServerLevel level, BlockPos base, int x, int y, int z, boolean safe) {
        if (!NestAccess.loaded(level, new BlockPos(x, y, z))
                || HomeRegistry.horizontalSq(x + .5, z + .5, base) > 4096) return null;
        // Candidate floors are tried from two above the given height down to one below it, and the
        // highest fit wins. The cell returned is the one above that floor.
        for (int dy = GROUND_UP; dy >= -GROUND_DOWN; dy--) {
            BlockPos g = new BlockPos(x, y + dy - 1, z);
            BlockPos head = g.m_6630_(2);
            if (BearTrapItem.fits(level, g, Direction.UP) && level.m_8055_(head).m_60812_(level, head).m_83281_()) {
                // With safe set, a heated or unstandable column is refused outright rather than
                // searched lower.
                if (safe && (nearHeat(level, g.m_7494_()) || !BaseInside.standable(level, g.m_7494_()))) return null;
                return g.m_7494_();
            }
        }
        return null;
    }

    /** Lava, magma, fire or a lit campfire next to or below the cell; unknown ground counts too. */
    public static boolean nearHeat(ServerLevel level, BlockPos cell) {
        // Every cell in the 3 by 3 area at the cell's level and the level below is checked.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int dy = -1; dy <= 0; dy++) {
            var s = NestAccess.state(level, cell.m_7918_(dx, dy, dz));
            // A state that cannot be read is treated as heat, so unknown ground is never picked.
            if (s == null) return true;
            if (s.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13132_)) return true;
            if (s.m_60713_(net.minecraft.world.level.block.Blocks.f_50450_)) return true;
            if (s.m_60734_() instanceof net.minecraft.world.level.block.BaseFireBlock) return true;
            if (s.m_60734_() instanceof net.minecraft.world.level.block.CampfireBlock
                    && s.m_61143_(net.minecraft.world.level.block.CampfireBlock.f_51227_)) return true;
        }
        return false;
    }

    private static boolean apart(java.util.List<BlockPos> cells, BlockPos cell) {
        // 9 is 3 squared, the spacing between trap cells on the rays.
        for (BlockPos c : cells) if (c.m_123331_(cell) < 9) return false;
        return true;
    }

    /** Whether the entity was set by this sapper. */
    public static boolean his(Entity e, UUID sapper) {
        var tag = e.getPersistentData();
        return tag.m_128403_(TAG) && sapper.equals(tag.m_128342_(TAG));
    }

    /** Does one step; {@code false} means it could not be done. */
    public static boolean act(ServerLevel level, Mercenary m, Step step) {
        if (!NestAccess.loaded(level, step.cell())) return false;
        // Own steps skip the satchel entirely, and they also skip the hand call at the end of this
        // method.
        if (step.own() && step.act() != Act.TAKE) return setOwn(level, m, step);
        boolean done = switch (step.act()) {
            case BRACE -> setBrace(level, m, step);
            case TRAP -> setTrap(level, m, step);
            case TAKE -> takeBack(level, m, step);
            case MINE -> setMine(level, m, step);
        };
        if (done) m.m_6674_(InteractionHand.MAIN_HAND);
        return done;
    }

    /** Sets gear from the sapper's own grant, stamped with the day so it expires. */
    private static boolean setOwn(ServerLevel level, Mercenary m, Step step) {
        BlockPos cell = step.cell();
        // Mines count as own steps and follow the same path as satchel mines.
        if (step.act() == Act.MINE) return setMine(level, m, step);
        if (step.act() == Act.BRACE) {
            if (step.facing() != null && BraceSpots.room(level, cell)
                    && BraceSpots.wall(level, cell.m_121945_(step.facing()))
                    && BraceSpots.free(level, new BraceSpots.Spot(cell, step.facing()))) {
                WallBrace brace = ModEntities.WALL_BRACE.get().m_20615_(level);
                if (brace == null) return false;
                brace.setUp(cell, step.facing(), (byte) 0, m.ownerId().orElse(null), m.base(), 0, 0);
                level.m_5594_(null, cell, SoundEvents.f_12635_, SoundSource.BLOCKS, 1F, 0.8F);
                brace.getPersistentData().m_128362_(TAG, m.m_20148_());
                brace.getPersistentData().m_128356_(OWN, ModDays.day(level));
                level.m_7967_(brace);
                level.m_5594_(null, cell, SoundEvents.f_11745_, SoundSource.BLOCKS, 0.8F, 0.9F);
                level.m_142346_(m, GameEvent.f_157810_, cell);
            } else return false;
            testSet++;
            testOwnSet++;
            return true;
        }
        if (!placeTrap(level, m, cell, ModDays.day(level))) return false;
        level.m_5594_(null, cell, SoundEvents.f_12522_, SoundSource.BLOCKS, 0.8F, 0.7F);
        level.m_5594_(null, cell, SoundEvents.f_11745_, SoundSource.BLOCKS, 0.8F, 0.9F);
        level.m_142346_(m, GameEvent.f_157797_, cell);
        testSet++;
        testOwnSet++;
        return true;
    }

    /** Sets a mine, if the cell is still fit and tonight's count allows it. */
    private static boolean setMine(ServerLevel level, Mercenary m, Step step) {
        BlockPos cell = step.cell();
        BlockPos base = m.base();
        // The nightly count starts over on a new day.
        long day = ModDays.day(level);
        // The mine count starts over on a new day, and this happens before the limit is checked.
        if (m.minesDay != day) {
            m.minesDay = day;
            m.minesTonight = 0;
        }
        // Every condition from planning is checked again, because the world may have changed since
        // the plan was made.
        if (base == null || m.minesTonight >= SZConfig.mercsSapperMines()
                || !Defence.atHome(level, m.owner())
                // The ground may have changed since the plan was made.
                || !cell.equals(ground(level, base, cell.m_123341_(), cell.m_123342_(), cell.m_123343_(), true))
                || BaseInside.inside(level, base, cell) || nearHeat(level, cell)
                || !SapperLand.ok(level, m, cell)) {
            testMineWhy = "cell " + cell.m_123344_();
            return false;
        }
        if (!FortIndex.near(level, FortIndex.Kind.MINE, net.minecraft.world.phys.Vec3.m_82512_(cell), 2.0).isEmpty()) {
            testMineWhy = "apart " + cell.m_123344_();
            return false;
        }
        // The day is passed in so the mine expires like other own gear.
        if (!SapperMineBlock.set(level, cell, m.ownerId().orElse(null), m.m_20148_(), day)) {
            testMineWhy = "set " + cell.m_123344_();
            return false;
        }
        level.m_5594_(null, cell, SoundEvents.f_11996_, SoundSource.BLOCKS, 0.8F, 0.8F);
        level.m_5594_(null, cell, SoundEvents.f_12522_, SoundSource.BLOCKS, 0.6F, 1.2F);
        level.m_142346_(m, GameEvent.f_157797_, cell);
        m.minesTonight++;
        if (m.sapperJob != null) m.sapperJob.mines++;
        testMines++;
        return true;
    }

    private static boolean setBrace(ServerLevel level, Mercenary m, Step step) {
        if (step.facing() == null) return false;
        if (!BraceSpots.room(level, step.cell())
                || !BraceSpots.wall(level, step.cell().m_121945_(step.facing()))
                || !BraceSpots.free(level, new BraceSpots.Spot(step.cell(), step.facing()))) return false;
        net.minecraft.world.item.ItemStack carry = m.fromSatchel(BRACE);
        // No brace is made when the satchel gave back an empty stack.
        WallBrace brace = carry.m_41619_() ? null : ModEntities.WALL_BRACE.get().m_20615_(level);
        if (brace == null) return false;
        // The brace keeps the wear of the item it was made from.
        brace.setUp(step.cell(), step.facing(), (byte) 0, m.ownerId().orElse(null), m.base(),
                com.zenrovel.defence.WallBraceItem.wear(carry), 0L);
        brace.getPersistentData().m_128362_(TAG, m.m_20148_());
        level.m_7967_(brace);
        level.m_5594_(null, step.cell(), SoundEvents.f_12635_, SoundSource.BLOCKS, 1F, 0.8F);
        level.m_5594_(null, step.cell(), SoundEvents.f_11745_, SoundSource.BLOCKS, 0.6F, 1.1F);
        level.m_142346_(m, GameEvent.f_157810_, step.cell());
        testSet++;
        return true;
    }

    /** Places a trap facing the way the sapper looks; {@code ownDay} is -1 for satchel traps. */
    private static boolean placeTrap(ServerLevel level, Mercenary m, BlockPos cell, long ownDay) {
        if (!BearTrapItem.fits(level, cell.m_7495_(), Direction.UP)) return false;
        var state = ModBlocks.BEAR_TRAP.get().m_49966_().m_61124_(
                com.zenrovel.fort.block.BearTrapBlock.FACING, Direction.m_122364_(m.m_146908_()));
        if (!state.m_60710_(level, cell) || !level.m_7731_(cell, state, 3)) return false;
        if (level.m_7702_(cell) instanceof com.zenrovel.fort.block.BearTrapBlockEntity be) {
            be.setOwner(m.ownerId().orElse(null));
            be.setSapper(m.m_20148_(), ownDay);
        }
        return true;
    }

    /** Sets a trap from the satchel; it goes back into the satchel if placing fails. */
    private static boolean setTrap(ServerLevel level, Mercenary m, Step step) {
        BlockPos cell = step.cell();
        if (!BearTrapItem.fits(level, cell.m_7495_(), Direction.UP)) return false;
        net.minecraft.world.item.ItemStack carry = m.fromSatchel(TRAP);
        if (carry.m_41619_()) return false;
        // When placing fails, the trap taken from the satchel goes back into it.
        if (!placeTrap(level, m, cell, -1)) {
            m.intoSatchel(carry);
            return false;
        }
        level.m_5594_(null, cell, SoundEvents.f_11745_, SoundSource.BLOCKS, 1F, 0.8F);
        level.m_5594_(null, cell, SoundEvents.f_12522_, SoundSource.BLOCKS, 0.8F, 0.7F);
        level.m_142346_(m, GameEvent.f_157810_, cell);
        testSet++;
        return true;
    }

    private static boolean takeBack(ServerLevel level, Mercenary m, Step step) {
        // No entity: a trap or mine block at the cell.
        if (step.thing() == null) {
            // Steps without an entity are block steps, and the block now at the cell decides
            // between mine and trap.
            return level.m_8055_(step.cell()).m_60734_() instanceof SapperMineBlock
                    ? takeMine(level, m, step.cell()) : takeTrap(level, m, step.cell());
        }
        Entity e = level.m_8791_(step.thing());
        if (e == null || !e.m_6084_() || !his(e, m.m_20148_())) return false;
        if (own(e)) {
            // Own braces are simply removed, nothing goes to the satchel.
            level.m_5594_(null, e.m_20183_(), SoundEvents.f_12630_, SoundSource.BLOCKS, 0.8F, 1F);
            e.m_146870_();
            testBack++;
            testOwnBack++;
            return true;
        }
        if (e instanceof WallBrace brace) {
            net.minecraft.world.item.ItemStack item = brace.item();
            m.intoSatchel(item);
            // No room in the satchel: the brace stays.
            if (!item.m_41619_()) return false;
            level.m_5594_(null, e.m_20183_(), SoundEvents.f_12630_, SoundSource.BLOCKS, 0.8F, 1F);
            e.m_146870_();
            testBack++;
            return true;
        }
        return false;
    }

    /** Takes up one of this sapper's traps; satchel traps only when armed and if the satchel has room. */
    private static boolean takeTrap(ServerLevel level, Mercenary m, BlockPos cell) {
        var s = level.m_8055_(cell);
        if (!(s.m_60734_() instanceof com.zenrovel.fort.block.BearTrapBlock)) return false;
        if (!(level.m_7702_(cell) instanceof com.zenrovel.fort.block.BearTrapBlockEntity be) || !his(be, m.m_20148_()))
            return false;
        // A trap that is holding something is never taken up.
        if (s.m_61143_(com.zenrovel.fort.block.BearTrapBlock.HOLDING)) return false;
        boolean own = own(be);
        if (!own) {
            // Satchel traps are only taken up when they are armed. Own traps are removed in any
            // state, and nothing goes into the satchel for them.
            if (!s.m_61143_(com.zenrovel.fort.block.BearTrapBlock.ARMED)) return false;
            net.minecraft.world.item.ItemStack carry = new net.minecraft.world.item.ItemStack(ModItems.BEAR_TRAP.get());
            m.intoSatchel(carry);
            // When the satchel has no room, the trap stays where it is.
            if (!carry.m_41619_()) return false;
        }
        level.m_7731_(cell, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        level.m_5594_(null, cell, SoundEvents.f_11794_, SoundSource.BLOCKS, 0.8F, 1.0F);
        testBack++;
        if (own) testOwnBack++;
        return true;
    }

    private static boolean takeMine(ServerLevel level, Mercenary m, BlockPos cell) {
        // Only mines set by this sapper are taken.
        if (!(level.m_7702_(cell) instanceof SapperMineBlockEntity be)
                || !m.m_20148_().equals(be.sapper())) return false;
        level.m_7731_(cell, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        level.m_5594_(null, cell, SoundEvents.f_12525_, SoundSource.BLOCKS, 0.8F, 0.8F);
        testBack++;
        testOwnBack++;
        return true;
    }

    // ---- Morning ----

    /** The morning after setting gear, plans to take back everything of theirs around the base. */
    static void morning(Mercenary m, ServerLevel level) {
        // A negative sappedDay means there is nothing to take back.
        if (m.sappedDay < 0 || m.sapperJob != null || !m.canAct() || m.m_5803_()) return;
        long tod = m.timeOfDay();
        // Cleanup only runs on a day after the gear was set, and only before tick 4000.
        if (ModDays.day(level) <= m.sappedDay || tod >= MORNING_TO) return;
        // When the sapper has no base, the box is centred on its own position.
        BlockPos base = m.base() != null ? m.base() : m.m_20183_();
        double r = 64;
        AABB box = new AABB(base).m_82377_(r, 24, r);
        UUID id = m.m_20148_();
        java.util.List<Step> steps = new java.util.ArrayList<>();
        for (Entity e : level.m_6443_(Entity.class, box,
                b -> b instanceof WallBrace && his(b, id))) steps.add(new Step(e.m_20183_(), null, Act.TAKE, e.m_20148_(), own(e)));
        for (BlockPos p : FortIndex.inBox(level, FortIndex.Kind.MINE, box)) {
            if (level.m_7702_(p) instanceof SapperMineBlockEntity be && id.equals(be.sapper()))
                steps.add(new Step(p, null, Act.TAKE, null, true));
        }
        for (BlockPos p : FortIndex.inBox(level, FortIndex.Kind.TRAP, box)) {
            BlockState s = level.m_8055_(p);
            // Traps are skipped when this sapper cannot take them anyway: traps that are holding
            // something, and satchel traps that are not armed.
            if (level.m_7702_(p) instanceof BearTrapBlockEntity be && his(be, id)
                    && !s.m_61143_(BearTrapBlock.HOLDING)
                    && (s.m_61143_(BearTrapBlock.ARMED) || own(be)))
                steps.add(new Step(p, null, Act.TAKE, null, own(be)));
        }
        // sappedDay is cleared even when nothing was found, so the search runs only once.
        m.sappedDay = -1;
        if (!steps.isEmpty()) {
            // Nearest first.
            steps.sort(java.util.Comparator.comparingDouble(st -> st.cell().m_123331_(m.m_20183_())));
            m.sapperJob = new Job(steps, ModDays.day(level), false);
        }
    }

    /** Ends the job; if anything was set, the morning takes it back. */
    public static void done(Mercenary m, Job job, boolean setAny) {
        m.sapperJob = null;
        // The job's day, not today's day, becomes sappedDay, so cleanup waits until the day after
        // the job was made.
        if (setAny) m.sappedDay = job.day;
        if (job.mines > 0) {
            m.tell(net.minecraft.network.chat.Component
                    .m_237110_("zenrovel.merc.sapper.mines", m.m_7755_(), job.mines,
                            net.minecraft.network.chat.Component.m_237115_(job.side != null ? job.side : "zenrovel.side.from.here"))
                    .m_130940_(net.minecraft.ChatFormatting.GOLD));
            testLine = "zenrovel.merc.sapper.mines";
        }
    }

    /** Whether the step lies outside the sapper's known base. */
    public static boolean outside(ServerLevel level, Mercenary m, Step step) {
        // An unknown base never counts as outside.
        return m.base() != null && BaseInside.known(level, m.base()) && !BaseInside.ours(level, m.base(), step.cell());
    }

    /** Whether a foe is within {@link #MINE_FOE} blocks of the step's cell. */
    public static boolean foeAtMine(ServerLevel level, Step step) {
        Vec3 c = Vec3.m_82539_(step.cell());
        // The box is a cube, so the squared-distance check trims it down to the MINE_FOE radius.
        return !level.m_6443_(LivingEntity.class, new AABB(step.cell()).m_82400_(MINE_FOE),
                e -> MercRules.foe(e) && e.m_20238_(c) <= MINE_FOE * MINE_FOE).isEmpty();
    }
}
