/*
 * Validates task-bill rule records against the metadata of the bill each rule is bound to. For
 * each data entity, validate runs five checks in a fixed order: no other rule is bound to the same
 * bill; a field-mapping entry exists for the organisation field; each mapped source field number
 * and name match the bound bill's property tree; each subject field is a filter field of the bill;
 * and each permission button number is a button of that bill. Every check returns null when
 * nothing failed. Otherwise it returns a message prefixed with the entry's title and "entry:".
 * validate joins the non-null messages with newlines into one error for that entity.
 */
package kd.fi.qitc.opplugin.taskbill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.qitc.common.enums.TaskBillFieldConfigEnum;
import kd.fi.qitc.formplugin.util.MetaDataUtil;

public class TaskBillRuleSaveValidatorPlugin  extends AbstractValidator  {

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // Limits this validator to bfqc_taskbill records.
        setEntityKey("bfqc_taskbill");
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            // 校验单据
            String bindBillField = validatorBindBill(dataEntity);
            if (StringUtils.isNotEmpty(bindBillField)) {
                errorMsg.append(bindBillField).append("\n");
            }
            // 校验分录
            String entryOrgField = validatorSystemRecord(dataEntity);
            if (StringUtils.isNotEmpty(entryOrgField)) {
                errorMsg.append(entryOrgField).append("\n");
            }
            // 校验单据字段编号
            String fieldNumberError = validatorSourceFieldNumber(dataEntity);
            if (StringUtils.isNotEmpty(fieldNumberError)) {
                errorMsg.append(fieldNumberError).append("\n");
            }
            // 校验主题字段配置
            String billFieldError = validatorBillField(dataEntity);
            if (StringUtils.isNotEmpty(billFieldError)) {
                errorMsg.append(billFieldError).append("\n");
            }
            // 校验按钮编码
            String btnNumber = validatorBtnNumber(dataEntity);
            if (StringUtils.isNotEmpty(btnNumber)) {
                errorMsg.append(btnNumber).append("\n");
            }

            if (errorMsg.length() > 0) {
                // Removes the newline after the last message, so the joined text ends on a message
                // rather than a blank line.
                errorMsg.deleteCharAt(errorMsg.length() - 1);
                // 通过addMessage为当前数据实体添加错误信息
                addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }

    /**
     * 单据校验
     *
     * @param dataEntity 数据实体
     * @return 错误信息
     */
    private String validatorBindBill(ExtendedDataEntity dataEntity) {
    	String errorMsg = null;
    	DynamicObject dyo = dataEntity.getDataEntity();
        // id is 0 for a record not yet saved; a saved record excludes its own row, so saving the
        // same rule again is not counted as a duplicate.
        long id = dyo.getLong("id");
        String bindBillId = dyo.getString("bindbill.id");
        QFilter filter1 = new QFilter("bindbill", "=", bindBillId);
        QFilter[] filters;
        if (id == 0) {
        	filters = new QFilter[] {filter1};
        } else {
        	QFilter filter2 = new QFilter("id", "!=", id);
        	filters = new QFilter[] {filter1, filter2};
        }
        // Any other rule bound to the same bill makes this check fail, so a bill can have at most
        // one rule.
        if (QueryServiceHelper.exists("bfqc_taskbill", filters)) {
        	// 单据已经存在。
            errorMsg = ResManager.loadKDString("单据已经存在。", "TaskBillRuleSaveValidatorPlugin_0",
                "fi-qitc-opplugin", new Object[0]);
        }
        return errorMsg;
    }

    /**
     * 分录字段校验
     *
     * @param dataEntity 数据实体
     * @return 错误信息
     */
    private String validatorSystemRecord(ExtendedDataEntity dataEntity) {
    	// 字段映射
        String entryName = ResManager.loadKDString("字段映射", "TaskBillRuleSaveValidatorPlugin_3",
            "fi-qitc-opplugin", new Object[0]);
        StringBuilder error = new StringBuilder(entryName)
            // 分录：
        	.append(ResManager.loadKDString("分录：", "TaskBillRuleSaveValidatorPlugin_1",
                "fi-qitc-opplugin", new Object[0]));
        DynamicObjectCollection taskBillClos = dataEntity.getDataEntity().getDynamicObjectCollection("entryentityfield");
        Set<String> containsName = new HashSet<>();
        // Only the set of fieldconfiguration values matters here, so duplicate entries collapse
        // into one.
        for (DynamicObject obj : taskBillClos) {
        	String  name = (String)obj.get("fieldconfiguration");
        	containsName.add(name);
        }
        // The organisation entry is the only one required; when it is missing, the prefixed
        // message is returned at once.
        if (!containsName.contains(TaskBillFieldConfigEnum.ORG.getFieldKey())) {
        	error.append(ResManager.loadKDString("缺少系统默认分录，即任务池显示字段为[组织]的分录",
        		"TaskBillRuleSaveValidatorPlugin_4", "fi-qitc-opplugin", new Object[0]));
        	return error.toString();
        }
        return null;
    }

    /**
     * 分录字段映射校验
     *
     * @param dataEntity 数据实体
     * @return 错误信息
     */
    private String validatorSourceFieldNumber(ExtendedDataEntity dataEntity) {
    	boolean isError = false;
    	// 字段映射
    	String entryName = ResManager.loadKDString("字段映射", "TaskBillRuleSaveValidatorPlugin_3",
            "fi-qitc-opplugin", new Object[0]);
        StringBuilder error = new StringBuilder(entryName)
            // 分录：
        	.append(ResManager.loadKDString("分录：", "TaskBillRuleSaveValidatorPlugin_1",
                "fi-qitc-opplugin", new Object[0]));
        DynamicObjectCollection taskBillClos = dataEntity.getDataEntity().getDynamicObjectCollection("entryentityfield");
        DynamicObject taskBillDo = dataEntity.getDataEntity();
        String entityNumber = taskBillDo.getString("bindbill.number");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The tree is built once with no build option and covers the bound bill's properties;
        // every entry uses it for the path lookup and the name check.
        TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(entityType, null);
        for (DynamicObject obj : taskBillClos) {
        	String fieldConfiguration = obj.getString("fieldconfiguration");
    		String sourceFieldNumber = obj.getString("sourcefieldnumber");
    		String sourceFieldName = obj.getString("sourcefieldname");
    		if (StringUtils.isNotEmpty(sourceFieldNumber)) {
    			// 后台生成正确的字段编码
    			String[] nodeIds = sourceFieldNumber.split("\\.");
    			// Only the last segment identifies the tree node, so "entryentity.material" gives
    			// "material"; the full stored number is then compared with the path rebuilt from
    			// the tree.
    			String validId = nodeIds[nodeIds.length - 1];
    			// A null or empty result means no path of two or more nodes was found for that id,
    			// which is reported below as an unknown field number.
    			String validNumber = generateValidNumber(entityNumber, root, validId);
    			if (StringUtils.isNotEmpty(validNumber)) {
    				isError = validSourceFieldNumber(isError, error, 
           				entityNumber, entityType, fieldConfiguration, sourceFieldNumber, validId, validNumber);
       				// The name check runs even when the number check has just failed, so one entry
       				// can add both errors.
       				isError = validSourceFieldName(isError, error, root, sourceFieldName, validId);
      	        } else {
      	        	// 未找到单据字段编码
      	        	error.append(String.format(ResManager.loadKDString("未找到单据字段编码：%s。",
		                    "TaskBillRuleSaveValidatorPlugin_8", "fi-qitc-opplugin", new Object[0]), sourceFieldNumber));
	                isError = true;
      	        }
       		} else {
       			// 未找到单据字段编码
       			error.append(String.format(ResManager.loadKDString("未找到单据字段编码：%s。",
	                    "TaskBillRuleSaveValidatorPlugin_8", "fi-qitc-opplugin", new Object[0]), sourceFieldNumber));
       			// An entry with an empty source field number is reported with the same not-found
       			// message, which shows the empty value.
       			isError = true;
        	}
	    }
        // Errors from all entries are appended after a single prefix, so one string lists every
        // bad entry.
        return isError ? error.toString() : null;
    }

	private static boolean validSourceFieldName(boolean isError, StringBuilder error, TreeNode root,
			String sourceFieldName, String validId) {
		// Called only after generateValidNumber found a path for validId; if the node still cannot
		// be found, no error is added.
		TreeNode resultNode = root.getTreeNode(validId);
		// 校验sourceFieldName的正确性
		if (resultNode != null) {
			String nodeText = resultNode.getText();
			// The node's display text must equal the stored source field name exactly, so any
			// difference in wording fails the check.
			if (!nodeText.equals(sourceFieldName)) {
				// 未找到单据字段
		    	error.append(String.format(ResManager.loadKDString("未找到单据字段：%s。",
                        "TaskBillRuleSaveValidatorPlugin_7", "fi-qitc-opplugin", new Object[0]), sourceFieldName));
		        isError = true;
			}
		}
		return isError;
	}

	private boolean validSourceFieldNumber(boolean isError, StringBuilder error, 
			String entityNumber, MainEntityType entityType, String fieldConfiguration,
			String sourceFieldNumber, String validId, String validNumber) {
		// The stored number must equal the path rebuilt from the full tree; for example, a stored
		// "billhead.org" never matches, because billhead is stripped from the rebuilt path.
		if (sourceFieldNumber.equals(validNumber)) {
			// 校验组织类型字段配置的字段编码正确性
			if (TaskBillFieldConfigEnum.ORG.getFieldKey().equals(fieldConfiguration)) {
				HashSet<String> selectedEntitySet = new HashSet<>();
				selectedEntitySet.add(entityNumber);
				// For the organisation entry, a second tree limited to OrgProp properties of this
				// bill is built, and the same id must resolve to the same number there.
				PropTreeBuildOption option = new PropTreeBuildOption(selectedEntitySet, OrgProp.class);
				TreeNode orgRoot = FormTreeBuilder.buildDynamicPropertyTree(entityType, option);
				String validTypeNumber = generateValidNumber(entityNumber, orgRoot, validId);
				// If validId is absent from the organisation-only tree, validTypeNumber is null
				// and the comparison fails, so a non-organisation field is rejected.
				if (!sourceFieldNumber.equals(validTypeNumber)) {
					// 该单据字段编码不属于组织类型：%s。
					error.append(String.format(ResManager.loadKDString("该单据字段编码不属于组织类型：%s。",
                            "TaskBillRuleSaveValidatorPlugin_12", "fi-qitc-opplugin", new Object[0]), sourceFieldNumber));
	                isError = true;
				}
			}
		} else {
			// 未找到单据字段编码
			error.append(String.format(ResManager.loadKDString("未找到单据字段编码：%s。",
	                "TaskBillRuleSaveValidatorPlugin_8", "fi-qitc-opplugin", new Object[0]), sourceFieldNumber));
			isError = true;
		}
		return isError;
	}

	private String generateValidNumber(String entityNumber, TreeNode root, String validId) {
		// 生成sourceFieldNumber的正确值，从路径里移除单据编码、单据头名称英文
		String validNumber = null;
		// getChildPath gives the node ids along the path to validId; a path of one element, or an
		// empty path, leaves the result null.
		List<String> childPath = root.getChildPath(validId);
		if (CollectionUtils.isNotEmpty(childPath) && childPath.size() > 1) {
			Iterator<String> iterator = childPath.iterator();
			while (iterator.hasNext()) {
				String nodeId = iterator.next();
				// Ids equal to the bill's own number or to billhead are removed wherever they
				// occur, so a path [bill, billhead, org] becomes "org", while [bill, entryentity,
				// material] keeps its entry and becomes "entryentity.material".
				if (entityNumber.equals(nodeId) ||
					"billhead".equals(nodeId)) {
					iterator.remove();
				}
			}
			validNumber = String.join(".", childPath);
		}
		return validNumber;
	}

    /**
     * 主题字段校验
     *
     * @param dataEntity 数据实体
     * @return 错误信息
     */
    private String validatorBillField(ExtendedDataEntity dataEntity) {
    	// 任务主题
    	String entryName = ResManager.loadKDString("任务主题", "TaskBillRuleSaveValidatorPlugin_9",
            "fi-qitc-opplugin", new Object[0]);
    	boolean isError = false;
    	boolean emptyFlag = false;
        // 分录：
    	StringBuilder error = new StringBuilder(entryName)
        	.append(ResManager.loadKDString("分录：", "TaskBillRuleSaveValidatorPlugin_1",
                "fi-qitc-opplugin", new Object[0]));
        DynamicObjectCollection taskBillClos = dataEntity.getDataEntity().getDynamicObjectCollection("entryentitysubject");
        DynamicObject taskBillDo = dataEntity.getDataEntity();
        String entityNumber = taskBillDo.getString("bindbill.number");
    	// The set of field names is built once per rule and reused for every subject entry.
    	Set<String> fullFieldNameSet = getEntityFieldNameSet(entityNumber);
	    for (DynamicObject obj : taskBillClos) {
        	String billField = (String)obj.get("billfield");
        	// Empty fields only set a flag instead of appending text, so "cannot be empty" is
        	// added once at the end no matter how many empty rows there are.
        	if (StringUtils.isEmpty(billField)) {
        		isError = true;
        		emptyFlag = true;
        	} else if (!fullFieldNameSet.contains(billField)) {
        		// 未找到单据字段
                error.append(String.format(ResManager.loadKDString("未找到单据字段：%s。",
                        "TaskBillRuleSaveValidatorPlugin_10", "fi-qitc-opplugin", new Object[0]), billField));
                isError = true;
        	}
        }
        // emptyFlag is only set together with isError, so this note is appended after any
        // not-found messages from the loop.
        if (isError && emptyFlag) {
        	// 单据字段不能为空。
	        error.append(ResManager.loadKDString("单据字段不能为空。",
                    "TaskBillRuleSaveValidatorPlugin_13", "fi-qitc-opplugin", new Object[0]));
        }
        return isError ? error.toString() : null;
    }

    private Set<String> getEntityFieldNameSet(String entityNumber) {
    	// 获取单据的所有字段编码，用于校验用户输入的字段编码
    	Set<String> fullFieldNameSet = new HashSet<>(16);
    	MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        EntityTypeUtil typeUtil = new EntityTypeUtil();
        // The full field names of these filter fields are the form that billfield values must
        // match exactly.
        List<FilterField> allFieldList = typeUtil.getFilterFields(entityType, false);
        for (FilterField filterField : allFieldList) {
        	String fullFieldName = filterField.getFullFieldName();
        	fullFieldNameSet.add(fullFieldName);
        }
    	return fullFieldNameSet;
    }

    /**
     * 按钮编码校验
     *
     * @param dataEntity 数据实体
     * @return 错误信息
     */
    private String validatorBtnNumber(ExtendedDataEntity dataEntity) {
    	boolean isError = false;
    	String entryName = ResManager.loadKDString("单据权限配置", "TaskBillRuleSaveValidatorPlugin_14",
            "fi-qitc-opplugin", new Object[0]);
        StringBuilder error = new StringBuilder(entryName)
            // 分录：
        	.append(ResManager.loadKDString("分录：", "TaskBillRuleSaveValidatorPlugin_1",
                "fi-qitc-opplugin", new Object[0]));
        DynamicObjectCollection taskBillClos = dataEntity.getDataEntity().getDynamicObjectCollection("entity_settingbtn");
        DynamicObject taskBillDo = dataEntity.getDataEntity();
        String entityNumber = taskBillDo.getString("bindbill.number");
        // 获取字段操作配置所需信息
        Map<String, Object> fieldInfoMap = new HashMap<>(16);
        Map<String, Object> btnInfoMap = new HashMap<>(16);
        Map<String, Object> labelInfoMap = new HashMap<>(16);
        // The three maps are filled in place from the bound bill's metadata, but only btnInfoMap
        // is read, and it is looked up by button number.
        MetaDataUtil.fetchBillAttritubeInfo(entityNumber, fieldInfoMap, btnInfoMap, labelInfoMap);
        for (DynamicObject obj : taskBillClos) {
        	String btnNumber = (String) obj.get("btnnumber");
        	// A button number is accepted only if it is a key in btnInfoMap; each miss is
        	// appended, so every unknown button is listed.
        	if (!btnInfoMap.containsKey(btnNumber)) {
        		// 未找到表单按钮编码：%s。
                error.append(String.format(ResManager.loadKDString("未找到表单按钮编码：%s。",
                        "TaskBillRuleSaveValidatorPlugin_11", "fi-qitc-opplugin", new Object[0]), btnNumber));
                isError = true;
        	}
        }
        return isError ? error.toString() : null;
    }

}
