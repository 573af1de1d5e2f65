package com.weltetia.notificationicon.Utilities;

/**
 * Holds a value that a called method sets for its caller.
 */
public class Wrapper<T> {
    public T value;

    public Wrapper() {
    }

    public Wrapper(T value) {
        this.value = value;
    }
}
