/* Stand-in for the Fyber FairBid SDK; its presence alone is checked (an ad/analytics service, not rebuilt): it only keeps what the privacy code tells it, so a run can read it back. */
package com.fyber.fairbid.user;

public class UserInfo {
}
