/*
 * Drives MBridgeVideoView$6 directly: sets b_2.on, clears q_2.reports and fills the view's fields
 * before building the listener on that view. Before each listener call, Q and cover are set to
 * true, so the printed state shows only what that call changed. Reports collected along the way
 * are printed at the end. The flag and the report list are reset afterwards, so later tests start
 * from the same state.
 */
package com.mbridge.msdk.video.module;

import com.mbridge.msdk.f.b_2;
import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.same.report.q_2;

import org.junit.Test;

/**
 * Does the video view's part: gives MBridgeVideoView$6 a stand-in video view, calls it as the
 * reward pop-view does and prints what the view then holds. It sits in the view's package because
 * the listener's constructor is package-private.
 * Run with: mvn -B test -Dtest=VideoViewHostExample
 */
public class VideoViewHostExample {
    @Test
    public void run() {
        b_2.on = true;
        q_2.reports.clear();
        MBridgeVideoView view = new MBridgeVideoView();
        view.b = new CampaignEx();
        view.aa = "unit-1";
        view.aF = "extra";
        view.position = 30;
        // Both callbacks print every event and value they receive, which shows which of them each
        // listener call uses.
        view.e = (event, value) -> System.out.println("e: event " + event + " value " + value);
        view.D = (event, value) -> System.out.println("D: event " + event + " value '" + value + "'");
        MBridgeVideoView$6 listener = new MBridgeVideoView$6(view);

        view.Q = true;
        view.setCover(true);
        listener.onReceivedSuccess(5);
        print("after success", view);

        view.Q = true;
        view.setCover(true);
        // resumed is set to false before the failure call, so a true value in the next print comes
        // from that call.
        view.resumed = false;
        listener.onReceivedFail("no reward");
        print("after failure", view);

        listener.onOutOfContentClicked(0.5f, 0.5f);
        for (q_2.Report report : q_2.reports) {
            System.out.println("report: status " + report.status() + " message '" + report.message() + "'");
        }
        // Both are static, so they are restored here to keep this run from leaking into other
        // tests.
        b_2.on = false;
        q_2.reports.clear();
    }

    private static void print(String when, MBridgeVideoView view) {
        System.out.println(when + ": Q " + view.Q + ", cover " + view.cover + ", resumed " + view.resumed
                + ", complete time " + view.b.getVideoCompleteTime());
    }
}
