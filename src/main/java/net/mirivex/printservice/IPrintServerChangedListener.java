package net.mirivex.printservice;

/**
 * Interface definition for a callback to be invoked when the  print server changes.
 */
public interface IPrintServerChangedListener {

	  /**
	   * Receives the info of the print server now in use.
	   */
	  void onPrintServerChanged(MobilePrintServerInfo printServerInfo);
	  
	}
