// Stand-in for the host platform's multi-language text, for running here: one text.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
