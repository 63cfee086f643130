/*
 * Tests the pit trap, the books and the scribe of one nest grown in the setup method and shared by
 * all tests. The helper pit moves the player just off the claim and resets a sprung pit. It then
 * ticks until the pit is planned, dug and armed, and returns it. Both trap tests start and end
 * with the helper, so each finds an armed pit whatever the other left. The operator test springs
 * and resets the pit by command and fetches the chronicle and the diary as two written books. The
 * player test stands on the cover until the pit warns and drops them in. The scribe test links a
 * spawned scribe to the nest, kills it and looks for the dropped diary.
 */
package com.zenrovel.nest.secret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.entity.GramoteyZombie;
import com.zenrovel.nest.GrownNest;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestLink;
import com.zenrovel.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** N10: the nest's traps, its chronicle and the scribe's diary. */
class SecretJobTest extends GrownNest {
    static Nest n;

    @BeforeAll
    static void nest() {
        n = grow(30, 5);
    }

    @Test
    void theOperatorSpringsAndResetsThePitAndGetsTheBooks() {
        Extra pit = pit();
        standAt(n, 0, 0); // near enough that the pit's chunks are loaded
        tick(20);
        assertTrue(run("zenrovel nest trap " + n.id + " spring").contains("pit trap of nest #" + n.id + " is sprung"));
        assertTrue(pit.trap.is(Extra.Trap.SPRUNG));
        // Springing removes the cover, so every cover cell is checked, not just the first.
        for (long c : pit.cover) {
            assertTrue(level().m_8055_(BlockPos.m_122022_(c)).m_60795_(), "The cover still stands");
        }
        assertTrue(run("zenrovel nest trap " + n.id + " reset").contains("is reset"));
        assertTrue(pit.trap.is(Extra.Trap.ARMED), "Not armed after the reset");
        // Right after the reset the hold is empty, and the status line must still read armed.
        assertTrue(run("zenrovel nest trap " + n.id).contains("armed at "), "The trap line misreads an empty hold");
        assertTrue(!level().m_8055_(BlockPos.m_122022_(pit.cover[0])).m_60795_(), "The cover was not put back");
        // A second reset finds nothing sprung and is refused.
        assertTrue(run("zenrovel nest trap " + n.id + " reset").contains("has no sprung trap"));

        // The inventory is emptied first, so the written-book count below sees only the two books
        // just handed over.
        player().m_150109_().m_6211_();
        assertTrue(run("zenrovel nest chronicle " + n.id).contains("is in your inventory"));
        assertTrue(run("zenrovel nest diary " + n.id).contains("is in your inventory"));
        int books = 0;
        for (ItemStack s : player().m_150109_().f_35974_) {
            books += s.m_150930_(Items.f_42615_) ? 1 : 0;
        }
        assertEquals(2, books, "Not two written books: " + player().m_150109_().f_35974_);
    }

    @Test
    void aPlayerStandingOnThePitIsWarnedThenFallsIn() {
        Extra pit = pit();
        BlockPos cover = BlockPos.m_122022_(pit.cover[0]);
        // The player is moved to stand one block above the first cover cell.
        run("tp @s " + cover.m_123341_() + " " + (cover.m_123342_() + 1) + " " + cover.m_123343_());
        // The pit is given up to 500 ticks to leave ARMED. Either WARNED or SPRUNG counts as the
        // next step.
        for (int i = 0; i < 100 && pit.trap.is(Extra.Trap.ARMED); i++) {
            tick(5);
        }
        assertTrue(pit.trap.is(Extra.Trap.WARNED) || pit.trap.is(Extra.Trap.SPRUNG), "The pit stayed " + pit.trap.state);
        // The falling player's height is watched until it drops below the cover.
        for (int i = 0; i < 100 && player().m_20186_() >= cover.m_123342_(); i++) {
            tick(5);
        }
        assertTrue(pit.trap.is(Extra.Trap.SPRUNG), "The warned pit did not open: " + pit.trap.state);
        assertTrue(player().m_20186_() < cover.m_123342_(), "The player did not fall in");
        assertTrue(run("zenrovel nest trap " + n.id + " reset").contains("cannot be reset"), "Reset with the player inside");
        assertTrue(pit.trap.is(Extra.Trap.SPRUNG));
        // The pit is re-armed for any later test. The helper moves the player out first, which
        // lets its reset succeed where the reset above was refused.
        pit();
    }

    /** The pit, once the nest has planned, dug and armed it on its slow tick, kept warm by a player nearby. */
    private static Extra pit() {
        // Moving the player comes before the reset, so the reset is not refused with someone
        // inside the pit.
        run("tp @s " + (n.claim().m_162399_() + 40) + " 64 " + n.gate().m_123343_());
        Extra pit = TrapControl.trap(n, "pit");
        if (pit != null && pit.trap != null && pit.trap.is(Extra.Trap.SPRUNG)) {
            run("zenrovel nest trap " + n.id + " reset");
        }
        // The pit is looked up again after each 100 ticks, because an earlier result may be null
        // or not yet dug, and the loop needs the current one.
        for (int i = 0; i < 100 && (pit == null || pit.state != 2 || pit.trap == null || !pit.trap.is(Extra.Trap.ARMED)); i++) {
            tick(100);
            pit = TrapControl.trap(n, "pit");
        }
        assertTrue(pit != null && pit.trap != null && pit.trap.is(Extra.Trap.ARMED), run("zenrovel nest trap " + n.id));
        return pit;
    }

    @Test
    void aScribeKilledByThePlayerDropsTheDiary() {
        standAt(n, 600, 0);
        BlockPos at = player().m_20183_().m_7918_(2, 0, 0);
        GramoteyZombie scribe = ModEntities.GRAMOTEY.get().m_20615_(level());
        scribe.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
        scribe.m_21557_(true);
        // The link written here ties the scribe to this nest with the scribe job, dated at the
        // current game time.
        new NestLink(n.id, Job.SCRIBE, true, level().m_46467_()).write(scribe);
        level().m_7967_(scribe);
        run("give @s minecraft:diamond_sword");
        // Up to 20 attacks are made, one every 20 ticks, until the scribe dies.
        for (int i = 0; i < 20 && scribe.m_6084_(); i++) {
            tick(20);
            run("attack");
        }
        assertTrue(!scribe.m_6084_(), "The scribe lived");
        boolean diary = level().m_45976_(ItemEntity.class, scribe.m_20191_().m_82400_(2)).stream()
                .anyMatch(e -> e.m_32055_().m_41782_() && "Zombie Diary".equals(e.m_32055_().m_41783_().m_128461_("title")));
        assertTrue(diary, "No diary dropped");
    }
}
