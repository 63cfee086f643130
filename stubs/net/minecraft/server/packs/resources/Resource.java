// Stand-in for Minecraft's Resource: one data file from a pack.
package net.minecraft.server.packs.resources;
import java.io.*;
import java.nio.charset.StandardCharsets;
/**
 * Lacks the pack id and metadata accessors of Minecraft's Resource.
 */
public class Resource {
 private final String pack;private final IoSupplier<InputStream> f_243846_;
 public Resource(String pack,IoSupplier<InputStream> s){this.pack=pack;f_243846_=s;}
 public InputStream m_215507_() throws IOException{return f_243846_.m_247737_();}
 public BufferedReader m_215508_() throws IOException{return new BufferedReader(new InputStreamReader(m_215507_(),StandardCharsets.UTF_8));}
}
