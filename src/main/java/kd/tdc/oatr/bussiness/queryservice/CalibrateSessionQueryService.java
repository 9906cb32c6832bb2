/*
 * Read-only queries on the oatr_calibratesession entity through one shared HRBaseServiceHelper: a
 * single session by id, sessions by id list, completed sessions of one nine-grid, a total count, a
 * raw DataSet, and sessions grouped by review activity.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class CalibrateSessionQueryService {
	
	/**
	 * Static and bound to one entity name, so every method queries the same table.
	 */
	private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("oatr_calibratesession");
	/**
	 * Passed as the algo key when a DataSet is opened in queryDataSet.
	 */
	private static final String ALGO_KEY = "kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService";
	
	/**
	 * 获取校准会话
	 * @param pkId
	 * @return
	 */
	public DynamicObject getCalibrateSession(Long pkId) {
		// Loads one session by primary key with a fixed field list. modifytime is included here,
		// but not in listCalibrateSession.
		return SERVICE_HELPER.queryOne("id,reviewactivity,talentmap,calibratestatus,organizers,calibratereason,calibratepersonnum,writeway,"
				+ "xaxisdim,yaxisdim,percarddim,talentmapconfig_tag,modifytime", pkId);
	}
	
	/**
	 * 根据校准会话id，获取校准会话
	 * @param pkIds
	 * @return
	 */
	public DynamicObject[] listCalibrateSession(List<Long> pkIds) {
		QFilter idFilter = new QFilter("id", "in", pkIds);
		return SERVICE_HELPER.query("id,reviewactivity,talentmap,calibratestatus,organizers,calibratereason,"
				+ "writeway,xaxisdim,yaxisdim,percarddim,talentmapconfig_tag", new QFilter[]{idFilter});
	}
	
	/**
	 * 根据九宫格版本获取校准会话
	 * @param talentMap
	 * @return
	 */
	public DynamicObject[] listCalibrateSessionByTalentMap(String talentMap) {
		QFilter filter = new QFilter("talentmap", "=", talentMap);
		// Only sessions whose calibratestatus is "C" are returned, together with a short field
		// list.
		QFilter statusFilter = new QFilter("calibratestatus", "=", "C");
		
		return SERVICE_HELPER.queryOriginalArray("id,reviewactivity,talentmap,calibratestatus,modifytime", new QFilter[]{filter, statusFilter});
	}
	
	/**
	 * 查询校准会话实体的数量
	 * @return
	 */
	public int countCalibrateSession(){
		// An empty filter array applies no condition, so every row of the entity is counted.
		return SERVICE_HELPER.count(SERVICE_HELPER.getEntityName(), new QFilter[]{});
	}
	
	/**
	 * 使用算法来获取校准会话的结果集
	 * @return
	 */
	public DataSet queryDataSet(String field, QFilter[] filters, String orderBy, int limit){
		return SERVICE_HELPER.queryDataSet(ALGO_KEY, field, filters, orderBy, limit);
	}

	/**
	 * 获取所有符合条件的校准会话
	 * <p>
	 *
	 * @param reviewActivityIds        评估记录活动id集合
	 * @param calibrateSessionStatus   校准会话状态
	 * @param calibrateSessionFieldStr 需要查询的校准会话字段
	 * @return 符合条件的校准会话
	 */
	public Map<Long, List<DynamicObject>> getCalibrateSessionByActivityIds(
			List<Long> reviewActivityIds, String calibrateSessionStatus, String calibrateSessionFieldStr){
		// An empty or null id list returns an empty map without running a query.
		if(CollectionUtils.isEmpty(reviewActivityIds)){
			return Collections.emptyMap();
		}
		QFilter filter = new QFilter("reviewactivity", "in", reviewActivityIds);
		// The status filter is added only when a status is given. Otherwise sessions of every
		// status are returned.
		if(!HRStringUtils.isEmpty(calibrateSessionStatus)){
			filter.and(new QFilter("calibratestatus", "=", calibrateSessionStatus));
		}
		DynamicObject[] calibrateSessions = SERVICE_HELPER.query(calibrateSessionFieldStr,
				filter.toArray());
		if(calibrateSessions.length == 0){
			return Collections.emptyMap();
		}

		// The grouping key is read from each row as reviewactivity.id, so the caller's field list
		// needs to include reviewactivity.
		return Arrays.stream(calibrateSessions)
				.collect(Collectors.groupingBy(calibrateSession -> calibrateSession.getLong("reviewactivity.id")));
	}
}
