/*
 * Checks XdbPurge end to end by launching it in a separate java process for each run, over a fresh
 * copy of the sample federation folder, then asserting on the exit code, the merged console output
 * and the files left behind. copySample gives every test its own copy, so changes made by a DELETE
 * run don't carry into another test. The read and history helpers open files in that copy after a
 * run. The daysBetween test and the unknown-environment check call the code directly in this JVM
 * instead.
 */
package com.welveza.xdbpurge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.MissingResourceException;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs XdbPurge as a user does, in a child JVM whose working directory holds a copy of the sample
 * federation in stubs/, so that its logs and database changes stay in a temporary folder.
 */
class XdbPurgeTest {

    /**
     * These folder paths are relative to the temporary directory, where copySample places the
     * federations folder.
     */
    private static final String PURGE_QUERIES =
            "federations/drd/bmodrdservice/application/bmodrdservice/resources/xqueries/purge_bmoelmo";
    private static final String PURGE_LOGS = "federations/drd/bmodrdservice/data/bmodrdservice/collection/purgelogs";
    private static final String RECORDS = "federations/drd/bmoelmo/data/bmoelmo/collection";

    /**
     * JUnit creates a new directory for each test and removes it afterwards.
     */
    @TempDir
    Path dir;

    /**
     * The output holds stdout and stderr together, because run merges the two streams.
     */
    private record Run(int exitCode, String output) { }

    @BeforeEach
    void copySample() throws IOException {
        copy(Paths.get("stubs/federations"), dir.resolve("federations"));
    }

    private Run run(String... args) throws Exception {
        // Four fixed entries come before the arguments: the java executable, -cp, the class path
        // and the main class. For example, run("bmoelmo", "dev") builds a six-entry command.
        String[] command = new String[args.length + 4];
        // Using this JVM's java.home and class path makes the child load the same classes as the
        // test.
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = XdbPurge.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // Setting the working directory makes every relative path in the child resolve inside the
        // temporary copy.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading to end of stream before waitFor keeps the child from blocking on a full output
        // pipe. The bytes are decoded with the platform default charset.
        String output = new String(process.getInputStream().readAllBytes());
        return new Run(process.waitFor(), output);
    }

    private static void copy(Path from, Path to) throws IOException {
        // Files.walk lists the start folder first and each folder before its contents. Copying a
        // folder creates it empty, so every target folder exists before its files are copied in.
        // The start folder relativizes to an empty path, so its copy creates the target root.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, to.resolve(from.relativize(path).toString()));
            }
        }
    }

    private String read(String file) throws IOException {
        return Files.readString(dir.resolve(file));
    }

    private String history(String table) throws IOException {
        try (Stream<Path> files = Files.list(dir.resolve(PURGE_LOGS))) {
            // If no file matches, orElseThrow fails the test. If several match, any one may be
            // returned, because Files.list has no defined order.
            Path file = files.filter(p -> p.getFileName().toString().startsWith("PurgeHistory-bmoelmo-" + table + "-"))
                    .findFirst().orElseThrow();
            return Files.readString(file);
        }
    }

    @Test
    void usageIsLoggedForWrongArgumentCount() throws Exception {
        // One argument is too few, so the test expects the usage text and exit code 1.
        Run run = run("bmoelmo");
        assertEquals(1, run.exitCode());
        assertTrue(run.output().contains("Usage: java com.welveza.xdbpurge.XdbPurge <Retention_ID> <Environment>"));
        assertTrue(run.output().contains("Ending XdbPurge - wrong parameter"));
    }

    @Test
    void countRunLogsCountsAndHistoryButDeletesNothing() throws Exception {
        // Taking a snapshot before the run lets the check after it show that a run without DELETE
        // leaves the records unchanged.
        String records = read(RECORDS + "/transactions.xml");
        Run run = run("bmoelmo", "dev");
        // Passing the output as the failure message makes a failed run show the child's log.
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("ELMO_TXN - Records to be Deleted=2"), run.output());
        assertTrue(run.output().contains("ELMO_AUDIT - Records to be Deleted=1"));
        // With no date given, the expected deletion date is today minus seven years, printed in
        // LocalDate's yyyy-MM-dd form.
        assertTrue(run.output().contains("DeletionDate=" + LocalDate.now().minusYears(7)));
        assertTrue(run.output().contains("RUNING DEBUG MODE - NO DELETES WERE EXECUTED!"));
        assertEquals(records, read(RECORDS + "/transactions.xml"));
        // Only the federations folder is copied, so logs/xml must have been created by the run.
        try (Stream<Path> files = Files.list(dir.resolve("logs/xml"))) {
            assertEquals(2, files.count());
        }
        String history = history("ELMO_TXN");
        assertTrue(history.contains("<Status>DEBUG</Status>"));
        assertTrue(history.contains("<PurgeDate>" + LocalDate.now().minusYears(7) + "</PurgeDate>"));
        assertTrue(history.contains("<PurgeCount>2</PurgeCount>"));
        assertTrue(history.contains("No Records to Delete..."));
    }

    @Test
    void deleteRunRemovesOldRecordsForGood() throws Exception {
        Run run = run("bmoelmo", "dev", "DELETE");
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("ELMO_TXN - Records to be Deleted=2"));
        // When text follows the last match, split yields one more piece than there are matches. So
        // length - 1 counts the phrase, and the test expects it twice.
        assertEquals(2, run.output().split("Records Remaining after Delete=0").length - 1);
        String transactions = read(RECORDS + "/transactions.xml");
        // Records 1 and 2 are the two counted as old. Records 3 and 4 must survive.
        assertFalse(transactions.contains("<TXN_ID>1</TXN_ID>") || transactions.contains("<TXN_ID>2</TXN_ID>"));
        assertTrue(transactions.contains("<TXN_ID>3</TXN_ID>") && transactions.contains("<TXN_ID>4</TXN_ID>"));
        assertFalse(read(RECORDS + "/audit.xml").contains("<AUDIT_ID>1</AUDIT_ID>"));
        String history = history("ELMO_TXN");
        assertTrue(history.contains("<Status>LIVE</Status>"));
        assertTrue(history.contains("delete node //TXN"));
        assertTrue(history.contains("<PurgeCount>2</PurgeCount>"));
    }

    @Test
    void startDateReplacesTodayAndBadMonthEndsTheRun() throws Exception {
        // The fourth argument becomes the deletion date itself, not a point seven years back. Only
        // one transaction and no audit record are older than it.
        Run run = run("bmoelmo", "dev", "DELETE", "2014-01-01");
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("if (false())"));
        assertTrue(run.output().contains("DeletionDate=2014-01-01"));
        assertTrue(run.output().contains("ELMO_TXN - Records to be Deleted=1"));
        assertTrue(run.output().contains("ELMO_AUDIT - Records to be Deleted=0"));
        String transactions = read(RECORDS + "/transactions.xml");
        assertFalse(transactions.contains("<TXN_ID>1</TXN_ID>"));
        assertTrue(transactions.contains("<TXN_ID>2</TXN_ID>"));

        // Without DELETE, the date may be the third argument. A month of 13 is rejected with exit
        // code 255.
        run = run("bmoelmo", "dev", "2014-13-01");
        assertEquals(255, run.exitCode());
        assertTrue(run.output().contains("the month must be between 01 and 12"));

        run = run("bmoelmo", "dev", "DELETE", "2013/01/01");
        assertEquals(255, run.exitCode());
        assertTrue(run.output().contains("The date must be submitted in the YYYY-MM-DD format"));
        // The file still matches the one from the first run of this test, so rejecting a badly
        // formatted date deletes nothing.
        assertEquals(transactions, read(RECORDS + "/transactions.xml"));
    }

    @Test
    void purgeQueryLibraryContentsAreSkippedOrReported() throws Exception {
        // The test adds a sub-folder, a non-XML file, a count query whose result has no separator
        // and one that returns an empty sequence. It expects each to be skipped or reported while
        // the real ELMO_TXN count still runs.
        Files.createDirectory(dir.resolve(PURGE_QUERIES + "/archive"));
        Files.writeString(dir.resolve(PURGE_QUERIES + "/CHILD.txt"), "not a purge query");
        Files.writeString(dir.resolve(PURGE_QUERIES + "/BAD_COUNT.xml"),
                "<purgeQuery><name>BAD</name><query>'no separator'</query><purgeXquery/></purgeQuery>");
        Files.writeString(dir.resolve(PURGE_QUERIES + "/EMPTY_COUNT.xml"),
                "<purgeQuery><name>EMPTY</name><query>()</query><purgeXquery/></purgeQuery>");
        Run run = run("bmoelmo", "dev");
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("Found Library. Skip."));
        // Reported paths are database paths starting at the database folder, not file-system
        // paths.
        assertTrue(run.output().contains("error occured processing purge = /application/bmodrdservice/resources/"
                + "xqueries/purge_bmoelmo/BAD_COUNT.xml"));
        assertTrue(run.output().contains("error occured processing purge = /application/bmodrdservice/resources/"
                + "xqueries/purge_bmoelmo/CHILD.txt"));
        assertTrue(run.output().contains("QUERY FAILED - no results returned"));
        assertTrue(run.output().contains("ELMO_TXN - Records to be Deleted=2"));

        // Regular files go first, because Files.delete removes only an empty folder. This empties
        // the query folder, which should then be reported as having no purge queries.
        try (Stream<Path> files = Files.list(dir.resolve(PURGE_QUERIES))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file)) {
                    Files.delete(file);
                }
            }
        }
        Files.delete(dir.resolve(PURGE_QUERIES + "/archive"));
        run = run("bmoelmo", "dev");
        assertTrue(run.output().contains("Purge Queries in /application/bmodrdservice/resources/xqueries/purge_bmoelmo"
                + " do not exist."), run.output());
    }

    @Test
    void connectionSetUpFailuresEndTheRun() throws Exception {
        // Moving the log folder away should make session setup fail with exit code 1.
        Files.move(dir.resolve(PURGE_LOGS), dir.resolve(PURGE_LOGS + "-moved"));
        Run run = run("bmoelmo", "dev");
        assertEquals(1, run.exitCode());
        assertTrue(run.output().contains("Unable to create xdb session for drdservice"));
        assertTrue(run.output().contains("Unable to locate Log dir purgelogs"));

        Files.move(dir.resolve(PURGE_LOGS + "-moved"), dir.resolve(PURGE_LOGS));
        // The log folder is restored first, so that only the missing bmoelmo database can cause
        // this failure.
        Files.move(dir.resolve("federations/drd/bmoelmo"), dir.resolve("bmoelmo-moved"));
        run = run("bmoelmo", "dev");
        assertEquals(1, run.exitCode());
        assertTrue(run.output().contains("Unable to create xdb session"));
        assertTrue(run.output().contains("Unable to locate database bmoelmo"));

        // This call runs in the test's own JVM, so the MissingResourceException itself can be
        // asserted instead of an exit code.
        assertThrows(MissingResourceException.class, () -> XdbPurge.main(new String[] {"bmoelmo", "nosuchenv"}));
    }

    @Test
    void daysBetweenCountsPartialDaysAsSteps() {
        // From Jan 1 00:00, Jan 3 00:00 gives 2 and one minute later gives 3, so a part day counts
        // as a whole one. An end before the start gives 0.
        Calendar start = new GregorianCalendar(2024, Calendar.JANUARY, 1, 0, 0);
        assertEquals(2, XdbPurgeUtil.daysBetween(start, new GregorianCalendar(2024, Calendar.JANUARY, 3, 0, 0)));
        assertEquals(3, XdbPurgeUtil.daysBetween(start, new GregorianCalendar(2024, Calendar.JANUARY, 3, 0, 1)));
        assertEquals(0, XdbPurgeUtil.daysBetween(start, new GregorianCalendar(2023, Calendar.DECEMBER, 31, 0, 0)));
        // The start calendar must come back unchanged after the three calls.
        assertEquals(new GregorianCalendar(2024, Calendar.JANUARY, 1, 0, 0), start);
    }
}
