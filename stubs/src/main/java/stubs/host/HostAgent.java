/*
 * Stand-in for the native launcher (host program) that starts the JVM and binds the project's
 * native methods. This Java agent gives each native method of a project class a body that calls
 * a plain static method of the stand-in: class com.sap.bc.X gets stubs.host.XHost, the method keeps
 * its name and arguments, and an instance method passes its object first (as Object). A native with
 * no such stand-in method stays native, so calling it throws UnsatisfiedLinkError as before.
 */
package stubs.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class HostAgent implements ClassFileTransformer {

  private static final String PROJECT = "com/sap/bc/";

  public static void premain(String args, Instrumentation inst) {
    inst.addTransformer(new HostAgent());
    Host.start();
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                          ProtectionDomain domain, byte[] bytes) {
    if (className == null || !className.startsWith(PROJECT)) {
      return null;
    }
    String target = "stubs/host/" + className.substring(PROJECT.length()) + "Host";
    Set<String> served = servedMethods(target);
    if (served.isEmpty()) {
      return null;
    }
    ClassReader reader = new ClassReader(bytes);
    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
      @Override
      public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
        boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
        String targetDesc = isStatic ? desc : "(Ljava/lang/Object;" + desc.substring(1);
        if ((access & Opcodes.ACC_NATIVE) == 0 || !served.contains(name + targetDesc)) {
          return super.visitMethod(access, name, desc, sig, exc);
        }
        MethodVisitor mv = super.visitMethod(access & ~Opcodes.ACC_NATIVE, name, desc, sig, exc);
        mv.visitCode();
        int slot = 0;
        if (!isStatic) {
          mv.visitVarInsn(Opcodes.ALOAD, slot++);
        }
        for (Type t : Type.getArgumentTypes(desc)) {
          mv.visitVarInsn(t.getOpcode(Opcodes.ILOAD), slot);
          slot += t.getSize();
        }
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, target, name, targetDesc, false);
        mv.visitInsn(Type.getReturnType(desc).getOpcode(Opcodes.IRETURN));
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        return null;
      }
    }, 0);
    return writer.toByteArray();
  }

  /** The public static methods (name + descriptor) of the stand-in class, none if it is missing. */
  private static Set<String> servedMethods(String target) {
    Set<String> served = new HashSet<>();
    try (InputStream in = HostAgent.class.getClassLoader().getResourceAsStream(target + ".class")) {
      if (in != null) {
        new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
          @Override
          public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
            if ((access & (Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC)) == (Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC)) {
              served.add(name + desc);
            }
            return null;
          }
        }, ClassReader.SKIP_CODE);
      }
    } catch (IOException e) {
      Host.trace(-2, "cannot read " + target + ": " + e);
    }
    return served;
  }
}
