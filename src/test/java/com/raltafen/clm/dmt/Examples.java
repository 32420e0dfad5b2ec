package com.raltafen.clm.dmt;

import com.raltafen.clm.dmt.model.DMTRequest;
import com.raltafen.clm.stubs.DMTServerStub;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXB;

/**
 * The example requests of example/, pointed at the DMT server stand-in started on a free loopback port.
 */
final class Examples {

	private static final String EXAMPLE_URL = "http://127.0.0.1:8088/dmt";

	private Examples() {
	}

	static String startServer() throws IOException {
		String url;
		try (ServerSocket socket = new ServerSocket(0)) {
			url = "http://127.0.0.1:" + socket.getLocalPort() + "/dmt";
		}
		DMTServerStub.start(url);
		return url;
	}

	static String xml(String name, String url) throws IOException {
		return new String(Files.readAllBytes(Paths.get("example", name)), StandardCharsets.UTF_8).replace(EXAMPLE_URL, url);
	}

	/** the maps of example/teledeclaration.xml (initSession) or example/cerfa.xml (cerfa) */
	static DMTRequest request(String name) {
		return JAXB.unmarshal(new File("example", name), DMTRequest.class);
	}

	static Map<String, String> init(String url) {
		Map<String, String> init = new HashMap<String, String>();
		init.put(DMTParameters.DMT_SERVER_URL, url);
		return init;
	}

}
