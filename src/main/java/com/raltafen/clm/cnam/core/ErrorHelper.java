package com.raltafen.clm.cnam.core;

import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class ErrorHelper {

	private ErrorHelper() {
	}

	/**
	 * @return e quand il est déjà du type attendu ; sinon une exception de ce type portant le code,
	 *         et le code et la raison de la faute SOAP reçue comme détail
	 */
	public static <T extends CNAMException> T handleException(Exception e, String code, Class<T> type) {
		if (type.isInstance(e)) {
			return type.cast(e);
		}
		try {
			T exception = type.getConstructor(String.class, String[].class).newInstance(code, new String[] { e.getMessage() });
			exception.initCause(e);
			SOAPFaultException fault = ExceptionUtils.throwableOfType(e, SOAPFaultException.class);
			if (fault != null) {
				exception.setDetailCode(fault.getFault().getFaultCode());
				exception.setDetailLabel(fault.getFault().getFaultString());
			}
			return exception;
		} catch (ReflectiveOperationException ex) {
			throw new IllegalArgumentException(type.getName(), ex);
		}
	}

}
