// Stand-in for Minecraft's DefaultAttributes: attribute suppliers per entity type, vanilla ones plus those Forge collected.
package net.minecraft.world.entity.ai.attributes;
import java.util.*; import net.minecraft.world.entity.*; import net.minecraft.world.entity.animal.*; import net.minecraft.world.entity.animal.horse.*;
import net.minecraft.world.entity.decoration.ArmorStand; import net.minecraft.world.entity.monster.*; import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player; import net.minecraftforge.common.ForgeHooks;
public class DefaultAttributes {
  private static Map<EntityType<? extends LivingEntity>, AttributeSupplier> suppliers;
  private static Map<EntityType<? extends LivingEntity>, AttributeSupplier> vanilla() {
    // The vanilla map here covers only some of the entity types that Minecraft's own table lists,
    // so for the other types both lookups give null or false unless Forge's view has them, where
    // the real class returns a supplier.
    if (suppliers != null) return suppliers; Map<EntityType<? extends LivingEntity>, AttributeSupplier> m = new HashMap<>();
    m.put(EntityType.f_20529_, LivingEntity.m_21183_().m_22265_());
    m.put(EntityType.f_20553_, Cat.m_28168_().m_22265_()); m.put(EntityType.f_243976_, net.minecraft.world.entity.animal.camel.Camel.m_247424_().m_22265_()); m.put(EntityType.f_20555_, Chicken.m_28263_().m_22265_());
    m.put(EntityType.f_20557_, Cow.m_28307_().m_22265_()); m.put(EntityType.f_20558_, Creeper.m_32318_().m_22265_());
    m.put(EntityType.f_20562_, Zombie.m_34328_().m_22265_()); m.put(EntityType.f_20566_, EnderMan.m_32544_().m_22265_());
    m.put(EntityType.f_20457_, AbstractHorse.m_30627_().m_22265_()); m.put(EntityType.f_20458_, Zombie.m_34328_().m_22265_());
    m.put(EntityType.f_20460_, IronGolem.m_28883_().m_22265_()); m.put(EntityType.f_20466_, Llama.m_31167_().m_22265_());
    m.put(EntityType.f_20488_, Llama.m_31167_().m_22265_()); m.put(EntityType.f_20503_, AbstractChestedHorse.m_30501_().m_22265_());
    m.put(EntityType.f_20510_, Pig.m_29503_().m_22265_()); m.put(EntityType.f_20514_, PolarBear.m_29560_().m_22265_());
    m.put(EntityType.f_20520_, Sheep.m_29873_().m_22265_()); m.put(EntityType.f_20524_, AbstractSkeleton.m_32166_().m_22265_());
    m.put(EntityType.f_20528_, SnowGolem.m_29934_().m_22265_()); m.put(EntityType.f_20492_, Villager.m_35503_().m_22265_());
    m.put(EntityType.f_20494_, Mob.m_21552_().m_22265_()); m.put(EntityType.f_20495_, Witch.m_34155_().m_22265_());
    m.put(EntityType.f_20499_, Wolf.m_30425_().m_22265_()); m.put(EntityType.f_20501_, Zombie.m_34328_().m_22265_());
    m.put(EntityType.f_20502_, ZombieHorse.m_31008_().m_22265_()); m.put(EntityType.f_20530_, Zombie.m_34328_().m_22265_());
    m.put(EntityType.f_20531_, ZombifiedPiglin.m_34526_().m_22265_()); m.put(EntityType.f_20532_, Player.m_36340_().m_22265_());
    return suppliers = m;
  }
  @SuppressWarnings("unchecked")
  public static AttributeSupplier m_22297_(EntityType<?> type) {
    AttributeSupplier s = ForgeHooks.getAttributesView().get(type);
    return s != null ? s : vanilla().get(type);
  }
  public static boolean m_22301_(EntityType<?> type) { return ForgeHooks.getAttributesView().containsKey(type) || vanilla().containsKey(type); }
}
