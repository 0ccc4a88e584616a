package com.obrolin.service.model;

/**
 * Code sent to find related code.
 */
public class Code {
    public final String code;

    public Code(String code) {
        this.code = code;
    }
}
