/*
 * An XML API answer holding one class schedule beside its status.
 */
package com.weldaza.fma.model;

public class GetClassScheduleResponse extends XmlResponse {
    private ClassSchedule classSchedule;

    public ClassSchedule getClassSchedule() {
        return classSchedule;
    }
}
