// Stand-in for Minecraft's EntityTypeTest: a cast test by class (or by entity type) for entity look-ups.
package net.minecraft.world.level.entity;
import javax.annotation.Nullable;
public interface EntityTypeTest<B,T extends B> {
 static <B,T extends B> EntityTypeTest<B,T> m_156916_(final Class<T> c){
  return new EntityTypeTest<>(){@SuppressWarnings("unchecked") public T m_141992_(B b){return c.isInstance(b)?(T)b:null;} public Class<? extends B> m_142225_(){return c;}};
 }
 @Nullable T m_141992_(B b);
 Class<? extends B> m_142225_();
}
