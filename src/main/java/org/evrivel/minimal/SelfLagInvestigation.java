/*
 * Gathers per-tick timings for the server tick, the hook and lock waiting into three 64-slot ring
 * buffers, and each time a full fresh window has been collected it compares their quantiles
 * against a slowly adapting baseline. The first evaluated window only seeds the baseline. Healthy
 * windows nudge the baseline and close any open case. Regressed windows open a case or keep one
 * open, and return a Review only when the kind of evidence or a p95 moves beyond threshold.
 * terminal and summary report the counters, and every public method is synchronized on the
 * instance.
 */
package org.evrivel.minimal;

import java.util.Arrays;
import java.util.UUID;

public final class SelfLagInvestigation {
private static final int WINDOW=64; private final long[] server=new long[WINDOW]; private final long[] aoHook=new long[WINDOW]; private final long[] lockWait=new long[WINDOW];
private int sampleCount; private int position; private int rounds; private long stableServerMedian=-1; private long stableHookMedian=-1; private String caseId; private String previousEvidence=""; private int revision;
private long lastReportedTickP95=-1; private long lastReportedHookP95=-1; private long lastReportedLockP95=-1; private long unchangedWindows;

/**
 * Negative inputs are clamped to zero. The ring fills at call 64, but rounds must also reach 64,
 * so the first evaluation happens at call 127 and later ones every 64 calls. Each evaluation after
 * the first therefore sees only samples that the previous one did not.
 */
public synchronized Review observe(long tickNanos,long hookNanos,long lockWaitNanos){ server[position]=Math.max(0,tickNanos);aoHook[position]=Math.max(0,hookNanos);lockWait[position]=Math.max(0,lockWaitNanos);position=(position+1)%WINDOW;sampleCount=Math.min(WINDOW,sampleCount+1);if(sampleCount<WINDOW)return null;rounds++;if(rounds<WINDOW)return null;rounds=0;
long serverMedian=quantile(server,0.5),serverP95=quantile(server,0.95),hookMedian=quantile(aoHook,0.5),hookP95=quantile(aoHook,0.95),lock=quantile(lockWait,0.95);
// The first evaluation sets the baselines and reports nothing.
if(stableServerMedian<0){stableServerMedian=serverMedian;stableHookMedian=hookMedian;return null;}
// For example, a baseline hook median of 500_000 gives a bar of max(1_500_000, 2_500_000) =
// 2_500_000. The hook p95 must also be at least a tenth of the tick p95.
boolean aoRegression=hookP95>Math.max(stableHookMedian*3L,stableHookMedian+2_000_000L)&&hookP95>serverP95/10;
// For example, a 20 ms baseline gives max(40 ms, 30 ms) = 40 ms.
boolean serverRegression=serverP95>Math.max(stableServerMedian*2L,stableServerMedian+10_000_000L);
boolean unattributed=serverRegression&&!aoRegression;
// Only healthy windows move the baseline, so a regression cannot raise its own bar. Clearing the
// last reported values makes the next regression report at once.
if(!aoRegression&&!serverRegression){stableServerMedian=blended(stableServerMedian,serverMedian);stableHookMedian=blended(stableHookMedian,hookMedian);caseId=null;previousEvidence="";lastReportedTickP95=-1;lastReportedHookP95=-1;lastReportedLockP95=-1;return null;}
// The third field is true when lock-wait p95 is more than half of hook p95.
String evidence=aoRegression+":"+unattributed+":"+(lock>hookP95/2);
boolean materiallyChanged=!evidence.equals(previousEvidence)||materiallyChanged(serverP95,lastReportedTickP95,server)||materiallyChanged(hookP95,lastReportedHookP95,aoHook)||materiallyChanged(lock,lastReportedLockP95,lockWait);
// Unchanged windows count only while a case is open. The revision counter keeps growing across
// cases and is never reset.
if(caseId!=null&&!materiallyChanged){unchangedWindows++;return null;}if(caseId==null)caseId="lag-"+UUID.randomUUID();previousEvidence=evidence;lastReportedTickP95=serverP95;lastReportedHookP95=hookP95;lastReportedLockP95=lock;
return new Review(caseId,++revision,aoRegression,unattributed,stableServerMedian,serverP95,stableHookMedian,hookP95,lock,WINDOW);}

/**
 * A negative previous means nothing has been reported yet. The threshold is the largest of 1,
 * previous/8 and twice the current IQR, capped against overflow. For example, previous 16_000_000
 * with IQR 1_000_000 gives max(2_000_000, 2_000_000) = 2_000_000, so an observed value of
 * 18_500_000 counts as changed.
 */
private static boolean materiallyChanged(long observed,long previous,long[] values){if(previous<0)return true;long iqr=Math.max(0,quantile(values,.75)-quantile(values,.25));long threshold=Math.max(Math.max(1,previous/8),iqr>Long.MAX_VALUE/2?Long.MAX_VALUE:iqr*2);return observed>=previous?observed-previous>threshold:previous-observed>threshold;}

public synchronized String terminal(String pack,String world){return "AO_SELF_LAG_TERMINAL_V1\npack="+pack+"\nworld="+world+"\nsamples="+sampleCount+"\ncase="+(caseId==null?"none":caseId)+"\nrevisions="+revision+"\nunchanged_observation_windows="+unchangedWindows+"\nwarning=Incident evidence alone does not attribute cause or Minecraft FPS\n";}
public synchronized String summary(){return "selfLagSamples="+sampleCount+" selfLagCase="+(caseId==null?"none":caseId)+" selfLagRevisions="+revision+" selfLagUnchangedWindows="+unchangedWindows;}
/**
 * Takes the lower nearest-rank index floor((n-1)·p): for 64 samples, the median is index 31 and
 * p95 is index 59. Sorting a clone keeps the ring's slot order intact.
 */
private static long quantile(long[] values,double probability){long[] clone=values.clone();Arrays.sort(clone);return clone[Math.min(clone.length-1,(int)Math.floor((clone.length-1)*probability))];}
/**
 * Moves one eighth of the gap with truncating division, so a gap under 8 ns, such as 1000 to 1007,
 * leaves the baseline unchanged.
 */
private static long blended(long old,long current){return old+((current-old)/8);}
/**
 * Holds one window's evidence; readable renders it as key=value lines alongside the pack and
 * world.
 */
public record Review(String id,int revision,boolean aoEvidence,boolean unattributedLag,long baselineTickMedian,long observedTickP95,long baselineAoMedian,long observedAoP95,long observedLockP95,int samples){public String readable(String pack,String world){return "AO_SELF_LAG_EVIDENCE_V1\ncase="+id+"\nrevision="+revision+"\npack="+pack+"\nworld="+world+"\nsamples="+samples+"\nbaseline_tick_median_ns="+baselineTickMedian+"\nobserved_tick_p95_ns="+observedTickP95+"\nbaseline_ao_median_ns="+baselineAoMedian+"\nobserved_ao_p95_ns="+observedAoP95+"\nobserved_ao_lock_p95_ns="+observedLockP95+"\nAO_local_evidence="+aoEvidence+"\nexternal_unattributed="+unattributedLag+"\nwarning=Temporal correlation is not causal attribution; inspect the individual pipeline stages\n";}}
}
