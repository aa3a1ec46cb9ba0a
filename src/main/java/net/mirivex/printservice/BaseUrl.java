package net.mirivex.printservice;

public class BaseUrl {
	protected static final String DEFAULT_PROTOCOL = "http://";
	protected static final String HTTP_PROTOCOL = "http://";
	protected static final String HTTPS_PROTOCOL = "https://";

	public static String verify(String baseUrl) {
		baseUrl = baseUrl.trim().toLowerCase();
		if ( baseUrl.isEmpty() )
			return baseUrl;
		
		if (baseUrl.startsWith(HTTP_PROTOCOL)
				|| baseUrl.startsWith(HTTPS_PROTOCOL))
			return baseUrl;

		StringBuilder sb = new StringBuilder();
		sb.append(DEFAULT_PROTOCOL);
		sb.append(baseUrl);

		return sb.toString();
	}
}
