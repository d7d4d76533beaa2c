/*
 * Runs the bfqc_taskbill save operation on fixed record ids through run and errors inherited from
 * OperationTestBase, then checks the result, the error text and what is stored. One record saves
 * cleanly. One gathers all of its faults into a single refused message. A batch of two stores the
 * good record and refuses the other.
 */
package kd.fi.qitc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class TaskBillRuleSavePluginTest extends OperationTestBase {

    @Test
    void saveCopiesNumberAndNameFromTheBoundBill() {
        OperationResult result = run("bfqc_taskbill", "save", List.of(1000000000201L));

        // The collected errors are the assertion message, so a failed save shows its reasons.
        assertTrue(result.isSuccess(), String.valueOf(errors(result)));
        // The stored rule's number and name come from the bill it is bound to, not from the page
        // data.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(1000000000201L, "bfqc_taskbill");
        assertEquals("demo_expense", rule.getString("number"));
        assertEquals("费用报销单", rule.getString("name"));
    }

    @Test
    void everyFailureOfARuleStandsInOneError() {
        OperationResult result = run("bfqc_taskbill", "save", List.of(1000000000203L));

        assertFalse(result.isSuccess());
        // Record 1000000000203 yields exactly one message: a leading line, then one line for each
        // faulty entry, named by its caption, with that entry's faults joined without separators.
        assertEquals(List.of("单据已经存在。\n"
            + "字段映射分录：该单据字段编码不属于组织类型：applier。未找到单据字段编码：nosuchfield。"
            + "该单据字段编码不属于组织类型：amount。未找到单据字段：金额。\n"
            + "任务主题分录：未找到单据字段：nosubject。\n"
            + "单据权限配置分录：未找到表单按钮编码：bar_nosuch。"), errors(result));
        // A refused record is not stored at all.
        assertNull(BusinessDataServiceHelper.loadSingle(1000000000203L, "bfqc_taskbill"));
    }

    @Test
    void aMappingWithoutTheOrgRowIsRefusedAndTheGoodRuleOfTheBatchStored() {
        OperationResult result = run("bfqc_taskbill", "save", List.of(1000000000201L, 1000000000204L));

        // Record 1000000000204 is refused because its mapping entry lacks the default organisation
        // row.
        assertEquals(List.of("单据已经存在。\n字段映射分录：缺少系统默认分录，即任务池显示字段为[组织]的分录"), errors(result));
        // The error carries the refused record's id, while record 1000000000201 of the same batch
        // is still stored with its copied number.
        assertEquals(1000000000204L, result.getAllErrorInfo().get(0).getPkValue());
        assertEquals("demo_expense", BusinessDataServiceHelper.loadSingle(1000000000201L, "bfqc_taskbill").getString("number"));
    }
}
