/*
 * Holds one store item parsed from the XML API; its grouping, description and category fields can
 * be changed. Equality and hash use only the id, so two copies with different names or prices
 * count as one service in a set or as one map key.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A pricing option the store sells; services are equal by id.
 */
public class Service implements Serializable {
    private int id;
    private String name;
    private double price;
    private String locationID;
    private String typeGroup;
    private Integer typeGroupID;
    private String description;
    private Integer categoryID;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public String getLocationID() {
        return locationID;
    }

    public String getTypeGroup() {
        return typeGroup;
    }

    public void setTypeGroup(String typeGroup) {
        this.typeGroup = typeGroup;
    }

    public Integer getTypeGroupID() {
        return typeGroupID;
    }

    public void setTypeGroupID(Integer typeGroupID) {
        this.typeGroupID = typeGroupID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(Integer categoryID) {
        this.categoryID = categoryID;
    }

    @Override
    public boolean equals(Object o) {
        // Only the ids are compared, so an instance of a subclass with the same id also counts as
        // equal.
        return o instanceof Service && ((Service) o).id == id;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, which matches equals.
        return id;
    }
}
