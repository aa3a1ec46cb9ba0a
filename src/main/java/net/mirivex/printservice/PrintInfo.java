/*
 * Holds the fields of a print request; MobilePrintClient replaces fileName with the server-side
 * name after upload.
 */
package net.mirivex.printservice;

public class PrintInfo {
	public String    userId;
	public String    userIdFormat;
	public String    fileName;
	public UPPrintJob printJob;
}
