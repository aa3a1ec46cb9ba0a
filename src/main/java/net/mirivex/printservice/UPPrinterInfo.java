/*
 * Holds one printer's id, name, description and location as read from a getprinters reply. Only
 * the id and name have getters, so the description and location are stored but not read back here.
 */
package net.mirivex.printservice;

/**
 * One printer of a getprinters reply.
 */
public class UPPrinterInfo {
	private String mId;
	private String mName;
	private String mDescription;
	private String mLocation;

	public String getId()                       { return mId;  }
	public void   setId(String value)           { mId = value; }
	public String getName()                     { return mName;  }
	public void   setName(String value)         { mName = value; }
	public void   setDescription(String value)  { mDescription = value; }
	public void   setLocation(String value)     { mLocation = value; }
}
