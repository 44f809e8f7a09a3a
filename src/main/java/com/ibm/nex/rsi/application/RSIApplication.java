package com.ibm.nex.rsi.application;

import com.ibm.nex.core.util.OptimSystemPropertyConstants;
import com.ibm.nex.rsi.common.RSISecondaryProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.Bundle;

/**
 * This class controls all aspects of the application's execution
 *
 */
public class RSIApplication implements IApplication {
	
	public static final String COPYRIGHT = "\ufffd Copyright Example Corp. 2007, 2008, 2009, 2011 \ufffd Copyright Acme\ufffd Ltd. 2018"; //$NON-NLS-1$

	/**
	 * Log service object
	 */
	private ILog logger;

    /* (non-Javadoc)
     * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
     */
    public Object start(IApplicationContext context) throws Exception {
        
		//Start bundles
		String[] bundleNames = new String[] { 
		        "org.eclipse.equinox.http.jetty", //$NON-NLS-1$
		        "org.eclipse.equinox.http.registry", //$NON-NLS-1$
		        "com.ibm.nex.core.rest.resource", //$NON-NLS-1$
		        "com.ibm.nex.xca.capabilities", //$NON-NLS-1$
		        "com.ibm.nex.capabilities", //$NON-NLS-1$
		        "com.ibm.nex.rest.resource.capabilities", //$NON-NLS-1$
		        "com.ibm.nex.registration.manager", //$NON-NLS-1$
		        "com.ibm.nex.ois.batch", //$NON-NLS-1$
		        "com.ibm.nex.ois.pr0cmnd" //$NON-NLS-1$
		};
		
		//Get the plugin log
		logger = RSIApplicationPlugin.getDefault().getLog();
		
		//Set and init any additional system properties
		initSystemProperties();
		
		//Create the working directory
		initWorkDirectory();
		
		//Start each bundle in the list
		for (String bundleName : bundleNames) {
		    //Get the bundle object
		    Bundle bundle = Platform.getBundle(bundleName);
		    // A failure on one bundle is logged and stop() is called, but the loop still goes on
		    // to the remaining bundles.
		    try {
		    	//If not started by the framework, start it
		        if (bundle.getState() != Bundle.ACTIVE) { 
		            // Bundles are started in array order, so jetty and the http registry are
		            // active before the resource and capability bundles that follow them.
		            bundle.start();
		    		logger.log(new Status(IStatus.INFO,"com.ibm.nex.rsi.application","Bundle " + bundleName + " started"));
		        }
		    } catch (Exception exception) {
		        //Issue logging here
				logger.log(new Status(IStatus.ERROR,"com.ibm.nex.rsi.application","Error while attempting to start bundle "+bundleName));
				logger.log(new Status(IStatus.ERROR,"com.ibm.nex.rsi.application",exception.getMessage(), exception));

				//Attempt to shut down RSI
				stop();
		    }
		}

		// EXIT_OK is returned even when a bundle failed to start; a start failure shows up only in
		// the log.
		return EXIT_OK;    	
    }


	/**
	 * Makes sure the RSI work directory exists, creating it if necessary.
	 */
	private void initWorkDirectory() {
		//Check if the RSI Work Directory is set
		String workDirectoryBaseName = System.getProperty("com.ibm.optim.rsi.workdir.root");
		// A missing property falls back to the default root and only logs a warning; startup
		// carries on either way.
		if (workDirectoryBaseName == null) {
			//Log a warning
			logger.log(new Status(IStatus.WARNING,"com.ibm.nex.rsi.application","The RSI work directory system property is not set, defaulting to use system temp directory."));

			//Workdir root system property not defined, use the default
	        workDirectoryBaseName = OptimSystemPropertyConstants.OPTIM_RSI_WORKDIR_ROOT_DEFAULT; 
		}
		
		//Create the work directory
		File workDirectoryBase = new File(workDirectoryBaseName);
		if (!workDirectoryBase.exists()) {
			//Log an info message
			logger.log(new Status(IStatus.INFO,"com.ibm.nex.rsi.application",String.format("Work directory %s does not exist, creating...", workDirectoryBaseName)));
			//Create the directory and any parents
			if (!workDirectoryBase.mkdirs()) {
				logger.log(new Status(IStatus.ERROR,"com.ibm.nex.rsi.application",String.format("Unable to create work directory %s", workDirectoryBaseName)));
			}
		}		
	}


	/**
	 * Loads the RSI properties file into the system properties and restarts
	 * the http bundle when the http configuration was changed.
	 */
	private void initSystemProperties() {
		//Log a message
		logger.log(new Status(IStatus.INFO,"com.ibm.nex.rsi.application", "----> RSIApplication initSystemProperties : Enter"));

		//Check for a configuration file
		String rsiPropertiesFileName = System.getProperty("com.ibm.optim.rsi.properties");
		
		//Test the file handle
		if (rsiPropertiesFileName != null) {
			//Load it as a set of properties
			RSISecondaryProperties rsiSecondaryProperties = new RSISecondaryProperties();
			
			//Load the properties
			try (FileInputStream inputStream = new FileInputStream(rsiPropertiesFileName)) {
				// If reading fails partway through, the catch blocks below skip the merge, and the
				// http checks that follow see only the system properties that were already set.
				rsiSecondaryProperties.load(inputStream);
				//Log the contents of the file to info, with any password masked
				RSISecondaryProperties loggedProperties = (RSISecondaryProperties) rsiSecondaryProperties.clone();
				loggedProperties.replaceAll((key, value) -> key.toString().toLowerCase().contains("password") ? "********" : value);
				logger.log(new Status(IStatus.INFO,"com.ibm.nex.rsi.application",loggedProperties.toString()));
								
				//Add these to the system properties
				System.getProperties().putAll(rsiSecondaryProperties);
				
			} catch (FileNotFoundException e) {
				String message = String.format("Unable to locate file '%s' specified by the '%s' property in the RSI eclipse.ini file. Proceeding with defaults.", 
																	rsiPropertiesFileName, "com.ibm.optim.rsi.properties");
				//Log warning message
				logger.log(new Status(IStatus.WARNING,"com.ibm.nex.rsi.application", message));
			} catch (IOException e) {
				String message = String.format("Error reading file '%s' specified by the '%s' property in the RSI eclipse.ini file. Proceeding with defaults.", 
																	rsiPropertiesFileName, "com.ibm.optim.rsi.properties");
				//Log warning message
				logger.log(new Status(IStatus.WARNING,"com.ibm.nex.rsi.application", message));
			}
			
			//Check for any http properties - we need to know if they have been explicitly configured
			String portNumber = System.getProperty("org.osgi.service.http.port");
			// Only the exact text "true", in any case, counts as enabled; any other value, or no
			// value, leaves plain http on.
			String sslEnabled = System.getProperty("org.eclipse.equinox.http.jetty.https.enabled");
			boolean sslOnly = false;
			if (sslEnabled != null && sslEnabled.equalsIgnoreCase("true")) {

				sslOnly = true;
				//If SSL is enabled, we turn off the default http config
				System.setProperty("org.eclipse.equinox.http.jetty.http.enabled", "false");				
			}
			
			//If a value for the http port is found and it is not the default 12000,
			//or ssl is enabled,
			if ((portNumber != null && !portNumber.equals("12000")) || sslOnly) {
				//Change the listening HTTP port by restarting the http.jetty bundle with the change
				String[] bundleNames = new String[] { "org.eclipse.equinox.http.jetty" };
				
				//Restart each bundle in the list
				for (String bundleName : bundleNames) {
				    //Get the bundle object
				    Bundle bundle = Platform.getBundle(bundleName);
				    // A failure here is logged and stop() is called, but initSystemProperties
				    // still returns normally and start goes on starting the other bundles.
				    try {
				    	//If started by the framework, stop it
				        if (bundle.getState() == Bundle.ACTIVE || bundle.getState() == Bundle.STARTING) { 

				        	//Restart the bundle so it initializes with the updated values
				            bundle.stop();
				            // The bundle is started again right after it is stopped so it reads
				            // the system properties merged from the file above.
				            bundle.start();

				        }
				    } catch (Exception exception) {
				        //Issue logging here
						logger.log(new Status(IStatus.ERROR,"com.ibm.nex.rsi.application","Error while attempting to restart bundle "+bundleName));
						logger.log(new Status(IStatus.ERROR,"com.ibm.nex.rsi.application",exception.getMessage(), exception));

						//Attempt to shut down RSI
						stop();
				    }
				}
			}
			
		} else {
			//No properties file configured, issue log message
			String message = String.format("The '%s' system property is not defined in the RSI eclipse.ini file, proceeding with default values.", "com.ibm.optim.rsi.properties");
			logger.log(new Status(IStatus.INFO,"com.ibm.nex.rsi.application", message));
		}
		
		logger.log(new Status(IStatus.INFO,"com.ibm.nex.rsi.application","<----RSIApplication initSystemProperties : Exit"));

	}

    /* (non-Javadoc)
     * @see org.eclipse.equinox.app.IApplication#stop()
     */
    public void stop() {
		// stop() only logs this message and never stops any bundle, so calling it from the error
		// handlers does not halt startup.
		String message = "Runtime Services Interface (RSI) shutting down...";
    
		//Log a message
		logger.log(new Status(IStatus.INFO,"com.ibm.nex.rsi.application",message));
    }
        
}
