package com.zenrovel.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.goal.SiegeGoal;
import com.zenrovel.defence.Masons;
import com.zenrovel.defence.WallGuard;
import com.zenrovel.defence.WallHoles;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.entity.goal.BreakInGoal;
import com.zenrovel.fort.DoorBar;
import com.zenrovel.fort.DoorBars;
import com.zenrovel.fort.PitchPools;
import com.zenrovel.fort.block.FortBlock;
import com.zenrovel.fort.block.PowderKegBlock;
import com.zenrovel.hunter.KeptBarrels;
import com.zenrovel.nest.NestProtection;
import com.zenrovel.nest.farm.TimberProps;
import com.zenrovel.registry.ModTags;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The zombie block-breaking routine, shared by special zombies and horde zombies.
 *
 * <p>Progress model:
 * <ul>
 *   <li>Each hit adds progress scaled by break speed, difficulty and tool, divided by the
 *   block's hardness times a per-hardness tick cost (the role's or the hand's when one
 *   applies).</li>
 *   <li>Crack visualisation runs through the vanilla
 *   {@link net.minecraft.server.level.ServerLevel#m_6801_} cracking mechanism with one id per
 *   block, so the breaking animation persists across swings.</li>
 *   <li>A crack untouched for more than 100 ticks, and past its keep time, is dropped.</li>
 * </ul>
 *
 * <p>{@link #canBreakQuick} is a lightweight subset for per-tick targetability checks; the full
 * {@link #canBreak} adds the
 * {@link net.minecraftforge.event.ForgeEventFactory#onEntityDestroyBlock} permission check.</p>
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class BlockBreaker {

    private BlockBreaker() {}

    /** Breaking progress of one block and its crack animation id. */
    private static final class Crack {
        final int id;
        float progress;
        long lastHit;
        long keepUntil; // the crack is held at least until this game time
        int stage = -1;

        Crack(int id) {
            this.id = id;
        }
    }

    /**
     * Lightweight (non-event-posting) break eligibility for per-tick targetability checks.
     * Does NOT consult {@code ForgeEventFactory.onEntityDestroyBlock} - that belongs in
     * {@link #canBreak}.
     */
    public static boolean canBreakQuick(Mob mob, Level level, BlockPos pos, BlockState state) {
        if (state.m_60795_()) return false;                        // air: nothing to break

        // barred doors may refuse this mob
        if (DoorBars.refuses(mob, level, pos, state)) return false;

        // held in burning pitch: no breaking
        if (stuckInPitch(mob)) return false;

        // getDestroySpeed returns -1 for indestructible blocks (bedrock etc.)
        float hardness = state.m_60800_(level, pos);
        // Zombie-proof tagged blocks and portal frames are never breakable, whatever the hardness.
        if (hardness < 0.0F || state.m_204336_(ModTags.ZOMBIE_PROOF) || Portals.isFrame(level, pos, state)) return false;

        // players might have placed utility machines - do not assume breakable
        if (state.m_155947_() && !SZConfig.breakBlockEntities()) return false;

        if (level instanceof ServerLevel sl
                && NestProtection.isProtected(sl, pos)) return false; // protected nests stand

        // wild logs that serve as timber props stay
        if (state.m_204336_(ModTags.WILD_LOGS)
                && level instanceof ServerLevel tlevel
                && TimberProps.isProp(tlevel, pos, state)) return false;

        // hand-breaking special zombies, then roles, then the configured hardness cap
        boolean okCap = mob instanceof SpecialZombie special && special.breaksByHand()
                ? SpecialHands.canBreak(state, hardness)
                : (Roles.enabled() ? Roles.canBreak(mob, state)
                : hardness <= SZConfig.MAX_HARDNESS.get());
        if (!okCap) return false;
        // The block's own canEntityDestroy check runs last, after every cheaper mod rule has
        // passed.
        return state.canEntityDestroy(level, pos, mob);
    }

    /** Caught in burning pitch: brutes and mutants are never held by it. */
    public static boolean stuckInPitch(Mob mob) {
        return !(mob instanceof BruteZombie || mob instanceof MutantZombie)
                && PitchPools.inBurningPitch(mob);
    }

    /** Permission for a real destruction - adds Forge's cancellable event. */
    public static boolean canBreak(Mob mob, Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // The Forge event is posted only after the cheap checks pass, so rejected blocks never
        // fire it.
        return canBreakQuick(mob, level, pos, state)
                && ForgeEventFactory.onEntityDestroyBlock(mob, pos, state);
    }

    /** True when at least one face borders a fluid. */
    public static boolean touchesFluid(Level level, BlockPos pos) {
        for (Direction dir : Direction.values()) {
            if (!level.m_6425_(pos.m_121945_(dir)).m_76178_()) return true;
        }
        return false;
    }

    /** Default tick cost per unit of hardness. */
    private static final float TICKS_PER_HARDNESS = 60.0F;

    /**
     * Progress one tick of breaking adds to a crack. The tick cost per hardness comes from the
     * special zombie's hands when it breaks by hand, from its role when roles are enabled, and
     * is the classic pace otherwise.
     */
    public static float progressPerTick(Mob mob, Level level, BlockPos pos, BlockState state) {
        float cost = classicTicksPerHardness();
        if (mob instanceof SpecialZombie special && special.breaksByHand()) {
            // Negative hardness is clamped to 0 before it reaches the hand cost lookup.
            cost = SpecialHands.ticksPerHardness(state, Math.max(0.0F, state.m_60800_(level, pos)));
        } else if (Roles.enabled()) cost = Roles.ticksPerHardness(mob, state);
        return progressPerTick(mob, level, pos, state, cost);
    }

    /** The classic tick cost per unit of hardness. */
    public static float classicTicksPerHardness() {
        return TICKS_PER_HARDNESS;
    }

    /**
     * As {@link #progressPerTick(Mob, Level, BlockPos, BlockState)}, with the tick cost handed in.
     * <ul>
     *   <li>base strength - {@code BREAK_SPEED} scaled by difficulty (peaceful/easy x0.5,
     *   normal x1, hard x1.5).</li>
     *   <li>tool mining speed - compressed by sqrt and only above x1; ignored when roles are
     *   enabled or the special zombie breaks by hand.</li>
     *   <li>{@link ModTags#FRAGILE} blocks break three times as fast; brutes in burning pitch
     *   at half speed.</li>
     * </ul>
     * Hardness <= 0 breaks outright.
     */
    public static float progressPerTick(Mob mob, Level level, BlockPos pos,
                                         BlockState state, float ticksPerHardness) {
        float hardness = state.m_60800_(level, pos);
        // Hardness 0 or less finishes in one tick and avoids dividing by zero; callers reject
        // indestructible blocks (-1) through canBreakQuick first.
        if (hardness <= 0.0F) return 1.0F;
        float speed = SZConfig.BREAK_SPEED.get().floatValue();
        speed *= switch (level.m_46791_()) {
            case PEACEFUL, EASY -> 0.5F;
            case NORMAL -> 1.0F;
            case HARD -> 1.5F;
        };
        // role-governed and hand-breaking zombies ignore the held tool
        if (!Roles.enabled() && !(mob instanceof SpecialZombie special && special.breaksByHand())) {
            float tool = mob.m_21205_().m_41691_(state);
            // Compressing with sqrt turns a tool speed of 9 into x3, and a value of 1 or less (no
            // matching tool) leaves the speed unchanged.
            if (tool > 1.0F) speed *= (float) Math.sqrt(tool);   // sqrt-compress the tool bonus
        }
        if (state.m_204336_(ModTags.FRAGILE)) speed *= 3.0F;
        if (mob instanceof BruteZombie && PitchPools.inBurningPitch(mob)) speed *= 0.5F;
        // Worked example: BREAK_SPEED 1 on hard (x1.5), hardness 1.5 and the classic cost of 60
        // gives 1.5 / 90, about 0.0167 per tick, so about 60 ticks to break.
        return speed / (hardness * ticksPerHardness);
    }

    /** Per-mob swing timing for the crack-and-smash routine. */
    public static final class SwingTimer {
        public int ticks;
    }

    /** Shared crack-and-smash routine: face the block, swing on the timer, and add
     *  {@code swingSpeed} to its crack. Brutes and mutants batter a barred door's bar instead
     *  of cracking the door. A {@link FortBlock} may absorb the swing via {@code struck}.
     *  Returns true when the block's crack is complete this tick. */
    public static boolean hammer(Mob mob, ServerLevel sl, BlockPos pos, BlockState state,
                                  float swingSpeed, SwingTimer timer) {
        // Only brutes and mutants can deal with a barred door; other zombies go on to crack the
        // block, where hit() refuses a held door.
        if (mob instanceof BruteZombie || mob instanceof MutantZombie) {
            WallGuard.knockDown(sl, pos);
            DoorBar bar = state.m_204336_(BlockTags.f_13103_) ? DoorBars.bar(sl, pos) : null;
            if (bar != null) {
                mob.m_21563_().m_24946_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
                if (--timer.ticks <= 0) {
                    // Swings come every 12 to 19 ticks, with the random part taking values 0 to 7.
                    timer.ticks = 12 + mob.m_217043_().m_188503_(8);
                    mob.m_6674_(InteractionHand.MAIN_HAND);
                    if (mob instanceof MutantZombie) {
                        bar.knockOut(mob);
                    } else {
                        bar.blow(mob);
                    }
                }
                return false;
            }
        }
        mob.m_21563_().m_24946_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
        // The crack grows every tick between swings; only the animation, sound and fort reaction
        // are tied to the swing timer.
        if (--timer.ticks <= 0) {
            timer.ticks = 12 + mob.m_217043_().m_188503_(8);
            mob.m_6674_(InteractionHand.MAIN_HAND);
            if (state.m_60734_() instanceof FortBlock fort
                    && fort.struck(sl, pos, state, mob)) {
                return false;
            }
            playHitSound(sl, pos, state);
            WallGuard.struck(sl, pos);
        }
        // Progress is added every tick, not only on swings, so swingSpeed is a per-tick amount.
        return hit(sl, pos, swingSpeed);
    }

    /** Drop every crack within {@code radius} of {@code center}, clearing the vanilla crack
     *  overlay. Returns how many were reset. */
    public static int resetNear(ServerLevel level, BlockPos center, double radius) {
        // Cracks are tracked per dimension, so only this level's map is scanned.
        Map<BlockPos, Crack> map = CRACKS.get(level.m_46472_());
        if (map == null || map.isEmpty()) return 0;
        double r2 = radius * radius;
        // A one-element array lets the removeIf lambda count, since captured locals must be
        // effectively final.
        int[] n = {0};
        map.entrySet().removeIf(en -> {
            if (en.getKey().m_203198_(center.m_123341_() + 0.5D, center.m_123342_() + 0.5D,
                    center.m_123343_() + 0.5D) > r2) return false;
            // Stage -1 removes the client-side crack overlay for this id.
            level.m_6801_(en.getValue().id, en.getKey(), -1);
            n[0]++;
            return true;
        });
        return n[0];
    }

    /** Stops the mob's {@link SiegeGoal} and {@link BreakInGoal} goals; each stop is counted
     *  in {@code testForgotten}. */
    public static int testForgotten = 0;
    public static void forget(Mob mob) {
        // Goals are copied into a list first, so stopping one cannot disturb iteration over the
        // live goal set.
        for (WrappedGoal w : mob.f_21345_.m_25386_().toList()) {
            if (w.m_26015_() instanceof SiegeGoal || w.m_26015_() instanceof BreakInGoal) {
                w.m_8041_();
                testForgotten++;
            }
        }
    }

    // per-level crack bookkeeping: pos -> progress + stable animation id

    private static final Map<ResourceKey<Level>, Map<BlockPos, Crack>> CRACKS = new HashMap<>();
    /**
     * Ids count down from -1000 so they cannot collide with the non-negative entity ids vanilla
     * uses for player breaking progress; each new crack takes a fresh id, and the counter is
     * shared across levels.
     */
    private static int nextCrackId = -1000; // negative ids, counting down per new crack

    /** Current crack progress of a block, or 0 when it has none. */
    public static float crack(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Crack> map = CRACKS.get(level.m_46472_());
        Crack crack = map == null ? null : map.get(pos);
        return crack == null ? 0.0F : crack.progress;
    }

    /**
     * Adds {@code amount} of progress to the crack at {@code pos}. Once progress reaches 1.0
     * the crack is cleared; breaking the block is left to the caller.
     *
     * @return true when the crack completed this call
     */
    public static boolean hit(ServerLevel level, BlockPos pos, float amount) {
        return hit(level, pos, amount, 0);
    }

    /** As {@link #hit(ServerLevel, BlockPos, float)}, keeping an unfinished crack for at least
     *  {@code keepTicks} after this hit. */
    public static boolean hit(ServerLevel level, BlockPos pos, float amount, int keepTicks) {
        // barred doors take no crack
        BlockState door = level.m_8055_(pos);
        // Barred doors and powder kegs return before a crack entry is created, so they never
        // appear in the map.
        if (DoorBars.holds(level, pos, door)) return false;
        // a powder keg bursts instead of cracking
        if (door.m_60734_() instanceof PowderKegBlock) {
            PowderKegBlock.burst(level, pos, null);
            return false;
        }
        // Wall guards may scale the hit before it is recorded.
        amount = WallGuard.onHit(level, pos, amount);
        Masons.noticed(level, pos);
        Map<BlockPos, Crack> map = CRACKS.computeIfAbsent(level.m_46472_(), k -> new HashMap<>());
        // The crack is keyed by an immutable copy of the position, since callers may pass a
        // mutable one that changes after this call.
        Crack crack = map.computeIfAbsent(pos.m_7949_(), p -> new Crack(nextCrackId--));
        crack.progress += amount;
        crack.lastHit = level.m_46467_();
        // Max keeps a longer keep time from an earlier hit; a plain hit with keepTicks 0 never
        // shortens it.
        crack.keepUntil = Math.max(crack.keepUntil, crack.lastHit + keepTicks);
        if (crack.progress >= 1.0F) {
            // Removing by the caller's position relies on BlockPos equality, so a mutable argument
            // still matches the immutable key.
            map.remove(pos);
            level.m_6801_(crack.id, pos, -1); // clear the animation
            return true;
        }
        // map progress onto vanilla's crack stages, only re-syncing when the stage changes
        int stage = (int) (crack.progress * 10.0F);
        // Stage starts at -1 so the first hit always sends a stage, even stage 0.
        if (stage != crack.stage) {
            crack.stage = stage;
            level.m_6801_(crack.id, pos, stage);
        }
        return false;
    }

    /**
     * Hit sound for a block: the zombie wooden-door attack event for tagged blocks and the
     * wood sound type, the iron-door attack event for the metal sound type, and otherwise the
     * block's own hit sound.
     */
    public static void playHitSound(ServerLevel level, BlockPos pos, BlockState state) {
        SoundType sound = state.m_60827_();
        if (state.m_204336_(BlockTags.f_144280_) || sound == SoundType.f_56736_) {
            level.m_46796_(1019, pos, 0); // zombie attacks wooden door
        } else if (sound == SoundType.f_56743_) {
            level.m_46796_(1020, pos, 0); // zombie attacks iron door
        } else {
            level.m_5594_(null, pos, sound.m_56778_(), SoundSource.HOSTILE,
                    (sound.m_56773_() + 1.0F) / 2.0F, sound.m_56774_() * 0.8F);
        }
    }

    /** Destroys the block as {@code mob} breaks it; drops follow the config. */
    public static void breakBlock(ServerLevel level, BlockPos pos, BlockState state, Mob mob) {
        // barred doors never break here
        if (DoorBars.holds(level, pos, state)) return;
        if (state.m_204336_(BlockTags.f_13103_)) level.m_46796_(1021, pos, 0); // zombie breaks door
        // the upper half of a two-block block is broken through its lower half
        BlockPos target = pos;
        // Blocks without the half property are skipped by the has-property check, which avoids an
        // exception from reading a missing property.
        if (state.m_61138_(BlockStateProperties.f_61401_)
                && state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.UPPER) {
            // Breaking the lower half lets vanilla remove both halves and drop the item once.
            target = pos.m_7495_();
        }
        // Spills and wall-hole bookkeeping run before destruction, while the target block still
        // exists.
        KeptBarrels.spill(level, target);
        WallHoles.broken(level, target, level.m_8055_(target), mob);
        level.m_46953_(target, SZConfig.DROP_BLOCKS.get(), mob);
        // Tool wear is skipped when a barred door returns early above.
        Roles.wearTool(mob, state); // a kit swing that landed wears its tool
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // The sweep runs only once every 20 ticks on the server, so a stale crack can outlive its
        // 100-tick limit by up to 19 ticks.
        if (event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)
                || level.m_46467_() % 20 != 0) return;
        Map<BlockPos, Crack> map = CRACKS.get(level.m_46472_());
        if (map == null || map.isEmpty()) return;
        long now = level.m_46467_();
        // cracks untouched for over 100 ticks and past their keep time are cleared
        map.entrySet().removeIf(en -> {
            // Both conditions must hold: a long keep time protects a crack from the idle timeout,
            // and recent hits protect it from an expired keep time.
            if (now - en.getValue().lastHit > 100L && now > en.getValue().keepUntil) {
                level.m_6801_(en.getValue().id, en.getKey(), -1);
                return true;
            }
            return false;
        });
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Crack ids live only in memory, so all entries are dropped when the server stops.
        CRACKS.clear(); // a fresh server must not inherit stale cracks
    }
}
