// Stand-in for Minecraft's ServerAdvancementManager: the loaded advancements by id (read from data/<ns>/advancements).
package net.minecraft.server;
import java.util.*;
import javax.annotation.Nullable;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
public class ServerAdvancementManager {
 private final Map<ResourceLocation,Advancement> f_136021_=new LinkedHashMap<>();
 /**
  * Advancements load once, at construction; the game reloads them with each data pack reload.
  */
 public ServerAdvancementManager(){net.minecraft.advancements.AdvancementList.loadFromData().m_139344_().forEach(this::add);}
 public void add(Advancement a){f_136021_.put(a.m_138327_(),a);}
 @Nullable public Advancement m_136041_(ResourceLocation id){return f_136021_.get(id);}
 public Collection<Advancement> m_136028_(){return f_136021_.values();}
}
