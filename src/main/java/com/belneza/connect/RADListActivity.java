/*
 * List-screen counterpart of the base activity. It reports resume and pause to the registered
 * service's UI engine when one exists, and start and stop to the agent's ApplicationStateMonitor.
 * It also keeps the trace the agent hands in.
 */
package com.belneza.connect;

import android.app.ListActivity;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.tracing.Trace;

public class RADListActivity extends ListActivity implements TraceFieldInterface {
	
    // Stores the trace handed in by the agent
    public void _nr_setTrace(Trace trace) {
        _nr_trace = trace;
    }

	public Trace _nr_trace;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Both the service and its engine may be null, for example before the service has started,
		// so the call is skipped then.
		if(RegisterService.getService() != null && RegisterService.getService().getUIEngine() != null) {
			RegisterService.getService().getUIEngine().onActivityResume(this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if(RegisterService.getService() != null && RegisterService.getService().getUIEngine() != null) {
			RegisterService.getService().getUIEngine().onActivityPause(this);
		}
	}


	@Override
	protected void onStart() {
	    super.onStart();
	    ApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    ApplicationStateMonitor.getInstance().activityStopped();
	}
}
