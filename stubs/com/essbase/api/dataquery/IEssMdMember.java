/*
 * Stand-in for the client API of the cube server (a whole engine, not rebuilt here).
 * See com.essbase.api.session.CubeFolder for what the stand-in does.
 */
package com.essbase.api.dataquery;

import com.essbase.api.base.EssException;

public interface IEssMdMember {

    String getName() throws EssException;

    /** The member's dimension, as a member named after it. */
    IEssMdMember getDimension() throws EssException;
}
