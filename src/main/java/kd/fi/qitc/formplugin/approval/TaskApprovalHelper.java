/*
 * Moves the attachments uploaded on a page onto a task by rewriting each attachment row's entity,
 * owner id and type.
 */
package kd.fi.qitc.formplugin.approval;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务处理
 */
public class TaskApprovalHelper {

    /**
     * 把页面上传的附件绑定到任务
     *
     * @param formData 页面数据
     * @param pageId 页面ID
     * @param taskId 任务ID
     * @param type 附件类型
     */
    public static void saveAttachments(DynamicObject formData, String pageId, Long taskId, String type) {
        // Finds the attachments by page id and loads only the four fields it reads or writes.
        DynamicObject[] attachments = BusinessDataServiceHelper.load("bos_attachment", "id,entitynum,interid,attachtype",
            new QFilter[] {new QFilter("pageid", "=", pageId)});
        // Every attachment of the page is re-pointed, including one already bound elsewhere. When
        // none are found, an empty array is saved.
        for (DynamicObject attachment : attachments) {
            attachment.set("entitynum", "bfqc_task");
            attachment.set("interid", taskId);
            attachment.set("attachtype", type);
        }
        SaveServiceHelper.save(attachments);
    }
}
