package com.welveza.xdbpurge;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The XdbPurge utility tool purges data from the designated DRD XML
 * database based on a retention policy.
 */
public class XdbPurge {

    private static Logger logger = Logger.getLogger(XdbPurge.class);

    /**
     * The main method.
     *
     * @param args the arguments
     *
     * @throws Exception Any exception thrown
     */
    public static void main(String[] args) throws Exception {
        // Rewritten on the usage path and at the end, so this value is never logged.
        Date endTime = new Date();

        // Start the main part of the process
        if ((args.length < 2) || (args.length > 4)) {
            logger.error("Usage: java com.welveza.xdbpurge.XdbPurge <Retention_ID> <Environment> <DELETE> <DATE>");
            logger.error("<Environment> is and environment code - one of: dev/qa/prod");
            logger.error("<DELETE> is the keyword DELETE in caps.  If not specified - no deletes are performed!");
            logger.error("<DATE> is the start date to delete from in YYYY-MM-DD format.\n\tIf not specified - the current date wil be used!");
            endTime = new Date();
            logger.info("Ending XdbPurge - wrong parameter. End Time = " + endTime);
            System.exit(1);
        }

        // Initialize the purging utility class
        XdbPurgeUtil purge = new XdbPurgeUtil(args[1]);

        // First create the logs and logs/xml directory if it does not exist
        File theDir = new File("./logs");
        // Creates ./logs before ./logs/xml because mkdir makes only the last directory; a failed
        // mkdir is not checked.
        if (!theDir.exists()) {
            theDir.mkdir();
        }
        theDir = new File("./logs/xml");
        if (!theDir.exists()) {
            theDir.mkdir();
        }

        // Get the module
        purge.setModule(args[0]);

        // Get the environment
        purge.setEnv(args[1]);

        // Check if deletion is to be performed
        if (args.length > 2) {
            // Runs whenever a third argument exists, even when that argument is the date; whether
            // it is DELETE is left to setDEBUG.
            purge.setDEBUG(args[2]);
        }
        // Check for the override date
        for (int i = 2; i < args.length; i++) {
            // The third argument is the date when it has the yyyy-MM-dd form, else the fourth is,
            // whatever its form, so that a mistyped date is reported and not run as today's.
            if (i == 3 || args[i].matches("\\d{4}-\\d{2}-\\d{2}")) {
                purge.setStartDate(args[i]);
                break;
            }
        }

        // Establish DRD Service session
        purge.createDRDServiceSession();

        // Start DRD connection
        purge.createAppSession();

        // Main part of the process
        purge.runPurgeProcess();

        // Cleanup connection
        purge.cleanupSession();

        // Reached only when every step above returns normally; an exception skips cleanupSession
        // and this log.
        endTime = new Date();
        logger.info("XdbPurge Finished. : " + endTime);
    }

}
