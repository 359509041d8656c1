package com.briritix.dsapigui;

/**
 * Interface for Applications-specific function handlers.
 * 
 */
public interface BriritixFunctionHandlerIf {
	/**
	 * Function to call to perform the application-specific action. 
	 */
	public void handle();	
}
