/*
 * Builds the field keys used to filter reviewers and fetches reviewer employee data, both driven
 * by scope configuration rows that each call loads afresh from ReviewPersonScopeConfigService.
 */
package kd.tdc.oatr.bussiness.application;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tdc.oatr.bussiness.domain.perscope.ReviewPersonScopeConfigService;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 点评人范围配置表应用服务
 */
public class ReviewPersonScopeConfigApplicationService {

	/**
	 * 查询范围配置的实体属性
	 * @return 实体属性
     */
	public List<String> getFilterKeys(){
		DynamicObject[] listScopeConfigData = listScopeConfigData();
		// Twice the row count is only a starting capacity; the list grows when extension fields
		// add more keys.
		List<String> filterKeys = Lists.newArrayListWithExpectedSize(listScopeConfigData.length*2);
		for (DynamicObject scopeData : listScopeConfigData) {
			String fieldName = scopeData.getString("fieldmetadataname");
			String baseFieldConf = scopeData.getString("basefieldfilterconf");
			String baseFieldExt = scopeData.getString("basefieldext");
			// With no filter setting, the raw field name is used and extension fields are ignored.
			if (StringUtils.isEmpty(baseFieldConf)) {
				filterKeys.add(fieldName);
				continue;
			}
			// "0" adds the number key, "1" the name key, and any other value both; field "org"
			// with setting "2" and extension "a,b" gives org.number, org.name, org.a and org.b.
			if ("0".equals(baseFieldConf)) {
				filterKeys.add(fieldName + ".number");
			} else if ("1".equals(baseFieldConf)) {
				filterKeys.add(fieldName + ".name");
			} else {
				filterKeys.add(fieldName + ".number");
				filterKeys.add(fieldName + ".name");
			}
			if (StringUtils.isNotEmpty(baseFieldExt)) {
				// Extension names are split on commas without trimming, so spaces stay in the
				// keys.
				String[] split = baseFieldExt.split(",");
				for (String field : split) {
					filterKeys.add(fieldName + "." + field);
				}
			}
		}
		return filterKeys;
	}

	/**
	 * 查询范围配置数据
	 * @return 范围配置数据
     */
	public DynamicObject[] listScopeConfigData() {
		ReviewPersonScopeConfigService scopeConfigService = new ReviewPersonScopeConfigService();
		return scopeConfigService.listScopeConfigData();
	}

	/**
	 * 查询点评人员工数据
	 * @param qFilters 过滤器
	 * @param qFilter 组织过滤器
	 * @param taskId 点评任务id
	 * @return 员工数据
	 */
	public DynamicObject[] getReviewPersons(List<QFilter> qFilters, QFilter qFilter, String taskId) {
		ReviewPersonScopeConfigService scopeConfigService = new ReviewPersonScopeConfigService();
		// Configuration rows are loaded again on each call and passed along with the filters and
		// task id.
		DynamicObject[] scopeConfigData = listScopeConfigData();
		return scopeConfigService.getReviewPersons(qFilters, qFilter, scopeConfigData, taskId);
	}

}
