/*
 * Holds a contact group's id, name, type id and member ids as a mutable bean that does no
 * checking.
 */
package com.belneza.connect.uim;

/**
 * A UIM contact group: id, name, type and the ids of its members.
 */
public class UIMGroup {
    private int mId;
    private String mName;
    private int mGroupTypeId;
    /**
     * Stored and returned as the same array, so callers share it.
     */
    private Integer[] mMembers;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setGroupTypeId(int groupTypeId) {
        mGroupTypeId = groupTypeId;
    }

    public Integer[] getMembers() {
        return mMembers;
    }

    public void setMembers(Integer[] members) {
        mMembers = members;
    }
}
