/*
 * Stand-in for the client API of the cube server (a whole engine, not rebuilt here).
 * See com.essbase.api.session.CubeFolder for what the stand-in does.
 */
package com.essbase.api.base;

public class EssException extends Exception {

    private static final long serialVersionUID = 1L;

    public EssException(String message) {
        super(message);
    }
}
