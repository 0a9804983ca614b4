// Stand-in for the other ad SDK's report of the reward pop-view's outcome: it keeps each report
// it is given, in order, so that a caller can read them.
package com.mbridge.msdk.foundation.same.report;

import com.mbridge.msdk.foundation.entity.CampaignEx;

import java.util.ArrayList;
import java.util.List;

public final class q_2 {
    public static final List<Report> reports = new ArrayList<>();

    public static void a(CampaignEx campaign, String aa, String aF, int status, String message) {
        reports.add(new Report(campaign, aa, aF, status, message));
    }

    public record Report(CampaignEx campaign, String aa, String aF, int status, String message) {
    }
}
