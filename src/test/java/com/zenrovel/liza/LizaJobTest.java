/*
 * Checks the two ways Liza appears, through a name tag used on a zombie or a meeting by the river
 * at dawn, and what she does afterwards: following, gift-giving and bridging. The static hooks
 * testMeet, testGiftNow and testFlowerEvery are set inside the tests to skip chance and waiting.
 * Because they are shared statics, off puts them back after every test and runs m_146870_ on every
 * Liza, so nothing carries over into the next test.
 */
package com.zenrovel.liza;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.ai.ZombieHost;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Z20: Liza, named with a tag or met by the river at dawn, follows her owner, brings him a gift and bridges the river. */
class LizaJobTest extends ZombieHost {
    @AfterEach
    void off() {
        Liza.testMeet = null;
        Liza.testGiftNow = false;
        Liza.testFlowerEvery = -1;
        for (Liza l : all(Liza.class)) l.m_146870_();
    }

    @Test
    void aNameTagMakesAZombieLizaWhoFollowsAndBringsAGift() {
        // The tag's display name is JSON text inside SNBT, which is why the quotes are nested.
        run("give Player name_tag{display:{Name:'\"Liza\"'}}");
        // NoAI keeps the zombie standing beside the player so the interact command reaches it.
        run("summon zombie 1.5 64 0.5 {NoAI:1b}");
        String said = run("interact");
        assertTrue(said.contains(text("zenrovel.liza.hello")), said);
        Liza liza = all(Liza.class).get(0);
        assertTrue(liza.owned() && player().m_20148_().equals(liza.ownerId()));
        assertEquals(LizaMode.FOLLOW, liza.mode());
        assertTrue(player().m_21205_().m_41619_(), "the tag was kept");
        // A value of 5 makes flowers turn up along her walk, which the scan below looks for.
        Liza.testFlowerEvery = 5;
        run("tp 14 64 0");
        // Up to 150 rounds of 10 ticks, stopping as soon as she is within 4 blocks of the player
        // at x 14.
        for (int i = 0; i < 150 && liza.m_20270_(player()) > 4; i++) tick(10);
        assertTrue(liza.m_20270_(player()) <= 4, "she stayed behind at " + liza.m_20182_());
        // Scans the strip at height 64 from (-2, -6) to (18, 6), between her start near x 1 and
        // the player, for any block in the tested tag.
        assertTrue(net.minecraft.core.BlockPos.m_121990_(new net.minecraft.core.BlockPos(-2, 64, -6), new net.minecraft.core.BlockPos(18, 64, 6))
                .anyMatch(p -> level().m_8055_(p).m_204336_(net.minecraft.tags.BlockTags.f_13041_)), "no flower on her way");
        // Forcing the gift, the loop waits up to 40 rounds of 10 ticks for the gift message to
        // appear in a command reply.
        Liza.testGiftNow = true;
        boolean gave = false;
        for (int i = 0; i < 40 && !gave; i++) {
            gave = run("wait 10").contains(text("zenrovel.liza.gift"));
        }
        assertTrue(gave, "no gift");
        tick(60);
        // The gift passes if the player holds the item or an item entity of it lies within 4 of
        // his box, so a gift dropped at his feet also counts.
        assertTrue(player().m_150109_().m_36063_(new ItemStack(Items.f_41949_)) || !level().m_6443_(ItemEntity.class,
                player().m_20191_().m_82400_(4), e -> e.m_32055_().m_150930_(Items.f_41949_)).isEmpty(), "no cornflower by him");
    }

    @Test
    void sheWalksOutOfTheRiverAtDawnAndBridgesItWhenLetWander() {
        // x -49 is near the river, which the check below places within 8 blocks of x -62, that is
        // between -70 and -54.
        run("tp -49 64 0");
        Liza.testMeet = true; // past the day-three and one-in-forty dice
        // 23600 is shortly before the day rolls over at 24000, so dawn falls inside the wait of up
        // to 50 rounds of 20 ticks.
        run("time set 23600");
        for (int i = 0; i < 50 && all(Liza.class).isEmpty(); i++) tick(20);
        assertEquals(1, all(Liza.class).size(), "she never came");
        Liza liza = all(Liza.class).get(0);
        assertFalse(liza.owned());
        assertTrue(Math.abs(liza.m_20185_() + 62) <= 8, "not by the river: " + liza.m_20182_());
        run("tp " + liza.m_20185_() + " 64 " + (liza.m_20189_() + 1));
        // m_21557_ is set while the player talks her round and cleared before she is sent to
        // wander.
        liza.m_21557_(true);
        assertTrue(run("interact").contains(text("zenrovel.liza.flowers")));
        run("give Player cornflower");
        // A second interact with the flower in hand must make her owned and leave the hand empty.
        run("interact");
        assertTrue(liza.owned(), "a cornflower did not win her");
        assertTrue(player().m_21205_().m_41619_(), "the flower was kept");
        liza.m_21557_(false);
        // A third interact, now as her owner, must switch her mode to WANDER.
        run("interact");
        assertEquals(LizaMode.WANDER, liza.mode());
        long day = com.zenrovel.event.ModDays.day(level());
        // The day is re-read on every round, so a bridge built after the day rolls over is counted
        // under the new day. The next loop waits for her plan to clear before counting.
        for (int i = 0; i < 300 && liza.bridgesToday(day = com.zenrovel.event.ModDays.day(level())) == 0; i++) tick(20);
        for (int i = 0; i < 300 && liza.plan() != null; i++) tick(20);
        assertEquals(1, liza.bridgesToday(day), "no bridge: " + Rivers.lastReason + " " + liza.plan() + " " + liza.m_20182_());
        int z = (int) Math.floor(liza.m_20189_());
        // The box is 4 wide (x -64 to -61) and 33 long (z-16 to z+16) at height 64, 132 cells in
        // all; 132 minus the cells holding the tested block must be at least 3.
        assertTrue(4 * 33 - count(-64, 64, z - 16, -61, 64, z + 16, Blocks.f_50016_) >= 3, "no deck over the river");
    }
}
