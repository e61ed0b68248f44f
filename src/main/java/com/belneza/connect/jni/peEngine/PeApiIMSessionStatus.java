package com.belneza.connect.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Structure that describes IM session status.
 */
public class PeApiIMSessionStatus implements Parcelable {
	
	/**Session identifier*/
	String
	sessionID;

	/**Session status. One of PeIMSessionState values*/
	int 
	state; 
	
	/**Error code for the operation.*/
	PeError
	error; 	
	
	/**Payload of the status. Meaning and type are determined by the state value*/
	Object  
	lpData;
	
	/**
	 * lpData's type must fit state as writeToParcel expects, or its cast there throws
	 * ClassCastException. For example, state 10 needs an Integer, and state 12 needs a String.
	 */
	public PeApiIMSessionStatus(String sessionID, int state, PeError error, Object lpData) {
		super();
		this.sessionID = sessionID;
		this.state = state;
		this.error = error;
		this.lpData = lpData;
	}
	
	/** Creates an empty Session Status */
	public PeApiIMSessionStatus(){
		super();
		
		this.state = -1;
		this.error = null;
		this.lpData = null;
	}
	
	public String getSessionID() {
		return sessionID;
	}

	public int getState() {
		return state;
	}


	public PeError getError() {
		return error;
	}


	public Object getLpData() {
		return lpData;
	}


	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}


	public void setState(int state) {
		this.state = state;
	}


	public void setError(PeError error) {
		this.error = error;
	}


	public void setLpData(Object lpData) {
		this.lpData = lpData;
	}
	
	private PeApiIMSessionStatus(Parcel in){
		this.sessionID = in.readString();
		this.state = in.readInt();
		
		// error sits between state and the payload in both methods. Moving it in one method shifts
		// every later read.
		this.error = in.readParcelable(PeError.class.getClassLoader());  
		
		// state selects the payload layout, and each case must mirror the writer's case. States
		// not listed carry no payload and leave lpData null.
		switch (this.state) {
		case 0: //PeIMSessionState.PE_IM_STATE_BEGUN 
			this.lpData = in.readParcelable(PeApiIMSession.class.getClassLoader());
			break;
		case 2: //PeIMSessionState.PE_IM_STATE_CHAT
		{
			// The chat payload is flagged: 1 then a string, or 0 for no text.
			int chatFlag = in.readInt();
			if(chatFlag== 1)
				this.lpData = in.readString();
			else
				this.lpData = null;
		}
			break;
		case 6: //PE_IM_MESSAGE_OPERATION_SUCCESS
			this.lpData = in.readParcelable(PeIMMessage.class.getClassLoader());
			break;
		case 7: //PE_IM_COMPOSING_OPERATION_SUCCESS, 
			this.lpData = in.readParcelable(PeApiIMComposing.class.getClassLoader());
			break;
		case 10: //PE_IM_MESSAGE_OPERATION_FAILED
			// Autoboxed to Integer. The writer unboxes it, so lpData must be non-null in state 10.
			this.lpData = in.readInt();  //messageID as int
			break;
		case 12: //PE_IM_IDENTITY_IS_COMPOSING or PE_IM_IDENTITY_IS_IDLE
			this.lpData = in.readString(); //display name
			break;
		case 8: //PE_IM_INVITE_OPERATION_FAILED
		case 9: //PE_IM_LEAVE_OPERATION_FAILED
		case 14: //PeIMSessionState PE_IM_STATE_INVITE_FAILED:
			// States 8, 9 and 14 all carry a list of buddies.
			this.lpData = new ArrayList<PeApiBuddy> ();
			in.readTypedList((List)this.lpData,PeApiBuddy.CREATOR);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void writeToParcel(Parcel out, int flag) {
		//writing session ID
		out.writeString(sessionID);
		
		//writing state
		out.writeInt(state);

		out.writeParcelable(error, flag);  

		// The casts below assume lpData matches state. A null payload is accepted only where the
		// writer handles it, as in state 2.
		switch (state) {
		case 0: //PeIMSessionState.PE_IM_STATE_BEGUN 
			out.writeParcelable((PeApiIMSession) this.lpData, flag);
			break;
		case 2: //PeIMSessionState.PE_IM_STATE_CHAT
 			//flagging if there is any data
			if(lpData == null)
				out.writeInt(0);
			else{
				out.writeInt(1);
				out.writeString((String)this.lpData);
			}
			break;
		case 6: //PE_IM_MESSAGE_OPERATION_SUCCESS
			out.writeParcelable((PeIMMessage) this.lpData, flag);
			break;
		case 7: //PE_IM_COMPOSING_OPERATION_SUCCESS, 
			out.writeParcelable((PeApiIMComposing) this.lpData, flag);
			break;
		case 10: //PE_IM_MESSAGE_OPERATION_FAILED
			out.writeInt((Integer)this.lpData);   //writing messageID
			break;
		case 12: //PE_IM_IDENTITY_IS_COMPOSING or PE_IM_IDENTITY_IS_IDLE
			out.writeString((String)this.lpData); //writing display name
			break;
		case 8: //PE_IM_INVITE_OPERATION_FAILED
		case 9: //PE_IM_LEAVE_OPERATION_FAILED
		case 14: //PE_IM_STATE_INVITE_FAILED
			out.writeTypedList((List)this.lpData);
			break;
		default:
			break;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<PeApiIMSessionStatus> CREATOR
	= new Parcelable.Creator<PeApiIMSessionStatus>() {
		public PeApiIMSessionStatus createFromParcel(Parcel in) {
			return new PeApiIMSessionStatus(in);
		}

		public PeApiIMSessionStatus[] newArray(int size) {
			return new PeApiIMSessionStatus[size];
		}
	};
	
}
