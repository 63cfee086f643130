/*
 * Handles using a ballista item on a block. The static fits check decides whether the cell above
 * the clicked block can hold a ballista. Only when it does, and only on the server, an entity of
 * the type from entityType is created, centred in that cell, added to the level with a sound and a
 * game event, and one item is taken. The protected entityType, placeKey and descKey methods let
 * subclasses swap the entity, the failure message and the tooltip.
 */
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;

/** Places a ballista entity on top of the clicked block. */
public class BallistaItem extends Item {
    /** Minimum distance between placed ballistas. */
    public static final double SPACING = 1.5;

    public BallistaItem(Properties props) {
        // Caps the stack at one item.
        super(props.m_41487_(1));
    }

    /** Entity type spawned on placement. */
    protected EntityType<? extends Ballista> entityType() {
        return ModEntities.BALLISTA.get();
    }

    protected String placeKey() {
        return "zenrovel.ballista.place";
    }

    protected String descKey() {
        return "item.zenrovel.ballista.desc";
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        BlockPos base = ctx.m_8083_();
        BlockPos foot = base.m_7494_();
        Player player = ctx.m_43723_();
        // A failed fit shows the placeKey message on the action bar, sent only from the server so
        // it appears once; with no player, placement just fails.
        if (!fits(level, base, ctx.m_43719_())) {
            if (player != null && !level.f_46443_) {
                player.m_5661_(Component.m_237115_(placeKey()), true);
            }
            return InteractionResult.FAIL;
        }
        // Refuses placement where the player may not use the held item on the cell above; this is
        // checked on both sides.
        if (player != null && !player.m_36204_(foot, Direction.UP, ctx.m_43722_())) {
            return InteractionResult.FAIL;
        }
        if (!level.f_46443_) {
            Ballista ballista = entityType().m_20615_(level);
            // The entity type may fail to create an instance, and nothing is consumed then.
            if (ballista == null) return InteractionResult.FAIL;
            // Centres the ballista horizontally on the floor of the cell, facing the player's yaw
            // or, without a player, the context's rotation.
            ballista.place(foot.m_123341_() + 0.5, foot.m_123342_(), foot.m_123343_() + 0.5,
                    player != null ? player.m_146908_() : ctx.m_7074_(), player);
            level.m_7967_(ballista);
            level.m_5594_(null, foot, SoundEvents.f_12635_, SoundSource.BLOCKS, 1.0f, 0.8f);
            level.m_142346_(player, GameEvent.f_157810_, foot);
            // Instant-build players keep the item.
            if (player == null || !player.m_150110_().f_35937_) {
                ctx.m_43722_().m_41774_(1);
            }
        }
        // Gives success on the client and consume on the server, so only the client swings the
        // arm.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * A ballista stands on a sturdy top face, with a clear, dry cell above and no other
     * ballista within {@link #SPACING}.
     */
    public static boolean fits(Level level, BlockPos base, Direction clicked) {
        BlockPos foot = base.m_7494_();
        // Only a click on the top face counts, and an unloaded cell is rejected before any block
        // state is read.
        if (clicked != Direction.UP || !level.m_46749_(foot)
                || !level.m_8055_(base).m_60783_(level, base, Direction.UP)) return false;
        if (!level.m_8055_(foot).m_60812_(level, foot).m_83281_()
                || !level.m_6425_(foot).m_76178_()) return false;
        double cx = foot.m_123341_() + 0.5;
        double cz = foot.m_123343_() + 0.5;
        // The box inflated by SPACING narrows the search. The filter then keeps only ballistas
        // within SPACING of the cell's bottom centre, compared squared: one a block east gives 1.0
        // < 2.25 and blocks placement, while one two blocks east gives 4.0 and does not.
        return level.m_6443_(Ballista.class,
                new AABB(foot).m_82400_(SPACING),
                b -> b.m_20275_(cx, foot.m_123342_(), cz) < SPACING * SPACING).isEmpty();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_(descKey()).m_130940_(ChatFormatting.GRAY));
    }
}
