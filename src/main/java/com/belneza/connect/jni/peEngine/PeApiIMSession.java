package com.belneza.connect.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Structure that describes IM session.
 */
public class PeApiIMSession implements Parcelable{
	/**List of buddy objects associated with the session*/
	List<PeApiBuddy> 
	participants; 

	/** Session identifier */
	String sessionID;
	
	/** Optional session subject.*/
	String
	subject;
	
	/** If session 'begun' or 'ended' event, this URI will contain the conference 
	 *  URI where the user is subscribing to/unsubscribing from */
	String
	confUri; 


	/** Optional first message object for the session. If exists, it holds the 
	 *  first incoming/outgoing (the one that initiates the session) message 
	 *  of the session. */
	PeIMMessage
	message;
	
	/** Session state. Refer to {@link PeIMSessionState }*/
	int state;

	/** Indicates whether the session is joinable */
	boolean
	joinable;
	
	/** Creates an empty session */
	public PeApiIMSession(){
		// sessionID and message stay null. The state of an empty session is -1.
		super();
		this.participants = new ArrayList<PeApiBuddy> ();
		this.subject = null;
		this.confUri = null;
		this.state = -1;
		this.joinable = false;

	}
	
	/** Copy constructor */
	public PeApiIMSession(PeApiIMSession another){
		// The participants are deep-copied through PeApiBuddy's copy constructor, so list edits on
		// either object do not reach the other. message, however, is shared by reference, unlike
		// in setMessage.
		this.sessionID = another.sessionID;
		
		this.participants = new ArrayList<PeApiBuddy> ();
		// another.participants must be non-null.
		for(int i = 0; i < another.participants.size(); i++){
			this.participants.add(new PeApiBuddy(another.participants.get(i)));
		}
		
		this.subject = another.subject;
		this.confUri = another.confUri;
		this.message = another.message;
		this.state = another.state;
		this.joinable = another.joinable;
	}

	/** returns session identifier*/
	public String getSessionID() {
		return sessionID;
	}

	/** Returns the participants of the session*/
	public List<PeApiBuddy> getParticipants() {
		return participants;
	}

	/** Returns the subject of the session */
	public String getSubject() {
		return subject;
	}

	/** Returns the uri of the session
	 * If session 'begun' or 'ended' event, this URI will contain the conference 
	 * URI where the user is subscribing to/unsubscribing from */
	public String getConfUri() {
		return confUri;
	}

	/** Returns the first message for the session*/
	public PeIMMessage getMessage() {
		return message;
	}

	/** Returns session state. Refers to PeIMSessionState*/
	public int getState() {
		return state;
	}

	/** returns a boolean value indicating whether the session is joinable */
	public boolean isJoinable() {
		return joinable;
	}
	
	/** Sets session identifier */
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	
	/** Sets the participants of the session */
	public void setParticipants(List<PeApiBuddy> participants) {
		this.participants = participants;
	}
	
	/** Sets the subject of the session */
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	/** Sets the Uri of the session. If session 'begun' or 'ended' event, 
	 * this URI will contain the conference URI where the user is subscribing to/unsubscribing from */
	public void setConfUri(String confUri) {
		this.confUri = confUri;
	}
	
	
	/** Sets the first message object for the session. If exists, it holds the 
	 * first incoming/outgoing (the one that initiates the session) message of the session */
	public void setMessage(PeIMMessage message) {
		// Stores a copy, so later changes to the caller's message are not seen here.
		this.message = new PeIMMessage(message);
	}
	
	/** Sets session state */
	public void setState(int state) {
		this.state = state;
	}
	
	/** Sets a boolean value indicating whether the session is joinable*/
	public void setJoinable(boolean joinable) {
		this.joinable = joinable;
	}
	
	/** Adds a participant to the session */
	public void addParticipant(PeApiBuddy buddy){
		// Appends with no duplicate check. The same buddy can be listed twice.
		this.participants.add(buddy);
	}
	 
	/** Removes a participant from the session */
	public void removeParticipant(PeApiBuddy buddy){
		// Removes only the first element equal to buddy under PeApiBuddy's equals. Nothing happens
		// if there is no match.
		this.participants.remove(buddy);
	}

	/**
	 * The read order is sessionID, subject, participants, confUri flag and value, message, state,
	 * joinable, mirroring writeToParcel.
	 */
	private PeApiIMSession(Parcel in){
		this.sessionID = in.readString();
		this.subject = in.readString();

		this.participants=new ArrayList<PeApiBuddy> ();
		in.readTypedList(this.participants,PeApiBuddy.CREATOR);

		//reading confURI if there is one
		int uriExists = in.readInt();
		// Only the flag 1 is followed by a string. Any other value leaves confUri null.
		if(uriExists == 1){
			this.confUri = in.readString();
		}

		// A null message written with writeParcelable reads back as null.
		this.message = in.readParcelable(PeIMMessage.class.getClassLoader());
		this.state = in.readInt();
		// Any nonzero byte reads as true.
		this.joinable = (in.readByte() == 0)?false:true;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		//writing SessionID
		out.writeString(this.sessionID);

		//writing subject
		out.writeString(this.subject);

		//writing list of participants
		out.writeTypedList(this.participants);

		//writing confUri if exists
		if(this.confUri != null){
			// The flag lets the reader know whether a string follows. Both methods must keep the
			// 1/0 convention.
			out.writeInt(1);
			out.writeString(this.confUri);
		}else
			out.writeInt(0);

		//parcelling first message
		out.writeParcelable(this.message, flags);

		//writing session state
		out.writeInt(this.state);

		// writing boolean value
		out.writeByte((byte)(this.joinable?1:0));
	}
	
	public static final Parcelable.Creator<PeApiIMSession> CREATOR
	= new Parcelable.Creator<PeApiIMSession>() {
		public PeApiIMSession createFromParcel(Parcel in) {
			return new PeApiIMSession(in);
		}

		public PeApiIMSession[] newArray(int size) {
			return new PeApiIMSession[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

}
