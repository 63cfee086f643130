// Stand-in for Minecraft's StructureTemplateManager: structure templates by id, from memory or data/<ns>/structures/<path>.nbt on the classpath.
package net.minecraft.world.level.levelgen.structure.templatesystem;
import java.util.*;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
public class StructureTemplateManager {
 private final Map<ResourceLocation,Optional<StructureTemplate>> f_230345_=new HashMap<>();
 public StructureTemplate m_230359_(ResourceLocation id){return m_230407_(id).orElseGet(()->{StructureTemplate t=new StructureTemplate();f_230345_.put(id,Optional.of(t));return t;});}
 public Optional<StructureTemplate> m_230407_(ResourceLocation id){return f_230345_.computeIfAbsent(id,this::load);}
 /**
  * Only the classpath is searched, and any read failure gives empty silently; vanilla also checks
  * generated structures and logs read errors.
  */
 private Optional<StructureTemplate> load(ResourceLocation id){
  try(var in=StructureTemplateManager.class.getClassLoader().getResourceAsStream("data/"+id.m_135827_()+"/structures/"+id.m_135815_()+".nbt")){
   if(in==null)return Optional.empty();StructureTemplate t=new StructureTemplate();t.m_246595_(BuiltInRegistries.f_256975_.m_255303_(),NbtIo.m_128939_(in));return Optional.of(t);
  }catch(Exception e){return Optional.empty();}
 }
}
