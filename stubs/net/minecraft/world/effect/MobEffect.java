// Stand-in for Minecraft's MobEffect: a status effect with its tick behaviour and attribute modifiers.
package net.minecraft.world.effect;
import java.util.*; import net.minecraft.core.registries.BuiltInRegistries; import net.minecraft.network.chat.Component; import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity; import net.minecraft.world.entity.LivingEntity; import net.minecraft.world.entity.MobType; import net.minecraft.world.entity.ai.attributes.*;
import net.minecraft.world.entity.player.Player; import net.minecraft.world.item.ItemStack; import net.minecraft.world.item.Items;
public class MobEffect {
  private final Map<Attribute, AttributeModifier> modifiers = new LinkedHashMap<>(); private final MobEffectCategory category; private final int color; private String descriptionId;
  protected MobEffect(MobEffectCategory c, int color) { category = c; this.color = color; }
  public static MobEffect m_19453_(int id) { return BuiltInRegistries.f_256974_.m_7942_(id - 1); }
  public static int m_19459_(MobEffect e) { return BuiltInRegistries.f_256974_.m_7447_(e) + 1; }
  public void m_6742_(LivingEntity e, int amp) {
    if (this == MobEffects.f_19605_) { if (e.m_21223_() < e.m_21233_()) e.m_5634_(1.0F); }
    else if (this == MobEffects.f_19614_) { if (e.m_21223_() > 1.0F) e.m_6469_(e.m_269291_().m_269425_(), 1.0F); }
    else if (this == MobEffects.f_19615_) e.m_6469_(e.m_269291_().m_269251_(), 1.0F);
    else if (this == MobEffects.f_19612_ && e instanceof Player p) p.m_36399_(0.005F * (amp + 1));
    else if (this == MobEffects.f_19618_ && e instanceof Player p) { if (!e.m_9236_().m_5776_()) p.m_36324_().m_38707_(amp + 1, 1.0F); }
    else if (this == MobEffects.f_19601_ && !e.m_21222_() || this == MobEffects.f_19602_ && e.m_21222_()) e.m_5634_(Math.max(4 << amp, 0));
    else if (this == MobEffects.f_19602_ && !e.m_21222_() || this == MobEffects.f_19601_ && e.m_21222_()) e.m_6469_(e.m_269291_().m_269425_(), 6 << amp);
  }
  public void m_19461_(Entity src, Entity indirect, LivingEntity e, int amp, double health) {
    if (this == MobEffects.f_19601_ && !e.m_21222_() || this == MobEffects.f_19602_ && e.m_21222_()) e.m_5634_((float) ((int) (health * (4 << amp) + 0.5)));
    else if (this == MobEffects.f_19602_ && !e.m_21222_() || this == MobEffects.f_19601_ && e.m_21222_()) {
      int d = (int) (health * (6 << amp) + 0.5); DamageSource s = src == null ? e.m_269291_().m_269425_() : e.m_269291_().m_269104_(src, indirect); e.m_6469_(s, d);
    } else m_6742_(e, amp);
  }
  public boolean m_6584_(int dur, int amp) {
    int k = this == MobEffects.f_19605_ ? 50 >> amp : this == MobEffects.f_19614_ ? 25 >> amp : this == MobEffects.f_19615_ ? 40 >> amp : -1;
    if (k >= 0) return k <= 0 || dur % k == 0;
    return this == MobEffects.f_19612_;
  }
  public boolean m_8093_() { return false; }
  protected String m_19480_() { if (descriptionId == null) descriptionId = net.minecraft.Util.m_137492_("effect", BuiltInRegistries.f_256974_.m_7981_(this)); return descriptionId; }
  public String m_19481_() { return m_19480_(); }
  public MobEffectCategory m_19483_() { return category; }
  public int m_19484_() { return color; }
  public MobEffect m_19472_(Attribute a, String uuid, double amount, AttributeModifier.Operation op) { modifiers.put(a, new AttributeModifier(UUID.fromString(uuid), this::m_19481_, amount, op)); return this; }
  /**
   * Removing health boost does not cut health down to the new maximum here; vanilla does.
   */
  public void m_6386_(LivingEntity e, AttributeMap map, int amp) {
    modifiers.forEach((a, m) -> { AttributeInstance i = map.m_22146_(a); if (i != null) i.m_22130_(m); });
    if (this == MobEffects.f_19617_) e.m_7911_(e.m_6103_() - 4 * (amp + 1));
  }
  public void m_6385_(LivingEntity e, AttributeMap map, int amp) {
    modifiers.forEach((a, m) -> { AttributeInstance i = map.m_22146_(a); if (i != null) { i.m_22130_(m); i.m_22125_(new AttributeModifier(m.m_22209_(), m_19481_() + " " + amp, m_7048_(amp, m), m.m_22217_())); } });
    if (this == MobEffects.f_19617_) e.m_7911_(e.m_6103_() + 4 * (amp + 1));
  }
  public double m_7048_(int amp, AttributeModifier m) {
    if (this == MobEffects.f_19600_ || this == MobEffects.f_19613_) return (this == MobEffects.f_19600_ ? 3.0 : -4.0) * (amp + 1);
    return m.m_22218_() * (amp + 1);
  }
  public List<ItemStack> getCurativeItems() { List<ItemStack> l = new ArrayList<>(); l.add(new ItemStack(Items.f_42455_)); return l; }
}
