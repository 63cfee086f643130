package com.zenrovel.mixin;

import com.zenrovel.hunter.AnalogEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a comparator read entities too: its input becomes the stronger of the usual input and the
 * {@link AnalogEntity} reading in the direction it faces.
 */
@Mixin(ComparatorBlock.class)
public abstract class ComparatorBlockMixin {

    @Inject(method = {"getInputSignal", "m_7312_"}, at = @At("RETURN"), cancellable = true, remap = false)
    private void zenrovel$readEntities(Level level, BlockPos pos, BlockState state, CallbackInfoReturnable<Integer> cir) {
        // Reads entities in the direction the comparator faces, the same side its usual input
        // comes from.
        int read = AnalogEntity.signal(level, pos, state.m_61143_(ComparatorBlock.f_54117_));
        // Only raises the signal; a weaker entity reading never lowers the usual input.
        if (read > cir.getReturnValue()) cir.setReturnValue(read);
    }
}
