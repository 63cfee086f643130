// Stand-in for Minecraft's MobEffectInstance: an effect with duration, amplifier and flags, ticking on its entity.
package net.minecraft.world.effect;
import java.util.*; import net.minecraft.core.registries.BuiltInRegistries; import net.minecraft.nbt.CompoundTag; import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity; import net.minecraft.world.item.ItemStack;
public class MobEffectInstance implements Comparable<MobEffectInstance> {
  public static final int f_267377_ = -1;
  private final MobEffect effect; private int duration, amplifier; private boolean ambient, visible, showIcon; private MobEffectInstance hiddenEffect; private List<ItemStack> curativeItems;
  public MobEffectInstance(MobEffect e) { this(e, 0, 0); }
  public MobEffectInstance(MobEffect e, int d) { this(e, d, 0); }
  public MobEffectInstance(MobEffect e, int d, int a) { this(e, d, a, false, true); }
  public MobEffectInstance(MobEffect e, int d, int a, boolean amb, boolean vis) { this(e, d, a, amb, vis, vis); }
  public MobEffectInstance(MobEffect e, int d, int a, boolean amb, boolean vis, boolean icon) { this(e, d, a, amb, vis, icon, null); }
  public MobEffectInstance(MobEffect e, int d, int a, boolean amb, boolean vis, boolean icon, MobEffectInstance hidden) { effect = e; duration = d; amplifier = a; ambient = amb; visible = vis; showIcon = icon; hiddenEffect = hidden; }
  public MobEffectInstance(MobEffectInstance o) { effect = o.effect; setDetailsFrom(o); }
  void setDetailsFrom(MobEffectInstance o) { duration = o.duration; amplifier = o.amplifier; ambient = o.ambient; visible = o.visible; showIcon = o.showIcon; curativeItems = o.curativeItems == null ? null : new ArrayList<>(o.curativeItems); }
  public boolean m_19558_(MobEffectInstance o) {
    // A different effect returns false and leaves this instance untouched; Minecraft only logs a
    // warning and merges anyway.
    if (effect != o.effect) return false; boolean changed = false;
    if (o.amplifier > amplifier) { if (isShorterDurationThan(o)) { MobEffectInstance h = hiddenEffect; hiddenEffect = new MobEffectInstance(this); hiddenEffect.hiddenEffect = h; } amplifier = o.amplifier; duration = o.duration; changed = true; }
    else if (isShorterDurationThan(o)) { if (o.amplifier == amplifier) { duration = o.duration; changed = true; } else if (hiddenEffect == null) hiddenEffect = new MobEffectInstance(o); else hiddenEffect.m_19558_(o); }
    if (!o.ambient && ambient || changed) { ambient = o.ambient; changed = true; }
    if (o.visible != visible) { visible = o.visible; changed = true; }
    if (o.showIcon != showIcon) { showIcon = o.showIcon; changed = true; }
    return changed;
  }
  private boolean isShorterDurationThan(MobEffectInstance o) { return !m_267633_() && (duration < o.duration || o.m_267633_()); }
  public MobEffect m_19544_() { return effect; }
  public int m_19557_() { return duration; }
  public int m_19564_() { return amplifier; }
  public boolean m_19571_() { return ambient; }
  public boolean m_19572_() { return visible; }
  public boolean m_19575_() { return showIcon; }
  public boolean m_267633_() { return duration == f_267377_; }
  public boolean m_19552_(LivingEntity e, Runnable onHiddenChange) {
    if (m_267633_() || duration > 0) {
      // An infinite effect passes duration -1 here, so for f_19605_ at amplifier 0 the check is -1
      // % 50, which is -1 rather than 0, and it never fires; Minecraft passes the entity's tick
      // count instead.
      if (effect.m_6584_(duration, amplifier)) m_19548_(e);
      // Only this instance counts down; Minecraft also counts down the hidden effects underneath
      // it.
      if (!m_267633_()) { --duration;
        if (duration == 0 && hiddenEffect != null) { setDetailsFrom(hiddenEffect); hiddenEffect = hiddenEffect.hiddenEffect; onHiddenChange.run(); } }
    }
    return m_267633_() || duration > 0;
  }
  public void m_19548_(LivingEntity e) { if (m_267633_() || duration > 0) effect.m_6742_(e, amplifier); }
  public String m_19576_() { return effect.m_19481_(); }
  public List<ItemStack> getCurativeItems() { if (curativeItems == null) curativeItems = effect.getCurativeItems(); return curativeItems; }
  public void setCurativeItems(List<ItemStack> l) { curativeItems = l; }
  public boolean isCurativeItem(ItemStack s) { for (ItemStack c : getCurativeItems()) if (ItemStack.m_41656_(c, s)) return true; return false; }
  /**
   * Minecraft also appends ", Particles: false" and ", Show Icon: false" when those flags are off.
   */
  public String toString() { return m_19576_() + (amplifier > 0 ? " x " + (amplifier + 1) : "") + ", Duration: " + (m_267633_() ? "infinite" : duration); }
  public boolean equals(Object o) { return o instanceof MobEffectInstance i && duration == i.duration && amplifier == i.amplifier && ambient == i.ambient && effect.equals(i.effect); }
  public int hashCode() { return Objects.hash(effect, duration, amplifier, ambient); }
  public CompoundTag m_19555_(CompoundTag t) {
    t.m_128359_("forge:id", String.valueOf(BuiltInRegistries.f_256974_.m_7981_(effect))); t.m_128344_("Id", (byte) MobEffect.m_19459_(effect));
    t.m_128344_("Amplifier", (byte) amplifier); t.m_128405_("Duration", duration); t.m_128379_("Ambient", ambient); t.m_128379_("ShowParticles", visible); t.m_128379_("ShowIcon", showIcon);
    if (hiddenEffect != null) t.m_128365_("HiddenEffect", hiddenEffect.m_19555_(new CompoundTag()));
    return t;
  }
  public static MobEffectInstance m_19560_(CompoundTag t) {
    MobEffect e = t.m_128441_("forge:id") ? BuiltInRegistries.f_256974_.m_7745_(ResourceLocation.m_135820_(t.m_128461_("forge:id"))) : MobEffect.m_19453_(t.m_128445_("Id") & 255);
    if (e == null) return null;
    boolean vis = !t.m_128425_("ShowParticles", 1) || t.m_128471_("ShowParticles");
    MobEffectInstance h = t.m_128425_("HiddenEffect", 10) ? m_19560_(t.m_128469_("HiddenEffect")) : null;
    return new MobEffectInstance(e, t.m_128451_("Duration"), Math.max(0, t.m_128445_("Amplifier")), t.m_128471_("Ambient"), vis, t.m_128425_("ShowIcon", 1) ? t.m_128471_("ShowIcon") : vis, h);
  }
  /**
   * Minecraft's ordering also weighs infinite duration and the effect's colour.
   */
  public int compareTo(MobEffectInstance o) { return Integer.compare(o.duration, duration) != 0 && !(ambient ^ o.ambient) ? Integer.compare(duration, o.duration) : Boolean.compare(ambient, o.ambient); }
}
