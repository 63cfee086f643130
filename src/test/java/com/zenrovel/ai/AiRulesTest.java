/*
 * Exercises the AI building blocks directly rather than through whole fights. PathBudget is driven
 * by a simulated crowd over 900 ticks and by direct tryAcquire calls against the live level.
 * SpecialHands is asked about bare-hand breaking, and one summoned zombie's ZombieMind is fed
 * interest offers at chosen times.
 */
package com.zenrovel.ai;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.ai.path.PathBudget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The rules the smart zombies rest on: search turns, bare hands and what a zombie investigates. */
class AiRulesTest extends HostTest {
    /** Zombies asking for search turns, {@code perTick} new ones a tick: {never served, longest wait, most in a tick}. */
    private static int[] turns(int total, int perTick) {
        // A base share of 12 that every Turn asks from; ask returning 0 is a granted search, and
        // the simulation treats any other return as a wait in ticks.
        PathBudget budget = new PathBudget(12);
        RandomSource rng = RandomSource.m_216335_(1234L);
        List<PathBudget.Turn> turns = new ArrayList<>();
        int[] cool = new int[total], got = new int[total];
        // Tick of a zombie's first refused ask, or -1 while it is not waiting; wait keeps the
        // longest gap from that tick to a grant.
        long[] since = new long[total];
        int wait = 0, burst = 0;
        for (long t = 0; t < 900; t++) {
            int n = 0;
            for (int i = 0; i < turns.size(); i++) {
                // A cooldown of 0 drops to -1 here, so a new or freshly released zombie asks at
                // once.
                if (--cool[i] > 0) continue;
                int r = turns.get(i).ask(budget, Level.f_46428_, t, rng);
                if (r == 0) {
                    n++;
                    got[i]++;
                    wait = (int) Math.max(wait, since[i] < 0 ? 0 : t - since[i]);
                    since[i] = -1;
                    // After a grant the zombie rests 30 ticks before asking again, so each one
                    // keeps coming back for the whole run.
                    cool[i] = 30;
                } else {
                    if (since[i] < 0) since[i] = t;
                    cool[i] = r;
                }
            }
            burst = Math.max(burst, n);
            for (int s = 0; s < perTick && turns.size() < total; s++) {
                // Set to -1 because a long array starts at 0, which would measure the first wait
                // from tick 0.
                since[turns.size()] = -1;
                turns.add(new PathBudget.Turn());
            }
        }
        int never = 0;
        for (int g : got) if (g == 0) never++;
        return new int[] {never, wait, burst};
    }

    @Test
    void aHugeHordeIsServedSoonWithBoundedBursts() {
        // wave adds 8 zombies a tick, so all 1000 arrive over 125 ticks; rally adds all 1000 in
        // the first tick.
        int[] wave = turns(1000, 8), rally = turns(1000, 1000);
        // The burst bound for the wave is 12 + 1000 / 16 = 74 grants in one tick, and for the
        // rally it is 1000 / 4 = 250; both must also serve everyone with no wait over 18 ticks.
        assertTrue(wave[0] == 0 && wave[1] <= 18 && wave[2] <= 12 + 1000 / 16, java.util.Arrays.toString(wave));
        assertTrue(rally[0] == 0 && rally[1] <= 18 && rally[2] <= 1000 / 4, java.util.Arrays.toString(rally));
    }

    @Test
    void tryAcquireGivesTheBaseShareEachTick() {
        PathBudget budget = new PathBudget(3);
        int granted = 0;
        for (int i = 0; i < 5; i++) if (budget.tryAcquire(level())) granted++;
        // Five asks in one tick against a share of 3 give exactly 3, and the next tick refills it.
        assertEquals(3, granted);
        tick(1);
        assertTrue(budget.tryAcquire(level()));
    }

    @Test
    void bareHandsStopAtMetalAndTheHardnessCap() {
        assertFalse(SpecialHands.canBreak(Blocks.f_50075_.m_49966_(), 1.0F), "iron by hand");
        assertFalse(SpecialHands.canBreak(Blocks.f_50069_.m_49966_(), 3.5F));
        assertTrue(SpecialHands.canBreak(Blocks.f_50705_.m_49966_(), 2.0F));
        assertTrue(SpecialHands.ticksPerHardness(Blocks.f_50069_.m_49966_(), 1.5F)
                > SpecialHands.ticksPerHardness(Blocks.f_50705_.m_49966_(), 2.0F), "rock as easy as wood");
        // An infinite tick count marks a block that bare hands never get through.
        assertEquals(Float.POSITIVE_INFINITY, SpecialHands.ticksPerHardness(Blocks.f_50080_.m_49966_(), 50.0F));
    }

    @Test
    void aLesserOrWeakerInterestWaitsItsTurn() {
        run("summon zombie 3 64 3");
        ZombieMind mind = ZombieMind.get(level().m_6443_(net.minecraft.world.entity.monster.Zombie.class,
                player().m_20191_().m_82400_(10), z -> true).get(0));
        Vec3 a = new Vec3(10, 64, 10), b = new Vec3(-10, 64, -10);
        assertTrue(mind.offerInterest(ZombieMind.Interest.HELP, a, 10, false, 1000));
        assertFalse(mind.offerInterest(ZombieMind.Interest.NOISE, b, 50, true, 1100), "a noise beat a call for help");
        // 201 ticks after the call for help, the same noise is accepted, so by then the help no
        // longer outranks it.
        assertTrue(mind.offerInterest(ZombieMind.Interest.NOISE, b, 50, true, 1201), "an old interest kept its rank");
        assertFalse(mind.offerInterest(ZombieMind.Interest.NOISE, a, 30, true, 1250), "a weaker noise elsewhere took over");
        // An offer one block from the current spot is accepted even at strength 1, yet the
        // position stays b, as the next assert checks.
        assertTrue(mind.offerInterest(ZombieMind.Interest.NOISE, b.m_82520_(1, 0, 0), 1, true, 1250), "the same spot was not refreshed");
        assertEquals(b, mind.interestPos());
        int version = mind.interestVersion();
        mind.clearInterest();
        // Clearing twice bumps the version only once, so clearing an empty interest changes
        // nothing.
        mind.clearInterest();
        assertEquals(version + 1, mind.interestVersion());
    }
}
