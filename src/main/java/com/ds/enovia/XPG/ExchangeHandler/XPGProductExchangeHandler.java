/*
 * Forwards an exchange's argument map to a remote service reached through an RMI registry,
 * choosing among host, port and service entries loaded once from a properties file when the class
 * loads. processExchange either appends the arguments to a debug dump file or calls startRMI, and
 * turns the outcome into a result object. startRMI gets an endpoint from
 * getHostNameWithPortNumber, which walks a shared iterator over the endpoint keys, probes each
 * with a test call and tracks failed endpoints in static state. When a context is supplied it
 * writes the chosen server into the job's title attribute, then calls the service and reads the
 * last returned element as a status code.
 */
package com.ds.enovia.XPG.ExchangeHandler;

import com.ds.enovia.XPG.Adaptor.ProcessingServices.IXPGExchangeProcessingHandler;
import com.ds.enovia.XPG.Adaptor.ProcessingServices.XPGExchangeProcessingResult;
import com.ds.enovia.XPG.Adaptor.Util.XPGAdaptorConstants;
import com.ds.enovia.XPG.AdaptorInfra.Util.LoggerUtil;
import com.ds.te.adapter.emxplgTE;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import matrix.db.BusinessObject;
import matrix.db.Context;

import org.slf4j.Logger;

public class XPGProductExchangeHandler implements IXPGExchangeProcessingHandler { 
    
	/**
	 * Symbolic name, resolved to the real attribute name by PropertyUtil.getSchemaProperty before
	 * the job title is written.
	 */
	private static final String ATTRIBUTE_TITLE = "attribute_Title";
    private static final String SUCCESS_MESSAGE = "Processing SUCCEEDED: ";
    private static final String ERROR_MESSAGE = "Processing ERROR: ";
    private static Logger logger = LoggerUtil.getAdaptorInfraServerLogger(XPGProductExchangeHandler.class);
    private static final int RMI_DEFAULT_PORT = 1099;
	/**
	 * Maps "host:port" keys to the service name to look up in that endpoint's registry; filled
	 * only by the static initializer, and its key order decides the order in which endpoints are
	 * tried.
	 */
	private static Map<String,String> sHostPortServiceMapValues = new HashMap<String,String>();
	/**
	 * Shared cursor over the endpoint keys that persists between calls, so each selection
	 * continues after the endpoint picked last time.
	 */
	private static Iterator sHostPortServiceMapValuesIterator ;
 	private static String sHostPortValue = "" ;
    /**
     * Endpoints whose probe failed and that have not answered a probe since.
     */
    private static ArrayList<String> sDownHostList = new ArrayList<String>();
    /**
     * Set true by a successful probe and false when an endpoint fails for the first time; decides
     * whether the search goes on after meeting an endpoint already known to be down.
     */
    private static boolean sIsHostUp = false;
    private int mLogLevel = 0 ;
  
    /**
     * Runs once when the class loads; any exception is logged and swallowed, leaving the endpoint
     * map with whatever entries were added before the failure.
     */
    static
	{
		Properties properties = new Properties();
        
		try
	    {
            // The URL is opened as a plain File, so the settings must be a file on the class
            // path, not an entry inside an archive.
            URL lRulesSettinglocation = XPGProductExchangeHandler.class.getResource("/XPG/XPGClientServiceSettings.properties");
            if(lRulesSettinglocation==null)
            {
                throw new Exception("XPGClientServiceSettings.properties file is not present in the PATH");
            }
            String  lPath = lRulesSettinglocation.getPath();
            if(lPath==null)
            {
              throw new Exception("XPGClientServiceSettings.properties file is not present in the PATH");
            }
            
            File lRulesSettingfile = new File(lRulesSettinglocation.toURI());
		    FileInputStream lRulesSettingInput = new FileInputStream(lRulesSettingfile);
		    try
		    {
		        properties.load(lRulesSettingInput);
		    }
		    finally
		    {
		        lRulesSettingInput.close();
		    }
		   
		    // Both properties are comma-separated lists; a missing property makes split throw,
		    // which lands in the catch below. Example: host=a,b with service-name=svc gives keys
		    // a:1099 and b:1099, both mapped to svc.
		    String[] lHostNames = properties.getProperty("host").split(",");
		    String[] lServiceName = properties.getProperty("service-name").split(",");
		    if (null != lServiceName)
		    {
                for (String lHostService : lServiceName)
 				{
                    String[] lSplitted = lHostService.trim().split(":"); 
                    // Entry shapes: "service" applies to every host on the default port;
                    // "service:port" pairs with the first host only, e.g. "svc:2000" gives a:2000
                    // mapped to svc; when the second part is not a number the entry is read as
                    // "host:service", e.g. "b:svc" gives b:1099; "host:service:port" is taken as
                    // given.
                    if (lSplitted.length==1)
                    {
                    	for (int i=0 ; i<lHostNames.length ; i++)
                    	{
                    		sHostPortServiceMapValues.put(lHostNames[i].trim()+":"+RMI_DEFAULT_PORT,lSplitted[0]);
                    	}
                    }
                    else if (lSplitted.length==2)
                    {
                    	String lServiceFirstEntry = lSplitted[1];
                    	int lPortNumber = RMI_DEFAULT_PORT;
                    	try
                    	{
                    		lPortNumber = Integer.parseInt(lServiceFirstEntry);
                    		//RMI services are running on the same port number
                    		String lHostName = lHostNames[0].trim();
                    		if ( (lHostName == null) || ("".equals(lHostName)) )
                    		{
                    			throw new Exception ("Entries for \"host\" is blank in XPGClientServiceSettings.properties");
                    		}
                    		sHostPortServiceMapValues.put(lHostName+":"+lPortNumber,lSplitted[0]);
                    	}
                    	catch(NumberFormatException lNFEx)
                    	{
                    		sHostPortServiceMapValues.put(lSplitted[0]+":"+RMI_DEFAULT_PORT,lServiceFirstEntry);
                    	}
                    }
                    else if (lSplitted.length==3)
                    {
                    	//RMI service and port for these RMI services are provided for each host 
                    	sHostPortServiceMapValues.put(lSplitted[0]+":"+lSplitted[2],lSplitted[1]);
                    }
                    else
                    {
                    	// An entry with more than three parts stops the loop, so later entries are
                    	// never added.
                    	throw new Exception ("Entries for \"service-name\" is incorrect in XPGClientServiceSettings.properties");
                    }
  				}
 		    }
		    // Created only after the map is complete; modifying a HashMap after taking its key
		    // iterator makes the next call to next throw ConcurrentModificationException.
		    sHostPortServiceMapValuesIterator = sHostPortServiceMapValues.keySet().iterator();
	    }
		catch(Exception e)
		{
	          logger.error("Exception:  {} . Make sure HostName and Service-Name is not empty in XPGClientServiceSettings.properties" ,e.getMessage());
		      for(StackTraceElement stackTraceElt : e.getStackTrace())
		      {
		    	  logger.error(stackTraceElt.toString());
		      }
		}
	}
    
	
    @Override
    public XPGExchangeProcessingResult processExchange(Map argsMap) {
    	// The result starts as an error and is replaced only when every step below succeeds.
    	XPGExchangeProcessingResult processingResult = new XPGExchangeProcessingResult(XPGExchangeProcessingResult.RESULT_FAIL); // by default, an error will be raised
    	
    	try {
            String lLogLevelLocal = (String) argsMap.get(XPGAdaptorConstants.LOG_LEVEL);
            // LogLevel is removed first, so it is neither dumped nor sent to the remote service; a
            // non-numeric value throws and the caller gets an error result.
            if (lLogLevelLocal != null)
            {
              argsMap.remove(XPGAdaptorConstants.LOG_LEVEL);
              mLogLevel = Integer.parseInt(lLogLevelLocal) ;
            }

    		logger.debug( "Start of method processExchange");
    		
            String info = "";
    		
            // With ADL_ODT_TMP set to a non-empty directory no remote call is made, and the
            // handler reports success after the dump.
            String bypassRmiConnectionForDebugPurpose = System.getenv("ADL_ODT_TMP");
            //Don't perform RMI connection when the debug temporary directory is set, dump the arguments instead
            if (bypassRmiConnectionForDebugPurpose != null && !"".equals(bypassRmiConnectionForDebugPurpose)) {
            	info = "startRMI() bypassed.";
            	// START ### Dump exchange arguments
            	{
            		logger.debug( "Dump exchange arguments ...");
            		
            		File file = new File(bypassRmiConnectionForDebugPurpose + File.separator + "dumpProductHandlerExchangeArguments.txt");
            		// Opened in append mode, so every call adds a block to the same file, with
            		// keys in sorted order.
            		FileWriter fileWriter = new FileWriter(file, true);
            		PrintWriter printWriter = new PrintWriter(fileWriter);
            		
            		printWriter.println("####### processExchange called ...");
            		
            		// Sort keys
            		Iterator it = argsMap.keySet().iterator();
            		ArrayList<String> listOfKeys = new ArrayList<String>(); 
            		while (it.hasNext()) {
            			listOfKeys.add((String)it.next());
            		}
            		Collections.sort(listOfKeys);
            		
            		// Dump elements
            		Iterator<String> itList = listOfKeys.iterator();
            		while (itList.hasNext()) {
            			String key = itList.next();
            			printWriter.println( key + "=" + argsMap.get(key));
            		}
            		
            		printWriter.println("####### processExchange ended");
            		printWriter.println();
            		
            		printWriter.close();
            	}
            	// END ### Dump exchange arguments
            	
            } else {
            	// RMI server connection.
                info = startRMI(argsMap);
            }

            processingResult = new XPGExchangeProcessingResult();
            processingResult.setOk();
            processingResult.setMessage(SUCCESS_MESSAGE + info);
            
        } catch (Exception e) {
            // Any exception keeps the failing result built at the start, now carrying the
            // exception message.
            processingResult.setMessage(ERROR_MESSAGE + e.getMessage());
        }
        
        return processingResult;
    }

    /**
     * Returns the first element of the service's reply on success; throws when the reply is null,
     * empty, or its last element is not "0".
     */
    public String startRMI(Map argsMap) throws Exception
    {  
    	int baseIndentLevel = 4;	// Used to define the log indentation
    	// LogLevel shifts the base indent of 4; for example LogLevel 2 gives 6, and 7 is passed to
    	// the endpoint selection.
    	int lIndentLevel = baseIndentLevel + mLogLevel;
    	
    	logger.debug(  "Start of method startRMI");
    	// When every endpoint is down this still returns one, so the registry lookup below fails
    	// and processExchange reports the error.
    	String lHostPortNum = getHostNameWithPortNumber(lIndentLevel + 1);
        String lHostName = getHostName(lHostPortNum);
        String strServiceRegistry =  getServiceName(lHostPortNum);
        String lRMIPortNumber = getRMIServerPortNumber(lHostPortNum);
        logger.debug(  "Get registry and lookup RMI service. name : {}  on server : {}   running on port: {} ",strServiceRegistry,lHostName, lRMIPortNumber);
        emxplgTE ws = (emxplgTE) LocateRegistry.getRegistry(lHostName,Integer.parseInt(lRMIPortNumber))
        .lookup(strServiceRegistry);
        //Update info value to define the server to be used.
        Context context = (Context)argsMap.get(XPGAdaptorConstants.CONTEXT);

        // A context marks a background job: its title becomes the Info value plus the endpoint
        // text, e.g. "Export on [machine: a] [service name:svc] [port number:1099]".
        if (context!=null)
        { 
        	logger.debug( "Use of BackgroundJob. Adding info to title ..." );
  
        	// Append host name, port number and service name to builtInfoValue
        	String infoToAppend = " on [machine: "+lHostName+"] [service name:"+strServiceRegistry+"] [port number:"+lRMIPortNumber+"]" ;

        	BusinessObject lJob = new BusinessObject((String)argsMap.get(XPGAdaptorConstants.JOB_ID));
        	if (lJob!=null)
        	{  
        		lJob.setAttributeValue(context,PropertyUtil.getSchemaProperty(context, ATTRIBUTE_TITLE), (String) argsMap.get(XPGAdaptorConstants.INFO)+ infoToAppend);
        		logger.debug(  "Info added.");
        	}    	
        	//Remove parameter not required anymore
        	argsMap.remove(XPGAdaptorConstants.CONTEXT);
        	// Context, JobId and Info are dropped only after the title update that reads them, so
        	// the remote call receives just the exchange arguments.
        	argsMap.remove(XPGAdaptorConstants.JOB_ID);
        	argsMap.remove(XPGAdaptorConstants.INFO);
        }
        logger.info( "Calling RMI service. name : " + strServiceRegistry + " on server : " + lHostName + " running on port: " + lRMIPortNumber);
        List TEreturn = ws.callTE(argsMap);

        if (TEreturn != null)
        {
        	// The last element is the status; for ["done","0"] "done" is returned, for ["x","disk
        	// full","3"] the exception says "disk full", and for ["5"] it says "5".
        	Integer i = TEreturn.size();
        	if (i > 0)
        	{
        		logger.info( "Call to service completed, Returned value : {} ",TEreturn.get(i-1));
        		if (!TEreturn.get(i-1).toString().equalsIgnoreCase("0")){
        			if (i > 1)
        				throw new Exception(TEreturn.get(i-2).toString());
        			else
        				throw new Exception(TEreturn.get(0).toString());
        		}
        		else
        			return TEreturn.get(0).toString();
        	}
        	else {
        		throw new Exception("Call to service returns no result ...");
        	}
        }
        else {
        	throw new Exception("Call to service returns null result ...");
        }
    }

 	/**
 	 * Synchronized because the iterator, the down list and the up flag are shared by all callers;
 	 * requires at least one endpoint entry. Example with keys A (down) and B (up): A fails for the
 	 * first time, is recorded and the flag cleared, then B's probe succeeds and B is returned with
 	 * the flag set.
 	 */
 	public static synchronized String getHostNameWithPortNumber(int baseIndentLevel) {
 		
 		try
		{
 			// Once the keys are exhausted the iterator restarts from the first key, giving a
 			// round-robin across calls.
 			if (!sHostPortServiceMapValuesIterator.hasNext() )
			{
				sHostPortServiceMapValuesIterator = sHostPortServiceMapValues.keySet().iterator();
				return getHostNameWithPortNumber(baseIndentLevel);
			}
 			
			sHostPortValue = (String)sHostPortServiceMapValuesIterator.next();
			String lHostName = sHostPortValue.split(":")[0]; 
			String lPortNumber = sHostPortValue.split(":")[1];
			logger.debug("In getHostName for:[ {} ] on port [ {} ]",lHostName,lPortNumber);
			emxplgTE ws = (emxplgTE) LocateRegistry.getRegistry(lHostName,Integer.parseInt(lPortNumber)).lookup(getServiceName(sHostPortValue));
			Map argsMap = new HashMap();
			// The probe sends a map holding only test=true; any exception from lookup or the call
			// counts as the endpoint being down.
			argsMap.put("test", "true");
			ws.callTE(argsMap);
		}
		catch(Exception e)
		{
			logger.debug(  "ERROR: RMI server [ {} ] is down " , sHostPortValue);
			if (!sDownHostList.contains(sHostPortValue))
			{
				//host is down for the first time
				sIsHostUp = false;
				sDownHostList.add(sHostPortValue);
				logger.debug(  "Added down host to list!");
				// First failure of this endpoint: record it and try the next key.
				return getHostNameWithPortNumber(baseIndentLevel);
			}
			else
			{
				// is any host up?
				if ( sIsHostUp )
				{
					// yes , so try with other hosts.
					return getHostNameWithPortNumber(baseIndentLevel);
				}
				else
				{
					//All hosts are down and return the last entry as default. No host is up
					logger.debug("RMI server on all the host is down");
					// A repeat failure while no probe has succeeded since the last new failure
					// ends the search with this failing key.
					return sHostPortValue;
				}
			}
		}

		if (sDownHostList.contains(sHostPortValue))
		{
			// The endpoint answered, so it is no longer counted as down.
			sDownHostList.remove(sHostPortValue);
		}
	
		sIsHostUp = true;
		logger.debug(  "returning at the end: [ {} ] ",sHostPortValue);
		return sHostPortValue;
	}

    /**
     * Returns null for a key that is not in the map.
     */
    private static String getServiceName(String lHostPortNum) {
 		return sHostPortServiceMapValues.get(lHostPortNum);
	}

	private static String getRMIServerPortNumber(String lHostPortNum) {
		// Keys have the form host:port, so index 1 is the port text, parsed by the caller.
		return lHostPortNum.split(":")[1];
	}

	private static String getHostName(String lHostPortNum) {
		return lHostPortNum.split(":")[0];
	}
}
