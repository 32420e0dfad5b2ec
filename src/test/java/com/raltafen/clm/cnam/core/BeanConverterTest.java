package com.raltafen.clm.cnam.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fr.sesam_vitale.xmlschemas.vitale.TypeDonneesVitale;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import siram.bam.ctxbam.ContexteBAM;

public class BeanConverterTest {

	@Test
	public void putMetadataCreatesThePathAndConvertsText() {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("beneficiaire.identite.NIRcertifie.value", "2800175123456");
		parameters.put("beneficiaire.identite.NIRcertifie.dateCertification", "2015-03-20");
		parameters.put("beneficiaire.identite.dateNaissance.rang", "2");
		parameters.put("nomAssure", "DUPONT");
		parameters.put("beneficiaire.inconnu.value", "x");
		parameters.put("contexteBAM.version", "01_02");

		TypeDonneesVitale donneesVitale = new TypeDonneesVitale();
		BeanConverter converter = new BeanConverter();
		converter.putMetadata(donneesVitale, parameters);

		assertEquals("2800175123456", donneesVitale.getBeneficiaire().getIdentite().getNIRcertifie().getValue());
		assertEquals(2015, donneesVitale.getBeneficiaire().getIdentite().getNIRcertifie().getDateCertification().getYear());
		assertEquals(BigInteger.valueOf(2), donneesVitale.getBeneficiaire().getIdentite().getDateNaissance().getRang());
		assertNull(donneesVitale.getContratAMO());

		ContexteBAM contexteBAM = new ContexteBAM();
		converter.setPrefix("contexteBAM.");
		converter.putMetadata(contexteBAM, parameters);
		assertEquals("01_02", contexteBAM.getVersion());
		assertNull(contexteBAM.getCouverture());
	}

}
