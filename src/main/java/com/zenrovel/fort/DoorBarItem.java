package com.zenrovel.fort;

import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModSounds;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * The door bar item: using it on a door places a {@link DoorBar} across that
 * door, or across both panels of a double door. Stacks to 16.
 */
public class DoorBarItem extends Item {

    public DoorBarItem(Item.Properties properties) {
        // The stack size is capped at 16 here, whatever the registration properties set.
        super(properties.m_41487_(16));
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos clicked = context.m_8083_();
        BlockState state = level.m_8055_(clicked);
        if (!(state.m_60734_() instanceof DoorBlock)) {
            return InteractionResult.PASS;
        }
        Player player = context.m_43723_();
        // Always work from the lower panel — clicking the top or bottom of the
        // same door is the same door.
        BlockPos door = state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER
                ? clicked.m_7495_() : clicked;
        BlockState lower = level.m_8055_(door);
        // The block below a top half may not be a lower door half; such a broken door is refused.
        if (!(lower.m_60734_() instanceof DoorBlock)
                || lower.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER) {
            return InteractionResult.FAIL;
        }
        // Only one bar per door; holds decides this from the lower panel position.
        if (DoorBars.holds(level, door)) {
            if (player != null && !level.f_46443_) {
                player.m_5661_(Component.m_237115_("zenrovel.door_bar.already"), true);
            }
            return InteractionResult.FAIL;
        }
        // Respects protection and adventure mode for the clicked face before anything changes.
        if (player != null && !player.m_36204_(door, context.m_43719_(), stack)) {
            return InteractionResult.FAIL;
        }
        // The client only reports success; the bar is created on the server and synced from there.
        if (!level.f_46443_) {
            Direction facing = lower.m_61143_(DoorBlock.f_52726_);
            // A double door is barred across both panels with one bar.
            BlockPos door2 = DoorBar.partner(level, door, lower);
            DoorBar bar = ModEntities.DOOR_BAR.get().m_20615_(level);
            // Fails before any panel is shut, so an entity that cannot be made leaves the door as
            // it was.
            if (bar == null) {
                return InteractionResult.FAIL;
            }
            // Close any open panel before the bar goes across.
            for (BlockPos d : door2 != null ? List.of(door, door2) : List.of(door)) {
                BlockState s = level.m_8055_(d);
                if (s.m_60734_() instanceof DoorBlock block && s.m_61143_(DoorBlock.f_52727_)) {
                    block.m_153165_(player, level, s, d, false);
                }
            }
            // The owner is the player's UUID, or none when no player placed it.
            bar.place(door, door2, facing, side(player, door, facing, context),
                    player != null ? player.m_20148_() : null);
            level.m_7967_(bar);
            level.m_5594_(null, door, ModSounds.DOOR_BAR_FALL.get(), SoundSource.BLOCKS, 0.6F, 1.4F);
            level.m_5594_(null, door, SoundEvents.f_11745_, SoundSource.BLOCKS, 0.8F, 0.8F);
            level.m_142346_(player, GameEvent.f_157810_, door);
            // Creative players keep the item; a use with no player always consumes one.
            if (player == null || !player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /** The side the bar rests on: the side of the door the player stands on. */
    public static Direction side(@Nullable Player player, BlockPos door, Direction facing, UseOnContext context) {
        if (player == null) {
            // No player: use the clicked face if it lies on the door's axis.
            Direction face = context.m_43719_();
            // Without a player, a clicked face across the door axis falls back to the facing side.
            return face.m_122434_() == facing.m_122434_() ? face : facing;
        }
        // The player's offset from the door centre along the facing axis.
        double along = (player.m_20185_() - (door.m_123341_() + 0.5)) * facing.m_122429_()
                + (player.m_20189_() - (door.m_123343_() + 0.5)) * facing.m_122431_();
        // A player exactly on the centre line counts as being on the facing side.
        return along >= 0 ? facing : facing.m_122424_();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("item.zenrovel.door_bar.desc").m_130940_(ChatFormatting.GRAY));
    }
}
