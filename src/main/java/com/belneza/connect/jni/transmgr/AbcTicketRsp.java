/*
 * Carries the outcome of a native ABC ticket request, as returned by GetABCTicket and
 * UadAuthTicket: a CAS return code, the ticket string and the underlying AxErrorCode. setError
 * stores the error and maps a few of its codes onto the CAS code, and isSuccess combines that code
 * with the ticket to give the final verdict.
 */
package com.belneza.connect.jni.transmgr;

import android.text.TextUtils;

import com.belneza.connect.abc.AbcTicket;
import com.belneza.connect.jni.ax.AxErrorCode;

public class AbcTicketRsp
{
    /**
     * CAS return codes kept in code; the -1 set by the constructor is outside this 0..17 range and
     * means no result yet.
     */
    public static final int CasReturnCode_Ok = 0;
    public static final int CasReturnCode_InvalidServer = 1;
    public static final int CasReturnCode_InvalidConfig = 2;
    public static final int CasReturnCode_InvalidSession = 3;
    public static final int CasReturnCode_InvalidAction = 4;
    public static final int CasReturnCode_AuthFail = 5;
    public static final int CasReturnCode_CasLoginFail = 6;
    public static final int CasReturnCode_CasProcessFail = 7;
    public static final int CasReturnCode_Unknown = 8;
    public static final int CasReturnCode_TicketExpired = 9;
    public static final int CasReturnCode_Accepted = 10;
    public static final int CasReturnCode_InProgress = 11;
    public static final int CasReturnCode_NeedCredential = 12;
    public static final int CasReturnCode_HttpProcessFail = 13;
    public static final int CasReturnCode_InvalidTicket = 14;
    public static final int CasReturnCode_UnknownService = 15;
    public static final int CasReturnCode_UnavailalbeService = 16;
    public static final int CasReturnCode_PasswordExpired = 17;

    int code;
    String ticket;

    AxErrorCode err;

    public AbcTicketRsp()
    {
        setCode(-1);
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    public void setTicket(String ticket)
    {
        this.ticket = ticket;
    }

    public String getTicket()
    {
        return ticket;
    }

    public AxErrorCode getError()
    {
        return err;
    }

    public void setError(AxErrorCode err)
    {
        this.err = err;
        // Reads err.code, so err must not be null. Codes not listed leave the current CAS code
        // untouched; for example, a 500 right after construction keeps -1.
        switch(err.code)
        {
            case 0:
                this.code = 0;
                break;

            // HTTP 422 counts as an expired password only for extCode 451, 452 or 455; any other
            // extCode keeps the previous code.
            case 422:
                if((err.extCode == 451) || (err.extCode == 452) || (err.extCode == 455))
                {
                    this.code = CasReturnCode_PasswordExpired;
                }
                break;

            case 401:
                this.code = CasReturnCode_AuthFail;
                break;
        }
    }

    public boolean isSuccess()
    {
        // Requires code 0 and a non-empty ticket; && short-circuits, so an AbcTicket is only built
        // when the ticket is non-empty.
        return this.code == 0 && !TextUtils.isEmpty(this.ticket) && !new AbcTicket(ticket).isAvailable();
    }
}
