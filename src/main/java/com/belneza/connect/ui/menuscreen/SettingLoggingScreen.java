/*
 * Provides a logging settings screen: it toggles SIP debug logging in config, clears or uploads
 * the log file through a background RAMPRequestTask, and opens a send-mail screen. The task lives
 * in a static field so it outlives this fragment instance. onPause detaches the fragment from the
 * task and removes its result dialogs. onResume reattaches it after a 500 ms delay through
 * checkShowDialog, which shows the dialog matching the task's state. Request type 1 is an upload
 * and type 2 is a clear, and a request result of 0 is shown as success. Dialogs are built on
 * demand in onCreateDialog, keyed by the DIALOG_ ids, and most result dialog buttons end in
 * destroyTask.
 */
package com.belneza.connect.ui.menuscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belneza.connect.LogfileRequest;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RAMPRequestTask;
import com.belneza.connect.RAMRRequest;
import com.belneza.connect.RegisterService;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.ui.DialogFragmentWrapper;
import com.belneza.connect.ui.FontTextView;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

public class SettingLoggingScreen extends RADialerMainScreenAbstract implements
    CompoundButton.OnCheckedChangeListener,
    View.OnClickListener,
    DialogFragmentWrapper.OnCreateDialogFragmentListener {

  /**
   * These ids are passed to DialogFragmentWrapper and switched on in onCreateDialog, so each must
   * stay distinct.
   */
  public final static int DIALOG_PROGRESS = 0;
  public final static int DIALOG_COMPLETE_UPLOAD = 1;
  public final static int DIALOG_COMPLETE_CLEAR = 2;
  public final static int DIALOG_CANCELLED_UPLOAD = 3;
  public final static int DIALOG_FAILED_LOGFILE = 4;

  public final static int DIALOG_UPLOAD_PROMPT_SUBJECT = 6;
  public final static int DIALOG_RESTART_CLIENT = 7;
  public final static int DIALOG_INVALID_CONFIG = 8;
  public final static int DIALOG_CLEAR_LOG_CONFIRM = 9;
  
  private ProgressDialog m_dialogProgress = null;
  /**
   * The field is static, so a running clear or upload survives this fragment being recreated. It
   * is shared by every instance and is null when no task exists.
   */
  public static RAMPRequestTask m_requestTaskTroubleShooting;
  // checkbox
  private CheckBox mSipLoggingCheckbox;
  private FontTextView mClearLogBtn;
  private FontTextView mSendLogBtn;
  private FontTextView mUploadLogBtn;
  /**
   * This flag is set when back is pressed on the progress dialog. The next confirm or result
   * dialog's key listener then absorbs one back event by clearing it, instead of destroying the
   * task and dismissing.
   */
  private boolean m_usingBackToCancel = false;
  private Handler mCheckDialogHandler = null;

  public static SettingLoggingScreen newInstance(int screenType) {
    SettingLoggingScreen settingScreen = new SettingLoggingScreen();
    settingScreen.packInitParams(screenType);
    return settingScreen;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public void loadHeader() {
    super.createHeader(R.layout.screen_header_common_layout);
  }
  
  @Override
  public void refreshActionBarContent() {
    setIconBackAction(new ActionBar.MenuCallBack() {
      public void doAction() {
        backToPreviousScreen();
      }
    });
    mActionBar.setPrimaryTitle(R.string.title_enable_log);
  }
  
  @Override
  protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    AxLog.d("TroubleSettingScreen.onCreateContentView()\n");
    mRootView = inflater.inflate(R.layout.setting_logging_screen, container, false);
    mSipLoggingCheckbox = (CheckBox)mRootView.findViewById(R.id.sip_logging_checkbox);
    mClearLogBtn = (FontTextView)mRootView.findViewById(R.id.clear_log_btn);
    mSendLogBtn = (FontTextView)mRootView.findViewById(R.id.send_log_btn);
    mUploadLogBtn = (FontTextView)mRootView.findViewById(R.id.upload_log_btn);
    mClearLogBtn.fontMedium();
    mSendLogBtn.fontMedium();
    mUploadLogBtn.fontMedium();
    mClearLogBtn.setOnClickListener(this);
    mSendLogBtn.setOnClickListener(this);
    mUploadLogBtn.setOnClickListener(this);
    
    return mRootView;
  }
  
  @Override
  public void onResume() {
    super.onResume();
    AxLog.d("TroubleSettingScreen.onResume()\n");
    refreshScreen();
    // checkShowDialog runs 500 ms after resume; onPause removes this pending callback so it cannot
    // run on a paused screen.
    mCheckDialogHandler = new Handler();
    mCheckDialogHandler.postDelayed(new Runnable(){
      public void run(){
        checkShowDialog();
      }
    }, 500L); 
  }
  
  @Override
  public void onPause() {
    super.onPause();
    AxLog.d("TroubleSettingScreen.onPause()\n");
    if (mCheckDialogHandler != null) {
      mCheckDialogHandler.removeCallbacksAndMessages(null);
    }
    // A task that still holds a request is kept but detached, and its dialogs are removed so
    // checkShowDialog can rebuild them on resume. A task with no request is cancelled and dropped.
    if (m_requestTaskTroubleShooting != null) {
      m_requestTaskTroubleShooting.setFragment(null);
      if (m_requestTaskTroubleShooting.getRequest() != null) {
        DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_PROGRESS);
        DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_COMPLETE_CLEAR);
        DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_CANCELLED_UPLOAD);
        DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_FAILED_LOGFILE);
        DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_COMPLETE_UPLOAD);
      } else {
        destroyTask();
      }
    }
  }
  
  private void refreshScreen() {
    // The listener is removed while syncing from config; otherwise setChecked would fire
    // onCheckedChanged, rewriting config and popping the restart dialog.
    mSipLoggingCheckbox.setOnCheckedChangeListener(null);
    long sipLoggingValue = configMgr.getIntValue(configMgr.RAConfigGroupDebug,
                                                 configParams.RA_I_DBG_LOGGING_SIP, 0L);
    // Only a stored value of exactly 1 shows as checked, so any other number reads as off.
    mSipLoggingCheckbox.setChecked(sipLoggingValue == 1);
    mSipLoggingCheckbox.setOnCheckedChangeListener(this);
  }

  /**
   * Picks the dialog from the task state. Running shows progress; a finished clear (type 2) with
   * result 0 shows clear-complete; a cancelled upload shows cancelled; an upload with result 0
   * shows upload-complete; any other result shows failed. A task without a request is discarded.
   */
  private void checkShowDialog() {
    if (m_requestTaskTroubleShooting != null) {
      // Reattaching here lets the task's later callbacks reach this instance again after the
      // detach in onPause.
      m_requestTaskTroubleShooting.setFragment(this);
      RAMRRequest request = m_requestTaskTroubleShooting.getRequest();
      if(request != null){
        if (m_requestTaskTroubleShooting.isRunning()) {
          DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_PROGRESS);
        } else {
          // request type 2: clear log file
          if (request.getRequestType() == 2){
            DialogFragmentWrapper.showDialog(getFragmentManager(), this,
                ((LogfileRequest) request).getRequestResult() == 0 ? DIALOG_COMPLETE_CLEAR : DIALOG_FAILED_LOGFILE);
          } else {
            // Every request type other than 2 is handled as an upload, and cancellation is checked
            // before the result is read.
            if (m_requestTaskTroubleShooting.isCancelled()) {
              DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_CANCELLED_UPLOAD);
            } else {
              LogfileRequest logfileRequest = (LogfileRequest)request;
              int requestResult = logfileRequest.getRequestResult();
              if (requestResult == 0) {
                DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_COMPLETE_UPLOAD);
              } else {
                DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_FAILED_LOGFILE);
              }
            }
          }
        }
      }else {
        destroyTask();
      }
    } 
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    int buttonID = buttonView.getId();
    if (buttonID == R.id.sip_logging_checkbox) {
      //set checkbox value in the config
      configMgr.setIntValue(configMgr.RAConfigGroupDebug,
                            configParams.RA_I_DBG_LOGGING_SIP, isChecked? 1L : 0L);
      // The new setting is written to config at once; the restart dialog only offers exiting, and
      // cancelling it keeps the saved value.
      DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_RESTART_CLIENT);
    }
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.clear_log_btn) {
      DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_CLEAR_LOG_CONFIRM);
    } else if (v.getId() == R.id.send_log_btn) {
      RegisterService.getService().getSendMailManager().showSendMailScreen(getActivity(), null);
    } else if (v.getId() == R.id.upload_log_btn) {
      DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_UPLOAD_PROMPT_SUBJECT);
    }
  }

  @Override
  public void onCancelDialog(int dialogID, Dialog dialog) {
    
  }
  
  /**
   * cancel(true) may interrupt the running task, and clearing the field makes onPause and
   * checkShowDialog see no task. The method is static so the dialog buttons can drop the shared
   * task.
   */
  public static void destroyTask() {
    if (m_requestTaskTroubleShooting != null) {
      m_requestTaskTroubleShooting.cancel(true);
      m_requestTaskTroubleShooting = null;
    }
  }
  
  /**
   * Builds the upload dialog from a layout holding a subject field. OK creates a new task carrying
   * a type-1 request whose reason is the entered text, and runs it. The soft input mode asks for
   * the keyboard to be shown when the dialog opens.
   */
  private AlertDialog createPromptSubjectDialog(LayoutInflater inflater) {
    AlertDialog alert = new AlertDialog.Builder(mContext)
        .setView(R.layout.upload_log_prompt_subject)
        .setTitle(R.string.title_upload_log)
        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                 LogfileRequest newRequest = new LogfileRequest();
                 //create new instance
                 m_requestTaskTroubleShooting = new RAMPRequestTask(SettingLoggingScreen.this);
                 if (m_requestTaskTroubleShooting != null) {
                   //get edit text
                   TextView editTextSubject = (TextView)
                       ((AlertDialog)dialog).findViewById(R.id.upload_log_subject_edit);
                   mContext.displaySoftKeyBoard(editTextSubject, false);
                   String reason = editTextSubject.getText().toString();
                   if (reason == null)
                     reason = "";
                   newRequest.setLogfileRequestReason(reason);
                   // request type 1: upload log file
                   newRequest.setRequestType(1);
                   m_requestTaskTroubleShooting.setRequest(newRequest);
                   // Uploads run on AsyncTask's thread-pool executor, while clear requests use
                   // execute(), which is serial by default.
                   m_requestTaskTroubleShooting.executeOnExecutor(
                       AsyncTask.THREAD_POOL_EXECUTOR, newRequest);
                 }
               }
            })
        .setNegativeButton(R.string.alert_dialog_cancel, null)
        .create();
    if(alert.getWindow() != null){
      alert.getWindow().setSoftInputMode(
          WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    return alert;
  }

  @Override
  public Dialog onCreateDialog(int id) {
    // Builds a fresh dialog for each id; an id with no case falls through and returns null.
    switch (id) {
    case DIALOG_CLEAR_LOG_CONFIRM:{
        final AlertDialog clearLogConfirmDialog = new AlertDialog.Builder(mContext)
            .setIcon(R.drawable.alert_dialog_icon)
            .setMessage(R.string.alert_log_clear_log_question)
            .setTitle(R.string.alert_log_clear_confirm_title)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                 LogfileRequest newRequest = new LogfileRequest();
                 //create new instance
                 m_requestTaskTroubleShooting = new RAMPRequestTask(SettingLoggingScreen.this);
                 if (m_requestTaskTroubleShooting != null) {
                   // request type 2: clear log file
                   newRequest.setRequestType(2);
                   m_requestTaskTroubleShooting.setRequest(newRequest);
                   m_requestTaskTroubleShooting.execute(newRequest);
                 }
               }
            })
            .setNegativeButton(R.string.alert_dialog_cancel, null).create();
        // Returning true for both back branches stops the default cancel. A back press carried
        // over from the progress dialog is absorbed once; otherwise the task is destroyed and the
        // dialog closed.
        clearLogConfirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
          @Override
          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
              if (m_usingBackToCancel) {
                m_usingBackToCancel = false;
              } else {
                destroyTask();
                clearLogConfirmDialog.dismiss();
              }
              return true;
            }
            return false;
          }
        });
        return clearLogConfirmDialog;
      }
    case DIALOG_PROGRESS:
      {
        // The flag is reset whenever a progress dialog is built, so a stale press from an earlier
        // run is not carried over.
        m_usingBackToCancel = false;
        m_dialogProgress = new ProgressDialog(mContext);
        m_dialogProgress.setTitle(R.string.alert_dialog_sending);
        m_dialogProgress.setMessage(getString(R.string.alert_dialog_please_wait));
        m_dialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        //prevent user cancel by touching the outside of dialog
        m_dialogProgress.setCanceledOnTouchOutside(false);
        m_dialogProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
              @Override
              public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                  // Back does not cancel the running task here. It only records the press and is
                  // consumed, so this dialog stays until the task ends and a result dialog
                  // replaces it.
                  m_usingBackToCancel = true;
                  return true;
                }
                return false;
              }
          });
        return m_dialogProgress;
      }

    case DIALOG_COMPLETE_UPLOAD:
    {
      final AlertDialog completedUploadDialog = new AlertDialog.Builder(mContext)
        .setIcon(R.drawable.alert_dialog_icon)
        .setMessage(R.string.alert_log_clear_log_question)
        .setTitle(R.string.alert_log_upload_title)
        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
          // Confirming after a successful upload drops the finished upload task and starts a clear
          // request. A successful upload therefore chains into clearing the log, whose outcome
          // returns through checkShowDialog.
          public void onClick(DialogInterface dialog, int whichButton) {
            //clear task
            destroyTask();
            LogfileRequest newRequest = new LogfileRequest();
            //create new instance
            m_requestTaskTroubleShooting = new RAMPRequestTask(SettingLoggingScreen.this);
            if (m_requestTaskTroubleShooting != null) {
              // request type 2: clear log file
              newRequest.setRequestType(2);
              m_requestTaskTroubleShooting.setRequest(newRequest);
              m_requestTaskTroubleShooting.execute(newRequest);
            }
          }
        })
        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
          // Cancel only discards the finished upload task; the log is left in place.
          public void onClick(DialogInterface dialog, int whichButton) {
            destroyTask();
          }
        })
        .create();
      completedUploadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (m_usingBackToCancel) {
              m_usingBackToCancel = false;
            } else {
              destroyTask();
              completedUploadDialog.dismiss();
            }
            return true;
          }
          return false;
        }
      });
      //prevent user cancel by touching the outside of dialog
      completedUploadDialog.setCanceledOnTouchOutside(false);
      DialogManager.getInstance().addDialog(completedUploadDialog);
      return completedUploadDialog;
    }

    case DIALOG_COMPLETE_CLEAR:
    {
      final AlertDialog completedClearDialog = new AlertDialog.Builder(mContext)
          .setIcon(R.drawable.alert_dialog_icon)
          .setTitle(R.string.alert_log_clear_title)
          .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            // Once the clear has succeeded, OK only discards the finished task.
            public void onClick(DialogInterface dialog, int whichButton) {
              destroyTask();
            }
        })
        .create();
      DialogManager.getInstance().addDialog(completedClearDialog);
      return completedClearDialog;
    }

    case DIALOG_CANCELLED_UPLOAD:
    {
      final AlertDialog cancelledUploadDialog = new AlertDialog.Builder(mContext)
        .setIcon(R.drawable.alert_dialog_icon)
        .setTitle(R.string.alert_log_upload_dialog_cancel_confirm)
        .setPositiveButton(R.string.alert_dialog_cancel_ok, new DialogInterface.OnClickListener() {
          // The upload was already cancelled, so this button only discards the task.
          public void onClick(DialogInterface dialog, int whichButton) {
            destroyTask();
          }
        })
        .create();
      cancelledUploadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (m_usingBackToCancel) {
              m_usingBackToCancel = false;
            } else {
              destroyTask();
              cancelledUploadDialog.dismiss();
            }
            return true;
          }
          return false;
        }
      });
      DialogManager.getInstance().addDialog(cancelledUploadDialog);
      return cancelledUploadDialog;
    }

    case DIALOG_FAILED_LOGFILE:
    {
      final AlertDialog failDialog = new AlertDialog.Builder(mContext)
        .setIcon(R.drawable.alert_dialog_icon)
        .setTitle(R.string.alert_log_action_dialog_failed_confirm)
        .setPositiveButton(R.string.alert_dialog_cancel_ok, new DialogInterface.OnClickListener() {
          // Both failed clears and failed uploads end here, and the button discards the task so no
          // result dialog is shown again on resume.
          public void onClick(DialogInterface dialog, int whichButton) {
            destroyTask();
          }
        })
        .create();
      DialogManager.getInstance().addDialog(failDialog);
      return failDialog;
    }

    case DIALOG_UPLOAD_PROMPT_SUBJECT:
    {
      LayoutInflater mInflater = LayoutInflater.from(mContext);
      // If no inflater is available, the upload prompt is not shown and null is returned.
      if (mInflater != null) {
        AlertDialog alertPrompt = createPromptSubjectDialog(mInflater);
        DialogManager.getInstance().addDialog(alertPrompt);
        return alertPrompt;
      }
      return null;
    }
    case DIALOG_RESTART_CLIENT: {
      AlertDialog restartClientDialog = new AlertDialog.Builder(mContext)
          .setIcon(R.drawable.alert_dialog_icon)
          .setMessage(R.string.alert_log_sip_restart_required_alert)
          .setTitle(R.string.alert_log_sip_restart_required_title)
          .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
            // Exiting is the only way the restart dialog acts on the new SIP logging setting;
            // cancel has no listener and just closes.
            public void onClick(DialogInterface dialog, int whichButton) {
              // exit the client
              RADialer.doExit(RADialer.getInstance());
            }
          }).setNegativeButton(R.string.alert_dialog_cancel, null).create();
      DialogManager.getInstance().addDialog(restartClientDialog);
      return restartClientDialog;
    }
    default:
    }
    return null;
  }
}
