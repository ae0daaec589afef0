package com.weldaza.fma.model;

/**
 * The Status every answer of the XML API carries.
 */
public class XmlResponse {
    private String status;

    public String getStatus() {
        return status;
    }

    public boolean isSuccess() {
        // Only the exact, case-sensitive "Success" counts; null or any other status is a failure.
        return "Success".equals(status);
    }
}
