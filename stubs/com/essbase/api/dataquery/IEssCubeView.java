/*
 * Stand-in for the client API of the cube server (a whole engine, not rebuilt here).
 * See com.essbase.api.session.CubeFolder for what the stand-in does.
 */
package com.essbase.api.dataquery;

import com.essbase.api.base.EssException;

public interface IEssCubeView {

    IEssOpMdxQuery createIEssOpMdxQuery() throws EssException;

    void performOperation(IEssOpMdxQuery operation) throws EssException;

    IEssMdDataSet getMdDataSet() throws EssException;

    void close() throws EssException;
}
