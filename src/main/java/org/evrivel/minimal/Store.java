/*
 * Confines file writes, appends, digest-checked deletes and reads to a normalized absolute root.
 * Each operation resolves the relative path, rejects anything that normalizes outside the root,
 * refuses symbolic links on the path up to the root and acts only on regular files. write stages
 * content in a temp file in the destination directory and then moves it into place, skipping the
 * write when the bytes are already identical. The mutating methods are synchronized on the
 * instance, while exists and the reads are not.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

public final class Store {
 private final Path root;
 /**
  * A root that is itself a link is refused; a missing root is created.
  */
 public Store(Path root) throws IOException{this.root=root.toAbsolutePath().normalize();if(Files.isSymbolicLink(this.root))throw new IOException("Linked AO root");Files.createDirectories(this.root);} public Path root(){return root;}
 /**
  * Resolving and normalizing before the startsWith check stops paths such as ../x from leaving the
  * root. An existing link at the destination fails the NOFOLLOW regular-file test and is refused.
  * The temp file sits in the same directory so the move stays on one filesystem; if an atomic move
  * is unsupported, a plain replace is used. The finally block removes the staged file only when
  * the move did not consume it.
  */
 public synchronized void write(Path relative,byte[] content) throws IOException{if(relative.isAbsolute())throw new IOException("Absolute artifact name");Path destination=root.resolve(relative).normalize();if(!destination.startsWith(root))throw new IOException("Escaping AO root");Path directory=destination.getParent();for(Path parent=directory;parent!=null&&parent.startsWith(root);parent=parent.getParent())if(Files.isSymbolicLink(parent))throw new IOException("Linked artifact directory");Files.createDirectories(directory);if(Files.exists(destination,LinkOption.NOFOLLOW_LINKS)){if(!Files.isRegularFile(destination,LinkOption.NOFOLLOW_LINKS))throw new IOException("Unsafe existing artifact");if(Files.size(destination)==content.length&&identical(destination,content))return;}Path staged=Files.createTempFile(directory,".ao-",".part");try{Files.write(staged,content);try{Files.move(staged,destination,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException unsupported){Files.move(staged,destination,StandardCopyOption.REPLACE_EXISTING);}}finally{Files.deleteIfExists(staged);}}
 /**
  * Reads never more than the bytes still expected, so a longer file is caught by the final
  * end-of-stream check. A shorter file hits -1 early and returns false.
  */
 private static boolean identical(Path file,byte[] expected)throws IOException{try(InputStream in=Files.newInputStream(file,java.nio.file.StandardOpenOption.READ)){byte[] buffer=new byte[8192];int offset=0;while(offset<expected.length){int read=in.read(buffer,0,Math.min(buffer.length,expected.length-offset));if(read<0)return false;if(read==0)continue;for(int i=0;i<read;i++)if(buffer[i]!=expected[offset+i])return false;offset+=read;}return in.read()==-1;}}
 /**
  * Unlike write, the target itself is link-checked. The loop is needed because a channel write may
  * consume only part of the buffer.
  */
 public synchronized void append(Path relative,byte[] bytes) throws IOException{if(relative==null||relative.isAbsolute()||bytes==null)throw new IOException("Invalid append target");Path target=root.resolve(relative).normalize();if(!target.startsWith(root))throw new IOException("Escaping AO root");for(Path checked=target;checked!=null&&checked.startsWith(root);checked=checked.getParent())if(Files.isSymbolicLink(checked))throw new IOException("Linked artifact append");Files.createDirectories(target.getParent());if(Files.exists(target,LinkOption.NOFOLLOW_LINKS)&&!Files.isRegularFile(target,LinkOption.NOFOLLOW_LINKS))throw new IOException("Unsafe journal target");try(FileChannel channel=FileChannel.open(target,StandardOpenOption.CREATE,StandardOpenOption.WRITE,StandardOpenOption.APPEND)){ByteBuffer source=ByteBuffer.wrap(bytes);while(source.hasRemaining())channel.write(source);}}
 /**
  * Returns false for null arguments, a missing or non-regular file, or a digest mismatch, but
  * throws on escape or links. Deletes only when the whole file's digest from
  * MaintenanceLearningLedger.digest equals the given string.
  */
 public synchronized boolean deleteIfDigest(Path relative,String digest)throws IOException{if(relative==null||relative.isAbsolute()||digest==null)return false;Path target=root.resolve(relative).normalize();if(!target.startsWith(root))throw new IOException("Escaping AO root");for(Path checked=target;checked!=null&&checked.startsWith(root);checked=checked.getParent())if(Files.isSymbolicLink(checked))throw new IOException("Linked artifact deletion");if(!Files.isRegularFile(target,LinkOption.NOFOLLOW_LINKS))return false;if(!MaintenanceLearningLedger.digest(Files.readAllBytes(target)).equals(digest))return false;return Files.deleteIfExists(target);}
 /**
  * Encodes as UTF-8 and goes through write, including its identical-content skip.
  */
 public void text(Path relative,String value) throws IOException{write(relative,value.getBytes(StandardCharsets.UTF_8));}
 /**
  * Applies the same path checks as the other methods but answers false instead of throwing.
  */
 public boolean exists(Path relative){if(relative==null||relative.isAbsolute())return false;Path target=root.resolve(relative).normalize();if(!target.startsWith(root))return false;for(Path checked=target;checked!=null&&checked.startsWith(root);checked=checked.getParent())if(Files.isSymbolicLink(checked))return false;return Files.isRegularFile(target,LinkOption.NOFOLLOW_LINKS);}
 /**
  * Throws both for escapes or links and for a missing or non-regular target.
  */
 public byte[] readBytes(Path relative)throws IOException{if(relative.isAbsolute())throw new IOException("Absolute artifact read");Path target=root.resolve(relative).normalize();if(!target.startsWith(root))throw new IOException("Escaping AO root");for(Path checked=target;checked!=null&&checked.startsWith(root);checked=checked.getParent())if(Files.isSymbolicLink(checked))throw new IOException("Linked artifact read");if(!Files.isRegularFile(target,LinkOption.NOFOLLOW_LINKS))throw new IOException("Artifact absent");return Files.readAllBytes(target);}
 public String read(Path relative)throws IOException{return new String(readBytes(relative),StandardCharsets.UTF_8);}
}
