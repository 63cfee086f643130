// Stand-in for Minecraft's GameRules: the vanilla rule keys with boolean/int values, kept and saved per server.
package net.minecraft.world.level;
import java.util.*;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
public class GameRules {
 private static final Map<Key<?>,Type<?>> GAME_RULE_TYPES=new TreeMap<>(Comparator.comparing(Key::m_46328_));
 /**
  * Only the rules registered below exist here; Minecraft registers more, such as
  * spectatorsGenerateChunks and doLimitedCrafting. m_46163_ writes only these rules, and
  * loadFromTag ignores any other entries in a saved tag.
  */
 public static final Key<BooleanValue> f_46131_=m_46189_("doFireTick",Category.UPDATES,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_46132_=m_46189_("mobGriefing",Category.MOBS,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_46133_=m_46189_("keepInventory",Category.PLAYER,BooleanValue.m_46250_(false));
 public static final Key<BooleanValue> f_46134_=m_46189_("doMobSpawning",Category.SPAWNING,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_46135_=m_46189_("doMobLoot",Category.DROPS,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_46136_=m_46189_("doTileDrops",Category.DROPS,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_46137_=m_46189_("doEntityDrops",Category.DROPS,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_46138_=m_46189_("commandBlockOutput",Category.CHAT,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_46139_=m_46189_("naturalRegeneration",Category.PLAYER,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_46140_=m_46189_("doDaylightCycle",Category.UPDATES,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_46141_=m_46189_("logAdminCommands",Category.CHAT,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_46142_=m_46189_("showDeathMessages",Category.CHAT,BooleanValue.m_46250_(true));
 public static final Key<IntegerValue> f_46143_=m_46189_("randomTickSpeed",Category.UPDATES,IntegerValue.m_46312_(3));
 public static final Key<BooleanValue> f_46144_=m_46189_("sendCommandFeedback",Category.CHAT,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_46145_=m_46189_("reducedDebugInfo",Category.MISC,BooleanValue.m_46250_(false));
 public static final Key<IntegerValue> f_46147_=m_46189_("spawnRadius",Category.PLAYER,IntegerValue.m_46312_(10));
 public static final Key<IntegerValue> f_46149_=m_46189_("maxEntityCramming",Category.MOBS,IntegerValue.m_46312_(24));
 public static final Key<BooleanValue> f_46150_=m_46189_("doWeatherCycle",Category.UPDATES,BooleanValue.m_46250_(true));
 public static final Key<IntegerValue> f_46152_=m_46189_("maxCommandChainLength",Category.MISC,IntegerValue.m_46312_(65536));
 public static final Key<BooleanValue> f_46153_=m_46189_("announceAdvancements",Category.CHAT,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_46154_=m_46189_("disableRaids",Category.MOBS,BooleanValue.m_46250_(false));
 public static final Key<BooleanValue> f_46155_=m_46189_("doInsomnia",Category.SPAWNING,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_46156_=m_46189_("doImmediateRespawn",Category.PLAYER,BooleanValue.m_46250_(false));
 public static final Key<BooleanValue> f_46157_=m_46189_("drowningDamage",Category.PLAYER,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_46158_=m_46189_("fallDamage",Category.PLAYER,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_46159_=m_46189_("fireDamage",Category.PLAYER,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_151485_=m_46189_("freezeDamage",Category.PLAYER,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_46124_=m_46189_("doPatrolSpawning",Category.SPAWNING,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_46125_=m_46189_("doTraderSpawning",Category.SPAWNING,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_220347_=m_46189_("doWardenSpawning",Category.SPAWNING,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_46127_=m_46189_("forgiveDeadPlayers",Category.MOBS,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_46128_=m_46189_("universalAnger",Category.MOBS,BooleanValue.m_46250_(false));
 public static final Key<IntegerValue> f_151486_=m_46189_("playersSleepingPercentage",Category.PLAYER,IntegerValue.m_46312_(100));
 public static final Key<BooleanValue> f_254629_=m_46189_("blockExplosionDropDecay",Category.DROPS,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_254692_=m_46189_("mobExplosionDropDecay",Category.DROPS,BooleanValue.m_46250_(true));
 public static final Key<BooleanValue> f_254705_=m_46189_("tntExplosionDropDecay",Category.DROPS,BooleanValue.m_46250_(false));
 private final Map<Key<?>,Value<?>> rules=new IdentityHashMap<>();
 public GameRules(){for(Map.Entry<Key<?>,Type<?>> e:GAME_RULE_TYPES.entrySet())rules.put(e.getKey(),e.getValue().m_46352_());}
 public static <T extends Value<T>> Key<T> m_46189_(String name,Category c,Type<T> t){Key<T> k=new Key<>(name,c);if(GAME_RULE_TYPES.put(k,t)!=null)throw new IllegalStateException("Duplicate game rule registration for "+name);return k;}
 @SuppressWarnings("unchecked") public <T extends Value<T>> T m_46170_(Key<T> k){return (T)rules.get(k);}
 public boolean m_46207_(Key<BooleanValue> k){return m_46170_(k).m_46223_();}
 public int m_46215_(Key<IntegerValue> k){return m_46170_(k).m_46288_();}
 public CompoundTag m_46163_(){CompoundTag t=new CompoundTag();rules.forEach((k,v)->t.m_128359_(k.f_46323_,v.m_5831_()));return t;}
 public void loadFromTag(CompoundTag t){rules.forEach((k,v)->{if(t.m_128441_(k.f_46323_))v.m_7377_(t.m_128461_(k.f_46323_));});}
 @SuppressWarnings({"unchecked","rawtypes"}) public static void m_46164_(GameRuleTypeVisitor v){GAME_RULE_TYPES.forEach((k,t)->((Type)t).m_46353_(v,k));}
 public enum Category{PLAYER,MOBS,SPAWNING,DROPS,UPDATES,CHAT,MISC;}
 /**
  * Key has no equals or hashCode here, unlike Minecraft's, which compares keys by id. A lookup
  * therefore works only with the same Key instance.
  */
 public static final class Key<T extends Value<T>>{
  final String f_46323_;private final Category f_46324_;
  public Key(String id,Category c){f_46323_=id;f_46324_=c;}
  public String m_46328_(){return f_46323_;}  
  public String toString(){return f_46323_;}
 }
 public static class Type<T extends Value<T>>{
  final Function<Type<T>,T> f_46334_;final boolean bool;
  Type(Function<Type<T>,T> c,boolean b){f_46334_=c;bool=b;}
  public T m_46352_(){return f_46334_.apply(this);}
  @SuppressWarnings("unchecked") public void m_46353_(GameRuleTypeVisitor v,Key<T> k){v.m_6889_(k,this);if(bool)v.m_6891_((Key<BooleanValue>)(Key<?>)k,(Type<BooleanValue>)(Type<?>)this);else v.m_6894_((Key<IntegerValue>)(Key<?>)k,(Type<IntegerValue>)(Type<?>)this);}
 }
 public abstract static class Value<T extends Value<T>>{
  protected final Type<T> f_46360_;
  public Value(Type<T> t){f_46360_=t;}
  public abstract String m_5831_();
  protected abstract void m_7377_(String s);
  public abstract int m_6855_();
  /**
   * Does nothing here. Minecraft runs the change callback given at registration when the server is
   * not null, so changing a rule such as reducedDebugInfo has no effect on players in this stub.
   */
  protected void m_46368_(@Nullable MinecraftServer s){}
  public String toString(){return m_5831_();}
 }
 public static class BooleanValue extends Value<BooleanValue>{
  private boolean f_46219_;
  public BooleanValue(Type<BooleanValue> t,boolean v){super(t);f_46219_=v;}
  public static Type<BooleanValue> m_46250_(boolean d){return new Type<>(t->new BooleanValue(t,d),true);}
  public boolean m_46223_(){return f_46219_;}
  public void m_46246_(boolean v,@Nullable MinecraftServer s){f_46219_=v;m_46368_(s);}
  public String m_5831_(){return Boolean.toString(f_46219_);}
  protected void m_7377_(String s){f_46219_=Boolean.parseBoolean(s);}
  public int m_6855_(){return f_46219_?1:0;}
 }
 public static class IntegerValue extends Value<IntegerValue>{
  private int f_46284_;
  public IntegerValue(Type<IntegerValue> t,int v){super(t);f_46284_=v;}
  public static Type<IntegerValue> m_46312_(int d){return new Type<>(t->new IntegerValue(t,d),false);}
  public int m_46288_(){return f_46284_;}
  public void m_151489_(int v,@Nullable MinecraftServer s){f_46284_=v;m_46368_(s);}
  public String m_5831_(){return Integer.toString(f_46284_);}
  /**
   * A string that is not a number keeps the old value here. Minecraft sets the rule to 0 for an
   * empty or non-numeric string.
   */
  protected void m_7377_(String s){try{f_46284_=Integer.parseInt(s);}catch(NumberFormatException e){}}
  public int m_6855_(){return f_46284_;}
 }
 public interface GameRuleTypeVisitor{
  default <T extends Value<T>> void m_6889_(Key<T> k,Type<T> t){}
  default void m_6891_(Key<BooleanValue> k,Type<BooleanValue> t){}
  default void m_6894_(Key<IntegerValue> k,Type<IntegerValue> t){}
 }
}
