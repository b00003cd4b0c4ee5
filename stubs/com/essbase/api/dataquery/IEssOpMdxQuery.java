/*
 * Stand-in for the client API of the cube server (a whole engine, not rebuilt here).
 * See com.essbase.api.session.CubeFolder for what the stand-in does.
 */
package com.essbase.api.dataquery;

import com.essbase.api.base.EssException;

public interface IEssOpMdxQuery {

    void setQuery(boolean dataless, boolean hideRestrictedData, String query, boolean needCellAttributes,
                  EEssMemberIdentifierType memberIdentifierType) throws EssException;

    enum EEssMemberIdentifierType {
        NAME
    }
}
