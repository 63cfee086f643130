package com.zenrovel.liza.goal;

import com.zenrovel.liza.Liza;
import com.zenrovel.liza.LizaMode;
import com.zenrovel.nest.NestAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/**
 * Keeps her close to her owner in FOLLOW mode: walks after the owner and,
 * when more than {@value #TELEPORT} blocks behind, appears next to them.
 */
public class LizaFollowGoal extends Goal {

    /**
     * START and STOP form a gap: she sets off beyond 5 blocks and keeps going until within 2.5,
     * which keeps her from stuttering at one distance.
     */
    public static final double START = 5.0;
    public static final double STOP = 2.5;
    /**
     * Compared squared, so the jump happens beyond 256 squared blocks, that is, 16 blocks.
     */
    public static final double TELEPORT = 16.0;
    public static final double SPEED = 1.1;

    /** Vertical offsets tried at each column, in order. See {@link #teleport}. */
    private static final int[] DYS = {0, -1, 1};

    private final Liza liza;
    private int repath;

    public LizaFollowGoal(Liza liza) {
        this.liza = liza;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** The player to trail, or {@code null} when she should be elsewhere. */
    private ServerPlayer owner() {
        // A null owner makes both start and continue fail, which ends the goal.
        if (liza.mode() != LizaMode.FOLLOW || liza.m_21523_()) return null;
        return liza.ownerHere();
    }

    @Override
    public boolean m_8036_() {
        ServerPlayer owner = owner();
        return owner != null && liza.m_20280_(owner) > START * START;
    }

    @Override
    public boolean m_8045_() {
        ServerPlayer owner = owner();
        return owner != null && liza.m_20280_(owner) > STOP * STOP;
    }

    @Override
    public void m_8056_() {
        repath = 0;
    }

    @Override
    public void m_8037_() {
        ServerPlayer owner = liza.ownerHere();
        if (owner == null) return;
        liza.m_21563_().m_24960_(owner, 10.0F, liza.m_8132_());
        // repath starts at 0, so the first tick goes to -1 and acts at once; after that it acts
        // every 5 ticks.
        if (--repath > 0) return;
        repath = 5;

        // Teleport is tried only on repath ticks; if no spot fits, she falls back to walking.
        if (liza.m_20280_(owner) > TELEPORT * TELEPORT && teleport(owner)) return;

        liza.m_21573_().m_5624_(owner, SPEED);
    }

    @Override
    public void m_8041_() {
        liza.m_21573_().m_26573_();
    }

    /**
     * Tries spots in a shuffled ring two to three blocks around the owner and
     * moves her onto the first one that is loaded, walkable and free.
     *
     * @return true when she was moved
     */
    private boolean teleport(ServerPlayer owner) {
        if (!(liza.m_9236_() instanceof ServerLevel level)) return false;
        List<int[]> columns = new ArrayList<>(40);
        // Keeps columns inside radius 3 but outside the inner 3x3: (2,2) at 8 is in, (3,1) at 10
        // and (1,1) are out, which leaves 20 columns.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                if (Math.abs(dx) >= 2 || Math.abs(dz) >= 2)
                    if (dx * dx + dz * dz <= 9) columns.add(new int[] {dx, dz});
            }
        }
        // Seeded from her own random source, so the order varies on each try.
        Collections.shuffle(columns, new Random(liza.m_217043_().m_188505_()));
        BlockPos at = owner.m_20183_();
        for (int[] column : columns) {
            // Her own level is tried first, then one block down, then one up.
            for (int dy : DYS) {
                BlockPos feet = at.m_7918_(column[0], dy, column[1]);
                if (!NestAccess.loadedAround(level, feet)) continue;
                BlockPathTypes type = WalkNodeEvaluator.m_77604_(level, feet.m_122032_());
                if (type != BlockPathTypes.WALKABLE) continue;
                // Her current box is shifted by the offset from her position to the candidate
                // feet, so the space test uses her real size.
                if (!level.m_45756_(liza,
                        liza.m_20191_().m_82338_(feet.m_121996_(liza.m_20183_())))) continue;
                liza.m_7678_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5,
                        liza.m_146908_(), liza.m_146909_());
                liza.m_21573_().m_26573_();
                return true;
            }
        }
        return false;
    }
}
