/* Stand-in for the ironSource mediation SDK's Vungle adapter; its presence alone is checked, so ironSource covers Vungle (an ad/analytics service, not rebuilt): it only keeps what the privacy code tells it, so a run can read it back. */
package com.ironsource.adapters.vungle;

public class VungleAdapter {
}
