package com.zenrovel.test;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ThrownBucket;
import com.zenrovel.entity.WaterCarrierZombie;
import com.zenrovel.entity.WaterRules;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Everything water tests repeat, named: the helmeted test actors, the lava placers, the water and
 * lava sweeps, the carriers, the corridors and the entity searches.
 */
final class WaterTestKit {
    /**
     * Static helpers only; never instantiated.
     */
    private WaterTestKit() {}

    /** A helmeted test zombie at a relative spot. */
    static Zombie actor(GameTestHelper h, int x, int z) { return actor(h, x, 2, z); }

    static Zombie actor(GameTestHelper h, int x, int y, int z) {
        // The y is taken as given, unlike the overload that uses y 2.
        Zombie zombie = h.m_177168_(EntityType.f_20501_, x, y, z);
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        return zombie;
    }

    /** A lava source at a relative spot; returns its absolute position. */
    static BlockPos lava(GameTestHelper h, int x, int y, int z) {
        h.m_177107_(x, y, z, Blocks.f_49991_);
        return h.m_177449_(new BlockPos(x, y, z));
    }

    /** A flowing lava block of {@code amount} with {@code falling}; returns its absolute position. */
    static BlockPos flowing(GameTestHelper h, int x, int y, int z, int amount, boolean falling) {
        BlockPos pos = h.m_177449_(new BlockPos(x, y, z));
        // Flag 3 sends the block update and notifies clients so the flow gets ticked; amount and
        // falling state are taken as the caller passes them.
        h.m_177100_().m_7731_(pos, Fluids.f_76194_.m_75953_(amount, falling).m_76188_(), 3);
        return pos;
    }

    /** A lava moat over stone across z 1..14, {@code x0..x1} in x. */
    static void moat(GameTestHelper h, int x0, int x1) {
        for (int x = x0; x <= x1; x++) {
            for (int z = 1; z <= 14; z++) {
                // Stone under the lava stops the source from draining into the floor.
                h.m_177107_(x, 0, z, Blocks.f_50069_);
                h.m_177107_(x, 1, z, Blocks.f_49991_);
            }
        }
    }

    /** A stone wall at x across z 1..14, y 2..5, with a two-high doorway at z. */
    static void doorway(GameTestHelper h, int x, int z) {
        for (int zz = 1; zz <= 14; zz++) {
            for (int y = 2; y <= 5; y++) {
                // The opening is only the cells at the given z with y 2 and 3; everything above it
                // is still walled.
                if (zz != z || y > 3) {
                    h.m_177107_(x, y, zz, Blocks.f_50069_);
                }
            }
        }
    }

    /** Lava over stone in the eight cells around x, z; returns the lava's absolute positions. */
    static List<BlockPos> lavaRing(GameTestHelper h, int x, int z) {
        List<BlockPos> ring = new ArrayList<>(8);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                // The floor is laid first so each lava cell has support; the centre cell stays
                // untouched for the actor.
                h.m_177107_(x + dx, 0, z + dz, Blocks.f_50069_);
                ring.add(lava(h, x + dx, 1, z + dz));
            }
        }
        return ring;
    }

    /** Whether the block at the absolute {@code pos} counts as lava. */
    static boolean isLava(GameTestHelper h, BlockPos pos) {
        return WaterRules.isLava(h.m_177100_().m_8055_(pos));
    }

    /** Fails if any water is in the arena volume. */
    static void noWater(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The scan runs 2 blocks past a 16-wide arena on each side and from 3 below to 14 up, so
        // any spill just outside the arena also fails the test.
        for (int x = -2; x <= 17; x++) {
            for (int y = -3; y <= 14; y++) {
                for (int z = -2; z <= 17; z++) {
                    pos.m_122190_(h.m_177449_(new BlockPos(x, y, z)));
                    // Matches flowing water too, not just sources.
                    if (level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) {
                        throw new GameTestAssertException("Water at arena " + x + ", " + y + ", " + z);
                    }
                }
            }
        }
    }

    /** Replaces every lava block in the arena volume: stone at y 1 and below, air above. */
    static void drain(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // This scan is wider and taller than the noWater scan (z from -3, y up to 25), so lavafall
        // columns are covered.
        for (int x = -2; x <= 18; x++) {
            for (int y = -3; y <= 25; y++) {
                for (int z = -3; z <= 18; z++) {
                    pos.m_122190_(h.m_177449_(new BlockPos(x, y, z)));
                    if (level.m_6425_(pos).m_205070_(FluidTags.f_13132_)) {
                        // Flag 2 sends the change to clients without neighbour updates, so
                        // removing lava does not set off new flows mid-sweep.
                        level.m_7731_(pos, y <= 1 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
    }

    /** A helmeted water carrier at a relative spot. */
    static WaterCarrierZombie carrier(GameTestHelper h, int x, int z) { return carrier(h, x, 2, z); }

    static WaterCarrierZombie carrier(GameTestHelper h, int x, int y, int z) {
        WaterCarrierZombie carrier = h.m_177168_(ModEntities.WATER_CARRIER.get(), x, y, z);
        carrier.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        return carrier;
    }

    /** A carrier with fire resistance for 12000 ticks. */
    static WaterCarrierZombie fireproof(GameTestHelper h, int x, int z) {
        WaterCarrierZombie carrier = carrier(h, x, z);
        // 12000 ticks at level 0, with no ambient particles and no icon, lasts longer than any
        // test.
        carrier.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 12000, 0, false, false));
        return carrier;
    }

    /** A carrier with no AI, facing {@code yaw}. */
    static WaterCarrierZombie still(GameTestHelper h, int x, int z, float yaw) {
        WaterCarrierZombie carrier = carrier(h, x, z);
        // Switching off the AI freezes the body, so all three rotations are set by hand; otherwise
        // the head and body stay at spawn yaw.
        carrier.m_21557_(true);
        carrier.m_146922_(yaw);
        carrier.m_5618_(yaw);
        carrier.m_5616_(yaw);
        return carrier;
    }

    /** Offers the mob's mind a horde-call interest at a relative spot. */
    static void wantsTo(GameTestHelper h, Mob mob, int x, int z) {
        ZombieMind mind = ZombieMind.get(mob);
        // Mobs without a mind get no interest, and this call does nothing for them.
        if (mind != null) {
            mind.offerInterest(ZombieMind.Interest.HORDE_CALL,
                    Vec3.m_82539_(h.m_177449_(new BlockPos(x, 2, z))), 30.0F, true,
                    h.m_177100_().m_46467_());
        }
    }

    /** Offers the interest now and again every 50 ticks while the mob lives. */
    static void keepsWanting(GameTestHelper h, Mob mob, int x, int z) {
        wantsTo(h, mob, x, z);
        long from = h.m_177436_();
        h.m_177423_(() -> {
            // Fires every 50 ticks counted from registration, and only while the mob is alive.
            if ((h.m_177436_() - from) % 50 == 0 && mob.m_6084_()) {
                wantsTo(h, mob, x, z);
            }
        });
    }

    /** An unowned arrow flying from {@code from} toward {@code at} at {@code speed}. */
    static Arrow arrow(GameTestHelper h, Vec3 from, Vec3 at, double speed) {
        Arrow arrow = new Arrow(h.m_177100_(), from.f_82479_, from.f_82480_, from.f_82481_);
        // The direction is normalised and then scaled, so speed is exact; if from equals at, the
        // vector is zero and the arrow does not move.
        arrow.m_20256_(at.m_82546_(from).m_82541_().m_82490_(speed));
        h.m_177100_().m_7967_(arrow);
        return arrow;
    }

    /** Stone walls at z {@code z0-1} and {@code z1+1}, x 1..14, y 2..{@code top}. */
    static void corridor(GameTestHelper h, int z0, int z1, int top) {
        for (int x = 1; x <= 14; x++) {
            for (int y = 2; y <= top; y++) {
                // The walls sit just outside z0..z1, so the open lane spans z0 through z1.
                h.m_177107_(x, y, z0 - 1, Blocks.f_50069_);
                h.m_177107_(x, y, z1 + 1, Blocks.f_50069_);
            }
        }
    }

    /**
     * Flowing lava of amount 8-2d on every open, supported cell reachable horizontally within
     * d = 1..3 steps of the given cell.
     */
    static void spread(GameTestHelper h, int x, int y, int z) {
        ServerLevel level = h.m_177100_();
        Map<BlockPos, Integer> seen = new LinkedHashMap<>();
        // Coordinates stay relative; they are converted to absolute only when the world is read.
        List<BlockPos> frontier = new ArrayList<>(List.of(new BlockPos(x, y, z)));
        seen.put(new BlockPos(x, y, z), 0);
        for (int d = 1; d <= 3; d++) {
            List<BlockPos> next = new ArrayList<>();
            for (BlockPos from : frontier) {
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    BlockPos cell = from.m_121945_(dir);
                    BlockPos abs = h.m_177449_(cell);
                    // A cell joins only if it is air and the block below has a non-empty collision
                    // shape, so lava never spreads over a gap.
                    if (!seen.containsKey(cell) && level.m_8055_(abs).m_60795_()
                            && !level.m_8055_(abs.m_7495_()).m_60812_(level, abs.m_7495_()).m_83281_()) {
                        seen.put(cell, d);
                        next.add(cell);
                    }
                }
            }
            frontier = next;
        }
        seen.forEach((cell, d) -> {
            if (d > 0) {
                // The given cell (d 0) is skipped; d 1..3 gives amounts 6, 4 and 2.
                flowing(h, cell.m_123341_(), cell.m_123342_(), cell.m_123343_(), 8 - 2 * d, false);
            }
        });
    }

    /**
     * A lava fall: a walled source at {@code (x, sy, z)}, falling lava straight down to y 2 and a
     * spread around its foot. Returns the source's absolute position.
     */
    static BlockPos lavafall(GameTestHelper h, int x, int sy, int z) {
        // Capping above and on all four sides keeps the source from flowing anywhere but straight
        // down.
        h.m_177107_(x, sy + 1, z, Blocks.f_50069_);
        for (Direction d : Direction.Plane.HORIZONTAL) {
            h.m_177107_(x + d.m_122429_(), sy, z + d.m_122431_(), Blocks.f_50069_);
        }
        BlockPos source = lava(h, x, sy, z);
        for (int y = sy - 1; y >= 2; y--) {
            flowing(h, x, y, z, 8, true);
        }
        // The spread starts at the foot's position, which already holds falling lava, so only its
        // neighbours receive flow.
        spread(h, x, 2, z);
        return source;
    }

    /** A lavafall at z 8 between corridor walls reaching two above the source. */
    static BlockPos lavafallCorridor(GameTestHelper h, int x, int sy) {
        // The walls at z 6 and 10 leave a three-wide lane, z 7 to 9, round the fall at z 8 and
        // reach 2 above the source.
        corridor(h, 7, 9, sy + 2);
        return lavafall(h, x, sy, 8);
    }

    /** Places panes at the cells, then updates each one's shape from its neighbours. */
    static void panes(GameTestHelper h, List<BlockPos> cells) {
        ServerLevel level = h.m_177100_();
        for (BlockPos cell : cells) {
            h.m_177245_(cell, Blocks.f_50185_);
        }
        // Shapes are updated in a second pass because each pane's connection depends on neighbours
        // that the first pass may not have placed yet.
        for (BlockPos cell : cells) {
            BlockPos abs = h.m_177449_(cell);
            level.m_7731_(abs, Block.m_49931_(level.m_8055_(abs), level, abs), 3);
        }
    }

    /** Thrown buckets in the arena volume. */
    static List<ThrownBucket> buckets(GameTestHelper h) {
        return h.m_177100_().m_45976_(ThrownBucket.class, around(h));
    }

    /** Dropped items in the arena volume. */
    static List<ItemEntity> items(GameTestHelper h) {
        return h.m_177100_().m_45976_(ItemEntity.class, around(h));
    }

    static AABB around(GameTestHelper h) {
        // Corners at -3 and 19/26 cover both sweep volumes.
        return new AABB(h.m_177449_(new BlockPos(-3, -3, -3)), h.m_177449_(new BlockPos(19, 26, 19)));
    }

    /** A one-line state report of the carrier for failure messages. */
    static String describe(GameTestHelper h, WaterCarrierZombie carrier) {
        ZombieMind mind = ZombieMind.get(carrier);
        // Relative to the test origin, for readable messages.
        BlockPos rel = carrier.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_));
        return " [carrier at " + rel.m_123344_() + " water " + carrier.getWater()
                + (carrier.hasBarrel() ? "" : " BURST") + " throw " + carrier.getThrowState()
                + " task " + (mind != null ? mind.task : null)
                + " interest " + (mind != null ? mind.interest() : null)
                + " skips " + carrier.blacklistSize() + " swings " + carrier.swings
                + (carrier.m_213877_() ? " REMOVED " + carrier.m_146911_() : carrier.m_6084_() ? "" : " DEAD")
                + (carrier.m_21225_() != null ? " hurt by " + carrier.m_21225_().m_19385_() : "")
                + " goals " + carrier.f_21345_.m_25386_().map(g -> g.m_26015_().getClass().getSimpleName()).toList()
                + "]";
    }

    /** Cancels living-entity block breaking and entity block placing at claimed positions. */
    static final class Claims {
        /**
         * Positions are stored as immutable copies so a mutable key cannot change after insertion.
         */
        private static final Set<BlockPos> NO_DESTROY = new HashSet<>();
        private static final Set<BlockPos> NO_PLACE = new HashSet<>();
        /**
         * Listeners are registered on the global bus once and are never removed; clear() empties
         * the sets but the listeners stay.
         */
        private static boolean listening;

        private Claims() {}

        static void denyDestroy(BlockPos pos) { listen(); NO_DESTROY.add(pos.m_7949_()); }
        static void denyPlace(BlockPos pos) { listen(); NO_PLACE.add(pos.m_7949_()); }
        static void clear() { NO_DESTROY.clear(); NO_PLACE.clear(); }

        private static void listen() {
            if (listening) {
                return;
            }
            listening = true;
            // High priority cancels before normal-priority handlers act; events already cancelled
            // are skipped.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGH, false, LivingDestroyBlockEvent.class, e -> {
                if (!NO_DESTROY.isEmpty() && NO_DESTROY.contains(e.getPos())) {
                    e.setCanceled(true);
                }
            });
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGH, false, BlockEvent.EntityPlaceEvent.class, e -> {
                if (!NO_PLACE.isEmpty() && NO_PLACE.contains(e.getPos())) {
                    e.setCanceled(true);
                }
            });
        }
    }
}
