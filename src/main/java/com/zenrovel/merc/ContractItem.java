package com.zenrovel.merc;

import com.zenrovel.SZConfig;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;

/** The Mercenary Contract: right-click a bed to hire; crouch and right-click the air to
 *  cycle the kind of mercenary it hires. */
public class ContractItem extends Item {

    /** Which Kind this contract hires. */
    public static final String KIND = "SzKind";

    public ContractItem(Properties props) {
        super(props);
    }

    public static MercKind kind(ItemStack stack) {
        // A stack with no tag, or no stored byte, reads as kind 0.
        MercKind kind = MercKind.of(stack.m_41783_() != null ? stack.m_41783_().m_128445_(KIND) : 0);
        // Secret kinds are never hired by the stored kind; such a contract hires a crossbowman.
        return kind.secret() ? MercKind.CROSSBOWMAN : kind;
    }

    /** The secret kind this contract asks for by its custom name, or {@code null} when the
     *  name matches no kind's words. */
    @Nullable
    public static MercKind secretOf(ItemStack stack) {
        // Only a renamed stack can ask for a secret kind; the name is trimmed and matched without
        // regard to case, and the first kind in declaration order whose words match wins.
        if (!stack.m_41788_()) return null;
        String name = stack.m_41786_().getString().trim();
        for (MercKind kind : MercKind.values()) {
            for (String word : kind.words()) {
                if (word.equalsIgnoreCase(name)) return kind;
            }
        }
        return null;
    }

    public static void setKind(ItemStack stack, MercKind kind) {
        // Stored as a byte ordinal, so reordering MercKind changes what existing contracts hire.
        stack.m_41784_().m_128344_(KIND, (byte) kind.ordinal());
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The name key uses the ordinal, not the id, so the language file must follow declaration
        // order.
        return Component.m_237115_("item.zenrovel.mercenary_contract.kind." + kind(stack).ordinal());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("zenrovel.merc.kind." + kind(stack).id() + ".desc")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("item.zenrovel.mercenary_contract.use")
                .m_130940_(ChatFormatting.DARK_GREEN));
        lines.add(Component.m_237115_("item.zenrovel.mercenary_contract.desc")
                .m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237115_("item.zenrovel.mercenary_contract.post")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // Crouch + right-click the air cycles the kind you want to buy. (Sneaking only:
        // a plain right-click passes.)
        if (player.m_36341_()) {
            // Only the server changes the stack; the client still returns success so the hand
            // swings.
            if (!level.f_46443_) {
                MercKind next = next(kind(stack));
                setKind(stack, next);
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11713_, SoundSource.PLAYERS, 1.0f, 1.0f);
                player.m_5661_(Component.m_237115_(
                        "item.zenrovel.mercenary_contract.kind." + next.ordinal())
                        .m_130940_(ChatFormatting.GOLD), true);
            }
            // Client side returns success, server side returns consume.
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }

        // Passing lets a plain right-click in the air do nothing.
        return InteractionResultHolder.m_19098_(stack);
    }

    /** The next kind you can hire, in declaration order, skipping secret kinds and the
     *  kinds switched off in the config. */
    public static MercKind next(MercKind kind) {
        MercKind[] all = MercKind.values();
        // Starts at offset 1 so the current kind is never returned unless the walk wraps back to
        // it; at most one full lap is tried.
        for (int i = 1; i <= all.length; i++) {
            MercKind next = MercKind.of((kind.ordinal() + i) % all.length);
            if (!next.secret() && SZConfig.mercsKindOn(next)) return next;
        }
        // Reached only when every kind is secret or switched off.
        return MercKind.CROSSBOWMAN;
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext ctx) {
        // A click on a bed hires before the bed itself gets the click.
        return ctx.m_43725_().m_8055_(ctx.m_8083_()).m_60734_() instanceof BedBlock ? m_6225_(ctx)
                : InteractionResult.PASS;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        BlockState state = level.m_8055_(ctx.m_8083_());
        if (!(state.m_60734_() instanceof BedBlock)) {
            return InteractionResult.PASS; // not a bed
        }
        // The client only reports success; all hiring happens on the server.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // Hiring needs a server player, so any other user fails.
        if (!(ctx.m_43723_() instanceof ServerPlayer buyer)) return InteractionResult.FAIL;

        ItemStack stack = ctx.m_43722_();
        Hiring.Result result = Hiring.hire(buyer, Hiring.head(state, ctx.m_8083_()),
                kind(stack), secretOf(stack));
        if (result.merc() == null) {
            buyer.m_5661_(Component.m_237115_("zenrovel.merc.hire." + result.reason())
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        // Creative players keep the contract; it is used up only after a hire returns a mercenary.
        if (!buyer.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.CONSUME;
    }
}
