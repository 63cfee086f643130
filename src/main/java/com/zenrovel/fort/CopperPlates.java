package com.zenrovel.fort;

import com.zenrovel.SZConfig;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.event.ModDays;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.Tags;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.EntityStruckByLightningEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Copper plates worn by an iron golem in its chest slot, recognised by the item
 * ({@link ModItems#COPPER_GOLEM_ARMOR}).
 *
 * <ul>
 *   <li><b>Protection</b>: the plates take a share of non-bypassing damage, smaller at each
 *       oxidation stage ({@link #protection}).</li>
 *   <li><b>Ageing</b>: every {@value #AGE_EVERY} ticks unwaxed plates step up oxidation stages
 *       for each {@link SZConfig#fortCopperOxidiseDays} days passed ({@link #age}).</li>
 *   <li><b>Lightning</b>: a bolt striking a plated golem is cancelled and charges the plates.</li>
 *   <li><b>Storms</b>: under open thunder sky the plates charge for a shorter spell ({@link #stormCharge}).</li>
 * </ul>
 *
 * <p>A charged golem's hits on foes add {@link SZConfig#fortGolemShockDamage} and stun the victim
 * unless it is a {@link MutantZombie} ({@link #onHurt}). Mobs that have learned about copper golems
 * circle instead of attacking for a while ({@link #onAttack}). Players wax, scrape or shear the
 * plates ({@link #onInteract}). The {@code test*} counters are for gametests.</p>
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class CopperPlates {

    /** Persistent-data key: game time until which a mob circles instead of attacking. */
    public static final String CIRCLE = "SzCircleUntil";
    /** Ticks a circle lasts once begun. */
    public static final int CIRCLE_TICKS = 20;
    /** Ticks after a circle ends before a new one may begin. */
    public static final int CIRCLE_AGAIN = 200;
    /** Test counters — circlings begun, golems shocked, bolts taken (never read by real logic). */
    public static int testCircled, testShocks, testBolts;

    /**
     * Share of the configured protection kept at each oxidation stage:
     * {@code STAGE_SHARE[s] * SZConfig.fortCopperProtection} is the fraction of a hit the plates absorb.
     */
    private static final float[] STAGE_SHARE = {1.0F, 0.75F, 0.5F, 0.25F};

    /** While worn, how often (ticks) the plates are aged. */
    public static final int AGE_EVERY = 1200;
    /** How often (ticks) a plated golem checks for a storm charge. */
    public static final int CHARGE_EVERY = 200;

    /** Storm charge duration (game ticks ahead). */
    public static final int STORM_CHARGE = 6000;
    /** Lightning charge duration (game ticks ahead). */
    public static final int BOLT_CHARGE = 24_000;

    /** How long a shocked foe is stunned (~1s). */
    public static final int SHOCK_STUN = 20;

    private CopperPlates() {}

    /**
     * The plates currently worn, or {@link ItemStack#EMPTY} — only iron golems wear them.
     */
    public static ItemStack plates(LivingEntity golem) {
        ItemStack chest = golem instanceof IronGolem g
                ? g.m_6844_(EquipmentSlot.CHEST) : ItemStack.f_41583_;
        return chest.m_150930_(ModItems.COPPER_GOLEM_ARMOR.get()) ? chest : ItemStack.f_41583_;
    }

    /**
     * Dress {@code golem} in {@code plates}, stamping the present day into the item so its ageing
     * has a clock to start from. Returns whatever was worn before (or empty) — the caller hands it
     * back or drops it.
     */
    public static ItemStack fit(IronGolem golem, ItemStack plates) {
        // The old chest item is copied before the new plates replace it, so what is returned is
        // not the stack the slot just gave up.
        ItemStack old = golem.m_6844_(EquipmentSlot.CHEST).m_41777_();
        CompoundTag tag = plates.m_41784_();
        // Fitting always restamps the day, even on plates that carried a stamp, so time spent off
        // the golem never counts toward oxidation.
        tag.m_128356_(CopperPlatesItem.DAY, ModDays.day(golem.m_9236_()));
        golem.m_8061_(EquipmentSlot.CHEST, plates);
        // A drop chance above 1 makes the drop certain and also skips the durability loss that
        // vanilla gives ordinary equipment drops.
        golem.m_21409_(EquipmentSlot.CHEST, 2.0F); // always dropped when the golem dies
        golem.m_9236_().m_6263_(null, golem.m_20185_(), golem.m_20186_(), golem.m_20189_(),
                SoundEvents.f_11677_, SoundSource.NEUTRAL, 1.0F, 0.8F);
        golem.m_9236_().m_6263_(null, golem.m_20185_(), golem.m_20186_(), golem.m_20189_(),
                SoundEvents.f_144119_, SoundSource.NEUTRAL, 1.0F, 1.0F);
        return old;
    }

    /**
     * The fraction of damage {@code plates} absorb: the configured protection scaled by the
     * oxidation stage, or {@code 0} without plates.
     */
    public static float protection(ItemStack plates) {
        // The stage is clamped to 0..3 by CopperPlatesItem.stage, so the array index cannot go out
        // of range.
        return plates.m_41619_() ? 0.0F
                : SZConfig.fortCopperProtection() * STAGE_SHARE[CopperPlatesItem.stage(plates)];
    }

    /**
     * Step the plates up one oxidation stage per {@link SZConfig#fortCopperOxidiseDays} days since
     * their stamped day, up to {@link CopperPlatesItem#MAX_STAGE}. Waxed plates never age. The stamp
     * advances only by the days used, so partial progress carries over.
     *
     * @return {@code true} if the plates stepped up a stage
     */
    public static boolean age(IronGolem golem) {
        ItemStack plates = plates(golem);
        if (plates.m_41619_()) return false;
        CompoundTag tag = plates.m_41784_();
        long today = ModDays.day(golem.m_9236_());
        // A missing stamp starts the clock today and does not age; this handles plates that
        // reached the slot without going through fit.
        if (!tag.m_128441_(CopperPlatesItem.DAY)) {
            // Unstamped plates start their clock today.
            tag.m_128356_(CopperPlatesItem.DAY, today);
            return false;
        }
        int stage = CopperPlatesItem.stage(plates);
        if (CopperPlatesItem.waxed(plates) || stage >= CopperPlatesItem.MAX_STAGE) return false;
        int period = SZConfig.fortCopperOxidiseDays();
        long since = tag.m_128454_(CopperPlatesItem.DAY);
        // Integer division drops partial periods. For example, with a period of 5, a stamp on day
        // 10 and today being day 23, steps is 2 and the new stamp is day 20, so 3 days carry over.
        long steps = (today - since) / period;
        // Steps can be negative if the current day falls below the stamp, and such cases are
        // ignored here as well.
        if (steps <= 0) return false;
        // When capped at MAX_STAGE, the stamp advances only by the stages actually gained, not by
        // every step that elapsed.
        int next = (int) Math.min(CopperPlatesItem.MAX_STAGE, stage + steps);
        tag.m_128405_(CopperPlatesItem.STAGE, next);
        tag.m_128356_(CopperPlatesItem.DAY, since + (long) (next - stage) * period);
        // The changed stack is written back into the slot so the equipment change reaches clients.
        golem.m_8061_(EquipmentSlot.CHEST, plates);
        return true;
    }

    /**
     * Charge the worn plates to at least {@code until} (game time); a longer existing charge is kept.
     */
    public static void charge(IronGolem golem, long until) {
        ItemStack plates = plates(golem);
        if (plates.m_41619_()) return;
        // A charge is only ever extended here. A storm charge never shortens a longer charge left
        // by a bolt.
        if (CopperPlatesItem.chargedUntil(plates) < until) {
            plates.m_41784_().m_128356_(CopperPlatesItem.CHARGED, until);
            golem.m_8061_(EquipmentSlot.CHEST, plates);
        }
    }

    /**
     * Is it thundering in {@code level}? {@link SZConfig#testThunder}, when set, overrides the weather.
     */
    public static boolean thundering(Level level) {
        return SZConfig.testThunder != null ? SZConfig.testThunder : level.m_46470_();
    }

    /**
     * A plated golem under open sky during a thunderstorm gets a storm charge.
     *
     * @return {@code true} if the plates were charged
     */
    public static boolean stormCharge(IronGolem golem) {
        if (plates(golem).m_41619_() || !thundering(golem.m_9236_())) return false;
        Level level = golem.m_9236_();
        // The golem counts as under cover if the motion-blocking surface is higher than the top of
        // its bounding box. A roof at exactly the golem's top still lets it charge.
        if (level.m_6924_(Heightmap.Types.MOTION_BLOCKING, golem.m_146903_(), golem.m_146907_())
                > golem.m_20191_().f_82292_) return false; // under cover — no sky, no charge
        charge(golem, level.m_46467_() + STORM_CHARGE);
        return true;
    }

    /* ===================================================================================
       The body work: ageing, storm-charging, and the idle glint that says "charged".
       =================================================================================== */

    /**
     * Server-side, for plated iron golems: every {@code CHARGE_EVERY} ticks try a storm charge,
     * every {@code AGE_EVERY} ticks age the plates, and every second show a glint while charged.
     * Ticks are staggered by entity id.
     */
    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof IronGolem golem)
                || golem.m_9236_().f_46443_ || plates(golem).m_41619_()) return;
        // Adding the entity id staggers the checks, so not every golem does its work on the same
        // tick.
        int t = golem.f_19797_ + golem.m_19879_();
        if (t % CHARGE_EVERY == 0) stormCharge(golem);
        if (t % AGE_EVERY == 0) age(golem);
        // The second plates() call reads the stack again, since stormCharge or age above may have
        // put a new stack into the slot.
        if (t % 20 == 0 && CopperPlatesItem.charged(plates(golem), golem.m_9236_().m_46467_())
                && golem.m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_175830_,
                    golem.m_20185_(), golem.m_20186_() + 1.9, golem.m_20189_(),
                    3, 0.6, 0.4, 0.6, 0.05); // faint electric glint
        }
    }

    /* ===================================================================================
       Combat: damage redirect, shock, and the circle-strafe behaviour.
       =================================================================================== */

    /**
     * <ul>
     *   <li><b>Plated golem hurt</b>: unless the damage bypasses armour, reduce it by
     *       {@link #protection} scaled by {@link Lessons#factor} for the attacker.</li>
     *   <li><b>Plated golem hits a foe</b>: the foe meets the copper-golem lesson ({@link Lessons#met}).</li>
     *   <li><b>Charged golem hits a foe</b>: add {@link SZConfig#fortGolemShockDamage}, stun the victim
     *       unless it is a {@link MutantZombie}, and show sparks with a shock sound.</li>
     * </ul>
     */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) return;
        // The plates absorb their share of the hit on the golem.
        ItemStack worn = plates(victim);
        // The share comes from the golem's plates. Damage tagged as bypassing armour skips the
        // reduction but still goes on to the shock logic below.
        if (!worn.m_41619_() && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            float share = protection(worn)
                    * (float) Lessons.factor(DefenceKind.COPPER_GOLEM, event.getSource().m_7639_());
            // Lessons.factor is applied with the attacker, which may be null. For example, a
            // protection of 0.4 at stage 1 gives 0.3, so a 10-point hit becomes 7 when the factor
            // is 1.
            event.setAmount(event.getAmount() * (1.0F - share));
        }
        // A foe struck directly by a plated golem learns about copper golems.
        if (event.getSource().m_7639_() instanceof IronGolem muGolem
                && event.getSource().m_7640_() == muGolem && !plates(muGolem).m_41619_()
                && HunterRules.foe(victim)) {
            Lessons.met(victim, DefenceKind.COPPER_GOLEM);
        }
        // Shock needs only a charged golem hitting directly. plates() is empty without armour, and
        // charged() then reads 0, so an unplated golem never shocks.
        if (!(event.getSource().m_7639_() instanceof IronGolem golem)
                || event.getSource().m_7640_() != golem) return;
        if (!HunterRules.foe(victim)) return;                          // real foes only
        ItemStack plates = plates(golem);
        if (!CopperPlatesItem.charged(plates, golem.m_9236_().m_46467_())) return;

        float bonus = SZConfig.fortGolemShockDamage();
        event.setAmount(event.getAmount() + bonus);
        testShocks++;
        testLastShock = bonus;

        // Mutant zombies take the bonus damage but are never stunned.
        if (!(victim instanceof MutantZombie)) {
            StunnedEffect.stun(victim, SHOCK_STUN);
        }
        // The spark-shower, server-side so every client sees it.
        if (victim.m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_175830_, victim.m_20185_(),
                    victim.m_20186_() + victim.m_20206_() * 0.6, victim.m_20189_(),
                    16, victim.m_20205_() * 0.5, victim.m_20206_() * 0.3, victim.m_20205_() * 0.5, 0.2);
            server.m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                    ModSounds.GOLEM_SHOCK.get(), SoundSource.NEUTRAL, 1.0F, 1.4F);
        }
    }

    /* ===================================================================================
       Lightning: cancel the bolt, charge the plates.
       =================================================================================== */

    /** Lightning striking a plated golem is cancelled, and the plates take a long charge. */
    @SubscribeEvent
    public static void onLightning(EntityStruckByLightningEvent event) {
        if (!(event.getEntity() instanceof IronGolem golem) || plates(golem).m_41619_()) return;
        // The bolt is cancelled on both sides, so the golem takes no lightning damage anywhere.
        // The charge is applied only on the server.
        event.setCanceled(true);
        if (golem.m_9236_().f_46443_) return;
        testBolts++;
        charge(golem, golem.m_9236_().m_46467_() + BOLT_CHARGE);
    }

    /* ===================================================================================
       Foe behaviour: a mob that has learned about copper golems circles before attacking.
       =================================================================================== */

    /**
     * A melee attack on a plated golem by a mob with copper-golem lesson level ≥ 1 starts a circle
     * of {@link #CIRCLE_TICKS} ticks (at most once per {@link #CIRCLE_AGAIN} ticks after the last one
     * ended). While circling, the attack is cancelled and the mob strafes sideways, the direction
     * chosen by its entity id.
     */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_ || !(victim instanceof IronGolem)) return;
        if (plates(victim).m_41619_()) return;
        // Only direct melee attacks by a mob.
        if (!(event.getSource().m_7640_() instanceof Mob zombie)
                || !(event.getSource().m_7639_() == zombie)) return;
        if (Lessons.level(zombie, DefenceKind.COPPER_GOLEM) <= 0) return;

        long now = victim.m_9236_().m_46467_();
        CompoundTag data = zombie.getPersistentData();
        // Start a new circle if none was begun or the last one is long over.
        long ready = data.m_128454_(CIRCLE);
        // The value stored is the end of the circle. For example, with CIRCLE_AGAIN at 200, a
        // circle ending at tick 1020 cannot be followed by another until after tick 1220.
        if (ready <= 0 || now - ready > CIRCLE_AGAIN) {
            ready = now + CIRCLE_TICKS;
            data.m_128356_(CIRCLE, ready);
        }
        // Attacks between the end of one circle and the next restart go through normally.
        if (now < ready) {
            event.setCanceled(true);                       // no damage from this attack
            // Strafe sideways without moving forward; direction alternates by entity id.
            zombie.m_21566_().m_24988_(0.0F, (zombie.m_19879_() & 1) == 0 ? 0.6F : -0.6F);
            testCircled++;
        }
    }

    /** Test-readable: how hard the last shock hit. */
    public static float testLastShock;

    /**
     * Player right-click on a plated golem:
     *
     * <ul>
     *   <li><b>Honeycomb</b> on unwaxed plates: wax them (the comb is used up unless creative).</li>
     *   <li><b>Axe scrape</b> on waxed or oxidised plates: remove the wax, else one oxidation stage;
     *       the ageing clock restarts and the tool takes 1 damage.</li>
     *   <li><b>Shears while sneaking</b>: take the plates off into the inventory (dropped if full);
     *       the shears take 1 damage.</li>
     * </ul>
     * Any other click is left alone; a handled one is cancelled with a sided success.
     */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof IronGolem golem) || !golem.m_6084_()) return;
        ItemStack plates = plates(golem);
        if (plates.m_41619_()) return;                             // no plates, nothing to handle
        Player player = event.getEntity();
        ItemStack held = event.getItemStack();
        Level level = golem.m_9236_();
        // The result is fixed before any branch runs: success on the client, consume on the
        // server, matching the side that handles the click.
        InteractionResult result = InteractionResult.m_19078_(level.f_46443_);
        // Honeycomb on plates that are already waxed falls through to the axe and shears checks. A
        // honeycomb is neither, so the click is left alone.
        if (held.m_150930_(Items.f_42784_) && !CopperPlatesItem.waxed(plates)) {
            // Honeycomb: wax the plates.
            if (!level.f_46443_) {
                plates.m_41784_().m_128379_(CopperPlatesItem.WAXED, true);
                golem.m_8061_(EquipmentSlot.CHEST, plates);
                if (!player.m_150110_().f_35937_) held.m_41774_(1);
                effect(golem, SoundEvents.f_144178_, ParticleTypes.f_175828_);
            }
        } else if (held.canPerformAction(ToolActions.AXE_SCRAPE)
                && (CopperPlatesItem.waxed(plates) || CopperPlatesItem.stage(plates) > 0)) {
            // Unwax first, else scrape off one stage; the ageing clock restarts today.
            if (!level.f_46443_) {
                CompoundTag tag = plates.m_41784_();
                if (CopperPlatesItem.waxed(plates)) {
                    tag.m_128473_(CopperPlatesItem.WAXED);
                    effect(golem, SoundEvents.f_144060_, ParticleTypes.f_175829_);
                } else {
                    // This branch is reached only when the stage is above 0, so it never drops
                    // below zero.
                    tag.m_128405_(CopperPlatesItem.STAGE, CopperPlatesItem.stage(plates) - 1);
                    effect(golem, SoundEvents.f_144059_, ParticleTypes.f_175831_);
                }
                // Scraping restarts the clock at today and drops any partial progress, unlike
                // age(), which carries it over.
                tag.m_128356_(CopperPlatesItem.DAY, ModDays.day(level));
                golem.m_8061_(EquipmentSlot.CHEST, plates);
                held.m_41622_(1, player, p -> p.m_21190_(event.getHand())); // the tool's one wear
            }
        } else if (held.m_204117_(Tags.Items.SHEARS) && player.m_36341_()) {
            // Sneaking with shears: take the plates off into the inventory, or drop them.
            if (!level.f_46443_) {
                // The plates are copied before the slot is cleared. The copy is what goes to the
                // player.
                ItemStack old = plates.m_41777_();
                golem.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
                // If the player's inventory cannot take the plates, they are dropped at the player
                // rather than lost.
                if (!player.m_150109_().m_36054_(old)) player.m_36176_(old, false);
                held.m_41622_(1, player, p -> p.m_21190_(event.getHand()));
                level.m_6263_(null, golem.m_20185_(), golem.m_20186_(), golem.m_20189_(),
                        SoundEvents.f_11677_, SoundSource.PLAYERS, 1.0F, 0.6F);
            }
        } else {
            return;                                               // nothing for the plates to handle
        }
        // Cancelling stops the vanilla interaction, such as a golem taking or giving items, from
        // also running on this click.
        event.setCancellationResult(result);
        event.setCanceled(true);
    }

    /** Sound and particles for waxing and scraping. */
    private static void effect(IronGolem golem, SoundEvent sound, ParticleOptions mote) {
        golem.m_9236_().m_6263_(null, golem.m_20185_(), golem.m_20186_() + 1.4, golem.m_20189_(),
                sound, SoundSource.PLAYERS, 1.0F, 1.0F);
        if (golem.m_9236_() instanceof ServerLevel server) {
            server.m_8767_(mote, golem.m_20185_(), golem.m_20186_() + 1.6, golem.m_20189_(),
                    12, 0.7, 0.5, 0.7, 0.5);
        }
    }
}
