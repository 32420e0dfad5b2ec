package com.raltafen.clm.cnam.core;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Exception des clients des services de l'assurance maladie : un code d'erreur et, quand le
 * service a répondu par une faute, son code et son libellé (détail).
 */
public class CNAMException extends Exception {

	private String errorCode;

	private String detailCode;

	private String detailLabel;

	public CNAMException(String message) {
		super(message);
	}

	public CNAMException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @return le libellé du code dans le bundle, ses paramètres insérés
	 */
	public static String getErrorLabel(ResourceBundle bundle, String code, String... params) {
		return MessageFormat.format(bundle.getString(code), (Object[]) params);
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getDetailCode() {
		return detailCode;
	}

	public void setDetailCode(String detailCode) {
		this.detailCode = detailCode;
	}

	public String getDetailLabel() {
		return detailLabel;
	}

	public void setDetailLabel(String detailLabel) {
		this.detailLabel = detailLabel;
	}

}
