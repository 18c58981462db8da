package com.miterix.api.ads;

/**
 * The hosts the SDK talks to. The JVM system property miterix.server (a base such as
 * http://localhost:8080/), when set, puts every one of them under that base.
 */
final class MiterixDefines {

	static final String HOST_URL = host("ads");
	static final String TEST_HOST_URL = host("test");
	static final String TEST01_HOST_URL = host("test01");
	static final String TEST02_HOST_URL = host("test02");
	static final String CERT_HOST_URL = host("cert");
	static final String DEV01_HOST_URL = host("dev01");
	static final String DEV02_HOST_URL = host("dev02");
	static final String CLIENT01_HOST_URL = host("client01");
	static final String REGISTER_URL = host("register");
	static final String UNIQUE_IDS_REPORT_PAGE = "reportUniqueIds";

	private MiterixDefines() {
	}

	private static String host(String name) {
		String server = System.getProperty("miterix.server");
		if (server == null || server.length() == 0) {
			return "http://" + name + ".miterix.example/";
		}
		return (server.endsWith("/") ? server : server + "/") + name + "/";
	}
}
