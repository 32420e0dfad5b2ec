package com.raltafen.clm.dmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltafen.clm.dmt.model.DMTRequest;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.junit.Test;

public class CerfaTest {

	@Test
	public void getCerfaFillsOneCharacterABox() throws Exception {
		DMTRequest request = Examples.request("cerfa.xml");
		try (PDDocument document = PDDocument.load(DMTClient.Factory.getInstance().getCerfa(request.getCerfa()))) {
			PDAcroForm form = document.getDocumentCatalog().getAcroForm();
			String[][] expected = { { "imm 1", "1" }, { "imm13", "6" }, { "clé1", "4" }, { "clé2", "2" }, { "nom ben", "DUPONT" },
					{ "j1", "1" }, { "j2", "5" }, { "an4", "0" }, { "prénom médecin", "Claire" }, { "num ident med1", "1" },
					{ "num iden med5", "1" }, { "num ident med 11", "7" }, { "num struc 1", "7" }, { "num srtuc 9", "7" },
					{ "num struc 14", "2" }, { "identif  medecin", "Cabinet médical des Lilas" } };
			for (String[] field : expected) {
				assertEquals(field[0], field[1], form.getField(field[0]).getValueAsString());
			}
		}

		// the form's model is closed again once read
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long openFiles = os.getOpenFileDescriptorCount();
		DMTClient.Factory.getInstance().getCerfa(request.getCerfa());
		assertTrue(os.getOpenFileDescriptorCount() <= openFiles);
	}

	@Test
	public void cerfaRequestWritesItsFile() throws Exception {
		File file = new File("target/S3704.pdf");
		file.delete();
		DMTClient.Factory.getInstance().teledeclarerMT(Examples.xml("cerfa.xml", ""));
		try (PDDocument document = PDDocument.load(file)) {
			assertEquals("DUPONT", document.getDocumentCatalog().getAcroForm().getField("nom").getValueAsString());
		}
	}

}
