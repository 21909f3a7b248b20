/*
 * Describes a login for loginEvent: the user id, whether the user just registered, and when.
 */
package com.ew.commonlogsdk.open;

public class EEventLoginConfig {

    private String userId;
    private int register;
    private long registerTime;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 1 for a newly registered user, 0 otherwise.
     */
    public int getRegister() {
        return register;
    }

    public void setRegister(int register) {
        this.register = register;
    }

    public long getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime(long registerTime) {
        // The example passes System.currentTimeMillis(), so the value is in epoch milliseconds.
        this.registerTime = registerTime;
    }
}
