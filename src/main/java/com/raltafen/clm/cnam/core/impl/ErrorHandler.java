package com.raltafen.clm.cnam.core.impl;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * Change une réponse d'erreur HTTP qui n'est pas une faute SOAP (pas de XML) en une Fault qui la nomme.
 */
public class ErrorHandler extends AbstractPhaseInterceptor<Message> {

	public ErrorHandler() {
		super(Phase.RECEIVE);
	}

	@Override
	public void handleMessage(Message message) {
		Integer status = (Integer) message.get(Message.RESPONSE_CODE);
		String contentType = (String) message.get(Message.CONTENT_TYPE);
		if (status != null && status >= 400 && !StringUtils.containsIgnoreCase(contentType, "xml")) {
			throw new Fault(new IllegalStateException("HTTP " + status + " (" + contentType + ")"));
		}
	}

}
