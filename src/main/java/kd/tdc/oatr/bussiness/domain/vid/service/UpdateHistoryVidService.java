/*
 * Declares the batch and single-item update of history vids from UpdateVidDto input, with a static
 * factory that builds the implementation.
 */
package kd.tdc.oatr.bussiness.domain.vid.service;

import java.util.List;

import kd.tdc.oatr.bussiness.domain.vid.UpdateVidDto;
import kd.tdc.oatr.bussiness.domain.vid.service.impl.UpdateHistoryVidServiceImpl;

public interface UpdateHistoryVidService {

    /**
     * Returns a fresh UpdateHistoryVidServiceImpl on every call, so callers never share one
     * instance.
     */
    static UpdateHistoryVidService getInstance() {
        return new UpdateHistoryVidServiceImpl();
    }

    /**
     * 批量更新历史vid
     *
     * @param updateVidDtos
     */
    void updateHistoryVid(List<UpdateVidDto> updateVidDtos);

    /**
     * 更新历史vid
     *
     * @param updateVidDto
     */
    void updateHistoryVid(UpdateVidDto updateVidDto);


}
