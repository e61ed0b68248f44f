package com.belneza.connect.manager;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.android.AndroidSessionHost;
import com.belneza.cas.network.command.NetworkCommand;
import com.belneza.cas.network.command.VoicemailCommand;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RegisterService;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.ui.mainscreen.MessagesScreen;
import com.belneza.connect.ui.slidingmenu.framework.RADialerScreenAbstract;

import java.util.Vector;

/**
 * Holds the last fetched voicemail list and the single in-flight CAS voicemail request, and keeps
 * the unread badge in step with the list.
 */
public class VoicemailDataManager implements ICASResponseListener
{
	private static VoicemailDataManager mInstance;
	private VoicemailCommand mVoicemailCommand = null;
	
	private boolean mNeedRefresh;
	private Vector<NetworkCommand.VoicemailEntry> mVoicemailList;
	
	public VoicemailDataManager()
	{
		mVoicemailCommand = null;
		// Starts true so the first request for data triggers a fetch.
		mNeedRefresh = true;
		mVoicemailList = new Vector<NetworkCommand.VoicemailEntry>();
	}
	
	public static VoicemailDataManager getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new VoicemailDataManager();
		}
		
		return mInstance;
	}
	
	public boolean isNeedRefresh()
	{
		return mNeedRefresh;
	}
	
	public void setNeedRefresh(boolean value)
	{
		mNeedRefresh = value;
	}
	
	/**
	 * Returns the held vector itself; a later fetch replaces the field, so references taken
	 * earlier keep the old list.
	 */
	public Vector<NetworkCommand.VoicemailEntry> getVoicemailList()
	{
		return mVoicemailList;
	}
	
	public void clearVoicemailDataAndCommand()
	{
		// Empties the vector in place, so holders of it see it empty; the badge is not recomputed
		// here.
		mVoicemailList.clear();
		abortVoicemailCommand();
	}
	
	public void setVoicemailList(Vector<NetworkCommand.VoicemailEntry> list)
	{
		mVoicemailList = list;
		updateRealVMBadgeCount();
	}
	
	private int getUnreadVoicemailCount()
	{
		int unreadCount = 0;
		if(mVoicemailList != null)
		{
			for(NetworkCommand.VoicemailEntry entry : mVoicemailList)
			{
				int flags = entry.getFlags();
				// bit 1 marks a heard voicemail
				boolean isRead = ((flags & 1) == 1);
				if(!isRead)
				{
					unreadCount++;
				}
			}
		}
		
		return unreadCount;
	}
	
	private void updateRealVMBadgeCount()
	{
		int unreadVoicemailCount = getUnreadVoicemailCount();
		ScreenManager.getInstance().updateVMBadgeClientCountThenRefreshUI(unreadVoicemailCount);
	}
	
	public void setVocemailIsHeard(final String msgId, boolean necessary)
	{
		if(mVoicemailList != null && msgId != null)
		{
			for(NetworkCommand.VoicemailEntry entry : mVoicemailList)
			{
				if(msgId.equals(entry.getMsgId()))
				{
					int flags = entry.getFlags();
					flags = (flags | 1);
					entry.setFlags(flags);
					break;
				}
			}
			
			// Recomputed even when no entry matched msgId.
			updateRealVMBadgeCount();
		}
	}	
		
	public boolean getVoicemailFromServer()
	{
		if(configMgr.isCASNeedHidden())
		{
			return false;
		}
		
		if(AndroidSessionHost.getInstance() == null)
		{
			return false;
		}
		
		// At most one fetch is in flight; a call made during a fetch returns false.
		if(mVoicemailCommand != null && mVoicemailCommand.isAlive())
		{
			return false;
		}
	
		//Update UI
		final RADialerScreenAbstract current = RADialer.getInstance().getCurrentPage();
		
		if(current != null && current instanceof MessagesScreen)
		{
			AxLog.w("VoicemailDataManager.getVoicemailFromServer(): current screen is MessageScreen, call onLoading\n");
			((MessagesScreen)current).onVMLoading();
		}
		
		mVoicemailCommand = new VoicemailCommand();
		mVoicemailCommand.getVoicemail(AndroidSessionHost.getInstance(), this);
		
		AxLog.w("VoicemailDataManager.getVoicemailFromServer(): current screen is not MessageScreen\n");

		return true;
	}
	
	public boolean isGettingVoicemail()
	{
		return mVoicemailCommand != null && mVoicemailCommand.isAlive();
	}
	
	public void abortVoicemailCommand()
	{
		if(mVoicemailCommand != null && mVoicemailCommand.isAlive())
		{
			mVoicemailCommand.abort();
		}
		
		// Always dropped, so the next fetch builds a new command.
		mVoicemailCommand = null;		
	}

	@Override
	public void commandResponseSuccess(CASResult response)
	{
		int cmd = (Integer) response.get("cmd");
		int cmdStatus = (Integer) response.get("cmdStatus"); 

		// command 3 is the voicemail request
		if (cmd == 3)
		{
			// status 0 is success
			if (cmdStatus == 0)
			{
				// Replaced on the callback thread; badge and screen updates are posted to the UI
				// thread.
				mVoicemailList = (Vector<NetworkCommand.VoicemailEntry>) response.get("vmRecords");
				
				if(RADialer.getInstance() != null)
				{
					RADialer.getInstance().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mNeedRefresh = false;
							updateRealVMBadgeCount();
							if (RADialer.getInstance() != null)
							{
								RADialerScreenAbstract currentPage = RADialer
										.getInstance().getCurrentPage();
								// Update new voicemail number in Inbox Page
								if (currentPage instanceof MessagesScreen)
								{
									((MessagesScreen) currentPage)
											.onGetVMSuccessful();
								}
							}
						}
					});
				}
				
				int unreadVmCount = getUnreadVoicemailCount();
				if(unreadVmCount > 0)
				{
					RegisterService service = RegisterService.getService();
					if(service != null)
					{
						RADialerUIEngine uiEngine = service.getUIEngine();
						if(uiEngine != null && unreadVmCount > 0)
						{
							uiEngine.notifyNewVoicemail(unreadVmCount);	
						}
					}
				}
			}
			
			// On a non-zero status the old list and refresh flag stay as they were, but the
			// command is still released. Responses for other commands leave it in place.
			abortVoicemailCommand();
		}
	}

	@Override
	public void commandResponseFail(CASException e)
	{
		AxLog.w("VoicemailDataManager.commandResponseFail(): e=%s\n", e.getMessage());
		// Set so the next visit fetches again.
		mNeedRefresh = true;
		abortVoicemailCommand();
		if(RADialer.getInstance() != null)
		{
			RADialer.getInstance().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					RADialerScreenAbstract currentPage = RADialer.getInstance().getCurrentPage();
					if(currentPage != null && currentPage instanceof MessagesScreen)
					{
						((MessagesScreen)currentPage).onGetVmFailed();
					}
				}
			});
		}
	}
}
