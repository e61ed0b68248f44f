/*
 * Describes one user returned by a directory search, adding identifiers, name, phone numbers,
 * email, IM address and contact id to SearchEntry. Two getPhoneLabel overloads name a phone
 * number: one from a PHONE_TYPE constant through localized string resources, the other by matching
 * the number against the stored fields and returning fixed English words.
 */
package com.belneza.connect.jni.transmgr;

import android.content.Context;

import com.belneza.connect.R;
import com.belneza.connect.search.SearchEntry;

public class DirectoryUserEntry extends SearchEntry
{
    /**
     * Phone kinds accepted by getPhoneLabel(Context, int); other values fall back to the custom
     * label.
     */
    public static final int PHONE_TYPE_DIRECTORY = 1;
    public static final int PHONE_TYPE_ENTERPRISE = 2;
    public static final int PHONE_TYPE_CELL = 3;
    public static final int PHONE_TYPE_HOME = 4;

    /**
     * m_id is set only through setId; entries built by the string overload of
     * DirectoryUserQueryRsp.addDirectoryUserEntry leave it at 0.
     */
    private int m_id;
    private String m_userId;
    private String m_fullName;
    private String m_dirNum;
    private String m_enterpriseNum;
    private String m_email;
    private String m_imAddress;
    private String m_cellNum;
    private String m_homeNum;
    private String m_contactId;

    public void setId(int id)
    {
        m_id = id;
    }

    public void setUserId(String id)
    {
        m_userId = id;
    }

    public void setFullName(String name)
    {
        m_fullName = name;
    }

    public void setDirNum(String dirNum)
    {
        m_dirNum = dirNum;
    }

    public void setEnterpriseNum(String num)
    {
        m_enterpriseNum = num;
    }

    public void setEmail(String email)
    {
        m_email = email;
    }

    public void setImAddress(String address) { m_imAddress = address; }

    public void setCellNum(String cellNum)
    {
        m_cellNum = cellNum;
    }

    public void setHomeNum(String homeNum)
    {
        m_homeNum = homeNum;
    }

    public void setContactId(String contactId)
    {
        m_contactId = contactId;
    }

    public int getId()
    {
        return m_id;
    }

    public String getUserId()
    {
        return m_userId;
    }

    public String getFullName() { return m_fullName; }

    public String getDirNum()
    {
        return m_dirNum;
    }

    public String getEnterpriseNum()
    {
        return m_enterpriseNum;
    }

    public String getEmail()
    {
        return m_email;
    }

    public String getImAddress() {
        return m_imAddress;
    }

    public String getCellNum()
    {
        return m_cellNum;
    }

    public String getHomeNum()
    {
        return m_homeNum;
    }

    public String getContactId()
    {
        return m_contactId;
    }

    /**
     * Maps a PHONE_TYPE constant to a localized label; any other value, such as 0 or 5, returns
     * R.string.custom.
     */
    public String getPhoneLabel(Context context, int type)
    {
        switch (type) {
            case PHONE_TYPE_DIRECTORY:
                return context.getString(R.string.call_ext);
            case PHONE_TYPE_ENTERPRISE:
                return context.getString(R.string.call_work);
            case PHONE_TYPE_CELL:
                return context.getString(R.string.call_cell);
            case PHONE_TYPE_HOME:
                return context.getString(R.string.call_home);
        }
        return context.getString(R.string.custom);
    }

    /**
     * Compares phoneNum with the extension, work, mobile and home numbers in that order; the first
     * exact match decides, and no match returns "Custom". For example, with cell and home both
     * "5551234", the result is "Mobile". Null stored numbers are skipped, and the comparison is
     * plain String.equals, so "555-1234" does not match "5551234". The labels are fixed English
     * strings, not resources.
     */
    public String getPhoneLabel(Context context, String phoneNum)
    {
        String res = "Custom";
        boolean bFoundNumber = false;

        if(m_dirNum != null)
        {
            if(m_dirNum.equals(phoneNum))
            {
                res = "Extension";
                bFoundNumber = true;
            }
        }

        // bFoundNumber stops later fields from overwriting an earlier match.
        if(!bFoundNumber && m_enterpriseNum != null)
        {
            if(m_enterpriseNum.equals(phoneNum))
            {
                res = "Work";
                bFoundNumber = true;
            }
        }

        if(!bFoundNumber && m_cellNum != null)
        {
            if(m_cellNum.equals(phoneNum))
            {
                res = "Mobile";
                bFoundNumber = true;
            }
        }

        if(!bFoundNumber && m_homeNum != null)
        {
            if(m_homeNum.equals(phoneNum))
            {
                res = "Home";
                bFoundNumber = true;
            }
        }

        return res;
    }
}
