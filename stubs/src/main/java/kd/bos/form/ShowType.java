// Stand-in for the host platform's form show type, for running here.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NonModal
}
