/*
 * JAXB root element "reponseDMT" with three string fields, filled by setters and written by field
 * access, so no getters are needed.
 */
package com.raltafen.clm.dmt.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "reponseDMT")
@XmlAccessorType(XmlAccessType.FIELD)
public class DMTResponse {

    private String organisme;

    private String numero;

    private String date;

    public void setOrganisme(String organisme) {
        this.organisme = organisme;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
