// Stand-in for Forge's RegisterGameTestsEvent: collects game test methods (registered and counted, not run).
package net.minecraftforge.event;
import java.lang.reflect.*;
import java.util.Set;
import net.minecraft.gametest.framework.GameTest;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;
public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private final Set<Method> gameTestMethods;
    public RegisterGameTestsEvent(Set<Method> gameTestMethods) { this.gameTestMethods = gameTestMethods; }
    public void register(Class<?> testClass) { for (Method m : testClass.getDeclaredMethods()) if (m.isAnnotationPresent(GameTest.class)) register(m); }
    public void register(Method testMethod) {
        if (!Modifier.isStatic(testMethod.getModifiers())) throw new IllegalArgumentException("Game test " + testMethod + " is not static");
        gameTestMethods.add(testMethod);
    }
}
