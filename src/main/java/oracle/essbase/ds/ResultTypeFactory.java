/*
 * Maps a result type to a strategy: ARRAY gives a new ResultArrayType, and every other value gives
 * a new ResultCSVType. A null type throws NullPointerException at equals.
 */
package oracle.essbase.ds;

import oracle.essbase.ds.constants.ResultTypeEnum;

public class ResultTypeFactory {

    public static ResultType getResultTypeMethod(ResultTypeEnum resultType){
        ResultType resultTypeMethod;

        if (resultType.equals(ResultTypeEnum.ARRAY)) {
            resultTypeMethod = new ResultArrayType();
        } else {
            resultTypeMethod = new ResultCSVType();
        }

        return resultTypeMethod;
    }
}
