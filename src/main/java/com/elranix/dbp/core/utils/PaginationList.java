/*
 * Carries one page of query results together with the total row count, the requested limit and the
 * requested offset, so a client can tell which slice it received and how many rows exist overall.
 * JAXB reads and writes the fields directly under the XML element names count, limit, offset and
 * list, and Jackson ignores unknown properties when reading.
 */
package com.elranix.dbp.core.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PaginationList")
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaginationList<E> {

	private static final long serialVersionUID = 20121001L;

    /**
     * Total number of matching rows across all pages, not the size of list.
     */
    @XmlElement(name = "count")
    private int totRowCount;

    /**
     * Row limit requested by the query that produced this page.
     */
    @XmlElement(name = "limit")
    private int queryRowCount;

    /**
     * Zero-based position of the first returned row within the full result.
     */
    @XmlElement(name = "offset")
    private int queryOffset;

    /**
     * Written as a list element that holds one listItem element per entry.
     */
    @XmlElementWrapper(name = "list")
    @XmlElement(name = "listItem")
    private List<E> list;

    public PaginationList() {
        this.list = new ArrayList<>();
        this.totRowCount = 10;
        this.queryRowCount = 10;
        this.queryOffset = 0;
    }

    /**
     * Keeps the given list reference, so later changes by the caller show in this page; for
     * example totalRows 42, reqRowCount 10 and reqOffset 20 describe rows 21 to 30 of 42.
     */
    public PaginationList(List<E> list, int totalRows, int reqRowCount, int reqOffset) {
        this.list = list;
        this.totRowCount = totalRows;
        this.queryRowCount = reqRowCount;
        this.queryOffset = reqOffset;
    }


	/**
	 * @return the list
	 */
	public List<E> getList() {
		return list;
	}

	/**
	 * @param data
	 *            the list to set
	 */
	public void setList(List<E> data) {
		this.list = data;
	}

	/**
	 * @return the queryOffset
	 */
	public int getQueryOffset() {
		return queryOffset;
	}

	/**
	 * @param queryOffset
	 *            the queryOffset to set
	 */
	public void setQueryOffset(int queryOffset) {
		this.queryOffset = queryOffset;
	}

	/**
	 * @return the queryRowCount
	 */
	public int getQueryRowCount() {
		return queryRowCount;
	}

	/**
	 * @param queryRowCount
	 *            the queryRowCount to set
	 */
	public void setQueryRowCount(int queryRowCount) {
		this.queryRowCount = queryRowCount;
	}

	/**
	 * @return the totRowCount
	 */
	public int getTotRowCount() {
		return totRowCount;
	}

	/**
	 * @param totRowCount
	 *            the totRowCount to set
	 */
	public void setTotRowCount(int totRowCount) {
		this.totRowCount = totRowCount;
	}

}
