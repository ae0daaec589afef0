/*
 * Request body holding only the class id, set in the constructor.
 */
package com.galrelor.domain.apiModels;

public class AddClientToClassModel {
    private long classId;

    public AddClientToClassModel(long classId) {
        this.classId = classId;
    }
}
