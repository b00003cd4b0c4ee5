/*
 * Stand-in for the client API of the cube server (a whole engine, not rebuilt here).
 * See com.essbase.api.session.CubeFolder for what the stand-in does.
 */
package com.essbase.api.domain;

import com.essbase.api.base.EssException;
import com.essbase.api.dataquery.IEssCubeView;
import com.essbase.api.datasource.IEssOlapServer;

public interface IEssDomain {

    IEssOlapServer getOlapServer(String serverName) throws EssException;

    IEssCubeView openCubeView(String viewName, String serverName, String application, String cube)
            throws EssException;
}
