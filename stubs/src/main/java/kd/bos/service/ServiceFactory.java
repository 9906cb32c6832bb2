// Stand-in for the host platform's service factory, for running here.
package kd.bos.service;

import kd.bos.schedule.api.ScheduleManager;

public class ServiceFactory {

    public static Object getService(Class<?> serviceType) {
        if (serviceType == ScheduleManager.class) {
            return new ScheduleManager();
        }
        throw new IllegalArgumentException("service not available: " + serviceType.getName());
    }
}
