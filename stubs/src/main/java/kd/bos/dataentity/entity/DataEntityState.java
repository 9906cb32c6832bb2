// Stand-in for the host platform's entity state, for running here: loaded from the store or new, and the changed properties.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {

    private boolean fromDatabase;

    private final Set<String> bizChangedProperties = new LinkedHashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public Iterable<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> properties = new ArrayList<>(bizChangedProperties.size());
        bizChangedProperties.forEach(name -> properties.add(() -> name));
        return properties;
    }

    void addBizChangedProperty(String name) {
        bizChangedProperties.add(name);
    }
}
