/*
 * Reads the whole message body into a string, deletes every self-closing element whose tag text
 * ends in a colon-prefixed Temps, such as ns2:Temps, and stores the edited text back as the
 * message's input stream.
 */
package com.raltafen.clm.dmt.interceptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

public class RemoveEmptyTempsInterceptor extends AbstractPhaseInterceptor<Message> {
	public RemoveEmptyTempsInterceptor() {
		super(Phase.PRE_STREAM);
	}

	@Override
	public void handleMessage(Message message) {
		try {
			InputStream inputStream = message.getContent(InputStream.class);
			String body = IOUtils.toString(inputStream);
			// Strip empty, namespace-prefixed Temps elements such as <ns2:Temps/>
			body = body.replaceAll("<[^<>]*:Temps/>", "");
			// The original stream has already been read to its end, so a new stream over the
			// edited text, encoded as UTF-8, replaces it.
			message.setContent(InputStream.class, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
		} catch (IOException ex) {
			throw new Fault(ex);
		}
	}
}
