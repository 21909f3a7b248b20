/*
 * Carries a task id, exposed as getTid. Subclasses and package classes set it directly.
 */
package com.ew.commonlogsdk.core;

public class ResponseMeta {
    protected String taskId;

    public String getTid() {
        return taskId;
    }

    @Override
    public String toString() {
        return "ResponseMeta{" +
                "tid='" + taskId + '\'' +
                '}';
    }
}
