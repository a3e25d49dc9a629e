package com.elranix.dbp.persistence.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A file in the local file directory: its name, its size in bytes and the public URL it is served
 * from. Jackson skips JSON properties that have no matching field here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileDto {

    private String name;
    private long size;
    private String url;

    public FileDto() {
    }

    public FileDto(String name, long size) {
        this.name = name;
        this.size = size;
    }

    /**
     * Sets url to the name, percent-encoded, under baseURL. For example "http://host/files" and
     * "a b.txt" give "http://host/files/a%20b.txt".
     */
    public void updateUrl(String baseURL) throws MalformedURLException {
        String base = baseURL.endsWith("/") ? baseURL : baseURL + "/";
        String encodedName;
        try {
            encodedName = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new MalformedURLException(e.getMessage());
        }
        this.url = new URL(new URL(base), encodedName).toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
