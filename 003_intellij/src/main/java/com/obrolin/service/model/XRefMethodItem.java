package com.obrolin.service.model;

/**
 * A method of an indexed class; signature is like "(int,java.lang.String)".
 */
public class XRefMethodItem {
    public String name;
    public String signature;
    public String key;
}
