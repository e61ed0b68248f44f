/*
 * Collects the users found by a directory query in insertion order; the string overload builds a
 * DirectoryUserEntry and passes it to the entry overload.
 */
package com.belneza.connect.jni.transmgr;

import java.util.ArrayList;

public class DirectoryUserQueryRsp extends AxSoapResponse
{
    private ArrayList<DirectoryUserEntry> m_userList = new ArrayList<DirectoryUserEntry>();
    DirectoryUserQueryRsp()
    {
    }

    public void addDirectoryUserEntry(String userId, String fullName, String dirNum, String entNum, String email, String imAddress, String cellNum, String homeNum, String contactId)
    {
        DirectoryUserEntry entry = new DirectoryUserEntry();
        entry.setUserId(userId);
        entry.setFullName(fullName);
        entry.setDirNum(dirNum);
        entry.setEnterpriseNum(entNum);
        entry.setEmail(email);
        entry.setImAddress(imAddress);
        entry.setCellNum(cellNum);
        entry.setHomeNum(homeNum);
        entry.setContactId(contactId);
        // setId is never called here, so the entry's id stays 0.
        addDirectoryUserEntry(entry);
    }

    public void addDirectoryUserEntry(DirectoryUserEntry entry)
    {
        m_userList.add(entry);
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect this response.
     */
    public ArrayList<DirectoryUserEntry> getUserList() { return m_userList; }
}
