package com.raltafen.clm.dmt;

import com.raltafen.clm.cnam.core.CNAMParameters;

/**
 * Classe définissants les paramètres constants pour la "gestion des déclarations de MT"
 * - Chemin vers le web service DMT
 * - Chemin de fichier
 * - Raison sociale du cabinet médical 
 */
public class DMTParameters extends CNAMParameters {

	/**
	 * URL du web service du DMT
	 */
	public static final String DMT_SERVER_URL = "dmt.client.prefixUrl";
	
	/**
	 * Chemin du fichier
	 */
	public static final String DMT_CHEMIN_FICHIER = "dmt.chemin.fichier";
	
	/**
	 * Raison sociale du cabinet médical 
	 */
	public static final String RAISON_SOCIALE_CABINET = "dmt.cabinet.raison.sociale";
	
}
