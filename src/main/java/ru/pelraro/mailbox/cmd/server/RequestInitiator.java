/*
 * Three constants that tag a server request with who started it.
 */
package ru.pelraro.mailbox.cmd.server;

/**
 * Who asked for a server request: the user by hand, a screen in its normal flow, or a background
 * job. Background requests may be dropped or delayed, manual ones always go out.
 */
public enum RequestInitiator {
    STANDARD,
    MANUAL,
    BACKGROUND
}
