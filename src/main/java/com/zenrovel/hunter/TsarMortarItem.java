package com.zenrovel.hunter;

import com.zenrovel.registry.ModEntities;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Places a mortar. Use it on the top face of a block and it builds the
 * 2x2 mortar with its far corner on the block you clicked, laid out from
 * your yaw; use it anywhere else and it refuses. A mortar needs a 2x2 of
 * solid ground, clear of living things and ballistas.
 */
public class TsarMortarItem extends Item {

    public TsarMortarItem(Properties props) {
        // The stack size is capped at one, so each item places exactly one mortar.
        super(props.m_41487_(1));
    }

    /** The mortar's four ground cells for a given far corner and facing. */
    public static List<BlockPos> footprint(BlockPos farCorner, Direction facing) {
        // Right is the clockwise turn of the facing and back its opposite, so the clicked block is
        // the corner furthest forward and to the left.
        Direction right = facing.m_122427_();
        Direction back = facing.m_122424_();
        return List.of(farCorner, farCorner.m_121945_(right),
                farCorner.m_121945_(back), farCorner.m_121945_(right).m_121945_(back));
    }

    /** Centre of the mortar over a footprint, on top of the floor blocks. */
    public static Vec3 centre(List<BlockPos> floor) {
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        for (BlockPos p : floor) {
            minX = Math.min(minX, p.m_123341_());
            minZ = Math.min(minZ, p.m_123343_());
        }
        // The four cells span two blocks on each axis, so the minimum corner plus one is the
        // shared corner in the middle; all cells share the first cell's height, one block up being
        // the floor's top.
        return new Vec3(minX + 1.0, floor.get(0).m_123342_() + 1.0, minZ + 1.0);
    }

    /** Can a mortar stand here: sturdy 2x2 floor, two blocks of clear air
     * above it, and no living things or nearby ballistas in the way. */
    public static boolean fits(Level level, List<BlockPos> floor) {
        for (BlockPos p : floor) {
            BlockPos up = p.m_7494_();
            BlockPos up2 = up.m_7494_();
            // Checking the loaded state of the upper air cell keeps the test from loading or
            // reading chunks that are not there; the floor must be sturdy on its top face.
            if (!level.m_46749_(up2)
                    || !level.m_8055_(p).m_60783_(level, p, Direction.UP)) {
                return false;
            }
            for (BlockPos c : new BlockPos[] { up, up2 }) {
                // Both cells above the floor must have an empty collision shape and no fluid.
                if (!level.m_8055_(c).m_60812_(level, c).m_83281_()
                        || !level.m_6425_(c).m_76178_()) {
                    return false;
                }
            }
        }
        Vec3 c = centre(floor);
        // The box is the mortar's 2x2 footprint, 1.9 blocks high, from the floor top.
        AABB box = new AABB(c.f_82479_ - 1, c.f_82480_, c.f_82481_ - 1, c.f_82479_ + 1, c.f_82480_ + 1.9, c.f_82481_ + 1);
        if (!level.m_6443_(LivingEntity.class, box.m_82406_(0.05),
                e -> e.m_6084_() && !e.m_5833_()).isEmpty()) {
            return false;
        }
        double reach = 3.0;
        // The box is widened by the reach first so the search finds candidates, then each ballista
        // is kept only if within three blocks of the centre, compared on squared distance.
        return level.m_6443_(Ballista.class, box.m_82400_(reach),
                b -> b.m_6084_() && b.m_20238_(c) < reach * reach).isEmpty();
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        // Without a player the context's own rotation gives the layout direction.
        float yaw = player != null ? player.m_146908_() : context.m_7074_();
        List<BlockPos> floor = footprint(context.m_8083_(), Direction.m_122364_(yaw));
        if (context.m_43719_() != Direction.UP || !fits(level, floor)) {
            // The refusal message is sent only from the server so it appears once.
            if (player != null && !level.f_46443_) {
                player.m_5661_(
                        Component.m_237115_("zenrovel.tsar.place"), true);
            }
            return InteractionResult.FAIL;
        }
        for (BlockPos p : floor) {
            // Every floor cell's upper neighbour must be editable by the player, or nothing is
            // placed.
            if (player != null && !player.m_36204_(p.m_7494_(), Direction.UP, context.m_43722_())) {
                return InteractionResult.FAIL;
            }
        }
        if (!level.f_46443_) {
            TsarMortar tsar = ModEntities.TSAR_MORTAR.get().m_20615_(level);
            if (tsar == null) {
                return InteractionResult.FAIL;
            }
            Vec3 c = centre(floor);
            tsar.place(c.f_82479_, c.f_82480_, c.f_82481_, yaw, player);
            level.m_7967_(tsar);
            level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11669_,
                    SoundSource.BLOCKS, 0.8F, 0.6F);
            level.m_142346_(player, GameEvent.f_157810_, BlockPos.m_274446_(c));
            // Creative-mode players keep the item; a use with no player always consumes it.
            if (player == null || !player.m_150110_().f_35937_) {
                context.m_43722_().m_41774_(1);
            }
        }
        // Success on the client, consume on the server.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.zenrovel.tsar_mortar.desc")
                .m_130940_(ChatFormatting.GRAY));
    }
}
