package net.mirivex.printservice;

import java.io.IOException;
import java.io.InputStream;

/**
 * Client-side implementation of a MobilePrint JSON response to a ping request
 */
public class PingResponse extends Status {
	public PingResponse(InputStream stream) throws IOException {
		super(stream);
	}
}
