package com.zenrovel.entity;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.goal.CowboyCatchGoal;
import com.zenrovel.entity.goal.CowboyRideGoal;
import com.zenrovel.entity.goal.CowboyShootGoal;
import com.zenrovel.entity.goal.CowboyWhipGoal;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.village.Cowboys;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;

/**
 * A zombie that rides a horse, cracks a whip, catches targets and fires a crossbow.
 * <p>
 * It keeps track of the horse it arrived on, the mount it should return to, and the captives it
 * has on ropes.
 */

public class CowboyZombie extends SpecialZombieBase implements CrossbowAttackMob {

   // Pose over the wire: 0 idle, 1 riding in, 2 winding up, 3 cracked, 4 charging, 5 aiming, 6 leading home.
   // Drives leg and arm animation.
   public static final byte POSE_IDLE = 0;
   public static final byte POSE_RIDE = 1;
   public static final byte POSE_WINDUP = 2;
   public static final byte POSE_CRACK = 3;
   public static final byte POSE_CHARGE = 4;
   public static final byte POSE_AIM = 5;
   public static final byte POSE_LEAD = 6;


   // Save key for the stored horse tag.
   public static final String HORSE_KEY = "Horse";

   // Save key for the whip's ready tick, the whip cooldown in ticks, and how long the crack pose is held.
   public static final String WHIP_KEY = "WhipAt";
   public static final int WHIP_COOLDOWN = 100;
   public static final int CRACK_SHOW = 8;

   // Base movement speed.
   public static final double SPEED = 0.18;

   private static final EntityDataAccessor<Byte> DATA_POSE = SynchedEntityData
      .m_135353_(CowboyZombie.class, EntityDataSerializers.f_135027_);

   // Game time when the whip can next crack, and whether the crossbow has fired since the whip
   // last cracked.
   private long whipAt;
   private boolean shotSinceCrack;

   // The stored horse, as a saved entity tag.
   @Nullable
   private CompoundTag horse;

   // The horse to mount again when dismounted.
   @Nullable
   public UUID mountId;

   // Tick this pose was last set.
   private int poseSince;

   // Captives on ropes, by entity id.
   private java.util.List<UUID> ropes = java.util.List.of();

   // Captives counted without a live entity.
   private int paperRopes;

   // Client tick of the last pose change, for animation.
   public int poseTick;


   // The pose to fall back to: idle on foot, riding when mounted, leading when mounted with captives.
   private byte resting() {
      // Nested choice: a dismounted cowboy rests idle even while it still has captives, and the
      // leading pose applies only when mounted with at least one captive.
      return !m_20159_() ? POSE_IDLE : !hasCaptives() ? POSE_RIDE : POSE_LEAD;
   }

   public CowboyZombie(EntityType<? extends CowboyZombie> p_34299_, Level p_34300_) {
      super(p_34299_, p_34300_);

      // Experience dropped on death.
      this.f_21364_ = 15;

      // Starts with a crossbow that rarely drops.
      this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42717_));
      this.m_21409_(EquipmentSlot.MAINHAND, 0.05F);

      this.m_21553_(false);
   }

   public static AttributeSupplier.Builder m_34328_() {
      return Zombie.m_34328_()
         .m_22268_(Attributes.f_22276_, 40.0D)
         .m_22268_(Attributes.f_22284_, 2.0D)
         .m_22268_(Attributes.f_22281_, 4.0D)
         .m_22268_(Attributes.f_22279_, SPEED)
         .m_22268_(Attributes.f_22277_, 32.0D)
         .m_22268_(Attributes.f_22287_, 0.0D);
   }


   @Override
   protected void m_8099_() {
      // The catch goal shares top priority with floating, and the whip outranks riding and
      // shooting, which share priority 3.
      this.f_21345_.m_25352_(0, new FloatGoal(this));
      this.f_21345_.m_25352_(0, new CowboyCatchGoal(this));
      this.f_21345_.m_25352_(2, new CowboyWhipGoal(this));
      this.f_21345_.m_25352_(3, new CowboyRideGoal(this));
      this.f_21345_.m_25352_(3, new CowboyShootGoal(this));
      this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0D));
      this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
      this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));

      this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));

      this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
      this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, true));
   }


   @Override
   protected void m_8097_() {
      super.m_8097_();
      this.f_19804_.m_135372_(DATA_POSE, POSE_IDLE);
   }

   @Override
   public void m_7350_(EntityDataAccessor<?> pKey) {
      super.m_7350_(pKey);
      // Restart the animation on every pose change.
      if (DATA_POSE.equals(pKey)) this.poseTick = this.f_19797_;
   }

   public byte cowboyPose() { return this.f_19804_.m_135370_(DATA_POSE); }

   public void setCowboyPose(byte pose) {
      // Setting the pose it already has does nothing, so poseSince keeps the tick of the real
      // change and the crack timer in aiStep is not restarted.
      if (this.cowboyPose() == pose) return;
      this.f_19804_.m_135381_(DATA_POSE, pose);
      this.poseSince = this.f_19797_;
   }

   // Returns to the resting pose: always when only is negative, otherwise only from that pose.
   public void rest(int only) {
      byte now = this.cowboyPose();
      // A non-negative argument returns to rest only if the current pose is still that one, so a
      // goal does not override a pose another goal has since set.
      if (only < 0 || now == only) this.setCowboyPose(this.resting());
   }

   @Override
   public void m_8107_() {
      super.m_8107_();
      if (this.m_9236_().f_46443_ || !this.m_6084_()) return;

      byte pose = this.cowboyPose();

      // End the crack pose after it has shown, and keep the resting poses in line with mount and captives.
      boolean still = pose == POSE_IDLE || pose == POSE_RIDE || pose == POSE_LEAD;
      // The crack pose ends CRACK_SHOW ticks after it was set, so 8 ticks at 20 per second is 0.4
      // seconds. A resting pose that no longer matches the mount or captive state is corrected on
      // the same tick, but winding up, charging and aiming are left to their goals.
      if ((pose == POSE_CRACK && this.f_19797_ - this.poseSince >= CRACK_SHOW) || (still && pose != this.resting())) {
         this.rest(-1);
      }

      // Once a second while on foot, remount the remembered horse when it is close, or forget it
      // when it is gone, dead, no longer a mount or too far away.
      if ((this.f_19797_ % 20) == 0 && !this.m_20159_() && this.mountId != null
         && this.m_9236_() instanceof ServerLevel server) {
         Entity mount = server.m_8791_(this.mountId);
         // Distances are squared: 256.0 is 16 blocks, beyond which the horse is forgotten. Any
         // failed check clears mountId, so the lookup stops once the horse is lost.
         if (!(mount instanceof AbstractHorse h) || !h.m_6084_() || !Cowboys.isMount(h) || h.m_20280_(this) > 256.0) {
            this.mountId = null;
         } else if (h.m_20280_(this) <= 9.0 && !h.m_20160_()) {
            this.m_7998_(h, true);
         }
      }
   }

   public boolean whipReady() { return this.m_9236_().m_46467_() >= this.whipAt; }

   public void whipUsed() {
      this.whipAt = this.m_9236_().m_46467_() + WHIP_COOLDOWN;
      this.shotSinceCrack = false;
   }

   /**
    * A miss starts the same cooldown as a hit but keeps shotSinceCrack, so the reload limit from
    * an earlier shot still holds.
    */
   public void whipMissed() { this.whipAt = this.m_9236_().m_46467_() + WHIP_COOLDOWN; }

   // The whip may be used when ready and the crossbow is neither loading nor loaded.
   public boolean whipTurn() { return this.whipReady() && !this.reloading() && !this.loaded(); }

   // Sets the game time the whip is next ready at.
   public void holdWhip(long until) { this.whipAt = until; }

   public boolean hasCaptives() { return this.captives() > 0; }

   public int captives() { return this.ropes.size() + this.paperRopes; }

   public java.util.List<UUID> ropes() { return this.ropes; }

   public int paperRopes() { return this.paperRopes; }

   public void setRopes(java.util.List<UUID> live, int paper) {
      // The list is copied so later changes to the caller's list do not reach the captive count.
      // An empty input shares the immutable empty list instead.
      this.ropes = live.isEmpty() ? java.util.List.of() : new java.util.ArrayList<>(live);
      this.paperRopes = paper;
   }

   // A valid target: present, alive, and not a creative or spectator player.
   public static boolean fair(@Nullable LivingEntity target) {
      // Creative and spectator players are excluded, and so is a null or dead target.
      return target != null && target.m_6084_() && (!(target instanceof Player p) || (!p.m_7500_() && !p.m_5833_()));
   }

   // Hands over the stored horse tag and clears it.
   @Nullable
   public CompoundTag takeHorse() {
      CompoundTag tag = this.horse;
      this.horse = null;
      return tag;
   }

   // Stores a copy of the given horse tag.
   public void giveHorse(CompoundTag tag) { this.horse = tag.m_6426_(); }

   // The home nest id from the mind, else from the nest link tag, else 0.
   public int nestId() {
      ZombieMind mind = ZombieMind.get(this);
      if (mind != null && mind.home != null) return mind.home.nestId;
      CompoundTag nb = NestLink.tag(this);
      // A missing or empty link tag gives 0, so callers read 0 as having no nest.
      return nb == null || nb.m_128456_() ? 0 : NestLink.read(nb).nestId;
   }

   @Override
   public void m_7380_(CompoundTag pCompound) {
      super.m_7380_(pCompound);
      pCompound.m_128356_(WHIP_KEY, this.whipAt);
      // A copy is written so the saved tag does not share state with the stored horse.
      if (this.horse != null) pCompound.m_128365_(HORSE_KEY, this.horse.m_6426_());
   }

   @Override
   public void m_7378_(CompoundTag pCompound) {
      super.m_7378_(pCompound);
      // Uncharge a loaded crossbow that holds no arrow.
      ItemStack aim = this.m_21205_();
      // Runs after the superclass has loaded the held item, so it sees the saved crossbow. Only a
      // crossbow charged with something other than an arrow is uncharged here.
      if (aim.m_41720_() instanceof CrossbowItem && CrossbowItem.m_40932_(aim) && !CrossbowItem.m_40871_(aim, Items.f_42412_))
         CrossbowItem.m_40884_(aim, false);
      this.whipAt = pCompound.m_128454_(WHIP_KEY);
      // Tag type 10 is a compound. A missing or wrong-typed entry leaves no stored horse rather
      // than an empty tag.
      this.horse = pCompound.m_128425_(HORSE_KEY, 10) ? pCompound.m_128469_(HORSE_KEY).m_6426_() : null;
   }


   public boolean holdsCrossbow() { return this.m_21205_().m_41720_() instanceof CrossbowItem; }

   public boolean loaded() { return this.holdsCrossbow() && CrossbowItem.m_40932_(this.m_21205_()); }

   // Currently drawing a crossbow.
   public boolean reloading() { return this.m_6117_() && this.m_21211_().m_41720_() instanceof CrossbowItem; }

   // May reload: holding an unloaded crossbow, and either no shot since the last crack or enough
   // time left before the whip is ready to finish reloading.
   public boolean mayReload() {
      // Together with whipTurn, which blocks the whip while the crossbow is drawn or loaded, this
      // alternates the two weapons: crack, shoot once, then reload only if there is time.
      return this.holdsCrossbow() && !this.loaded()
         && (!this.shotSinceCrack || this.whipAt - this.m_9236_().m_46467_() >= CowboyShootGoal.reloadTicks(this.m_20159_()));
   }

   @Override
   public boolean m_5886_(ProjectileWeaponItem pProjectileWeapon) { return pProjectileWeapon == Items.f_42717_; }

   @Override
   public boolean m_7243_(ItemStack pItemstack) { return false; }


   @Override
   protected boolean m_5884_() { return false; }

   @Override
   public void m_6136_(boolean pIsCharging) {}

   @Override
   public void m_5811_(LivingEntity pTarget, ItemStack pCrossbowStack, Projectile pProjectile, float pProjectileAngle) {
      this.m_32322_(this, pTarget, pProjectile, pProjectileAngle, 1.6F);
   }

   @Override
   public void m_5847_() {
      // Resets the charge counter and marks a shot, which limits mayReload until the whip next
      // cracks. The damage reset on the held crossbow keeps it from wearing out.
      this.f_20891_ = 0;
      this.shotSinceCrack = true;
      this.m_21205_().m_41721_(0);
   }

   @Override
   public void m_6504_(LivingEntity pTarget, float pVelocity) {
      this.m_32336_(this, 1.6F);
      ItemStack held = this.m_21205_();
      // After a ranged attack the crossbow is left uncharged, so loaded() is false and the next
      // shot needs a reload.
      if (held.m_41720_() instanceof CrossbowItem) CrossbowItem.m_40884_(held, false);
   }
}
