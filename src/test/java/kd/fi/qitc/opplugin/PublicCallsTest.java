/*
 * Calls two public helpers directly: the disabled-group check for one task, and the builder that
 * turns an exception into a validation error for a record.
 */
package kd.fi.qitc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.fi.qitc.opplugin.error.ErrorMsgBuilder;
import kd.fi.qitc.opplugin.util.TaskUserAssignUtil;

class PublicCallsTest extends OperationTestBase {

    @Test
    void aTaskWhoseGroupIsDisabledGetsTheMessage() {
        // Task 8's group is disabled, so the message is prefixed with the task's name. Task 1's
        // group is enabled, so the check returns null.
        assertEquals("BX-0008-华南公司：质检组已禁用，不能进行自动分配。", TaskUserAssignUtil.checkInspectionGroupBySingle(task(8)));
        assertNull(TaskUserAssignUtil.checkInspectionGroupBySingle(task(1)));
    }

    @Test
    void anExceptionBecomesAnErrorOfTheRecordWithItsCode() {
        // A KDException keeps the code and message of its ErrorCode. The next line shows that any
        // other exception gets the code "error" and its own message.
        ValidationErrorInfo business = ErrorMsgBuilder.buildErrMessage(task(1),
            new KDException(new ErrorCode("qitc.task", "任务已锁定")), "分配");
        ValidationErrorInfo other = ErrorMsgBuilder.buildErrMessage(task(1), new IllegalStateException("x"), "分配");

        assertEquals(TASK + 1, business.getPkValue());
        assertEquals("qitc.task", business.getErrorCode());
        assertEquals("任务已锁定", business.getMessage());
        assertEquals("error", other.getErrorCode());
        assertEquals("x", other.getMessage());
    }
}
