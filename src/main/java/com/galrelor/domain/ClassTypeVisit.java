package com.galrelor.domain;

/**
 * A visit together with the class it is for.
 */
public class ClassTypeVisit extends Visit {
    /**
     * This is filled from the "classTypeObject" key of a visit answer.
     */
    private ClassTypeObject classTypeObject;
}
