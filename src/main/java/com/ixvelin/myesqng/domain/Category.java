/*
 * A named, identified and coded group of KeyValue items.
 */
package com.ixvelin.myesqng.domain;

import java.util.ArrayList;
import java.util.List;

public class Category {
    private String name;
    private String id;
    private String code;
    /**
     * Starts as an empty list, so getItems returns an empty list rather than null until setItems
     * replaces it.
     */
    List<KeyValue> items = new ArrayList<>();

    public Category(){

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setItems(List<KeyValue> items){
        // Keeps the caller's list itself, so changes the caller makes later show through getItems.
        this.items =  items;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<KeyValue> getItems(){
        return items;
    }
}
