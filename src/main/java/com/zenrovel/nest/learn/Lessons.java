package com.zenrovel.nest.learn;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.entity.ArcherZombie;
import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.entity.SpitterZombie;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestEvents;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidOutcome;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.warrior.WarriorKind;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Zombies learn the defences they meet. A nest-raider's lessons go into its nest's book; a Blood Moon
 * mob's go into the moon's book. Each mob carries its packed lesson levels in its persistent data under
 * {@link #BITS}, together with the fight they were read for under {@link #OF}; the book is re-read only
 * when the mob is found in a different fight. {@link #stampFixed} pins a code that no fight replaces.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Lessons {

    private Lessons() {}

    /** The packed lesson levels. */
    public static final String BITS = "SzLessons";
    /** The fight a mob's lessons were read for — re-read from the book when it changes. */
    public static final String OF = "SzLessonsOf";
    /** A diverged mob's lane: 1 one side, -1 the other, absent holds the centre. */
    public static final String LANE = "SzLane";
    /** A learned archer who comes in from the flank. */
    public static final String FLANK = "SzFlank";
    /** A ranged mob picked as a keg shooter. */
    public static final String KEG_SHOT = "SzKegShot";
    /** The key prefix of a fixed stamp. */
    public static final String FIXED = "t";
    /** How many blocks of lane a diverged mob keeps off the centre line. */
    public static final double LANE_OFFSET = 3.0;
    /** The movement-speed change of a mob on a lane (-20%). */
    public static final double LANE_SLOW = -0.2;
    /** The lane's marker on a learned mob's movement speed. */
    private static final UUID LANE_SPEED = UUID.fromString("7a3f9c2e-5b14-4d8a-9e61-0c2b7d4f8a35");

    /** The Resonator share kept at each lesson level; index 0 is unlearned. */
    private static final double[] RESONATOR_SHARE = { 1.0, 0.85, 0.65, 0.5 };
    /** The door-bar factor from lesson level 2 on. */
    public static final double BAR_SHARE = 0.80;
    public static final float BAR_COST = 2.0f;

    /** Per-fight role counters: [0] stamped mobs, [1] lane-fit mobs, [2] lane side, [3] archers,
     *  [4] ranged mobs. Roles rotate by these counters rather than by entity ids. */
    private static final Map<String, int[]> ORDER = new HashMap<>();
    /** Defence encounters recorded this run. */
    public static int testMet;
    /** Lessons that rose when books settled this run. */
    public static int testRose;
    /** Mobs freshly stamped this run. */
    public static int testStamped;

    /**
     * Drops every fight's role counters, zeroes the test tallies and resets the goal state. Roles
     * rotate by these counters, so a mob stamped afterwards starts a fresh rotation.
     */
    public static void clear() {
        ORDER.clear();
        testMet = 0;
        testRose = 0;
        testStamped = 0;
        LessonGoals.clear();
    }

    /** Reset the rotation orders, the test counters and the goal state when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        clear();
    }

    /** Wire the raid-end learning to the nest event bus. */
    public static void init() {
        NestEvents.register(new NestEvents.Listener() {
            @Override
            public void onRaidEnded(Nest nest, Raid raid, RaidOutcome outcome) {
                var server = ServerLifecycleHooks.getCurrentServer();
                // Settles in the overworld level, the same one learner() reads the Blood Moon data
                // from. With no running server the raid's lessons are not settled.
                if (server != null) raidEnded(server.m_129783_(), nest);
            }
        });
    }

    /** Off when learning is disabled — every read returns 0. */
    public static boolean on() {
        return SZConfig.learningOn();
    }

    /** The in-game days before an unseen lesson fades — from config. */
    public static int fadeDays() {
        return SZConfig.learningFadeDays();
    }

    /** Which memory a mob's lesson feeds: its nest's, or the Blood Moon's. */
    public record Learner(String key, LessonBook book, @Nullable Nest nest, @Nullable BloodMoonData moon) {}

    /**
     * The book this mob's fight keeps, or null when it isn't in one. A nest-raider's memory is its
     * nest's; a Blood Moon mob of the current moon uses the moon's. Gone moons and dead or dissolved
     * nests return null.
     */
    @Nullable
    public static Learner learner(@Nullable Entity e) {
        // Only a server-side Mob can learn; anything else, or a client copy, gets no book.
        if (!(e instanceof Mob m) || !(m.m_9236_() instanceof ServerLevel level)) return null;
        CompoundTag link = NestLink.tag(m);
        // A raid id of 0 means no raid, so such a mob falls through to the Blood Moon check.
        if (link != null && link.m_128451_("Raid") != 0) {
            Nest n = NestManager.byId(level, link.m_128451_("Nest"));
            if (n == null || n.dissolved || !n.isAlive()) return null;
            // The key names nest and raid, e.g. "n4r2"; the raid part makes the next raid of the
            // same nest a new fight, so its mobs are restamped.
            return new Learner("n" + n.id + "r" + link.m_128451_("Raid"), n.memory.lessons, n, null);
        }
        var data = m.getPersistentData();
        if (data.m_128471_("zenrovel_bloodmoon")) {
            BloodMoonData moon = BloodMoonData.get(level.m_7654_().m_129783_());
            // Only a mob tagged with the current active moon's day learns; a leftover from an
            // earlier moon gets null.
            if (moon.active && data.m_128454_("zenrovel_bloodmoon_day") == moon.moonDay)
                return new Learner("m" + moon.moonDay, moon.lessons, null, moon);
        }
        return null;
    }

    /** A nest's lesson book. */
    public static LessonBook book(Nest n) {
        return n.memory.lessons;
    }

    /** The Blood Moon's lesson book. */
    public static LessonBook moonBook(ServerLevel level) {
        return BloodMoonData.get(level.m_7654_().m_129783_()).lessons;
    }

    /** Records that the mob met this kind of defence. */
    public static void met(@Nullable Entity mob, DefenceKind kind) {
        if (mob == null || mob.m_9236_().f_46443_ || !on()) return;
        Learner l = learner(mob);
        if (l == null) return;
        l.book().meet(kind);
        testMet++;
        dirty((ServerLevel) mob.m_9236_(), l);
    }

    /**
     * Marks the owning saved data changed so the book is written out: the moon's data, or
     * otherwise the nest data.
     */
    private static void dirty(net.minecraft.server.level.ServerLevel level, Learner l) {
        if (l.moon() != null) l.moon().m_77762_();
        else NestManager.data(level).m_77762_();
    }

    /**
     * A nest's raid ended: its lessons settle and each lesson that rose is chronicled and logged. The
     * raid's role counters are cleared.
     */
    public static void raidEnded(ServerLevel level, Nest n) {
        long today = ModDays.day(level);
        List<DefenceKind> rose = n.memory.lessons.settle(today, fadeDays());
        for (DefenceKind kind : rose) {
            int lvl = n.memory.lessons.rawLevel(kind);
            Chronicle.note(level, n, "lesson", kind.id, lvl, "");
            ZenroVel.LOGGER.info("Nest {} learned the {} (level {})", n.id, kind.key(), lvl);
        }
        testRose += rose.size();
        String prefix = "n" + n.id + "r";
        // Removes only this nest's raid counters; the trailing "r" stops "n1r" from also matching
        // nest 12's "n12r" keys.
        ORDER.keySet().removeIf(k -> k.startsWith(prefix));
        NestManager.data(level).m_77762_();
    }

    /** The Blood Moon ended: its lessons settle and the moon's role counters are cleared. */
    public static void moonEnded(ServerLevel level, BloodMoonData data) {
        long today = ModDays.day(level);
        List<DefenceKind> rose = data.lessons.settle(today, fadeDays());
        for (DefenceKind kind : rose)
            ZenroVel.LOGGER.info("The Blood Moon learned the {} (level {})", kind.key(),
                    data.lessons.rawLevel(kind));
        testRose += rose.size();
        // Every moon key starts with "m" and no nest key does, so this clears all moon counters
        // and nothing else.
        ORDER.keySet().removeIf(k -> k.startsWith("m"));
        data.m_77762_();
    }

    /** A mob's lesson level against one kind of defence — 0 when off, unknown, or unlearned. */
    public static int level(@Nullable Entity e, DefenceKind kind) {
        return e == null || !on() ? 0 : LessonBook.level(bits(e), kind);
    }

    /** The mob's packed lesson levels. A fixed stamp is returned as is; otherwise the book is re-read
     *  only when the mob's fight key differs from the stamped one, and a mob no longer in a fight is
     *  unstamped. */
    public static int bits(Entity e) {
        if (!(e instanceof Mob m) || !on()) return 0;
        var data = e.getPersistentData();
        String of = data.m_128461_(OF);
        // A fixed stamp is returned before the client check and fight lookup, so it holds on both
        // sides and through any change of fight.
        if (of.startsWith(FIXED)) return data.m_128451_(BITS);
        if (e.m_9236_().f_46443_) return 0; // the books live on the server only
        String key = key(e);
        if (key == null) {
            // A mob that left its fight loses its bits and roles, lane slowdown included; an
            // unstamped one is not touched.
            if (!of.isEmpty()) unstamp(m);
            return 0;
        }
        // Re-reads the book only when the fight changes, so a mob keeps the levels it was stamped
        // with for the rest of that fight.
        if (!key.equals(of)) {
            Learner l = learner(e);
            if (l == null) return 0;
            stamp(m, l.key(), l.book().bits(ModDays.day(e.m_9236_()), fadeDays()));
        }
        return data.m_128451_(BITS);
    }

    /** The fight a mob is in — a nest-raider's raid or a moon mob's day — or null when it isn't in
     *  one. The cheap twin of {@link #learner}: tag reads, no book. */
    @Nullable
    private static String key(Entity e) {
        CompoundTag link = NestLink.tag(e);
        if (link != null && link.m_128451_("Raid") != 0)
            return "n" + link.m_128451_("Nest") + "r" + link.m_128451_("Raid");
        var data = e.getPersistentData();
        if (data.m_128471_("zenrovel_bloodmoon") && e.m_9236_() instanceof ServerLevel level) {
            BloodMoonData moon = BloodMoonData.get(level.m_7654_().m_129783_());
            if (moon.active && data.m_128454_("zenrovel_bloodmoon_day") == moon.moonDay) return "m" + moon.moonDay;
        }
        return null;
    }

    /** Whether the mob has learned anything at all. */
    public static boolean knows(Entity e) {
        return bits(e) != 0;
    }

    /** Stamp a book's current code as a fixed learning that survives any fight. */
    public static void stampFixed(Mob mob, LessonBook book) {
        stamp(mob, FIXED, book.bits(ModDays.day(mob.m_9236_()), fadeDays()));
    }

    /** Stamp a code on the mob and, when the fight key is new to it, roll its roles: lane, flank and
     *  keg shot, each rationed by the fight's order counters and the lesson level. */
    static void stamp(Mob mob, String key, int bits) {
        var data = mob.getPersistentData();
        // Also true when moving from a fixed stamp to a fight, or back, because the key differs.
        boolean fresh = !key.equals(data.m_128461_(OF));
        data.m_128405_(BITS, bits);
        data.m_128359_(OF, key);
        if (!fresh) return; // roles are rolled only when the fight key changes
        // Slot layout: [0] stamped, [1] lane-fit, [2] lane side, [3] archers, [4] ranged. A new
        // key starts at zero.
        int[] order = ORDER.computeIfAbsent(key, k -> new int[5]);
        order[0]++;
        // Old roles are dropped and the slowdown removed first, so a restamped mob never keeps
        // roles from its last fight.
        data.m_128473_(LANE);
        data.m_128473_(FLANK);
        data.m_128473_(KEG_SHOT);
        setLaneSpeed(mob, false);
        int lanes = Math.max(LessonBook.level(bits, DefenceKind.MOWER),
                LessonBook.level(bits, DefenceKind.MORTAR));
        if (lanes > 0 && laneFit(mob)) {
            int laneCount = order[1]++;
            // Picks level/9 of lane-fit mobs in order. With lanes=2 the counters 0..8 give
            // products 0,2,4,..,16; mod 9 this is under 2 for counters 0 and 5, so 2 of every 9.
            if ((laneCount * lanes) % 9 < lanes) {
                // Chosen mobs alternate sides, +1 then -1, by their own counter so the sides stay
                // even.
                data.m_128344_(LANE, (byte) (order[2]++ % 2 == 0 ? 1 : -1));
                setLaneSpeed(mob, true); // every diverged mob is slowed (-20%)
            }
        }
        // Wall shields: a learned archer comes in from the flank. The first learned archer in the
        // order is always tagged; after that, level/9 of them.
        int shield = LessonBook.level(bits, DefenceKind.WALL_SHIELD);
        if (shield > 0 && mob instanceof ArcherZombie) {
            int n = order[3]++;
            if (n == 0 || (n * shield) % 9 < shield) data.m_128379_(FLANK, true);
        }
        // Blast kegs: level/3 of the learned ranged mobs become keg shooters.
        int keg = LessonBook.level(bits, DefenceKind.KEG);
        if (keg > 0 && ranged(mob)) {
            int n = order[4]++;
            // Same rationing on a base of 3: keg=1 picks counters 0,3,6..; keg=3 picks every
            // ranged mob.
            if ((n * keg) % 3 < keg) data.m_128379_(KEG_SHOT, true);
        }
        testStamped++;
    }

    /**
     * Strips every lesson tag and the lane slowdown, leaving the mob as if it had never been
     * stamped.
     */
    static void unstamp(Mob mob) {
        var data = mob.getPersistentData();
        data.m_128473_(BITS);
        data.m_128473_(OF);
        data.m_128473_(LANE);
        data.m_128473_(FLANK);
        data.m_128473_(KEG_SHOT);
        setLaneSpeed(mob, false);
    }

    /**
     * Lanes go only to plain zombies, never to special zombies or captains.
     */
    public static boolean laneFit(Mob mob) {
        return mob instanceof Zombie && !(mob instanceof SpecialZombie)
                && WarriorKind.of(mob) != WarriorKind.CAPTAIN;
    }

    public static boolean ranged(Mob mob) {
        return mob instanceof ArcherZombie || mob instanceof SpitterZombie
                || mob instanceof CowboyZombie;
    }

    private static void setLaneSpeed(Mob mob, boolean on) {
        AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        // Removed first so a modifier is never added twice under the same id.
        speed.m_22120_(LANE_SPEED);
        if (on) speed.m_22125_(new AttributeModifier(LANE_SPEED,
                "zenrovel lane", LANE_SLOW, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    public static boolean laneSlowed(Mob mob) {
        AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
        return speed != null && speed.m_22111_(LANE_SPEED) != null;
    }

    /** The mob's lane: -1, 0 (centre, and the default for every mob without the tag), or 1. */
    public static int lane(Mob mob) {
        // A mob with no bits has no lane even if an old LANE tag is left; bits() may also unstamp
        // it here.
        if (bits(mob) == 0) return 0;
        var data = mob.getPersistentData();
        // signum folds any stored byte to -1, 0 or 1.
        return data.m_128425_(LANE, 1) ? Integer.signum(data.m_128445_(LANE)) : 0; // 1 = byte tag
    }

    /** A learned archer who comes in from the flank. */
    public static boolean flanker(Mob mob) {
        return LessonBook.level(bits(mob), DefenceKind.WALL_SHIELD) > 0
                && mob.getPersistentData().m_128471_(FLANK);
    }

    /** A learned ranged mob picked as a keg shooter. */
    public static boolean kegShooter(Mob mob) {
        return on() && LessonBook.level(bits(mob), DefenceKind.KEG) > 0
                && mob.getPersistentData().m_128471_(KEG_SHOT);
    }

    /** A defence's learned factor by explicit level, clamped to 0..3. */
    public static double factor(DefenceKind kind, int level) {
        // Out-of-range levels are clamped, so a bad packed value cannot index past
        // RESONATOR_SHARE.
        int l = Math.max(0, Math.min(3, level));
        return switch (kind) {
            case RESONATOR -> RESONATOR_SHARE[l];
            case DOOR_BAR -> l >= 2 ? BAR_SHARE : 1.0;
            case KEG -> 1.0;
            // Each level takes off a ninth: level 3 keeps 1 - 3/9, about 0.667.
            default -> 1.0 - l / 9.0;
        };
    }

    /** As {@link #factor(DefenceKind, int)}, read off the mob's own memory. */
    public static double factor(DefenceKind kind, @javax.annotation.Nullable Entity e) {
        return factor(kind, level(e, kind));
    }

    /** A tick count a learned mob keeps of its own, at least 1. */
    public static int ticks(int base, DefenceKind kind, @javax.annotation.Nullable Entity e) {
        return keep(base, factor(kind, e));
    }

    /** A count kept after a share, at least 1; the epsilon keeps exact products from rounding up. */
    public static int keep(double base, double share) {
        // Without the epsilon, 10 * 0.9 can come out as 9.000000001 and ceil to 10. The floor of 1
        // keeps a count from falling to 0.
        return Math.max(1, (int) Math.ceil(base * share - 1e-9));
    }

    /** How many blows one barred slot needs at a lesson level, at least 1. */
    public static int barBlows(int base, int level) {
        // Example: 5 blows at level 2 gives ceil(5 * 0.8) = 4; at level 1 the factor is 1.0, so it
        // stays 5.
        return Math.max(1, (int) Math.ceil(base * factor(DefenceKind.DOOR_BAR, level) - 1e-9));
    }
}
