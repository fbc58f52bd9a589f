/*
 * Runs stored purge definitions against an Xhive xDB application database and records each run in
 * a management database. The constructor loads the xdbPurge-<env> properties and init fills
 * library names and management credentials into static fields. The caller then sets the module,
 * DEBUG flag and optional start date. runPurgeProcess opens the management session through
 * createDRDServiceSession, which also loads the module's connect settings and resolves
 * purgeQueryLib and purgeLogLib. It then hands each XML child to processPurgeQuery, which counts
 * rows, deletes them when DEBUG is DELETE, and imports a history document. processPurgeQuery also
 * needs collectionNode and session, which only createAppSession sets, and createAppSession reads
 * the bootstrap URL and credentials that initConnectResources fills.
 */
package com.welveza.xdbpurge;

import com.xhive.XhiveDriverFactory;
import com.xhive.core.interfaces.XhiveDatabaseIf;
import com.xhive.core.interfaces.XhiveDriverIf;
import com.xhive.core.interfaces.XhivePageCacheIf;
import com.xhive.core.interfaces.XhiveSessionIf;
import com.xhive.dom.interfaces.XhiveDocumentIf;
import com.xhive.dom.interfaces.XhiveLibraryChildIf;
import com.xhive.dom.interfaces.XhiveLibraryIf;
import com.xhive.dom.interfaces.XhiveNodeListIf;
import com.xhive.federationset.interfaces.XhiveFederationSetFactory;
import com.xhive.federationset.interfaces.XhiveFederationSetIf;
import com.xhive.query.interfaces.XhiveXQueryResultIf;
import com.xhive.query.interfaces.XhiveXQueryValueIf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.ls.LSParser;

public class XdbPurgeUtil  {
	
	private static final String EMPTY_RESULTS = "";
	
	
  	/**
  	 * Static and assigned by the constructor, so every instance shares it; init and
  	 * initConnectResources read it and fail with a NullPointerException if no instance has been
  	 * constructed yet.
  	 */
  	private static ResourceBundle resourceBundle = null;
    
    /**
     * Management-side connect settings filled by init; the admin name comes from the key
     * xdb.admin.name.<mgmtAppName> and the password from pwMap under the same app name.
     */
    private static String mgmtAdminName = null;
    private static String mgmtPassword = null;
    /**
     * Application-side connect settings filled by initConnectResources for the current module
     * (retention ID); createAppSession reads them.
     */
    private static String administratorName = null;
    private static String administratorPassword = null;
  	private static String databaseName = null;
  	private static String bootstrapurl = null;
  	private static String mgmtbootstrapurl = null;
  	private static String logLib = null;
  	private static String mgmtAppName = null;

	/**
	 * Library names read from the bundle by init; both session builders look these names up under
	 * the library tree.
	 */
	private static String dataLibName = null;
	private static String dataSetLibName = null;
	private static String collectionLibName  = null;
	private static String applicationLibName  = null;
	private static String applicationSetLibName  = null;
	private static String resourcesLibName  = null;
	private static String xqueriesLibName  = null;

    
	/**
	 * drdservice_session reaches the management database that holds the purge queries and history
	 * logs; session reaches the application database being purged. commit, checkpoint, rollback
	 * and cleanupSession act only on session.
	 */
	private static XhiveSessionIf drdservice_session = null;
	private static XhiveSessionIf session = null;

	/**
	 * Driver of the application session only; createDRDServiceSession keeps its own driver in a
	 * local variable, so cleanupSession closes just this one.
	 */
	private static XhiveDriverIf driver = null;
	/**
	 * database, rootlibNode and dataNode are overwritten by whichever session builder ran last, so
	 * their meaning depends on call order.
	 */
	private static XhiveDatabaseIf database = null;
	private static XhiveLibraryIf rootlibNode =null;
	private static XhiveLibraryIf dataNode = null;
	private static XhiveLibraryIf dataSetNode = null;
	private static XhiveLibraryIf applicationNode = null;
	private static XhiveLibraryIf collectionNode = null;    
	private static XhiveLibraryIf drdcollectionNode = null;  
	private static String purgeLogLibName = null;
	private static String purgeQueryLibName = null;
	/**
	 * Set by createDRDServiceSession: purgeQueryLib holds the purge definition documents and is
	 * the context for reading them; purgeLogLib is the history library.
	 */
	private static XhiveLibraryIf purgeQueryLib = null;
	private static XhiveLibraryIf purgeLogLib = null;
	private static XhiveLibraryIf applicationSetNode = null;
	private static XhiveLibraryIf data_applicationSetNode = null;
	private static XhiveLibraryIf resourcesNode = null;
	private static XhiveLibraryIf xqueriesNode = null;
	    
	/**
	 * processPurgeQuery declares its own local purgeDate, so this field changes only through
	 * setPurgeDate.
	 */
	private String purgeDate = "";
    private String env = "";
    private String module = "";
    /**
     * Compared with equals against the exact string DELETE; any other value, the default included,
     * gives a count-only run that still writes a history record marked DEBUG.
     */
    private String DEBUG = "";
    
    /**
     * When null, processPurgeQuery uses today's date and substitutes true() for __DEFAULT_DATE__;
     * otherwise it must be YYYY-MM-DD.
     */
    private String startDate = null;
    
    
    /** The logger to record the information. */
    private static Logger logger = Logger.getLogger(XdbPurgeUtil.class); 
    /**
     * Receives errors for rows left after a delete and for history files that could not be written
     * or imported.
     */
    private static Logger eventLogger = Logger.getLogger("EVENT");
    /**
     * Looked up by retention ID in init and initConnectResources; an ID with no entry yields a
     * null password, passed on to connect.
     */
    private static final Map<String ,String > pwMap = new HashMap<String, String>();

    static {
    	//passwords for the xhive dbs, keyed by retention id
    	pwMap.put("bmoelmo", "<password-bmoelmo>");
    	pwMap.put("bmoblahut", "<password-bmoblahut>");
    	pwMap.put("bmomids", "<password-bmomids>");
    	pwMap.put("bmovinnet", "<password-bmovinnet>");
    	pwMap.put("bmofa", "<password-bmofa>");
    	pwMap.put("bmogl", "<password-bmogl>");
    	pwMap.put("bmoap", "<password-bmoap>");
    	pwMap.put("bmodrdservice", "<password-bmodrdservice>");
    	pwMap.put("bmo", "<password-bmo>");
    	pwMap.put("bmoctx", "<password-bmoctx>");
    	pwMap.put("bmoebor", "<password-bmoebor>");
    	pwMap.put("bmoglo", "<password-bmoglo>");
    }
	

	
	/**
     * Initializes the utility and loads the properties from the
     * xdbPurge-&lt;env&gt; resource bundle.
     * 
     * @param env
     *            the environment suffix of the properties bundle
     * @throws Exception 
     */

    public XdbPurgeUtil(String env) throws Exception {
    	// For env "prod" the bundle base name is xdbPurge-prod, loaded from the classpath; a
    	// missing bundle throws MissingResourceException out of the constructor.
    	logger.info("Purge for environment: xdbPurge-"+ env);
    	resourceBundle = PropertyResourceBundle.getBundle("xdbPurge-".concat(env));
    	// init is static and overwrites shared fields, so constructing a second instance resets
    	// the settings for all instances.
    	init();
    }
    
    /** 
     * Run the purge process
     * @throws Exception 
     */
	public void runPurgeProcess() throws Exception {
			
	    Date startTime = new Date();
		logger.info("Starting Purge Process. Start Time = " + startTime);			

		//create drdservice session to read the purge queries
		createDRDServiceSession();
		
		// Used only to test for emptiness; the loop below walks getChildren() instead.
		XhiveNodeListIf children =  purgeQueryLib.getChildNodes();

		// Counts every child, skipped libraries included, so the numbers in the log follow each
		// child's position in the library.
		int processed = 0;
		if (children.getLength() > 0) {
			//get the purge queries one by one
			for (Iterator iterator = purgeQueryLib.getChildren().iterator(); iterator
						.hasNext();) {
					processed++;
					XhiveLibraryChildIf child = (XhiveLibraryChildIf) iterator
							.next(); //the purge query files
					// Sub-libraries are skipped here; documents not ending in .xml still reach
					// processPurgeQuery, which throws, and the catch below logs it.
					if (child instanceof XhiveLibraryIf) {
						logger.info("Found Library. Skip. Only process XML files.");
						continue;
					}
					String childPath = child.getFullPath();
					logger.info("Processing purge query # " + processed  + ". Query = " + childPath );
					
					
					// A failure in one purge query is logged and the loop moves on to the next
					// child.
					try {				
					    String Output = processPurgeQuery(child);					    
					    logger.info("Results from query # "+ processed + ". Output = " + Output);
					    Date currentTime = new Date();
					    String message = "Purge Processed Successfully on " + currentTime;
					    
					    // Checkpoints the application session only; the history import checkpoints
					    // the management session itself.
					    checkpoint();
					    
					    logger.info(message);		
						
					} catch (Exception e) {
							logger.error(
								"An error occured processing purge = " + childPath + ".  Rolling back. ",
								e
							);
					}	
			}
			logger.info("No more Purges to process. Purge complete.");	

		} else {
			logger.info(" Purge Queries in " + purgeQueryLib.getFullPath() + " do not exist.");
		}
			
	}
	
	/**
	 * Checks the .xml suffix, builds the date, and reads the name and count query from the purge
	 * document. It runs the count against collectionNode. In DELETE mode it runs the purge query,
	 * commits and reconnects, then recounts. It then writes and imports a history record. Returns
	 * the table name and throws when the file is not XML or the count or purge query text is
	 * absent.
	 */
	private String processPurgeQuery(XhiveLibraryChildIf purgeFile ) throws Exception{
						
		//for processing XML purge files
		String purgeXquery = null;
		// Holds the count query text so the history record can store it in CountQuery.
		StringBuffer QueryString = new StringBuffer();
		// Stays empty unless the count query returns a value, and is written as PurgeDate in the
		// history record.
		String purgeDate = "";
		String purgeFilePath = purgeFile.getFullPath();
		if(!purgeFilePath.endsWith(".xml")) throw new Exception("Not an XML purge document. Do not process");

	    boolean useDefaultDate = true;
	    Calendar cal = Calendar.getInstance();

	    if(startDate == null){
	    	useDefaultDate = true;
	    	
	    }
	    //if date is passed in
	    else{
	    	useDefaultDate = false;
	    	// matches() needs the whole string to fit, so extra text around the date is rejected.
	    	// The day is not range-checked, and Calendar is lenient by default, so a day 31 in a
	    	// 30-day month rolls into the next month.
	    	Pattern pattern = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})");
            Matcher matcher = pattern.matcher(startDate);
            // The whole string must match; any other form logs the format message and ends the run.
            if (matcher.matches()) {
            	if(matcher.groupCount() <3){
            		logger.error("The date must be submitted in the YYYY-MM-DD format");
            		// System.exit stops the whole JVM, so the exception handler in runPurgeProcess
            		// never runs and later purge queries are not processed.
            		System.exit(-1);
            	}
			    cal.set(Calendar.YEAR, Integer.parseInt(matcher.group(1)));
			    int month = Integer.parseInt(matcher.group(2));
			    
			    if(month < 1 || month > 12){
            		logger.error("The date must be submitted in the YYYY-MM-DD format and the month must be between 01 and 12 inclsive");
            		System.exit(-1);       		
			    }
			    
			    //Calendar months are zero based
			    cal.set(Calendar.MONTH, month - 1);
			    // DATE is set after MONTH so the day applies within the chosen month. Hour and
			    // minute keep the current time, but only the date is formatted below.
			    cal.set(Calendar.DATE, Integer.parseInt(matcher.group(3)));
            } else {
            	logger.error("The date must be submitted in the YYYY-MM-DD format");
            	System.exit(-1);
            }
	    }
		
		
		// Formatted as yyyy-MM-dd; this text is what replaces __CURRENT_DATE__ in the stored
		// queries.
		String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
		logger.info("Current Date from JAVA = "+currentDate);
							
				StringBuffer sb = new StringBuffer();
				
		    	sb.append("doc('").append(purgeFilePath).append("')");
		    	sb.append("/").append("purgeQuery");
				sb.append("/").append("query");
				
				 //read the table name out of the file
				 sb = new StringBuffer();
				 // The query runs with purgeQueryLib as its context, and the document is addressed
				 // by its bare name rather than its full path.
				 sb.append("doc('").append(purgeFile.getName()).append("')");
				 sb.append("/").append("purgeQuery/name/text()"); 
				 XhiveXQueryResultIf textresult = purgeQueryLib.executeXQuery(sb.toString());
				 
				// value is kept because its string form is also the method's return value.
				XhiveXQueryValueIf value = textresult.next(); 
				String tableName = value.toString();
				 
				 //read the count query out of the file
				 sb = new StringBuffer();
				 sb.append("doc('").append(purgeFile.getName()).append("')");
				 sb.append("/").append("purgeQuery/query/text()"); 

				logger.info("Xquery to run for count = "+ sb.toString());
				textresult = purgeQueryLib.executeXQuery(sb.toString());		
				if (!textresult.hasNext()) {
					throw new Exception("Count Xquery to run not found.");
				}

					//substitute the date placeholders in the stored query
					String countXquery = textresult.next().asString()
					.replaceAll("__CURRENT_DATE__", "'"+currentDate+"'")
					.replaceAll("__DEFAULT_DATE__", useDefaultDate? "true()":"false()");

					// After substitution, __CURRENT_DATE__ becomes the date as a quoted string
					// literal. __DEFAULT_DATE__ becomes true() when no start date was set and
					// false() otherwise.
					logger.info("xquery to run for count is " + countXquery);
					QueryString.append(countXquery);

					//check there are records; the result has the form date~count
					long recordsToDelete = 0;
					// The count runs against the application collection reached through the
					// application session, not the management library that holds the query.
					XhiveXQueryResultIf queryresult = collectionNode.executeXQuery(countXquery);		


					if (!queryresult.hasNext()) {
						logger.info("QUERY FAILED - no results returned");
						logger.info("Records to be Deleted=0");
						logger.info("No delete performed");
						recordsToDelete = 0;
					}
					else {

						XhiveXQueryValueIf tmpvalue = queryresult.next();				
						logger.info("Returned Value=" + tmpvalue.asString());

						// The result must look like D~42, giving purge date D and count 42. Text
						// without a tilde throws ArrayIndexOutOfBoundsException and a non-numeric
						// count throws NumberFormatException; both leave the method before any
						// history is written.
						String tmpstring = tmpvalue.asString();
						String[] parts = tmpstring.split("~");
						purgeDate = parts[0];  
						recordsToDelete = Long.parseLong(parts[1]);
						logger.info(tableName + " - Records to be Deleted=" + recordsToDelete);
						logger.info("DeletionDate=" + purgeDate);
						
						// A zero count is only logged; in DELETE mode the purge query below still
						// runs.
						if(recordsToDelete==0){
							logger.info("No Delete Performed.");
					
						}
					}



					//run the delete query only when DEBUG is set to DELETE

					if (getDEBUG().equals("DELETE")) {		

						 // The delete text comes from the purgeXquery element of the same document
						 // and gets the same placeholder substitution as the count query.
						 sb = new StringBuffer();                                                
				    	 sb.append("doc('").append(purgeFile.getName()).append("')");
				    	 sb.append("/").append("purgeQuery/purgeXquery/text()");
				    	 logger.info("Xquery to run to get the purge xquery = " + sb.toString());
				    	 
				    	 textresult = purgeQueryLib.executeXQuery(sb.toString());				
						if (!textresult.hasNext()) {
							throw new Exception("PURGE Xquery to run not found.");
						}
							purgeXquery = textresult.next().asString()
							       	.replaceAll("__CURRENT_DATE__", "'"+currentDate+"'")
							       	.replaceAll("__DEFAULT_DATE__", useDefaultDate? "true()":"false()");
							
							logger.info("purge xquery to run is " + purgeXquery);
							
							// The result is not read; the effect is checked by the recount after
							// reconnecting.
							queryresult = collectionNode.executeXQuery(purgeXquery);	
		
							logger.info("Delete Completed: " + tableName);
							
							if (session != null) logger.info("Performing commit for delete");
							// Commits the application session, ending the transaction that the
							// delete ran in.
							commit();
							
							//wait 12 hrs for the index after a JRNL_LN purge
							if(purgeXquery.contains("JRNL_LN")){
								int twentyFourHrs = 86400000;  
								logger.info("Waiting for index to complete: " + twentyFourHrs + " MS");
								Thread.sleep(twentyFourHrs/2);
								logger.info("Waiting complete");
							}

							// After the commit, the old application session and its driver are
							// released, the application and drdservice sessions are
							// created again and a transaction is begun. The recount below then
							// runs through the collectionNode and session that createAppSession
							// has just set up. Keep this order: the recount needs an open
							// transaction.
							cleanupSession();
							createAppSession();
							// Calls initConnectResources again and replaces drdservice_session and
							// the management library fields, so the history import below uses this
							// new session.
							createDRDServiceSession();
							// Begins a transaction only when session reports none open;
							// createAppSession has already begun one, so this normally does
							// nothing.
							startTransaction();						

							
							
							//verify records affected 
							queryresult = collectionNode.executeXQuery(countXquery);		
							// Stays 0 when the recount returns nothing, so an empty recount
							// reports no rows left.
							Long recordsRemaining = 0L;
							if (!queryresult.hasNext()) {
								logger.info("QUERY FAILED - no results returned");
							} else {
								XhiveXQueryValueIf tmpvalue = queryresult.next();				
	
								String tmpstring = tmpvalue.asString();
								String[] parts = tmpstring.split("~");
								recordsRemaining = Long.parseLong(parts[1]);
							}
							logger.info("Records Remaining after Delete=" + recordsRemaining);
							
							// Remaining rows are reported to the event log but do not throw, so
							// the history record is still written.
							if(recordsRemaining > 0){
								eventLogger.error(getModule() + " - Table: " + tableName + " Records not all deleted..");

								logger.info(getModule() + " - Table: " + tableName + " Records not all deleted..");									
							}
					}
					else if(!getDEBUG().equals("DELETE")){
							logger.info("RUNING DEBUG MODE - NO DELETES WERE EXECUTED!");
							
					}

					//write the purge history as XML and import it into the log library
					try {
						
						// Seconds since the epoch; module M, table T and timestamp 1700000000 give
						// PurgeHistory-M-T-1700000000.xml. Two runs in the same second share a
						// name, and importData then replaces the older document.
						long timestamp = System.currentTimeMillis()/1000;
						String fileName = "PurgeHistory-"+ getModule() + "-" + tableName+"-"+String.valueOf(timestamp)+".xml"; 
						
						// A relative path with forward slashes, which every host takes, resolved against
						// the working directory. The logs/xml folder must already exist or FileWriter
						// throws. That is caught below and only logged.
						String filePath = "./logs/xml/" + fileName;
						logger.info("Writing Log file to: " + filePath);
						FileWriter fstream = new FileWriter(filePath);
						BufferedWriter out = new BufferedWriter(fstream);
						
						// Element values are written as they are, so a table name or date
						// containing < or & produces a file that importData cannot parse; the
						// query texts sit in CDATA sections.
						out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");	
						out.write("<PurgeHistories>\n");
						out.write("<PurgeHistory>\n");
												
						if(!getDEBUG().equals("DELETE")){
							logger.info("RUNING DEBUG MODE - LOGS INDICATE DEBUG MODE!");
							out.write("<Status>DEBUG</Status>\n");	
						}
						else{
							logger.info("LOGGING LIVE XML Data for xDB");
							out.write("<Status>LIVE</Status>\n");
						}
						out.write("<RetentionID>" + getModule() + "</RetentionID>\n");
						out.write("<TableName>" + tableName + "</TableName>\n");
						out.write("<PurgeDate>" + purgeDate + "</PurgeDate>\n");
						out.write("<CountQuery><![CDATA[" + QueryString + "]]></CountQuery>\n");
						
						// purgeXquery is still null outside DELETE mode, so count-only runs record
						// the placeholder text.
						if(purgeXquery == null || purgeXquery.length()==0)
							out.write("<PurgeQuery><![CDATA[No Records to Delete...]]></PurgeQuery>\n");
						else
							out.write("<PurgeQuery><![CDATA[" + purgeXquery + "]]></PurgeQuery>\n");
						
						// The count taken before any delete, written in both modes.
						out.write("<PurgeCount>"+ recordsToDelete + "</PurgeCount>\n");
						out.write("</PurgeHistory>\n");
						out.write("</PurgeHistories>\n");
						// Closing flushes the buffer, which must happen before importData reads
						// the file from disk.
						out.close();	
						
						
						 // Imports into the log library under the management collection, then
						 // checkpoints the management session so the history document persists.
						 importData(logLib, filePath,fileName);	
						 drdservice_session.checkpoint();									
					}
					catch (Exception e){ //Catch exception if any
						eventLogger.error(getModule() + " - Table: " + tableName + " Unable to Write log XML file.. - " + e.getMessage());
						logger.info("Unable to Write log XML file.. - " + e.getMessage());
					}


		return value.asString(); //returning the table name
	} 
	
	/**
	 * Steps a clone of startDate forward one day at a time until it is no longer before endDate. A
	 * start at noon on day 1 and an end at 10:00 on day 3 give 2, and an end at or before the
	 * start gives 0.
	 */
	public static long daysBetween(Calendar startDate, Calendar endDate) {
	    Calendar date = (Calendar) startDate.clone();
	    long daysBetween = 0;
	    while (date.before(endDate)) {

	    	date.add(Calendar.DATE, 1);
	        daysBetween++;
	    }
	    return daysBetween;
	}
		
		
	/**
	 * Each getString throws MissingResourceException when its key is absent. The management
	 * password comes from pwMap under the xdb.mgmtapp.name value, not from the bundle.
	 */
	public static void init() throws Exception{

        dataLibName = resourceBundle.getString("xdb.data.lib");
        dataSetLibName = resourceBundle.getString("xdb.data.datasourcelib");
        collectionLibName  = resourceBundle.getString("xdb.data.collection.lib");
        applicationLibName  = resourceBundle.getString("xdb.application.lib");
        applicationSetLibName  = resourceBundle.getString("xdb.application.datasourcelib");
        resourcesLibName  = resourceBundle.getString("xdb.application.resources.lib");
        xqueriesLibName  = resourceBundle.getString("xdb.application.resources.xqueries.lib");
        logLib = resourceBundle.getString("xdb.loglib");
        mgmtAppName = resourceBundle.getString("xdb.mgmtapp.name");
        mgmtbootstrapurl = resourceBundle.getString("xdb.bootstrap.url.mgmt");
        mgmtAdminName = resourceBundle.getString("xdb.admin.name.".concat(mgmtAppName));
        mgmtPassword = pwMap.get(mgmtAppName);			
	}
	
	/**
	 * Every key is suffixed with the retention ID, as in xdb.database.M for module M; these values
	 * feed createAppSession and the purge query library lookup.
	 */
	public static void initConnectResources(String retentionID) throws Exception {

        administratorName = resourceBundle.getString("xdb.admin.name.".concat(retentionID));
        administratorPassword = pwMap.get(retentionID);
		databaseName = resourceBundle.getString("xdb.database.".concat(retentionID));
		bootstrapurl = resourceBundle.getString("xdb.bootstrap.url.".concat(retentionID));
		purgeQueryLibName = resourceBundle.getString("xdb.application.purgequery.lib.".concat(retentionID));
		logger.info("purgeQueryLibName = " + purgeQueryLibName);	
	}
	

	/**
	 * Loads the module's connect settings, then connects to the management database named by
	 * xdb.mgmtapp.name and begins a transaction. It walks data, app, collection and log library to
	 * purgeLogLib, and application, app, resources and xqueries to purgeQueryLib. A missing
	 * library at any step throws, and every failure is rethrown wrapped with its cause.
	 */
	public void createDRDServiceSession() throws Exception {
		
		System.out.println("in createDRDServiceSession");
		initConnectResources(getModule());
		//bootstrap url has the form <federation set>#<federation>
		String[] urlParts = mgmtbootstrapurl.split("#");
		XhivePageCacheIf pageCache = XhiveDriverFactory.getFederationFactory().createPageCache(4096);
		XhiveFederationSetIf fs = XhiveFederationSetFactory.getFederationSet(urlParts[0],pageCache);
		// A URL without # leaves urlParts with one element, so this index fails with an exception
		// that propagates unwrapped.
		XhiveDriverIf driver = fs.getFederation(urlParts[1]);
		// The federation's driver is initialised only once; a driver that is already initialised
		// is reused as it is.
		if(!driver.isInitialized()){
	    	driver.init();
		}
	     
		drdservice_session = driver.createSession();
	    drdservice_session.join();
	        
	    try{
	       drdservice_session.setReadOnlyMode(false);
	       logger.info("Database Connecting To: " + mgmtAppName +  " " + mgmtAdminName);
	       drdservice_session.connect(mgmtAdminName, mgmtPassword, mgmtAppName);
	       logger.info("Database Connection complete: ");
	       drdservice_session.setWaitOption(0); 
	       logger.info("Set session to no wait");
	       // A transaction is begun before any library is read, and the libraries resolved below
	       // belong to this transaction.
	       drdservice_session.begin();
	       logger.info("Begin Transaction");
	       database = drdservice_session.getDatabase();
	       drdservice_session.join();
	       
	       rootlibNode = database.getRoot();
	       logger.info("Root Name " + rootlibNode.getNodeName());
           
			logger.info("Data Library Exists = " + rootlibNode.nameExists(dataLibName)); 
	       	if(!rootlibNode.nameExists(dataLibName)){
	       		throw new Exception("Unable to locate DATA dir");
	       	}
	       	dataNode = (XhiveLibraryIf) rootlibNode.get(dataLibName);
	           

			logger.info("Application Library Exists = " + rootlibNode.nameExists(applicationLibName)); 
	       	if(!rootlibNode.nameExists(applicationLibName)){
	       		throw new Exception("Unable to locate Application dir" + applicationLibName);
	       	}
	       	applicationNode = (XhiveLibraryIf) rootlibNode.get(applicationLibName);
	           
	       logger.info("data/application Library Exists = " + dataNode.nameExists(mgmtAppName)); 
	       	if(!dataNode.nameExists(mgmtAppName)){
	       		throw new Exception("Unable to locate data/Application  dir " + mgmtAppName);
	       	}
	       	data_applicationSetNode = (XhiveLibraryIf) dataNode.get(mgmtAppName);
	    	
		       logger.info("Collection Library (" + collectionLibName + ") Exists = " + data_applicationSetNode.nameExists(collectionLibName)); 
	    	   	if(!data_applicationSetNode.nameExists(collectionLibName)){
	    	   		throw new Exception("Unable to locate Collection dir");
	    	   	}
	    	   	drdcollectionNode = (XhiveLibraryIf)data_applicationSetNode.get(collectionLibName);
	        	   
		        
			logger.info("Application Set Library Exists = " + applicationNode.nameExists(mgmtAppName)); 
	       	if(!applicationNode.nameExists(mgmtAppName)){
	       		throw new Exception("Unable to locate Application Set dir " + mgmtAppName);
	       	}
	       	applicationSetNode = (XhiveLibraryIf) applicationNode.get(mgmtAppName);
						
				
    		logger.info("Resources Library " + resourcesLibName + " Exists = " + applicationSetNode.nameExists(resourcesLibName)); 
	       	if(!applicationSetNode.nameExists(resourcesLibName)){
	       		throw new Exception("Unable to locate Resources dir");
	       	}
	       	resourcesNode = (XhiveLibraryIf)applicationSetNode.get(resourcesLibName);

    		logger.info("xQueries Library Exists = " + resourcesNode.nameExists(xqueriesLibName)); 
	       	if(!resourcesNode.nameExists(xqueriesLibName)){
	       		throw new Exception("Unable to locate xQueries dir " + xqueriesLibName);
	       	}
	       	xqueriesNode = (XhiveLibraryIf)resourcesNode.get(xqueriesLibName);

			logger.info("Purge Query Library Exists = " + xqueriesNode.nameExists(purgeQueryLibName)); 
	       	if(!xqueriesNode.nameExists(purgeQueryLibName)){
	       		throw new Exception("Unable to locate Purge Query dir " + purgeQueryLibName);
	       	}
	       	purgeQueryLib = (XhiveLibraryIf)xqueriesNode.get(purgeQueryLibName);

			logger.info("Log Library Exists = " + drdcollectionNode.nameExists(logLib)); 
		       	if(!drdcollectionNode.nameExists(logLib)){
		       		throw new Exception("Unable to locate Log dir " + logLib);
		       	}
		       	purgeLogLib = (XhiveLibraryIf)drdcollectionNode.get(logLib);	   
	   }
	   catch(Exception e){
	   		System.out.println("ConnectDatabase failed: "+ e.getMessage());
			throw new Exception("Unable to create xdb session for drdservice",e);
	   }


 	}
	
	/**
	 * Connects to the database named by the module, using the bootstrap URL and credentials from
	 * initConnectResources. A null URL from calling this first fails and is wrapped. It begins a
	 * transaction and resolves data, module and collection into collectionNode, and it sets
	 * session and driver for commit and cleanupSession.
	 */
	public void createAppSession() throws Exception {
		
		System.out.println("in createAppSession");
		 try  {
			 	
			 	// Wraps the default factory; set on the federation set, it gives the sockets the
			 	// federation set opens SO_KEEPALIVE.
			 	SocketFactory sf = new SocketFactoryKeepAlive(SocketFactory.getDefault());
				String[] urlParts = bootstrapurl.split("#");
				XhivePageCacheIf pageCache = XhiveDriverFactory.getFederationFactory().createPageCache(4096);
				XhiveFederationSetIf fs = XhiveFederationSetFactory.getFederationSet(urlParts[0],pageCache);
				fs.setSocketFactory(sf);
				driver = fs.getFederation(urlParts[1]);
				if(!driver.isInitialized()){
			    	driver.init();
				}
		     
				session = driver.createSession();
		    	session.join();				

	            session.setReadOnlyMode(false);
	            logger.info("Database Connecting To: " + getModule() +  " " + administratorName);
	            session.connect(administratorName, administratorPassword, getModule());
	            logger.info("Database Connection complete ");
	            session.setWaitOption(0); 
	            logger.info("Set session to no wait");
	            session.begin();
	            logger.info("Begin Transaction");
	            database = session.getDatabase();
	            session.join();
	            
	            rootlibNode = database.getRoot();
	            logger.info("Root Name " + rootlibNode.getNodeName());

				logger.info("Data Library (" + dataLibName + ") Exists = " + rootlibNode.nameExists(dataLibName)); 
		    	if(!rootlibNode.nameExists(dataLibName)){
		    		throw new Exception("Unable to locate DATA dir");
		    	}
	        	dataNode = (XhiveLibraryIf) rootlibNode.get(dataLibName);
	        	
	        	
	    	
			       logger.info("Data Set Library (" + getModule() + ") Exists = " + dataNode.nameExists(getModule())); 
		    	   	if(!dataNode.nameExists(getModule())){
		    	   		throw new Exception("Unable to locate " + getModule() + "  dir");
		    	   	}
		    	   	dataSetNode = (XhiveLibraryIf)dataNode.get(getModule());
	        	
	        	
	        	
				       logger.info("Collection Library (" + collectionLibName + ") Exists = " + dataSetNode.nameExists(collectionLibName)); 
	    	    	   	if(!dataSetNode.nameExists(collectionLibName)){
	    	    	   		throw new Exception("Unable to locate Collection dir");
	    	    	   	}
	    	    	   	collectionNode = (XhiveLibraryIf)dataSetNode.get(collectionLibName);


	    }
	    catch(Exception e){
	    		System.out.println("ConnectDatabase failed: "+ e.getMessage());
				throw new Exception("Unable to create xdb session",e);
	    }
  	}
	 
	    /** Socket factory that turns on TCP keep-alive for every socket it creates. */
	    public class SocketFactoryKeepAlive extends SocketFactory {
	        /**
	         * The wrapped factory; each override delegates to it and then sets keep-alive on the
	         * returned socket.
	         */
	        private final SocketFactory sf;

	        public SocketFactoryKeepAlive(SocketFactory sf) {
	            this.sf = sf;
	        }

	        @Override
	        public Socket createSocket(String host, int port) throws IOException {
	            Socket sock = sf.createSocket(host, port);
	            sock.setKeepAlive(true);
	            return sock;
	        }

	        @Override
	        public Socket createSocket(InetAddress host, int port) throws IOException {
	            Socket sock = sf.createSocket(host, port);
	            sock.setKeepAlive(true);
	            return sock;
	        }

	        @Override
	        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
	            Socket sock = sf.createSocket(host, port, localHost, localPort);
	            sock.setKeepAlive(true);
	            return sock;
	        }

	        @Override
	        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
	            Socket sock = sf.createSocket(address, port, localAddress, localPort);
	            sock.setKeepAlive(true);
	            return sock;
	        }
	    }

		
		public void commit(){
			System.out.println("In commit");
			// Does nothing when no application session exists yet.
			if (session != null) session.commit();
		}
		public void checkpoint(){
			System.out.println("In checkpoint");
			// Does nothing when no application session exists yet.
			if (session != null) session.checkpoint();
		}
		
		
		public void startTransaction(){
			// Not null-checked, so it needs createAppSession to have run first.
			if (!session.isOpen()) {
	   		 session.begin();
	   	    }
		}
		
		public void rollback(){
			System.out.println("In rollback");
			if (session != null) session.rollback();
		}
		
		/**
		 * Rolls back any open transaction before disconnecting, then terminates the session, and
		 * closes the driver even when session is null. The fields keep their references
		 * afterwards.
		 */
		public void cleanupSession(){
			System.out.println("In cleanupSession");
			if (session != null) {
				System.out.println("Releasing session");
				//if not committed
				if (session.isOpen())
					session.rollback();
	
				if (session.isConnected())
					session.disconnect();
	            session.terminate();
	    		} 
			System.out.println("close driver");
			if (driver != null) driver.close();
		}

	        
	    /**
	     * @param purgeDate the purgeDate to set
	     */
	    public void setPurgeDate(String purgeDate) {
			this.purgeDate = purgeDate;
		}

		/**
		 * @return the purgeDate
		 */
		public String getPurgeDate() {
			return purgeDate;
		}
		/**
		 * @param env the env to set
		 */
		public void setEnv(String env) {
			this.env = env;
		}

		/**
		 * @return the env
		 */
		public String getEnv() {
			return env;
		}
		
	    
		/**
		 * @param module the module to set
		 */
		public void setModule(String module) {
			this.module = module;
		}

		/**
		 * @return the module
		 */
		public String getModule() {
			// The retention ID. It names the application database and its data library, suffixes
			// the bundle keys and pwMap lookups, and appears in history file names and event
			// messages.
			return module;
		}
		
		
	 
	    /**
	     * @param DEBUG the DEBUG flag to set
	     */
	    public void setDEBUG(String DEBUG) {
			this.DEBUG = DEBUG;
		}

		/**
		 * @return the DEBUG
		 */
		public String getDEBUG() {
			// Read each time processPurgeQuery checks for DELETE mode.
			return DEBUG;
		}
		
	    /**
	     * Parses the history file from disk with validation off, using a parser from the named
	     * library under the management collection. It then appends the document under fileName,
	     * removing any existing document of that name first.
	     */
	    private void importData(String libName, String filePath, String fileName) throws Exception{

	    	logger.info("Importing Log: " + filePath);
	    	XhiveLibraryIf Lib = (XhiveLibraryIf) drdcollectionNode.get(libName);
	    	LSParser builder = Lib.createLSParser(); // Parse the xml file
	    	builder.getDomConfig().setParameter("validate", Boolean.FALSE);

	    		File f = new File(filePath);
	    		// The file path becomes a file: URI, so the relative ./logs/xml path resolves
	    		// against the working directory.
	    		Document firstDocument = builder.parseURI(f.toURI().toString());
			
				//replace an existing document of the same name
				if(Lib.nameExists(fileName) == false)
				{
					Lib.appendChild(firstDocument);
					((XhiveDocumentIf)firstDocument).setName(fileName);    
					
				}
				else{

					Lib.removeChild(Lib.get(fileName));
					Lib.appendChild(firstDocument);
					((XhiveDocumentIf)firstDocument).setName(fileName);    
				}
				f = null;
	    


	}
	    /**
	     * The format is checked only when processPurgeQuery runs, and a bad value then ends the
	     * process.
	     */
	    public void setStartDate(String date){
	    	this.startDate = date;
	    	
	    }
}
