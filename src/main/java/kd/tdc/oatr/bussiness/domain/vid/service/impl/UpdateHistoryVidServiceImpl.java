/*
 * Points the records that still reference a historical version id (vid) of base data at the
 * current vid. The field may lie on the record itself or in one of its entries, written
 * entry.field; only the values that equal one of the historical vids are replaced.
 */
package kd.tdc.oatr.bussiness.domain.vid.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.domain.vid.UpdateVidDto;
import kd.tdc.oatr.bussiness.domain.vid.service.UpdateHistoryVidService;

public class UpdateHistoryVidServiceImpl implements UpdateHistoryVidService {

    /**
     * 批量更新历史vid
     *
     * @param updateVidDtos 更新历史vid参数
     */
    @Override
    public void updateHistoryVid(List<UpdateVidDto> updateVidDtos) {
        updateVidDtos.forEach(this::updateHistoryVid);
    }

    /**
     * 更新历史vid
     *
     * @param updateVidDto 更新历史vid参数
     */
    @Override
    public void updateHistoryVid(UpdateVidDto updateVidDto) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(updateVidDto.getEntityNumber());
        String vidField = updateVidDto.getVidField();
        QFilter historyVidFilter = new QFilter(vidField, "in", updateVidDto.getHistoryVids());
        DynamicObject[] records = serviceHelper.query(vidField, new QFilter[]{historyVidFilter});
        int dot = vidField.indexOf('.');
        for (DynamicObject record : records) {
            if (dot > 0) {
                String entryField = vidField.substring(dot + 1);
                record.getDynamicObjectCollection(vidField.substring(0, dot))
                        .forEach(entry -> replaceHistoryVid(entry, entryField, updateVidDto));
            } else {
                replaceHistoryVid(record, vidField, updateVidDto);
            }
        }
        serviceHelper.save(records);
    }

    /**
     * 字段值为历史vid时替换为当前vid
     */
    private void replaceHistoryVid(DynamicObject dataEntity, String field, UpdateVidDto updateVidDto) {
        if (updateVidDto.getHistoryVids().contains(dataEntity.getLong(field))) {
            dataEntity.set(field, updateVidDto.getVid());
        }
    }
}
