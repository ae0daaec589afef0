/*
 * Record with id, name, program id and times; only the id has a getter.
 */
package com.galrelor.domain;

import java.util.Date;

public class Enrollment {
    private int id;
    private String name;
    private int programId;
    private Date startDateTime;
    private Date endDateTime;

    public int getId() {
        return id;
    }
}
