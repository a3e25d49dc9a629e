/*
 * Generic reply envelope from the key server, holding a numeric result code, a message, a service
 * result code string and a typed payload in result. Unknown properties are ignored when Jackson
 * reads it, so extra fields in a reply do not fail decoding.
 */
package com.elranix.dbp.core.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Result")
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlSeeAlso(GlamServiceResult.class)
public class GlamResult<T> {

    private static final long serialVersionUID = 20121001L;

    /**
     * The JAXB element names are short: rc, rm, src and result.
     */
    @XmlElement(name = "rc")
    protected int resultCode;

    @XmlElement(name = "rm")
    protected String resultMessage;

    @XmlElement(name = "src")
    protected String serviceResultCode;

    @XmlElement(name = "result")
    private T result;

    /**
     * The no-argument constructor lets JAXB and Jackson create an instance before filling its
     * fields.
     */
    public GlamResult() {
        resultCode = 0;
        resultMessage = null;
        serviceResultCode = null;
        result = null;
    }

    public GlamResult(int code, String message, T obj, Throwable exception) {
        resultCode = code;
        resultMessage = message;
        result = obj;
        serviceResultCode = null;
    }


    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public String getServiceResultCode() {
        return serviceResultCode;
    }

    public void setServiceResultCode(String serviceResultCode) {
        this.serviceResultCode = serviceResultCode;
    }



}
