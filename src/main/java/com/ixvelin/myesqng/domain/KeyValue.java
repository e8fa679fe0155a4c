/*
 * A mutable String pair whose key and value stay null until set.
 */
package com.ixvelin.myesqng.domain;

/**
 * Generic to define key value pairs.
 * */
public class KeyValue {

    private String key;

    private String value;

    public KeyValue() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
