// Stand-in for the host platform's entity property, for running here: only its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
