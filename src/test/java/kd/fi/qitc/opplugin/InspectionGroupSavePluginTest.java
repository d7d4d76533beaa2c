/*
 * Saves two inspection groups in one operation. It checks that the group lacking an enabled member
 * is refused, with an error tied to that group's id, while the other group is stored.
 */
package kd.fi.qitc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class InspectionGroupSavePluginTest extends OperationTestBase {

    @Test
    void aGroupWithNoEnabledMemberIsRefusedAndAGoodOneStored() {
        OperationResult result = run("bfqc_inspectiongroup", "save", List.of(1000000000104L, 1000000000105L));

        assertEquals(List.of("请至少启用一名用户组成员。"), errors(result));
        // The error carries the id of group 105, so the refusal applies to that record alone.
        assertEquals(1000000000105L, result.getAllErrorInfo().get(0).getPkValue());
        assertNotNull(BusinessDataServiceHelper.loadSingle(1000000000104L, "bfqc_inspectiongroup"));
        // The refused group is not stored, even though the other group in the same call was.
        assertNull(BusinessDataServiceHelper.loadSingle(1000000000105L, "bfqc_inspectiongroup"));
    }
}
