package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.client.hunter.RapidClient;
import com.zenrovel.registry.ModSounds;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A rapid-fire crossbow with a magazine. Holding use fires single bolts at the
 * configured rate; an empty (or, while sneaking, a partly filled) magazine is
 * reloaded over time from the player's arrows.
 *
 * <p>Fired bolts are flagged in their persistent data with {@link #RAPID_TAG}
 * so the impact handler can recognise them.</p>
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public class RapidCrossbow extends ProjectileWeaponItem {
    /** Number of bolts in the magazine. */
    public static final String MAG = "SzMag";
    /** The loaded bolt kind, stored as a single item. */
    public static final String AMMO = "SzAmmo";
    /** Reload ticks remaining; 0/absent = not reloading. */
    public static final String RELOAD = "SzReload";
    /** Frozen total length of the current reload, for the progress readout. */
    public static final String RELOAD_OF = "SzReloadOf";
    /** Game-time stamp (long) of the last shot. */
    public static final String SHOT = "SzShot";
    /** Magazine capacity recorded at the last load. */
    public static final String CAP = "SzCap";
    /** Flag on the bolts we fire so the impact handler can recognise them. */
    public static final String RAPID_TAG = "zenrovel_rapid";

    public static final int DURABILITY = 930;
    /** Launch velocity of fired bolts. */
    public static final float POWER = 3.15f;
    public static final float INACCURACY = 1.0f;
    /** Minimum pierce level of fired bolts. */
    public static final byte PIERCE = 2;
    /** Floor so Quick Charge can never zero the reload. */
    public static final int MIN_RELOAD = 10;
    /** Counts bolts fired server-side. */
    public static int testShots;

    /** Arrows accepted as ammo (incl. tipped). */
    private static final Predicate<ItemStack> ARROWS = ProjectileWeaponItem.f_43005_;
    /** Keys ignored when deciding on the re-equip animation. */
    private static final List<String> OWN_KEYS = List.of(MAG, AMMO, RELOAD,
            RELOAD_OF, SHOT, CAP, "Damage");

    public RapidCrossbow(Item.Properties properties) {
        super(properties);
    }

    // -- magazine & reload state ---------------------------------------------------

    public static int mag(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Stored values below zero read as 0.
        return tag == null ? 0 : Math.max(0, tag.m_128451_(MAG));
    }

    public static void setMag(ItemStack stack, int value) {
        // At zero the key is removed rather than stored, so an emptied crossbow carries no MAG
        // entry.
        if (value <= 0) stack.m_41749_(MAG);
        else stack.m_41784_().m_128405_(MAG, value);
    }

    /** True when not reloading and the holder's other hand holds something. */
    public static boolean oneHanded(@Nullable LivingEntity holder, ItemStack crossbow) {
        if (holder == null || reload(crossbow) > 0) return false;
        // Hands are compared by stack identity. off is null when the crossbow is in neither hand.
        ItemStack off = holder.m_21205_() == crossbow ? holder.m_21206_()
                : holder.m_21206_() == crossbow ? holder.m_21205_() : null;
        return off != null && !off.m_41619_();
    }

    public static int reload(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : Math.max(0, tag.m_128451_(RELOAD));
    }

    /** 0 = not reloading, otherwise the fraction of the reload already done. */
    public static float reloadProgress(ItemStack stack) {
        int left = reload(stack);
        if (left <= 0) return 0f;
        // The total is at least the ticks left, so progress stays within 0..1 even if RELOAD_OF is
        // missing or smaller. For example, 30 left of 40 gives 0.25.
        int total = Math.max(left, stack.m_41783_().m_128451_(RELOAD_OF));
        return 1f - (float) left / Math.max(1, total);
    }

    /** The single stored ammo stack (one item, no count); a plain arrow when none is stored. */
    public static ItemStack ammo(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        ItemStack ammo = tag != null && tag.m_128425_(AMMO, 10)
                ? ItemStack.m_41712_(tag.m_128469_(AMMO)) : ItemStack.f_41583_;
        // Anything that fails the arrow test, including a missing tag, reads back as a plain
        // arrow, so callers always get a usable kind.
        return ARROWS.test(ammo) ? ammo : new ItemStack(net.minecraft.world.item.Items.f_42412_);
    }

    private static void setAmmo(ItemStack stack, ItemStack oneBolt) {
        // Only one item is stored, with its count forced to 1. The magazine count lives separately
        // under MAG.
        stack.m_41784_().m_128365_(AMMO, oneBolt.m_255036_(1).m_41739_(new CompoundTag()));
    }

    /** Magazine capacity: the one recorded on the stack, else the configured size. */
    public static int capacity(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        int gauge = tag == null ? 0 : tag.m_128451_(CAP);
        return gauge > 0 ? gauge : SZConfig.huntersRapidMagazine();
    }

    /** The server-authoritative last-shot stamp (gametime), or {@link Long#MIN_VALUE} if never fired. */
    public static long lastShot(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_(SHOT, 4)
                ? tag.m_128454_(SHOT) : Long.MIN_VALUE;
    }

    /** Fire interval in game ticks from the per-second rate. */
    public static int interval() {
        // The per-second rate becomes whole ticks. For example, 4 shots/s gives 5 ticks and 6
        // shots/s gives round(3.33) = 3. Rates above 40/s would round to 0, so the floor of 1
        // keeps at most one shot per tick.
        return Math.max(1, Math.round(20f / SZConfig.huntersRapidShotsPerSecond()));
    }

    /** Reload ticks for this crossbow given Quick Charge and the wearer's bracers. */
    public static int reloadTicks(ItemStack stack, @Nullable LivingEntity who) {
        int quick = EnchantmentHelper.m_44843_(Enchantments.f_44960_, stack);
        // Each Quick Charge level cuts 25%. For example, 2.5 s is 50 ticks, and level 2 makes that
        // 25. Level 4 or more would reach 0, so the factor is clamped at 0.
        double raw = SZConfig.huntersRapidReloadSeconds() * 20.0
                * Math.max(0.0, 1.0 - 0.25 * quick);
        // MIN_RELOAD applies before the bracer factor. Bracers can therefore push the result below
        // 10, but never below 1.
        int ticks = Math.max(MIN_RELOAD, (int) Math.round(raw));
        return Math.max(1, Math.round(ticks * Bracers.reloadFactor(who)));
    }

    // -- item API ------------------------------------------------------------------

    @Override
    public Predicate<ItemStack> m_6437_() {
        return ARROWS;
    }

    @Override
    public int m_6615_() {
        return 8;
    }

    @Override
    public int m_6473_() {
        return 1;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        // No vanilla use animation plays. The hold pose comes from the client extension at line
        // 465.
        return UseAnim.NONE;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // The long use duration lets the button be held for a sustained volley.
        return 72000;
    }

    public static boolean allowed(Enchantment enchantment) {
        return enchantment == Enchantments.f_44986_
                || enchantment == Enchantments.f_44962_
                || enchantment == Enchantments.f_44960_;
    }

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        return allowed(enchantment);
    }

    @Override
    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return EnchantmentHelper.m_44831_(book).keySet().stream().anyMatch(RapidCrossbow::allowed);
    }

    /** Right click: start a reload, or draw to fire. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        int mag = mag(stack);
        boolean reloading = reload(stack) > 0;
        // Sneak-use on a partly filled magazine tops it up.
        if (player.m_36341_() && !reloading && mag > 0 && mag < capacity(stack)) {
            if (!canLoad(player, stack)) return InteractionResultHolder.m_19100_(stack);
            if (!level.f_46443_) startReload(stack, player);
            return InteractionResultHolder.m_19096_(stack); // no draw animation for a top-up
        }
        // Firing a loaded tube, or (re)loading an empty one. The draw animation plays
        // on both — it runs regardless, only the firing itself is gated below.
        if (mag > 0 || reloading) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        if (canLoad(player, stack)) {
            if (!level.f_46443_) startReload(stack, player);
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        // With nothing to fire or load, the server plays the dry click and the use fails.
        if (!level.f_46443_) dryClick(level, player);
        return InteractionResultHolder.m_19100_(stack);
    }

    /** The cycle: while the button is held and not reloading, fires single bolts at the set interval. */
    @Override
    public void m_5929_(Level level, LivingEntity shooter, ItemStack stack, int timeCharged) {
        // All firing and reloading happen server-side. The client only plays the use animation.
        if (level.f_46443_ || stack.m_41619_() || reload(stack) > 0) return;
        if (mag(stack) <= 0) {
            // Drew on an empty tube: start a reload if ammo is available.
            if (canLoad(shooter, stack)) startReload(stack, shooter);
            return;
        }
        long now = level.m_46467_();
        long last = lastShot(stack);
        // Firing waits only while now is within one interval after the last shot. If the stored
        // stamp lies in the future (now < last), the shot goes through at once. Otherwise a stale
        // stamp would block the crossbow.
        if (last != Long.MIN_VALUE && now >= last && now < last + interval()) return;
        fire(level, shooter, stack, now);
    }

    private void fire(Level level, LivingEntity shooter, ItemStack stack, long now) {
        AbstractArrow arrow = bolt(level, shooter, ammo(stack));
        Vec3 look = shooter.m_20252_(1.0f);
        arrow.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, POWER, INACCURACY);
        level.m_7967_(arrow);
        testShots++;
        level.m_6263_(null, shooter.m_20185_(), shooter.m_20186_(), shooter.m_20189_(),
                ModSounds.RAPID_SHOT.get(), SoundSource.PLAYERS, 1f, 1.15f + shooter.m_217043_().m_188501_() * 0.1f);
        setMag(stack, mag(stack) - 1);
        stack.m_41784_().m_128356_(SHOT, now);
        // The hand is worked out so the break animation shows on the right side when durability
        // runs out.
        InteractionHand hand = shooter.m_21206_() == stack ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        stack.m_41622_(1, shooter, p -> p.m_21190_(hand));
        if (shooter instanceof ServerPlayer serverPlayer) {
            serverPlayer.m_36246_(Stats.f_12982_.m_12902_(this));
        }
        // Checks for emptiness because the damage above may have broken the stack.
        if (!stack.m_41619_() && mag(stack) <= 0 && !canLoad(shooter, stack)) {
            dryClick(level, shooter); // tube just ran dry with nothing to reload from
        }
    }

    /** The bolt we loose: critical, crossbow-hit sound, shot from a crossbow, at least {@link #PIERCE} pierce. */
    public static AbstractArrow bolt(Level level, LivingEntity shooter, ItemStack arrowStack) {
        ArrowItem arrowItem = arrowStack.m_41720_() instanceof ArrowItem item
                ? item : (ArrowItem) net.minecraft.world.item.Items.f_42412_;
        AbstractArrow arrow = arrowItem.m_6394_(level, arrowStack, shooter);
        if (shooter instanceof Player player) {
            arrow.m_36762_(true);
            if (player.m_150110_().f_35937_) {
                // Bolts fired in creative can only be picked up in creative.
                arrow.f_36705_ = AbstractArrow.Pickup.CREATIVE_ONLY;
            }
        }
        arrow.m_36740_(SoundEvents.f_11840_);
        arrow.m_36793_(true);
        // Pierce is raised to PIERCE, but a higher level from the arrow is kept.
        arrow.m_36767_((byte) Math.max(PIERCE, arrow.m_36796_()));
        // This flag is what onImpact checks. Bolts without it are ignored there.
        arrow.getPersistentData().m_128379_(RAPID_TAG, true);
        return arrow;
    }

    private static void dryClick(Level level, Entity who) {
        level.m_6263_(null, who.m_20185_(), who.m_20186_(), who.m_20189_(),
                SoundEvents.f_11797_, SoundSource.PLAYERS, 0.6f, 1.6f);
    }

    static boolean canLoad(LivingEntity who, ItemStack crossbow) {
        if (who instanceof Player player) {
            // Creative players can always load, even with no arrows.
            return player.m_150110_().f_35937_ || ARROWS.test(player.m_6298_(crossbow));
        }
        return false;
    }

    public static void startReload(ItemStack stack, LivingEntity who) {
        int ticks = reloadTicks(stack, who);
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_(RELOAD, ticks);
        tag.m_128405_(RELOAD_OF, ticks);
        sound(who, startSound(EnchantmentHelper.m_44843_(Enchantments.f_44960_, stack)));
    }

    private static SoundEvent startSound(int quickChargeLevel) {
        return switch (quickChargeLevel) {
            case 1 -> SoundEvents.f_11844_;
            case 2 -> SoundEvents.f_11845_;
            case 3 -> SoundEvents.f_11846_;
            default -> SoundEvents.f_11843_;
        };
    }

    private static void sound(Entity who, SoundEvent sound) {
        who.m_9236_().m_6263_(null, who.m_20185_(), who.m_20186_(), who.m_20189_(),
                sound, SoundSource.PLAYERS, 0.8f, 1f);
    }

    /** Counts the reload down while the crossbow is held in either hand, loading when it ends. */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (level.f_46443_ || !(entity instanceof LivingEntity holder)) return;
        int left = reload(stack);
        // The countdown only runs while this exact stack is in a hand, so a reload pauses while
        // the crossbow sits in another slot.
        if (left <= 0 || (holder.m_21205_() != stack && holder.m_21206_() != stack)) return;
        CompoundTag tag = stack.m_41784_();
        int total = Math.max(left, tag.m_128451_(RELOAD_OF));
        left--;
        if (left > 0) {
            tag.m_128405_(RELOAD, left);
            // The mid-reload sound plays when the remaining ticks hit half the total, using
            // integer division. For example, a total of 41 plays it at 20.
            if (left == total / 2) sound(holder, SoundEvents.f_11842_);
        } else {
            // Reload keys are cleared before load() runs, so the crossbow is no longer reloading
            // once the tube is filled.
            tag.m_128473_(RELOAD);
            tag.m_128473_(RELOAD_OF);
            load(stack, holder);
            sound(holder, SoundEvents.f_11841_);
        }
    }

    /** Fill the tube up to capacity with the selected kind (off-hand type wins, and swaps the kind). */
    public static void load(ItemStack stack, LivingEntity who) {
        if (!(who instanceof Player player)) return;
        // load() reads the configured size, not the recorded CAP. Line 351 then records it, so
        // capacity() only follows a config change after the next load.
        int cap = SZConfig.huntersRapidMagazine();
        // The current count is clamped when the configured magazine has shrunk since the last
        // load.
        int mag = Math.min(mag(stack), cap);
        ItemStack loaded = ammo(stack);
        // The loaded kind only counts as a preference when bolts remain. An empty tube ignores the
        // stored ammo.
        ItemStack source = kindToLoad(player, stack, mag > 0 ? loaded : ItemStack.f_41583_);
        stack.m_41784_().m_128405_(CAP, cap);
        // Creative fills to capacity without consuming arrows, falling back to a plain arrow.
        if (player.m_150110_().f_35937_) {
            setAmmo(stack, ARROWS.test(source) ? source
                    : new ItemStack(net.minecraft.world.item.Items.f_42412_));
            setMag(stack, cap);
            return;
        }
        if (!ARROWS.test(source)) return;
        ItemStack kind = source.m_255036_(1);
        // When the kind changes, the remaining bolts go back to the player and the tube refills
        // from zero with the new kind.
        if (mag > 0 && !ItemStack.m_150942_(kind, loaded)) {
            give(player, loaded.m_255036_(mag)); // kind swap: whole partial tube back to the pocket
            mag = 0;
        }
        int want = cap - mag;
        int taken = take(player, source, want);
        Inventory inv = player.m_150109_();
        // Index -1 stands for the off hand, then the main inventory is scanned in order. The
        // source stack itself is skipped because it was already drawn from.
        for (int i = -1; i < inv.f_35974_.size() && taken < want; i++) {
            ItemStack s = i < 0 ? player.m_21206_() : inv.f_35974_.get(i);
            if (s != source && ItemStack.m_150942_(s, kind)) taken += take(player, s, want - taken);
        }
        setAmmo(stack, kind);
        setMag(stack, mag + taken);
    }

    /** Kind to load: arrows in the off hand, else a stack matching the loaded kind, else the player's projectile. */
    private static ItemStack kindToLoad(Player player, ItemStack crossbow, ItemStack loaded) {
        ItemStack off = player.m_21206_();
        if (ARROWS.test(off)) return off; // off-hand type wins outright (the swap rule)
        if (!loaded.m_41619_()) {
            for (ItemStack s : player.m_150109_().f_35974_) {
                if (ItemStack.m_150942_(s, loaded)) return s;
            }
        }
        ItemStack found = player.m_6298_(crossbow);
        return ARROWS.test(found) ? found : ItemStack.f_41583_;
    }

    private static int take(Player player, ItemStack from, int most) {
        int n = Math.min(most, from.m_41613_());
        if (n > 0) {
            from.m_41774_(n);
            // A stack emptied by take() is removed from the inventory.
            if (from.m_41619_()) player.m_150109_().m_36057_(from);
        }
        return n;
    }

    private static void give(Player player, ItemStack arrows) {
        player.m_150109_().m_36054_(arrows);
        // Whatever the inventory could not hold is dropped at the player.
        if (!arrows.m_41619_()) player.m_36176_(arrows, false);
    }

    /** Adopt a vanilla charged load: its first arrow becomes the single loaded bolt. */
    public static void adopt(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return;
        boolean charged = tag.m_128471_("Charged");
        // The vanilla charge keys are always removed, even when nothing is adopted.
        ListTag list = tag.m_128437_("ChargedProjectiles", 10);
        tag.m_128473_("Charged");
        tag.m_128473_("ChargedProjectiles");
        // Only the first projectile becomes the single loaded bolt. Any others are discarded.
        if (charged && !list.isEmpty()) {
            ItemStack first = ItemStack.m_41712_(list.m_128728_(0));
            if (ARROWS.test(first)) {
                setAmmo(stack, first);
                setMag(stack, 1);
            }
        }
    }

    /** False only if a charged load holds anything other than arrows. */
    public static boolean mayAdopt(ItemStack crossbow) {
        CompoundTag tag = crossbow.m_41783_();
        if (tag == null || !tag.m_128471_("Charged")) return true;
        ListTag list = tag.m_128437_("ChargedProjectiles", 10);
        for (int i = 0; i < list.size(); i++) {
            if (!ARROWS.test(ItemStack.m_41712_(list.m_128728_(i)))) return false;
        }
        return true;
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Between two rapid crossbows: reloads churn NBT every tick — only a real
        // identity change (our keys excluded) is worth the re-equip flourish.
        if (!slotChanged && oldStack.m_150930_(this) && newStack.m_150930_(this)) {
            // Differences only in magazine, reload, shot, capacity or damage keys do not replay
            // the re-equip animation.
            return !withoutOwnKeys(oldStack).equals(withoutOwnKeys(newStack));
        }
        return slotChanged || !ItemStack.m_150942_(oldStack, newStack);
    }

    private static CompoundTag withoutOwnKeys(ItemStack stack) {
        // The work is done on a copy, so the stack's own tag keeps its keys.
        CompoundTag tag = stack.m_41783_() == null ? new CompoundTag() : stack.m_41783_().m_6426_();
        OWN_KEYS.forEach(tag::m_128473_);
        return tag;
    }

    // -- tooltip & client ----------------------------------------------------------

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        int mag = mag(stack);
        Component kind = mag > 0 ? ammo(stack).m_41786_()
                : Component.m_237115_("item.zenrovel.rapid_crossbow.empty");
        lines.add(Component.m_237110_("item.zenrovel.rapid_crossbow.mag", mag, capacity(stack), kind)
                .m_130940_(ChatFormatting.GRAY));
        if (reload(stack) > 0) {
            lines.add(Component.m_237110_("item.zenrovel.rapid_crossbow.reload",
                    Math.round(reloadProgress(stack) * 100)).m_130940_(ChatFormatting.DARK_AQUA));
        }
        lines.add(Component.m_237115_("item.zenrovel.rapid_crossbow.desc")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(RapidClient.hand());
    }

    // -- server impact: a facing shield stops rapid bolts --------------------------

    @SubscribeEvent
    public static void onImpact(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof AbstractArrow arrow)
                || arrow.m_9236_().f_46443_
                || !arrow.getPersistentData().m_128471_(RAPID_TAG)) {
            return;
        }
        // Piercing hunter arrows are not stopped by shields.
        if (arrow instanceof HunterArrow hunter && hunter.kind() == ArrowKind.PIERCING) return;
        if (event.getRayTraceResult() instanceof EntityHitResult hit
                && hit.m_82443_() instanceof LivingEntity target
                && target.m_21254_() && facesShield(target, arrow.m_20182_())) {
            // A blocking target facing the shot stops the bolt at the shield, which cancels its
            // pierce through.
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT);
        }
    }

    /** True when the target faces the shot's origin on the horizontal plane. */
    public static boolean facesShield(LivingEntity target, Vec3 shotOrigin) {
        Vec3 toShooter = shotOrigin.m_82505_(target.m_20182_()).m_82541_();
        // Height is dropped so only horizontal facing counts. Only the sign of the dot product
        // matters, so the flattened vector is not renormalised.
        Vec3 flat = new Vec3(toShooter.f_82479_, 0, toShooter.f_82481_);
        return flat.m_82526_(target.m_20252_(1f)) < 0;
    }
}
