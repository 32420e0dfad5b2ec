/*
 * Carries a request, bound to the XML root element requeteDMT, as five string-to-string maps:
 * init, initSession, teledeclarerMT, infosMT and cerfa. JAXB reads and writes the fields directly,
 * while other code uses the paired getters and setters.
 */
package com.raltafen.clm.dmt.model;

import com.raltafen.clm.cnam.core.MetadataAdapter;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * FIELD access makes JAXB bind the private fields, so the adapter annotations must stay on the
 * fields and the accessors play no part in marshalling.
 */
@XmlRootElement(name = "requeteDMT")
@XmlAccessorType(XmlAccessType.FIELD)
public class DMTRequest {

    /**
     * Each map is converted through MetadataAdapter; with no name given, the XML element takes the
     * field name.
     */
    @XmlJavaTypeAdapter(MetadataAdapter.class)
    private Map<String, String> init;

    @XmlJavaTypeAdapter(MetadataAdapter.class)
    private Map<String, String> initSession;

    @XmlJavaTypeAdapter(MetadataAdapter.class)
    private Map<String, String> teledeclarerMT;

    @XmlJavaTypeAdapter(MetadataAdapter.class)
    private Map<String, String> infosMT;

    @XmlJavaTypeAdapter(MetadataAdapter.class)
    private Map<String, String> cerfa;

    /**
     * Returns the stored map itself, so a caller's edits change what gets marshalled.
     */
    public Map<String, String> getCerfa() {
        return cerfa;
    }

    /**
     * Stores the caller's reference as given.
     */
    public void setCerfa(Map<String, String> cerfa) {
        this.cerfa = cerfa;
    }

    public Map<String, String> getTeledeclarerMT() {
        return teledeclarerMT;
    }

    public void setTeledeclarerMT(Map<String, String> teledeclarerMT) {
        this.teledeclarerMT = teledeclarerMT;
    }

    public Map<String, String> getInit() {
        return init;
    }

    public Map<String, String> getInitSession() {
        return initSession;
    }

    public void setInit(Map<String, String> init) {
        this.init = init;
    }

    public void setInitSession(Map<String, String> initSession) {
        this.initSession = initSession;
    }

    public Map<String, String> getInfosMT() {
        return infosMT;
    }

    public void setInfosMT(Map<String, String> infosMT) {
        this.infosMT = infosMT;
    }
}
