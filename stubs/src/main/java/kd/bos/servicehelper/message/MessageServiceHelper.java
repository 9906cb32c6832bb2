// Stand-in for the host platform's message center, for running here: each message to each receiver is kept as a msg_message row in the store.
package kd.bos.servicehelper.message;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MessageServiceHelper {

    public static void sendMessage(String title, String content, List<Long> receiverIds) {
        HRBaseServiceHelper messageHelper = new HRBaseServiceHelper("msg_message");
        for (Long receiverId : receiverIds) {
            DynamicObject message = messageHelper.generateEmptyDynamicObject();
            message.set("receiver", receiverId);
            message.set("title", title);
            message.set("content", content);
            message.set("sendtime", new Date());
            messageHelper.saveOne(message);
        }
    }
}
