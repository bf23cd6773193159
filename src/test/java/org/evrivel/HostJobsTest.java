/*
 * Drives the mod through a host Main built on a temporary game directory. Each test starts the
 * host, posts ticks and runs text commands at a chosen permission level, then reads back the
 * replies and the files the mod writes. Replies from the command output are joined into one
 * newline-separated string, and file checks go under the mod's folder in config. Background work
 * is awaited by polling, with up to 3000 ticks or 1000 sleeps, not by fixed delays. A test that
 * stops the host either clears the field or restarts it, so the shared teardown never stops one
 * twice and always checks that no ao-minimal- thread is left.
 */
package org.evrivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.server.Main;

import org.evrivel.minimal.Digests;
import org.evrivel.minimal.Scope;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the mod, started the way the host starts it: events posted, commands run on the server thread. */
class HostJobsTest {
    /**
     * A fresh directory per test; ao() paths and the world folder both live under it, so a restart
     * within one test sees what the first host left.
     */
    @TempDir Path game;
    private Main host;

    /** Stops the server, then waits for the mod's workers to end, so nothing writes into the game directory afterwards. */
    @AfterEach void stop() throws Exception {
        // Tests that stopped the host themselves set it to null, so it is not stopped a second
        // time here.
        if (host != null) host.stop();
        // Fails the test if any ao-minimal- thread is still alive after the wait, even when the
        // test body passed.
        assertTrue(workersEnded());
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about ten seconds, then returns a final check, so
     * threads that end during the last sleep still count as ended.
     */
    private static boolean workersEnded() throws InterruptedException {
        for (int i = 0; i < 1000 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("ao-minimal-")); i++) Thread.sleep(10);
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("ao-minimal-"));
    }

    /**
     * Each call builds a new Main on the same game directory, which is how restart tests see the
     * first session's files and world data.
     */
    private void start() throws Exception { host = new Main(game); }

    /**
     * Every reply line goes into the list in order and the lines are joined with newlines; a
     * command with no reply gives an empty string.
     */
    private String run(String line, int level) {
        List<String> replies = new ArrayList<>();
        host.command(line, level, replies::add);
        return String.join("\n", replies);
    }

    /**
     * Level 4 is above the level 2 the ao commands require, as commandsNeedPermissionLevelTwo
     * shows.
     */
    private String run(String line) { return run(line, 4); }

    /**
     * The folder name contains a space; ao("") is the mod folder itself.
     */
    private Path ao(String relative) { return game.resolve("config/adaptive optimization").resolve(relative); }

    /**
     * Ticks at most 3000 times with a 2 ms sleep after each, rechecking before every tick, and
     * fails through the last assertion if the condition never held; the sleep gives background
     * work time between checks.
     */
    private void tickUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) { host.tick(); Thread.sleep(2); }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The first automatic cycle is over once ao status shows autoCompleted=true; tests of manual
     * commands wait for it before investigating or installing.
     */
    private void tickUntilAutomaticCycle() throws InterruptedException { tickUntil(() -> run("ao status").contains("autoCompleted=true")); }

    /** The contents of the files in a folder; none while the folder is absent or unreadable. */
    private static List<String> texts(Path folder) {
        // An absent folder gives an empty list, so a poll treats "not created yet" the same as
        // "nothing written yet".
        if (!Files.isDirectory(folder)) return List.of();
        // Lists only the folder's direct entries; a file that cannot be read counts as empty text
        // instead of failing the poll, and the try closes the listing stream.
        try (Stream<Path> files = Files.list(folder)) { return files.map(f -> { try { return Files.readString(f); } catch (IOException e) { return ""; } }).toList(); }
        catch (IOException e) { return List.of(); }
    }

    /**
     * Matches a whole status line: the trailing newline keeps a status from matching a longer one
     * that starts with the same text.
     */
    private boolean receipt(String status) { return texts(ao("readable/maintenance/world-private-transactions")).stream().anyMatch(r -> r.contains("status=" + status + "\n")); }

    @Test void modLoadRegistersCommandsAndTickHandlers() throws Exception {
        start();
        // Before the first tick the counters are 0 and five candidates are known, the same five
        // ids that the next test lists.
        assertTrue(run("ao status").startsWith("tick=0 observed=0 candidates=5"));
        host.tick();
        // One tick moves both tick and observed to 1.
        assertTrue(run("ao status").startsWith("tick=1 observed=1"));
    }

    @Test void serverStartScopesTheEngineToModsAndWorld() throws Exception {
        start();
        // The expected scope uses the host's mod list, the absolute normalized world path and the
        // loader string; status prints the first 12 hex characters of each digest.
        Scope scope = Scope.of(List.of("minecraft@1.20.1", "forge@47.2.0", "adaptive_optimization@1.0.0"),
                game.resolve("world").toAbsolutePath().normalize().toString(), "forge:1.20.1");
        assertTrue(run("ao status").contains("pack=" + scope.pack().substring(0, 12) + " world=" + scope.world().substring(0, 12)));
        // ao("") is the mod folder, which must exist right after start, before any tick.
        assertTrue(Files.isDirectory(ao("")));
    }

    @Test void ticksExecuteTheSafeCandidatesAndRecordResearch() throws Exception {
        start();
        // The expected list is ordered by id and must match exactly; optimization-mth-log2 stays
        // DISCOVERED while the other four run.
        tickUntil(() -> run("ao list").equals("mini-mod-cache=EXECUTED, optimization-mth-log2=DISCOVERED, strategy-sample=EXECUTED, tool-mth-log2=EXECUTED, tool-tick=EXECUTED"));
        // The readable reports can appear after the list already says EXECUTED, hence a second
        // wait.
        tickUntil(() -> Files.exists(ao("readable/executed-tool-tick.txt")) && Files.exists(ao("readable/initial-tick-research.txt")));
        assertTrue(Files.exists(ao("generated/tools/tool-tick.plan")) && Files.exists(ao("generated/optimizations/optimization-mth-log2.plan")));
        // The receipt must begin with its status, id and result lines in that order.
        assertTrue(Files.readString(ao("readable/executed-strategy-sample.txt")).startsWith("status=EXECUTED\nid=strategy-sample\nresult=1\n"));
    }

    @Test void worldPrivateMaintenanceCommitsRollsBackAndItsDataSurvivesRestart() throws Exception {
        start();
        // Waits for the rollback receipt, then requires that a state commit receipt was also
        // written.
        tickUntil(() -> receipt("AO_WORLD_PRIVATE_ROLLBACK_COMMITTED"));
        assertTrue(receipt("AO_WORLD_PRIVATE_STATE_COMMITTED"));
        host.stop();
        // After stop, world/data must hold exactly one record; the list stream is closed to
        // release the folder.
        try (Stream<Path> data = Files.list(game.resolve("world/data"))) { assertEquals(1, data.count()); }
        start();
        // The second host finds the plan already applied instead of committing it again.
        tickUntil(() -> receipt("WORLD_PLAN_ALREADY_APPLIED"));
    }

    @Test void renderFramesFeedTheRenderIntervalMetric() throws Exception {
        start();
        // 20 ticks must give samples=19, one per interval between consecutive frames.
        for (int i = 0; i < 20; i++) host.tick();
        host.stop();
        // The metrics file is read after stop, and the null keeps teardown from stopping the host
        // again.
        host = null;
        // Captures the sample count; the value may be any run of non-space characters.
        Matcher render = Pattern.compile("metric=client\\.render\\.interval\\.ns\\.median_ms value=\\S+ unit=milliseconds samples=(\\d+)")
                .matcher(Files.readString(ao("readable/performance/self-generated-metrics-latest.txt")));
        assertTrue(render.find());
        assertEquals(19, Integer.parseInt(render.group(1)));
    }

    @Test void stopClosesTheEngineTheRuntimeAndTheJournal() throws Exception {
        start();
        host.tick();
        host.stop();
        // Commands still answer on a stopped host, reporting AO inactive instead of failing.
        assertEquals("AO inactive", run("ao status"));
        assertEquals("AO inactive", run("ao list"));
        host = null;
        List<String> journals = texts(ao("generated/maintenance/session-journal"));
        // Guards the allMatch below, which would pass on an empty list.
        assertFalse(journals.isEmpty());
        // Every session journal must record a confirmed close.
        assertTrue(journals.stream().allMatch(j -> j.contains("status=CLOSED_CONFIRMED\n")));
        assertTrue(workersEnded());
    }

    @Test void commandsNeedPermissionLevelTwo() throws Exception {
        start();
        // Below level 2 the ao node is hidden, so the reply is the unknown-command error rather
        // than a permission message.
        assertTrue(run("ao status", 0).startsWith("Unknown or incomplete command"));
        assertTrue(run("ao status", 2).startsWith("tick=0"));
        // A bare ao at level 4 is incomplete because only its subcommands run code.
        assertTrue(run("ao").startsWith("Unknown or incomplete command"));
    }

    @Test void investigateAddsASpecialistForAnInstalledModOnly() throws Exception {
        start();
        // Before any tick the host refuses to investigate even an installed mod.
        assertEquals("Wait for a real server tick", run("ao investigate forge"));
        tickUntilAutomaticCycle();
        assertEquals("Mod is not installed in this environment: jei", run("ao investigate jei"));
        // The specialist id is specialist- followed by the first 16 hex characters of the SHA-256
        // of the mod name.
        String id = "specialist-" + Digests.sha256("forge").substring(0, 16);
        assertEquals("Discovered " + id + " for installed mod forge", run("ao investigate forge"));
        assertTrue(run("ao list").contains(id + "=DISCOVERED"));
        // Its plan file appears only on a later tick, after investigate has listed it.
        tickUntil(() -> Files.exists(ao("generated/mods/" + id + ".plan")));
    }

    @Test void manualAdmissionRunsExperimentTrustInstallInOrder() throws Exception {
        start();
        tickUntilAutomaticCycle();
        String id = "specialist-" + Digests.sha256("forge").substring(0, 16);
        run("ao investigate forge");
        // Unknown ids are refused before any order check.
        assertEquals("Unknown candidate nope", run("ao experiment nope"));
        // Install before trust and trust before experiment are both refused, each reply naming the
        // missing step.
        assertEquals("Not TRUSTED for current world and pack", run("ao install " + id));
        assertEquals("Run /ao experiment " + id + " first", run("ao trusted " + id));
        assertTrue(run("ao experiment " + id).startsWith("EXPERIMENT_OK for " + id));
        assertEquals("TRUSTED exact world and modpack: " + id, run("ao trusted " + id));
        // A successful install reports the generated class, whose binary name starts with this
        // package prefix.
        assertTrue(run("ao install " + id).startsWith("INSTALLED JVM class org.evrivel.minimal.generated.Unit_"));
        assertTrue(run("ao list").contains(id + "=INSTALLED"));
        // The installed unit then runs on ordinary ticks.
        tickUntil(() -> run("ao list").contains(id + "=EXECUTED"));
        tickUntil(() -> Files.exists(ao("readable/executed-" + id + ".txt")));
        assertTrue(Files.readString(ao("readable/executed-" + id + ".txt")).contains("result=1\n"));
    }

    @Test void installRefusesAnInstalledUnitAndATrustWithoutThisSessionsExperiment() throws Exception {
        start();
        tickUntilAutomaticCycle();
        // tool-tick is installed by the automatic cycle, so installing it by hand is refused.
        assertEquals("Already installed: tool-tick", run("ao install tool-tick"));
        host.stop();
        start();
        host.tick();
        // After a restart, install asks for an experiment run in this new session.
        assertEquals("Experiment not completed in this session", run("ao install tool-tick"));
    }

    @Test void revokeStopsTheUnitAndBlocksItsId() throws Exception {
        start();
        tickUntilAutomaticCycle();
        tickUntil(() -> run("ao list").contains("tool-tick=EXECUTED"));
        // The reply states that the loaded class is kept but can no longer run.
        assertEquals("Revoked and stopped unit tool-tick; previous class stays loaded but cannot run", run("ao revoke tool-tick"));
        assertTrue(run("ao list").contains("tool-tick=DISCOVERED"));
        // Experiment and install are both refused for a revoked id for the rest of the session.
        assertEquals("Revoked in this session: tool-tick", run("ao experiment tool-tick"));
        assertEquals("Revoked in this session: tool-tick", run("ao install tool-tick"));
        // Files.walk also needs the trusted folder to exist; no tool-tick.grant may remain
        // anywhere below it.
        try (Stream<Path> grants = Files.walk(ao("trusted"))) { assertFalse(grants.anyMatch(g -> g.endsWith("tool-tick.grant"))); }
    }

    @Test void vectorAutomaticPolicyIsKeptPerWorld() throws Exception {
        start();
        // Before the first tick the policy cannot be changed, and the reply gives not being on the
        // server thread as the reason.
        assertEquals("VECTOR_AUTO_POLICY_REFUSED_NOT_SERVER_THREAD", run("ao vector-auto-off"));
        host.tick();
        assertTrue(run("ao vector-auto-status").startsWith("VECTOR_AUTO enabled=true"));
        assertEquals("VECTOR_AUTO_DISABLED_FOR_THIS_WORLD", run("ao vector-auto-off"));
        host.stop();
        start();
        // The disabled state survives a restart and can be read before any tick.
        assertTrue(run("ao vector-auto-status").startsWith("VECTOR_AUTO enabled=false"));
        host.tick();
        // The reply of vector-auto-on is not checked; the status line is.
        run("ao vector-auto-on");
        assertTrue(run("ao vector-auto-status").startsWith("VECTOR_AUTO enabled=true"));
    }

    @Test void vectorBranchesNeedABootWitness() throws Exception {
        start();
        host.tick();
        // Without a BOOT witness for this session and world, listing, trusting and activating are
        // all refused.
        assertEquals("No BOOT vector branches witnessed for this session/world", run("ao vector-list"));
        assertEquals("VECTOR_TRUST_REFUSED_NO_CURRENT_BOOT_PROOF", run("ao vector-trusted branch"));
        assertEquals("VECTOR_TRIAL_REFUSED_NO_CURRENT_BOOT_PROOF", run("ao vector-activate branch"));
        // Revoke still answers for a branch never seen, disabling it and dropping any session
        // grant.
        assertEquals("VECTOR_DISABLED_AND_SESSION_GRANT_REVOKED", run("ao vector-revoke branch"));
    }
}
