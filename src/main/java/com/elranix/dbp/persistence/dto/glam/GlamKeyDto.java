/*
 * Carries a key record between JSON and XML: JAXB binds each field directly under its element
 * name, and Jackson maps it through the getters and setters while skipping JSON properties it does
 * not know.
 */
package com.elranix.dbp.persistence.dto.glam;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access JAXB reads and writes the fields themselves, including the package-private
 * boxNo and swVersion, and the root element takes the decapitalised class name because none is
 * given.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Key")
@JsonIgnoreProperties(ignoreUnknown = true)
public class GlamKeyDto {

    @XmlTransient
    private static final long serialVersionUID = 20121001L;

    @XmlElement(name="keyId")
    private String keyId;

    /**
     * A primitive, so a missing serialNo element or property leaves it at 0 rather than null.
     */
    @XmlElement(name="serialNo")
    private int serialNo;

    @XmlElement(name="boxNo")
    String boxNo;

    @XmlElement(name="swVersion")
    String swVersion;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public int getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }

    public String getBoxNo() {
        return this.boxNo;
    }

    public void setBoxNo(String boxNo) {
        this.boxNo = boxNo;
    }

    public String getSwVersion(){
        return swVersion;
    }

    public void setSwVersion(String sw){
        this.swVersion = sw;
    }


}
