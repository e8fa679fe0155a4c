/*
 * Holds a document's description, type, size, date, name, status and path as Strings set one by
 * one after the no-argument constructor.
 */
package com.ixvelin.myesqng.domain;

public class Document2
{
    private String description;
    private String type;
    /**
     * size and date are free-form text; nothing here parses or checks them.
     */
    private String size;
    private String date;
    private String name;
    private String status;
    private String path;


    /**
     * Leaves every field null until its setter is called.
     */
    public Document2() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
