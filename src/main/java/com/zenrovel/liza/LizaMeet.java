package com.zenrovel.liza;

import com.zenrovel.event.ModDays;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.QuartPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The meeting: now and then at dawn, Liza walks out of a river near a player. This class finds
 * the water and a bank beside it, and spawns her there. At most one meeting decision per day.
 */
public final class LizaMeet {
    private LizaMeet() {}

    /** How often the world asks itself the question, in ticks. */
    public static final int EVERY = 100;
    /** One day in this many is a meeting day; each day is checked once. */
    public static final int MEET_ONE_IN = 40;
    /** How many columns one meeting tries. */
    public static final int MEET_COLUMNS = 96;
    /** How far from the water a bank is looked for, in blocks. */
    public static final int BANK_REACH = 6;
    /** Day three is the earliest she wakes. */
    public static final long FIRST_DAY = 3L;
    /** Dawn, as time of day: the edges of the window she may arrive in. */
    public static final long DAWN_FROM = 23500L;
    public static final long DAWN_TO = 1500L;
    /** The least distance from the player to her water, in blocks. */
    public static final double NEAR = 12.0D;
    /** How far her water may lie from a player, in blocks. */
    public static final double FAR = 32.0D;

    /** Ticks past the end of her wild time before the record of a wild liza is dropped. */
    public static final long WILD_GRACE = 1200L;

    /** Meetings made, counted for tests. */
    public static int met;

    /** Every {@link #EVERY} ticks: drops a stale wild record, then tries a meeting. */
    static void tick(ServerLevel overworld) {
        long now = overworld.m_46467_();
        // The tick runs only on multiples of EVERY, so one game time never gets a second pass
        // here.
        if (now % EVERY != 0) {
            return;
        }
        LizaData data = LizaData.get(overworld);
        // A wild liza past her time and the grace after it: forget her.
        if (data.wild() != null && now > data.wildUntil() + WILD_GRACE) {
            data.clearWild();
        }
        if (Liza.testMeet == Boolean.FALSE) {
            return;
        }
        meet(overworld);
    }

    /** The day number, with each day starting at dawn (time of day 23500). */
    public static long dawnDay(long time) {
        // Adding 500 makes each day start at 23500 rather than 0; e.g. time 23500 gives day 1, and
        // time 23499 still gives day 0.
        return Math.floorDiv(time + 500L, 24000L);
    }

    /**
     * Spawn Liza at dawn if today is her day. Null when she slept through, or no river with a
     * fitting bank was found. Exactly one meet decision per day.
     *
     * <p>{@link Liza#testMeet} true skips the day-three and one-in-forty gates; false keeps her
     * away. {@link Liza#testDawn} lifts the dawn window. The scan, the banks and the footing stay
     * real.</p>
     */
    @Nullable
    public static Liza meet(ServerLevel level) {
        if (Liza.testMeet == Boolean.FALSE || level.m_46472_() != Level.f_46428_) {
            return null;
        }
        LizaData data = LizaData.get(level);
        if (data.wild() != null) {
            return null;
        }
        long time = ModDays.time(level);
        long tod = Math.floorMod(time, 24000L);
        // The window wraps past midnight, so a time is outside it only when it is both below 23500
        // and at or above 1500.
        if (!Liza.testDawn && tod < DAWN_FROM && tod >= DAWN_TO) {
            return null;
        }
        long today = dawnDay(time);
        // The day is recorded before the dice are rolled, so a failed roll or a failed scan still
        // uses up the day's one decision.
        if (data.meetDay() >= today) {
            return null;
        }
        data.setMeetDay(today);
        RandomSource random = level.f_46441_;
        // The roll comes after the day is stored; on days three and later, one in forty days
        // passes this gate.
        if (Liza.testMeet != Boolean.TRUE && (today < FIRST_DAY || random.m_188503_(MEET_ONE_IN) != 0)) {
            return null;
        }
        // Candidates: real players in survival or adventure, not yet in her data, and not standing
        // in a nest. Nobody fitting means she sleeps.
        List<ServerPlayer> who = new ArrayList<>(2);
        // Players already in her data are left out, so she only meets someone new.
        for (ServerPlayer p : level.m_6907_()) {
            GameType mode = p.f_8941_.m_9290_();
            if (NestManager.isRealPlayer(p) && (mode == GameType.SURVIVAL || mode == GameType.ADVENTURE)
                    && data.of(p.m_20148_()) == null && NestManager.nestAt(level, p.m_20183_()) == null) {
                who.add(p);
            }
        }
        if (who.isEmpty()) {
            return null;
        }
        // The choice draws from the level's own random, the same source as the day roll.
        ServerPlayer player = who.get(random.m_188503_(who.size()));
        double near = Liza.testMeetNear >= 0.0D ? Liza.testMeetNear : NEAR;
        double far = Liza.testMeetFar >= 0.0D ? Liza.testMeetFar : FAR;
        for (int i = 0; i < MEET_COLUMNS; i++) {
            double angle = random.m_188500_() * Math.PI * 2.0D;
            // The distance is spread evenly between near and far, e.g. 12 + 0.5 * (32 - 12) = 22
            // blocks out.
            double dist = near + random.m_188500_() * (far - near);
            int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * dist);
            int z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * dist);
            BlockPos water = riverTop(level, x, z);
            if (water != null) {
                BlockPos bank = bank(level, player, water);
                if (bank != null) {
                    // The first column with both water and a bank wins, so later columns are never
                    // tried.
                    return arrive(level, data, bank, water);
                }
            }
        }
        // All MEET_COLUMNS tries failed; the day is spent all the same.
        return null;
    }

    /** Still water with air above at the top of the column, in a river, or null. */
    @Nullable
    static BlockPos riverTop(ServerLevel level, int x, int z) {
        // An unloaded chunk is skipped rather than loaded.
        LevelChunk chunk = NestAccess.chunk(level, new BlockPos(x, 0, z));
        if (chunk == null) {
            return null;
        }
        // With a test river set, only its columns count.
        BoundingBox box = Liza.testRiver;
        if (box != null && !inColumns(box, x, z)) {
            return null;
        }
        int top = top(chunk, x, z);
        BlockPos at = new BlockPos(x, top, z);
        BlockState s = chunk.m_8055_(at);
        // Only a water block that is a source and has air over it counts, so flowing water and
        // covered water are passed by.
        if (!s.m_60713_(Blocks.f_49990_) || !s.m_60819_().m_76170_() || !chunk.m_8055_(at.m_7494_()).m_60795_()) {
            return null;
        }
        // Outside a test river, the biome must be a river.
        return box != null || chunk.m_203495_(QuartPos.m_175400_(x), QuartPos.m_175400_(top), QuartPos.m_175400_(z))
                .m_203656_(BiomeTags.f_207605_) ? at : null;
    }

    /**
     * The top of a column: the motion-blocking height, except inside a test river, where it is the
     * first non-air block from the box's top down.
     */
    static int top(LevelChunk chunk, int x, int z) {
        BoundingBox box = Liza.testRiver;
        if (box == null || !inColumns(box, x, z)) {
            return chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING, x, z);
        }
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The scan stops above the box's bottom, which is returned when every block above it is
        // air.
        for (int y = box.m_162400_(); y > box.m_162396_(); y--) {
            if (!chunk.m_8055_(p.m_122178_(x, y, z)).m_60795_()) {
                return y;
            }
        }
        return box.m_162396_();
    }

    private static boolean inColumns(BoundingBox box, int x, int z) {
        return x >= box.m_162395_() && x <= box.m_162399_() && z >= box.m_162398_() && z <= box.m_162401_();
    }

    /**
     * A footing by the water: the block above the nearest dry bank in the four directions whose
     * top is level-ish with the water, open above, and on no nest or other player's base.
     */
    @Nullable
    static BlockPos bank(ServerLevel level, ServerPlayer player, BlockPos water) {
        // Walk out from the water each way; keep the nearest bank that qualifies.
        BlockPos best = null;
        int bestD = Integer.MAX_VALUE;
        int[][] dirs = { {1, 0}, {-1, 0}, {0, 1}, {0, -1} };
        for (int[] d : dirs) {
            // The limit k < bestD stops a later direction from looking past the distance already
            // found, so only a nearer bank can replace it.
            for (int k = 1; k <= BANK_REACH && k < bestD; k++) {
                int x = water.m_123341_() + d[0] * k;
                int z = water.m_123343_() + d[1] * k;
                LevelChunk chunk = NestAccess.chunk(level, new BlockPos(x, 0, z));
                if (chunk == null) {
                    // An unloaded chunk ends this direction but not the others.
                    break;
                }
                BlockPos top = new BlockPos(x, top(chunk, x, z), z);
                BlockState s = chunk.m_8055_(top);
                if (!s.m_60819_().m_76178_()) {
                    continue; // more water: keep walking
                }
                // First dry column: it either qualifies or ends this direction.
                if (top.m_123342_() >= water.m_123342_() - 1 && top.m_123342_() <= water.m_123342_() + 2
                        && dry(chunk, top, s)
                        && NestManager.nestAt(level, top.m_7494_()) == null
                        && LizaRules.landFree(level, player.m_20148_(), top)) {
                    // The footing is the block above the bank top, where she stands.
                    best = top.m_7494_();
                    bestD = k;
                }
                // Whether or not the first dry column qualifies, nothing past it is considered in
                // this direction.
                break;
            }
        }
        return best;
    }

    /** A sturdy footing of grass, dirt, sand, gravel or stone, with two blocks of open air over it. */
    private static boolean dry(LevelChunk chunk, BlockPos top, BlockState s) {
        boolean ground = s.m_60713_(Blocks.f_50440_) || s.m_204336_(BlockTags.f_144274_) || s.m_204336_(BlockTags.f_13029_)
                || s.m_60713_(Blocks.f_49994_) || s.m_204336_(BlockTags.f_13061_);
        if (!ground || !s.m_60783_(chunk, top, Direction.UP)) {
            return false;
        }
        for (int dy = 1; dy <= 2; dy++) {
            BlockState above = chunk.m_8055_(top.m_6630_(dy));
            // Both blocks over the footing need an empty collision shape and no fluid, so she fits
            // without standing in water.
            if (!above.m_60812_(chunk, top.m_6630_(dy)).m_83281_() || !above.m_60819_().m_76178_()) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private static Liza arrive(ServerLevel level, LizaData data, BlockPos bank, BlockPos water) {
        Liza liza = ModEntities.LIZA.get().m_20615_(level);
        if (liza == null) {
            return null;
        }
        // Face the water: she walks out of it.
        float yaw = (float) (Mth.m_14136_(water.m_123343_() - bank.m_123343_(), water.m_123341_() - bank.m_123341_()) * (180.0D / Math.PI)) - 90.0F;
        liza.m_7678_(bank.m_123341_() + 0.5D, bank.m_123342_(), bank.m_123343_() + 0.5D, yaw, 0.0F);
        // Head and body yaw are set as well, so she faces the water from her first tick.
        liza.m_5616_(yaw);
        liza.m_5618_(yaw);
        // She stays wild for three days.
        long until = level.m_46467_() + 72000L;
        liza.wild(until);
        level.m_7967_(liza);
        // The wild record is set only after the entity is added, and it blocks further meetings
        // until it is dropped.
        data.setWild(liza.m_20148_(), until);
        level.m_8767_(ParticleTypes.f_123748_, liza.m_20185_(), liza.m_20186_() + 0.8, liza.m_20189_(), 8, 0.4, 0.5,
                0.4, 0.0);
        met++;
        return liza;
    }
}
