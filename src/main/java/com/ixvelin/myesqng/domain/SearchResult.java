/*
 * Pairs an id with a display name; the fields start as empty strings, so the getters do not return
 * null unless null is set.
 */
package com.ixvelin.myesqng.domain;

public class SearchResult {
    private String id = "";
    private String name = "";
    /**
     * code has no getter or setter here.
     */
    private String code = "";

    public SearchResult(){

    }

    /**
     * Goes through the setters, so the result matches calling setId and setName in turn.
     */
    public SearchResult(String id, String name){
        setId(id);
        setName(name);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
