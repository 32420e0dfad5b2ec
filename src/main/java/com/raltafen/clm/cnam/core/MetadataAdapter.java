/*
 * Lets JAXB read and write a Map<String,String> as a list of entry elements, with the key as an
 * attribute and the value as text. Entries and Entry give the XML shape; unmarshal and marshal
 * copy between that shape and the map.
 */
package com.raltafen.clm.cnam.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Paramètres d'un document de requête : une liste de &lt;entry key="..."&gt;valeur&lt;/entry&gt;.
 */
public class MetadataAdapter extends XmlAdapter<MetadataAdapter.Entries, Map<String, String>> {

	public static class Entries {
		/**
		 * The entries sit directly inside the element of the field that uses this adapter, such as
		 * init in IMTRequest.
		 */
		@XmlElement(name = "entry")
		public List<Entry> entries = new ArrayList<Entry>();
	}

	public static class Entry {
		@XmlAttribute
		public String key;

		@XmlValue
		public String value;
	}

	@Override
	public Map<String, String> unmarshal(Entries v) {
		Map<String, String> map = new HashMap<String, String>();
		for (Entry entry : v.entries) {
			// On a repeated key the later entry wins; an entry without a key attribute is stored
			// under a null key.
			map.put(entry.key, entry.value);
		}
		return map;
	}

	@Override
	public Entries marshal(Map<String, String> v) {
		Entries entries = new Entries();
		// The output order is the map's iteration order, so the order of entries read in is not
		// kept.
		for (Map.Entry<String, String> e : v.entrySet()) {
			Entry entry = new Entry();
			entry.key = e.getKey();
			entry.value = e.getValue();
			entries.entries.add(entry);
		}
		return entries;
	}

}
