/*
 * Turns an exception raised for a data object into a ValidationErrorInfo at Error level. It
 * carries the object's primary key, the exception message and the given title, with data and row
 * indexes fixed at 0.
 */
package kd.fi.qitc.opplugin.error;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 异常信息处理类
 */
public class ErrorMsgBuilder {

    /**
     * 异常信息处理
     * 
     * @param obj 表单数据
     * @param exp 异常
     * @param title 标题
     * @return 异常对象
     */
    public static ValidationErrorInfo buildErrMessage(DynamicObject obj, Exception exp, String title) {
        Object pkId = obj.getPkValue();
        int dataIndex = 0;
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;

        String msg = exp.getMessage();
        // The "error" code is the default; a KDException replaces it with its own error code.
        ErrorCode errorCode = new ErrorCode("error", "error");
        if (exp instanceof KDException) {
            errorCode = (((KDException)exp).getErrorCode());
        }
        // The first argument is left empty, and only the code string of the ErrorCode is passed
        // on.
        return new ValidationErrorInfo("", pkId, dataIndex, rowIndex, errorCode.getCode(), title, msg, errorLevel);
    }

}
