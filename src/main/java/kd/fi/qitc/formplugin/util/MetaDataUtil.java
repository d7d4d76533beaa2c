/*
 * Reads a form's runtime metadata and sorts its items by type into caller-supplied maps of key to
 * name.
 */
package kd.fi.qitc.formplugin.util;

import java.util.Map;

import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;

/**
 * 单据元数据
 */
public class MetaDataUtil {

    /**
     * 获取单据表单的字段、按钮和标签（标识 -> 名称）
     *
     * @param entityNumber 单据标识
     * @param fieldMap 字段
     * @param buttonMap 按钮
     * @param labelMap 标签
     */
    public static void fetchBillAttritubeInfo(String entityNumber, Map<String, Object> fieldMap,
        Map<String, Object> buttonMap, Map<String, Object> labelMap) {
        // The maps are filled in place and not cleared. A repeated key keeps the last name, and
        // items of any other type are skipped.
        for (ControlAp item : MetadataDao.readRuntimeMeta(entityNumber).getItems()) {
            if ("field".equals(item.getType())) {
                fieldMap.put(item.getKey(), item.getName());
            } else if ("button".equals(item.getType())) {
                buttonMap.put(item.getKey(), item.getName());
            } else if ("label".equals(item.getType())) {
                labelMap.put(item.getKey(), item.getName());
            }
        }
    }
}
