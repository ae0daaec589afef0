/*
 * An XML API answer listing the client's waitlist places. The list starts empty rather than null.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

public class GetWaitlistEntriesResponse extends XmlResponse {
    private List<WaitlistEntry> waitlistEntries = new ArrayList<>();

    public List<WaitlistEntry> getWaitlistEntries() {
        return waitlistEntries;
    }
}
