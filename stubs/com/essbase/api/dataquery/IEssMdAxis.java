/*
 * Stand-in for the client API of the cube server (a whole engine, not rebuilt here).
 * See com.essbase.api.session.CubeFolder for what the stand-in does.
 */
package com.essbase.api.dataquery;

import com.essbase.api.base.EssException;

public interface IEssMdAxis {

    boolean isSlicerAxis() throws EssException;

    int getTupleCount() throws EssException;

    IEssMdMember[] getAllTupleMembers(int tuple) throws EssException;
}
