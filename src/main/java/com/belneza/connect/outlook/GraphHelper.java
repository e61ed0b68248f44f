/*
 * Sends Microsoft Graph requests for the signed-in user and their calendar through one shared
 * client, which uses this object as its authentication provider. Each call first stores its token
 * in mAccessToken. authenticateRequest then puts that value into the Bearer header of each request
 * the SDK sends, so the token in effect is the one set by the latest call.
 */
package com.belneza.connect.outlook;

import android.text.TextUtils;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IEventCollectionPage;
import com.belneza.connect.calendar.CalendarEventManager;
import com.belneza.connect.calendar.CalendarUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.util.DateTimeFormatUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Microsoft Graph calls, each with the access token it is given.
 */
public class GraphHelper implements IAuthenticationProvider {
    private static GraphHelper mInstance;

    private final IGraphServiceClient mClient;
    private String mAccessToken;

    private GraphHelper() {
        mClient = GraphServiceClient.builder().authenticationProvider(this).buildClient();
        // The Graph endpoint may be set in the configuration; the SDK's own is used otherwise.
        String root = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_GRAPH_SERVICE_ROOT, "");
        if (!TextUtils.isEmpty(root)) {
            mClient.setServiceRoot(root);
        }
    }

    public static synchronized GraphHelper getInstance() {
        if (mInstance == null) {
            mInstance = new GraphHelper();
        }
        return mInstance;
    }

    @Override
    public void authenticateRequest(IHttpRequest request) {
        // Called by the SDK for each request it sends, and uses the token stored by the latest
        // getUser or getEvents.
        request.addHeader("Authorization", "Bearer " + mAccessToken);
    }

    public void getUser(String accessToken, ICallback<User> callback) {
        mAccessToken = accessToken;
        mClient.me().buildRequest().get(callback);
    }

    /**
     * The calendar view over the days the local calendar covers, from the start of today; times
     * in UTC. Later pages come through the page's next-page request.
     */
    public void getEvents(String accessToken, ICallback<IEventCollectionPage> callback) {
        mAccessToken = accessToken;
        long start = CalendarUtils.getTimeForBeginningOfDay(System.currentTimeMillis());
        // For example, with a coverage of 3 days, a start at today's midnight gives an end at
        // midnight three days later.
        long end = start + CalendarEventManager.MEETING_DAY_TOTAL_COVERAGE * CalendarEventManager.MILLIS_PER_DAY;
        List<Option> options = new ArrayList<Option>();
        options.add(new QueryOption("startDateTime", DateTimeFormatUtil.millisecondsToUTCInISOFormat(start)));
        options.add(new QueryOption("endDateTime", DateTimeFormatUtil.millisecondsToUTCInISOFormat(end)));
        // Asks Graph to return event times in UTC, which matches the UTC query bounds.
        options.add(new HeaderOption("Prefer", "outlook.timezone=\"UTC\""));
        // calendarView returns the single occurrences of recurring events that fall between
        // startDateTime and endDateTime.
        mClient.me().calendarView().buildRequest(options).get(callback);
    }
}
