package com.raltafen.clm.dmt;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs in its own JVM (surefire reuseForks=false): the client makes its service at its first init.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TeledeclarationTest {

	private static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		url = Examples.startServer();
	}

	@Test
	public void a_withoutServerUrl() throws Exception {
		String reply = DMTClient.Factory.getInstance().teledeclarerMT(Examples.xml("teledeclaration.xml", url).replace(DMTParameters.DMT_SERVER_URL, "sans.url"));
		assertTrue(reply, reply.contains("<message>DMT_CLIENT_000</message>"));
	}

	@Test
	public void b_javaCalls() throws Exception {
		DMTClient client = DMTClient.Factory.getInstance();
		client.init(Examples.init(url));
		client.initSession(Examples.request("teledeclaration.xml").getInitSession());
		String receipt = text(client.teledeclarerMT());
		assertTrue(receipt, receipt.contains("Caisse 751") && receipt.matches("(?s).*MT\\d{8}.*"));
		assertTrue(receipt, receipt.contains("Dr MARTIN Claire") && receipt.contains("DUPONT Marie"));
	}

	@Test
	public void c_xmlCall() throws Exception {
		File file = new File("target/accuse-reception.pdf");
		file.delete();
		String reply = DMTClient.Factory.getInstance().teledeclarerMT(Examples.xml("teledeclaration.xml", url));
		Matcher numero = Pattern.compile("<numero>(MT\\d{8})</numero>").matcher(reply);
		assertTrue(reply, numero.find() && reply.contains("<organisme>Caisse 751</organisme>"));
		assertTrue(text(Files.readAllBytes(file.toPath())).contains(numero.group(1)));
	}

	@Test
	public void d_serverFault() throws Exception {
		String reply = DMTClient.Factory.getInstance().teledeclarerMT(
				Examples.xml("teledeclaration.xml", url).replace(">1800175123456<", "><"));
		assertTrue(reply, reply.contains("<code>DMT_CLIENT_001</code>"));
		assertTrue(reply, reply.contains("<detailLabel>Matricule de l'assure absent du ContexteBAM</detailLabel>"));
	}

	private static String text(byte[] pdf) throws Exception {
		try (PDDocument document = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(document);
		}
	}

}
