// Stand-in for Minecraft's ResourceManager: data files looked up on the classpath under data/<namespace>/<path>.
package net.minecraft.server.packs.resources;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
public class ResourceManager {
 /**
  * Classpath only; Minecraft searches the loaded packs.
  */
 public Optional<Resource> m_213713_(ResourceLocation id){
  String path="data/"+id.m_135827_()+"/"+id.m_135815_();ClassLoader cl=ResourceManager.class.getClassLoader();
  if(cl.getResource(path)==null)return Optional.empty();
  return Optional.of(new Resource(id.m_135827_(),()->{var in=cl.getResourceAsStream(path);if(in==null)throw new java.io.FileNotFoundException(path);return in;}));
 }
}
