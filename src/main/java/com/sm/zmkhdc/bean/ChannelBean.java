/*
 * Holds a single channel code string, read and written through a plain getter and setter.
 */
package com.sm.zmkhdc.bean;

public class ChannelBean {

    private String channels_code;

    public String getChannels_code() {
        return channels_code;
    }

    public void setChannels_code(String channels_code) {
        this.channels_code = channels_code;
    }
}
