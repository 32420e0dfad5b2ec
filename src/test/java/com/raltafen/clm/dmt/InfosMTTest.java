package com.raltafen.clm.dmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.management.UnixOperatingSystemMXBean;

import ir.si_infomt.SIINFOMTSIINFOMT;

import java.lang.management.ManagementFactory;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class InfosMTTest {

	private static final String NOM_MT = "<beneficiaire:Nom>MARTIN</beneficiaire:Nom>";

	private static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		url = Examples.startServer();
	}

	@Test
	public void javaCalls() throws Exception {
		DMTClient client = DMTClient.Factory.getInstance();
		client.init(Examples.init(url));
		client.initSession(Examples.request("teledeclaration.xml").getInitSession());
		client.teledeclarerMT();

		Map<String, String> parameters = Examples.request("teledeclaration.xml").getInitSession();
		String infos = client.infosMT(parameters);
		assertTrue(infos, infos.contains(NOM_MT));

		parameters.put("contratAMO.matriculeAssure.value", "2750275000001");
		assertNull(client.infosMTStructuredResponse(parameters).getMT());
	}

	@Test
	public void xmlCall() throws Exception {
		DMTClient client = DMTClient.Factory.getInstance();
		assertTrue(client.teledeclarerMT(Examples.xml("teledeclaration.xml", url)).contains("<numero>"));
		String infos = client.infosMT(Examples.xml("infosMT.xml", url));
		assertTrue(infos, infos.contains(NOM_MT));
	}

	@Test
	public void grandRegime() throws Exception {
		DMTClient client = DMTClient.Factory.getInstance();
		Map<String, String> parameters = Examples.request("teledeclaration.xml").getInitSession();
		parameters.put("contratAMO.organismeAMO.codeRegime", " ");
		try {
			client.infosMT(parameters);
			fail();
		} catch (DMTException e) {
			assertEquals("IMT_ERR_001", e.getMessage());
		}
		parameters.put("contratAMO.organismeAMO.codeRegime", "011");
		try {
			client.infosMT(parameters);
			fail();
		} catch (DMTException e) {
			assertEquals("IMT_ERR_002", e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains("011"));
		}
	}

	@Test
	public void homologation() throws Exception {
		DMTClient client = DMTClient.Factory.getInstance();
		SIINFOMTSIINFOMT infos = client.infosMTHomologation("homologation/reponse-SI_INFOMT.xml");
		assertEquals("MARTIN", infos.getMT().getNom());
		assertEquals(2026, infos.getTemps().getYear());

		// the response file is closed again once read
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long openFiles = os.getOpenFileDescriptorCount();
		client.infosMTHomologation("src/test/resources/homologation/reponse-SI_INFOMT.xml");
		assertTrue(os.getOpenFileDescriptorCount() <= openFiles);
	}

}
