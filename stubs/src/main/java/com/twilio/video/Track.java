// Part of the Twilio Video stand-in: what every track has.
package com.twilio.video;

abstract class Track {
    private final String name;
    private boolean enabled;

    Track(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
