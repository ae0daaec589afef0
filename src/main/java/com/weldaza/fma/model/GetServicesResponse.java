/*
 * An XML API answer listing the services a gym sells, with its status.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

public class GetServicesResponse extends XmlResponse {
    private List<Service> services = new ArrayList<>();

    public List<Service> getServices() {
        return services;
    }
}
