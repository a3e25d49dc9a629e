/*
 * Extends the reply envelope with a second typed payload, serviceResult, and starts the service
 * result code at SFC_OK, so a new instance reports that code until it is set otherwise.
 */
package com.elranix.dbp.core.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceResult")
@JsonIgnoreProperties(ignoreUnknown = true)
public class GlamServiceResult<T, S> extends GlamResult<T>{

	protected S serviceResult;

	public GlamServiceResult() {
		super();

		serviceResultCode = IGlamServiceCodes.SFC_OK;
	}

	public S getServiceResult() {
		return serviceResult;
	}

	public void setServiceResult(S serviceResult) {
		this.serviceResult = serviceResult;
	}
}
