/*
 * Every method body is empty, so constructing it or calling start, requestStop or the setters
 * changes no state and passes nothing on.
 */
package net.mirivex.printservice;

public class MintDaemon  {
	
	public MintDaemon(String appDir, String mintAppHubFolder, String message, IPrintServerChangedListener ppc) {
	  
	}
	
	public void setEmailAddress(String emailAddress) {
		    
	}
	
	private void setServiceApiUrl(String serviceApiUrl) {

	}
	
	
	private void setServerBaseUrl(String serverBaseUrl) {

	}
	
	public void start() {
		
	}

	
	public void requestStop() {
		
	}
	
}
