package com.raltafen.clm.dmt.adapter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.junit.Test;

import siram.beneficiaire.BeneficiaireSIREQMT;
import siram.beneficiaire.MatriculeSIREQMT;

public class AdapterTest {

	@Test
	public void blankElementIsOmitted() throws Exception {
		BeneficiaireSIREQMT beneficiaire = new BeneficiaireSIREQMT();
		beneficiaire.setNirOD(new MatriculeSIREQMT());
		beneficiaire.getNirOD().setNum("1800175123456");
		beneficiaire.setNir(new MatriculeSIREQMT());
		beneficiaire.getNir().setNum(" ");

		StringWriter xml = new StringWriter();
		JAXBContext.newInstance(BeneficiaireSIREQMT.class).createMarshaller().marshal(
				new JAXBElement<BeneficiaireSIREQMT>(new QName("urn:siram:beneficiaire", "BENEFICIAIRE"), BeneficiaireSIREQMT.class, beneficiaire), xml);

		assertTrue(xml.toString().contains("NirOD>"));
		assertFalse(xml.toString().contains("Nir>"));
	}

}
