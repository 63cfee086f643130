/*
 * Item that places a mutant head entity on a wall or on the floor rather than placing a block. Use
 * on a block chooses between a wall hang and a floor stand from the clicked face, computes the
 * head's position and yaw, and checks that the spot is loaded, free of collisions and fluid, and
 * not taken by another head. Only the server creates the entity, plays the sound, posts the game
 * event and spends the item. The client gets a custom item renderer through a Forge extension.
 */
package com.zenrovel.item;

import com.zenrovel.client.MutantHeadItemRenderer;
import com.zenrovel.entity.MutantHeadEntity;
import com.zenrovel.registry.ModEntities;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * A mutant head that is placed as an entity. Clicking a side hangs it on the
 * wall; clicking the top stands it on the floor, turned toward the player.
 * The bottom face is refused.
 */
public class MutantHeadItem extends Item {

    /** Head size in blocks. */
    public static final double SIZE = 0.75;
    /** How far a wall-mounted head stands out from the face of the block it hangs on. */
    public static final double WALL_OFF = 0.27;

    public MutantHeadItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Direction face = context.m_43719_();
        BlockPos on = context.m_8083_();
        BlockPos cell = on.m_121945_(face);
        Player player = context.m_43723_();

        // The bottom face is refused before the permission check, with the same action-bar message
        // used for a blocked spot.
        if (face == Direction.DOWN) {
            if (player != null && !level.f_46443_) {
                player.m_5661_(
                        Component.m_237115_("item.zenrovel.mutant_head.place"), true);
            }
            return InteractionResult.FAIL;
        }
        // The build-permission check runs for the cell in front of the clicked face, not for the
        // clicked block itself.
        if (player != null && !player.m_36204_(cell, face, context.m_43722_())) {
            return InteractionResult.FAIL;
        }

        boolean wall = face != Direction.UP;
        double x;
        double z;
        double y;
        float yaw;
        if (wall) {
            // 0.77 is 0.5 plus WALL_OFF, so the centre sits 0.27 out from the face; clicking the
            // east face of a block at x=10 gives x=11.27.
            x = on.m_123341_() + 0.5 + face.m_122429_() * 0.77;
            z = on.m_123343_() + 0.5 + face.m_122431_() * 0.77;
            y = cell.m_123342_() + 0.125;
            // A wall head takes the yaw of the face it was hung on, so it looks straight out from
            // the wall.
            yaw = face.m_122435_();
        } else {
            x = cell.m_123341_() + 0.5;
            z = cell.m_123343_() + 0.5;
            // The head rests on the top of the clicked block's collision shape: a bottom slab (top
            // at 0.5) gives cell y minus 0.5, a full block gives cell y, and a shape-less block
            // gives cell y.
            y = cell.m_123342_() + (level.m_8055_(on).m_60812_(level, on).m_83281_()
                    ? 0.0
                    : level.m_8055_(on).m_60812_(level, on).m_83297_(Direction.Axis.Y) - 1.0);
            // Adding 180 degrees turns the head to face the player who placed it.
            float facing = player != null ? player.m_146908_() + 180.0F : context.m_7074_() + 180.0F;
            // For example a facing of 100 gives 100/22.5=4.44, rounding to 4, so 90 degrees, then
            // wrapped into the -180 to 180 range.
            yaw = Mth.m_14177_(Math.round(facing / 22.5F) * 22.5F); // snapped to 16 facings
        }

        AABB box = new AABB(x - SIZE / 2, y, z - SIZE / 2, x + SIZE / 2, y + SIZE, z + SIZE / 2);
        // A wall head's box reaches about 0.1 back into the block it hangs on, so only the open
        // cell is tested for collisions; a floor head's own box is tested.
        AABB room = wall ? new AABB(cell).m_82406_(0.01) : box.m_82406_(0.01);
        if (!level.m_46749_(cell) || !level.m_45772_(room)
                || !level.m_6425_(cell).m_76178_()
                || !level.m_45976_(MutantHeadEntity.class, box.m_82406_(0.05)).isEmpty()) {
            if (player != null && !level.f_46443_) {
                player.m_5661_(
                        Component.m_237115_("item.zenrovel.mutant_head.place"), true);
            }
            return InteractionResult.FAIL;
        }
        if (!level.f_46443_) {
            MutantHeadEntity head = ModEntities.MUTANT_HEAD.get().m_20615_(level);
            // Entity creation can return null, and then the item is not spent.
            if (head == null) {
                return InteractionResult.FAIL;
            }
            head.place(x, y, z, yaw, wall, on);
            level.m_7967_(head);
            level.m_5594_(null, cell, SoundEvents.f_11711_, SoundSource.BLOCKS, 1.0F, 0.8F);
            level.m_142346_(player, GameEvent.f_157810_, cell);
            // Creative players keep the item; any other player, or a use with no player, spends
            // one.
            if (player == null || !player.m_150110_().f_35937_) {
                context.m_43722_().m_41774_(1);
            }
        }
        // This answers SUCCESS on the client and CONSUME on the server.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("item.zenrovel.mutant_head.tip")
                .m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The head item is drawn by MutantHeadItemRenderer instead of a plain item model.
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return MutantHeadItemRenderer.get();
            }
        });
    }
}
