/*
 * Stand-in for the client API of the cube server (a whole engine, not rebuilt here).
 * See com.essbase.api.session.CubeFolder for what the stand-in does.
 */
package com.essbase.api.session;

import com.essbase.api.base.EssException;
import com.essbase.api.domain.IEssDomain;

public interface IEssbase {

    IEssDomain signOn(String user, String password, boolean passwordIsToken, Object userObject,
                      String provider) throws EssException;

    boolean isSignedOn() throws EssException;

    void signOff() throws EssException;

    class Home {

        private Home() {
        }

        public static IEssbase create(String version) throws EssException {
            return new CubeFolder();
        }
    }
}
