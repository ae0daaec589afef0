package com.weldaza.fma.model;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The schedule a class repeats on; an enrollment is bought by its schedule.
 */
public class ClassSchedule implements Serializable {
    private Integer id;
    /**
     * Calendar day numbers, 1 for Sunday to 7 for Saturday.
     */
    private List<Integer> daysOfWeek = new ArrayList<>();

    public Integer getId() {
        return id;
    }

    /** The short names of the days the class is on ("Mon"), with their Calendar day numbers. */
    public Map<String, Integer> getDaysOfWeekString() {
        // This array is indexed by Calendar day numbers, so a day picks its name directly. A
        // number outside the array's range throws.
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        // LinkedHashMap keeps the days in the schedule's order; a day listed twice appears once.
        Map<String, Integer> days = new LinkedHashMap<>();
        for (Integer day : daysOfWeek) {
            days.put(names[day], day);
        }
        return days;
    }
}
