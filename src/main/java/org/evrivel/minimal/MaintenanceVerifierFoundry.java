/*
 * Builds a lookup-table checker from input-output witnesses, after confirming each witness against
 * an independent oracle, and defines that checker as a bytecode class in a fresh class loader.
 * generate deduplicates witnesses into an ordered map and hashes a text rendering of the map to
 * name the class. It emits the class through makeClass, self-tests it on every case and on a
 * corrupted output, then writes the image and a checksummed manifest into the store. The returned
 * Verifier wraps the loaded class. Its evaluate takes the inputs followed by a proposed output and
 * yields 1 for a matching output, 0 for a wrong one and -1 for an input with no recorded case.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Converts witnessed input-output examples into a local deterministic verifier class.
 * The verifier can test a finite corpus or reject a wrong answer; it cannot silently infer an
 * untested input. It is only defined in a private local class loader.
 */
public final class MaintenanceVerifierFoundry{
	private MaintenanceVerifierFoundry(){}

	/** Executable checker: accepts inputs plus a proposed output and returns one for correct. */
	public record Verifier(MaintenanceProgram.Executable executable,String imageHash,String evidenceHash,
	                       int arity,int witnessedCases){
		/**
		 * Because the generated evaluate returns -1 for an unrecorded input, check can return 1, 0
		 * or -1. copyOf adds one slot for the proposed result, so for arity 2, inputs {3,4} and
		 * result 7 become {3,4,7}.
		 */
		public long check(long[] inputs,long result){
			if(inputs==null||inputs.length!=arity)
				throw new IllegalArgumentException("Verifier arity mismatch");
			long[] input=Arrays.copyOf(inputs,arity+1);input[arity]=result;
			return executable.evaluate(input);
		}
		public void verify(MaintenanceProgram.Executable candidate,
				List<MaintenanceCapabilityLearner.Example> witnesses)throws IOException{
			if(candidate==null)throw new IOException("Missing executable to verify");
			// Only a result of exactly 1 passes, so a witness whose input is not among the
			// generated cases fails through the -1 path just like a wrong answer.
			for(MaintenanceCapabilityLearner.Example witness:witnesses){
				long produced;
				try{produced=candidate.evaluate(witness.inputs());}
				catch(RuntimeException|LinkageError failure){
					throw new IOException("Candidate execution failed",failure);
				}
				if(check(witness.inputs(),produced)!=1L)
					throw new IOException("Generated verifier rejected candidate at witnessed input");
			}
		}
	}

	/** Generates and immediately loads a compact local verifier, then tests every witness. */
	public static Verifier generate(Store store,Scope scope,String subsystem,
			MaintenanceAutonomousRepair.Algorithm independentOracle,int arity,
			List<MaintenanceCapabilityLearner.Example> witnesses)throws IOException{
		// The subsystem is limited to lowercase letters, digits, underscore, dot and hyphen, at
		// most 100 characters; it appears as its own line in the hashed body.
		if(store==null||scope==null||subsystem==null||!subsystem.matches("[a-z0-9_.-]{1,100}")||
				independentOracle==null||arity<1||witnesses==null||witnesses.isEmpty())
			throw new IllegalArgumentException("Verifier needs a typed current-session contract");
		// LinkedHashMap keeps first-seen witness order. That order fixes both the body text and
		// the order of cases in the generated class, so the same witness list always produces the
		// same hashes and class name.
		Map<List<Long>,Long> distinct=new LinkedHashMap<>();
		StringBuilder body=new StringBuilder("AO_INTERNAL_VERIFIER_V1\npack=").append(scope.pack())
				.append("\nworld=").append(scope.world()).append("\nsubsystem=").append(subsystem)
				.append("\narity=").append(arity).append('\n');
		for(MaintenanceCapabilityLearner.Example witness:witnesses){
			long[] args=witness.inputs();
			if(args.length!=arity)throw new IOException("Witness arity mismatch");
			long oracle;
			// The oracle receives a clone, so it cannot alter the witness array that later feeds
			// the key.
			try{oracle=independentOracle.compute(args.clone());}
			catch(RuntimeException failure){throw new IOException("Independent verifier oracle unavailable",failure);}
			if(oracle!=witness.output())throw new IOException("Contradictory independent verifier witness");
			List<Long> key=new ArrayList<>(args.length);
			for(long arg:args)key.add(arg);
			// List.copyOf gives an immutable key with value equality, so repeated inputs collapse
			// into one case; old is compared with oracle by unboxed value.
			Long old=distinct.putIfAbsent(List.copyOf(key),oracle);
			if(old!=null&&old!=oracle)throw new IOException("Conflicting witnessed outputs");
		}
		for(Map.Entry<List<Long>,Long> pair:distinct.entrySet())
			body.append(pair.getKey()).append('=').append(pair.getValue()).append('\n');
		String evidenceHash=Digests.sha256(body.toString());
		// The first 24 hex digits of the evidence hash name both the class and the stored files,
		// so identical evidence always maps to the same names.
		String internal="org/evrivel/minimal/generated/Verifier_"+evidenceHash.substring(0,24);
		byte[] bytes=makeClass(internal,arity,distinct);String hash;
		try{hash=HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));}
		catch(NoSuchAlgorithmException impossible){throw new IllegalStateException("JVM SHA-256 unavailable",impossible);}
		MaintenanceProgram.Executable executable;
		try{
			if(!internal.equals(new ClassReader(bytes).getClassName()))
				throw new IOException("Generated verifier class identity mismatch");
			// A new loader per call lets the same class name be defined again in later calls. Its
			// parent is this class's loader, so the Executable interface resolves to the same type
			// and the cast below succeeds.
			Class<?> generated=new VerifierLoader().define(internal.replace('/','.'),bytes);
			executable=(MaintenanceProgram.Executable)generated.getConstructor().newInstance();
			for(Map.Entry<List<Long>,Long> pair:distinct.entrySet()){
				long[] input=new long[arity+1];
				for(int i=0;i<arity;i++)input[i]=pair.getKey().get(i);input[arity]=pair.getValue();
				if(executable.evaluate(input)!=1L)throw new IOException("Verifier did not accept exact witness");
				// Flipping the low bit always gives a different long, for example 7 becomes 6, so
				// this confirms that a wrong output for each recorded input is rejected.
				input[arity]^=1L;
				if(executable.evaluate(input)!=0L)throw new IOException("Verifier did not reject wrong output");
			}
		}catch(ReflectiveOperationException|LinkageError|ClassCastException invalid){
			throw new IOException("Generated verifier rejected by JVM",invalid);
		}
		Path path=Path.of("generated","maintenance","verifiers",scope.pack(),scope.world(),
				evidenceHash.substring(0,24)+".class");
		// The image and the manifest are rewritten only when missing or different, so regenerating
		// from the same evidence leaves existing files untouched.
		if(!store.exists(path)||!Arrays.equals(store.readBytes(path),bytes))store.write(path,bytes);
		String manifest=body+"image_sha256="+hash+"\nstatus=AO_LOCAL_VERIFIER_TESTED_CURRENT_SESSION\nunknown_input=ORACLE_REQUIRED\nauthority=NONE_NO_EXTERNAL_INSTALLATION\n";
		Path note=Path.of("readable","maintenance","verifiers",scope.pack(),scope.world(),
				evidenceHash.substring(0,24)+".txt");
		// The checksum covers all the text above it, so the manifest can be checked by hashing
		// everything before the checksum line.
		String signed=manifest+"checksum="+Digests.sha256(manifest)+"\n";
		if(!store.exists(note)||!store.read(note).equals(signed))store.text(note,signed);
		return new Verifier(executable,hash,evidenceHash,arity,distinct.size());
	}

	private static byte[] makeClass(String name,int arity,Map<List<Long>,Long> cases){
		ClassWriter cw=new ClassWriter(ClassWriter.COMPUTE_FRAMES|ClassWriter.COMPUTE_MAXS);
		cw.visit(Opcodes.V17,Opcodes.ACC_PUBLIC|Opcodes.ACC_FINAL|Opcodes.ACC_SUPER,name,null,"java/lang/Object",
				new String[]{"org/evrivel/minimal/MaintenanceProgram$Executable"});
		MethodVisitor ctor=cw.visitMethod(Opcodes.ACC_PUBLIC,"<init>","()V",null,null);ctor.visitCode();
		ctor.visitVarInsn(Opcodes.ALOAD,0);ctor.visitMethodInsn(Opcodes.INVOKESPECIAL,"java/lang/Object",
				"<init>","()V",false);ctor.visitInsn(Opcodes.RETURN);ctor.visitMaxs(0,0);ctor.visitEnd();
		// Cases are split across private checkN methods sized from an estimated bytecode cost per
		// case, keeping each method under the JVM's 64 KB code limit. For arity 2 the estimate is
		// 24+36=60 bytes, giving 966 cases per method, so 2000 cases need 3 methods.
		int bytesPerCase=24+arity*18,perGroup=Math.max(1,58_000/bytesPerCase);
		List<Map.Entry<List<Long>,Long>> samples=new ArrayList<>(cases.entrySet());
		int groups=(samples.size()+perGroup-1)/perGroup;
		for(int g=0;g<groups;g++){
			MethodVisitor method=cw.visitMethod(Opcodes.ACC_PRIVATE|Opcodes.ACC_STATIC,
					"check"+g,"([J)J",null,null);method.visitCode();
			// Each case compares every input slot with LCMP and jumps to the next case at the
			// first difference. Only when all inputs match does it compare the output slot and
			// return 1 or 0.
			for(int p=g*perGroup;p<Math.min(samples.size(),(g+1)*perGroup);p++){
				Map.Entry<List<Long>,Long> sample=samples.get(p);Label notThisSample=new Label();
				for(int i=0;i<arity;i++){
					method.visitVarInsn(Opcodes.ALOAD,0);method.visitLdcInsn(i);method.visitInsn(Opcodes.LALOAD);
					method.visitLdcInsn(sample.getKey().get(i));method.visitInsn(Opcodes.LCMP);
					method.visitJumpInsn(Opcodes.IFNE,notThisSample);
				}
				method.visitVarInsn(Opcodes.ALOAD,0);method.visitLdcInsn(arity);method.visitInsn(Opcodes.LALOAD);
				method.visitLdcInsn(sample.getValue());method.visitInsn(Opcodes.LCMP);
				Label mismatch=new Label();method.visitJumpInsn(Opcodes.IFNE,mismatch);
				method.visitInsn(Opcodes.LCONST_1);method.visitInsn(Opcodes.LRETURN);
				method.visitLabel(mismatch);method.visitInsn(Opcodes.LCONST_0);method.visitInsn(Opcodes.LRETURN);
				method.visitLabel(notThisSample);
			}
			// Falling through every case in a group returns -1, meaning no case in this group had
			// these inputs.
			method.visitLdcInsn(-1L);method.visitInsn(Opcodes.LRETURN);method.visitMaxs(0,0);method.visitEnd();
		}
		MethodVisitor method=cw.visitMethod(Opcodes.ACC_PUBLIC,"evaluate","([J)J",null,null);method.visitCode();
		Label correctSize=new Label();method.visitVarInsn(Opcodes.ALOAD,1);method.visitInsn(Opcodes.ARRAYLENGTH);
		// The argument must hold exactly arity inputs plus one output; any other length throws
		// IllegalArgumentException.
		method.visitLdcInsn(arity+1);method.visitJumpInsn(Opcodes.IF_ICMPEQ,correctSize);
		method.visitTypeInsn(Opcodes.NEW,"java/lang/IllegalArgumentException");method.visitInsn(Opcodes.DUP);
		method.visitLdcInsn("Verifier input arity mismatch");
		method.visitMethodInsn(Opcodes.INVOKESPECIAL,"java/lang/IllegalArgumentException","<init>",
				"(Ljava/lang/String;)V",false);method.visitInsn(Opcodes.ATHROW);method.visitLabel(correctSize);
		for(int i=0;i<groups;i++){
			method.visitVarInsn(Opcodes.ALOAD,1);method.visitMethodInsn(Opcodes.INVOKESTATIC,name,"check"+i,"([J)J",false);
			// The group result is stored in long local slot 2, which occupies slots 2 and 3 after
			// this and the array, so it can be tested against -1 and then returned. The first
			// group that recognises the inputs decides the result.
			method.visitVarInsn(Opcodes.LSTORE,2);method.visitVarInsn(Opcodes.LLOAD,2);method.visitLdcInsn(-1L);
			method.visitInsn(Opcodes.LCMP);Label next=new Label();method.visitJumpInsn(Opcodes.IFEQ,next);
			method.visitVarInsn(Opcodes.LLOAD,2);method.visitInsn(Opcodes.LRETURN);method.visitLabel(next);
		}
		// Reaching this point after all groups means the inputs were never witnessed.
		method.visitLdcInsn(-1L);method.visitInsn(Opcodes.LRETURN);method.visitMaxs(0,0);method.visitEnd();
		cw.visitEnd();return cw.toByteArray();
	}

	private static final class VerifierLoader extends ClassLoader{
		/**
		 * Parent delegation lets the generated class link to MaintenanceProgram$Executable through
		 * the loader that loaded this foundry.
		 */
		VerifierLoader(){super(MaintenanceVerifierFoundry.class.getClassLoader());}
		Class<?> define(String binaryName,byte[] image){
			return defineClass(binaryName,image,0,image.length);
		}
	}
}
