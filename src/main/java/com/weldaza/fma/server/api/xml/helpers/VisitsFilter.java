package com.weldaza.fma.server.api.xml.helpers;

import com.weldaza.fma.model.Visit;

import java.util.Date;

public class VisitsFilter {

    public static boolean isAppointment(Visit visit) {
        return visit.getAppointmentID() != null && visit.getAppointmentID() != 0;
    }

    public static boolean isBeforeNow(Visit visit) {
        return visit.getStartDateTime().before(new Date());
    }

    public static boolean isAfterNow(Visit visit) {
        return visit.getStartDateTime().after(new Date());
    }
}
