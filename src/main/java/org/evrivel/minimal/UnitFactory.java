/*
 * Uses ASM to emit a small final class implementing ExecutableUnit, whose execute passes the
 * candidate's operation, either its mod requirement (for specialists) or its id, and the context
 * to Operations.perform, returning the int result. build produces the bytes as an Image, and
 * define loads and instantiates it after checking its name and interface.
 */
package org.evrivel.minimal;

import java.util.HexFormat;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class UnitFactory {
 /**
  * Copies the bytes on construction and on access, so callers cannot alter the stored class image.
  */
 public record Image(String binaryName,byte[] bytes,String hash){public Image{bytes=bytes.clone();}public byte[] bytes(){return bytes.clone();}}
 private UnitFactory(){}
 /**
  * The class name joins the id, with hyphens replaced, to the first 12 hex characters of the hash
  * of id|kind|operation, so the same candidate always gets the same name. COMPUTE_MAXS recomputes
  * the stack and locals left as visitMaxs(0,0). The Image hash covers the hex text of the bytes.
  */
 public static Image build(Candidate candidate){String hash=Digests.sha256(candidate.id()+"|"+candidate.kind()+"|"+candidate.operation());String internal="org/evrivel/minimal/generated/Unit_"+candidate.id().replace('-','_')+"_"+hash.substring(0,12);String interfaceName="org/evrivel/minimal/ExecutableUnit";String context="org/evrivel/minimal/UnitContext";String operations="org/evrivel/minimal/Operations";ClassWriter writer=new ClassWriter(ClassWriter.COMPUTE_MAXS);writer.visit(Opcodes.V17,Opcodes.ACC_PUBLIC|Opcodes.ACC_FINAL|Opcodes.ACC_SUPER,internal,null,"java/lang/Object",new String[]{interfaceName});MethodVisitor ctor=writer.visitMethod(Opcodes.ACC_PUBLIC,"<init>","()V",null,null);ctor.visitCode();ctor.visitVarInsn(Opcodes.ALOAD,0);ctor.visitMethodInsn(Opcodes.INVOKESPECIAL,"java/lang/Object","<init>","()V",false);ctor.visitInsn(Opcodes.RETURN);ctor.visitMaxs(0,0);ctor.visitEnd();MethodVisitor execute=writer.visitMethod(Opcodes.ACC_PUBLIC,"execute","(L"+context+";)I",null,null);execute.visitCode();execute.visitLdcInsn(candidate.operation());execute.visitLdcInsn(candidate.kind()==Candidate.Kind.SPECIALIST?candidate.modRequirement():candidate.id());execute.visitVarInsn(Opcodes.ALOAD,1);execute.visitMethodInsn(Opcodes.INVOKESTATIC,operations,"perform","(Ljava/lang/String;Ljava/lang/String;L"+context+";)I",false);execute.visitInsn(Opcodes.IRETURN);execute.visitMaxs(0,0);execute.visitEnd();writer.visitEnd();byte[] bytes=writer.toByteArray();return new Image(internal.replace('/','.'),bytes,Digests.sha256(HexFormat.of().formatHex(bytes)));}
 /**
  * A fresh loader per image lets the same binary name be defined again without a
  * duplicate-definition error. Its parent is UnitFactory's loader, so ExecutableUnit, UnitContext
  * and Operations resolve.
  */
 private static final class SingleImageLoader extends ClassLoader{SingleImageLoader(){super(UnitFactory.class.getClassLoader());}Class<?>load(Image image){byte[] bytes=image.bytes();return defineClass(image.binaryName(),bytes,0,bytes.length);}}
 /**
  * Name and interface mismatches throw IllegalArgumentException directly, while reflective and
  * linkage failures are wrapped in IllegalStateException.
  */
 public static ExecutableUnit define(Image image){try{ClassReader reader=new ClassReader(image.bytes());if(!reader.getClassName().equals(image.binaryName().replace('.','/')))throw new IllegalArgumentException("Generated class name mismatch");Class<?>loaded=new SingleImageLoader().load(image);if(!ExecutableUnit.class.isAssignableFrom(loaded))throw new IllegalArgumentException("Missing generated unit contract");return(ExecutableUnit)loaded.getDeclaredConstructor().newInstance();}catch(ReflectiveOperationException|LinkageError problem){throw new IllegalStateException("Generated JVM class failed validation",problem);}}
}
