// Stand-in for ARCore's Config.
package com.google.ar.core;

public class Config {
    public enum UpdateMode {
        BLOCKING,
        LATEST_CAMERA_IMAGE
    }

    private UpdateMode updateMode = UpdateMode.BLOCKING;

    public Config(Session session) {
    }

    public Config setUpdateMode(UpdateMode updateMode) {
        // The mode is only stored; these stubs never read it.
        this.updateMode = updateMode;
        return this;
    }
}
