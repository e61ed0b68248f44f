/*
 * Base activity that reports each resume and pause to the registered service's UI engine, and each
 * start and stop to the agent's ApplicationStateMonitor. It also stores the agent's trace in a
 * public field. Screens that extend it get this reporting without any code of their own.
 */
package com.belneza.connect;

import android.app.Activity;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.tracing.Trace;

public class RADActivity extends Activity implements TraceFieldInterface {
	
    // Stores the trace handed in by the agent
    public void _nr_setTrace(Trace trace) {
        _nr_trace = trace;
    }

	public Trace _nr_trace;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The service or its engine may not exist yet, so the call is skipped in that case.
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
