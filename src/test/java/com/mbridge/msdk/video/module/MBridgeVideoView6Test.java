/*
 * Unit tests for the listener MBridgeVideoView$6, calling its success, failure and
 * out-of-content-click callbacks against a plain MBridgeVideoView whose fields are set directly.
 * Effects are captured in three places: lambdas assigned to the view's e and D fields, the static
 * q_2.reports list, and the view's own fields. setUp and tearDown reset q_2.reports and the static
 * b_2.on switch so no test sees another's state.
 */
package com.mbridge.msdk.video.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mbridge.msdk.f.b_2;
import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.same.report.q_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MBridgeVideoView6Test {
    private final MBridgeVideoView view = new MBridgeVideoView();
    private final List<String> events = new ArrayList<>();
    private final MBridgeVideoView$6 listener = new MBridgeVideoView$6(view);

    @Before
    public void setUp() {
        view.b = new CampaignEx();
        view.aa = "unit";
        view.aF = "extra";
        view.Q = true;
        view.cover = true;
        // Records every call to e as "e <event> <value>" so a test can compare the exact sequence.
        view.e = (event, value) -> events.add("e " + event + " " + value);
        b_2.on = false;
        q_2.reports.clear();
    }

    @After
    public void tearDown() {
        b_2.on = false;
        q_2.reports.clear();
    }

    @Test
    public void successSetsTimeSendsEventAndReportsKeepingCoverWhenSwitchOff() {
        // With position 30 and a success argument of 5, the test expects a complete time of 25 and
        // one e event carrying 25. It also expects a status 1 report with an empty message, and
        // cover left true while b_2.on is false.
        view.position = 30;
        listener.onReceivedSuccess(5);
        assertEquals(25, view.b.getVideoCompleteTime());
        assertEquals(List.of("e 130 25"), events);
        assertReport(1, "");
        assertTrue(view.cover);
    }

    @Test
    public void failureReportsMessageWithoutEventAndClearsCoverWhenSwitchOn() {
        // With b_2.on set, the failure is expected to send no e event, report status 2 with its
        // message, and clear cover.
        b_2.on = true;
        listener.onReceivedFail("boom");
        assertTrue(events.isEmpty());
        assertReport(2, "boom");
        assertFalse(view.cover);
    }

    @Test
    public void outOfContentClickSendsOnlyToD() {
        // The first click comes before D is assigned and must record nothing. Only the second
        // reaches D, with an empty value, and neither touches e or the reports.
        listener.onOutOfContentClicked(1f, 1f);
        view.D = (event, value) -> events.add("D " + event + " " + value);
        listener.onOutOfContentClicked(1f, 1f);
        assertEquals(List.of("D 105 "), events);
        assertTrue(q_2.reports.isEmpty());
    }

    /**
     * Shared checks for both report paths: Q is cleared, resumed is set, and exactly one report
     * holds the campaign, the unit and extra strings from setUp, the status and the message.
     */
    private void assertReport(int status, String message) {
        assertFalse(view.Q);
        assertTrue(view.resumed);
        assertEquals(List.of(new q_2.Report(view.b, "unit", "extra", status, message)), q_2.reports);
    }
}
