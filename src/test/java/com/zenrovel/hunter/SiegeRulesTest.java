/*
 * Tests siege engine rules, each test at its own x from 40 to 100. They cover ballista placement
 * limits, racking and reload, and breaking only by player hits or lost support. They also cover
 * the netherite ballista's front-only arrow shield, the soul brazier's fuel and redstone rules,
 * and the mortar's need for a crew and its holding fire near a villager. emptyHands dismounts,
 * empties the inventory and sets night before each test. dropped sums counts of one item lying
 * within 3 of a point.
 */
package com.zenrovel.hunter;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.network.ModNetwork;
import com.zenrovel.registry.ModItems;


import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeHooks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SiegeRulesTest extends HostTest {

    /**
     * Sums stack sizes, not entities, so 5 bolts count as 5 however many item entities they land
     * as.
     */
    static int dropped(Item item, double x, double z) {
        return nearby(ItemEntity.class, x, z, 3).stream().filter(e -> e.m_32055_().m_150930_(item))
                .mapToInt(e -> e.m_32055_().m_41613_()).sum();
    }

    @BeforeEach
    void emptyHands() {
        if (player().m_20202_() != null) player().m_8127_();
        player().m_150109_().m_6211_();
        run("time set night");
    }

    @Test
    void ballistaPlacingRacksSidesAndReload() {
        run("give @s zenrovel:ballista");
        assertTrue(run("useon 40 63 0").contains("CONSUME"));
        run("give @s zenrovel:ballista");
        // A second ballista one block over from the first is refused.
        assertFalse(run("useon 41 63 0").contains("CONSUME"), "went right next to another");
        run("setblock 46 64 0 minecraft:water");
        // A ballista aimed at water is refused as well.
        assertFalse(run("useon 46 63 0").contains("CONSUME"), "went into water");
        player().m_150109_().m_6211_();
        Ballista b = nearby(Ballista.class, 40.5, 0.5, 1).get(0);
        run("tp @s 40 64 2");
        run("give @s zenrovel:heavy_bolt 20");
        // Of 20 bolts, the rack takes 16 and 4 stay in the inventory.
        run("interact");
        assertEquals(16, b.rack(0).m_41613_());
        assertEquals(4, player().m_150109_().m_18947_(ModItems.HEAVY_BOLT.get()));
        player().m_150109_().m_6211_();
        run("give @s zenrovel:fire_bolt 3");
        // With heavy bolts racked, fire bolts are refused: the rack keeps heavy bolts and all 3
        // fire bolts stay in hand.
        run("interact");
        assertTrue(b.rack(0).m_150930_(ModItems.HEAVY_BOLT.get()) && player().m_21205_().m_41613_() == 3);
        player().m_150109_().m_6211_();
        run("interact");
        assertSame(b, player().m_20202_());
        // While mounted, the swap-hands hook is cancelled, and after it the side reads RIGHT_SIDE.
        // It is called once more before firing.
        assertTrue(ForgeHooks.onLivingSwapHandItems(player()).isCanceled());
        assertEquals(Ballista.RIGHT_SIDE, b.side());
        ForgeHooks.onLivingSwapHandItems(player());
        ModNetwork.sendBallista(ModNetwork.BallistaPacket.FIRE);
        tick(10);
        // The second FIRE comes ten ticks into the reload, so only one bolt is spent and 16 goes
        // to 15.
        ModNetwork.sendBallista(ModNetwork.BallistaPacket.FIRE);
        tick(10);
        assertEquals(15, b.rack(0).m_41613_(), "fired during the reload");
        tick(80);
        // After 80 more ticks the reload is over, and a third FIRE takes the rack to 14.
        ModNetwork.sendBallista(ModNetwork.BallistaPacket.FIRE);
        tick(5);
        assertEquals(14, b.rack(0).m_41613_());
    }

    @Test
    void ballistaBreaksOnlyToPlayersAndWithoutSupport() {
        run("give @s zenrovel:ballista");
        run("useon 60 63 0");
        Ballista b = nearby(Ballista.class, 60.5, 0.5, 1).get(0);
        // Five bolts are racked so that the drop check below can count them back.
        b.setRack(0, new net.minecraft.world.item.ItemStack(ModItems.HEAVY_BOLT.get(), 5));
        run("summon zombie 64 64 4");
        Zombie z = nearby(Zombie.class, 64.5, 4.5, 1).get(0);
        // Damage from the zombie is refused, and m_6469_ returns false.
        assertFalse(b.m_6469_(level().m_269111_().m_269333_(z), 5));
        run("tp @s 60 64 2");
        // Two player hits leave it standing with hits() at 2. The third hit breaks it and drops
        // the ballista item plus the 5 bolts.
        run("attack");
        run("attack");
        assertTrue(b.m_6084_() && b.hits() == 2);
        run("attack");
        assertFalse(b.m_6084_());
        assertEquals(1, dropped(ModItems.BALLISTA.get(), 60.5, 0.5));
        assertEquals(5, dropped(ModItems.HEAVY_BOLT.get(), 60.5, 0.5));

        run("give @s zenrovel:ballista");
        run("useon 70 63 0");
        Ballista loose = nearby(Ballista.class, 70.5, 0.5, 1).get(0);
        // With the block under it gone, it breaks within 25 ticks and drops its item.
        run("setblock 70 63 0 minecraft:air");
        tick(25);
        assertFalse(loose.m_6084_());
        assertEquals(1, dropped(ModItems.BALLISTA.get(), 70.5, 0.5));
    }

    @Test
    void netheriteShieldDeflectsArrowsFromTheFrontOnly() {
        run("give @s zenrovel:netherite_ballista");
        run("useon 80 63 0");
        NetheriteBallista b = nearby(NetheriteBallista.class, 80.5, 0.5, 1).get(0);
        run("tp @s 80 64 2");
        run("interact");
        assertSame(b, player().m_20202_());
        float health = player().m_21223_();
        // testDeflected is static, so it is read first as a baseline and the assertions count from
        // there.
        int deflected = NetheriteBallista.testDeflected;
        // An arrow from z 8 flying toward negative z comes from the front, is deflected, and
        // leaves health unchanged. One from z -6 flying toward positive z is not counted and
        // hurts.
        shoot(80.5, 8, -1);
        tick(10);
        assertEquals(deflected + 1, NetheriteBallista.testDeflected);
        assertEquals(health, player().m_21223_());
        shoot(80.5, -6, 1);
        tick(10);
        assertEquals(deflected + 1, NetheriteBallista.testDeflected);
        assertTrue(player().m_21223_() < health, "an arrow from behind was stopped");
    }

    static void shoot(double x, double z, double dz) {
        // Spawns the arrow at the height m_20188_ gives for the player and aims it along z by the
        // sign of dz, with the fixed values 2.0F and 0.
        Arrow a = new Arrow(level(), x, player().m_20188_(), z);
        a.m_6686_(0, 0, dz, 2.0F, 0);
        level().m_7967_(a);
    }

    @Test
    void brazierNeedsFuelAndBurnsOnRedstone() {
        run("give @s zenrovel:soul_brazier");
        run("useon 90 63 0");
        SoulBrazier b = nearby(SoulBrazier.class, 90.5, 0.5, 1).get(0);
        run("summon zombie 90 64 4");
        Zombie z = nearby(Zombie.class, 90.5, 4.5, 1).get(0);
        z.m_21557_(true);
        run("setblock 91 63 0 minecraft:redstone_block");
        // Without fuel, 30 ticks of redstone leave it unlit and the zombie at full 20 health.
        tick(30);
        assertFalse(b.burning());
        assertEquals(20, z.m_21223_());
        run("tp @s 90 64 -3");
        run("give @s minecraft:dirt");
        run("interact");
        // Dirt is refused as fuel and rack 0 stays empty.
        assertTrue(b.rack(0).m_41619_(), "took dirt as fuel");
        // Dismounts and empties the inventory, as emptyHands does, before giving soul soil.
        player().m_8127_();
        player().m_150109_().m_6211_();
        run("give @s minecraft:soul_soil");
        run("interact");
        run("tp @s 90 64 -4");
        tick(30);
        assertTrue(b.burning());
        assertTrue(z.m_21223_() < 20 && SoulBurn.ticks(z) > 0);
    }

    @Test
    void mortarRiderAloneCannotFireAndTheCrewSparesFriends() {
        run("kill @e[type=minecraft:zombie]");
        run("give @s zenrovel:mortar");
        run("useon 100 63 0");
        Mortar m = nearby(Mortar.class, 100.5, 0.5, 1).get(0);
        m.setRack(0, new net.minecraft.world.item.ItemStack(ModItems.MORTAR_SHELL.get(), 16));
        m.setRack(1, new net.minecraft.world.item.ItemStack(ModItems.MORTAR_SHELL.get(), 16));
        run("tp @s 100 64 2");
        run("interact");
        assertSame(m, player().m_20202_());
        ModNetwork.sendBallista(ModNetwork.BallistaPacket.FIRE);
        tick(40);
        // A rider alone gets the alone line, and after 40 ticks the reload still reads 100.
        assertEquals("zenrovel.mortar.alone", Mortar.testLine);
        assertEquals(100, m.reload(), "the reload went on with nobody at the crank");
        player().m_8127_();

        run("summon zombie 100 64 35");
        run("summon villager 101 64 35");
        // Every mob in the group, zombie and villager alike, gets m_21557_(true), so the zombie
        // stays beside the villager.
        nearby(Entity.class, 100.5, 35.5, 2).forEach(e -> { if (e instanceof net.minecraft.world.entity.Mob mob) mob.m_21557_(true); });
        run("tp @s 100 64 2");
        run("give @s zenrovel:mortar_shell");
        // Baseline of the static crew shot counter, compared after the cranking.
        int shots = Mortar.testCrewShots;
        // Thirty interacts five ticks apart crank the reload to 0 with the player as loader. Yet
        // no crew shot is added, because the villager stands beside the zombie.
        for (int i = 0; i < 30; i++) {
            run("interact");
            tick(5);
        }
        assertSame(player(), m.loader());
        assertEquals(0, m.reload());
        assertEquals(shots, Mortar.testCrewShots, "shelled a zombie beside a villager");
    }
}
