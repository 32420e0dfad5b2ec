/*
 * Fills a PDF form template on the classpath from a map of string values and writes the result to
 * the caller's stream. The single static method maps each input key to one or more PDF field
 * names. Segmented values such as the insured number, key, birth date, practitioner identifier and
 * structure number are split into one character per field. Today's date is always written, even
 * when the input map is null. The assembled map is then handed to PdfUtil.fillForm together with
 * the template stream.
 */
package com.raltafen.clm.dmt.impl;

import com.raltafen.clm.dmt.DMTParameters;
import com.raltafen.clm.tools.pdf.PdfUtil;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FillCerfa {
	

	/**
	 * Classpath path of the template; it is loaded through the class loader, so it must be
	 * packaged as a resource under this exact name, space included.
	 */
	private static final String CERFA_FORM = "models/S3704 V2.pdf";
	
	/**
	 * The field-name constants below must match the template's field names character for
	 * character, including spacing, accents and spelling such as "identif  medecin", "num iden
	 * med5" and "num srtuc 9"; otherwise that value does not land in its box.
	 */
	private static final String AN1 = "an1";

	private static final String AN2 = "an2";

	private static final String AN3 = "an3";

	private static final String AN4 = "an4";

	private static final String CLE1 = "clé1";

	private static final String CLE2 = "clé2";

	private static final String DAT1 = "dat1";

	private static final String DAT2 = "dat2";

	private static final String DAT3 = "dat3";

	private static final String DAT4 = "dat4";

	private static final String DAT5 = "dat5";

	private static final String DAT6 = "dat6";

	private static final String DAT7 = "dat7";

	private static final String DAT8 = "dat8";

	private static final String IMM_1 = "imm 1";

	private static final String IMM10 = "imm10";

	private static final String IMM11 = "imm11";

	private static final String IMM12 = "imm12";

	private static final String IMM13 = "imm13";

	private static final String IMM2 = "imm2";

	private static final String IMM3 = "imm3";

	private static final String IMM4 = "imm4";

	private static final String IMM5 = "imm5";

	private static final String IMM6 = "imm6";

	private static final String IMM7 = "imm7";

	private static final String IMM8 = "imm8";

	private static final String IMM9 = "imm9";

	private static final String J1 = "j1";

	private static final String J2 = "j2";

	private static final String M1 = "m1";

	private static final String M2 = "m2";

	private static final String NOM = "nom";
	private static final String NOM_BEN = "nom ben";
	private static final String NOM_MEDECIN = "nom medecin";
	private static final String IDENTIF_MEDECIN = "identif  medecin";

	private static final String NUM_IDENT_MED1 = "num ident med1";

	private static final String NUM_IDENT_MED2 = "num ident med2";

	private static final String NUM_IDENT_MED3 = "num ident med3";

	private static final String NUM_IDENT_MED4 = "num ident med4";

	private static final String NUM_IDENT_MED5 = "num iden med5";

	private static final String NUM_IDENT_MED6 = "num ident med6";

	private static final String NUM_IDENT_MED7 = "num ident med7";

	private static final String NUM_IDENT_MED8 = "num ident med8";

	private static final String NUM_IDENT_MED9 = "num ident med9";

	private static final String NUM_IDENT_MED10 = "num ident med 10";

	private static final String NUM_IDENT_MED11 = "num ident med 11";


	private static final String NUM_STRUCT1 = "num struc 1";

	private static final String NUM_STRUCT2 = "num struc 2";

	private static final String NUM_STRUCT3 = "num struc 3";

	private static final String NUM_STRUCT4 = "num struc 4";

	private static final String NUM_STRUCT5 = "num struc 5";

	private static final String NUM_STRUCT6 = "num struc 6";

	private static final String NUM_STRUCT7 = "num struc 7";

	private static final String NUM_STRUCT8 = "num struc 8";

	private static final String NUM_STRUCT9 = "num srtuc 9";

	private static final String NUM_STRUCT10 = "num struc 10";

	private static final String NUM_STRUCT11 = "num struc 11";

	private static final String NUM_STRUCT12 = "num struc 12";

	private static final String NUM_STRUCT13 = "num struc 13";

	private static final String NUM_STRUCT14 = "num struc 14";

	private static final String PRENOM = "prénom";
	private static final String PRENOM_BEN = "prénom ben";
	private static final String PRENOM_MEDECIN = "prénom médecin";

	private static final String ADDRESSE1 = "adresse1";

	private static final String ADDRESSE2 = "adresse2";
	private static final String ADDRESSE3 = "adresse3";

	
	/**
	 * Reads every input by a fixed dotted key. A missing key yields null, and the null is stored
	 * as that field's value. The output stream is written but not closed here.
	 */
	public static void fillCerfa(Map<String, String> parameters, OutputStream os){
		
		// HashMap is used because it accepts the null values produced by absent keys and by the
		// substring helper.
		Map<String, String> fields = new HashMap<String, String>();
		
		if(parameters!=null){
		// Each of the 13 insured-number boxes takes one character by index. A 10-character number
		// leaves IMM11 to IMM13 null, and characters past index 12 are dropped.
		String matricule = parameters.get("contratAMO.matriculeAssure.value");
		fields.put(IMM_1, substring(matricule, 0));
		fields.put(IMM2, substring(matricule, 1));
		fields.put(IMM3, substring(matricule, 2));
		fields.put(IMM4, substring(matricule, 3));
		fields.put(IMM5, substring(matricule, 4));
		fields.put(IMM6, substring(matricule, 5));
		fields.put(IMM7, substring(matricule, 6));
		fields.put(IMM8, substring(matricule, 7));
		fields.put(IMM9, substring(matricule, 8));
		fields.put(IMM10, substring(matricule, 9));
		fields.put(IMM11, substring(matricule, 10));
		fields.put(IMM12, substring(matricule, 11));
		fields.put(IMM13, substring(matricule, 12));

		String cle = parameters.get("contratAMO.matriculeAssure.cle");
		// The key is split across two boxes only when it has exactly two characters; any other
		// length leaves both boxes unset.
		if(cle!= null && cle.length()==2){
			fields.put(CLE1, cle.substring(0,1));
			fields.put(CLE2, cle.substring(1,2));
		}
		
		fields.put(NOM, parameters.get("nomAssure"));
		fields.put(PRENOM, parameters.get("prenomAssure"));
		
		// The beneficiary surname uses the first non-empty of usual name, family name, then usage
		// name. If all three are empty, the field is not put at all.
		if(StringUtils.isNotEmpty(parameters.get("beneficiaire.identite.nomDetaille.nomUsuel"))){
			fields.put(NOM_BEN, parameters.get("beneficiaire.identite.nomDetaille.nomUsuel"));
		} else if(StringUtils.isNotEmpty(parameters.get("beneficiaire.identite.nomDetaille.nomFamille"))){
			fields.put(NOM_BEN, parameters.get("beneficiaire.identite.nomDetaille.nomFamille"));
		} else if(StringUtils.isNotEmpty(parameters.get("beneficiaire.identite.nomDetaille.nomUsage"))){
			fields.put(NOM_BEN, parameters.get("beneficiaire.identite.nomDetaille.nomUsage"));
		}
		fields.put(PRENOM_BEN, parameters.get("beneficiaire.identite.nomDetaille.prenom"));
		
		fields.put(ADDRESSE1, parameters.get("addresseAssure1"));
		fields.put(ADDRESSE2, parameters.get("addresseAssure2"));
		fields.put(ADDRESSE3, parameters.get("addresseAssure3"));
		
		String dateNaissance = parameters.get("beneficiaire.identite.dateNaissance.value");
		// Expects a year-month-day string split on hyphens. For "1985-07-03", day "03" gives J1
		// "0" and J2 "3", month "07" gives M1 "0" and M2 "7", and year "1985" fills AN1 to AN4
		// with "1", "9", "8", "5". Strings without exactly three parts are skipped.
		if(dateNaissance != null && dateNaissance.split("-").length==3){
			String year = dateNaissance.split("-")[0];
			String month = dateNaissance.split("-")[1];
			String day = dateNaissance.split("-")[2];
			fields.put(J1, day.substring(0,1));
			fields.put(J2, day.substring(1,2));
			fields.put(M1, month.substring(0,1));
			fields.put(M2, month.substring(1,2));

			fields.put(AN1, year.substring(0,1));
			fields.put(AN2, year.substring(1,2));
			fields.put(AN3, year.substring(2,3));
			fields.put(AN4, year.substring(3,4));
			
		}
		
		
		// trimToEmpty turns a missing or blank name into "", so these two fields are always
		// present when parameters is non-null.
		String nomPS = StringUtils.trimToEmpty( parameters.get("porteur.nomPatronymique"));
		String prenomPS = StringUtils.trimToEmpty(parameters.get("porteur.prenomUsuel"));
			fields.put(NOM_MEDECIN, nomPS);
			fields.put(PRENOM_MEDECIN, prenomPS);
		
			
		String identifiant = parameters.get("porteur.caracteristiquesNationales.identifiantNational.value");
		
		// The first character is discarded, then leftPad pads with spaces on the left to 11
		// characters. Only the first 11 characters are spread over the boxes. For "812345678901",
		// the 11 boxes get "1" through "1". For "81234", the first seven boxes get spaces and the
		// last four get "1234".
		if(identifiant!=null && identifiant.length()>0){
			identifiant = identifiant.substring(1);
			identifiant = StringUtils.leftPad(identifiant, 11);
			fields.put(NUM_IDENT_MED1, identifiant.substring(0,1));
			fields.put(NUM_IDENT_MED2, identifiant.substring(1,2));
			fields.put(NUM_IDENT_MED3, identifiant.substring(2,3));
			fields.put(NUM_IDENT_MED4, identifiant.substring(3,4));
			fields.put(NUM_IDENT_MED5, identifiant.substring(4,5));
			fields.put(NUM_IDENT_MED6, identifiant.substring(5,6));
			fields.put(NUM_IDENT_MED7, identifiant.substring(6,7));
			fields.put(NUM_IDENT_MED8, identifiant.substring(7,8));
			fields.put(NUM_IDENT_MED9, identifiant.substring(8,9));
			fields.put(NUM_IDENT_MED10, identifiant.substring(9,10));
			fields.put(NUM_IDENT_MED11, identifiant.substring(10,11));
			
		}
		// The practice name is read from the input map under the DMTParameters key string, not
		// from a configuration file.
		fields.put(IDENTIF_MEDECIN, parameters.get(DMTParameters.RAISON_SOCIALE_CABINET));
			
		String structure = parameters.get("identifiant.structure");
		// Uses the same scheme as the practitioner identifier, with 14 boxes. The first character
		// is dropped, the rest is space-padded on the left to 14, and any characters past the 14th
		// are not written.
		if(structure!=null && structure.length()>0){
			structure = structure.substring(1);
			structure = StringUtils.leftPad(structure, 14);
			fields.put(NUM_STRUCT1, structure.substring(0,1));
			fields.put(NUM_STRUCT2, structure.substring(1,2));
			fields.put(NUM_STRUCT3, structure.substring(2,3));
			fields.put(NUM_STRUCT4, structure.substring(3,4));
			fields.put(NUM_STRUCT5, structure.substring(4,5));
			fields.put(NUM_STRUCT6, structure.substring(5,6));
			fields.put(NUM_STRUCT7, structure.substring(6,7));
			fields.put(NUM_STRUCT8, structure.substring(7,8));
			fields.put(NUM_STRUCT9, structure.substring(8,9));
			fields.put(NUM_STRUCT10, structure.substring(9,10));
			fields.put(NUM_STRUCT11, structure.substring(10,11));
			fields.put(NUM_STRUCT12, structure.substring(11,12));
			fields.put(NUM_STRUCT13, structure.substring(12,13));
			fields.put(NUM_STRUCT14, structure.substring(13,14));
		}
		
		}
		
		// The current date comes from the JVM's default time zone and locale. These date boxes are
		// filled even when parameters is null.
		Calendar calendar = Calendar.getInstance();
		
		// The day is zero-padded to two digits before splitting. For the 5th, "5" becomes "05", so
		// DAT1 is "0" and DAT2 is "5".
		fields.put(DAT1, StringUtils.leftPad(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)), 2 ,"0").substring(0, 1));
		fields.put(DAT2, StringUtils.leftPad(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)), 2 ,"0").substring(1, 2));
		// Calendar.MONTH is zero-based, so 1 is added first. March (2) becomes "03", giving DAT3
		// "0" and DAT4 "3".
		fields.put(DAT3, StringUtils.leftPad(Integer.toString(calendar.get(Calendar.MONTH) + 1), 2 , "0").substring(0, 1));
		fields.put(DAT4, StringUtils.leftPad(Integer.toString(calendar.get(Calendar.MONTH) + 1), 2 , "0").substring(1, 2));
		// The year is split by position into four boxes, which assumes a four-digit year.
		fields.put(DAT5, Integer.toString(calendar.get(Calendar.YEAR)).substring(0, 1));
		fields.put(DAT6, Integer.toString(calendar.get(Calendar.YEAR)).substring(1, 2));
		fields.put(DAT7, Integer.toString(calendar.get(Calendar.YEAR)).substring(2, 3));
		fields.put(DAT8, Integer.toString(calendar.get(Calendar.YEAR)).substring(3, 4));
		
		// The template stream comes from getResourceAsStream and is passed straight to PdfUtil
		// along with the caller's stream. The final false is forwarded to fillForm unchanged.
		PdfUtil.fillForm(FillCerfa.class.getClassLoader().getResourceAsStream(CERFA_FORM), os, fields, false );
		
	}
	
	// Returns the single character at index, or null when the string is too short
	private static String substring(String s, int index){
		if(s!= null && s.length()>index){
			return s.substring(index, index+1);
		}
		return null;
		
	}
	
}
