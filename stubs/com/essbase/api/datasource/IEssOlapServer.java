/*
 * Stand-in for the client API of the cube server (a whole engine, not rebuilt here).
 * See com.essbase.api.session.CubeFolder for what the stand-in does.
 */
package com.essbase.api.datasource;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;

public interface IEssOlapServer {

    void connect() throws EssException;

    void disconnect() throws EssException;

    boolean isConnected() throws EssException;

    IEssIterator getApplications() throws EssException;

    IEssOlapApplication getApplication(String name) throws EssException;
}
