/*
 * Read-only queries on the oatr_onlinecalibration entity, whose rows link a person, a review
 * object and a calibration session with before and after results. Most methods return raw
 * DynamicObject arrays for a session, an id list, or a set of review objects and sessions. Apart
 * from simple existence checks, queryCalibrationSessionAdjustNum counts, per session, the rows
 * whose result was changed by calibration.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class OnlineCalibrationQueryService {
	
	/**
	 * One static helper bound to the entity, shared by every method and instance.
	 */
	private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");
	
	/**
	 * 获取某个校准会话的所有原始数据
	 * @param calibrateSessionId
	 * @return
	 */
	public DynamicObject[] getOnlineCalibrationOriginalData(Long calibrateSessionId) {

	    // Matches every online calibration row of one session. This gives one row per calibrated
	    // person, used by the map extension to find review objects.
	    QFilter sessionIdFilter = new QFilter("calibratesession", "=", calibrateSessionId);
		return SERVICE_HELPER.queryOriginalArray(
				"id,person.id,person.number,person.name,person.headsculpture,calibrateresult,calibratereason,calibratebefore,reviewactivity.id,reviewactivity.name,reviewactivity.number,"
				+ "reviewobject.id,calibratesession.id,calibratesession.name,calibratesession.number",
				new QFilter[]{sessionIdFilter});
	}
	
	/**
	 * 根据在线校准id获取原始数据
	 * @param pkIds
	 * @return
	 */
	public DynamicObject[] listOnlineCalibrationOriginalData(List<Long> pkIds) {

	    QFilter idFilter = new QFilter("id", "in", pkIds);
		return SERVICE_HELPER.queryOriginalArray(
				"id,person.id,person.number,person.name,person.headsculpture,"
				+ "calibrateresult,calibratereason,calibratebefore,reviewactivity.id,reviewactivity.name,"
				+ "reviewactivity.number,reviewobject.id,calibratesession.id,calibratesession.name,calibratesession.number",
				new QFilter[]{idFilter});
	}
	
	/**
	 * 获取在线校准对应的评估对象id
	 * @param pkIds
	 * @return
	 */
	public DynamicObject[] listOnlineCalibrationReviewObjId(List<Long> pkIds) {
		QFilter idFilter = new QFilter("id", "in", pkIds);
		return SERVICE_HELPER.queryOriginalArray("id,reviewobject.id", new QFilter[]{idFilter});
	}
	
	/**
	 * 获取在线校准的推荐人才库信息
	 * @param pkIds
	 * @return
	 */
	public DynamicObject[] listOnlineCalibrationRecTalentPool(List<Long> pkIds){
		// Uses query rather than queryOriginalArray, so the recommended talent pool entry rows
		// (talentpool, reason) come back with each record.
		return SERVICE_HELPER.query("id,entryentity_rectalentpool.talentpool,entryentity_rectalentpool.reason", new QFilter[]{new QFilter("id", "in", pkIds)});
	}
	
	public DynamicObject getOnlineCalibration(Long pkId) {
		// An "in" filter with one value works as an equality match. queryOriginalOne then returns
		// a single record.
		QFilter idFilter = new QFilter("id", "in", pkId);
		return SERVICE_HELPER.queryOriginalOne(
				"id,reviewobject.id,person.id,employee.id,calibrateresult,calibratereason,calibratebefore",
				new QFilter[] {idFilter});
	}

	/**
	 * 判断校准会话中是否存在该员工的校准信息
	 * <p>
	 *
	 * @param calSessionId 校准会话id
	 * @param personId     员工id
	 * @return 是否存在
	 */
	public boolean isOnlinePersonExists(Long calSessionId, Long personId) {
		// Filters on the id paths of session and person. The result is true when at least one row
		// matches both.
		QFilter sessionFilter = new QFilter("calibratesession.id", "=", calSessionId);
		QFilter personFilter = new QFilter("person.id", "=", personId);
		return SERVICE_HELPER.isExists(new QFilter[] {sessionFilter, personFilter});
	}

	/**
	 * 根据评估对象和校准会话获取在线校准实体
	 * <p>
	 *
	 * @param reviewObjectIds 评估对象id
	 * @param sessionIds      校准会话id
	 * @return 在线校准实体
	 */
	public DynamicObject[] listOnlineCalibrationByReviewObject(List<Long> reviewObjectIds,
			List<Long> sessionIds) {
		// Both filters must hold, so a row is returned only when its review object and its session
		// are both in the given lists.
		QFilter idFilter = new QFilter("reviewobject", "in", reviewObjectIds);
		QFilter sessionFilter = new QFilter("calibratesession", "in", sessionIds);
		return SERVICE_HELPER.queryOriginalArray(
				"id,person.id,person.number,person.name,person.headsculpture,calibrateresult,calibratereason,"
						+ "calibratebefore,reviewactivity.id,reviewactivity.name,reviewactivity.number,reviewobject.id,"
						+ "calibratesession.id,calibratesession.name,calibratesession.number,calibratesession.modifytime",
						new QFilter[] {idFilter, sessionFilter});
	}

	/**
	 * 查询发生调整的在线校准数量
	 *
	 * @param sessionIds 校准会话id
	 * @return （校准会话id,调整的人数）
	 */
	public Map<Long, Integer> queryCalibrationSessionAdjustNum(List<Long> sessionIds) {
		// Sessions with no adjusted rows never get an entry, so callers see a missing key rather
		// than zero.
		Map<Long, Integer> resultMap = new HashMap<>(sessionIds.size());
		QFilter sessionFilter = new QFilter("calibratesession", "in", sessionIds);
		DataSet dataSet = SERVICE_HELPER.queryDataSet(this.getClass().getName(),
				"id,calibratesession,calibrateresult,calibratebefore", new QFilter[] {sessionFilter});
		// Closes the DataSet right away when no rows exist, because the grouping steps below are
		// skipped.
		if (dataSet.isEmpty()) {
			dataSet.close();
			return resultMap;
		}

		// Keeps only adjusted rows. With before "A1" and result "B2", the row is counted. With an
		// empty result, or a result equal to before, it is dropped.
		dataSet = dataSet.filter(new FilterFunction() {

			private static final long serialVersionUID = 152330357246737052L;

			@Override
			public boolean test(Row row) {
				String calibrateBefore = row.getString("calibratebefore");
				String calibrateResult = row.getString("calibrateresult");
				// 校准结果为空，则没有校准结果，要过滤
				// 校准结果和校准前一致的，说明没有调整，也要过滤
				return HRStringUtils.isNotEmpty(calibrateResult)
						&& !HRStringUtils.equals(calibrateBefore, calibrateResult);
			}
		});

		// Groups the filtered rows by session and counts each group into a column named "count".
		// finish() produces the resulting DataSet.
		GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[] {"calibratesession"});
		groupbyDataSet = groupbyDataSet.count("count");
		DataSet dataSetResult = groupbyDataSet.finish();
		// For example, two adjusted rows in session 10 and one in session 11 produce {10=2, 11=1}.
		for (Row row : dataSetResult) {
			Long sessionId = row.getLong("calibratesession");
			Integer count = row.getInteger("count");
			resultMap.put(sessionId, count);
		}
		// Closes both the filtered and the grouped DataSets after reading, to release them.
		dataSet.close();
		dataSetResult.close();
		return resultMap;
	}

	/**
	 * 获取在线校准实体
	 * <p>
	 *
	 * @param pkId 在线校准实体id
	 * @return 在线校准对象
	 */
	public DynamicObject getOnlineCalibrationById(Object pkId) {
		// Builds the field list
		// "person,calibratesession.calibratestatus,reviewobject.reviewstatus,entryentity_rectalentpool"
		// and loads one record by primary key.
		return SERVICE_HELPER.queryOne(String.join(",", "person",
				"calibratesession.calibratestatus", "reviewobject.reviewstatus", "entryentity_rectalentpool"),
				pkId);
	}

	/**
	 * Passes the filters straight to the helper and returns whether any row of the entity matches.
	 */
	public boolean isExists(QFilter[] filters) {
        return SERVICE_HELPER.isExists(filters);
    }

}
