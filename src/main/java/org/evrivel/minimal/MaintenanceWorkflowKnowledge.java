/*
 * Stores reachable workflow plans as checksummed text files and later replays them against the
 * tools currently available. save writes each plan once under a name derived from its content
 * hash. reload scans those files and skips any with a bad checksum or different start and goal
 * sets. It rebuilds a plan only if every stored step still exists and its requirements are met in
 * order. archive compresses a stored file together with a reason and evidence into a separate
 * deleted area before removing it.
 */
package org.evrivel.minimal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;

/** Persists and revalidates derived workflows. Stored facts never bypass current planner checks. */
public final class MaintenanceWorkflowKnowledge{
	private static final String HEADER="AO_DERIVED_WORKFLOW_V1\n";
	private static final Path ROOT=Path.of("generated","maintenance","workflows","knowledge");
	private final Store store;
	public MaintenanceWorkflowKnowledge(Store store){this.store=store;}
	public String save(MaintenanceWorkflowPlanner.Plan plan,String source,String evidence)
			throws IOException{
		// Only a plan already marked GOAL_REACHABLE with at least one step is stored; blank source
		// or evidence is rejected.
		if(plan==null||!"GOAL_REACHABLE".equals(plan.status())||plan.steps().isEmpty()||source==null||source.isBlank()||evidence==null||evidence.isBlank())
			throw new IllegalArgumentException("Verified workflow and evidence required");
		// Only a digest of the evidence is stored, not the evidence itself. Sorting the set values
		// makes the text, and therefore the file name, independent of set iteration order.
		StringBuilder body=new StringBuilder(HEADER)
			.append("origin=ao_derived\nsource=").append(line(source)).append('\n')
			.append("evidence_sha256=").append(Digests.sha256(evidence)).append('\n')
			.append("initial=").append(join(plan.startingArtifacts())).append('\n')
			.append("goal=").append(join(plan.achieved())).append('\n');
		for(MaintenanceWorkflowPlanner.Tool step:plan.steps())
			body.append("step=").append(step.id()).append('\n');
		String content=body.toString();String hash=Digests.sha256(content);
		Path file=ROOT.resolve(hash.substring(0,24)+".flow");
		// An existing file with the same name is left as it is, so saving the same plan twice
		// returns the same name without rewriting.
		if(!store.exists(file))store.text(file,content+"checksum="+hash+"\n");
		// The returned name is 24 hex digits plus .flow, which is the form that archive accepts.
		return file.getFileName().toString();
	}
	public MaintenanceWorkflowPlanner.Plan reload(Set<String> initial,Set<String> goal,
			Collection<MaintenanceWorkflowPlanner.Tool> currentTools)throws IOException{
		Path folder=store.root().resolve(ROOT);
		if(!Files.isDirectory(folder,LinkOption.NOFOLLOW_LINKS)||Files.isSymbolicLink(folder))return null;
		Map<String,MaintenanceWorkflowPlanner.Tool> available=new HashMap<>();
		// Tools are indexed by id; if two tools share an id, the later one wins.
		for(MaintenanceWorkflowPlanner.Tool tool:currentTools)available.put(tool.id(),tool);
		try(DirectoryStream<Path> entries=Files.newDirectoryStream(folder,"*.flow")){
			for(Path file:entries){
				if(!Files.isRegularFile(file,LinkOption.NOFOLLOW_LINKS)||Files.isSymbolicLink(file))continue;
				try{
					String body=Files.readString(file,StandardCharsets.UTF_8);
					int pos=body.lastIndexOf("checksum=");
					// The last checksum= occurrence must lie after the header, and the tail must
					// equal the digest of all preceding text plus a newline, so any edit or
					// truncation makes the file ignored.
					if(pos<HEADER.length()||!body.startsWith(HEADER)||!body.substring(pos)
						.equals("checksum="+Digests.sha256(body.substring(0,pos))+"\n"))continue;
					// Start and goal must match exactly as sets; a missing line reads as empty, so
					// it matches only an empty set.
					if(!Set.copyOf(split(field(body,"initial"))).equals(initial)
						||!Set.copyOf(split(field(body,"goal"))).equals(goal))continue;
					List<MaintenanceWorkflowPlanner.Tool> steps=new ArrayList<>();
					Set<String> reachable=new HashSet<>(initial);long cost=0;
					// Steps are replayed in stored order, adding each tool's products to the
					// reachable set, so a step listed before the step that produces its input
					// fails. Cost is rebuilt from current tool estimates with saturating addition.
					for(String item:body.split("\\n"))if(item.startsWith("step=")){
						MaintenanceWorkflowPlanner.Tool tool=available.get(item.substring(5));
						// A missing or unsatisfiable step invalidates the whole stored workflow.
						if(tool==null||!reachable.containsAll(tool.requires())){steps.clear();break;}
						reachable.addAll(tool.produces());cost=MaintenanceEvidenceMath.saturatedAdd(cost,tool.estimatedCost());
						steps.add(tool);
					}
					if(steps.isEmpty()||!reachable.containsAll(goal))continue;
					// The first qualifying file is returned; directory listing order is not fixed,
					// so when several files qualify, which one wins is not determined.
					return new MaintenanceWorkflowPlanner.Plan(steps,initial,goal,
						cost,"GOAL_REACHABLE");
				}catch(RuntimeException|IOException ignored){}
			}
		}
		return null;
	}
	public void archive(String name,String reason,String evidence)throws IOException{
		if(name==null||!name.matches("[0-9a-f]{24}\\.flow")||reason==null||reason.isBlank()
			||evidence==null||evidence.isBlank())throw new IllegalArgumentException("Retirement requires evidence");
		Path file=ROOT.resolve(name);if(!store.exists(file))throw new IOException("Unknown learned workflow");
		String original=store.read(file);ByteArrayOutputStream output=new ByteArrayOutputStream();
		try(DeflaterOutputStream z=new DeflaterOutputStream(output)){
			z.write(("AO_WORKFLOW_ARCHIVED_V1\nwhen="+Instant.now()+"\nreason="+line(reason)
				+"\nevidence="+line(evidence)+"\n"+original).getBytes(StandardCharsets.UTF_8));
		}
		// The archive is written before the original is deleted, so a failed write leaves the
		// workflow in place; the random UUID keeps repeated archives of the same name apart.
		store.write(Path.of("deleted","maintenance","workflows",name+"-"+UUID.randomUUID()+".deflate"),output.toByteArray());
		Files.delete(store.root().resolve(file));
	}
	private static String join(Set<String> values){return String.join(",",values.stream().sorted().toList());}
	private static List<String> split(String value){
		return value==null||value.isBlank()?List.of():List.of(value.split(","));
	}
	private static String field(String body,String key){
		for(String line:body.split("\\n"))if(line.startsWith(key+"="))
			return line.substring(key.length()+1);
		return null;
	}
	/**
	 * Line breaks become spaces so that a value cannot add its own key lines, such as step=, to
	 * the stored text.
	 */
	private static String line(String value){return value.replace('\r',' ').replace('\n',' ');}
}
