/*
 * Visit with a site visit id, class id, name and times; only the site visit id has a getter.
 */
package com.galrelor.domain;

import java.util.Date;

public class Visit {
    private long siteVisitId;
    private Integer classId;
    private String name;
    private Date startDateTime;
    private Date endDateTime;

    public long getSiteVisitId() {
        return siteVisitId;
    }
}
