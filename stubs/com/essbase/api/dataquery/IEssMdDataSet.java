/*
 * Stand-in for the client API of the cube server (a whole engine, not rebuilt here).
 * See com.essbase.api.session.CubeFolder for what the stand-in does.
 */
package com.essbase.api.dataquery;

import com.essbase.api.base.EssException;

public interface IEssMdDataSet {

    IEssMdAxis[] getAllAxes() throws EssException;

    boolean isMissingCell(int index) throws EssException;

    boolean isNoAccessCell(int index) throws EssException;

    String getFormattedValue(int index) throws EssException;

    double getCellValue(int index) throws EssException;
}
