/*
 * Stand-in for the client API of the cube server (a whole engine, not rebuilt here).
 * See com.essbase.api.session.CubeFolder for what the stand-in does.
 */
package com.essbase.api.base;

public interface IEssIterator {

    IEssBaseObject[] getAll() throws EssException;

    int getCount() throws EssException;

    IEssBaseObject getAt(int index) throws EssException;
}
