package com.weldaza.fma.model;

import java.io.Serializable;

public class ClassDescription implements Serializable {
    private Integer id;
    private String name;
    private String description;
    private Program program;

    public ClassDescription() {
    }

    /** The class of a visit: its description stays empty until the class is loaded. */
    ClassDescription(String name) {
        this.name = name;
        // id and program stay null here.
        this.description = "";
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Program getProgram() {
        return program;
    }
}
