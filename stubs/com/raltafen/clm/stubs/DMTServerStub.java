package com.raltafen.clm.stubs;

import com.raltafen.clm.cnam.core.util.DateUtils;

import fr.interregimes.declarationmedecintraitant.DMTService;
import fr.interregimes.declarationmedecintraitant.TypeTeledeclarerMT;
import fr.interregimes.declarationmedecintraitant.TypeTeledeclarerMTResponse;
import fr.interregimes.declarationmedecintraitant.TypeTeledeclarerMTResponse.REPMTRAIT;
import fr.interregimes.declarationmedecintraitant.TypeTeledeclarerMTResponse.REPMTRAIT.DECLARATION;
import fr.interregimes.declarationmedecintraitant.TypeTeledeclarerMTResponse.REPMTRAIT.DECLARATION.ORGANISME;
import fr.sesam_vitale.xmlschemas.cps.TypePorteur;

import ir.si_infomt.SIINFOMTSIINFOMT;
import ir.si_reqmt.SIREQMTSIREQMT;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.ws.BindingType;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPBinding;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.lang3.StringUtils;

import siram.bam.ctxbam.ContexteBAM;
import siram.bam.ctxbam.Couverture;
import siram.beneficiaire.BeneficiaireSIREQMT;
import siram.beneficiaire.MedecinTraitantSIINFOMT;
import siram.lps.ctxlps.ContexteLPS;

/**
 * STAND-IN for the insurance's DMT web service (SOAP 1.2), which this project cannot reach: it
 * records each declaration in memory (the beneficiary from the ContexteBAM, the doctor from the
 * DonneesCPS) and answers who a beneficiary's médecin traitant is from those records.
 * Start: main(address), for instance http://127.0.0.1:8088/dmt; Ctrl-C stops it.
 */
@WebService(endpointInterface = "fr.interregimes.declarationmedecintraitant.DMTService")
@BindingType(SOAPBinding.SOAP12HTTP_BINDING)
public class DMTServerStub implements DMTService {

	private final Map<String, MedecinTraitantSIINFOMT> declarations = new ConcurrentHashMap<String, MedecinTraitantSIINFOMT>();

	private final AtomicInteger numero = new AtomicInteger();

	public static Endpoint start(String address) {
		return Endpoint.publish(address, new DMTServerStub());
	}

	public static void main(String[] args) throws InterruptedException {
		start(args[0]);
		System.out.println("DMT stand-in listening at " + args[0] + " (Ctrl-C stops it)");
		Thread.currentThread().join();
	}

	@Override
	public TypeTeledeclarerMTResponse teledeclarerMT(TypeTeledeclarerMT body, String securite, ContexteLPS contexteLPS,
			ContexteBAM contexteBAM, String routage) {
		Couverture couverture = contexteBAM.getCouverture();
		String matricule = couverture.getAssure().getId().getNum();
		if (StringUtils.isBlank(matricule)) {
			throw fault("Matricule de l'assure absent du ContexteBAM");
		}
		TypePorteur porteur = body.getDonneesCPS().getPorteur();
		MedecinTraitantSIINFOMT medecin = new MedecinTraitantSIINFOMT();
		medecin.setNom(porteur.getNomPatronymique());
		medecin.setPrenom(porteur.getPrenomUsuel());
		if (porteur.getSituationExercice() != null) {
			medecin.setIdentifiantPS(porteur.getSituationExercice().getSituationFacturation().getIdentifiantFacturation().getValue());
		}
		declarations.put(key(matricule, couverture.getBeneficiaire().getDateNai(), couverture.getBeneficiaire().getRang()), medecin);

		ORGANISME organisme = new ORGANISME();
		organisme.setNom("Caisse " + couverture.getOrganisme());
		DECLARATION declaration = new DECLARATION();
		declaration.setNumero(String.format("MT%08d", numero.incrementAndGet()));
		declaration.setORGANISME(organisme);
		REPMTRAIT reponse = new REPMTRAIT();
		reponse.setTemps(DateUtils.INSTANCE.currentXMLDateUTC());
		reponse.setDECLARATION(declaration);
		TypeTeledeclarerMTResponse response = new TypeTeledeclarerMTResponse();
		response.setREPMTRAIT(reponse);
		return response;
	}

	@Override
	public SIINFOMTSIINFOMT lireMT(SIREQMTSIREQMT body, String securite, ContexteLPS contexteLPS, ContexteBAM contexteBAM,
			String routage) {
		BeneficiaireSIREQMT beneficiaire = body.getBENEFICIAIRE();
		SIINFOMTSIINFOMT response = new SIINFOMTSIINFOMT();
		response.setTemps(DateUtils.INSTANCE.currentXMLDateUTC());
		response.setMT(declarations.get(key(beneficiaire.getNirOD().getNum(), beneficiaire.getDateNai(), beneficiaire.getRangNai())));
		return response;
	}

	private static String key(String matricule, String dateNaissance, BigInteger rang) {
		return matricule + "/" + dateNaissance + "/" + rang;
	}

	private static SOAPFaultException fault(String reason) {
		try {
			return new SOAPFaultException(SOAPFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createFault(reason,
					new QName(SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE, "Sender")));
		} catch (SOAPException e) {
			throw new WebServiceException(e);
		}
	}

}
