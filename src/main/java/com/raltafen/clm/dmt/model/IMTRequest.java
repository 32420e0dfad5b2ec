/*
 * JAXB root element "requeteIMT" whose two maps are read through MetadataAdapter; for example
 * <init><entry key="a">1</entry></init> gives init {a=1}. A missing element leaves its map null.
 */
package com.raltafen.clm.dmt.model;

import com.raltafen.clm.cnam.core.MetadataAdapter;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "requeteIMT")
@XmlAccessorType(XmlAccessType.FIELD)
public class IMTRequest {

    @XmlJavaTypeAdapter(MetadataAdapter.class)
    private Map<String, String> init;

    @XmlJavaTypeAdapter(MetadataAdapter.class)
    private Map<String, String> infosMT;

    public Map<String, String> getInit() {
        return init;
    }

    public Map<String, String> getInfosMT() {
        return infosMT;
    }
}
