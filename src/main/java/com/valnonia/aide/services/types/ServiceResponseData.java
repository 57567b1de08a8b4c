/*
 * Pairs an ActivityAction with an untyped param, which may be null as in the VISIBILITY_CHANGED
 * response; receivers cast param according to the action.
 */
package com.valnonia.aide.services.types;

public class ServiceResponseData {
    private final ActivityAction action;
    private final Object param;

    public ServiceResponseData(ActivityAction action, Object param) {
        this.action = action;
        this.param = param;
    }

    public ActivityAction getAction() {
        return action;
    }

    public Object getParam() {
        return param;
    }
}
