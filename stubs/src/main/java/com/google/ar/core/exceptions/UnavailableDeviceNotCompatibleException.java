// Stand-in for ARCore's UnavailableDeviceNotCompatibleException.
package com.google.ar.core.exceptions;

public class UnavailableDeviceNotCompatibleException extends UnavailableException {
    public UnavailableDeviceNotCompatibleException(String message) {
        super(message);
    }
}
