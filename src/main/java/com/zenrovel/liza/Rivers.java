package com.zenrovel.liza;

import com.zenrovel.nest.NestAccess;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.FluidState;

/**
 * Finds a river crossing from one water column: a straight run of water between two solid banks,
 * neither too narrow nor too wide, not a pond and not the ocean, with the same water in the lanes
 * on either side. When no crossing is found, the reason is kept in {@link #lastReason}.
 */
public final class Rivers {
    private Rivers() {}

    /** The narrowest run accepted. */
    public static final int MIN_SPAN = 3;
    /** The widest run accepted. */
    public static final int MAX_SPAN = 16;
    /** How far each way the walk looks for a bank before calling the water wide. */
    public static final int WALK = 17;

    /** The fewest water columns across the run's middle for a river rather than a pond. */
    public static final int POND_MIN = 8;

    /** How far each way the pond test reads across the run. */
    public static final int POND_READ = 24;

    /** What a single column reads as. */
    public enum Kind {
        WATER,      // a water block with air above it
        WET,        // water held in some other block
        LAVA,       // lava at the top: never crossed
        SOLID,      // a block with a sturdy top face: a bank
        OTHER,      // anything else
        UNLOADED    // the chunk is not loaded: refuse, do not guess
    }

    /** A column's top block: its kind and Y. */
    public record Column(Kind kind, int y) {
        public static final Column UNLOADED = new Column(Kind.UNLOADED, 0);
        /** Water of either kind at level {@code w}. */
        public boolean river(int w) { return (kind == Kind.WATER || kind == Kind.WET) && y == w; }
    }

    /** The columns a crossing is read from. */
    public interface Surface {
        Column at(int x, int z);
        /** Whether this column lies in an ocean. */
        boolean ocean(int x, int z);
    }

    /**
     * A crossing: water from {@code a} to {@code b} along {@code axis}, at {@code lane} on the other
     * axis, with water level {@code w}. {@code topA} and {@code topB} are the bank tops just past
     * each end.
     */
    public record Crossing(Direction.Axis axis, int a, int b, int lane, int w, int topA, int topB) {
        public int length() { return b - a + 1; }
        public int mid() { return a + length() / 2; }
        /** The block at {@code u} along the axis and {@code v} on the other axis. */
        public BlockPos pos(int u, int y, int v) {
            return axis == Direction.Axis.X ? new BlockPos(u, y, v) : new BlockPos(v, y, u);
        }

        /** Whether this column lies on the run. */
        public boolean holds(int x, int z) {
            int u = axis == Direction.Axis.X ? x : z;
            int v = axis == Direction.Axis.X ? z : x;
            return v == lane && u >= a && u <= b;
        }
    }

    /** One run along an axis: its ends and the bank tops past them, or why it fails. */
    private record Span(int lo, int hi, int topLo, int topHi, @Nullable String reason) {
        int length() { return hi - lo + 1; }
    }

    /** Why the last {@link #cross} call refused, or null. */
    @Nullable public static String lastReason;

    private static int rank(@Nullable String reason) {
        return switch (reason == null ? "" : reason) {
            // A higher rank is the more telling refusal; when both axes fail, the higher-ranked
            // reason is reported.
            case "unloaded" -> 5; case "blocked" -> 4; case "banks" -> 3; case "narrow" -> 2; case "wide" -> 1; default -> 0;
        };
    }

    private static Crossing refuse(String reason) { lastReason = reason; return null; }

    /** Read a crossing through the seed column, or null with {@link #lastReason} set. */
    @Nullable
    public static Crossing cross(Surface s, int seedX, int seedZ) {
        lastReason = null;
        Column seed = s.at(seedX, seedZ);
        if (seed.kind() == Kind.LAVA) return refuse("lava");
        if (seed.kind() == Kind.UNLOADED) return refuse("unloaded");
        // WET and every other kind fall here, reported as "narrow".
        if (seed.kind() != Kind.WATER) return refuse("narrow"); // no open water to start from
        int w = seed.y();
        // Measure the run along both axes; the shorter one that works is taken.
        Span sx = span(s, Direction.Axis.X, seedX, seedZ, w);
        Span sz = span(s, Direction.Axis.Z, seedZ, seedX, w);
        // Lava or an unloaded column on either axis refuses outright.
        for (String hard : new String[] {"lava", "unloaded"}) {
            if (hard.equals(sx.reason()) || hard.equals(sz.reason())) {
                return refuse(hard);
            }
        }
        Direction.Axis axis;
        Span span;
        // X wins when it works and Z fails, or when both work and X is no longer than Z; Z takes
        // the rest.
        if (sx.reason() == null && (sz.reason() != null || sx.length() <= sz.length())) {
            axis = Direction.Axis.X; span = sx;
        } else if (sz.reason() == null) {
            axis = Direction.Axis.Z; span = sz;
        } else {
            return refuse(rank(sx.reason()) >= rank(sz.reason()) ? sx.reason() : sz.reason());
        }
        int lane = axis == Direction.Axis.X ? seedZ : seedX;
        Crossing c = new Crossing(axis, span.lo(), span.hi(), lane, w, span.topLo(), span.topHi());
        String pond = pond(s, c);
        if (pond != null) return refuse(pond);
        // Water in an ocean biome is not a river.
        BlockPos mid = c.pos(c.mid(), w, lane);
        if (s.ocean(mid.m_123341_(), mid.m_123343_())) return refuse("ocean");
        String lanes = lanes(s, c);
        if (lanes != null) return refuse(lanes);
        return c;
    }

    private static Column at(Surface s, Direction.Axis axis, int u, int v) {
        return axis == Direction.Axis.X ? s.at(u, v) : s.at(v, u);
    }

    /**
     * Walk both ways along {@code axis} from the seed until the water ends. Each end must be a
     * bank, and the run must lie between {@link #MIN_SPAN} and {@link #MAX_SPAN}.
     */
    private static Span span(Surface s, Direction.Axis axis, int u0, int v, int w) {
        int[] ends = new int[2];
        int[] tops = new int[2];
        for (int side = 0; side < 2; side++) {
            int sign = side == 0 ? -1 : 1;
            int k = 1;
            while (true) {
                if (k > WALK) {
                    // Water still found WALK steps out marks the run wide before any length check;
                    // at most 17 columns each way are read.
                    return new Span(0, 0, 0, 0, "wide"); // still water past the walk
                }
                Column c = at(s, axis, u0 + sign * k, v);
                if (!c.river(w)) {
                    String end = bankOrWhy(c, w);
                    if (end != null) return new Span(0, 0, 0, 0, end);
                    // The end is the last water column, k - 1 steps out, so the bank itself is not
                    // part of the run.
                    ends[side] = u0 + sign * (k - 1); // the last water block before this end
                    tops[side] = c.y();
                    break;
                }
                k++;
            }
        }
        int lo = ends[0], hi = ends[1];
        // The seed is counted once; e.g. ends at -2 and 3 give 6 columns.
        int n = hi - lo + 1;
        if (n > MAX_SPAN) return new Span(0, 0, 0, 0, "wide");
        if (n < MIN_SPAN) return new Span(0, 0, 0, 0, "narrow");
        return new Span(lo, hi, tops[0], tops[1], null);
    }

    /** Null if the column ending a run is a bank at the water level or one above; else why not. */
    @Nullable
    private static String bankOrWhy(Column c, int w) {
        return switch (c.kind()) {
            case LAVA -> "lava";
            case UNLOADED -> "unloaded";
            // A solid bank must top out at the water level or one above it.
            case SOLID -> c.y() != w && c.y() != w + 1 ? "banks" : null;
            // Something non-solid at bank height blocks the run, while anything at another height
            // is a bad bank.
            case OTHER -> c.y() != w && c.y() != w + 1 ? "banks" : "blocked";
            default -> "banks";
        };
    }

    /**
     * A river runs on past the crossing: the water counted through the run's middle, across it,
     * must reach twice the run's length and at least {@link #POND_MIN}, or it is a pond.
     */
    @Nullable
    private static String pond(Surface s, Crossing c) {
        Direction.Axis along = c.axis() == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
        int u = c.lane();
        int v = c.mid();
        // The count starts at 1 for the run's middle column itself.
        int n = 1;
        for (int sign = -1; sign <= 1; sign += 2) {
            for (int k = 1; k <= POND_READ; k++) {
                Column col = at(s, along, u + sign * k, v);
                if (col.kind() == Kind.LAVA) {
                    return "lava";
                }
                if (!col.river(c.w())) {
                    break;
                }
                n++;
            }
        }
        // For a run of length 6, at least 12 water columns must line up across the middle.
        return n < Math.max(2 * c.length(), POND_MIN) ? "pond" : null;
    }

    /**
     * The lanes on either side of the run must be the same water over its whole length, ending in
     * solid banks at the same tops as the run's own.
     */
    @Nullable
    private static String lanes(Surface s, Crossing c) {
        for (int off = -1; off <= 1; off += 2) {
            int v = c.lane() + off;
            for (int u = c.a(); u <= c.b(); u++) {
                Column col = at(s, c.axis(), u, v);
                if (!col.river(c.w())) {
                    return switch (col.kind()) {
                        case UNLOADED -> "unloaded";
                        case LAVA -> "lava";
                        case OTHER -> col.y() == c.w() + 1 || col.y() == c.w()
                                ? "blocked"
                                : "lanes";
                        default -> "lanes";
                    };
                }
            }
            Column lo = at(s, c.axis(), c.a() - 1, v);
            Column hi = at(s, c.axis(), c.b() + 1, v);
            if (lo.kind() == Kind.UNLOADED || hi.kind() == Kind.UNLOADED) {
                return "unloaded";
            }
            // The side lanes must end in solid banks at exactly the run's own bank tops.
            if (lo.kind() != Kind.SOLID || lo.y() != c.topA() || hi.kind() != Kind.SOLID || hi.y() != c.topB()) {
                return "lanes";
            }
        }
        return null;
    }

    /** The surface of the live world. */
    public static Surface world(ServerLevel level) {
        return new Surface() {
            @Override
            public Column at(int x, int z) {
                return Rivers.column(level, x, z);
            }

            @Override
            public boolean ocean(int x, int z) {
                if (LizaBridges.testOcean != null) {
                    return LizaBridges.testOcean;
                }
                LevelChunk chunk = NestAccess.chunk(level, new BlockPos(x, 0, z));
                if (chunk == null) {
                    return false;
                }
                Holder<Biome> biome = chunk.m_203495_(QuartPos.m_175400_(x),
                        QuartPos.m_175400_(LizaMeet.top(chunk, x, z)), QuartPos.m_175400_(z));
                return biome.m_203656_(BiomeTags.f_207603_) || biome.m_203656_(BiomeTags.f_207602_);
            }
        };
    }

    /** Reads one column of the world at its top block. */
    public static Column column(ServerLevel level, int x, int z) {
        BoundingBox box = Liza.testRiver;
        if (box != null && (x < box.m_162395_() || x > box.m_162399_() || z < box.m_162398_() || z > box.m_162401_())) {
            // Outside a test river: never water, at a height nothing matches.
            return new Column(Kind.OTHER, -1073741824);
        }
        LevelChunk chunk = NestAccess.chunk(level, new BlockPos(x, 0, z));
        if (chunk == null) {
            return Column.UNLOADED;
        }
        int top = LizaMeet.top(chunk, x, z);
        BlockPos at = new BlockPos(x, top, z);
        BlockState s = chunk.m_8055_(at);
        FluidState fluid = s.m_60819_();
        // Lava is checked first, so a lava column never reads as water or solid.
        if (fluid.m_205070_(FluidTags.f_13132_)) {
            return new Column(Kind.LAVA, top);
        }
        if (s.m_60713_(Blocks.f_49990_)) {
            // Water covered by anything other than air reads as OTHER rather than WATER.
            return new Column(chunk.m_8055_(at.m_7494_()).m_60795_() ? Kind.WATER : Kind.OTHER, top);
        }
        if (fluid.m_205070_(FluidTags.f_13131_)) {
            return new Column(Kind.WET, top);
        }
        // A sturdy top counts as a bank unless the block carries that block tag.
        if (!s.m_204336_(BlockTags.f_13047_) && s.m_60783_(chunk, at, Direction.UP)) {
            return new Column(Kind.SOLID, top);
        }
        return new Column(Kind.OTHER, top);
    }
}
