package com.elranix.dbp.persistence.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The system settings as the API sees them. The timeout is in minutes; it is boxed so an update
 * that leaves it out (null) keeps the stored value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemSettings {

    private int id;
    private Integer timeout;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }
}
