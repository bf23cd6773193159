/*
 * Checks that a candidate class image equals the original with some adjacent
 * constant-and-arithmetic identity pairs removed from one method, then stores and rechecks the
 * resulting certificate. verify parses the original with ASM and deletes each matching pair from
 * the single targeted method. It then re-emits the class and requires byte equality with the
 * candidate; only an exact match yields a certificate hash. retain writes the proof text once
 * under a pack/world/certificate path and afterwards only compares against it. reopen reruns
 * verify and compares the regenerated text with the stored file.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Proves a candidate differs from the original only by removed primitive identity pairs (add/sub zero, multiply by one). */
public final class MaintenanceVectorTraceProof {
    private MaintenanceVectorTraceProof() {}
    public record Proof(String status,String sourceSha256,String candidateSha256,
                        String certificateSha256,int identities){
        /**
         * Acceptance rests on this one status string; every other status that verify returns
         * carries a null certificate.
         */
        public boolean accepted(){return status.equals("VECTOR_EXACT_TRACE_PRESERVED_NO_LIVE_AUTHORITY");}
    }
    public static Proof verify(byte[] original,byte[] candidate,String method,String descriptor){
        // Both digests are computed before the try block so that every returned Proof, including
        // the failure ones, reports them.
        String source=MaintenanceDynamicPrearmBridge.rawSha(original);
        String proposed=MaintenanceDynamicPrearmBridge.rawSha(candidate);
        int removed=0;
        try{
            // The field list only feeds the certificate text; if deriving it throws, the catch
            // below turns that into VECTOR_TRACE_UNSUPPORTED.
            List<String> fields=MaintenanceStateVectorFoundry.derive(original,method,descriptor).fields();
            ClassNode expected=new ClassNode();new ClassReader(original).accept(expected,0);
            List<MethodNode> methods=expected.methods.stream()
                .filter(m->method.equals(m.name)&&descriptor.equals(m.desc)).toList();
            // Anything other than exactly one matching method stops here, before any editing.
            if(methods.size()!=1)return new Proof("VECTOR_TRACE_TARGET_NOT_UNIQUE",source,proposed,null,0);
            MethodNode code=methods.get(0);
            AbstractInsnNode current=code.instructions.getFirst();
            while(current!=null){
                AbstractInsnNode next=current.getNext();
                // Only zero-operand instructions qualify, and the two must be directly adjacent in
                // the list, so a label, line number or frame node between the constant and the
                // operator prevents removal.
                if(current instanceof InsnNode&&next instanceof InsnNode
                    &&identity(current.getOpcode(),next.getOpcode(),descriptor)){
                    // The successor is captured before the nodes are unlinked. Scanning resumes
                    // after the pair and never steps back, so for ICONST_0, ICONST_1, IMUL, IADD
                    // one pass removes only the inner ICONST_1, IMUL pair.
                    AbstractInsnNode after=next.getNext();code.instructions.remove(next);
                    code.instructions.remove(current);removed++;current=after;continue;
                }
                current=next;
            }
            if(removed==0)return new Proof("VECTOR_TRACE_NO_REWRITE",source,proposed,null,0);
            // COMPUTE_MAXS recomputes stack and local sizes for the shortened code. The candidate
            // must match this ASM output byte for byte, so any other difference, including a
            // different constant pool layout, ends in VECTOR_TRACE_CHANGE_OUTSIDE_IDENTITY.
            ClassWriter writer=new ClassWriter(ClassWriter.COMPUTE_MAXS);expected.accept(writer);
            if(!Arrays.equals(writer.toByteArray(),candidate))
                return new Proof("VECTOR_TRACE_CHANGE_OUTSIDE_IDENTITY",source,proposed,null,removed);
            // The certificate binds both image digests, the class and method identity, the derived
            // fields and the count of removed pairs, so changing any of them changes the
            // certificate and therefore the retained file path.
            String certificate=Digests.sha256("AO_VECTOR_TRACE_V1|"+source+"|"+proposed+"|"+expected.name
                +"|"+method+"|"+descriptor+"|"+String.join(",",fields)+"|"+removed);
            return new Proof("VECTOR_EXACT_TRACE_PRESERVED_NO_LIVE_AUTHORITY",source,proposed,certificate,removed);
        }catch(RuntimeException|LinkageError invalid){
            return new Proof("VECTOR_TRACE_UNSUPPORTED",source,proposed,null,0);
        }
    }

    private static boolean identity(int first,int second,String desc){
        if("(II)I".equals(desc))
            return (first==Opcodes.ICONST_0&&(second==Opcodes.IADD||second==Opcodes.ISUB))
                ||(first==Opcodes.ICONST_1&&second==Opcodes.IMUL);
        if("(JJ)J".equals(desc))
            return (first==Opcodes.LCONST_0&&(second==Opcodes.LADD||second==Opcodes.LSUB))
                ||(first==Opcodes.LCONST_1&&second==Opcodes.LMUL);
        return false;
    }
    private static Path file(Scope scope,String hash){
        return Path.of("generated","maintenance","vector-trace-proofs",scope.pack(),scope.world(),hash+".contract");
    }
    /**
     * The file is write-once. It is keyed by pack, world and certificate, so the same proof
     * retained under another scope gets its own file.
     */
    public static void retain(Store store,Scope scope,Proof proof) throws IOException{
        // Only accepted proofs can be retained, so the certificate used in the path below is never
        // null.
        if(store==null||scope==null||proof==null||!proof.accepted())
            throw new IllegalArgumentException("No verifiable vector trace proof");
        String content=content(scope,proof);Path location=file(scope,proof.certificateSha256());
        // An existing file is compared and never overwritten; differing text raises an IOException
        // instead of replacing it.
        if(store.exists(location)){
            if(!content.equals(store.read(location)))throw new IOException("Trace proof was altered");
        }else store.text(location,content);
    }
    private static String content(Scope scope,Proof p){
        return "AO_VECTOR_TRACE_PROOF_V1\npack="+scope.pack()+"\nworld="+scope.world()
            +"\nsource="+p.sourceSha256()+"\ncandidate="+p.candidateSha256()
            +"\ncertificate="+p.certificateSha256()+"\nidentities="+p.identities()
            +"\nstatus=EXACT_PRIMITIVE_ALGEBRAIC_EDIT_SEQUENCE_ONLY\nauthority=NONE_NO_EXTERNAL_STATIC_FIELD_WRITE\nnext=PROVE_OWNER_THREAD_SAFEPOINT_AUTHORITY_AND_REAL_CAUSAL_BENEFIT\n";
    }
    public static String reopen(Store store,Scope scope,byte[] original,byte[] candidate,
                                String method,String descriptor){
        try{
            Proof now=verify(original,candidate,method,descriptor);
            if(!now.accepted())return now.status();
            // If the read throws, the catch below reports the certificate as missing or unsafe; a
            // readable file whose text differs from the regenerated content is reported as drift.
            if(content(scope,now).equals(store.read(file(scope,now.certificateSha256()))))
                return "VECTOR_TRACE_REOPENED_EXACT_SCOPE_NO_AUTHORITY";
            return "VECTOR_TRACE_CERTIFICATE_DRIFT";
        }catch(IOException|RuntimeException invalid){
            return "VECTOR_TRACE_CERTIFICATE_MISSING_OR_UNSAFE";
        }
    }
}
