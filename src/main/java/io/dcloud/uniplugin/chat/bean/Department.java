package io.dcloud.uniplugin.chat.bean;

/**
 * A department as the server's getGroupList answers it in doc, stored in the Departments table.
 */
public class Department extends BaseBean {
    /**
     * All three fields stay null until set; the class adds no checks or defaults.
     */
    private String _id;
    private String name;
    private String pid;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
