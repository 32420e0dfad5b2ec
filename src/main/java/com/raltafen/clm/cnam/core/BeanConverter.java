/*
 * Fills a bean from a flat string map whose keys are dotted property paths. putMetadata keeps the
 * keys that start with the prefix, strips the prefix, splits the rest on dots and passes the
 * segments to setProperty. setProperty walks the path with JavaBeans introspection, creating any
 * null intermediate object, and writes the converted value at the last segment. A failing key is
 * logged and skipped, and the remaining keys are still applied.
 */
package com.raltafen.clm.cnam.core;

import com.raltafen.clm.cnam.core.util.DateUtils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.math.BigInteger;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Remplit un objet à partir de paramètres dont les clés sont des chemins de propriétés
 * (par exemple "beneficiaire.identite.NIRcertifie.value"), en créant les objets du chemin.
 */
public class BeanConverter {

	private static final Logger LOGGER = Logger.getLogger(BeanConverter.class);

	/**
	 * Empty by default, so every key matches and is used whole; setPrefix changes it for every
	 * later putMetadata call on this instance.
	 */
	private String prefix = "";

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Affecte à bean chaque paramètre dont la clé commence par le préfixe ; une clé qui ne nomme
	 * aucune propriété est ignorée.
	 */
	public void putMetadata(Object bean, Map<String, String> metadata) {
		for (Map.Entry<String, String> entry : metadata.entrySet()) {
			if (entry.getKey().startsWith(prefix)) {
				try {
					// Example: prefix "ps." and key "ps.identite.nom" give the path
					// ["identite","nom"].
					setProperty(bean, entry.getKey().substring(prefix.length()).split("\\."), entry.getValue());
				} catch (ReflectiveOperationException | IntrospectionException | RuntimeException e) {
					// Catching here keeps one bad entry from stopping the loop; for example, "abc"
					// for a BigInteger property logs a NumberFormatException and the next key is
					// tried.
					LOGGER.warn("parameter " + entry.getKey() + " ignored : " + e);
				}
			}
		}
	}

	private void setProperty(Object bean, String[] path, String value) throws ReflectiveOperationException, IntrospectionException {
		Object current = bean;
		for (int i = 0; i < path.length; i++) {
			// Introspected on the runtime class of the current object, so a subclass instance
			// exposes its own properties.
			PropertyDescriptor property = findProperty(current.getClass(), path[i]);
			// An intermediate segment also needs a setter, because a created object must be
			// stored; otherwise the walk ends with only a debug message.
			if (property == null || property.getWriteMethod() == null) {
				LOGGER.debug("no property " + path[i] + " in " + current.getClass().getName());
				return;
			}
			if (i == path.length - 1) {
				property.getWriteMethod().invoke(current, convert(value, property.getPropertyType()));
			} else {
				Object next = property.getReadMethod().invoke(current);
				if (next == null) {
					// The intermediate type needs an accessible no-arg constructor. The new object
					// is stored before descending, so later keys on the same path reuse it.
					next = property.getPropertyType().getDeclaredConstructor().newInstance();
					property.getWriteMethod().invoke(current, next);
				}
				current = next;
			}
		}
	}

	/**
	 * Names follow the JavaBeans decapitalizing rule: getNIRcertifie gives "NIRcertifie" (first
	 * two letters uppercase are kept), while getNom gives "nom".
	 */
	private static PropertyDescriptor findProperty(Class<?> type, String name) throws IntrospectionException {
		for (PropertyDescriptor property : Introspector.getBeanInfo(type).getPropertyDescriptors()) {
			if (property.getName().equals(name)) {
				return property;
			}
		}
		return null;
	}

	private static Object convert(String value, Class<?> type) {
		// A null value is passed through for any type.
		if (value == null || type == String.class) {
			return value;
		}
		if (type == BigInteger.class) {
			return new BigInteger(value);
		}
		if (type == XMLGregorianCalendar.class) {
			return DateUtils.INSTANCE.parseToXMLDate(value);
		}
		// Every other type, primitives such as int included, is rejected; putMetadata logs the
		// rejection and ignores the key.
		throw new IllegalArgumentException("unsupported type " + type.getName());
	}

}
