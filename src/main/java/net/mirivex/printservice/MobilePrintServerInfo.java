/*
 * Pairs a server's base URL with a second API URL as two public fields.
 */
package net.mirivex.printservice;

public class MobilePrintServerInfo {
	public String 		    baseUrl;
	public String 		    newApiUrl;

	public MobilePrintServerInfo(String baseUrl, String newApiUrl) {
		this.baseUrl   = baseUrl;
		this.newApiUrl = newApiUrl;
	}
}
