package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zenrovel.hunter.RapidCrossbow;
import com.zenrovel.registry.ModItems;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.IItemDecorator;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only presentation for the rapid crossbow: item model properties, the magazine bar,
 *  arm poses and first-person hand transforms. Everything here is derived from the stack's
 *  stored magazine/reload state. */
@Mod.EventBusSubscriber(modid = "zenrovel", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RapidClient {

    private RapidClient() {}

    /** Ticks per reload animation frame. */
    private static final int FRAME_TICKS = 2;

    /** Length of the post-shot spin, in ticks. */
    static final int SPIN_TICKS = 8;
    /** Ticks per spin animation frame. */
    static final int SPIN_FRAME_TICKS = 1;

    /** Shared hand extension instance. */
    private static final IClientItemExtensions HAND = new Hand();

    private static final float ONE_HAND_IN = 0.15F;   // lateral shift toward the centre for a one-handed hold
    private static final float ONE_HAND_TURN = 8.0F;  // degrees of yaw for a one-handed hold
    /** Arm raised along the head's pitch and yaw, for one-handed use. */
    static final HumanoidModel.ArmPose ONE_HAND = HumanoidModel.ArmPose.create("ZENROVEL_RAPID_ONE_HAND", false, (m, living, arm) -> {
        ModelPart part = arm == HumanoidArm.RIGHT ? m.f_102811_ : m.f_102812_;
        // -1.5707964 radians (-π/2) points the arm forward. The head's pitch is added so the arm
        // aims where the player looks, then it is lowered by 0.1.
        part.f_104203_ = -1.5707964F + m.f_102808_.f_104203_ + 0.1F;
        part.f_104204_ = m.f_102808_.f_104204_;
    });

    /** The hand-transform extension. */
    public static IClientItemExtensions hand() {
        return HAND;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Property registration is deferred to enqueueWork because the client setup event handlers
        // run off the main thread.
        event.enqueueWork(() -> {
            // loaded and one_hand are flags; reload and spin are animation frames in steps of 0.25.
            ItemProperties.register(ModItems.RAPID_CROSSBOW.get(), new ResourceLocation("zenrovel", "loaded"),
                    (stack, level, entity, seed) -> RapidCrossbow.mag(stack) > 0 ? 1.0F : 0.0F);
            ItemProperties.register(ModItems.RAPID_CROSSBOW.get(), new ResourceLocation("zenrovel", "reload"),
                    (stack, level, entity, seed) -> reloadFrame(stack));
            ItemProperties.register(ModItems.RAPID_CROSSBOW.get(), new ResourceLocation("zenrovel", "spin"),
                    (stack, level, entity, seed) ->
                            spinFrame(stack, level != null ? level : entity != null ? entity.m_9236_() : null));
            ItemProperties.register(ModItems.RAPID_CROSSBOW.get(), new ResourceLocation("zenrovel", "one_hand"),
                    (stack, level, entity, seed) -> RapidCrossbow.oneHanded(entity, stack) ? 1.0F : 0.0F);
        });
    }

    /** Reload frame: cycles .25, .5, .75, 1 every {@link #FRAME_TICKS} ticks while reloading, 0 otherwise. */
    static float reloadFrame(ItemStack stack) {
        int r = RapidCrossbow.reload(stack);
        if (r <= 0) return 0f;
        // Ticks done = total ("SzReloadOf") minus ticks remaining, clamped at 0. With FRAME_TICKS
        // 2, ticks done 0–1 give .25, 2–3 give .5, 6–7 give 1, and 8 wraps back to .25.
        int done = Math.max(0, stack.m_41783_().m_128451_("SzReloadOf") - r);
        return ((done / FRAME_TICKS) % 4 + 1) * 0.25F;
    }

    /** Spin frame for {@link #SPIN_TICKS} ticks after a shot, advancing every
     *  {@link #SPIN_FRAME_TICKS} ticks. 0 when not spinning or while reloading. */
    static float spinFrame(ItemStack stack, @Nullable Level level) {
        long last = RapidCrossbow.lastShot(stack);
        // Long.MIN_VALUE means no shot has been recorded. Reloading also suppresses the spin, and
        // the reload frame takes over.
        if (level == null || last == Long.MIN_VALUE || RapidCrossbow.reload(stack) > 0) return 0f;
        long frames = (level.m_46467_() - last) / SPIN_FRAME_TICKS;
        // Only the first SPIN_TICKS ticks after a shot animate. For example, 5 ticks after a shot
        // gives (5 % 4 + 1) × .25 = .5, and at 8 ticks the frame returns to 0.
        if (frames < 0 || frames >= SPIN_TICKS) return 0f;
        return ((frames % 4) + 1) * 0.25F;
    }

    @SubscribeEvent
    public static void onDecorators(RegisterItemDecorationsEvent event) {
        event.register(ModItems.RAPID_CROSSBOW.get(), new MagazineBar());
    }

    // Bar colors: cyan for the magazine fill, amber while reloading, over a black background.
    private static final int BAR_CYAN = 0xFF3FE0E8;  // magazine fill
    private static final int BAR_AMBER = 0xFFF0A830; // reload progress
    private static final int BAR_BACK = 0xFF000000;

    /** Under-slot bar (x+2, width 13) showing the magazine fill, or the reload progress while reloading. */
    private static final class MagazineBar implements IItemDecorator {
        @Override
        public boolean render(GuiGraphics graphics, Font font, ItemStack stack, int x, int y) {
            int cap = RapidCrossbow.capacity(stack);
            // The magazine count is clamped to capacity so an overfull magazine cannot draw past
            // the 13-pixel bar.
            int mag = Math.min(RapidCrossbow.mag(stack), cap);
            boolean reloading = RapidCrossbow.reload(stack) > 0;
            // A full magazine with no reload in progress shows no bar at all.
            if (mag >= cap && !reloading) return false; // full magazine and not reloading: no bar
            int w = reloading
                    ? Math.round(13.0F * RapidCrossbow.reloadProgress(stack))
                    : Math.round(13.0F * mag / Math.max(1, cap));
            // The full-width black background is drawn first so the coloured fill sits on top of
            // it.
            graphics.m_285944_(RenderType.m_286086_(), x + 2, y + 14, x + 2 + 13, y + 15, BAR_BACK);
            // A width of 0 (empty magazine, or reload just begun) leaves only the background.
            if (w > 0) {
                graphics.m_285944_(RenderType.m_286086_(), x + 2, y + 14, x + 2 + w, y + 15,
                        reloading ? BAR_AMBER : BAR_CYAN);
            }
            return false;
        }
    }

    // ----- hand transform -----

    private static final class Hand implements IClientItemExtensions {
        @Override
        public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
            // Reloading shows the crossbow charge pose; a swing uses the plain item pose.
            if (RapidCrossbow.reload(stack) > 0) return HumanoidModel.ArmPose.CROSSBOW_CHARGE;
            // A swing takes priority over the one-handed pose, and the two-handed crossbow hold is
            // the fallback.
            return entity.f_20911_
                    ? HumanoidModel.ArmPose.ITEM
                    : RapidCrossbow.oneHanded(entity, stack)
                    ? ONE_HAND
                    : HumanoidModel.ArmPose.CROSSBOW_HOLD;
        }

        /** Reload = a tilted hold with a slow jiggle and the gun pushed back and rolled;
         *  otherwise a crossbow-style swing with a short recoil kick after each shot. */
        @Override
        public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player, HumanoidArm arm,
                                               ItemStack stack, float partialTick, float equip, float swing) {
            int side = arm == HumanoidArm.RIGHT ? 1 : -1;
            // The reload pose replaces the swing and sway entirely and returns early.
            if (RapidCrossbow.reload(stack) > 0) {
                armTransform(pose, side, equip);
                pose.m_252880_(side * -0.08F, 0.22F, 0.0F);
                // These translations and rotations apply in sequence to the same pose, so
                // reordering them moves the gun elsewhere.
                pose.m_252880_(side * -0.4785682F, -0.094387F, 0.05731531F);
                pose.m_252781_(Axis.f_252529_.m_252977_(-11.935F));
                pose.m_252781_(Axis.f_252436_.m_252977_(side * 65.3F));
                pose.m_252781_(Axis.f_252403_.m_252977_(side * -9.785F));
                float t = player.f_19797_ + partialTick;
                // The jiggle is driven by tick count plus partial tick, so it stays smooth between
                // ticks.
                pose.m_252880_(0.0F, Mth.m_14031_(t * 1.3F) * 0.006F, 0.04F);   // rocking jiggle
                pose.m_252781_(Axis.f_252392_.m_252977_(side * 45.0F));
                return true;
            }
            // mirror vanilla's holding-arm swing sway, then the shared translation + crossbow attack
            float sideX = -0.4F * Mth.m_14031_(Mth.m_14116_(swing) * 3.1415927F);
            float sideY = 0.2F * Mth.m_14031_(Mth.m_14116_(swing) * 6.2831855F);
            float sideZ = -0.2F * Mth.m_14031_(swing * 3.1415927F);
            pose.m_252880_(side * sideX, sideY, sideZ);
            armTransform(pose, side, equip);
            attackTransform(pose, side, swing);

            // The hold adjustment and recoil are applied only at rest (swing below 0.001). The
            // one-handed case is checked first, and a two-handed hold adjusts only the main arm.
            if (swing < 0.001F && RapidCrossbow.oneHanded(player, stack)) {
                pose.m_252880_(side * -ONE_HAND_IN, 0.0F, 0.0F);
                pose.m_252781_(Axis.f_252436_.m_252977_(side * ONE_HAND_TURN));
                recoil(pose, player, stack, partialTick);
            } else if (swing < 0.001F && arm == player.m_5737_()) {
                // This is the rest offset for the main arm in a two-handed hold.
                pose.m_252880_(side * -0.641864F, 0.0F, 0.0F);
                pose.m_252781_(Axis.f_252436_.m_252977_(side * 10.0F));
                recoil(pose, player, stack, partialTick);
            }
            return true;
        }

        /** The shot kick: a push back that eases out over the two ticks after a shot. */
        private static void recoil(PoseStack pose, LocalPlayer player, ItemStack stack, float pt) {
            long last = RapidCrossbow.lastShot(stack);
            if (last == Long.MIN_VALUE) return;
            // Elapsed time since the shot includes the partial tick. Values outside [0, 2) give no
            // kick.
            float elapsed = player.m_9236_().m_46467_() - last + pt;
            if (elapsed >= 0 && elapsed < 2.0F) {
                // The kick is 0.125 at the moment of the shot and eases linearly. One tick later
                // it is 0.0625, and at 2 ticks it is 0.
                pose.m_252880_(0.0F, 0.0F, 0.125F * (1.0F - elapsed / 2.0F));
            }
        }

        /** Base hand position, lowered by the equip progress. */
        private static void armTransform(PoseStack pose, int side, float equip) {
            // As equip progress rises, the hand drops 0.6 below its base height of -0.52.
            pose.m_252880_(side * 0.56F, -0.52F + equip * -0.6F, -0.72F);
        }

        /** Attack swing, mirrored by side. */
        private static void attackTransform(PoseStack pose, int side, float swing) {
            float twist = Mth.m_14031_(swing * swing * 3.1415927F);
            // The opening 45° turn is undone by the closing -45° below, so only the swing's twist
            // and arc remain at rest.
            pose.m_252781_(Axis.f_252436_.m_252977_(side * (45.0F + twist * -20.0F)));
            float arc = Mth.m_14031_(Mth.m_14116_(swing) * 3.1415927F);
            pose.m_252781_(Axis.f_252403_.m_252977_(side * arc * -20.0F));
            pose.m_252781_(Axis.f_252529_.m_252977_(arc * -80.0F));
            pose.m_252781_(Axis.f_252436_.m_252977_(side * -45.0F));
        }
    }
}
