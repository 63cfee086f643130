package com.zenrovel.nest.raid;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Picks where raiders stand:
 * <li>{@link #camp} - a hidden camp spot near the target, within the raiders' sight
 *     range and out of every player's view;
 * <li>{@link #around} - a free standing spot in rings around the camp;
 * <li>{@link #trainAt} - a place for the cart horse with room for the cart behind it.
 */
public final class RaidSpots {
    private RaidSpots() {}

    /** The reference height a raid searches at, and whether that height is underground. */
    public record Ref(int y, boolean underground, @Nullable ServerPlayer owner) {}

    /** A candidate spot and the reason it is rejected, or a null reason when usable. */
    public record Check(@Nullable BlockPos spot, @Nullable String why) {
        public boolean ok() {
            return spot != null && why == null;
        }
    }

    public static final int PER_SEARCH = 30;
    public static final double AROUND_K = 8;
    public static final double WIDEN = 16;
    /** Owner-side ring radii used when the camp distance is not fixed. */
    public static final int OWNER_RING_MIN = 32;
    public static final int OWNER_RING_MAX = 44;
    public static final int SIGHT_CELLS = 128;
    public static final int RINGS = 6;
    public static final int PER_CELL = 2;

    /**
     * A hidden camp spot, checking up to {@link #PER_SEARCH} candidates per attempt,
     * starting further along the candidate list with each attempt. Null when none
     * of the checked candidates is usable.
     */
    @Nullable
    public static BlockPos camp(ServerLevel level, Raid r, int attempt) {
        RaidSettings s = RaidSettings.current();
        Ref ref = ref(level, r);
        List<BlockPos> list = candidates(r, attempt, s,
                ref.owner() != null ? ref.owner().m_20183_() : null);
        // The start index wraps by the list size, so attempt 2 with 30 per search over a 40-entry
        // list starts at 60 % 40 = 20 and the read wraps back to index 9.
        int from = (int) ((long) attempt * PER_SEARCH % list.size());
        Vec3 facing = r.cart.state == Raid.CartState.PAPER ? facing(r.from, r.target) : null;
        BlockPos first = null;
        // At most PER_SEARCH candidates are checked per call; a shorter list is read once, with no
        // repeats.
        for (int i = 0; i < Math.min(PER_SEARCH, list.size()); i++) {
            Check c = check(level, list.get((from + i) % list.size()), ref, true, true);
            if (!c.ok()) continue;
            // While the cart is still on paper, prefer a spot with room for the cart
            // behind the horse; otherwise fall back to the first usable spot.
            Vec3 spot = facing != null ? NestPopulation.standSpot(level, c.spot()) : null;
            // Without a paper cart any usable spot wins at once; with one, a spot without cart
            // room is only kept as the fallback.
            if (facing == null || spot != null && behind(level, spot, facing) != null)
                return c.spot();
            first = first == null ? c.spot() : first;
        }
        return first;
    }

    public static Ref ref(ServerLevel level, Raid r) {
        ServerPlayer ref = null;
        // Only owners within 96 blocks of the target can become the reference; the limit is kept
        // squared to match the squared distance.
        double best = 96 * 96.0;
        for (UUID id : r.owners) {
            // Owners who are offline, not real players or in creative mode are skipped.
            if (!(level.m_7654_().m_129783_().m_46003_(id) instanceof ServerPlayer p)
                    || !NestManager.isRealPlayer(p) || p.m_7500_()) continue;
            double d = p.m_20238_(Vec3.m_82539_(r.target));
            if (d < best) {
                ref = p;
                best = d;
            }
        }
        // With no eligible owner the search height and underground flag come from the target
        // itself.
        return ref != null ? new Ref(ref.m_146904_(), underground(level, ref.m_20183_()), ref)
                : new Ref(r.target.m_123342_(), underground(level, r.target), null);
    }

    /** The feet column plus four columns 12 blocks away, the probes {@link #underground} reads. */
    private static final int[][] PROBES = {{0, 0}, {12, 0}, {-12, 0}, {0, 12}, {0, -12}};

    /** True when the position is well below ground; false when unloaded or under open sky. */
    public static boolean underground(ServerLevel level, BlockPos feet) {
        LevelChunk own = NestAccess.chunk(level, feet);
        // Unloaded or sky-exposed positions count as not underground, so later height checks use
        // the surface.
        if (own == null || level.m_45527_(feet.m_7494_())) return false;
        List<Integer> grounds = new ArrayList<>(PROBES.length);
        for (int[] d : PROBES) {
            BlockPos at = feet.m_7918_(d[0], 0, d[1]);
            // The feet column reuses the chunk already fetched; neighbour columns in unloaded
            // chunks are left out instead of failing.
            LevelChunk c = d[0] == 0 && d[1] == 0 ? own : NestAccess.chunk(level, at);
            if (c != null)
                grounds.add(c.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        at.m_123341_(), at.m_123343_()) + 1);
        }
        return underground(false, feet.m_123342_(), grounds);
    }

    /**
     * Underground only when every known ground height is more than 8 blocks above the stand
     * height; a ground 8 above, or an empty list, gives false.
     */
    public static boolean underground(boolean sky, int stand, List<Integer> grounds) {
        if (sky || grounds.isEmpty()) return false;
        for (int ground : grounds) if (ground - stand <= 8) return false;
        return true;
    }

    /** The surface height, or null when underground and the surface is more than 8 blocks off. */
    @Nullable
    public static Integer groundY(boolean cave, int headY, int ground) {
        // Only cave searches reject a far surface; above ground the surface is always used,
        // however far it is from the head height.
        return cave && Math.abs(ground - headY) > 8 ? null : ground;
    }

    /** Candidates around the camp, the target and the owner, widening with later attempts. */
    static List<BlockPos> candidates(Raid r, int attempt, RaidSettings s, @Nullable BlockPos owner) {
        List<BlockPos> out = new ArrayList<>();
        int min = RaidPlanner.campMin(r.extent, r.lessons, s);
        int max = RaidPlanner.campMax(r.extent, r.lessons, s);
        // With a fixed camp distance the local probes span the camp band; otherwise
        // a fixed local radius is used.
        double around = s.campFixed() ? Math.max(1, max - min) : AROUND_K;
        // The camp itself is the first candidate, so attempt 0 checks it before any probe.
        out.add(r.camp);
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            out.add(BlockPos.m_274561_(r.camp.m_123341_() + 0.5 + Math.cos(a) * around,
                    r.camp.m_123342_(), r.camp.m_123343_() + 0.5 + Math.sin(a) * around));
        }
        // Rings around the target in a sector facing where the raid came from; the
        // sector grows with the attempt count.
        double bearing = Math.atan2(r.from.m_123343_() - r.target.m_123343_(),
                r.from.m_123341_() - r.target.m_123341_());
        // Half-width of the sector in degrees: 60 for attempts 0 and 1, 120 for 2 and 3, 180 from
        // attempt 4 on.
        int sector = attempt >= 4 ? 180 : attempt >= 2 ? 120 : 60;
        // The outer radius widens after repeated failures unless the camp distance is fixed.
        int outer = max + ((attempt >= 4 && !s.campFixed()) ? (int) WIDEN : 0);
        ring(out, r.target, bearing, sector, min, outer);
        if (owner != null)
            ring(out, owner, bearing, sector, s.campFixed() ? min : OWNER_RING_MIN,
                    s.campFixed() ? max : OWNER_RING_MAX);
        return out;
    }

    private static void ring(List<BlockPos> out, BlockPos centre, double bearing, int sector,
            int inner, int outer) {
        // Steps of 15 degrees to each side of the bearing; a 60-degree half-width gives steps 0 to
        // 4, each at the inner and outer radius.
        for (int step = 0; step * 15 <= sector; step++)
            for (int side = step == 0 ? 1 : -1; side <= 1; side += 2) {
                // At 180 degrees both sides meet behind the centre, so only one side is added to
                // avoid a duplicate pair.
                if (step * 15 == 180 && side < 0) continue;
                double a = bearing + Math.toRadians(side * step * 15.0);
                for (int rr : new int[]{inner, outer})
                    out.add(BlockPos.m_274561_(centre.m_123341_() + 0.5 + Math.cos(a) * rr,
                            centre.m_123342_(), centre.m_123343_() + 0.5 + Math.sin(a) * rr));
            }
    }

    /**
     * Whether this column holds a usable spot, on the ground or in a cave, and if
     * not, why. Only loaded, entity-ticking chunks are read.
     *
     * @param sight true for camp searches, which must also be in the raiders' sight
     *     range and hidden from players.
     */
    public static Check check(ServerLevel level, BlockPos column, Ref ref, boolean sight,
            boolean stealth) {
        // A loaded chunk that is not entity-ticking is treated like a missing one.
        LevelChunk chunk = NestAccess.entityTicking(level, column)
                ? NestAccess.chunk(level, column) : null;
        if (chunk == null) return new Check(null, "not ticking");
        int surface = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                column.m_123341_(), column.m_123343_()) + 1;
        // Non-camp searches never use the surface from an underground reference; they always look
        // for a cave pocket.
        Integer ground = sight ? groundY(ref.underground(), ref.y(), surface)
                : ref.underground() ? null : surface;
        BlockPos spot = ground != null
                ? new BlockPos(column.m_123341_(), ground, column.m_123343_())
                : caveSpot(level, column.m_123341_(), ref.y(), column.m_123343_());
        if (spot == null) return new Check(null, "no room");
        String why = rules(level, spot, stealth);
        // The checks run cheapest first and stop at the first failure, so the line-of-sight walks
        // only run for spots passing every other rule.
        if (why == null && NestManager.playerWithin(level, Vec3.m_82539_(spot),
                NestManager.watchRadius(), true)) why = "player";
        if (why == null && NestManager.nestAt(level, spot) != null) why = "nest";
        if (why == null && sight && !RaidBodies.visible(level, spot, null)) why = "far";
        if (why == null && sight && seen(level, spot)) why = "seen";
        return new Check(spot, why);
    }

    /** Standing rules for a spot, or the reason it is not usable. */
    @Nullable
    private static String rules(ServerLevel level, BlockPos spot, boolean stealth) {
        BlockState at = NestAccess.state(level, spot);
        BlockState below = NestAccess.state(level, spot.m_7495_());
        if (at == null || below == null) return "not loaded";
        // Only block light is tested, so a daylit spot still passes with stealth on.
        if (stealth && level.m_45517_(LightLayer.BLOCK, spot) > 7) return "light";
        if (!at.m_60819_().m_76178_()) return "fluid";
        if (!below.m_60819_().m_76178_()) return "fluid below";
        if (!below.m_60783_(level, spot.m_7495_(), Direction.UP)) return "not sturdy";
        // The final room test is the same standSpot call callers use afterwards, so an ok spot
        // always has a stand position.
        return NestPopulation.standSpot(level, spot) == null ? "no room" : null;
    }

    /**
     * Searches the column up and down from {@code y}, alternating, for a two-tall
     * air pocket over a sturdy floor.
     */
    @Nullable
    static BlockPos caveSpot(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i <= 16; i++) {
            // Offsets run 0, +1, -1, +2, -2 ... up to ±8, checking nearer heights first.
            int dy = (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2);
            pos.m_122178_(x, y + dy, z);
            BlockState at = NestAccess.state(level, pos);
            BlockState head = NestAccess.state(level, pos.m_7494_());
            BlockState below = NestAccess.state(level, pos.m_7495_());
            if (at != null && head != null && below != null && at.m_60795_() && head.m_60795_()
                    && below.m_60783_(level, pos.m_7495_(), Direction.UP))
                return pos.m_7949_();
        }
        return null;
    }

    // ---------------------------------------------------------------- SIGHT

    /** Could any player within the out-of-sight range see this spot at head height? */
    public static boolean seen(ServerLevel level, BlockPos spot) {
        Vec3 eye = new Vec3(spot.m_123341_() + 0.5, spot.m_123342_() + 1.6,
                spot.m_123343_() + 0.5);
        double r = SZConfig.nestOutOfSight();
        for (ServerPlayer p : level.m_6907_())
            if (NestManager.isRealPlayer(p) && horizontalSq(p.m_20182_(), eye) <= r * r
                    && sees(level, p.m_146892_(), eye)) return true;
        return false;
    }

    /**
     * Voxel walk from {@code a} to {@code b}; any unloaded or occluding block blocks
     * the line, as does a line longer than {@link #SIGHT_CELLS} cells.
     */
    public static boolean sees(ServerLevel level, Vec3 a, Vec3 b) {
        int x = Mth.m_14107_(a.f_82479_), y = Mth.m_14107_(a.f_82480_), z = Mth.m_14107_(a.f_82481_);
        int ex = Mth.m_14107_(b.f_82479_), ey = Mth.m_14107_(b.f_82480_), ez = Mth.m_14107_(b.f_82481_);
        double dx = b.f_82479_ - a.f_82479_, dy = b.f_82480_ - a.f_82480_, dz = b.f_82481_ - a.f_82481_;
        int sx = dx > 0 ? 1 : -1, sy = dy > 0 ? 1 : -1, sz = dz > 0 ? 1 : -1;
        double adx = Math.abs(dx), ady = Math.abs(dy), adz = Math.abs(dz);
        // Distance along the line to the first cell boundary on each axis; an axis with no
        // movement gets MAX_VALUE so it is never stepped.
        double tx = adx < 1e-9 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - a.f_82479_ : a.f_82479_ - x) / adx;
        double ty = ady < 1e-9 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - a.f_82480_ : a.f_82480_ - y) / ady;
        double tz = adz < 1e-9 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - a.f_82481_ : a.f_82481_ - z) / adz;
        double dtx = adx < 1e-9 ? Double.MAX_VALUE : 1 / adx;
        double dty = ady < 1e-9 ? Double.MAX_VALUE : 1 / ady;
        double dtz = adz < 1e-9 ? Double.MAX_VALUE : 1 / adz;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < SIGHT_CELLS; i++) {
            // Start and end in the same cell means sight with no block tested.
            if (x == ex && y == ey && z == ez) return true;
            if (tx <= ty && tx <= tz) {
                x += sx;
                tx += dtx;
            } else if (ty <= tz) {
                y += sy;
                ty += dty;
            } else {
                z += sz;
                tz += dtz;
            }
            if (x == ex && y == ey && z == ez) return true;
            BlockState s = NestAccess.state(level, pos.m_122178_(x, y, z));
            // Unloaded blocks stop sight as well as solid-render ones, and the end cell itself is
            // never tested.
            if (s == null || s.m_60815_()) return false;
        }
        return false;
    }

    private static double horizontalSq(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dz * dz;
    }

    // --------------------------------------------------------------- AROUND

    /**
     * A free standing spot in rings of radius 1 to {@link #RINGS} around the camp,
     * or null when every candidate is unusable or crowded.
     */
    @Nullable
    public static Vec3 around(ServerLevel level, BlockPos centre, boolean stealth, boolean nearMap) {
        Ref ref = new Ref(centre.m_123342_(), true, null);
        for (int r = 1; r <= RINGS; r++)
            for (int i = 0; i < 8; i++) {
                // Even rings are turned by 22.5 degrees so their probes fall between those of the
                // odd rings.
                double a = i * Math.PI / 4 + (r % 2 == 0 ? Math.PI / 8 : 0);
                BlockPos column = BlockPos.m_274561_(
                        centre.m_123341_() + 0.5 + Math.cos(a) * r, centre.m_123342_(),
                        centre.m_123343_() + 0.5 + Math.sin(a) * r);
                Check c = check(level, column, ref, false, stealth);
                if (!c.ok()) continue;
                BlockPos spot = c.spot();
                // Skip spots already holding PER_CELL or more living mobs.
                if (level.m_6443_(Mob.class, new AABB(spot),
                        LivingEntity::m_6084_).size() >= PER_CELL) continue;
                Vec3 at = NestPopulation.standSpot(level, spot);
                if (at != null) return at;
            }
        return null;
    }

    // ---------------------------------------------------------- CART RIDE TARGETS

    /** Where the cart horse stands, where the cart goes, and the shared yaw. */
    public record TrainSpot(Vec3 horse, Vec3 cart, float yaw) {}

    /** {@link #trainAt} for an underground reference. */
    @Nullable
    public static TrainSpot trainAt(ServerLevel level, BlockPos at, Vec3 facing, boolean stealth) {
        return trainAt(level, at, facing, stealth, false);
    }

    /**
     * A horse spot in rings around {@code at} with room for the cart behind it,
     * facing {@code facing}. Null when no ring spot admits both.
     */
    @Nullable
    public static TrainSpot trainAt(ServerLevel level, BlockPos at, Vec3 facing, boolean stealth, boolean roam) {
        // The underground flag makes check look for cave pockets near the given height unless
        // roaming uses the surface.
        Ref ref = new Ref(at.m_123342_(), !roam, null);
        // Yaw follows the game's convention, where +Z faces 0 degrees and +X faces -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-facing.f_82479_, facing.f_82481_));
        // Ring 0 holds just the centre column; rings 1 to 6 hold eight probes each.
        for (int r = 0; r <= 6; r++)
            for (int i = 0; i < (r == 0 ? 1 : 8); i++) {
                double a = i * Math.PI / 4 + (r % 2 == 0 ? Math.PI / 8 : 0);
                BlockPos column = BlockPos.m_274561_(at.m_123341_() + 0.5 + Math.cos(a) * r,
                        at.m_123342_(), at.m_123343_() + 0.5 + Math.sin(a) * r);
                Check c = check(level, column, ref, false, stealth);
                Vec3 spot = c.ok() ? NestPopulation.standSpot(level, c.spot()) : null;
                Vec3 cart = spot != null ? behind(level, spot, facing) : null;
                if (cart != null)
                    return new TrainSpot(spot, cart, yaw);
            }
        return null;
    }

    /** The unit horizontal direction from {@code from} to {@code to}, defaulting to +Z. */
    public static Vec3 facing(BlockPos from, BlockPos to) {
        double fx = to.m_123341_() - from.m_123341_(), fz = to.m_123343_() - from.m_123343_();
        double len = Math.sqrt(fx * fx + fz * fz);
        return len < 1.0E-6 ? new Vec3(0, 0, 1) : new Vec3(fx / len, 0, fz / len);
    }

    /**
     * The point behind {@code horse} (opposite {@code facing}) where the raid cart
     * fits, trying the horse's level, one up and one down. Null when the horse
     * does not fit or no cart spot with a floor is free.
     */
    @Nullable
    public static Vec3 behind(ServerLevel level, Vec3 horse, Vec3 facing) {
        AABB h = ModEntities.CART_HORSE.get()
                .m_20585_(horse.f_82479_, horse.f_82480_, horse.f_82481_);
        if (!ticking(level, h)) return null;
        // The horse's own box must be free first; otherwise no cart position is tried.
        if (!level.m_45772_(h)) return null;
        double back = 3.1500000000000004;
        double x = horse.f_82479_ - facing.f_82479_ * back;
        double z = horse.f_82481_ - facing.f_82481_ * back;
        for (int dy : new int[]{0, 1, -1}) {
            double y = Math.floor(horse.f_82480_) + dy;
            AABB c = ModEntities.RAID_CART.get().m_20585_(x, y, z);
            AABB floor = new AABB(x - 0.3, y - 0.5, z - 0.3, x + 0.3, y, z + 0.3);
            // The floor box is a thin slab just below the cart; it must be blocked, so the cart
            // never hangs in the air.
            if (ticking(level, c) && level.m_45772_(c) && !level.m_45772_(floor))
                return new Vec3(x, y, z);
        }
        return null;
    }

    /** True when all four bottom corners of the box are in entity-ticking chunks. */
    private static boolean ticking(ServerLevel level, AABB box) {
        // Only the bottom corners are tested, at the box's lowest block row.
        int y = Mth.m_14107_(box.f_82289_);
        return NestAccess.entityTicking(level, BlockPos.m_274561_(box.f_82288_, y, box.f_82290_))
                && NestAccess.entityTicking(level, BlockPos.m_274561_(box.f_82291_, y, box.f_82290_))
                && NestAccess.entityTicking(level, BlockPos.m_274561_(box.f_82288_, y, box.f_82293_))
                && NestAccess.entityTicking(level, BlockPos.m_274561_(box.f_82291_, y, box.f_82293_));
    }
}
