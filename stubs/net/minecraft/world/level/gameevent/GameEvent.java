// Stand-in for Minecraft's GameEvent: named vibrations with a notification radius (the vanilla ones the mod reads).
package net.minecraft.world.level.gameevent;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
public class GameEvent {
 /**
  * Only part of the vanilla event list is declared here, each with the default radius of 16; any
  * other vanilla event does not exist in this stub.
  */
 public static final GameEvent f_223696_=r("block_activate"),f_157769_=r("block_attach"),f_157792_=r("block_change"),f_157793_=r("block_close"),
  f_157794_=r("block_destroy"),f_157770_=r("block_detach"),f_157796_=r("block_open"),f_157797_=r("block_place"),f_157802_=r("container_close"),
  f_157803_=r("container_open"),f_223699_=r("drink"),f_157806_=r("eat"),f_223701_=r("elytra_glide"),f_223702_=r("entity_action"),f_223703_=r("entity_shake"),
  f_223704_=r("flap"),f_223706_=r("entity_damage"),f_223707_=r("entity_die"),f_223708_=r("entity_interact"),f_157810_=r("entity_place"),
  f_157811_=r("equip"),f_157812_=r("explode"),f_157816_=r("fluid_pickup"),f_157781_=r("fluid_place"),f_157784_=r("hit_ground"),
  f_157772_=r("lightning_strike"),f_157785_=r("step"),f_157786_=r("swim"),f_157776_=r("prime_fuse"),f_157777_=r("projectile_land"),
  f_157778_=r("projectile_shoot"),f_238175_=r("item_interact_start"),f_238690_=r("instrument_play"),f_268500_=r("entity_mount");
 private final String f_157817_;private final int f_157818_;
 public GameEvent(String name,int radius){f_157817_=name;f_157818_=radius;}
 private static GameEvent r(String n){GameEvent e=new GameEvent(n,16);net.minecraft.core.Registry.m_263174_(BuiltInRegistries.f_256827_,net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256827_,new net.minecraft.resources.ResourceLocation(n)),e);return e;}
 public boolean m_204528_(TagKey<GameEvent> t){return BuiltInRegistries.f_256827_.m_263177_(this).m_203656_(t);}
 public String toString(){return "Game Event{ "+f_157817_+" , "+f_157818_+"}";}
 public record Context(@Nullable Entity f_223711_,@Nullable BlockState f_223712_){
  public static Context m_223717_(@Nullable Entity e){return new Context(e,null);}
  public static Context m_223722_(@Nullable Entity e,@Nullable BlockState s){return new Context(e,s);}
 }
}
