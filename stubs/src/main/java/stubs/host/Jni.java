/*
 * What the launcher's native code does through JNI, for the stand-in's natives: build objects
 * through the constructors the native code uses, read and write fields, throw exceptions by name.
 */
package stubs.host;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public final class Jni {
  private Jni() {
  }

  /** NewObject: the declared constructor of cls with these parameter types. */
  public static <T> T newObject(Class<T> cls, Class<?>[] types, Object... args) {
    try {
      Constructor<T> c = cls.getDeclaredConstructor(types);
      c.setAccessible(true);
      return c.newInstance(args);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot build " + cls.getName(), e);
    }
  }

  /** ThrowNew: an exception of the named class with a message. */
  public static RuntimeException throwNew(String className, String message) {
    try {
      Class<?> cls = Class.forName(className);
      Throwable t = (Throwable) newObject(cls, new Class<?>[] {String.class}, message);
      throw Jni.<RuntimeException>sneaky(t);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <E extends Throwable> E sneaky(Throwable t) throws E {
    throw (E) t;
  }

  /** GetXxxField. */
  public static Object get(Object obj, String field) {
    try {
      return field(obj.getClass(), field).get(obj);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** SetXxxField. */
  public static void set(Object obj, String field, Object value) {
    try {
      field(obj.getClass(), field).set(obj, value);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
    for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(cls.getName() + "." + name);
  }
}
