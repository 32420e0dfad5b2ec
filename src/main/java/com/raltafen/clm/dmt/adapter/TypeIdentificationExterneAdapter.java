/*
 * JAXB adapter that returns elements unchanged on read and, on write, returns null in place of a
 * TypeIdentificationExterne with no non-blank String fields, so the element is left out of the
 * output.
 */
package com.raltafen.clm.dmt.adapter;

import fr.sesam_vitale.xmlschemas.vitale.TypeIdentificationExterne;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.common.logging.LogUtils;

public class TypeIdentificationExterneAdapter extends XmlAdapter<TypeIdentificationExterne, TypeIdentificationExterne> {

	private static final Logger LOG = LogUtils.getLogger(TypeIdentificationExterne.class);

	@Override
	public TypeIdentificationExterne unmarshal(TypeIdentificationExterne v) throws Exception {
		return v;
	}

	@Override
	public TypeIdentificationExterne marshal(TypeIdentificationExterne v) throws Exception {
		if (v == null) {
			return null;
		}
		// Omit the element when none of its String fields holds a non-blank value
		final Field[] fields = v.getClass().getDeclaredFields();
		// Only fields declared on the runtime class are counted, not inherited ones; for example,
		// values "" and " " give a count of 0.
		Long valued = Arrays.stream(fields).filter(e -> e.getType().equals(String.class)).filter(e -> {
			try {
				e.setAccessible(true);
				return StringUtils.isNotBlank((String) e.get(v));
			} catch (Exception ex) {
				// A field that cannot be read counts as blank.
				return false;
			}
		}).count();
		LOG.fine(v.getClass().getName() + " -- " + valued);
		return valued > 0 ? v : null;
	}

}
