/*
 * Generic single-method callback that receives a task's result.
 */
package com.galrelor.contracts.interfaces;

public interface TaskCallback<T> {
    void onTaskComplete(T result);
}
