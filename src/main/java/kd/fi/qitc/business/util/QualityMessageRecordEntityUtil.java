/*
 * Replaces the stored check-item results of one task and one message type. It first deletes every
 * bfqc_messagerecord row that matches both the task id and the type. It then writes one new row
 * per check item, copying the item's point, pass flag and info text.
 */
package kd.fi.qitc.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 质检消息记录：任务的质检项结果
 */
public class QualityMessageRecordEntityUtil {

    /**
     * 保存任务某类型的质检项结果，替换该任务该类型已有的记录
     *
     * @param checkItems 质检项
     * @param taskId 任务ID
     * @param type 消息类型
     */
    public static void saveMessage(DynamicObjectCollection checkItems, Long taskId, String type) {
        // Deleting first means a second call with the same task and type leaves only the latest
        // results, not duplicates. Rows of the same task with another type are kept.
        DeleteServiceHelper.delete("bfqc_messagerecord",
            new QFilter[] {new QFilter("taskid", "=", taskId), new QFilter("type", "=", type)});
        // With an empty collection the old rows are still deleted and an empty array is saved.
        DynamicObject[] records = new DynamicObject[checkItems.size()];
        for (int i = 0; i < records.length; i++) {
            DynamicObject item = checkItems.get(i);
            records[i] = BusinessDataServiceHelper.newDynamicObject("bfqc_messagerecord");
            records[i].set("taskid", taskId);
            records[i].set("type", type);
            records[i].set("point", item.getDynamicObject("point"));
            records[i].set("checksuccess", item.getBoolean("checksuccess"));
            records[i].set("checkinfo", item.getString("checkinfo"));
        }
        // All new rows are written in one save after the loop.
        SaveServiceHelper.save(records);
    }
}
