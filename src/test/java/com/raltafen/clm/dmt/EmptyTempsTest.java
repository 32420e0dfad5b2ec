package com.raltafen.clm.dmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import ir.si_infomt.SIINFOMTSIINFOMT;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * A reply holding an empty Temps, from a server of the test's own (own JVM: the client keeps its first address).
 */
public class EmptyTempsTest {

	private static final byte[] REPLY = ("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
			+ "<infomt:SI_INFOMT xmlns:infomt=\"urn:ir:si_infomt\" xmlns:b=\"urn:siram:beneficiaire\"><infomt:Temps/>"
			+ "<infomt:MT><b:Nom>MARTIN</b:Nom></infomt:MT></infomt:SI_INFOMT></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);

	@Test
	public void emptyTempsIsRemovedBeforeTheReplyIsRead() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/dmt", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.getResponseHeaders().add("Content-Type", "application/soap+xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, REPLY.length);
			exchange.getResponseBody().write(REPLY);
			exchange.close();
		});
		server.start();
		try {
			DMTClient client = DMTClient.Factory.getInstance();
			client.init(Examples.init("http://127.0.0.1:" + server.getAddress().getPort() + "/dmt"));
			SIINFOMTSIINFOMT infos = client.infosMTStructuredResponse(Examples.request("teledeclaration.xml").getInitSession());
			assertNull(infos.getTemps());
			assertEquals("MARTIN", infos.getMT().getNom());
		} finally {
			server.stop(0);
		}
	}

}
