// Stand-in for the host platform's operation error info, for running here.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    private String errorLevel;

    private String message;

    private Object pkValue;

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }
}
