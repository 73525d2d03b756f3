/*
 * Holds a single name string, which is null until setName is called.
 */
package com.nortator.procalendar.databean;

/**
 * 学校
 */
public class EditWorkSiteBean {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
