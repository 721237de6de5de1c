package com.dranotia.mvp;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This class appends the line deployment.javapi.cache.enabled=false to the user's existing
 * deployment properties file if it is not already present.  
 */
public class WriteDeploymentFile 
{
	/* key containing the user home. */
    private static final String USER_HOME_KEY = "user.home";

    /* The name of the java deployment properties file. */
    private static final String JAVA_DEPLOYMENT_FILE = "deployment.properties";
	

    /**
     *  Constructor
     */
    public WriteDeploymentFile()
    {    	
    	writeDeploymentFile();
    }
    
    private void writeDeploymentFile()
    {    
    	String deploymentFilePath       = "";
    	
    	// check OS name
    	String osName = System.getProperty("os.name");
    	
    	// According to the OS name which is available, set deploymentFilePath to
    	// appropriate location. 
    	if(osName.startsWith("Windows"))
    	{
    		deploymentFilePath = System.getProperty(USER_HOME_KEY)  + File.separator
    						   + "Application Data" 		    + File.separator 
    						   + "Sun" 		  	  			    + File.separator 
    						   + "Java" 		  				+ File.separator
    						   + "Deployment" 	  				+ File.separator  
    						   + JAVA_DEPLOYMENT_FILE;
    	}
    	else if(osName.toUpperCase().startsWith("MAC"))
    	{
    		deploymentFilePath = System.getProperty(USER_HOME_KEY)  + File.separator 
    						   + "Library"  					+ File.separator
    						   + "Caches" 		  				    + File.separator 
    						   + "Java" 		  					+ File.separator  
    						   + JAVA_DEPLOYMENT_FILE;
    	}
    	else     	
    	{
    		// Assume the folder structure for any other OS 
    		deploymentFilePath = System.getProperty(USER_HOME_KEY)  + File.separator 
    						   + ".java" 		  				+ File.separator  
							   + "deployment" 	  				+ File.separator    						   
    		                   + JAVA_DEPLOYMENT_FILE;
    	}
        
        File file = new File(deploymentFilePath);
        
    	// check if the deployment file exists
        if (file.exists()) 
        {        	
        	FileInputStream fis     = null;
        	DataInputStream dis     = null;
        	String readStr          = "";
        	boolean found           = false;
        	String writeString      = "";

            try
            {
            	fis = new FileInputStream(file);
            	dis = new DataInputStream(fis);
            	
            	//read the file till lines available
            	while(null != (writeString = dis.readLine()))
            	{
            		// check if any line contain string deployment.javapi.cache.enabled=false.
            		// if it contains it then set found to true.
            		if(writeString.contains("deployment.javapi.cache.enabled=false"))
            			found = true;
            		
            		// add the new line to the read string and then add "\n" to the end.
            		readStr = readStr.concat(writeString) + "\n";
            	}
            	
            	dis.close();
            	
            	// if string deployment.javapi.cache.enabled=false is not found then write it.
            	if(!found)
            	{
            		FileWriter fstream = null;
            		try
            		{
            			fstream = new FileWriter(deploymentFilePath);
            			
            			// String dataToWrite to the existing data read from the file
            			// concatenated with 
            			// deployment.javapi.cache.enabled=false and "\n".
            			String dataToWrite = readStr.concat("deployment.javapi.cache.enabled=false") + "\n"; 
            			fstream.write(dataToWrite);
            			
            			//Close the output stream
            			fstream.close();
            		}
            		catch (IOException e)
            		{
            			System.out.println (e.getMessage());
            		}
            		finally
            		{
            			try { if (fstream != null) fstream.close(); } catch (IOException e) { }
            		}
            	}
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }        	
            finally
            {
            	try { if (dis != null) dis.close(); else if (fis != null) fis.close(); } catch (IOException e) { }
            }
        }
    }    
}
