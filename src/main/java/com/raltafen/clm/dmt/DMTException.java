package com.raltafen.clm.dmt;

import com.raltafen.clm.cnam.core.CNAMException;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Class definissant les exceptions pour le cas DMT 
 */

public class DMTException extends CNAMException {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.raltafen.clm.dmt.i18n.exception", Locale.FRENCH);
	
	private int faultCode = -1;
	
	public DMTException(final String code, final String... params) {
		super(getErrorLabel(BUNDLE, code, params));
		this.setErrorCode(code);
	}
	
	public DMTException(String message, Throwable cause) {
		super(message, cause);
	}

	public DMTException(String message) {
		super(message);
	}
	
	/**
	 * @return le code de l'erreur (FaultCode)
	 */
	public int getFaultCode() {
		return faultCode;
	}
	
	/**
	 * @param faultCode : le code erreur (valeur par défaut = -1)
	 */
	public void setFaultCode(final int faultCode) {
		this.faultCode = faultCode;
	}
	
}
